/*
 * Stores builds of a local compilation in a temporary folder and reads them back. A successor
 * build stores only new or changed items, drops the obsolete ones, and still reads unchanged items
 * from the build before it, while that older object keeps reading its own items. An empty folder,
 * a missing item file or an overwritten index must leave nothing usable, clear must remove what is
 * stored, items must survive their wire form, and an item name that leads out of the version
 * folder must be refused without writing the file.
 */
package com.lanladex.loader2.loader.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanladex.loader2.service.ICompilation;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalCompilationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static ItemData item(String name, String text) {
		return new ItemData(name, text.getBytes(StandardCharsets.UTF_8));
	}

	private static String text(AbstractLocalCompilation comp, String name) throws IOException {
		return new String(comp.get(name).getBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Starts from the empty build, version 0, and writes three items as version 1.
	 */
	private LocalCompilation storeVersion1() throws IOException {
		AbstractLocalCompilation empty = AbstractLocalCompilation.createCompilation(folder.getRoot(), ICompilation.LINUX, 0);
		return empty.writeSuccessor(null, Arrays.asList(item("a/Kept.class", "kept"), item("b.txt", "old"), item("gone.txt", "gone")), 1);
	}

	/**
	 * Nothing usable means version 0 and not complete from createCompilation, while
	 * createCompilationThrowProblems throws an IOException instead.
	 */
	private void assertNothingUsable() {
		AbstractLocalCompilation comp = AbstractLocalCompilation.createCompilation(folder.getRoot(), ICompilation.LINUX, 0);
		assertEquals(0, comp.getVersion());
		assertFalse(comp.isComplete());
		try {
			AbstractLocalCompilation.createCompilationThrowProblems(folder.getRoot(), ICompilation.LINUX, 0);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void successorKeepsUnchangedItemsAndReplacesObsoleteOnes() throws IOException {
		LocalCompilation v1 = storeVersion1();
		HashSet<String> obsoletes = new HashSet<String>(Arrays.asList("b.txt", "gone.txt"));
		// b.txt and gone.txt are obsolete; b.txt gets new text, and never.txt, built with the
		// boolean constructor, ends up not found, as the checks below show.
		v1.writeSuccessor(obsoletes, Arrays.asList(item("b.txt", "new"), new ItemData("never.txt", true)), 2);

		// A requested build of 0 gives the newest stored build, here 2.
		AbstractLocalCompilation next = AbstractLocalCompilation.createCompilation(folder.getRoot(), ICompilation.LINUX, 0);
		assertEquals(2, next.getVersion());
		assertTrue(next.isComplete());
		assertEquals("kept", text(next, "a/Kept.class"));
		assertEquals("new", text(next, "b.txt"));
		assertNull(next.getOrNull("gone.txt"));
		assertNull(next.getOrNull("never.txt"));
		// The unchanged class file is not copied into folder 2, yet version 2 reads it from the
		// earlier folder.
		assertFalse(new File(folder.getRoot(), "2/a/Kept.class").exists());
		// the version in use still reads its own items
		assertEquals("old", text(v1, "b.txt"));
		assertEquals("gone", text(v1, "gone.txt"));
		// a stored build is started when it is asked for
		assertEquals(1, AbstractLocalCompilation.createCompilation(folder.getRoot(), ICompilation.LINUX, 1).getVersion());
	}

	@Test
	public void emptyOrDamagedFolderGivesNothingUsable() throws IOException {
		assertNothingUsable();
		storeVersion1();
		// Deleting one item file of a complete build is enough to make the build unusable.
		assertTrue(new File(folder.getRoot(), "1/b.txt").delete());
		assertNothingUsable();
		// A two-byte index, a 1 and the Linux type, must not pass as a valid build.
		Files.write(new File(folder.getRoot(), "1.index").toPath(), new byte[] { 1, ICompilation.LINUX });
		assertNothingUsable();
	}

	@Test
	public void clearRemovesWhatIsStored() throws IOException {
		storeVersion1().clear();
		assertEquals(0, AbstractLocalCompilation.createCompilation(folder.getRoot(), ICompilation.LINUX, 0).getVersion());
	}

	@Test
	public void itemWireFormRoundTrips() {
		for (ItemData data : new ItemData[] { item("a/Kept.class", "kept"), new ItemData("never.txt", true) }) {
			// 100 bytes fit both sample items.
			ByteBuffer buffer = ByteBuffer.allocate(100);
			data.toBytes(buffer);
			buffer.flip();
			ItemData copy = ItemData.createFromData(buffer);
			assertEquals(data.getName(), copy.getName());
			assertEquals(data.isExisting(), copy.isExisting());
			assertArrayEquals(data.getBytes(), copy.getBytes());
		}
	}

	@Test
	public void itemOutsideTheVersionFolderIsRefused() throws IOException {
		// The compilation sits in the subfolder comp, so comp/1/../../outside.txt would land at
		// the temporary folder's root, where the check below looks.
		AbstractLocalCompilation empty = AbstractLocalCompilation.createCompilation(new File(folder.getRoot(), "comp"), ICompilation.LINUX, 0);
		try {
			empty.writeSuccessor(null, Arrays.asList(item("in.txt", "in"), item("../../outside.txt", "out")), 1);
			fail();
		} catch (IOException expected) {
		}
		// in.txt was listed first, yet the refusal also keeps outside.txt from being written.
		assertFalse(new File(folder.getRoot(), "outside.txt").exists());
	}
}
