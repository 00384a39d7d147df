package com.cyreno.mwes.mwes.ioclient;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Reads and writes the JSON of events and of the server's answers.
 */
public interface MWIOJsonHandler {
    /**
     * Returns the top-level JSON object as a map of its members.
     */
    Map<String, Object> readJson(Reader reader) throws IOException;

    void writeJson(Writer writer, Map<String, ?> value) throws IOException;
}
