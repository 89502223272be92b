/*
 * Status view of an update: version, item counts, latest request and arrival, problem, and a
 * finish-listener hook.
 */
package com.lanladex.loader2.service;

public interface IUpdater
{
	int getVersion();

	int countReceivedItems();

	boolean isFinished();

	String getLatestPendingRequest();

	String getLatestArrived();

	int countTotalItems();

	boolean isAdhoc();

	Throwable getProblem();

	IFinishedListener setFinishedListener(IFinishedListener listener);
}
