/*
 * Reads a raw resource completely into memory and decodes it as UTF-8 text.
 */
package com.dalrolia.debug;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {

    private ResourceReader() {
    }

    /**
     * Reads a raw resource as UTF-8 text.
     */
    public static String readRaw(Context context, int resId) throws IOException {
        InputStream in = context.getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1; only the count actually read is
            // written, so a short last chunk adds no stale bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs even when reading or decoding throws.
            in.close();
        }
    }
}
