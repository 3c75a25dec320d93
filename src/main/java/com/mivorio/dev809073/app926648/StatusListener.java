/*
 * Callback that receives a track URL together with its new cache state.
 */
package com.mivorio.dev809073.app926648;

public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState status);
}
