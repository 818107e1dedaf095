/*
 * Declares the binder-side operations on the cache map, keyed by string: read an item; set its
 * state, flag or resume position; set the current file; and look up a URI.
 */
package net.mivorio.dev729177.app882080;

/**
 * What a bound client may ask of AudioCacheService through its ServiceBinder: the current cache
 * file and the items of its map.
 */
public interface BoundTask {
    void setCurrentFile(String fileName);

    CacheItem getItem(String key);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean flag);

    void updateProgress(String key, int progress);

    boolean isCached(String fromUri);

    boolean isDownloaded(String fromUri);
}
