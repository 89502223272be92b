/*
 * Gives a launched application access to the loader's state: configuration properties keyed by the
 * constants below, the detected system and its base and roaming paths, the single-instance socket,
 * version and compilation data, and update checks that produce an IUpdater.
 */
package com.lanladex.loader2.service;

import java.io.File;
import java.io.IOException;

public interface IApplicationInfo
{
	/**
	 * Key names for getProperty and saveProperty.
	 */
	String CONSIDER_INSTALLED = "installed";
    String COMPILATION = "compilation";
    String NOUPDATE = "noupdate";
    String PASSWORD = "password";
    String CLASS = "class";
    String BUILD = "build";

	String BASE_PATH = "basepath";
	String ROAM_PATH = "roampath";

    String LOADER_URL = "server";
	String STARTUP_SCRIPT = "starter";
	String OLD_BASE = "oldbase";
	String OLD_USER = "olduser";
    String DELAY = "delay";
    String PLAIN = "plaintext";
	String API_ADDRESS = "apiAddress";
	String CONSUME_OUT = "consume-out";
	String INSTANCE_PORT = "instanceport";
	String INSTANCE_CODE = "instancecode";

    String TESTVERSION = "testversion";

	String getProperty(String key);

	boolean isBeta();

	boolean isInstalled();

	ESystem getSystem();

	void saveProperty(String key, String value) throws IOException;

	File getBasePath();

	File getRoamingPath();

	int getInstancePort();

	void stopInstanceSocket() throws InterruptedException;

	void notifyInstalled() throws IOException;

	boolean isOnline();

	int getVersion();

	String getCompilationName();

	boolean isDevelopment();

	int getRemoteVersionStamp() throws IOException;

	IUpdater getInitialUpdater();

	/**
	 * Throws AlreadyUptoDateException when no newer version is available.
	 */
	IUpdater checkUpdate() throws IOException, InterruptedException, AlreadyUptoDateException;
}
