package com.belrinia.coverflow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*******************************************************************************
 *
 * The  DataCache class.  Implements a cache.
 *
 ******************************************************************************/
public class DataCache<K, E> {

	/*******************************************************************************
	 *
	 * OpenGL texture handle dump list.  OpenGL textures must be freed on the GL thread and
	 * the Garbage collector does not handle that.  So we keep a dump list and then
	 * free all the textures on the dump list when needed.
	 *
	 ******************************************************************************/
	private ArrayList<Integer> lstDumpingTexture;


    private LinkedHashMap<K, E> mCache;
	private int mCapacity;

	private final ReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();


	public DataCache(final int capacity) {
		mCapacity = capacity;

		// Caps the cache at capacity entries in insertion order. With capacity 10, the 11th put
		// evicts the oldest key and queues its two texture handles.
		mCache = new LinkedHashMap<K, E>(mCapacity) {
			private static final long serialVersionUID = -9165777183357349715L;

			@Override
   		   protected boolean removeEldestEntry(Map.Entry<K, E> eldest) {
   			  // Returns false because eviction is done here by hand, after the textures are moved
   			  // to the dump list for release on the GL thread.
   			  if(size() > mCapacity) {
   				// Remove oldest Entry here
   				//
				   mReadWriteLock.writeLock().lock();

				   // The write lock is reentrant, so taking it while putObjectForKey already holds
				   // it does not block. Values must be CoverFlowOpenGL.CoverFlowRecord, or the
				   // entry stays.
				   try {
					   CoverFlowOpenGL.CoverFlowRecord fcr = (CoverFlowOpenGL.CoverFlowRecord) get(eldest.getKey());

					   lstDumpingTexture.add(new Integer(fcr.removeMTexture()));
					   lstDumpingTexture.add(new Integer(fcr.removeMBackgroundTexture()));

					   // Remove the key from the cache.
					   remove(eldest.getKey());
				   }
				   catch(Exception e){
				   }

				   // Unlock.
				   mReadWriteLock.writeLock().unlock();
   			  }

   			  return false;
   		   }
   		};
	}



	public E objectForKey(K key) {

		mReadWriteLock.readLock().lock();
		E result = mCache.get(key);
		mReadWriteLock.readLock().unlock();

		return result;
	}

	public void putObjectForKey(K key, E value) {
		// Null keys or values are ignored silently.
		if (key == null || value == null) {
			return;
		}

		mReadWriteLock.writeLock().lock();
		mCache.put(key, value);
		mReadWriteLock.writeLock().unlock();
	}

	public void clear() {
		mReadWriteLock.writeLock().lock();

		try {
			// Queues both texture handles of each record before removing it, so the GL thread can
			// still free them.
			Iterator<Map.Entry<K, E>> it = mCache.entrySet().iterator();

			while (it.hasNext()) {
				CoverFlowOpenGL.CoverFlowRecord fcr = (CoverFlowOpenGL.CoverFlowRecord) it.next().getValue();
				lstDumpingTexture.add(new Integer(fcr.removeMTexture()));
				lstDumpingTexture.add(new Integer(fcr.removeMBackgroundTexture()));

	  			it.remove();
	  		}
		}
		catch(Exception ex) {
			ex.printStackTrace();

		}
		mReadWriteLock.writeLock().unlock();
	}

	public void removeKey(K key) {
        mReadWriteLock.writeLock().lock();
        mCache.remove(key);
        mReadWriteLock.writeLock().unlock();
    }


	/**
	 * Receives the texture handles of evicted or cleared records; must be set before any eviction
	 * or clear.
	 */
	public void setDumpingTextureList(ArrayList<Integer> lstDumpingTextureIn) {
		this.lstDumpingTexture = lstDumpingTextureIn;		
	}


}
