/*
 * Plays one looping MIDI track at a time through a shared static MMAPI Player. Each play fades out
 * and closes the current track before loading the next resource. stop only halts the current one
 * without releasing it. The player, its volume control and one shared listener are static, so
 * every caller shares the same track.
 */
package logic;

import app.ui.MenuBox;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

	public SoundPlayer() {
	}

	public final void playerUpdate(Player p, String event, Object data) {
	}

	public static void play(String soundName, int repeats) {

		// Fade out and release the current player
		if (player != null) {
			try {
				if (player != null) {
					int level = volume.getLevel();
					// VolumeControl levels run 0 to 100, so 80 becomes -20, is clamped to 0 and
					// the loop sleeps once for 5 ms.
					while (level > 0) {
						level -= 100;
						if (level < 0) {
							level = 0;
						}
						volume.setLevel(level);
						try {
							Thread.sleep(5L);
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Released even when the fade fails, as it does with no volume control.
				player.removePlayerListener(listener);
				player.close();
				player = null;
			}
		}

		// When selectedOption is 1, the old track is still released but no new one is loaded.
		if (MenuBox.selectedOption == 1) {
			return;
		}
		
		try {
			Thread.sleep(50L);
			InputStream inputStream;
			if ((inputStream = soundName.getClass().getResourceAsStream(soundName)) == null) {
				System.out.println("sound not found : " + soundName);
				return;
			}
			player = Manager.createPlayer(inputStream, "audio/midi");
			if (listener == null) {
				listener = new SoundPlayer();
			}
			player.addPlayerListener(listener);
			// A loop count of -1 repeats the track until it is stopped or closed.
			player.setLoopCount(-1);
			player.start();
			// The volume control is fetched after start and kept for the next play's fade-out.
			volume = (VolumeControl) player.getControl("VolumeControl");
		} catch (Exception e) {
			System.out.println("load sound error : " + soundName);
			e.printStackTrace();
		}
	}

	public static void stop() {

		if (player != null) {
			try {
				// stop does not close the player; the next play closes it after the fade.
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	private static Player player = null;

	private static VolumeControl volume;

	private static PlayerListener listener;

}
