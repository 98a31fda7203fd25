/*
 * Caches ads one at a time in arrival order. addAd enqueues and cacheNext starts the first ad not
 * yet cached with a listener attached. When that ad reports cached or failed, the listener
 * detaches and the next ad starts.
 */
package ru.prinotix.ads;

import java.util.LinkedList;

class CacheQueue {
    
    private LinkedList<Ad> ads;
    private boolean cachingInProgress;
    
    private Ad.AdListener cacheListener = new Ad.AdListener() {
        @Override
        public void onAdCachingFailed(Ad ad) {
            onCachingFinished(ad);
        }
        
        @Override
        public void onAdCached(Ad ad) {
            onCachingFinished(ad);
        }
        
        @Override
        public void onAdCacheProgress(Ad ad, float progress) {
        
        }
    };
    
    public CacheQueue() {
        ads = new LinkedList<Ad>();
    }
    
    public void addAd(Ad ad) {
        ads.add(ad);
        cacheNext();
    }
    
    private synchronized void cacheNext() {
        if(!cachingInProgress) {
            while(ads.size() > 0) {
                Ad next = ads.remove(0);
                // Ads that are already cached are dropped without starting, and the loop moves on
                // to the next one.
                if(!next.isCached()){
                    cachingInProgress = true;
                    next.addAdListener(cacheListener);
                    next.cache();
                    break;
                }
            }
        }
    }
    
    private synchronized void onCachingFinished(Ad ad) {
        cachingInProgress = false;
        ad.removeAdListener(cacheListener);
        cacheNext();
    }
}
