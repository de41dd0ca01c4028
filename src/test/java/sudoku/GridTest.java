/*
 * Drives the game through the emulated phone, one test per feature: each test starts a fresh
 * MIDlet with Phone.start, picks a game from the New tab, then presses keys and menu entries and
 * checks the GameData fields and screens that result. Cells are read as grid[x][y], x the column,
 * so index i of a row-by-row string is the cell (i % 9, i / 9). The helpers take the cursor to
 * start at (0, 0) and the menu to open from the grid screen.
 */
package sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;

public class GridTest {
	// The solution of /game1.bin, row by row
	private static final String SOLUTION =
			"378124695146935782295687341987413256413256879562879413739542168854361927621798534";

	private static int solution(int x, int y) {
		// The digit for column x of row y, e.g. (0, 1) reads index 9.
		return SOLUTION.charAt(y * 9 + x) - '0';
	}

	private static Object grid(String field) throws Exception {
		// Reads a private field of the current screen by reflection, so cursor and display state
		// with no accessor can be checked.
		return Phone.field(Phone.current(), field);
	}

	// Moves the cursor from (0, 0) to the first cell of row y whose emptiness is as asked
	private static int moveToCell(GameData g, int y, boolean empty) {
		int x = 0;
		// No bound is kept: a row with no cell of the asked kind runs x past the grid and throws.
		while ((g.grid[x][y] == 0) != empty)
			x++;
		for (int i = 0; i < x; i++)
			Phone.press(Phone.RIGHT);
		for (int i = 0; i < y; i++)
			Phone.press(Phone.DOWN);
		return x;
	}

	// Opens the menu and picks the entries; returns the alert's title and text, if one shows
	private static String menu(String... entries) throws Exception {
		Phone.command("Menu");
		Phone.choose(entries);
		// Only an alert counts as a result; an entry that opens another screen returns null and
		// leaves that screen current.
		if (!(Phone.current() instanceof Alert))
			return null;
		Alert a = (Alert) Phone.current();
		// The alert is dismissed first, so the next step starts from the screen under it.
		Phone.command("OK");
		return a.getTitle() + ": " + a.getString();
	}

	@Test
	public void defaultKeysPlayTheGrid() throws Exception {
		Phone.start();
		Phone.newTab(0);
		GameData g = Phone.game();
		Phone.press('5');
		assertEquals(5, g.grid[0][0]);
		Phone.press('5');
		assertEquals(0, g.grid[0][0]);
		// Pressing 7 while 5 is still held locks the cell, so the lone 1 after it leaves the 5.
		Phone.press('5', '7');
		assertTrue(g.locked[0][0]);
		Phone.press('1');
		assertEquals(5, g.grid[0][0]);
		Phone.press('7', Phone.FIRE);
		assertFalse(g.locked[0][0]);
		assertEquals(6, g.grid[0][0]);

		Phone.press(Phone.RIGHT, Phone.DOWN);
		assertEquals(1, grid("cursorX"));
		assertEquals(1, grid("cursorY"));
		// Keys 3, 4 and 7 held together write a candidate instead of a value: bit 3 stands for 4,
		// the value-minus-one layout the options test checks, and bit 9 is the bit Recreate sets
		// on each empty cell.
		Phone.press('3', '4', '7');
		assertEquals(false, grid("editGrid"));
		assertEquals((1 << 3) | (1 << 9), g.working[1][1]);
		Phone.press('3', '2', Phone.RIGHT);
		assertEquals(2, g.grid[1][1]);
		// Shift held with 7 takes back the last entry, here the 2.
		Phone.press(Phone.SHIFT, '7');
		assertEquals(0, g.grid[1][1]);
		Phone.down(Phone.SHIFT);
		// Shift with 3 shows the timer only while the 3 is held.
		Phone.down('3');
		assertEquals(true, grid("showTimer"));
		Phone.up('3');
		assertEquals(false, grid("showTimer"));
		Phone.up(Phone.SHIFT);

		Phone.exitWithoutSaving();
		Phone.newTab(1);
		// Game 1 of the New tab takes 12x12 values: *, 0 and # enter 10, 11 and 12 in the first
		// three cells of the top row.
		Phone.press('*', Phone.RIGHT, '0', Phone.RIGHT, '#');
		assertArrayEquals(new byte[] { 10, 11, 12 },
				new byte[] { Phone.game().grid[0][0], Phone.game().grid[1][0], Phone.game().grid[2][0] });
	}

