package com.lanladex.loader2.copied.trove;

import java.io.Serializable;

/**
 * Objects equal under equals must get the same computeHashCode, or lookups using this strategy
 * miss them. Serializable lets the strategy be saved with its collection.
 */
public interface TObjectHashingStrategy<T> extends Serializable {
	/**
	 * Computes a hash code for the specified object. Implementors can use the
	 * object's own <tt>hashCode</tt> method, the Jenkins hash, or any other
	 * algorithm they desire.
	 *
	 * @param object
	 *            the object to hash
	 * @return the hash code value
	 */
	int computeHashCode(T object);

	/**
	 * Compares o1 and o2 for equality. Strategy implementors may use the
	 * objects' own equals() methods, compare object references, or implement
	 * some other equality check.
	 *
	 * @param o1
	 *            an <code>Object</code> value
	 * @param o2
	 *            an <code>Object</code> value
	 * @return true if the objects are equal according to this strategy.
	 */
	boolean equals(T o1, T o2);
}
