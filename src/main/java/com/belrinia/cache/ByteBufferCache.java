/*
 * Keeps one shared instance holding two insertion-ordered maps, front and back, from string ids to
 * byte buffers tagged with a size in kilobytes, plus a totalSize count. freeup evicts the oldest
 * entries, emptying the back map before it touches the front one, and remove drops an id from both
 * maps.
 */
package com.belrinia.cache;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

public class ByteBufferCache {
	// passing this to freeup clears the whole cache
	public static int CLEAR_ALL = -1;
	private static ByteBufferCache sInstance = null;
	private int totalSize = 0;
	private LinkedHashMap<String, ByteBufferWrapper> frontCache = new LinkedHashMap<String, ByteBufferWrapper>();
	private LinkedHashMap<String, ByteBufferWrapper> backCache = new LinkedHashMap<String, ByteBufferWrapper>();

	private ByteBufferCache() {
	}

	/**
	 * Synchronizing the static method lets only one thread create the instance on first use.
	 */
	synchronized public static ByteBufferCache getInstance() {
		if (sInstance == null) {
			sInstance = new ByteBufferCache();
		}
		return sInstance;
	}

	public static class ByteBufferWrapper {
		public ByteBuffer byteBuffer;
		/**
		 * Subtracted from totalSize on eviction, so it must use the same kilobyte unit as the size
		 * passed to freeup.
		 */
		public int sizeInKB = 0;

		public ByteBufferWrapper(ByteBuffer bf, int size) {
			byteBuffer = bf;
			sizeInKB = size;
		}
	}

	public ByteBufferWrapper add(String rId, ByteBufferWrapper bufferWrapper,
			boolean swipedToFront) {
		return bufferWrapper;
	}

	public ByteBufferWrapper get(String rId, boolean swipedToFront) {
		return null;
	}

	// size = KiloBytes
	public void freeup(int size) {

		// Asking for at least the whole total clears both maps: with totalSize 300, freeup(500)
		// empties everything.
		if (size >= totalSize || size == CLEAR_ALL) {
			frontCache.clear();
			backCache.clear();
			totalSize = 0;
			return;
		}

		int totalFreedUp = 0;

		// delete from backCache (oldest elements)
		int backSize = backCache.size();
		// Each pass removes the first key, which is the oldest insertion. Whole entries go, so two
		// entries of 40 KB with size 50 free 80 KB.
		while (totalFreedUp < size && backSize > 0) {
			String key = backCache.keySet().iterator().next();
			ByteBufferWrapper byteBufferWrapper = backCache.get(key);
			totalFreedUp += byteBufferWrapper.sizeInKB;
			totalSize -= byteBufferWrapper.sizeInKB;
			backSize--;
			backCache.remove(key);
		}

		// delete from frontCache (oldest elements)
		int frontSize = frontCache.size();
		// Reached only if the back map did not free enough.
		while (totalFreedUp < size && frontSize > 0) {
			String key = frontCache.keySet().iterator().next();
			ByteBufferWrapper byteBufferWrapper = frontCache.get(key);
			totalFreedUp += byteBufferWrapper.sizeInKB;
			totalSize -= byteBufferWrapper.sizeInKB;
			frontSize--;
			frontCache.remove(key);
		}
	}

	public void remove(String rid) {
		if (rid != null) {
			// An id present in both maps is subtracted once for each map; a null id changes
			// nothing.
			ByteBufferWrapper byteBufferWrapper = frontCache.get(rid);
			if (byteBufferWrapper != null) {
				totalSize -= byteBufferWrapper.sizeInKB;
				frontCache.remove(rid);
			}

			byteBufferWrapper = backCache.get(rid);
			if (byteBufferWrapper != null) {
				totalSize -= byteBufferWrapper.sizeInKB;
				backCache.remove(rid);
			}
		}
	}

}
