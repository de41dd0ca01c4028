package sudoku;

/**
 * One saved game in the record store, as listed in the Load tab.
 */
class RecordEntry {
	int recordId;
	/**
	 * The texts that LEFT and RIGHT cycle through: the title, then with the play time, then with
	 * the record's size.
	 */
	String[] display;

	RecordEntry(int recordId, int recordLen, String title, int timer) {
		this.recordId = recordId;
		display = new String[] { title,
				title + " " + timer / 60 + ":" + (timer % 60 < 10 ? "0" : "") + timer % 60,
				title + " " + recordLen + " bytes" };
	}
}
