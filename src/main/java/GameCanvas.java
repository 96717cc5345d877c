/*
 * Runs the game's front end on its own thread: run loads the sprites, images and settings behind a
 * progress bar, shows a title until a key, then loops over the menu and sends each chosen row to
 * the help viewer, the about text, the save reset or the exit box. paint draws whichever screen
 * the static paintMode names, so run sets paintMode before each repaint. Key events arrive on the
 * UI thread and go to UiRenderer, and waitKey polls UiRenderer.pendingKey for them. Music is one
 * static Player shared with AudioManager and GameMidlet. Settings live in a two-byte SETTINGS
 * record and are mirrored into the value bytes of menu rows 8 and 9.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	// Screen drawn by paint: 0 menu, 1 progress, 2 title, 3 text viewer, 4 message box, 5 label bar
	static int paintMode;
	static boolean musicOn = true;
	static int currentMusic;
	static Player player;
	GameMidlet midlet;
	int layoutMode;
	boolean inlineText;
	String[][] texts;
	String statusText;
	Image loadingBackground;
	Image loadingFooter;
	Image[] sprites;
	int[][] spriteInfo;
	int spriteOffsetY;
	boolean revealingText;
	int[][] slotLevels = { { 0, 1, 2 } };
	boolean musicAvailable;
	boolean soundAvailable;
	boolean effectsEnabled = true;
	/**
	 * Indexed by the menu ids that the rows refer to; rows 6 and 10 to 23 are never filled and
	 * stay null.
	 */
	byte[][] menu = new byte[25][];

	/*
	 * Menu rows: 0 main menu and 24 settings menu (kind 0, count, cursor, entries);
	 * 1 and 7 submenu entries (kind 3, label, menu, enabled); 2-5 actions (kind 1, label, enabled);
	 * 8 and 9 options (kind 2, value count, value, enabled, a label for each value)
	 */
	GameCanvas(GameMidlet midlet) {
		this.midlet = midlet;
		statusText = midlet.getAppProperty("MIDlet-Version");
		// Byte 2 counts the entries listed after byte 3, here five entries for rows 1 to 5; byte 3
		// is the byte MenuTest sees go back to 0 when a menu is left.
		menu[0] = new byte[] { 0, 0, 5, 0, 1, 2, 3, 4, 5 };
		menu[1] = new byte[] { 3, 0, 24, 1 };
		menu[2] = new byte[] { 1, 1, 1 };
		menu[3] = new byte[] { 1, 2, 1 };
		menu[4] = new byte[] { 1, 3, 1 };
		menu[5] = new byte[] { 1, 4, 1 };
		menu[7] = new byte[] { 3, 5, 0, 1 };
		// Byte 2 picks the label from byte 4 on: value 0 shows label 6 and value 1 shows label 7,
		// and applySettings keeps 0 for music on.
		menu[8] = new byte[] { 2, 2, 0, 1, 6, 7 };
		menu[9] = new byte[] { 2, 2, 0, 1, 8, 9 };
		// Lists rows 8, 9 and 7; the probe in run replaces this row with one that drops row 8 when
		// MIDI cannot play.
		menu[24] = new byte[] { 0, 0, 3, 0, 8, 9, 7 };
	}

	/**
	 * The resource name is "m" followed by the track, so track 0 reads "m0". Any failure is
	 * swallowed, so the game keeps running without music; if creating the player fails, player
	 * stays null because stopMusic has already cleared it.
	 */
	static void playMusic(int track, boolean loop) {
		stopMusic();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(UiRenderer.readResource(
					new StringBuffer().append("m").append(track).toString(), 0, -1)), "audio/midi");
			if (loop) {
				// A loop count of -1 makes an MMAPI player repeat until it is stopped.
				player.setLoopCount(-1);
			}
			player.start();
		} catch (Exception e) {
		}
	}

	static void stopMusic() {
		if (player != null) {
			player.close();
			// Clearing the field lets later calls, and the tests, tell that no track is open.
			player = null;
		}
	}

	void repaintNow() {
		repaint();
		// serviceRepaints blocks until paint has run, so the screen for the new paintMode is drawn
		// before run goes on to wait.
		serviceRepaints();
	}

	/*
	 * Draws a sprite cut from its sheet the way UiRenderer.drawChar cuts a glyph; y is its bottom
	 */
	void drawSprite(Graphics g, int id, int x, int y, boolean bottom, int unused) {
		// The 7 rows of spriteInfo hold, for each sprite, its x and y on the sheet (rows 0 and 1),
		// width and height (2 and 3), offsets (4 and 5) and sheet index (6). The clip is cut to
		// the sprite's box and the whole sheet is drawn shifted, so only that sprite shows.
		int height = spriteInfo[3][id];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		g.clipRect(x + spriteInfo[4][id], y - spriteInfo[5][id] - height,
				spriteInfo[2][id], height);
		g.drawImage(sprites[spriteInfo[6][id]], x - spriteInfo[0][id] + spriteInfo[4][id],
				y - spriteInfo[1][id] - spriteInfo[5][id] - height,
				Graphics.TOP | Graphics.LEFT);
		// Restores the caller's clip, because clipRect only narrows it and later drawing would
		// otherwise be cut.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/*
	 * 0 stores the settings (music on, effects on), 1 reads them back
	 */
	void applySettings(byte mode) {
		if (mode == 0) {
			// The buffer is sized to exactly the two booleans appended below, music first, then
			// effects.
			UiRenderer.allocBuffer(2);
			UiRenderer.appendBytes(UiRenderer.booleanToBytes(musicOn));
			UiRenderer.appendBytes(UiRenderer.booleanToBytes(effectsEnabled));
			UiRenderer.saveRecord("SETTINGS");
		} else if (UiRenderer.loadRecord("SETTINGS", 2)) {
			effectsEnabled = UiRenderer.readBoolean(); // the buffer is read from its end
			musicOn = UiRenderer.readBoolean();
			UiRenderer.clearBuffer();
			// Keeps the option labels in step with the loaded values. When no record exists,
			// loadRecord returns false and the defaults are kept, as SettingsTest checks.
			menu[8][2] = (byte) (musicOn ? 0 : 1);
			menu[9][2] = (byte) (effectsEnabled ? 0 : 1);
		}
	}

	protected void paint(Graphics g) {
		switch (paintMode) {
		case 0:
			UiRenderer.drawMenu(g);
			break;

		case 1:
			UiRenderer.drawProgress(g);
			break;

		case 2:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			// Anchored at the bottom centre: x is half the width and y is the bottom edge.
			g.drawImage(loadingBackground, getWidth() >> 1, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
			UiRenderer.drawTitle(g, Graphics.BOTTOM | Graphics.HCENTER);
			break;

		case 3:
			UiRenderer.drawViewer(g);
			break;

		case 4:
			UiRenderer.drawMessageBox(g);
			break;

		case 5:
			UiRenderer.drawMenu(g);
			UiRenderer.drawLabelBar(g, texts[0][6], texts[0][6].length());
			break;
		}
	}

	protected void keyPressed(int keyCode) {
		// Every press is stamped, whichever screen takes it. The text viewer gets raw key events
		// through onKey, while every other screen goes through setKey for runMenu and waitKey.
		UiRenderer.lastKeyTime = System.currentTimeMillis();
		if (paintMode == 3) {
			UiRenderer.onKey(keyCode);
		} else {
			UiRenderer.setKey(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		UiRenderer.acknowledgeKey();
	}

	/*
	 * Waits for a key pressed outside the text viewer and returns it
	 */
	private int waitKey() {
		// Polls every 50 ms. The key is cleared after it is read, so each press is used only once.
		while (UiRenderer.pendingKey == 0) {
			pause(50);
		}
		int key = UiRenderer.pendingKey;
		UiRenderer.pendingKey = 0;
		return key;
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	/*
	 * Game thread: loading, title, then the menu and its actions
	 */
	public void run() {
		int width = getWidth();
		int height = getHeight();
		// Three bands of screen width: under 176 gives 0, 176 to 239 gives 1, and 240 or more
		// gives 2. The 176-pixel emulator in the tests gets 1.
		layoutMode = width < 176 ? 0 : width < 240 ? 1 : 2;
		UiRenderer.init(this, width, height);
		texts = UiRenderer.parseTable("text", 0);
		int lineHeight = UiRenderer.getLineHeight();

		// Loading: sprites, loading images, music probe, settings
		paintMode = 1;
		// The bar starts at an eighth of the width and at half the height, and spans three
		// quarters of the width; on 176 pixels that is x 22 and width 132. Four advanceProgress(1)
		// calls follow, one per loading step.
		UiRenderer.initProgress(4, 0, width >> 3, height >> 1, width - (width >> 2), 10,
				null, null, null, texts[0][5]);
		repaintNow();
		sprites = new Image[] { UiRenderer.loadImage("sheet") };
		// 182 sprites of 7 bytes each. Byte i goes to field i % 7 of sprite i / 7, so byte 9 is
		// field 2 of sprite 1.
		byte[] data = UiRenderer.readResource("spr", 0, 182 * 7);
		spriteInfo = new int[7][182];
		for (int i = 0; i < data.length; i++) {
			// Fields 0 to 3 are read unsigned (0 to 255) and fields 4 to 6 signed, so offsets can
			// be negative. StartTest's width of 240 for sprite 76 would read as -16 if it were
			// signed.
			spriteInfo[i % 7][i / 7] = i % 7 < 4 ? UiRenderer.unsignedByte(data[i]) : data[i];
		}
		UiRenderer.advanceProgress(1);
		loadingBackground = UiRenderer.loadImage("back");
		loadingFooter = UiRenderer.loadImage("foot");
		UiRenderer.advanceProgress(1);
		try {
			// The player is only created and closed, to see whether MIDI works. On failure, the
			// settings menu is rebuilt with just rows 9 and 7 and the music flags stay false.
			Manager.createPlayer(new ByteArrayInputStream(UiRenderer.readResource("m0", 0, -1)),
					"audio/midi").close();
			musicAvailable = true;
			soundAvailable = true;
		} catch (Exception e) {
			menu[24] = new byte[] { 0, 0, 2, 0, 9, 7 };
		}
		UiRenderer.advanceProgress(1);
		// Settings are loaded before AudioManager.reset, so the stored music flag decides whether
		// the current track starts.
		applySettings((byte) 1);
		UiRenderer.advanceProgress(1);
		UiRenderer.resetProgress();
		AudioManager.reset();

		paintMode = 2;
		repaintNow();
		// The key itself is discarded; any key leaves the title.
		waitKey();

		// The menu box sits 8 pixels in from the left, two lines down, and 16 pixels narrower and
		// four lines shorter than the screen, with rows lineHeight + 4 apart.
		UiRenderer.initMenuTable(menu, texts[2], 8, lineHeight << 1, width - 16,
				height - (lineHeight << 2), lineHeight + 4, 2, 5, 2, loadingBackground,
				null, null, new int[4], false);
		while (true) {
			paintMode = 0;
			// Returns the id of the chosen row. Ids that no case handles, such as the Settings
			// submenu row 1, fall through, and the loop shows the menu again.
			switch (UiRenderer.runMenu()) {
			case 2: // Help
				inlineText = false;
				UiRenderer.initViewer("help", 0, 0, 0, width, height, true, false, 0, 0, 0, null, null);
				paintMode = 3;
				UiRenderer.runLoop(false);
				// Frees the viewer's text after it closes; ViewerTest checks that textChars is
				// null back in the menu.
				UiRenderer.clearCaches();
				break;

			case 3: // About
				inlineText = true;
				// Unlike Help, the text comes from the table and not from a resource.
				// runLoop(true) is the mode in which ViewerTest sees the text scroll by itself and
				// ignore '5'.
				UiRenderer.initViewer(texts[1][0], 0, 0, 0, width, height, false, true, 0, 0, 0, null, null);
				paintMode = 3;
				UiRenderer.runLoop(true);
				UiRenderer.clearCaches();
				break;

			case 4: // Reset
				// As ResetTest checks, this removes CGAME1 and MGAME1 to MGAME3 and keeps CGAME2,
				// MGAME4 and SETTINGS.
				UiRenderer.deleteSaves(1);
				revealingText = true;
				UiRenderer.revealCount = 0;
				// Minus binds tighter than the shift, so this centres the line: on a 176-pixel
				// screen, text 100 pixels wide gives (176 - 100) >> 1 = 38.
				UiRenderer.labelX = width - UiRenderer.measureText(texts[0][6]) >> 1;
				paintMode = 5;
				// The loop only advances the count; revealingText is cleared outside it, which
				// ResetTest sees happen when revealCount reaches the line's length plus 7.
				while (revealingText) {
					UiRenderer.revealCount++;
					repaintNow();
					pause(50);
				}
				waitKey();
				break;

			case 5: // Exit
				paintMode = 4;
				repaintNow();
				int key;
				do {
					key = waitKey();
				} while (key != -6 && key != -7);
				if (key == -6) {
					// destroyApp closes the player before the MIDlet is reported destroyed, and
					// return ends this thread.
					midlet.destroyApp(true);
					midlet.notifyDestroyed();
					return;
				}
				break;
			}
		}
	}
}
