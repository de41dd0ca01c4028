/*
 * Starting the app shows the selection screen on tab 1, and the "<<<" command moves it to tab 0.
 */
package sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheNewTabAndPrevMovesToLoad() throws Exception {
		Phone.start();
		assertTrue(Phone.current() instanceof GameSelection);
		assertEquals(1, Phone.field(Phone.current(), "tab"));
		Phone.command("<<<");
		assertEquals(0, Phone.field(Phone.current(), "tab"));
	}
}
