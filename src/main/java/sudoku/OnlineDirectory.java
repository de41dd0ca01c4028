package sudoku;

import java.util.Vector;

/**
 * A folder of the online catalogue. The catalogue is plain text, one bundle a line:
 * Folder/Sub folder/Bundle name=bundle file, the file taken relative to the catalogue's address.
 */
class OnlineDirectory {
	OnlineDirectory parent;		// null at the root
	Object[] array = new Object[0];	// sub folders and bundles, in catalogue order
	Vector catalogue;		// the catalogue's lines, once it has loaded
	private String name;

	/**
	 * The text shown for child index: a folder ends with a slash
	 */
	String toString(int index) {
		if (array[index] instanceof OnlineDirectory)
			return ((OnlineDirectory) array[index]).name + "/";
		return ((OnlineEntry) array[index]).name;
	}

	/**
	 * Downloads the catalogue from SudokuME.catalogueAddr and builds its folders and bundles
	 * under this folder, which then is the root shown in the Online tab.
	 */
	void loadCatalogueAndParents() {
		String addr = SudokuME.catalogueAddr;
		try {
			Vector lines = OnlineEntry.download(addr, null);
			String base = addr.substring(0, addr.lastIndexOf('/') + 1);	// bundle files are relative to it
			for (int l = 0; l < lines.size(); l++) {
				String[] line = (String[]) lines.elementAt(l);
				OnlineDirectory dir = this;
				int from = 0;
				for (int slash; (slash = line[0].indexOf('/', from)) >= 0; from = slash + 1)
					dir = dir._folder(line[0].substring(from, slash));
				dir._add(new OnlineEntry(line[0].substring(from), base + line[1]));
			}
			catalogue = lines;
			OnlineEntry.catalogueLoadError = null;
			SudokuME.selectedOnlineCatalogueDir = this;
		} catch (Exception e) {
			if (SudokuME.debug) e.printStackTrace();
			OnlineEntry.catalogueLoadError = "Catalogue not loaded: " + e.getMessage();
		}
	}

	// The sub folder of that name, added if there is none yet
	private OnlineDirectory _folder(String name) {
		for (int i = 0; i < array.length; i++)
			if (array[i] instanceof OnlineDirectory && ((OnlineDirectory) array[i]).name.equals(name))
				return (OnlineDirectory) array[i];
		OnlineDirectory dir = new OnlineDirectory();
		dir.name = name;
		dir.parent = this;
		_add(dir);
		return dir;
	}

	private void _add(Object child) {
		Object[] grown = new Object[array.length + 1];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[array.length] = child;
		array = grown;
	}
}
