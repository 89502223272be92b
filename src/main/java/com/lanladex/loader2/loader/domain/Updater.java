/*
 * Drives an update of a local compilation. The constructor opens a LoaderServerSession, blocks
 * until the remote version is known, and refuses to proceed when that version is unchanged. Items
 * pushed by the session are collected by name in arrived. When the session ends, it calls
 * writeSuccessor to build the new LocalCompilation from the obsolete names and arrived items, then
 * passes the result back through notifyFinishedUpdate. Progress and problem queries read counters
 * held here or delegate to the session.
 */
package com.lanladex.loader2.loader.domain;

import com.lanladex.loader2.copied.rmi.ParallelChannel;
import com.lanladex.loader2.loader.data.AbstractLocalCompilation;
import com.lanladex.loader2.loader.data.ItemData;
import com.lanladex.loader2.loader.data.LocalCompilation;
import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader2.service.IFinishedListener;
import com.lanladex.loader2.service.IUpdater;
import com.lanladex.loader2.starter.Configuration;
import com.lanladex.loader2.starter.ErrorHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public class Updater implements IUpdater {
	protected AbstractLocalCompilation local;
	protected HashSet<String> requested;
	protected HashMap<String, ItemData> arrived;
	protected LocalCompilation successor;
	protected LoaderServerSession session;
	private int missingItems;
	private int arrivedCount;
	private String arrivedItem;

	public Updater(AbstractLocalCompilation previous, Object lock, Configuration config) throws IOException, AlreadyUptoDateException {
		assert !config.isSuppressUpdate();
		local = previous;
		requested = new HashSet<String>();
		arrived = new HashMap<String, ItemData>();
		// This assigns a static field shared by the whole process, before the session opens its
		// connection.
		ParallelChannel.CONNECTION_PASSWORD = config.getProperty("password");
		session = new LoaderServerSession(this, lock, config, previous.getCompilationType(), previous.getVersion(), true);
		session.waitForVersionStamp();
		// Example: local version 12 and remote version 12 throws here, so no update proceeds for
		// an up-to-date compilation.
		if (session.getVersion() == previous.getVersion())
			throw new AlreadyUptoDateException();
		missingItems = session.getItemsToReceive();
	}

	public byte getCompilationType() {
		return local.getCompilationType();
	}

	public void notifyArrived(ItemData data) {
		// arrivedCount counts every call, while arrived keeps one entry per name, so a repeated
		// name raises the count but replaces the stored data.
		arrivedCount++;
		arrivedItem = data.getName();
		arrived.put(data.getName(), data);
	}

	public boolean isFinished() {
		return session.isFinished();
	}

	public void notifyFinishedUpdate(Throwable throwable, LocalCompilation succ) {
		successor = succ;
	}

	public LocalCompilation writeSuccessor(Throwable throwable) {
		try {
			// A session that ended with a problem produces no successor.
			if (throwable != null) {
				return null;
			}
			return local.writeSuccessor(session.getObsoletes(), arrived.values(), getVersion());
		} catch (IOException e) {
			// Write failures are printed and turned into a null successor instead of being thrown.
			new ErrorHandler(e).print();
		}
		return null;
	}

	public int countReceivedItems() {
		return arrivedCount;
	}

	public int countTotalItems() {
		return missingItems;
	}

	public int getVersion() {
		return session.getVersion();
	}

	public boolean isAdhoc() {
		return false;
	}

	public String getLatestPendingRequest() {
		return null;
	}

	public String getLatestArrived() {
		return arrivedItem;
	}

	public Throwable getProblem() {
		return session.getProblem();
	}
	

	public IFinishedListener setFinishedListener(IFinishedListener listener) {
		return session.setFinishedListener(listener);
	}
}
