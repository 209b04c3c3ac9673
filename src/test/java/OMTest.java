/*
 * Runs OM's main class headlessly under MicroEmulator with file-backed record stores, then
 * inspects the stores that each launch leaves. The class setup points user.home at target/home
 * before any launch, and each test first deletes every store file, so each test begins with a
 * first launch. The helpers read stores back in record-id order and decode the records expected
 * from the bundled resource b. The tests check three things: the first launch writes one record to
 * b_1, the second imports b into b_6, and an altered b produces neither b_6 nor omrdl.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.Headless;

/**
 * Launches OM as the phone does, with MicroEmulator's own class loader over the built classes,
 * and reads the record stores that the launch leaves.
 */
public class OMTest {

	/**
	 * The build output holds the compiled classes and the resource b. Launches use it as the app
	 * classpath unless a test passes a modified copy.
	 */
	private static final String CLASSES = "target/classes";

	/** MicroEmulator reads <code>user.home</code> once, so every launch keeps its stores here: OM is
	 * launched by class name, so its suite has no name. */
	private static final File STORES = new File("target/home/.microemulator/suite-null");

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void home() {
		// The path is relative, so it resolves against the working directory; this must match the
		// path in STORES.
		System.setProperty("user.home", "target/home");
	}

	@Before
	public void emptyStores() {
		// listFiles gives null when the folder does not exist yet, and the loop condition allows
		// for that.
		File[] files = STORES.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * The "file" store type keeps stores on disk between launches, so a later launch sees what an
	 * earlier one wrote.
	 */
	private static void launch(String classes) {
		Headless.main(new String[] {"--rms", "file", "--appclasspath", classes, "OM"});
	}

	/**
	 * @return the records of the store in the order they were added, or <code>null</code> if
	 *         the store does not exist.
	 */
	private static List<String> records(String name) throws Exception {
		RecordStore rs;
		try {
			// Passing false means a missing store throws instead of being created empty; otherwise
			// exists would always be true.
			rs = RecordStore.openRecordStore(name, false);
		} catch (RecordStoreNotFoundException e) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		// Ids start at 1, and getNextRecordID is one past the highest id issued. Deleted ids throw
		// and are skipped, so if ids 1 and 3 remain after 2 was deleted, two entries are returned.
		for (int id = 1; id < rs.getNextRecordID(); id++) {
			try {
				// ISO-8859-1 maps each byte to one char, so the strings compare byte for byte.
				list.add(new String(rs.getRecord(id), "ISO-8859-1"));
			} catch (InvalidRecordIDException deleted) {
			}
		}
		rs.closeRecordStore();
		return list;
	}

	private static boolean exists(String name) throws Exception {
		return records(name) != null;
	}

	/** @return the records bundled in <code>b</code>, decoded from its documented layout. */
	private static List<String> bundled() throws Exception {
		// The layout read is one key byte, 8 skipped bytes, a big-endian int length, then the
		// payload.
		DataInputStream in = new DataInputStream(Files.newInputStream(new File(CLASSES, "b").toPath()));
		byte a = in.readByte();
		in.skipBytes(8);
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		in.close();
		for (int i = 0; i < payload.length; i++) {
			// Each payload byte is XORed with the key byte a.
			payload[i] ^= a;
		}
		DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
		List<String> list = new ArrayList<String>();
		// The decoded payload is a record count, then each record as an int length followed by its
		// bytes. A count of zero or less gives an empty list.
		for (int n = p.readInt(); n > 0; n--) {
			byte[] r = new byte[p.readInt()];
			p.readFully(r);
			list.add(new String(r, "ISO-8859-1"));
		}
		return list;
	}

	@Test
	public void firstLaunchSeedsB1Once() throws Exception {
		launch(CLASSES);
		byte[] seed = {0, 0, 12, 34, 111, 100, 112, 32, 101, 110, 97, 98, 108, 101, 100, 0, 14, 1, 127, 16};
		assertEquals(Arrays.asList(new String(seed, "ISO-8859-1")), records("b_1"));
		assertTrue(exists("omhs"));
		assertTrue(exists("omfrst"));
		// b_6 is only written on the second launch, as laterLaunchImportsBOnce checks.
		assertFalse(exists("b_6"));
		launch(CLASSES);
		assertEquals(1, records("b_1").size());
	}

	@Test
	public void laterLaunchImportsBOnce() throws Exception {
		launch(CLASSES);
		launch(CLASSES);
		assertEquals(bundled(), records("b_6"));
		assertTrue(exists("omrdl"));
		Path b6 = new File(STORES, "b_6.rs").toPath();
		// Keeping the raw file bytes means any rewrite by the third launch is caught, not just
		// changed records.
		byte[] imported = Files.readAllBytes(b6);
		launch(CLASSES);
		assertArrayEquals(imported, Files.readAllBytes(b6));
	}

	@Test
	public void importReplacesOldRecordsAndRefusesChangedData() throws Exception {
		launch(CLASSES);
		RecordStore rs = RecordStore.openRecordStore("b_6", true);
		// This extra record must be gone after the import, because b_6 then equals the bundled
		// records exactly.
		rs.addRecord(new byte[] {1, 2}, 0, 2);
		rs.closeRecordStore();
		launch(CLASSES);
		assertEquals(bundled(), records("b_6"));

		emptyStores();
		File classes = temp.newFolder("classes");
		// The copied folder becomes the whole app classpath.
		for (String name : new String[] {"OM.class", "Browser.class"}) {
			Files.copy(new File(CLASSES, name).toPath(), new File(classes, name).toPath());
		}
		byte[] b = Files.readAllBytes(new File(CLASSES, "b").toPath());
		// Flips the lowest bit of the last byte, leaving the file length unchanged.
		b[b.length - 1] ^= 1;
		Files.write(new File(classes, "b").toPath(), b);
		launch(classes.getPath());
		launch(classes.getPath());
		// The second launch is the one that would import.
		assertFalse(exists("b_6"));
		assertFalse(exists("omrdl"));
		assertTrue(exists("omfrst"));
	}
}
