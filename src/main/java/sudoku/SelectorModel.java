package sudoku;

/**
 * The items a Selector shows, and the state of their download where they come from the net.
 */
interface SelectorModel {
	String itemAt(int index);

	int length();

	/**
	 * The bytes still to come while a download is under way, else 0.
	 */
	int loaded();

	/**
	 * The message to show instead of the items, or null.
	 */
	String loadingErrorMessage();
}
