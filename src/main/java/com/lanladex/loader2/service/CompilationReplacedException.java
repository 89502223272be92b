/*
 * Checked exception that carries the non-null compilation replacing the one a caller was reading
 * from, so the caller can switch to it.
 */
package com.lanladex.loader2.service;

import com.lanladex.loader2.loader.data.LocalCompilation;

public class CompilationReplacedException extends Exception
{
	private static final long serialVersionUID = 1L;

	private LocalCompilation local;

	public CompilationReplacedException(LocalCompilation local)
	{
		assert local != null;
		this.local = local;
	}

	public LocalCompilation getNewCompilation()
	{
		return local;
	}
}
