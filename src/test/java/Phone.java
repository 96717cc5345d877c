import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/*
 * Test helper: starts GameMidlet in MicroEmulator's Headless mode in this class loader,
 * waits for the game's screens and presses its keys through the canvas
 */
final class Phone {

	static GameCanvas canvas;

	/*
	 * Starts the game and waits for the title line
	 */
	static GameCanvas start() {
		Thread emulator = new Thread() {
			public void run() {
				// The system class loader gives the game the same static fields the tests read.
				// Records are kept in memory only.
				Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--quiet", "GameMidlet" });
			}
		};
		// The thread is a daemon so the emulator never keeps the JVM alive after the tests.
		emulator.setDaemon(true);
		emulator.start();
		await(() -> UiRenderer.canvas != null && GameCanvas.paintMode == 2);
		canvas = UiRenderer.canvas;
		return canvas;
	}

	/*
	 * Starts the game and leaves the title for the main menu
	 */
	static GameCanvas menu() {
		start();
		press(53); // '5'
		await(() -> GameCanvas.paintMode == 0 && UiRenderer.menuTable != null);
		return canvas;
	}

	static void press(int key) {
		// These calls run on the test thread. The 150 ms pause lets the game thread, which polls
		// every 50 ms, react.
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		sleep(150);
	}

	/*
	 * Selects main menu row `row` from row 0 and returns when the menu has handled it
	 */
	static void select(int row) {
		// Assumes the cursor starts on row 0.
		for (int i = 0; i < row; i++) {
			press(56); // '8'
		}
		press(53); // '5'
	}

	static void await(BooleanSupplier condition) {
		// Gives up after 60 s, polling every 10 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the game");
			}
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