	@Test
	public void aboutShowsHelpPagesAndRetitles() throws Exception {
		Phone.start();
		Phone.newTab(0);
		assertNull(menu("About"));
		Object about = Phone.current();
		assertEquals("AboutDisplay", about.getClass().getSimpleName());
		// Next steps the mode through 1 to 6 and then back to 0, so seven presses make one full
		// turn.
		for (int page = 1; page <= 7; page++) {
			Phone.command("Next");
			assertEquals(page % 7, Phone.field(about, "mode"));
		}
		// GAME_A on the help screen opens a form whose first item is the title; Okay stores it and
		// returns to the same help screen.
		Phone.press(Phone.GAME_A);
		((TextField) ((Form) Phone.current()).get(0)).setString("Evening puzzle");
		Phone.command("Okay");
		assertEquals("Evening puzzle", Phone.game().title);
		assertSame(about, Phone.current());
		Phone.command("Exit");
		assertEquals("GridDisplay", Phone.current().getClass().getSimpleName());
	}

	@Test
	public void optionsToggleTheWorkingDisplay() throws Exception {
		Phone.start();
		Phone.newTab(2);
		GameData g = Phone.game();
		ProgKeys keys = SudokuME.programmedKeyCodes;
		// Each Options entry flips one flag of the programmed keys, shared through
		// SudokuME.programmedKeyCodes.
		menu("Options", "AutoWork");
		assertTrue(keys.autoWorking);
		// the grid now shows the candidates of each empty cell
		for (int i = 0; i < 81; i++)
			if (g.grid[i % 9][i / 9] > 0)
				assertEquals(0, g.working[i % 9][i / 9]);
			else
				assertTrue((g.working[i % 9][i / 9] & (1 << (solution(i % 9, i / 9) - 1))) != 0);
		menu("Options", "InCellWork");
		assertFalse(keys.workingInCell);
		menu("Options", "BlankWork");
		assertFalse(keys.blankWorking);
	}

	@Test
	public void gameMenuUndoesLocksAndTidiesWorking() throws Exception {
		Phone.start();
		Phone.newTab(2);
		GameData g = Phone.game();
		int x = moveToCell(g, 0, true);
		Phone.press('4', Phone.DOWN);
		// Undo removes the 4; the checks below on (x, 0) and row 1 take the cursor to be back on
		// (x, 0) afterwards, so the next 4 lands there and DOWN reaches row 1.
		menu("Game", "Undo");
		assertEquals(0, g.grid[x][0]);

		menu("Game", "Locks", "Unlock all", "Yes");
		for (int i = 0; i < 81; i++)
			assertFalse(g.locked[i % 9][i / 9]);
		// Lock all locks exactly the filled cells, where Unlock all cleared every lock; each asks
		// for a Yes first.
		menu("Game", "Locks", "Lock all", "Yes");
		for (int i = 0; i < 81; i++)
			assertEquals(g.grid[i % 9][i / 9] > 0, g.locked[i % 9][i / 9]);

		// Recreate marks each empty cell, and only those, with bit 9.
		menu("Game", "Working", "Recreate");
		for (int i = 0; i < 81; i++)
			assertEquals(g.grid[i % 9][i / 9] == 0, (g.working[i % 9][i / 9] & (1 << 9)) != 0);
		Phone.press('4', Phone.DOWN);	// an unlocked value on a cell with working
		int clue = 0;
		while (g.grid[clue][1] == 0)
			clue++;
		for (int i = x; i != clue; i = (i + 1) % 9)
			Phone.press(Phone.RIGHT);
		// Working on a locked clue, so that Tidy locked has something to remove.
		Phone.press('3', '4', '3');	// working on a locked clue
		menu("Game", "Working", "Tidy locked");
		assertEquals(0, g.working[clue][1]);
		// Tidy locked leaves (x, 0) alone, as its 4 is not locked; Tidy numbers then clears it,
		// and Tidy all clears the first empty cell of row 2.
		assertTrue(g.working[x][0] != 0);
		menu("Game", "Working", "Tidy numbers");
		assertEquals(0, g.working[x][0]);
		int empty = 0;
		while (g.grid[empty][2] != 0)
			empty++;
		assertTrue(g.working[empty][2] != 0);
		menu("Game", "Working", "Tidy all");
		assertEquals(0, g.working[empty][2]);
	}

