/*
 * Stores queued events as JSON files, with one folder per collection under the root and one file
 * per event. A file name is the 13-digit time in milliseconds followed by a 6-digit counter, so
 * sorting the names sorts the events by when they were stored. Both the trimming in store and the
 * lists from getHandles rely on that order. store, remove and getHandles share the instance lock;
 * get does not take it.
 */
package com.cyreno.mwes.mwes.ioclient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps queued events as files: one folder per collection under the root, one file per event,
 * named so that they sort in the order they were stored.
 */
public class FileEventStore {
    private final File root;
    /**
     * Negative values also mean no limit, since store only trims when this is above 0.
     */
    private int maxEventsPerCollection = 0;
    /**
     * Keeps names apart when two events are stored in the same millisecond; it wraps at a million.
     */
    private long counter = 0;

    public FileEventStore(File root) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create event store folder " + root);
        }
        this.root = root;
    }

    /**
     * Past this many events in a collection, the oldest are dropped; 0 keeps every event.
     */
    public void setMaxEventsPerCollection(int maxEventsPerCollection) {
        this.maxEventsPerCollection = maxEventsPerCollection;
    }

    public synchronized File store(String collection, String eventJson) throws IOException {
        File folder = new File(root, collection);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create collection folder " + folder);
        }
        // For example, the event stored at time 42 ms with counter 7 is written as
        // 0000000000042-000007.json.
        File event = new File(folder, String.format("%013d-%06d.json", System.currentTimeMillis(), counter++ % 1000000));
        Files.write(event.toPath(), eventJson.getBytes(StandardCharsets.UTF_8));
        if (maxEventsPerCollection > 0) {
            List<File> events = list(folder);
            // The oldest files go first: with a limit of 100 and 103 files, the first 3 are
            // removed. Because the limit is at least 1, the new file, which sorts last, always
            // stays.
            for (int i = 0; i < events.size() - maxEventsPerCollection; i++) {
                remove(events.get(i));
            }
        }
        return event;
    }

    public String get(File event) throws IOException {
        return new String(Files.readAllBytes(event.toPath()), StandardCharsets.UTF_8);
    }

    public synchronized void remove(File event) throws IOException {
        // A file that is already gone is not an error, so removing the same event twice does no
        // harm.
        if (event.exists() && !event.delete()) {
            throw new IOException("Cannot remove event " + event);
        }
    }

    /**
     * Every stored event by collection, oldest first.
     */
    public synchronized Map<String, List<File>> getHandles() {
        Map<String, List<File>> handles = new LinkedHashMap<>();
        // listFiles returns null when the root cannot be listed, and then the result is an empty
        // map.
        File[] folders = root.listFiles(File::isDirectory);
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                List<File> events = list(folder);
                // Collections with no .json files are left out, so the map has no empty lists.
                if (!events.isEmpty()) {
                    handles.put(folder.getName(), events);
                }
            }
        }
        return handles;
    }

    private static List<File> list(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        List<File> events = new ArrayList<>(files == null ? Arrays.asList() : Arrays.asList(files));
        // A null comparator sorts by File's natural order, which compares paths; within one folder
        // that is the order of the file names.
        events.sort(null);
        return events;
    }
}
