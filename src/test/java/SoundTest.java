/*
 * JUnit tests drive a GameScreen through the Phone helper and check which sound track plays, and
 * when the Player is started or released. Tests run in name order and share the static game, so
 * test b starts from the menu that test a left behind. Test a covers menu music: track 0 plays in
 * the menu, the player is null during a game, and the player is null after some key sequences that
 * also set soundMode to 0. Test b checks that a track request made while an effect is playing
 * leaves the current Player and its request time unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
	static GameScreen game;

	/**
	 * Blocks in Phone.waitFor until the given track is current and its Player exists and is in the
	 * STARTED state.
	 */
	static void playing(final int track) {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.sound.currentTrack == track && game.sound.player != null
						&& game.sound.player.getState() == Player.STARTED;
			}
		});
	}

	@Test
	public void aMenuMusicPlaysWithSoundOnAndStopsForAGameOrWhenSwitchedOff() {
		game = Phone.start();
		while (game.state == 10) {
			Phone.press(53);
			Phone.sleep(150);
		}
		playing(0);
		Phone.menu();
		Phone.newGame();
		assertNull(game.sound.player);
		Phone.leave();
		playing(0);
		Phone.press(56);
		Phone.press(53);
		Phone.press(53);
		assertEquals(0, game.soundMode);
		assertNull(game.sound.player);
		Phone.sleep(600);
		Phone.press(53);
		playing(0);
		Phone.press(53);
		assertNull(game.sound.player);
		Phone.press(56);
		Phone.press(56);
		Phone.press(53);
		Phone.newGame();
		Phone.leave();
		Phone.sleep(300);
		assertNull(game.sound.player);
	}

	@Test
	public void bEffectsPlayTheirTrackNotWithin600MillisecondsOfTheLastAndTheirEndIsHeard() {
		game = Phone.menu();
		// Replays the key sequences from test a when soundMode is 0.
		if (game.soundMode == 0) {
			Phone.press(56);
			Phone.press(53);
			Phone.press(53);
			Phone.press(56);
			Phone.press(56);
			Phone.press(53);
		}
		Phone.newGame();
		Phone.sleep(700);
		Phone.place(5, 4, 2);
		Phone.press(54);
		playing(1);
		Player effect = game.sound.player;
		long requested = game.sound.lastChangeTime;
		// Requesting track 2 while track 1 plays must keep the same Player and lastChangeTime.
		game.playTrack(2);
		assertSame(effect, game.sound.player);
		assertEquals(requested, game.sound.lastChangeTime);
		// The STARTED event is delivered by hand, then the test waits for playerActive to clear.
		game.sound.playerUpdate(effect, PlayerListener.STARTED, null);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !game.sound.playerActive;
			}
		});
		Phone.sleep(600);
		// Asking for track 11 after the pause ends with track 0 playing.
		game.playTrack(11);
		playing(0);
		Phone.leave();
	}
}
