import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsThroughLoadingAndTitleToMenu() {
		GameCanvas canvas = Phone.start();

		// the MIDlet shows the full-screen canvas with the font and the text table loaded
		assertEquals(176, UiRenderer.screenWidth);
		assertEquals(220, UiRenderer.screenHeight);
		assertNotNull(UiRenderer.fontImage);
		assertEquals("PRESS ANY KEY", canvas.texts[0][8]);

		// the loading bar filled to its end over the real steps, then was reset
		assertEquals(UiRenderer.progressWidth, UiRenderer.progressPixels);
		assertNull(UiRenderer.progressBarImage);
		// 240 is beyond a signed byte, which shows the width fields are read unsigned.
		assertEquals(240, canvas.spriteInfo[2][76]);
		assertNotNull(canvas.sprites[0]);
		assertNotNull(canvas.loadingBackground);
		assertNotNull(canvas.loadingFooter);
		assertTrue(canvas.musicAvailable);

		// the title waits for a key, which opens the menu without selecting anything
		Phone.sleep(300);
		assertEquals(2, GameCanvas.paintMode);
		Phone.press(53); // '5'
		Phone.await(() -> GameCanvas.paintMode == 0 && UiRenderer.menuTable != null);
		Phone.sleep(300);
		assertEquals(0, UiRenderer.currentMenu);
		assertEquals(0, UiRenderer.cursorRow);
		assertEquals(0, GameCanvas.paintMode);
	}
}
