package sudoku;

import javax.microedition.lcdui.Canvas;

/**
 * User help about keys and marks a few properties like which available keys may be pressed. 
 */
public class KeyHelper {
	public boolean softKeyUsed[] = { false, false, false }; 
	public int softKeyFunc[] = { 0, 0, 0 };
	public int softKeyFuncShifted[] = { -1, -1, -1 };	// -1: none yet
	public boolean useNumKeys = true, useNumKeysShifted = true, hasCommands = false;
	
	KeyHelper(final int gridSize) {
		for (int i = 0; i < ProgKeys.LEFT_SOFT; i++) {
			if (SudokuME.programmedKeyCodes.funcKeyCommand[i] != null)
				hasCommands = true;
			for (int j = 0; j < softKeyUsed.length; j++) {
				// soft key codes are stored after the 12 function key codes
				if (SudokuME.programmedKeyCodes.funcKeyCode[i] 
				                                == SudokuME.programmedKeyCodes.funcKeyCode[ProgKeys.LEFT_SOFT+j]) {
					softKeyUsed[j] = true;
					if (SudokuME.programmedKeyCodes.funcKeyShifted[i]) {
						softKeyFuncShifted[j] = i;
					}
					else {
						softKeyFunc[j] = i;
						if (softKeyFuncShifted[j] == -1)
							softKeyFuncShifted[j] = i;
					}
				}
				int keyCode = SudokuME.programmedKeyCodes.funcKeyCode[i];
				if ((keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) 
						|| (gridSize > 9 
							&& (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_POUND))) {
					if (SudokuME.programmedKeyCodes.funcKeyShifted[i]) {
						useNumKeysShifted = false;
					}
					else {
						useNumKeys = false;
					}
				}
			}
		}
	}
}
