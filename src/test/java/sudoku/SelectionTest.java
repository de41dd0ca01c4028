/*
 * JUnit tests that drive the game selection screen through the Phone helper. They open tabs by
 * index, press keys and soft-key commands, and then read the current screen, the open game or
 * SudokuME.programmedKeyCodes to check the result. Tabs 0 and 1 give blank 9x9 and 12x12 grids,
 * tab 2 gives a titled puzzle and tab 3 the keys screen. Each test begins with Phone.start(), and
 * steps within one test rely on games and keys saved by earlier steps.
 */
package sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;

public class SelectionTest {
	/**
	 * Reads the current screen's loadSelector field and then its model by field name, so tests can
	 * read the rows listed on the load tab.
	 */
	private static SelectorModel loadTab() throws Exception {
		return (SelectorModel) Phone.field(Phone.field(Phone.current(), "loadSelector"), "model");
	}

	@Test
	public void newTabOpensEmptyGridsAndTheTestGame() throws Exception {
		Phone.start();
		Phone.newTab(0);
		assertEquals(9, Phone.game().gridSz);
		// A new grid is all zeros.
		assertArrayEquals(new byte[9][9], Phone.game().grid);
		Phone.exitWithoutSaving();
		Phone.newTab(1);
		assertEquals(12, Phone.game().gridSz);
		assertArrayEquals(new byte[12][12], Phone.game().grid);
		Phone.exitWithoutSaving();
		Phone.newTab(2);
		GameData g = Phone.game();
		assertEquals("Test game", g.title);
		int clues = 0;
		for (int x = 0; x < 9; x++)
			for (int y = 0; y < 9; y++) {
				// In the test game every nonzero cell must be locked and every empty cell
				// unlocked, so counting locked cells counts the clues.
				assertEquals(g.grid[x][y] > 0, g.locked[x][y]);
				clues += g.locked[x][y] ? 1 : 0;
			}
		// 17 is the well-known minimum number of clues for a 9x9 Sudoku with a unique solution.
		assertTrue(clues >= 17);
		// Each row is cloned separately; cloning only the outer array would share the rows, so
		// solving the copy would fill in the game's own grid.
		byte[][] copy = new byte[9][];
		for (int x = 0; x < 9; x++)
			copy[x] = g.grid[x].clone();
		assertEquals(1, g.solve(copy));
	}

	@Test
	public void savedGameIsListedLoadedBackAndDeleted() throws Exception {
		Phone.start();
		Phone.newTab(2);
		GameData saved = Phone.game();
		// Finds the first empty cell in the top row by stepping x, which the RIGHT presses then
		// reach; the loop assumes such a cell exists.
		int x = 0;
		while (saved.grid[x][0] != 0)
			x++;
		for (int i = 0; i < x; i++)
			Phone.press(Phone.RIGHT);
		Phone.press('4');
		Phone.press(Phone.DOWN);
		Phone.press('3', '2', '3');	// working mode, candidate 2, grid mode
		// Waits over a second so the saved timer is at least 1, as checked after loading.
		Thread.sleep(1100);
		Phone.command("Menu");
		Phone.choose("Save");
		assertEquals("Your game has been saved.", ((Alert) Phone.current()).getString());
		Phone.command("OK");
		Phone.exitWithoutSaving();

		// Leaving the game returns the selection screen on tab 0, the load tab.
		assertEquals(0, Phone.field(Phone.current(), "tab"));
		assertEquals("Test game", loadTab().itemAt(0));
		// RIGHT switches the row text to a form that begins with the title and "0:0"; the two LEFT
		// presses after it reach a form that ends in the byte size.
		Phone.press(Phone.RIGHT);
		assertTrue(loadTab().itemAt(0), loadTab().itemAt(0).startsWith("Test game 0:0"));
		Phone.press(Phone.LEFT, Phone.LEFT);
		assertTrue(loadTab().itemAt(0), loadTab().itemAt(0).endsWith(" bytes"));
		// FIRE loads the selected saved game.
		Phone.press(Phone.FIRE);
		GameData loaded = Phone.game();
		assertEquals(4, loaded.grid[x][0]);
		assertArrayEquals(saved.grid, loaded.grid);
		assertArrayEquals(saved.locked, loaded.locked);
		assertArrayEquals(saved.working, loaded.working);
		assertEquals(saved.title, loaded.title);
		assertTrue(loaded.timer >= 1);
		assertEquals(saved.timer, loaded.timer);

		Phone.exitWithoutSaving();
		// GAME_A on the load tab asks to delete the selected record. After confirming, the
		// catalogue and the list are empty, since this test saved only one game.
		Phone.press(Phone.GAME_A);
		Phone.choose("Yes delete");
		assertEquals("Record has been deleted.", ((Alert) Phone.current()).getString());
		assertEquals(0, GameData.catalogue().length);
		Phone.command("OK");
		assertEquals(0, loadTab().length());
	}

