package com.lanladex.loader2.copied.trove;

/**
 * Interface for procedures with two parameters of type <tt>Object</tt> and
 * <tt>short</tt>.
 * 
 */
public interface TObjectShortProcedure<K> extends gnu.trove.TObjectShortProcedure<K> {
	/**
	 * Executes this procedure. A false return value indicates that the
	 * application executing this procedure should not invoke this procedure
	 * again.
	 * 
	 * @param a
	 *            an <code>Object</code> value
	 * @param b
	 *            a <code>short</code> value
	 * @return true if additional invocations of the procedure are allowed.
	 */
	boolean execute(K a, short b);
}
