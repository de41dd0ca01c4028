package sudoku;

/**
 * Receives the keys pressed on a Selector's highlighted item, other than UP and DOWN.
 */
interface SelectorListener {
	void itemSelected(int index, int key);
}
