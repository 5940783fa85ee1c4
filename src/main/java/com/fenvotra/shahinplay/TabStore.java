/*
 * Keeps the browser's open tabs in static, process-wide memory, with every method synchronized on
 * the class. Tabs get increasing ids that are never reused, and activeId tracks the selected tab,
 * with -1 meaning none.
 */
package com.fenvotra.shahinplay;

import java.util.ArrayList;
import java.util.List;

public class TabStore {

    public static class Tab {
        public int id;
        public String url = "";
        public String title = "";
        public Tab(int id, String url) { this.id = id; this.url = url == null ? "" : url; }
    }

    private static final List<Tab> tabs = new ArrayList<>();
    private static int nextId = 1;
    private static int activeId = -1;

    /**
     * Returns a shallow copy, so callers can iterate safely while the Tab objects stay shared and
     * mutable.
     */
    public static synchronized List<Tab> list() { return new ArrayList<>(tabs); }
    public static synchronized int count() { return tabs.size(); }

    /**
     * Each new tab becomes the active one.
     */
    public static synchronized Tab add(String url) {
        Tab t = new Tab(nextId++, url);
        tabs.add(t);
        activeId = t.id;
        return t;
    }

    public static synchronized Tab get(int id) {
        for (Tab t : tabs) if (t.id == id) return t;
        return null;
    }

    public static synchronized void close(int id) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).id == id) {
                tabs.remove(i);
                break;
            }
        }
        // Closing the active tab moves the selection to the first remaining tab, or to -1 when
        // none remain.
        if (activeId == id) activeId = tabs.isEmpty() ? -1 : tabs.get(0).id;
    }

    public static synchronized void clear() {
        tabs.clear();
        activeId = -1;
    }

    public static synchronized int active() {
        // Lazily picks the first tab when nothing is selected but tabs exist.
        if (activeId == -1 && !tabs.isEmpty()) activeId = tabs.get(0).id;
        return activeId;
    }

    /**
     * The id is stored as given, without checking that such a tab exists.
     */
    public static synchronized void setActive(int id) { activeId = id; }

    public static synchronized void update(int id, String url, String title) {
        Tab t = get(id);
        if (t == null) return;
        // Null or empty values leave the stored url and title unchanged.
        if (url != null && !url.isEmpty()) t.url = url;
        if (title != null && !title.isEmpty()) t.title = title;
    }
}
