package ru.prinotix.ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class InputStreamUtils {

    /**
     * Reads the whole stream as UTF-8 and closes it, also on failure.
     */
    static String toString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int length;
            while ((length = in.read(buf)) != -1) {
                out.write(buf, 0, length);
            }
            // Decoding waits until every byte is read, so a UTF-8 character split across two reads
            // still decodes intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
