public final class AudioManager {

	/*
	 * Restarts the audio: stops the music and, when music is on, plays the current track again
	 */
	static void reset() {
		GameCanvas.stopMusic();
		if (GameCanvas.musicOn) {
			GameCanvas.playMusic(GameCanvas.currentMusic, true);
		}
	}
}
