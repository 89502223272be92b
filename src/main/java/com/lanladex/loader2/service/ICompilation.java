/*
 * Describes one build variant of the program, identified by a type code, from which items and
 * library files are fetched by name.
 */
package com.lanladex.loader2.service;

import com.lanladex.loader2.loader.data.ItemData;

import java.io.File;
import java.io.IOException;

public interface ICompilation
{
	byte WINDOWS = 0;
    byte WINDOWS_TEST = 1;
    byte MAC_OS = 2;
    byte MAC_OS_TEST = 3;
    byte LINUX = 4;
    byte LINUX_TEST = 5;
    byte SERVER = 6;
    byte SERVER_TEST = 7;
    byte SERVER_MANUEL = 8;
    byte NAS = 9;
    byte NAS_TEST = 10;

	/**
	 * Indexed by the type codes above: for example LINUX (4) gives "Linux". COUNT is the array
	 * length, 11.
	 */
	String[] NAMES = new String[] {"PC", "PC-Test", "MAC", "MAC-Test", "Linux", "Linux-Test", "Server",
                                            "Server-Test", "Server-Manuel", "NAS", "NAS-Test"};

    int COUNT = NAMES.length;


	ItemData get(String name) throws IOException, CompilationReplacedException;

	int getVersion();

    byte getCompilationType();

	File getLibrary(String name) throws IOException, CompilationReplacedException;

	String getName();

	File getPath();

	void clear();
}
