/*
 * Tests the text viewer on one game left in the main menu. Help is main row 1 and About is row 2;
 * each check returns to row 0 so the next select counts from there. The checks cover how help text
 * is wrapped and aligned, scrolling and key repeat, About's self-scrolling, and the two-key
 * sequence that sets a slot in pressedSlots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ViewerTest {

	static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.menu();
	}

	static void openHelp() {
		Phone.select(1);
		Phone.await(() -> GameCanvas.paintMode == 3);
		Phone.sleep(200);
	}

	static void backToMenu() {
		Phone.await(() -> GameCanvas.paintMode == 0);
		Phone.press(50); // '2', back to row 0
	}

	static String row(int index) {
		int[] row = UiRenderer.itemRows[index];
		// Each row holds its first and last char index into textChars (both inclusive), its
		// alignment in [3] (0 left, 1 centre, 2 right) and its pixel width in [4].
		return new String(UiRenderer.textChars, row[1], row[2] - row[1] + 1);
	}

	@Test
	public void helpShowsWrappedAlignedTextAndScrollsWithTheKeys() {
		openHelp();
		assertFalse(canvas.inlineText);
		assertEquals("HELP", row(0));
		assertEquals("HOW TO PLAY", row(1));
		assertEquals(1, UiRenderer.itemRows[1][3]); // '|' centre
		assertEquals(0, UiRenderer.itemRows[3][3]); // '[' left
		// The text ends with an empty row, so the last visible line is the one before it.
		int last = UiRenderer.pageRanges[0][1]; // an empty row closes the text
		assertEquals("PRESS 5 TO LEAVE", row(last - 1));
		assertEquals(2, UiRenderer.itemRows[last - 1][3]); // ']' right
		for (int i = 1; i <= last; i++) {
			// No wrapped row is wider than the text area.
			assertTrue(UiRenderer.itemRows[i][4] <= UiRenderer.textWidth);
		}
		assertTrue(last > 10);

		assertEquals(1, UiRenderer.currentIndex);
		Phone.press(-2); // down
		assertEquals(2, UiRenderer.currentIndex);
		Phone.press(50); // '2'
		assertEquals(1, UiRenderer.currentIndex);

		// a held key repeats only after 250 ms
		canvas.keyPressed(56); // '8'
		Phone.sleep(150);
		assertEquals(2, UiRenderer.currentIndex);
		Phone.sleep(300);
		canvas.keyReleased(56);
		assertTrue(UiRenderer.currentIndex > 3);

		Phone.press(-7); // right soft key
		backToMenu();
		assertNull(UiRenderer.textChars);
	}

	@Test
	public void aboutScrollsByItselfToItsEndAndReturns() {
		Phone.select(2);
		Phone.await(() -> GameCanvas.paintMode == 3);
		assertTrue(canvas.inlineText);
		assertTrue(UiRenderer.pageRanges[0][1] >= 3);
		// About scrolls on its own and ignores '5' until it reaches its end.
		Phone.press(53); // '5' is ignored while it scrolls
		assertEquals(3, GameCanvas.paintMode);
		Phone.await(() -> GameCanvas.paintMode == 0);
		assertEquals(UiRenderer.targetIndex, UiRenderer.currentIndex);

		// a text of one row ends too
		String about = canvas.texts[1][0];
		// A one-row text has nowhere to scroll, and must still return to the menu.
		canvas.texts[1][0] = "THANK YOU!";
		Phone.press(53); // '5'
		Phone.await(() -> GameCanvas.paintMode == 3);
		Phone.await(() -> GameCanvas.paintMode == 0);
		canvas.texts[1][0] = about;
		Phone.press(50); // '2'
		Phone.press(50); // '2'
	}

	@Test
	public void keySequenceSetsItsSlot() {
		openHelp();
		// The array is read before the keys are pressed, and the same array is checked after the
		// viewer closes.
		boolean[] slots = UiRenderer.pressedSlots;
		Phone.press(35); // '#'
		Phone.press(56); // '8'
		Phone.press(53); // '5', which also leaves the viewer
		// '#' then '8' within a second sets slot 0.
		assertArrayEquals(new boolean[] { true, false, false, false }, slots);
		backToMenu();

		// a wrong second key starts the sequence again
		openHelp();
		slots = UiRenderer.pressedSlots;
		Phone.press(35); // '#'
		Phone.press(51); // '3'
		Phone.press(56); // '8'
		Phone.press(53); // '5'
		assertArrayEquals(new boolean[4], slots);
		backToMenu();

		// and so does a second key after more than a second
		openHelp();
		slots = UiRenderer.pressedSlots;
		Phone.press(35); // '#'
		// More than a second between the two keys starts the sequence again, so no slot is set.
		Phone.sleep(1100);
		Phone.press(56); // '8'
		Phone.press(53); // '5'
		assertArrayEquals(new boolean[4], slots);
		backToMenu();
	}
}
