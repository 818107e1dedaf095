/*
 * Callback for a change in a cache item's state, identified by its key.
 */
package net.mivorio.dev729177.app882080;

/**
 * Told when the state of a cache item changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