	@Test
	public void savedEmptyTwelveByTwelveLoadsBackAsTwelveByTwelve() throws Exception {
		Phone.start();
		Phone.newTab(1);
		Phone.command("Menu");
		Phone.choose("Save");
		Phone.command("OK");
		Phone.exitWithoutSaving();
		// FIRE loads the blank game just saved; its size must come back as 12 even with no digits
		// entered.
		Phone.press(Phone.FIRE);
		assertEquals(12, Phone.game().gridSz);
	}

	@Test
	public void keysScreenProgramsKeysAndSettings() throws Exception {
		Phone.start();
		ProgKeys keys = SudokuME.programmedKeyCodes;
		Phone.newTab(3);
		assertTrue(Phone.current() == keys);
		// A positive value answers Yes and a negative one No.
		int[] yesNo = { 1, 1, -1, -1 };	// Full Screen, Auto-Calc, In-Cell, Auto-Blank
		for (int i = 0; i < yesNo.length; i++) {
			Phone.press(Phone.DOWN);
			Phone.command(yesNo[i] > 0 ? "Yes" : "No");
		}
		assertTrue(keys.useFullScreen && keys.autoWorking);
		assertFalse(keys.workingInCell || keys.blankWorking);
		for (int i = 0; i < 10; i++)	// to Lock Cell
			Phone.press(Phone.DOWN);
		Phone.command("Program");
		Phone.press('5');
		Phone.press(Phone.UP);	// Timer
		Phone.command("Program");
		// SHIFT before the digit programs a shifted key, recorded in funcKeyShifted.
		Phone.press(Phone.SHIFT, '4');
		Phone.press(Phone.UP);	// Undo
		// Clear leaves Undo with key code 0.
		Phone.command("Clear");
		Phone.press(Phone.UP);	// Working
		Phone.command("Command");
		assertEquals('5', keys.funcKeyCode[ProgKeys.LOCK_CELL]);
		assertFalse(keys.funcKeyShifted[ProgKeys.LOCK_CELL]);
		assertEquals('4', keys.funcKeyCode[ProgKeys.TIMER]);
		assertTrue(keys.funcKeyShifted[ProgKeys.TIMER]);
		assertEquals(0, keys.funcKeyCode[ProgKeys.UNDO]);
		// Eleven UP presses return from Working to the first row, whose Select command leaves the
		// keys screen.
		for (int i = 0; i < 11; i++)
			Phone.press(Phone.UP);
		Phone.command("Select");
		assertTrue(Phone.current() instanceof GameSelection);

		Phone.newTab(0);
		// The digit 1 goes into cell (0,0), and then '5', the newly programmed Lock Cell key,
		// locks it.
		Phone.press('1');
		Phone.press('5');
		assertEquals(1, Phone.game().grid[0][0]);
		assertTrue(Phone.game().locked[0][0]);
		Phone.command("Working");
		// The Working soft key moved the game out of grid editing.
		assertEquals(false, Phone.field(Phone.current(), "editGrid"));
	}

