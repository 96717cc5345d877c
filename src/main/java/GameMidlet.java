import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	GameCanvas canvas;

	/*
	 * Creates the canvas once, shows it full screen and starts its thread
	 */
	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.stopMusic();
	}
}
