/*
 * Records one cached file: its path, MIME type, known content size and whether its download has
 * finished.
 */
package ru.prinotix.ads;

import java.io.File;

class CacheFileInfo {
    private final File file;
    private long contentSize;
    private final String mimeType;
    private boolean complete;
    
    CacheFileInfo(File file, int contentSize, String mimeType, boolean complete) {
        this.file = file;
        this.contentSize = contentSize;
        this.mimeType = mimeType;
        this.complete = complete;
    }
    
    boolean isComplete() {
        return complete;
    }
    
    /**
     * Marking the file also resets contentSize to the file's current length on disk, so readers
     * see the bytes actually written.
     */
    void setComplete(boolean complete) {
        this.complete = complete;
        this.contentSize = file.length();
    }
    
    File getFile() {
        return file;
    }
    
    long getContentSize() {
        return contentSize;
    }
    
    void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }
    
    String getMimeType() {
        return mimeType;
    }
}