	@Test
	public void lockWorkingSharesIncrementsKeyBothWays() throws Exception {
		Phone.start();
		ProgKeys keys = SudokuME.programmedKeyCodes;
		Phone.newTab(3);
		for (int i = 0; i < 16; i++)	// to Lock Working
			Phone.press(Phone.DOWN);
		Phone.command("Program");
		// Lock Working and Increment share one key, so setting either one sets the other.
		Phone.press(Phone.FIRE);
		assertEquals(Phone.FIRE, keys.funcKeyCode[ProgKeys.LOCK_WORKING]);
		assertEquals(Phone.FIRE, keys.funcKeyCode[ProgKeys.INCREMENT]);
		Phone.command("Program");
		Phone.press('5');
		Phone.press(Phone.UP);	// Increment
		Phone.command("Program");
		Phone.press('5');
		assertEquals('5', keys.funcKeyCode[ProgKeys.INCREMENT]);
		assertEquals('5', keys.funcKeyCode[ProgKeys.LOCK_WORKING]);
		for (int i = 0; i < 15; i++)
			Phone.press(Phone.UP);
		Phone.command("Select");
	}

	@Test
	public void menuKeepsItsOwnKeyAndEachRowOnlyOffersItsCommands() throws Exception {
		Phone.start();
		ProgKeys keys = SudokuME.programmedKeyCodes;
		Phone.newTab(3);
		for (int i = 0; i < 5; i++)	// to Menu
			Phone.press(Phone.DOWN);
		for (int i = 0; i < 2; i++) {	// the second time with the key it has
			Phone.command("Program");
			Phone.press('*');
		}
		assertEquals('*', keys.funcKeyCode[ProgKeys.MENU]);
		// The Menu row offers no Clear, so the menu cannot lose its key, and neither does the
		// Auto-Blank row above it.
		assertNull(Phone.offered("Clear"));
		Phone.press(Phone.UP);	// Auto-Blank Working
		assertNull(Phone.offered("Clear"));
		Phone.press(Phone.DOWN);
		for (int i = 0; i < 7; i++) {	// Shift to Undo become command soft keys
			Phone.press(Phone.DOWN);
			Phone.command("Command");
		}
		// 5 + 7 rows down, so twelve UP presses reach the first row.
		for (int i = 0; i < 12; i++)
			Phone.press(Phone.UP);
		Phone.command("Select");
		assertEquals(Command.ITEM, keys.funcKeyCommand[ProgKeys.UNDO].getCommandType());	// the last type

		Phone.newTab(3);	// a pause while the keys screen shows
		Phone.host().pauseApp();
		Phone.host().startApp();
		// After a pause and resume, the app shows the selection screen again instead of the keys
		// screen.
		assertTrue(Phone.current() instanceof GameSelection);
	}

	@Test
	public void loadKeysBringsBackTheSavedKeys() throws Exception {
		Phone.start();
		ProgKeys keys = SudokuME.programmedKeyCodes;
		// Tab 5 is opened before any change, and tab 4 later brings back the keys as they were
		// then.
		Phone.newTab(5);
		Phone.newTab(3);
		Phone.press(Phone.DOWN, Phone.DOWN);	// Auto-Calc Working
		Phone.command("Yes");
		for (int i = 0; i < 12; i++)	// to Lock Cell
			Phone.press(Phone.DOWN);
		Phone.command("Program");
		Phone.press('5');
		// 2 + 12 rows down, so fourteen UP presses reach the first row.
		for (int i = 0; i < 14; i++)
			Phone.press(Phone.UP);
		Phone.command("Select");
		assertTrue(keys.autoWorking);
		Phone.newTab(4);
		// Loading undoes both changes: Auto-Calc is off again and Lock Cell is back on '7'.
		assertFalse(keys.autoWorking);
		assertEquals('7', keys.funcKeyCode[ProgKeys.LOCK_CELL]);
		assertNotNull(keys.funcKeyCommand[ProgKeys.MENU]);
	}
}
