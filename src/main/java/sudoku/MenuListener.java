package sudoku;

/**
 * Receives the code of the menu entry that the player picked; 0 is Cancel or No.
 */
interface MenuListener {
	void menuSelection(int type);
}
