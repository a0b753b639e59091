/*
 * Wraps one MIDI player loaded from /music. play loops it forever when sound is on; stop rewinds
 * before stopping. A failed load leaves player null, and both methods then do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
	public Player player;

	public MidiPlayer(String file) {
		try {
			player = Manager.createPlayer(MidiPlayer.class.getResourceAsStream("/music" + file), "audio/midi");
			player.realize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void play() {
		if (!AppState.soundOn) return;
		if (player == null) return;
		try {
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		if (player == null) return;
		try {
			player.setMediaTime(0L);
			player.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
