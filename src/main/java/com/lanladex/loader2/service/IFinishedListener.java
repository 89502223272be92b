/*
 * Callback informed when an update finishes, receiving a Throwable argument.
 */
package com.lanladex.loader2.service;

public interface IFinishedListener
{
	void notifyUpdateFinished(Throwable problem);
}
