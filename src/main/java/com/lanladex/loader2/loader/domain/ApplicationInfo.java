/*
 * Exposes the running application's compilation, configuration and update facilities through
 * IApplicationInfo, mostly by delegating to the class loader's current compilation and to
 * Configuration. Update checks choose a path by compilation type: a RemoteCompilation serves as
 * its own updater, while a local compilation gets a new Updater unless updates are suppressed. It
 * also starts one of two kinds of instance socket, picked by the configuration's new-socket flag,
 * and stopInstanceSocket shuts down whichever one is set.
 */
package com.lanladex.loader2.loader.domain;

import com.lanladex.api.ICommandHandler;
import com.lanladex.api.InstanceSocket2;
import com.lanladex.loader2.loader.data.AbstractLocalCompilation;
import com.lanladex.loader2.loader.remote.RemoteCompilation;
import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader2.service.ESystem;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader2.service.ICompilation;
import com.lanladex.loader2.service.IUpdater;
import com.lanladex.loader2.starter.Configuration;
import com.lanladex.loader2.starter.LanladexClassLoader;
import com.lanladex.loader2.starter.api.InstanceSocket;

import java.io.File;
import java.io.IOException;

public class ApplicationInfo implements IApplicationInfo {

	private LanladexClassLoader loader;
	private Configuration config;
	private InstanceSocket2 socket;
	private InstanceSocket oldSocket;

	public ApplicationInfo(LanladexClassLoader loader, Configuration config) {
		this.loader = loader;
		this.config = config;
	}

	public String getCompilationName() {
		return loader.getCompilation().getName();
	}

	public int getVersion() {
		return loader.getCompilation().getVersion();
	}
	
	public boolean isDevelopment() {
		return getSystem().isDev();
	}

	public boolean isOnline() {
		return true;
	}

	public int getRemoteVersionStamp() throws IOException {
		ICompilation comp = loader.getCompilation();
		// A short-lived session with no updater and getUpdate false. returnInit finishes it as
		// soon as the server reports its version, so it only fetches the remote version stamp.
		LoaderServerSession disp = new LoaderServerSession(null,new Object(),config,comp.getCompilationType(),comp.getVersion(),false);
		// Blocks until the version arrives or the session ends. A stored connection problem is
		// rethrown here as IOException.
		disp.waitForVersionStamp();
		return disp.getVersion();
	}

	public IUpdater getInitialUpdater() {
		ICompilation comp = loader.getCompilation();
		if (comp instanceof RemoteCompilation)
			return (RemoteCompilation)comp;
		return null;
	}

	public IUpdater checkUpdate() throws IOException,InterruptedException,AlreadyUptoDateException {
		ICompilation comp = loader.getCompilation();
		if (comp instanceof RemoteCompilation)
			return (RemoteCompilation)comp;
		if (config.isSuppressUpdate())
			return null;
		// Updater's constructor blocks for the remote version and throws AlreadyUptoDateException
		// when it equals the local one. The cast requires every non-remote compilation to be an
		// AbstractLocalCompilation.
		return new Updater((AbstractLocalCompilation)comp,new Object(),config);
	}

	@Override
	public String toString() {
		return getCompilationName()+" "+getVersion();
	}

	public String getProperty(String key) {
		return config.getProperty(key);
	}
	
	public void saveProperty(String key,String value) throws IOException {
		config.saveProperty(key,value);
	}
	
	public File getBasePath() {
		return config.getBasePath();
	}
	
	public File getRoamingPath() {
		return config.getRoamPath();
	}
	
	public int getInstancePort() {
		return config.getInstancePort();
	}
	
	public void notifyInstalled() throws IOException {
		config.notifyInstalled();
	}

	public void startInstanceSocket(IApplication instance) {
		if (config.isNewSocket()) {
			System.out.println("Starting new/NAS API socket");
			// On this path the instance must also implement ICommandHandler, or the cast throws
			// ClassCastException.
			this.socket = new InstanceSocket2(config, (ICommandHandler) instance);
		} else {
			System.out.println("Starting old/PC API socket");
			this.oldSocket = new InstanceSocket(instance, config);
		}
		
	}

	public void stopInstanceSocket() throws InterruptedException {
		// Each field is cleared after shutdown, so calling this a second time does nothing.
		if (this.socket != null) {
			this.socket.shutdown();
			this.socket = null;
		}
		if (this.oldSocket != null) {
			this.oldSocket.shutdown();
			this.oldSocket = null;
		}
	}

	public ESystem getSystem() {
		return config.getSystem();
	}

	public boolean isInstalled() {
		return config.isInstalled();
	}

	public boolean isBeta() {
		return true;
	}

}
