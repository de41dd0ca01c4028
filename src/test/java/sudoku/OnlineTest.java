/*
 * Tests the Online tab against a local HTTP server that serves the stub catalogue and bundles from
 * stubs/online. Each test starts the MIDlet, points SudokuME.catalogueAddr at the server with
 * serve, switches to the tab with the >>> command, and then waits on the selection screen's state
 * field, since downloads finish in their own time. The tab's list is read from the
 * downloadSelector's model by reflection, and the server is stopped after each test.
 */
package sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class OnlineTest {
	/**
	 * Values of the selection screen's state field that the tests wait for.
	 */
	private static final int UNLOADED = 0, LOADED_CAT = 2, LOADED_BUN = 4;
	private static final File STUBS = new File("stubs/online");
	private HttpServer server;
	/**
	 * Counted on the server's threads and read by the test thread, hence volatile.
	 */
	private volatile int requests;

	// Serves the files of dir on a free loopback port and points the game at its catalogue
	private void serve(final File dir) throws Exception {
		// Port 0 lets the system pick a free port, read back below for the address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			requests++;
			File f = new File(dir, ex.getRequestURI().getPath());
			// A missing file is answered 404 with no body, which the game shows as "404 Not
			// Found".
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Set after start so the port is known; the game reads this address when it loads the
		// catalogue.
		SudokuME.catalogueAddr = "http://127.0.0.1:" + server.getAddress().getPort() + "/catalogue.txt";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static SelectorModel online() throws Exception {
		// The list the tab shows at this moment.
		return (SelectorModel) Phone.field(Phone.field(Phone.current(), "downloadSelector"), "model");
	}

	private static List<String> items() throws Exception {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < online().length(); i++)
			items.add(online().itemAt(i));
		return items;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++)
			Thread.sleep(20);
		// Polls up to 500 times 20 ms, 10 s; the last check is asserted so that a timeout fails
		// the test.
		assertTrue(condition.call());
	}

	private static void waitForState(final int state) throws Exception {
		waitFor(() -> Phone.field(Phone.current(), "state").equals(state));
	}

	// Checks that the game started is the bundle's game of that title, its clues locked
	private static void assertStarted(String bundle, String title) throws Exception {
		String cells = null;
		for (String line : Files.readAllLines(new File(STUBS, bundle).toPath()))
			if (line.startsWith(title + "="))
				cells = line.substring(title.length() + 1);
		GameData g = Phone.game();
		int size = g.gridSz;
		assertEquals(title, g.title);
		assertEquals(cells.length(), size * size);
		for (int i = 0; i < size * size; i++) {
			// Parsed in base 13 as loadBundle does, so A, B and C read 10, 11 and 12; each nonzero
			// clue must be locked and each empty cell unlocked.
			assertEquals(Character.digit(cells.charAt(i), 13), g.grid[i % size][i / size]);
			assertEquals(g.grid[i % size][i / size] > 0, g.locked[i % size][i / size]);
		}
	}

	@Test
	public void catalogueListsTheRootAndFoldersOpenAndClose() throws Exception {
		Phone.start();
		serve(STUBS);
		Phone.command(">>>");
		waitForState(LOADED_CAT);
		assertEquals("[Classic/, Big grids/, Mixed pack]", items().toString());
		// FIRE on a folder lists its children in catalogue order, folders ending with a slash.
		Phone.press(Phone.FIRE);
		assertEquals("[Starter pack, Harder/]", items().toString());
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals("[Evening pack]", items().toString());
		// GAME_A goes up to the parent folder.
		Phone.press(Phone.GAME_A);
		assertEquals("[Starter pack, Harder/]", items().toString());
		Phone.press(Phone.GAME_A);
		assertEquals("[Classic/, Big grids/, Mixed pack]", items().toString());
	}

	@Test
	public void bundlesListTheirGamesWhichStart() throws Exception {
		Phone.start();
		serve(STUBS);
		Phone.command(">>>");
		waitForState(LOADED_CAT);
		Phone.press(Phone.FIRE, Phone.FIRE);	// Classic, Starter pack
		waitForState(LOADED_BUN);
		assertEquals("[Starter 1, Starter 2]", items().toString());
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertStarted("starter.txt", "Starter 2");

		Phone.exitWithoutSaving();
		// Back on the tab, it still shows the folder left open before the game.
		Phone.command(">>>");
		Phone.press(Phone.GAME_A);
		assertEquals("[Starter pack, Harder/]", items().toString());
		Phone.press(Phone.GAME_A, Phone.DOWN, Phone.FIRE);	// Big grids
		Phone.press(Phone.FIRE);
		waitForState(LOADED_BUN);
		Phone.press(Phone.FIRE);
		assertStarted("big.txt", "Big 1");
		// The copy keeps the game's grid untouched; the test expects solve to return 1 for this
		// 12x12 game.
		assertEquals(1, Phone.game().solve(Arrays.stream(Phone.game().grid).map(byte[]::clone).toArray(byte[][]::new)));
	}

	@Test
	public void missingBundleAndMissingServerShowTheirErrors() throws Exception {
		Path copy = Files.createTempDirectory("online");
		// The copy lacks evening.txt, so only that bundle's download fails.
		for (File f : STUBS.listFiles())
			if (!f.getName().equals("evening.txt"))
				Files.copy(f.toPath(), copy.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
		Phone.start();
		serve(copy.toFile());
		Phone.command(">>>");
		waitForState(LOADED_CAT);
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);	// Classic, Harder, Evening pack
		waitForState(LOADED_BUN);
		assertEquals("Bundle not loaded: 404 Not Found", online().loadingErrorMessage());
		((GameSelection) Phone.current()).keyPressed(Phone.FIRE);	// straight, so that a throw shows
		assertTrue(Phone.current() instanceof GameSelection);
		Phone.press(Phone.GAME_A);
		// GAME_A from the failed bundle returns to its folder with the catalogue still loaded.
		assertEquals(LOADED_CAT, Phone.field(Phone.current(), "state"));
		assertEquals("[Evening pack]", items().toString());

		server.stop(0);
		// The address is kept and put back around the pause and restart, so the next load goes to
		// the stopped server's port.
		String addr = SudokuME.catalogueAddr;
		Phone.host().pauseApp();
		Phone.host().startApp();
		SudokuME.catalogueAddr = addr;
		Phone.command(">>>");
		waitFor(() -> online().loadingErrorMessage() != null);
		// The message carries the text of the refused connection's exception.
		assertEquals("Catalogue not loaded: Connection refused", online().loadingErrorMessage());
		serve(new File("no such folder"));	// a server again, but the tab shows its error on
		requests = 0;
		Thread.sleep(500);
		// No request in 500 ms: the tab keeps its error and does not retry on its own.
		assertEquals(0, requests);
		Phone.command("<<<");
		Phone.command(">>>");	// until it is chosen again
		// Leaving and reopening the tab loads again, from the new server's address, which has no
		// catalogue.
		waitForState(UNLOADED);
		assertEquals("Catalogue not loaded: 404 Not Found", online().loadingErrorMessage());
		Thread.sleep(500);
		// The catalogue was asked for exactly once.
		assertEquals(1, requests);
	}
}
