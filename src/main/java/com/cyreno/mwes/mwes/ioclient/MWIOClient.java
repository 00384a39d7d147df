/*
 * Builder gathers an optional handler and a store, and the constructor falls back to the
 * subclass's default handler only when none was set. Each public method first checks isActive, so
 * a client without a store or handler stores nothing, counts zero and sends nothing.
 * sendQueuedEvents keeps the lists of files it read so that it can match each answer from the
 * server to a file by its position.
 */
package com.cyreno.mwes.mwes.ioclient;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues events in a FileEventStore and posts them to an endpoint as
 * {"collection": [event, ...], ...}. The server answers per event, in the same shape, with
 * {"success": true|false}; only the events it accepted are removed from the store.
 * A client built without a JSON handler is inactive: it ignores every call.
 */
public class MWIOClient {
    private final MWIOJsonHandler jsonHandler;
    private final FileEventStore eventStore;

    protected MWIOClient(Builder builder) throws Exception {
        // The default is asked for only when no handler was set; any exception it throws passes
        // out of build.
        this.jsonHandler = builder.jsonHandler != null ? builder.jsonHandler : builder.getDefaultJsonHandler();
        this.eventStore = builder.eventStore;
    }

    public boolean isActive() {
        // A store is needed as well as a handler, and the Builder does not require one.
        return jsonHandler != null && eventStore != null;
    }

    public void addEvent(String collection, Map<String, Object> event) throws IOException {
        if (!isActive()) {
            return;
        }
        // The event is written out as JSON before the store sees it, so later changes to the map
        // do not reach the queue.
        StringWriter json = new StringWriter();
        jsonHandler.writeJson(json, event);
        eventStore.store(collection, json.toString());
    }

    /**
     * Lists every collection folder on each call; the event service calls this after each event it
     * adds while auto upload is on.
     */
    public int getQueuedCount() {
        int count = 0;
        if (isActive()) {
            for (List<?> events : eventStore.getHandles().values()) {
                count += events.size();
            }
        }
        return count;
    }

    /**
     * Posts every queued event; returns the number the server accepted.
     */
    public synchronized int sendQueuedEvents(String endpoint) throws IOException {
        if (!isActive()) {
            return 0;
        }
        // A snapshot: events stored during the post are not in it, are never removed by this call,
        // and stay queued for the next send.
        Map<String, List<File>> handles = eventStore.getHandles();
        if (handles.isEmpty()) {
            return 0;
        }
        Map<String, List<Object>> body = new LinkedHashMap<>();
        for (Map.Entry<String, List<File>> collection : handles.entrySet()) {
            List<Object> events = new ArrayList<>();
            for (File handle : collection.getValue()) {
                // Each file is parsed back into a map, so the body nests the events as JSON
                // objects rather than as strings.
                events.add(jsonHandler.readJson(new StringReader(eventStore.get(handle))));
            }
            body.put(collection.getKey(), events);
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setDoOutput(true);
            try (Writer out = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
                jsonHandler.writeJson(out, body);
            }
            // Any reply other than 200, including other 2xx codes, throws; nothing is removed, and
            // every event stays queued.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Event upload failed with HTTP " + conn.getResponseCode());
            }
            Map<String, Object> response;
            try (InputStreamReader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                response = jsonHandler.readJson(in);
            }
            int accepted = 0;
            // Answers are matched by collection name and list position. For the body {"a":[e0,e1]}
            // and the reply {"a":[{"success":true},{"success":false}]}, only e0's file is deleted
            // and 1 is returned.
            for (Map.Entry<String, List<File>> collection : handles.entrySet()) {
                Object results = response.get(collection.getKey());
                if (!(results instanceof List)) {
                    continue;
                }
                List<?> list = (List<?>) results;
                // A reply list shorter than the batch leaves the extra events queued, and a longer
                // one is ignored past the batch's end.
                for (int i = 0; i < list.size() && i < collection.getValue().size(); i++) {
                    Object result = list.get(i);
                    // Only the boolean true counts; a string "true", a missing key or an entry
                    // that is not an object keeps the event queued.
                    if (result instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) result).get("success"))) {
                        eventStore.remove(collection.getValue().get(i));
                        accepted++;
                    }
                }
            }
            return accepted;
        } finally {
            // Runs whether the send returns or throws.
            conn.disconnect();
        }
    }

    /**
     * Builds a client; subclasses say which JSON handler it takes when none is given.
     */
    public abstract static class Builder {
        private MWIOJsonHandler jsonHandler;
        private FileEventStore eventStore;

        protected abstract MWIOJsonHandler getDefaultJsonHandler() throws Exception;

        public Builder withJsonHandler(MWIOJsonHandler jsonHandler) {
            this.jsonHandler = jsonHandler;
            return this;
        }

        public Builder withEventStore(FileEventStore eventStore) {
            this.eventStore = eventStore;
            return this;
        }

        /**
         * No check is made for a store here, so building without one gives an inactive client
         * rather than an error.
         */
        public MWIOClient build() throws Exception {
            return new MWIOClient(this);
        }
    }
}
