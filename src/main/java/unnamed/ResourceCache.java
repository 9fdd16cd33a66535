/*
 * Keeps resources in a size-bounded least-recently-used cache keyed by string. A Hashtable finds
 * each Entry, and a doubly linked list orders entries from least recently used at head to most
 * recent at tail. put appends at the tail and, when capacity is positive, evicts from the head
 * through makeRoom and unlink; get moves a hit to the tail. usedSize and freeSize always change by
 * the same amount in opposite directions, so their sum stays at capacity. Sizes are in whatever
 * unit callers pass; putImage passes a pixel count.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
    private Hashtable entries;
    private Entry head;
    private Entry tail;
    private int usedSize;
    private int freeSize;
    /**
     * Largest size put since the last clear; it only rises until clear resets it.
     */
    private int largestEntry;
    /**
     * Static, so every instance shares it and each construction overwrites it; at zero or below,
     * put never evicts.
     */
    public static int capacity = -1;
    public ResourceCache() {
        this(readSizeSetting());
    }
    private static int readSizeSetting() {
        final int defaultSize = 256000;
        // A missing or non-numeric setting makes parseInt throw, and the catch falls back to
        // 256000.
        final String settingValue = AppController.instance.getSetting("res-cache-size");
        int size;
        try {
            size = Integer.parseInt(settingValue);
        }
        catch (Exception e) {
            size = defaultSize;
        }
        return size;
    }
    /**
     * capacity has to be set before clear, because clear copies it into freeSize.
     */
    private ResourceCache(int size) {
        capacity = size;
        this.entries = new Hashtable();
        this.clear();
    }
    /**
     * A key already present is ignored, keeping its old value and its place in the order. Example:
     * capacity 100 with 70 used and freeSize 30; putting size 50 unlinks head entries until
     * freeSize is at least 50, then appends the new entry.
     */
    public synchronized void put(String urlKey, Object resource, int size) {
        if (this.entries.containsKey(urlKey)) {
            return;
        }
        final Entry entry = new Entry(urlKey, resource, size);
        // An empty cache skips eviction, so a first entry larger than capacity is still stored and
        // freeSize goes negative.
        if (this.usedSize == 0) {
            this.head = entry;
        }
        else {
            if (ResourceCache.capacity > 0) {
                this.makeRoom(size);
            }
            if (this.tail != null) {
                this.tail.next = entry;
            }
            else {
                this.head = entry;
            }
            entry.prev = this.tail;
        }
        this.tail = entry;
        this.entries.put(urlKey, entry);
        this.usedSize += size;
        this.freeSize -= size;
        if (size > this.largestEntry) {
            this.largestEntry = size;
        }
    }
    /**
     * The size counts pixels, width times height, so for images capacity is a pixel budget.
     */
    public void putImage(String urlKey, Image image) {
        this.put(urlKey, image, image.getWidth() * image.getHeight());
    }
    /**
     * Undoes put's bookkeeping for one entry: takes it out of the table, returns its size to
     * freeSize and splices it out of the list, moving head or tail when it sat at an end;
     * largestEntry is not lowered.
     */
    private void unlink(Entry entry) {
        this.entries.remove(entry.key);
        this.usedSize -= entry.size;
        this.freeSize += entry.size;
        if (entry.prev != null) {
            entry.prev.next = entry.next;
        }
        else {
            this.head = entry.next;
        }
        if (entry.next != null) {
            entry.next.prev = entry.prev;
        }
        else {
            this.tail = entry.prev;
        }
    }
    /**
     * A hit is detached and re-appended at the tail, so head stays the least recently used; a miss
     * returns null and leaves the order unchanged.
     */
    public synchronized Object get(String url) {
        final Entry entry = (Entry)this.entries.get(url);
        if (entry != null) {
            if (entry.prev != null) {
                entry.prev.next = entry.next;
            }
            else {
                this.head = entry.next;
            }
            if (entry.next != null) {
                entry.next.prev = entry.prev;
            }
            else {
                this.tail = entry.prev;
            }
            entry.prev = this.tail;
            entry.next = null;
            if (this.tail != null) {
                this.tail.next = entry;
            }
            this.tail = entry;
            // Detaching the only entry leaves head null, so head must point back at the
            // re-appended entry.
            if (this.head == null) {
                this.head = entry;
            }
            return entry.value;
        }
        return null;
    }
    private void makeRoom(int size) {
        // evicts least recently used entries until the new one fits or the cache is empty
        while (size > this.freeSize && this.head != null) {
            this.unlink(this.head);
        }
    }
    public void clear() {
        this.usedSize = 0;
        this.freeSize = ResourceCache.capacity;
        this.largestEntry = 0;
        this.entries.clear();
        this.head = (this.tail = null);
        // Asks the VM to reclaim the dropped resources right away.
        System.gc();
    }
    private static final class Entry {
        public String key;
        public Object value;
        public int size;
        public Entry next;
        public Entry prev;
        Entry(String url, Object res, int size) {
            this.key = url;
            this.value = res;
            this.size = size;
        }
    }
}
