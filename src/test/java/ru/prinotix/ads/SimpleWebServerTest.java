/*
 * Checks the local web server that streams cached ad files, and the stream it reads them through.
 * The first test registers a file with CacheList while only 5000 of its 20000 bytes are on disk,
 * then asks the server for a byte range and for the whole file as a second thread appends the
 * rest. Both responses must hold the exact bytes, so they can only finish once that thread has
 * written them. The second test checks that a cache file stream refuses reads once it is closed.
 */
package ru.prinotix.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleWebServerTest {

    @Test
    public void servesAFileWhileItDownloadsIncludingARange() throws Exception {
        final byte[] video = new byte[20000];
        new Random(1).nextBytes(video);
        File file = File.createTempFile("pv_ad_", ".mp4");
        file.deleteOnExit();
        final FileOutputStream download = new FileOutputStream(file);
        download.write(video, 0, 5000);
        download.flush();
        // The info states 20000 bytes and is not yet complete; the Content-Range and
        // Content-Length checks below expect that total, not the 5000 bytes on disk.
        final CacheFileInfo info = new CacheFileInfo(file, video.length, "video/mp4", false);
        CacheList.getInstance().addFileInfo(info);

        SimpleWebServer.launchIfNotRunning();
        String url = SimpleWebServer.getUrl(file);
        assertTrue(url, url.startsWith("http://127.0.0.1:"));

        new Thread(() -> {
            try {
                // The pause lets the range request start before bytes 5000 to 19999 exist.
                Thread.sleep(300);
                download.write(video, 5000, video.length - 5000);
                download.close();
                info.setComplete(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();

        HttpURLConnection range = (HttpURLConnection) new URL(url).openConnection();
        // bytes=15000- asks from offset 15000 to the end: 20000 - 15000 = 5000 bytes, which should
        // come back as status 206 with the range 15000-19999/20000.
        range.setRequestProperty("Range", "bytes=15000-");
        assertEquals(206, range.getResponseCode());
        assertEquals("video/mp4", range.getContentType());
        assertEquals("bytes 15000-19999/20000", range.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(video, 15000, 20000), range.getInputStream().readAllBytes());

        HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, whole.getResponseCode());
        assertEquals(20000, whole.getContentLength());
        assertArrayEquals(video, whole.getInputStream().readAllBytes());
    }

    @Test
    public void closingAStreamOfACacheFileClosesTheFile() throws Exception {
        File file = File.createTempFile("pv_ad_", ".mp4");
        file.deleteOnExit();
        // A zero-length, complete cache file is enough here; once closed, a read is expected to
        // throw IOException, not return -1.
        CacheFileInputStream in = new CacheFileInputStream(new CacheFileInfo(file, 0, "video/mp4", true));

        in.close();

        assertThrows(IOException.class, () -> in.read(new byte[1]));
    }
}
