/*
 * Checked exception with no state of its own, thrown by RemoteCompilation's constructor.
 */
package com.lanladex.loader2.service;

public class AlreadyUptoDateException extends Exception
{
	private static final long serialVersionUID = 1L;
}
