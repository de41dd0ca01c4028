package sudoku;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list drawn in a rectangle of a canvas, one item a line, with the highlighted item kept in
 * view. While its model loads or has failed to load, it shows that instead of the items.
 */
class Selector {
	int index;				// the highlighted item
	private int top;			// the first item in view
	private SelectorListener listener;
	private SelectorModel model;
	private Canvas canvas;
	private int x, y, w, h;

	private static final int TOPLEFT = Graphics.LEFT | Graphics.TOP;

	Selector(SelectorListener listener, Canvas canvas, int x, int y, int w, int h) {
		this.listener = listener;
		this.canvas = canvas;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/**
	 * Show another list (null: nothing), from its first item
	 */
	void setModel(SelectorModel model) {
		this.model = model;
		reset();
	}

	void reset() {
		index = 0;
		top = 0;
	}

	void paint(Graphics g) {
		if (model == null)
			return;
		Font f = Font.getDefaultFont();
		int fh = f.getHeight();
		g.setClip(x, y, w, h);
		g.setColor(0, 0, 0);
		String msg = model.loadingErrorMessage();
		if (msg == null && model.loaded() != 0)
			// a negative count means the length is not known yet
			msg = "Loading..." + (model.loaded() > 0 ? " " + model.loaded() + " bytes to go" : "");
		if (msg != null) {
			// Break the message at spaces to fit the width
			for (int ly = y, start = 0; start < msg.length(); ly += fh) {
				int end = msg.length();
				while (end > start + 1 && f.stringWidth(msg.substring(start, end)) > w - 4) {
					int space = msg.lastIndexOf(' ', end - 1);
					end = (space > start) ? space : end - 1;
				}
				g.drawString(msg.substring(start, end).trim(), x + 2, ly, TOPLEFT);
				start = end;
			}
			return;
		}
		// Scroll so that the highlighted item is in view
		int rows = h / fh;
		if (index < top)
			top = index;
		else if (index >= top + rows)
			top = index - rows + 1;
		for (int i = top; i < model.length() && i < top + rows; i++) {
			int ly = y + (i - top) * fh;
			if (i == index) {
				g.setColor(0xCC, 0xCC, 0xFF);
				g.fillRect(x, ly, w, fh);
				g.setColor(0, 0, 0);
			}
			g.drawString(model.itemAt(i), x + 2, ly, TOPLEFT);
		}
	}

	/**
	 * UP and DOWN move the highlight; other keys go to the listener while there is an item or
	 * an error message to act on.
	 */
	void keyPressed(int key) {
		if (model == null)
			return;
		switch (canvas.getGameAction(key)) {
		case Canvas.UP:
			if (index > 0)
				index--;
			break;
		case Canvas.DOWN:
			if (index < model.length() - 1)
				index++;
			break;
		default:
			if (model.length() > 0 || model.loadingErrorMessage() != null)
				listener.itemSelected(index, key);
		}
	}
}
