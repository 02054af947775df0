package org.mitre.xtrim.translation;

import java.util.HashMap;
import java.util.TreeSet;

/**
 * This is the TranslationRequest cache.
 * 
 */
class Cache {

	/**
	 * The limit is static and shared by every Cache, but setCacheSize clears only this instance's
	 * contents.
	 */
	private static int cacheSize = 1000;

	private final TreeSet reqSet = new TreeSet();

	private final HashMap keyMap = new HashMap();

	/**
	 * These counters are static, so hits, misses and swaps add up across all instances.
	 */
	private static int cacheHits = 0, cacheSwaps = 0, cacheMisses = 0;

	/**
	 * Set the translation cache size.
	 */
	public void setCacheSize(int size) {
		cacheSize = size;
		keyMap.clear();
		reqSet.clear();
	}

	/**
	 * @param key
	 * @param req
	 */
	public synchronized void put(String key, TranslationRequest req) {
		// clean up the cache as necessary
		if (reqSet.size() >= cacheSize) {
			// Evicts the lowest request in the set's ordering, which comes from
			// TranslationRequest's compareTo.
			this.remove((TranslationRequest) reqSet.first());
			++cacheSwaps;
		}
		keyMap.put(key, req);
		reqSet.add(req);
	}

	/**
	 * @param key
	 */
	public boolean contains(String key) {
		return keyMap.containsKey(key);
	}

	/**
	 * Increment the translation cache hit count.
	 * 
	 */
	public void countHit() {
		cacheHits++;
	}

	/**
	 * Increment the translation cache miss count.
	 * 
	 */
	public void countMiss() {
		cacheMisses++;
	}

	/**
	 * 
	 * @param key
	 */
	public TranslationRequest get(String key) {
		// The key must be present, so check contains first. A missing key leaves req null and
		// touch throws.
		TranslationRequest req = (TranslationRequest) keyMap.get(key);
		// Removed before touch and added again after, because a TreeSet cannot find an element
		// whose ordering changed in place.
		reqSet.remove(req);
		req.touch();
		reqSet.add(req);
		return req;
	}

	/**
	 * 
	 * @param req
	 */
	public void remove(TranslationRequest req) {
		keyMap.remove(req.getKey());
		reqSet.remove(req);
	}

	/**
	 * Return the translation cache hit, miss and swap counts.
	 * 
	 */
	public int[] getCacheData() {
		return new int[] { cacheHits, cacheMisses, cacheSwaps };
	}
}
