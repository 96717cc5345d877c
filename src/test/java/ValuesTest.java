/*
 * Round-trips values through UiRenderer's record buffer. The buffer is filled with typed appends
 * and saved to a record store, then read back from its end, so values come back in reverse order.
 * It also checks that overflowing appends are refused, that reads past the data give the caller's
 * default, and that a missing store fails to load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ValuesTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void valuesComeBackThroughARecordStoreInReverseOrder() {
		// 18 is the exact total of the encodings appended below, so every append fits.
		assertTrue(UiRenderer.allocBuffer(18));
		assertTrue(UiRenderer.appendBytes(UiRenderer.shortToBytes(-2)));
		assertTrue(UiRenderer.appendBytes(UiRenderer.intsToBytes(new int[] { 1, -300, 32767 })));
		assertTrue(UiRenderer.appendBytes(UiRenderer.longsToBytes(new long[] { 70000, 305419896 })));
		assertTrue(UiRenderer.appendBytes(UiRenderer.booleanToBytes(true)));
		assertTrue(UiRenderer.appendBytes(UiRenderer.byteToBytes((byte) -5)));
		assertTrue(UiRenderer.saveRecord("VALUES"));
		UiRenderer.clearBuffer();

		assertTrue(UiRenderer.loadRecord("VALUES", 18));
		// The byte appended last comes back first; after all five reads bufferPos is back at 0.
		assertEquals(-5, UiRenderer.readByte((byte) 0));
		assertTrue(UiRenderer.readBoolean());
		assertArrayEquals(new long[] { 70000, 305419896 }, UiRenderer.readLongs(2));
		assertArrayEquals(new int[] { 1, -300, 32767 }, UiRenderer.readInts(3));
		assertEquals(-2, UiRenderer.readShort(0));
		assertEquals(0, UiRenderer.bufferPos);

		// saving again replaces the record
		UiRenderer.allocBuffer(1);
		UiRenderer.appendBytes(UiRenderer.byteToBytes((byte) 7));
		assertTrue(UiRenderer.saveRecord("VALUES"));
		assertTrue(UiRenderer.loadRecord("VALUES", 1));
		assertEquals(7, UiRenderer.readByte((byte) 0));
	}

	@Test
	public void bufferRefusesOverflowAndShortReadsGiveDefaults() {
		UiRenderer.allocBuffer(2);
		// Three bytes do not fit in two and are refused; the one-byte append then fits and moves
		// bufferPos to 1.
		assertFalse(UiRenderer.appendBytes(new byte[3]));
		assertTrue(UiRenderer.appendBytes(new byte[] { 4 }));
		assertFalse(UiRenderer.appendBytes(new byte[2]));
		assertEquals(1, UiRenderer.bufferPos);
		// Only one byte is left, so the short read returns its default of 9 and the array reads
		// return null. readByte still gets the 4, and after that every read gets its default.
		assertEquals(9, UiRenderer.readShort(9));
		assertNull(UiRenderer.readInts(1));
		assertNull(UiRenderer.readLongs(1));
		assertEquals(4, UiRenderer.readByte((byte) 0));
		assertEquals(8, UiRenderer.readByte((byte) 8));
		assertFalse(UiRenderer.readBoolean());

		// A store that was never created does not load.
		assertFalse(UiRenderer.loadRecord("NEWSTORE", 4));
	}
}
