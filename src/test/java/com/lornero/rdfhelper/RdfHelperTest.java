/*
 * Tests RdfHelper on subtitle files written to a temporary folder. The files are plain XML or the
 * same XML encrypted by the test server stub. The tests cover the sentence list, lookup by index
 * and by playback time, and short or flagged files. Load writes the bytes to a new file and builds
 * a fresh RdfHelper each time, so no state carries over between tests.
 */
package com.lornero.rdfhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppServer;

/** Plain and encrypted subtitle files, the list, by ID and by time. */
@RunWith(RobolectricTestRunner.class)
public class RdfHelperTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	// sentences 0: 1000-2000, 1: 2500-3000, 2: 3000-4000
	static final String XML = "<rdf><s b=\"1000\" e=\"2000\" v=\"One\"><t v=\"一\"/></s><s b=\"2500\" e=\"3000\" v=\"Two\"><t v=\"二\"/></s>"
			+ "<s b=\"3000\" e=\"4000\" v=\"Three\"><t v=\"三\"/></s></rdf>";

	@Test
	public void PlainAndEncryptedFilesGiveTheSameSentences() throws Exception {
		byte[] plain = XML.getBytes("UTF-8");
		// The same three-sentence document is read as plain bytes and in two encrypted forms made
		// with different arguments, and every form must yield identical sentences.
		for (byte[] data : new byte[][] { plain, AppServer.Encrypt(plain, "key2", 0xFE), AppServer.Encrypt(plain, "key3", 0xFD) }) {
			ArrayList<SubStruct> list = Load(data).GetSubStructList();
			assertEquals(3, list.size());
			assertEquals(2, list.get(2).ID);
			assertEquals(2500, list.get(1).beginTime);
			assertEquals(3000, list.get(1).endTime);
			assertEquals("Two", list.get(1).subNative);
			assertEquals("二", list.get(1).subTranslation);
		}
	}

	@Test
	public void ByTimeGivesTheCurrentAndTheNextSentence() throws Exception {
		RdfHelper rdf = Load(XML.getBytes("UTF-8"));
		ArrayList<SubStruct> s = rdf.GetSubStructList();
		// The result is [current, next]. At 500 nothing is playing and the first sentence is next;
		// at 2200, in the gap between 2000 and 2500, only next is set.
		Same(rdf.GetSubStructByTimePos(500), null, s.get(0));
		Same(rdf.GetSubStructByTimePos(1500), s.get(0), s.get(1));
		Same(rdf.GetSubStructByTimePos(2200), null, s.get(1));
		Same(rdf.GetSubStructByTimePos(3500), s.get(2), null);
		// The end time still counts as inside the sentence: 4000 gives the third sentence, while
		// 4001 gives nothing.
		Same(rdf.GetSubStructByTimePos(4000), s.get(2), null);
		Same(rdf.GetSubStructByTimePos(4001), null, null);
	}

	@Test
	public void ByIdInsideAndOutsideTheList() throws Exception {
		RdfHelper rdf = Load(XML.getBytes("UTF-8"));
		try {
			// Lookup by ID throws until GetSubStructList has been called once.
			rdf.GetSubStructByID(0);
			fail("the list is read first");
		} catch (Exception e) {
		}
		rdf.GetSubStructList();
		assertEquals("Three", rdf.GetSubStructByID(2).subNative);
		// Both -1 and 3, which is one past the last index, must throw.
		for (int id : new int[] { -1, 3 }) {
			try {
				rdf.GetSubStructByID(id);
				fail("id " + id);
			} catch (Exception e) {
			}
		}
	}

	@Test
	public void ShortFilesAreRefusedAndTheFFFlagLoadsNothing() throws Exception {
		try {
			Load(new byte[] { 1, 2, 3, 4 });
			fail("4 bytes");
		} catch (Exception e) {
		}
		// Four 0xFF bytes followed by data load without an error but leave no document, so reading
		// the list then throws.
		RdfHelper ff = Load(new byte[] { -1, -1, -1, -1, 0, 0 });
		try {
			ff.GetSubStructList();
			fail("FF leaves the document unloaded");
		} catch (Exception e) {
		}
	}

	private RdfHelper Load(byte[] data) throws Exception {
		File f = dir.newFile();
		Files.write(f.toPath(), data);
		return new RdfHelper(f.getPath());
	}

	/**
	 * The check is by identity, so lookups must return the very objects held in the list.
	 */
	private static void Same(SubStruct[] got, SubStruct current, SubStruct next) {
		assertSame(current, got[0]);
		assertSame(next, got[1]);
	}
}
