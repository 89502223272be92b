/*
 * Serves a compilation's items while an update is still downloading them. A lookup uses the local
 * copy unless the session lists the name as obsolete. Otherwise it asks the session for the item
 * and blocks on the shared session lock until one of these happens: the item arrives, the update
 * reports a problem, or a successor compilation replaces this one. notifyArrived wakes the waiting
 * threads under that lock. notifyFinishedUpdate settles any requests still open and sets requested
 * to null, so later misses fail at once instead of waiting.
 */
package com.lanladex.loader2.loader.remote;

import com.lanladex.loader2.copied.OverflowFreeTime;
import com.lanladex.loader2.loader.data.AbstractLocalCompilation;
import com.lanladex.loader2.loader.data.ItemData;
import com.lanladex.loader2.loader.data.LocalCompilation;
import com.lanladex.loader2.loader.domain.Updater;
import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader2.service.CompilationReplacedException;
import com.lanladex.loader2.service.ICompilation;
import com.lanladex.loader2.starter.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashSet;

public class RemoteCompilation extends Updater implements ICompilation
{
	private String prevRequested;
	private int progress;
	private boolean showProgress;

	public RemoteCompilation(AbstractLocalCompilation existing, Object lock, Configuration config) throws IOException, AlreadyUptoDateException
	{
		super(existing, lock, config);

		showProgress = config.getProperty("silent") == null;

		if (showProgress)
			System.out.println("Updating to version " + getVersion()+" ...");
	}

	private boolean isObsolete(String name)
	{
		HashSet<String> obs = session.getObsoletes();
		// A null obsolete set counts every name as obsolete, so every lookup is then sent to the
		// session.
		return obs == null || obs.contains(name);
	}

	public ItemData get(String name) throws IOException, CompilationReplacedException
	{
		ItemData data = isObsolete(name) ? null : local.getOrNull(name);
		if (data == null)
			data = request(name);
		return data;
	}

	public synchronized File getLibrary(String name) throws IOException, CompilationReplacedException
	{
		ItemData lib = get(name);

		// Only the file length is compared with the item's byte count, so an existing file of the
		// same size is left as it is.
		File libPath = new File(local.getPath(), name);
		if (libPath.length() != lib.getBytes().length)
			lib.write(libPath);

		return libPath;
	}

	/**
	 * Total nanoseconds spent blocked in request: each call subtracts its start time and adds its
	 * end time, so the elapsed time accumulates.
	 */
	private long waitingTime = 0;

	private ItemData request(String name) throws IOException, InterruptedIOException,
		CompilationReplacedException
	{
		try
		{
			synchronized (session.lock)
			{
				try
				{
					waitingTime -= OverflowFreeTime.nanoTime();
					while (true)
					{
						// Checks run in a fixed order each time round the loop: session problem,
						// then replacement, then arrived data, then whether the update has ended.
						if (session.getProblem() != null)
						{
							if (session.getProblem() instanceof IOException)
								throw (IOException) new IOException().initCause(session.getProblem());
							throw new RuntimeException(session.getProblem());
						}
						if (successor != null)
							throw new CompilationReplacedException(successor);
						ItemData arrivedData = arrived.get(name);
						if (arrivedData != null)
						{
							if (!arrivedData.isExisting())
								throw new IOException("Cannot find " + name);
							return arrivedData;
						}
						// requested is null once notifyFinishedUpdate has run, so nothing more
						// will arrive and waiting would never end.
						if (requested == null)
						{
							IOException ex = new IOException("Cannot find " + name);
							Throwable cause = getProblem();
							if (cause != null)
								ex.initCause(cause);
							throw ex;
						}
						prevRequested = name;
						// add returns false when the name is already pending, so several threads
						// waiting for one name send only one session request.
						if (requested.add(name))
							session.request(name);
						// wait releases the lock while blocked, and every condition is checked
						// again after each wakeup, including spurious ones.
						session.lock.wait();
					}
				}
				finally
				{
					waitingTime += OverflowFreeTime.nanoTime();
				}
			}
		}
		catch (InterruptedException e)
		{
			// Interruption is turned into an IOException subtype, so callers only handle the
			// declared IO failures.
			throw new InterruptedIOException();
		}
	}

	@Override
	public void notifyArrived(ItemData data)
	{
		synchronized (session.lock)
		{
			// Progress is checked only when the received count is a multiple of 64. For example,
			// 128 of 1000 items gives 12%, which is printed only if it differs from the last value
			// printed.
			if (this.showProgress && countReceivedItems() % 64 == 0)
			{
				int prog = countReceivedItems() * 100 / countTotalItems();
				if (prog  != progress)
				{
					this.progress = prog;
					System.out.println(prog+"%");
				}
			}

			super.notifyArrived(data);
			// Waiters are woken only when the arriving item was one that a caller explicitly
			// requested.
			if (requested.remove(data.getName()))
				session.lock.notifyAll();
		}
	}

	@Override
	public void notifyFinishedUpdate(Throwable problem, LocalCompilation succ)
	{
		if (!arrived.isEmpty() && this.showProgress)
			System.out.println("100%, finished.");
		super.notifyFinishedUpdate(problem, succ);
		// Each request still pending gets an entry in arrived, so a waiter that checks again finds
		// its name there instead of blocking.
		for (String req : requested)
			arrived.put(req, new ItemData(req, true));
		requested.clear();
		requested = null;
	}

	public String getName()
	{
		return NAMES[getCompilationType()];
	}

	public File getPath()
	{
		return local.getPath();
	}

	@Override
	public boolean isAdhoc()
	{
		return true;
	}

	@Override
	public String getLatestPendingRequest()
	{
		// requested is read into a local variable once, because notifyFinishedUpdate can set it to
		// null between the null check and the use.
		HashSet<String> reqs = requested;
		return (reqs != null && !reqs.isEmpty()) ? prevRequested : null;
	}

	public void clear()
	{
	}
}
