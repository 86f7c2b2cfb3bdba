/*
 * Tree node for Menu; addChild appends a child that links back to this node through parent.
 */
import java.util.Vector;

public final class MenuNode extends Object {
	String label;
	int kind;

	Vector children = new Vector(1, 1);
	MenuNode parent = null;

	public final void addChild(int kind, String label) {
		MenuNode sub = new MenuNode();
		sub.kind = kind;
		sub.label = label;
		sub.parent = this;
		children.addElement(sub);

	}

}
