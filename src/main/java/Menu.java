/*
 * Holds a tree of MenuNode entries and a cursor, current, which navigate moves and paint draws.
 * navigate returns a nonzero node kind only when a leaf entry is chosen; every other move returns
 * 0.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class Menu extends Object {
	MenuNode root = new MenuNode();
	MenuNode current = null;

	int type = 0;

	public Menu(GameScreen parent) {
	}

	public final int navigate(int direction) {
		if (current == null) {
			return 0;
		}
		MenuNode parent;
		int childIndex;

		// Direction 1 steps to the previous sibling, wrapping from the first to the last; it
		// relies on current having a parent.
		if (direction == 1) {
			parent = current.parent;
			childIndex = parent.children.indexOf(current);
			if (--childIndex == -1) {
				childIndex = parent.children.size() - 1;
			}
			current = (MenuNode) parent.children.elementAt(childIndex);
		}

		if (direction == 0) {
			parent = current.parent;
			childIndex = parent.children.indexOf(current);

			// Direction 0 steps to the next sibling; past the last it wraps to index 0.
			if (++childIndex == parent.children.size()) {
				childIndex = 0;
			}
			current = (MenuNode) parent.children.elementAt(childIndex);
		}

		if (direction == 2) {
			if (current.kind == -1) {
				current = current.parent;
				return 0;
			}

			// Kind 1 opens a submenu at its first child, so such a node needs at least one child.
			if (current.kind == 1) {

				current = (MenuNode) current.children.elementAt(0);
				return 0;
			}

			// Kind -2 entries are drawn grey, and choosing them does nothing.
			if (current.kind == -2) {
				return 0;
			}

			return current.kind;
		}
		return 0;
	}

	public final void paint(Graphics g) {
		int itemY = 45;
		MenuNode selected = this.current;
		g.setClip(0, 0, 132, 176);

		// Popup with a single entry
		if (type == 1) {
			if (current.kind == -2) {
				g.setColor(0x666666);
			} else {
				g.setColor(0xf7d9a5);
			}

			g.drawString("< " + current.label + " >", 66, 45, Graphics.TOP | Graphics.HCENTER);

			// Title of the parent followed by all sibling entries
		} else {
			g.setColor(0x89a5aa);
			g.drawString(selected.parent.label, 66, itemY - 16, Graphics.TOP | Graphics.LEFT);

			Enumeration items = selected.parent.children.elements();

			while (items.hasMoreElements()) {
				MenuNode item = (MenuNode) items.nextElement();

				// The highlight bar is filled before the label so the text stays on top of it.
				if (item == current) {
					g.setColor(0x7e1c11);
					g.fillRect(64, itemY - 1, 132, 13);
				}

				if (item.kind == -2) {
					g.setColor(0x666666);
				} else {
					g.setColor(0xf7d9a5);
				}

				g.drawString(item.label, 66, itemY, Graphics.TOP | Graphics.LEFT);
				itemY += 13;
			}
		}
	}
}
