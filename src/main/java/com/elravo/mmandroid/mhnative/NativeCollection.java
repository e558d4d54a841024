/*
 * Wraps an integer handle to a collection held in native code as a Java Collection that can be
 * sized, tested for emptiness, iterated and copied to an array. size() and iterator() call through
 * the NativeManager singleton. Each iterator carries its own native iterator handle along with the
 * collection handle and fetches elements one native call at a time. The native collection is
 * released in the finalizer, so the handle stays valid only while this wrapper is reachable.
 */
package com.elravo.mmandroid.mhnative;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class NativeCollection<T> implements Collection<T>
{
	/**
	 * Native collection handle, passed back in every NativeManager call made here and by this
	 * collection's iterators, and freed by finalize.
	 */
	private final int coll;

	public NativeCollection(int coll) {
		this.coll = coll;
	}

    @Override
    public boolean add(T object) {
        throw new NotImplementedException();
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        throw new NotImplementedException();
    }

    @Override
    public void clear() {
        throw new NotImplementedException();
    }

    @Override
    public boolean contains(Object object) {
        throw new NotImplementedException();
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isEmpty() {
        // Costs one native size call and creates no iterator.
        return size() == 0;
    }

    @SuppressWarnings("unchecked")
	@Override
    public Iterator<T> iterator() {
        // Each call requests a new iterator handle from native code for this collection's handle.
        return new NativeIterator<T>(coll, NativeManager.get().collectionNewIterator(coll), this);
    }

    @Override
    public boolean remove(Object object) {
        throw new NotImplementedException();
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        throw new NotImplementedException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        throw new NotImplementedException();
    }

    @Override
    public int size() {
        return NativeManager.get().collectionSize(coll);
    }

    @Override
    public Object[] toArray() {
        // Builds the array by walking this collection with its own iterator, so each element comes
        // back through iteratorNext; an empty native collection yields a zero-length array.
        ArrayList<Object> objs = new ArrayList<Object>();
        for (T obj : this) {
        	objs.add(obj);
        }
        return objs.toArray();
    }

    @Override
    public <K> K[] toArray(K[] array) {
        throw new NotImplementedException();
    }
    
    @Override
    protected void finalize() throws Throwable 
    {
		// Frees the native side once the garbage collector finds this wrapper unreachable; nothing
		// may use the handle after that.
		NativeManager.get().collectionFree(this.coll);
		super.finalize();
    }

	public static class NativeIterator<K> implements Iterator<K> 
	{
		private final int coll;
		private final int iter;
		/**
		 * Keeps the owning collection reachable while the iterator lives, so its finalizer cannot
		 * free the native collection during an iteration.
		 */
		NativeCollection<K> collection;
		
		public NativeIterator(int coll, int iter, NativeCollection<K> collection) {
			this.coll = coll;
			this.iter = iter;
			this.collection = collection;
		}
		
		@Override
		public boolean hasNext() {
			return NativeManager.get().iteratorHasNext(this.coll, this.iter);
		}
	
		@Override
		public K next() {
			return (K)NativeManager.get().iteratorNext(this.coll, this.iter);
		}
		
		/**
		 * Works like next() but passes dest through to the native call instead of null.
		 */
		public K next(Object dest) {
			return (K)NativeManager.get().iteratorNext(this.coll, this.iter, dest);
		}
	
		@Override
		public void remove() {
			throw new NotImplementedException();
		}
	}
	
	public static class NotImplementedException extends Error {

	    public NotImplementedException() {
	        super("Method not implemented");
	    }
	}
}
