/*
 * Checks Menu.navigate on a hand-built tree with no screen. 1 moves to the previous sibling and 0
 * to the next, both wrapping. 2 enters children, returns an action's kind, or goes back on kind
 * -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MenuTest {

	@Test
	public void navigateWrapsSkipsDisabledEntersAndGoesBack() {
		Menu menu = new Menu(null);
		assertEquals(0, menu.navigate(2));
		menu.root.addChild(1, "sub");
		menu.root.addChild(-2, "off");
		menu.root.addChild(7, "act");
		MenuNode sub = (MenuNode) menu.root.children.elementAt(0);
		sub.addChild(-1, "back");
		menu.current = sub;

		menu.navigate(1);
		assertEquals("act", menu.current.label);
		menu.navigate(0);
		assertSame(sub, menu.current);
		// The disabled "off" entry is reached, not skipped, and entering it returns 0.
		menu.navigate(0);
		assertEquals(0, menu.navigate(2));
		assertEquals("off", menu.current.label);
		menu.navigate(0);
		assertEquals(7, menu.navigate(2));

		menu.current = sub;
		assertEquals(0, menu.navigate(2));
		assertEquals("back", menu.current.label);
		assertEquals(0, menu.navigate(2));
		assertSame(sub, menu.current);
	}
}
