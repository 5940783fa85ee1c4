package com.fenvotra.shahinplay;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Content provider that lets the in-app player read library files by URI
 * without copying them. The URI path is the file's absolute path; only files
 * inside the library directory are opened, read-only.
 *
 * URI shape: content://AUTHORITY/&lt;absolute path&gt;
 */
public class FilesProvider extends ContentProvider {

    public static final String AUTHORITY = "com.example.mediaplayer.files";

    /** Build a content URI for a file in the library. */
    public static Uri uriFor(File f) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path(f.getAbsolutePath()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        String path = u.getPath();
        if (path == null) path = "";
        File f = new File(path);
        // security: only files inside the library dir
        try {
            // getCanonicalFile resolves ".." segments and symlinks on both sides, so the prefix
            // test compares real paths. Any exception other than FileNotFoundException, such as an
            // IOException from canonicalising, is rethrown as FileNotFoundException, the one type
            // openFile declares.
            File root = FileStore.root(getContext()).getCanonicalFile();
            File cf = f.getCanonicalFile();
            if (!cf.getPath().startsWith(root.getPath())) throw new FileNotFoundException("outside library");
            // The requested mode is ignored here.
            return ParcelFileDescriptor.open(cf, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) { throw e; }
        catch (Exception e) { throw new FileNotFoundException(e.getMessage()); }
    }

    @Override public String getType(Uri u) {
        // A null last segment is passed on as an empty name.
        String p = u.getLastPathSegment();
        return FileStore.mimeOf(p == null ? "" : p);
    }

    /**
     * query, insert, delete and update only return null or 0. The provider's work is done in
     * openFile and getType.
     */
    @Override public Cursor query(Uri u, String[] a, String b, String[] c, String d) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
