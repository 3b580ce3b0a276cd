/*
 * Reads a whole raw resource into a string by copying it through a 4096-byte buffer into memory
 * and decoding the result as UTF-8 once the stream is drained.
 */
package com.torvozo.vmgconverter;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ResourceReader {

    /**
     * Returns the raw resource as UTF-8 text, or "" when it cannot be read.
     */
    static String readRawResource(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 only at end of stream; every shorter count is copied exactly as
            // returned.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // An IOException while opening or reading gives the empty string, so callers cannot
            // tell a failed read from an empty resource.
            return "";
        }
    }
}
