package ru.prinotix.ads;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Класс входного потока, созданного из CacheFileInfo
 * Может начать читать данные с файла, который еще не полностью загрузился.
 */
class CacheFileInputStream extends InputStream {
    
    private FileInputStream currentStream;
    private CacheFileInfo fileInfo;
    private int cursor;
    
    public CacheFileInputStream(CacheFileInfo fileInfo) throws FileNotFoundException {
        this.fileInfo = fileInfo;
        currentStream = new FileInputStream(fileInfo.getFile());
    }
    
    /**
     * Размер непрочитанных данных
     * @return  размер непрочитанный данных
     */
    private int realAvailable() {
        int size = 0;
        try {
            // Bytes between the read position and the file's current length; an IOException
            // reports 0.
            size = (int)(currentStream.getChannel().size() - currentStream.getChannel().position());
        } catch (IOException e) {}
        return size;
    }
    
    /**
     * "Заглушка" до поступления указанного количества байтов
     * @param count
     */
    private void waitForBytes(long count) {
        // Polls every 500 ms. Once the file is complete it stops waiting, so a read near the end
        // may return fewer bytes or -1.
        while (!fileInfo.isComplete() && realAvailable() < count) {
            AdsLog.v("Proxy is waiting for more data for file " + fileInfo.getFile().getAbsolutePath());
            try {
                Thread.sleep(500);
            }catch(InterruptedException e) {
                // The interrupt is kept for the caller, and the read takes what is there.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
    
    @Override
    public int available() throws IOException {
        // Based on the expected content size, not on bytes already on disk.
        return (int) (fileInfo.getContentSize() - cursor);
    }
    
    @Override
    public int read() throws IOException {
        // Only bulk reads are supported.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }
    
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        waitForBytes(length);
        int readedBytes = currentStream.read(buffer, offset, length);
        // At end of stream read returns -1, which leaves cursor as it is.
        if (readedBytes > 0)
            cursor += readedBytes;
        return readedBytes;
    }
    
    @Override
    public long skip(long byteCount) throws IOException {
        waitForBytes(byteCount);
        long skipped = currentStream.skip(byteCount);
        cursor += skipped;
        return skipped;
    }
    
    @Override
    public void close() throws IOException {
        currentStream.close();
    }
}
