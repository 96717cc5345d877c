/*
 * Tests the settings menu on one shared game: each test opens it with the right soft key and
 * leaves with '#', and the checks follow the single static Player as the options toggle. The last
 * test restores music on so the stored record matches the defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {

	static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.menu();
	}

	@Before
	public void openSettings() {
		Phone.press(-7); // right soft key
		assertEquals(24, UiRenderer.currentMenu);
	}

	@After
	public void backToMainMenu() {
		Phone.press(35); // '#'
	}

	static String label(int option) {
		byte[] row = UiRenderer.menuTable[option];
		// Byte 2 is the option's value and the labels start at byte 4: the music row {2, 2, 0, 1,
		// 6, 7} with value 0 gives label 6, and value 1 gives label 7.
		return UiRenderer.labels[row[row[2] + 4]];
	}

	@Test
	public void musicOptionStopsAndPlaysTheTrack() {
		assertEquals(Player.STARTED, GameCanvas.player.getState());
		assertEquals("MUSIC ON", label(8));
		Phone.press(53); // '5'
		assertFalse(GameCanvas.musicOn);
		assertNull(GameCanvas.player);
		assertEquals("MUSIC OFF", label(8));
		Phone.press(53); // '5'
		assertTrue(GameCanvas.musicOn);
		assertEquals(Player.STARTED, GameCanvas.player.getState());
		assertEquals("MUSIC ON", label(8));
	}

	@Test
	public void effectsOptionFlipsTheFlagAndRestartsTheAudio() throws Exception {
		Phone.press(56); // '8'
		Phone.press(53); // '5'
		assertFalse(canvas.effectsEnabled);
		assertEquals("EFFECTS OFF", label(9));
		Player before = GameCanvas.player;
		Phone.press(53); // '5'
		assertTrue(canvas.effectsEnabled);
		assertEquals("EFFECTS ON", label(9));
		// Turning effects back on replaces the player with a new one that is playing.
		assertNotSame(before, GameCanvas.player);
		assertEquals(Player.STARTED, GameCanvas.player.getState());
		RecordStore store = RecordStore.openRecordStore("SETTINGS", false);
		// Each change saves settings, yet the store holds a single record, so saving replaces it
		// rather than adding one.
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		Phone.press(50); // '2'
	}

	@Test
	public void storedSettingsComeBackOnLoad() throws Exception {
		try {
			RecordStore.deleteRecordStore("SETTINGS");
		} catch (Exception e) {
		}
		// With the store deleted, loading keeps the current values.
		canvas.applySettings((byte) 1); // nothing stored: the defaults stay
		assertTrue(GameCanvas.musicOn);
		assertTrue(canvas.effectsEnabled);

		GameCanvas.musicOn = false;
		canvas.applySettings((byte) 0);
		GameCanvas.musicOn = true;
		canvas.effectsEnabled = false;
		canvas.applySettings((byte) 1);
		assertFalse(GameCanvas.musicOn);
		// Effects comes back true because the record was saved while it was still true; it was set
		// to false only after saving.
		assertTrue(canvas.effectsEnabled);
		assertEquals(1, canvas.menu[8][2]);
		assertEquals(0, canvas.menu[9][2]);

		// Stores music on again so later tests start with music playing.
		GameCanvas.musicOn = true;
		canvas.menu[8][2] = 0;
		canvas.applySettings((byte) 0);
	}
}
