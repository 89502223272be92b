/*
 * Detects the host OS family from os.name and maps it to data directories, the config file, admin
 * settings and compilation codes. findBase, findRoam and getConfigFile all build on getBaseName.
 * When the lanladex.dev system property is set, they resolve relative to the working directory
 * instead. The getOld* methods return earlier install locations, and resolveFile expands a leading
 * environment-variable or home prefix in a path.
 */
package com.lanladex.loader2.service;

import java.io.File;
import java.io.FilenameFilter;

public enum ESystem
{
	VISTA, XP, OSX, LINUX;

	public static final String CONFIG_FILENAME = "Lanladex.cfg";

	public static final String BASE_DIR = "Lanladex";
	public static final String ROAM_DIR = "Roaming";

	public static ESystem guess()
	{
		String name = System.getProperty("os.name").toLowerCase();
		// Any Windows name without "vista" maps to XP, and anything that is neither Windows nor
		// "os x" maps to LINUX.
		if (name.contains("windows"))
		{
			if (name.contains("vista"))
				return VISTA;
			return XP;
		}
		if (name.contains("os x"))
			return OSX;
		return LINUX;
	}

	public File findBase()
	{
		if (isDev())
			return new File(getBaseName());
		switch (this)
		{
			case VISTA:
			case XP:
				String env = System.getenv("APPDATA");
				if (env != null)
				{
					if (env.endsWith(ROAM_DIR))
						return new File(new File(env).getParentFile(), "Local\\" + getBaseName());
					return new File(env, getBaseName());
				}
				//supposed to be there
				break;
			case OSX:
				return new File(System.getProperty("user.home"), "Library/Application Support/" + getBaseName());
			case LINUX:
				return new File(System.getProperty("user.home"), getBaseName());
		}
		// Reached only on Windows when APPDATA is unset.
		return new File(System.getProperty("user.home"), getBaseName());
	}

	public File findRoam(File base)
	{
		if (isDev())
			return new File(getBaseName(), ROAM_DIR);
		switch (this)
		{
			case VISTA:
			case XP:
				String env = System.getenv("APPDATA");
				if (env != null && env.endsWith(ROAM_DIR))
					return new File(env, getBaseName());
				//need to place next to base
				break;
		}
		// Without a Roaming APPDATA, the roaming directory is nested inside base.
		return new File(base, ROAM_DIR);
	}

	public byte guessCompilation(boolean test)
	{
		switch (this)
		{
			case OSX:
				return test ? ICompilation.MAC_OS_TEST : ICompilation.MAC_OS;
			case LINUX:
				return test ? ICompilation.LINUX_TEST : ICompilation.LINUX;
			case XP:
			case VISTA:
			default:
				return test ? ICompilation.WINDOWS_TEST : ICompilation.WINDOWS;
		}
	}

	public boolean isDev()
	{
		if (System.getProperty("lanladex.dev") != null)
			return true;
		return false;
	}

	public File getConfigFile()
	{
		if (isDev())
			return new File(getBaseName(), CONFIG_FILENAME);
		File base = findBase();
		switch (this)
		{
			case LINUX:
				// For base ~/lanladex, this gives ~/.config/Lanladex.cfg.
				return new File(base.getParentFile(), ".config" + File.separator + CONFIG_FILENAME);
			case VISTA:
			case XP:
			case OSX:
			default:
				return new File(base, CONFIG_FILENAME);
		}
	}

	public File getOldBase()
	{
		switch (this)
		{
			case VISTA:
				return new File(new File(System.getProperty("user.home")).getParentFile(),
					"Public/AppData/Lanladex");
			case XP:
				return findOldWindowsBase(new File("C:\\"));
			case OSX:
				return new File("/Users/Shared/LanladexSharedData");
			default:
				return new File(System.getProperty("user.home"), "lanladex");
		}
	}

	private File findOldWindowsBase(File current)
	{
		// Depth-first search from the given directory. It recurses only into Caleido* and Program*
		// entries and returns the first Lanladex* entry that contains Data, or null if there is
		// none.
		if (!current.exists() || !current.isDirectory())
			return null;
		File[] files = current.listFiles(
			new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					if (!(name.startsWith("Caleido") || name.startsWith("Lanladex") || name.startsWith("Program")))
						return false;
					return true;
				}
			});
		if (files != null)
			for (File file : files)
			{
				if (file.getName().startsWith("Lanladex"))
				{
					if (new File(file, "Data").exists())
					{
						return file;
					}
				}
				else
				{
					File f = findOldWindowsBase(file);
					if (f != null)
						return f;
				}
			}
		return null;
	}

	public String getBaseName()
	{
		// Linux gets the lowercase name "lanladex", for example ~/lanladex.
		if (this == LINUX)
			return BASE_DIR.toLowerCase();
		return BASE_DIR;
	}

	public File getOldRoam()
	{
		String home = System.getProperty("user.home");
		if (this == VISTA)
			return new File(home, "/AppData/Local/Lanladex/");
		if (this == OSX)
			return new File(home, "/Library/Application Support/Lanladex/");
		return new File(home, "/.lanladex/");
	}

	public File getAdminSettings()
	{
		switch (this)
		{
			default:
			case OSX:
			case LINUX:
				return new File("/etc", "lanladex.conf");
			case VISTA:
			case XP:
				// If PROGRAMFILES is unset, File treats a null parent as absent, so the path
				// becomes relative.
				return new File(System.getenv("PROGRAMFILES"), "Lanladex/lanladex.conf");
		}
	}

	public File resolveFile(String path)
	{
		String env = null;
		int end = 0;
		switch (this)
		{
			case XP:
			case VISTA:
				if (path.charAt(0) == '%')
				{
					// For "%APPDATA%\x", end is 8, the variable name is APPDATA, and end++ makes
					// 9, so "\x" is appended to the variable's value.
					end = path.indexOf('%', 1);
					if (end >= 0)
					{
						env = System.getenv(path.substring(1, end));
						end++;
					}
				}
				break;
			case OSX:
			case LINUX:
				if (path.charAt(0) == '~')
				{
					env = System.getProperty("user.home");
					end = 1;
				}
				else if (path.charAt(0) == '$')
				{
					// For "$HOME/docs", end is 5, the variable is HOME, and "/docs" is resolved
					// under its value. With no slash, the whole rest of the path is the variable
					// name.
					end = path.indexOf('/');
					if (end == -1)
						end = path.length();
					env = System.getenv(path.substring(1, end));
				}
				break;
		}

		// An unset or empty variable, or a path with no recognised prefix, is returned unchanged.
		if (env == null || env.length() == 0)
			return new File(path);

		return new File(env, path.substring(end));
	}
}
