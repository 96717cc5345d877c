/*
 * Drives the exit box on the emulated phone: a key other than a soft key leaves it open, the right
 * soft key returns to the menu, and the left soft key ends the MIDlet with its player closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitBoxReturnsOnNoAndEndsOnYes() {
		Phone.menu();
		Phone.select(4);
		Phone.await(() -> GameCanvas.paintMode == 4);
		Phone.press(53); // '5' is no answer
		assertEquals(4, GameCanvas.paintMode);
		Phone.press(-7); // right soft key: NO
		Phone.await(() -> GameCanvas.paintMode == 0);

		Phone.press(53); // '5' on Exit again
		Phone.await(() -> GameCanvas.paintMode == 4);
		Phone.press(-6); // left soft key: YES
		Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
		assertNull(GameCanvas.player);
		assertEquals(4, GameCanvas.paintMode);
	}
}
