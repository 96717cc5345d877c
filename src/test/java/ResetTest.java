/*
 * Creates six empty save stores, picks Reset (main row 3) and checks which stores survive, that
 * the label line ends fully revealed and centred on the 176-pixel-wide screen, and that a key
 * returns to the menu with the cursor still on Reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ResetTest {

	@Test
	public void resetDeletesSlotSavesAndRevealsItsLine() throws Exception {
		GameCanvas canvas = Phone.menu();
		String[] names = { "CGAME1", "CGAME2", "MGAME1", "MGAME2", "MGAME3", "MGAME4" };
		for (int i = 0; i < names.length; i++) {
			RecordStore.openRecordStore(names[i], true).closeRecordStore();
		}

		Phone.select(3);
		Phone.await(() -> GameCanvas.paintMode == 5);
		String[] left = RecordStore.listRecordStores();
		Arrays.sort(left);
		assertArrayEquals(new String[] { "CGAME2", "MGAME4", "SETTINGS" }, left);

		String line = canvas.texts[0][6];
		assertTrue(canvas.revealingText);
		Phone.await(() -> !canvas.revealingText);
		assertEquals(line, UiRenderer.currentLabel);
		// The count stops 7 steps past the line's length.
		assertEquals(line.length() + 7, UiRenderer.revealCount);
		// The same centring as run computes: (176 - text width) >> 1.
		assertEquals(176 - UiRenderer.measureText(line) >> 1, UiRenderer.labelX);
		assertEquals(22, UiRenderer.barX);
		assertEquals(68, UiRenderer.barY);

		Phone.press(53); // '5'
		Phone.await(() -> GameCanvas.paintMode == 0);
		assertEquals(3, UiRenderer.cursorRow);
	}
}
