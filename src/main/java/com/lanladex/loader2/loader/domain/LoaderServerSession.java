/*
 * Runs one exchange with the loader server and turns its asynchronous callbacks into state that
 * other threads can wait on. The constructor starts the server call. returnInit stores the remote
 * version, item count and obsolete names, then either wakes waiters so the update continues or
 * finishes at once. A normal finish, a connection problem, a remote exception and an uncaught
 * exception all end in notifyFinished under the shared lock. That call lets an attached Updater
 * write its successor, shuts the server down, fires the finished listener and wakes waiters.
 */
package com.lanladex.loader2.loader.domain;

import com.lanladex.loader2.copied.client.ILoader2Server;
import com.lanladex.loader2.copied.client.Loader2Server;
import com.lanladex.loader2.copied.rmi.Loader2RemoteException;
import com.lanladex.loader2.loader.data.ItemData;
import com.lanladex.loader2.loader.data.LocalCompilation;
import com.lanladex.loader2.service.IFinishedListener;
import com.lanladex.loader2.starter.Configuration;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashSet;

public class LoaderServerSession implements Thread.UncaughtExceptionHandler, ILoader2Server.IGetClassesDispatcher, ILoader2Server.IInitDispatcher, ILoader2Server.IJumpToDispatcher, ILoader2Server.IFinishDispatcher {

	private int currentVersion;
	private int localVersion;
	private int totItems;
	private HashSet<String> obsolete;
	private Updater classListener;

	private Loader2Server server;
	private boolean success;
	private boolean getUpdate;
	private IOException ioProblem;
	private Throwable severe;
	/**
	 * Every state change and wait synchronizes on this object, which the caller supplies.
	 */
	public Object lock;
	IFinishedListener listener;

	public LoaderServerSession(Updater updater, Object lock, Configuration config, byte system, int localVersion, boolean getUpdate) {
		classListener = updater;
		this.localVersion = localVersion;
		// -1 means no version stamp has arrived yet; waitForVersionStamp loops on this value.
		currentVersion = -1;
		this.lock = lock;
		this.getUpdate = getUpdate;
		server = new Loader2Server(config.getServerAddresses(), config.isUseEncryptedChannel());
		server.setUncaughtExceptionHandler(this);
		// init registers this session as the dispatcher that receives the server's replies.
		server.init(this, system, localVersion, config.getBuild(), getUpdate);
	}

	public int getVersion() {
		return currentVersion;
	}

	public int getItemsToReceive() {
		return totItems;
	}

	public HashSet<String> getObsoletes() {
		return obsolete;
	}

	public void returnInit(int currentVersion, int totItems, String[] obsolete) {
		synchronized (lock) {
			this.currentVersion = currentVersion;
			this.totItems = totItems;
			if (obsolete != null) {
				this.obsolete = new HashSet<String>(obsolete.length);
				for (String ob : obsolete)
					this.obsolete.add(ob);
			}
			//if something new is there, continue updating
			if (localVersion != currentVersion && getUpdate) {
				// Example: local 5, remote 7 with getUpdate true wakes waiters and keeps the
				// session open for item data. Local 7, remote 7, or getUpdate false, finishes
				// immediately.
				lock.notifyAll();
			} else
				returnFinish();
		}
	}

	public void waitForVersionStamp() throws IOException {
		synchronized (lock) {
			// The loop also exits when the session ends before any version arrives, so
			// checkException must then report the cause.
			while (!isFinished() && currentVersion == -1)
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// Interruption is rethrown as InterruptedIOException to fit the IOException
					// signature.
					throw new InterruptedIOException();
				}
			checkException();
		}
	}

	public void checkException() throws IOException {
		if (ioProblem != null)
			throw ioProblem;
		if (severe != null)
			throw new RuntimeException(severe);
	}

	public void request(String name) throws IOException {
		synchronized (lock) {
			if (isFinished())
				throw new IOException("Item not found");
			server.jumpTo(this,name);
		}		
	}

	public void returnGetClasses(ItemData data) {
		classListener.notifyArrived(data);
	}

	public void handleConnectionProblem(IOException e) {
		synchronized (lock) {
			if (!isFinished()) {
				ioProblem = e;
				notifyFinished();
			}
		}
	}

	public void handleException(Loader2RemoteException e) {
		synchronized (lock) {
			if (!isFinished()) {
				severe = e;
				notifyFinished();
			}
		}
	}

	public void uncaughtException(Thread t, Throwable e) {
		synchronized (lock) {
			if (!isFinished()) {
				severe = e;
				notifyFinished();
			}
		}
	}

	public void returnJumpTo() {
	}

	public void returnFinish() {
		synchronized (lock) {
			if (!isFinished()) {
				notifyFinished();
				// success is set only after notifyFinished returns, so during that call isFinished
				// is true only if a problem was stored.
				success = true;
			}
		}
	}

	private void notifyFinished() {
		// A successor is written only when an Updater is attached and the versions differ. With a
		// problem stored, Updater.writeSuccessor returns null.
		LocalCompilation succ=classListener != null && currentVersion != localVersion ? classListener.writeSuccessor(getProblem()) : null;
		synchronized (lock) {
			
			// server is nulled after shutdown, and request checks isFinished before it uses
			// server.
			server.shutdown();
			server = null;
			if (classListener != null) {
				classListener.notifyFinishedUpdate(getProblem(),succ);
			}
			notifyFinishedListener();
			lock.notifyAll();
		}
	}

	protected void notifyFinishedListener() {
		synchronized (lock) {
			if (listener != null) {
				final IFinishedListener l = listener;
				// The listener runs on a new thread so its code never executes while this lock is
				// held.
				new Thread() {
					public void run() {
						l.notifyUpdateFinished(getProblem());
					}
				}.start();
				// Cleared so this path notifies the listener only once.
				listener = null;
			}
		}
	}

	public IFinishedListener setFinishedListener(IFinishedListener listener) {
		synchronized (lock) {
			if (!isFinished()) {
				IFinishedListener prev=this.listener;
				this.listener = listener;
				return prev;
			}
		}
		// The session has already finished, so the new listener is called right away on the
		// caller's thread, outside the lock, and is not stored.
		listener.notifyUpdateFinished(getProblem());
		return null;
	}
	
	public Throwable getProblem() {
		// ioProblem is reported ahead of severe.
		return ioProblem==null ? severe : ioProblem;
	}

	public boolean isFinished() {
		return getProblem()!=null || success;
	}

}
