/*
 * Plays MIDI resources through one Player at a time: addTrack registers resource names by index,
 * play creates or restarts the player, and closeTrack releases it. A listener flag records whether
 * playback is running, and play drops requests made less than 600 ms after the last one or while
 * playback is active.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayer implements PlayerListener {


	public final void playerUpdate(Player player, String event,
			Object eventData) {
		if (event == PlayerListener.STARTED) playerActive = true;
		else if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) playerActive = false;
	}

	public final void stopAll() {
		for (int i = 0; i < tracks.size(); i++) closeTrack(i);
	}

	/**
	 * Closes the single shared player, whatever valid index is given.
	 */
	public final void closeTrack(int index) {
		if (index == -1) return;
		if (index >= tracks.size()) return;
		if (player == null) return;
		try {
			player.stop();
			player.deallocate();
			player.close();
			player = null;
		} catch (Exception exception) {
		}
	}

	public SoundPlayer(boolean enabled) {
		this.enabled = enabled;
		tracks = new Vector();
	}

	public final int addTrack(String fileName, String type) {
		int track = tracks.size();
		try {
			tracks.addElement(fileName);
		} catch (Exception exception) {
			return -1;
		}
		return track;
	}

	public final void play(int track, int loopCount) {
		if (!enabled) return;
		if (track == -1) return;
		if (track >= tracks.size()) return;
		// ignore requests that follow the previous one within 600 ms
		if (System.currentTimeMillis() - lastChangeTime < 600L) return;
		lastChangeTime = System.currentTimeMillis();
		// This check comes after lastChangeTime is updated, so a dropped request still starts a
		// new 600 ms window.
		if (playerActive) return;
		// For the same track, the existing player restarts with the new loop count instead of
		// being created again.
		if (currentTrack == track && player != null) {
			try {
				player.stop();
				player.setLoopCount(loopCount);
				player.start();
			} catch (Exception exception) {
			}
			return;
		}
		// Releases the previous player before a new one is created.
		stopAll();
		currentTrack = track;
		try {
			String fileName = (String) tracks.elementAt(track);
			InputStream inStream;
			// If the resource is missing, player stays null and nothing plays.
			if ((inStream = getClass().getResourceAsStream(fileName)) != null) {
				player = Manager.createPlayer(inStream, "audio/midi");
				player.addPlayerListener(this);
				player.setLoopCount(loopCount);
				player.start();
			}
		} catch (Exception exception) {
		}
	}

	Vector tracks;

	int currentTrack;

	long lastChangeTime;

	boolean playerActive;

	boolean enabled;

	Player player;
}
