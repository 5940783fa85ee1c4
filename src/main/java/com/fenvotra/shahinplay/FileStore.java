/*
 * Sorts library files into category folders under the app's private files directory, and gives
 * helpers to classify, list, size and name them. dir and root create their folders when first
 * asked for them. list walks the CATS folders in array order and sorts each one newest first.
 * category gets a MIME type from the file extension through mimeOf, then passes both to
 * categoryFor. categoryFor checks video, audio and image in that order and falls back to doc.
 */
package com.fenvotra.shahinplay;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Manages the on-device file library: a folder inside the app's private files directory. */
public class FileStore {

    /** Category sub-folders under files/library/. */
    public static final String[] CATS = {"video", "audio", "image", "doc"};

    /**
     * Creates files/library/<cat> and any missing parents on first use, so callers can list or
     * write into it straight away.
     */
    public static File dir(Context c, String cat) {
        File d = new File(c.getFilesDir(), "library/" + cat);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static File root(Context c) {
        File d = new File(c.getFilesDir(), "library");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Either test is enough for a category. For example, a null mime with the name "Clip.MKV"
     * lowercases to clip.mkv and returns video. Null inputs count as empty strings, match nothing
     * and fall through to doc.
     */
    public static String categoryFor(String mime, String name) {
        String m = mime == null ? "" : mime.toLowerCase();
        String n = name == null ? "" : name.toLowerCase();
        if (m.startsWith("video/") || n.matches(".*\\.(mp4|mkv|webm|3gp|mov|avi)$")) return "video";
        if (m.startsWith("audio/") || n.matches(".*\\.(mp3|m4a|aac|ogg|opus|wav)$")) return "audio";
        if (m.startsWith("image/") || n.matches(".*\\.(jpg|jpeg|png|gif|webp|bmp)$")) return "image";
        return "doc";
    }

    public static String mimeOf(String name) {
        String ext = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0) ext = name.substring(dot + 1).toLowerCase();
        String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mt == null ? "*/*" : mt;
    }

    /** All files in all category folders, newest first within each category. */
    public static List<File> list(Context c) {
        List<File> out = new ArrayList<>();
        for (String cat : CATS) {
            File[] fs = dir(c, cat).listFiles();
            // listFiles returns null on an I/O error, and then only that category is skipped.
            if (fs == null) continue;
            List<File> l = new ArrayList<>(Arrays.asList(fs));
            Collections.sort(l, new Comparator<File>() {
                @Override public int compare(File a, File b) {
                    // b is compared before a to sort newest first by lastModified.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            out.addAll(l);
        }
        return out;
    }

    public static String category(File f) {
        return categoryFor(mimeOf(f.getName()), f.getName());
    }

    /**
     * Uses 1024-based units. KB uses integer division, so 1536 gives "1 KB". MB and GB keep
     * decimals, so 1572864 gives "1.5 MB". String.format uses the default locale for the decimal
     * separator.
     */
    public static String humanSize(long b) {
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return (b / 1024) + " KB";
        if (b < 1024L * 1024 * 1024) return String.format("%.1f MB", b / 1048576.0);
        return String.format("%.2f GB", b / 1073741824.0);
    }

    /**
     * Normalize a filename for storage while keeping it readable: Unicode letters
     * are kept as-is. Characters reserved in file names are replaced with '_',
     * and length is capped.
     */
    public static String sanitize(String name) {
        if (name == null) name = "file";
        // replace reserved file name characters
        String s = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (s.isEmpty()) s = "file";
        // Over 90 chars with the last dot at index 80 or later, the name keeps its first 80 chars
        // and then the extension from the last dot. For example, a 120-char name ending in ".mp4"
        // becomes 80 + 4 = 84 chars.
        if (s.length() > 90) {
            // keep extension if possible
            int dot = s.lastIndexOf('.');
            if (dot >= 80) s = s.substring(0, 80) + s.substring(dot);
            else s = s.substring(0, 90);
        }
        return s;
    }
}
