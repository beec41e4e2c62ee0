/*
 * Reads an input stream to its end in 1024-byte chunks and returns every byte read as one array.
 * The stream is not closed here.
 */
package com.lorrirex.client.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayHelper {

    public static byte[] getBytes(InputStream is) throws IOException {
        int len;
        int size = 1024;
        byte[] buf;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        buf = new byte[size];
        // read returns -1 at end of stream, and only the len bytes actually read each time are
        // copied.
        while ((len = is.read(buf)) != -1)
            bos.write(buf, 0, len);
        buf = bos.toByteArray();
        return buf;
    }
}
