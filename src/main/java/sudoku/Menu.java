package sudoku;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu screen that shows itself at once, row 0 of its texts first, as a vertical list. An
 * empty text is a blank line that can't be picked. Picking an entry with a negative code opens
 * the row of that index; any other code puts back the screen that was current before the menu
 * and hands the code to the listener.
 */
class Menu extends Canvas {
	private Display display;
	private Displayable previous;
	private MenuListener listener;
	private String[][] texts;
	private int[][] codes;
	private int x, y;		// the menu's position, -1 for its default place
	private int row, sel;		// the row shown and its selected entry

	Menu(Display d, MenuListener listener, String[][] texts, int[][] codes, int x, int y) {
		display = d;
		this.listener = listener;
		this.texts = texts;
		this.codes = codes;
		this.x = x;
		this.y = y;
		previous = d.getCurrent();
		_open(0);
		d.setCurrent(this);
	}

	private void _open(int r) {
		row = r;
		sel = -1;
		_move(1);
	}

	// Select the next entry in direction dir that can be picked
	private void _move(int dir) {
		int n = texts[row].length;
		for (int i = 1; i <= n; i++) {
			int s = (sel + dir * i + n) % n;
			if (texts[row][s].length() > 0) {
				sel = s;
				break;
			}
		}
		repaint();
	}

	protected void keyPressed(int key) {
		switch (getGameAction(key)) {
		case UP: _move(-1); break;
		case DOWN: _move(1); break;
		case FIRE:
			final int code = codes[row][sel];
			if (code < 0) {
				_open(-code);
			} else {
				display.setCurrent(previous);
				// once the screen is back, so that the listener's screens and alerts follow it
				display.callSerially(new Runnable() {
					public void run() {
						listener.menuSelection(code);
					}
				});
			}
		}
	}

	protected void paint(Graphics g) {
		int w = getWidth(), h = getHeight(), fh = Font.getDefaultFont().getHeight();
		int n = texts[row].length;
		int cx = (x < 0) ? w / 2 : x, top = (y < 0) ? (h - n * fh) / 2 : y;
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, w, h);
		for (int i = 0; i < n; i++) {
			if (i == sel) {
				g.setColor(0xCC, 0xCC, 0xFF);
				g.fillRect(0, top + i * fh, w, fh);
			}
			g.setColor(0, 0, 0);
			g.drawString(texts[row][i], cx, top + i * fh, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
