package sudoku;

/**
 * Receives the game that the player picked on the game selection screen.
 */
interface GameSelectionListener {
	void gameSelected(GameData g);
}
