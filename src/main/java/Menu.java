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
		MenuNode child;
		int childIndex;

		if (direction == 1) {
			child = current.parent;
			childIndex = child.children.indexOf(current);
			if (--childIndex == -1) {
				childIndex = child.children.size() - 1;
			}
			current = (MenuNode) ((MenuNode) child).children.elementAt(childIndex);
		}

		if (direction == 0) {
			child = current.parent;
			childIndex = child.children.indexOf(current);

			if (++childIndex == child.children.size()) {
				childIndex = 0;
			}
			current = (MenuNode) ((MenuNode) child).children.elementAt(childIndex);
		}

		if (direction == 2) {
			if (current.kind == -1) {
				current = current.parent;
				return 0;
			}

			if (current.kind == 1) {

				current = (MenuNode) current.children.elementAt(0);
				return 0;
			}

			if (current.kind == -2) {
				return 0;
			}

			return current.kind;
		}
		return 0;
	}

	public final void paint(Graphics g) {
		int nx = 45;
		MenuNode t = this.current;
		g.setClip(0, 0, 132, 176);

		// === SINGLE ITEM MENU ===
		// Popup with a single entry
		if (type == 1) {
			g.setColor(0, 150, 150);
			if (current.kind == -2) {
				g.setColor(0x666666);
			} else {
				g.setColor(0xf7d9a5);
			}

			g.drawString("< " + current.label + " >", 66, 45, 17);

			// === LIST MENU ===
			// Title of the parent followed by all sibling entries
		} else {
			g.setColor(0x89a5aa);
			g.drawString((String) t.parent.label, 66, nx - 16, 20);

			Enumeration enu = t.parent.children.elements();

			while (enu.hasMoreElements()) {
				MenuNode q = (MenuNode) enu.nextElement();

				if (q == current) {
					g.setColor(0x7e1c11);
					g.fillRect(64, nx - 1, 132, 13);
				}

				if (q.kind == -2) {
					g.setColor(0x666666);
				} else {
					g.setColor(0xf7d9a5);
				}

				g.drawString((String) q.label, 66, nx, 20);
				nx += 13;
			}
		}
	}
}
