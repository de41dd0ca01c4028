package sudoku;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, in the test's JVM with an in-memory record
 * store, and drives its screens through the host's key and command handlers.
 */
class Phone {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final int GAME_A = '1', SHIFT = '9';

	/**
	 * Ends the MIDlet before, as the host does, and starts a new one
	 */
	static SudokuME start() throws Exception {
		if (host() != null)
			stop();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", "SudokuME.jad", "sudoku.SudokuME" });
		settle();
		return (SudokuME) MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Destroys the MIDlet unconditionally, as the host does when it ends it
	 */
	static void stop() throws Exception {
		host().destroyApp(true);
		MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
		MIDletBridge.setThreadMIDletContext(null);
	}

	static MIDletAccess host() {
		return MIDletBridge.getMIDletAccess();
	}

	static Displayable current() {
		settle();
		return SudokuME.display.getCurrent();
	}

	static GameData game() throws Exception {
		return (GameData) field(MIDletBridge.getCurrentMIDlet(), "game");
	}

	static void down(int key) {
		display().keyPressed(key);
		settle();
	}

	static void up(int key) {
		display().keyReleased(key);
		settle();
	}

	/**
	 * Presses the keys in order and releases them in reverse order, as with a held Shift
	 */
	static void press(int... keys) {
		for (int i = 0; i < keys.length; i++)
			down(keys[i]);
		for (int i = keys.length - 1; i >= 0; i--)
			up(keys[i]);
	}

	/**
	 * Picks the current screen's command with that label
	 */
	static void command(String label) throws Exception {
		Command c = offered(label);
		if (c == null)
			throw new AssertionError("no command " + label + " on " + current());
		display().commandAction(c, current());
		settle();
	}

	// The current screen's command with that label, or null
	static Command offered(String label) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(current());
		for (int i = 0; i < commands.size(); i++)
			if (label.equals(((Command) commands.elementAt(i)).getLabel()))
				return (Command) commands.elementAt(i);
		return null;
	}

	/**
	 * Picks item n of the New tab
	 */
	static void newTab(int n) {
		for (int i = 0; i < 6; i++)
			press(UP);
		for (int i = 0; i < n; i++)
			press(DOWN);
		press(FIRE);
	}

	static void exitWithoutSaving() throws Exception {
		command("Menu");
		choose("Exit", "Don't save");
	}

	/**
	 * On the menu now shown, moves down to each entry in turn and picks it
	 */
	static void choose(String... entries) throws Exception {
		for (int e = 0; e < entries.length; e++) {
			Menu menu = (Menu) current();
			for (int i = 0; !entries[e].equals(selected(menu)); i++) {
				if (i > 10)
					throw new AssertionError("no menu entry " + entries[e]);
				press(DOWN);
			}
			press(FIRE);
		}
	}

	static String selected(Menu menu) throws Exception {
		String[][] texts = (String[][]) field(menu, "texts");
		return texts[(Integer) field(menu, "row")][(Integer) field(menu, "sel")];
	}

	static Object field(Object o, String name) throws Exception {
		for (Class c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
		}
	}

	private static DisplayAccess display() {
		return host().getDisplayAccess();
	}

	// Waits until the events queued so far have run, and those that they queued
	static void settle() {
		for (int i = 0; i < 3; i++) {
			final boolean[] ran = { false };
			synchronized (ran) {
				SudokuME.display.callSerially(new Runnable() {
					public void run() {
						synchronized (ran) {
							ran[0] = true;
							ran.notify();
						}
					}
				});
				try {
					ran.wait(10000);
				} catch (InterruptedException e) {
				}
				if (!ran[0])
					throw new AssertionError("the event thread ran nothing for 10 s");
			}
		}
	}
}
