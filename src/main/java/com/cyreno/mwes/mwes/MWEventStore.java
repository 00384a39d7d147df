/*
 * FileEventStore subclass that only passes its backing file to the parent constructor, which can
 * throw IOException.
 */
package com.cyreno.mwes.mwes;

import com.cyreno.mwes.mwes.ioclient.FileEventStore;

import java.io.File;
import java.io.IOException;

class MWEventStore extends FileEventStore {
    @SuppressWarnings("SameParameterValue")
    public MWEventStore(File file) throws IOException {
        super(file);
    }
}
