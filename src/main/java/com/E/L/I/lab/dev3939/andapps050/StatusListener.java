/*
 * Single-method callback that receives the changed key together with its new cache state.
 */
package com.E.L.I.lab.dev3939.andapps050;

/**
 * Told by AudioCacheMap after every change of an entry; key is the map key (the uri).
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}
