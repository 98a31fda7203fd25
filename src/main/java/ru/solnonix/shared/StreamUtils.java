/*
 * Reads a whole byte stream into a String, decoding UTF-8 unless a charset is given, and closes
 * the stream.
 */
package ru.solnonix.shared;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

public final class StreamUtils {
  
  public static String readStreamAsStringAndClose(InputStream is)
      throws IOException {
    return readStreamAsStringAndClose(is, Charset.forName("UTF-8"));
  }
  
  public static String readStreamAsStringAndClose(InputStream is, Charset charset)
      throws IOException {                      
    StringWriter sw = new StringWriter(10000);
    char[] buf = new char[2048];
    
    final InputStreamReader isr = new InputStreamReader(is, charset);
    // Copies chunks of up to 2048 chars until read returns -1; finally closes the reader, and with
    // it the stream, even when reading throws.
    try {
      while(true) {
        int count = isr.read(buf);
        if (count == -1)
          break;
        sw.write(buf, 0, count);
      }
    } finally {
      isr.close();
    }

    return sw.toString();
  }  
}
