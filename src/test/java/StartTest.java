/*
 * Starts the game, presses through the screens shown while state is 10, and checks that state 2
 * brings up an image and the expected five-entry main menu with "Play" selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashScreensPassAndTheMainMenuComesUp() {
		final GameScreen game = Phone.start();
		StringBuffer seen = new StringBuffer();
		while (game.state == 10) {
			// Records each stage the first time it is seen, so "234" means stages 2, 3 and 4
			// appeared in that order.
			if (seen.indexOf("" + game.stage) < 0) seen.append(game.stage);
			Phone.press(53);
			Phone.sleep(150);
		}
		assertEquals("234", seen.toString());
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.state == 2;
			}
		});
		assertNotNull(game.currentImage);
		StringBuffer labels = new StringBuffer();
		// Joins the root's child labels, each followed by '|'.
		for (int i = 0; i < game.mainMenu.root.children.size(); i++)
			labels.append(((MenuNode) game.mainMenu.root.children.elementAt(i)).label).append('|');
		assertEquals("Play|Options|Help|About|Exit|", labels.toString());
		assertEquals("Play", game.mainMenu.current.label);
	}
}
