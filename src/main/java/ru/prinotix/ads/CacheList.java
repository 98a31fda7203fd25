/*
 * Process-wide map from absolute file path to CacheFileInfo. Both lookups key by absolute path,
 * and adding a file replaces any entry for the same path.
 */
package ru.prinotix.ads;

import java.io.File;
import java.util.HashMap;

/**
 * Синглтон класс для работы со списком закэшированных данных
 */
enum CacheList {
    
    INSTANCE;
    
    private HashMap<String, CacheFileInfo> files = new HashMap<String, CacheFileInfo>();
    
    private CacheList() {
    
    }
    
    public static CacheList getInstance() {
        return INSTANCE;
    }
    
    public CacheFileInfo getFileInfo(String file) {
        return files.get(file);
    }
    
    public CacheFileInfo getFileInfo(File file) {
        return files.get(file.getAbsolutePath());
    }
    
    public void addFileInfo(CacheFileInfo fileInfo) {
        files.put(fileInfo.getFile().getAbsolutePath(), fileInfo);
    }
}