	@Test
	public void solverChecksSolvesHintsAndFixes() throws Exception {
		Phone.start();
		Phone.newTab(2);
		GameData g = Phone.game();
		assertEquals("Sorry.: Some cells are empty or wrong", menu("Game", "Solver", "Solved?"));
		assertEquals("Solvable!: This grid has a valid solution", menu("Game", "Solver", "Solvable?"));
		int x = moveToCell(g, 0, true);
		Phone.press('1');	// a clue of row 0 already
		assertEquals("Not Solvable: No solution found for this grid - is there a mistake somewhere?",
				menu("Game", "Solver", "Solvable?"));
		// A deep copy of each column, so the comparison after Solve sees any change it makes.
		byte[][] before = Arrays.stream(g.grid).map(byte[]::clone).toArray(byte[][]::new);
		menu("Game", "Solver", "Solve");
		// Solve leaves a grid with no solution as it was.
		assertArrayEquals(before, g.grid);
		assertEquals("Fixed: Fixed 1 errors in your grid", menu("Game", "Solver", "Fix Errors"));
		// Fix Errors removes the wrong 1 and empties its cell again.
		assertEquals(0, g.grid[x][0]);

		int filled = 0;
		for (int i = 0; i < 81; i++)
			filled += g.grid[i % 9][i / 9] > 0 ? 1 : 0;
		menu("Game", "Solver", "Hint");
		int hinted = 0;
		for (int i = 0; i < 81; i++)
			if (g.grid[i % 9][i / 9] > 0) {
				hinted++;
				assertEquals(solution(i % 9, i / 9), g.grid[i % 9][i / 9]);
			}
		// Hint fills exactly one more cell, and every filled cell agrees with SOLUTION.
		assertEquals(filled + 1, hinted);

		menu("Game", "Solver", "Solve");
		for (int i = 0; i < 81; i++)
			assertEquals(solution(i % 9, i / 9), g.grid[i % 9][i / 9]);
		assertEquals("Congratulations!: Puzzle Completed", menu("Game", "Solver", "Solved?"));

		Phone.exitWithoutSaving();
		Phone.newTab(0);
		// Game 0 of the New tab reports more than 19 solutions.
		assertEquals("Solvable!: This grid has MULTIPLE (>19) valid solution",
				menu("Game", "Solver", "Solvable?"));
	}

	@Test
	public void undoKeyTakesBackOnlyTheUsersEntries() throws Exception {
		Phone.start();
		Phone.newTab(2);
		GameData g = Phone.game();
		int x = moveToCell(g, 0, true);
		byte clue = g.grid[x + 1][0];
		// Precondition: the cell right of the first empty one holds a clue, so the cursor ends on
		// a locked cell.
		assertTrue(clue > 0);	// the cell on its right holds a clue
		Phone.press('4', Phone.RIGHT);
		Phone.press(Phone.SHIFT, '7');
		assertEquals(0, g.grid[x][0]);
		// The second undo has no entry of the player's left, so the clue stays.
		Phone.press(Phone.SHIFT, '7');
		assertEquals(clue, g.grid[x + 1][0]);
	}

	@Test
	public void exitSavesLeavesOrStays() throws Exception {
		Phone.start();
		Phone.newTab(0);
		menu("Exit", "Cancel");
		assertEquals("GridDisplay", Phone.current().getClass().getSimpleName());
		menu("Exit", "Don't save");
		assertTrue(Phone.current() instanceof GameSelection);
		Phone.host().pauseApp();
		Phone.stop();	// the host ending the MIDlet outside a game, after a pause, saves nothing either
		// Nothing was written, so the record store lists no game.
		assertEquals(0, GameData.catalogue().length);
		Phone.start();
		Phone.newTab(0);
		menu("Exit", "Save");
		assertTrue(Phone.current() instanceof GameSelection);
		assertEquals(1, GameData.catalogue().length);
	}

	@Test
	public void pauseIsLeftOutOfPlayTimeAndDestroySaves() throws Exception {
		Phone.start();
		Phone.newTab(2);
		Phone.host().pauseApp();
		// The 1.5 s spent paused must not count: the timer, in seconds, still reads 0 when saved,
		// where a running clock would read at least 1.
		Thread.sleep(1500);
		Phone.host().startApp();
		assertEquals("GridDisplay", Phone.current().getClass().getSimpleName());
		menu("Save");
		assertEquals(0, Phone.game().timer);
		GameData g = Phone.game();
		int x = moveToCell(g, 0, true);
		Phone.press('4');
		// The unconditional destroy saves the game, with the 4 entered after the last save.
		Phone.stop();
		assertEquals(4, GameData.load(GameData.catalogue()[0]).grid[x][0]);
	}

	@Test
	public void conditionalDestroyAsksWhetherToSave() throws Exception {
		Phone.start();
		Phone.newTab(2);
		GameData g = Phone.game();
		int x = moveToCell(g, 0, true);
		Phone.press('4');
		try {
			// destroyApp(false) must refuse by throwing, leaving a save question on screen.
			Phone.host().destroyApp(false);
			fail("the MIDlet did not stay for the answer");
		} catch (MIDletStateChangeException e) {
		}
		Menu menu = (Menu) Phone.current();
		Phone.press(Phone.DOWN);
		assertEquals("Save before exiting", Phone.selected(menu));
		// Called directly, not through Phone.press, whose settle would wait on an event thread
		// that has ended.
		menu.keyPressed(Phone.FIRE);	// the MIDlet then ends, and its event thread with it
		// Polls up to 250 times 20 ms, 5 s, for the record the save writes.
		for (int i = 0; i < 250 && GameData.catalogue().length == 0; i++)
			Thread.sleep(20);
		assertEquals(4, GameData.load(GameData.catalogue()[0]).grid[x][0]);
	}
}
