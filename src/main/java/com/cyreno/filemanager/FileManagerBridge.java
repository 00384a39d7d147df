/*
 * Returns the absolute path of the shared public Pictures directory on external storage, for
 * callers that ask for a documents location.
 */
package com.cyreno.filemanager;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileManagerBridge {

    public static String GetExternalStorageDocumentDirectory() {
        Log.d("FileManagerBridge", "GetExternalStorageDocumentDirectory called");

        // Getting the pictures directory instead of the document directory
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return dir.getAbsolutePath();
    }
}
