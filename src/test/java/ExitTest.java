/*
 * Drives the running MIDlet from its main menu. Key 2 wraps up from Play to Exit and 5 asks Yes.
 * Then 8 and 5 answer No and stay in the menu, and 5 twice ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void noReturnsToTheMenuAndYesEndsTheMidlet() {
		final GameScreen game = Phone.menu();
		Phone.press(50);
		assertEquals("Exit", game.mainMenu.current.label);
		Phone.press(53);
		assertEquals("Yes", game.mainMenu.current.label);
		Phone.press(56);
		Phone.press(53);
		assertEquals("Exit", game.mainMenu.current.label);
		assertEquals(2, game.state);

		Phone.press(53);
		Phone.press(53);
		assertFalse(game.running);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != Phone.midlet;
			}
		});
	}
}
