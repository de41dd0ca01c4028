package sudoku;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One bundle of games in the online catalogue. A bundle is plain text, one game a line:
 * Title=cells, the cells row by row, 0 for empty, 1 to 9, and A B C for 10 11 12; 81 cells make
 * a 9x9 game, 144 a 12x12 one.
 */
class OnlineEntry {
	// State of the catalogue's download, shown in the Online tab
	static int catalogueLoadToGo;
	static String catalogueLoadError;

	String name;
	private String addr;
	String[] gameTitles;
	byte[][][] gameGrids;	// [game][x][y], as GameData indexes grids
	int bundleLoadToGo;
	String bundleLoadError;

	OnlineEntry(String name, String addr) {
		this.name = name;
		this.addr = addr;
	}

	static void reset() {
		catalogueLoadToGo = 0;
		catalogueLoadError = null;
	}

	void loadBundle() {
		bundleLoadError = null;
		try {
			Vector lines = download(addr, this);
			String[] titles = new String[lines.size()];
			byte[][][] grids = new byte[titles.length][][];
			for (int game = 0; game < titles.length; game++) {
				String[] line = (String[]) lines.elementAt(game);
				titles[game] = line[0];
				int size = (line[1].length() == 144) ? 12 : 9;
				if (line[1].length() != size * size)
					throw new IOException("bad game " + line[0]);
				grids[game] = new byte[size][size];
				for (int i = 0; i < size * size; i++) {
					int value = Character.digit(line[1].charAt(i), 13);
					if (value < 0 || value > size)
						throw new IOException("bad game " + line[0]);
					grids[game][i % size][i / size] = (byte) value;
				}
			}
			gameTitles = titles;
			gameGrids = grids;
		} catch (Exception e) {
			if (SudokuME.debug) e.printStackTrace();
			bundleLoadError = "Bundle not loaded: " + e.getMessage();
		}
	}

	/**
	 * Downloads the text at addr and returns its lines of the form name=value, each as a pair of
	 * strings. While it reads, the bytes still to come are kept in the bundle's bundleLoadToGo, or
	 * in catalogueLoadToGo when bundle is null: -1 while their number is not known.
	 */
	static Vector download(String addr, OnlineEntry bundle) throws IOException {
		HttpConnection c = null;
		InputStream in = null;
		try {
			_setToGo(bundle, -1);
			c = (HttpConnection) Connector.open(addr);
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException(c.getResponseCode() + " " + c.getResponseMessage());
			int toGo = (int) c.getLength();
			in = c.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
				if (toGo > 0)
					_setToGo(bundle, toGo -= n);
			}
			Vector pairs = new Vector();
			String text = new String(out.toByteArray(), "UTF-8");
			for (int start = 0, end; start < text.length(); start = end + 1) {
				end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				String line = text.substring(start, end).trim();
				int eq = line.indexOf('=');
				if (eq > 0)
					pairs.addElement(new String[] { line.substring(0, eq), line.substring(eq + 1) });
			}
			return pairs;
		} finally {
			_setToGo(bundle, 0);
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	private static void _setToGo(OnlineEntry bundle, int toGo) {
		if (bundle == null)
			catalogueLoadToGo = toGo;
		else
			bundle.bundleLoadToGo = toGo;
	}
}
