/*
 * Shows a three-tab game chooser: saved games, new-game options and an online catalogue. Each tab
 * has a Selector that pairs a model (what to list) with a listener (what a key does). The
 * prev/next commands switch the active tab. Keys go to the active tab's selector, and paint draws
 * the tab headers plus that selector. The online tab loads the catalogue, then a chosen bundle, on
 * background threads that update state and the static SudokuME fields the models read. Every
 * chosen game ends up in GameSelectionListener.gameSelected.
 */
package sudoku;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class GameSelection extends Canvas implements CommandListener {
	private Display display;
	private GameSelectionListener listener;
	/**
	 * Active tab, 0 to 2; it decides which selector paint draws and which one keyPressed feeds.
	 */
	private int tab = 0;
	/**
	 * Index into each saved record's display array, cycled through 0, 1 and 2 by LEFT/RIGHT on the
	 * Load tab.
	 */
	private int saveRecDisplay = 0;
	private Selector loadSelector, newSelector;
	Selector downloadSelector;
	private Command prevCommand, nextCommand;
	
	private RecordEntry[] recordCatalogue;

	/**
	 * Holds one of the five loading constants; it is written both by the UI thread and by the
	 * loader threads.
	 */
	int state;
	private boolean destroyed = false;
	
	private static final int TOPLEFT = Graphics.LEFT | Graphics.TOP;
	private static final int CENTERED = Graphics.HCENTER | Graphics.TOP;
	private static final int TABS = 3;
	private static final int LOAD_TAB = 0;
	private static final int NEW_TAB = 1;
	private static final int DOWNLOAD_TAB = 2;
	private static final int UNLOADED = 0;
	private static final int LOADING_CAT = 1;
	private static final int LOADED_CAT = 2;
	private static final int LOADING_BUN = 3;
	private static final int LOADED_BUN = 4;
	
	
	GameSelection(Display d, GameSelectionListener listener) {
		this.display = d;
		this.listener = listener;

		recordCatalogue = GameData.catalogue();
		// With no saved records the screen opens on the New tab instead of an empty Load tab.
		if (recordCatalogue.length <= 0) {
			tab = NEW_TAB;
		}
		else {
			tab = LOAD_TAB;
		}
		// Starting state comes from the static SudokuME fields, so a new screen resumes online
		// browsing: a catalogue with no chosen bundle gives LOADED_CAT.
		if (SudokuME.onlineCatalogue == null)
			state = UNLOADED;
		else if (SudokuME.selectedBundle == null)
			state = LOADED_CAT;
		else
			state = LOADED_BUN;
		
		// space reserved above the selectors for the tab headers
		int minY  = 24;
		// Each selector spans the width less one pixel per side, and the height below the headers.
		loadSelector = new Selector(new LoadSelectorListener(), this, 1, minY, getWidth()-2, getHeight()-minY);
		loadSelector.setModel(new LoadSelectorModel());
		
		newSelector = new Selector(new NewSelectorListener(), this, 1, minY, getWidth()-2, getHeight()-minY);
		newSelector.setModel(new NewSelectorModel());
		
		downloadSelector = new Selector(new DownloadSelectorListener(), this, 1, minY, getWidth()-2, getHeight()-minY);
		switch (state) {
		case LOADED_CAT: 	downloadSelector.setModel(new DownloadSelectorModelCat()); break;
		case LOADED_BUN: 	downloadSelector.setModel(new DownloadSelectorModelBun()); break;
		// An UNLOADED screen starts with no model; paint sets the catalogue model when the
		// download begins.
		default: 			downloadSelector.setModel(null);
		}
		
		prevCommand = new Command("<<<", Command.BACK, 1);
		nextCommand = new Command(">>>", Command.OK, 1);
		addCommand(prevCommand);
		addCommand(nextCommand);
		setCommandListener(this);
		display.setCurrent(this);
	}
	
	/**
	 * Drops the selectors and the catalogue, after which paint does nothing.
	 */
	void destroy() {
		loadSelector = null;
		newSelector = null;
		downloadSelector = null;
		recordCatalogue = null;
		destroyed = true;
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint(Graphics g) {
		// A loader thread may still call repaint after destroy, so painting must stop here.
		if (destroyed)
			return;
		int w = getWidth(), h = getHeight();
				
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, w, h);
		
		_drawTab(g, "Load", LOAD_TAB, TABS, (tab == LOAD_TAB));
		_drawTab(g, "New", NEW_TAB, TABS, (tab == NEW_TAB));
		_drawTab(g, "Online", DOWNLOAD_TAB, TABS, (tab == DOWNLOAD_TAB));
		
		// On the Load tab with no saved records, only the headers are painted.
		if (tab == LOAD_TAB && recordCatalogue != null && recordCatalogue.length > 0) {
			loadSelector.paint(g);
		}
		else if (tab == NEW_TAB) {
			newSelector.paint(g);
		}
		else if (tab == DOWNLOAD_TAB) {
			// The state check and change are made under the canvas lock, so repeated paints start
			// only one catalogue thread per UNLOADED period.
			synchronized(this) {
				// after a failed load the error shows until the tab is chosen again
				if (state == UNLOADED && OnlineEntry.catalogueLoadError == null) {
					state = LOADING_CAT;
					downloadSelector.setModel(new DownloadSelectorModelCat());
					new Thread() {
						public void run() {
							SudokuME.onlineCatalogue = new OnlineCatalogue();
							SudokuME.onlineCatalogue.loadCatalogueAndParents();
							// A null catalogue means loading failed; resetting to UNLOADED lets a
							// later paint retry once the error is cleared.
							if (SudokuME.onlineCatalogue.catalogue == null) {
								SudokuME.onlineCatalogue = null;	// a new selection screen loads again
								state = UNLOADED;
							}
							else
								state = LOADED_CAT; // darf nicht LOADED_BUN sein
							repaint();
						}
					}.start();
				}
			}
			downloadSelector.paint(g);
		}
	}
	
	/**
	 * draw a tab header, highlighted if it is the active tab
	 */
	private void _drawTab(final Graphics g, final String title, int pos, final int tabs, final boolean active) {
		// Example: with width 240 and 3 tabs, w is 80, so tab 1 is shifted to x 80. Its outline
		// runs from (0,h) up to (5,0), across to (75,0) and down to (80,h).
		int fontHeight = Font.getDefaultFont().getHeight();
		int w = getWidth()/tabs;
		int h = fontHeight+4;
		int inspos = 5;
		pos *= w;
		g.translate(pos, 2);
		if (active) {
			g.setColor(0xCC, 0xCC, 0xFF);
			g.fillRect(inspos, 2, w-2*inspos+1, fontHeight+1);
		}
		g.setColor(0, 0, 0);
		g.drawLine(0, h, inspos, 0);
		g.drawLine(inspos, 0, w-inspos, 0);
		g.drawLine(w-inspos, 0, w, h);
		// An inactive tab gets a closing bottom line and a grey title; the active one stays open
		// below, on a blue fill.
		if (!active) {
			g.drawLine(0, h, w, h);
			g.setColor(0xAA, 0xAA, 0xAA);
		}
		g.drawString(title, w/2, 2, CENTERED);
		// getTranslateX now includes pos, so subtracting it puts x back to 0, and -2 undoes the
		// vertical shift.
		g.translate(-g.getTranslateX(), -2);
	}
	
	/**
	 * Pass the key event to the selector of the current tab.
	 */
	public void keyPressed(int key) {
		// Keys reach only the active tab's selector, and every key causes a repaint.
		switch (tab) {
		case LOAD_TAB: loadSelector.keyPressed(key); break;
		case NEW_TAB: newSelector.keyPressed(key); break;
		case DOWNLOAD_TAB: downloadSelector.keyPressed(key); break;
		}
		
		repaint();
	}

	public void keyRepeated(int key) {
		// On repeat only navigation and FIRE are passed on, so holding a key scrolls but other
		// keys act once.
		switch (getGameAction(key)) {
		case Canvas.UP:
		case Canvas.DOWN:
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.FIRE: keyPressed(key); break;
		}
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == prevCommand) {
			// Wraps around: from tab 0, (0-1+3)%3 gives 2.
			tab = (tab-1+TABS) % TABS;
		}
		else if (c == nextCommand) {
			tab = (tab+1+TABS) % TABS;
		}
		// Any command clears the catalogue error, so a failed online load is retried when the
		// Online tab is next painted.
		OnlineEntry.catalogueLoadError = null;
		repaint();
	}
	
	private class LoadSelectorListener implements SelectorListener, MenuListener {
		private int selIndex = -1;
		
		public void itemSelected(int index, int key) {
			switch (getGameAction(key)) {
			// Wraps within 0 to 2: from 2, (2+3+1)%3 gives 0; from 0, (0+3-1)%3 gives 2.
			case Canvas.RIGHT: saveRecDisplay = (saveRecDisplay + 3 + 1) % 3; break;
			case Canvas.FIRE: listener.gameSelected(GameData.load(recordCatalogue[index])); break;
			case Canvas.LEFT: saveRecDisplay = (saveRecDisplay + 3 - 1) % 3; break;
			case Canvas.GAME_A: 
				// The row is kept because menuSelection receives only the command code; of the
				// menu entries, only "Yes delete" carries 100.
				selIndex = index;
				final String subMenus[][] = {{"", "", "Yes delete", "", "", "No, don't delete"}};
				final int commands[][] = {{0, 0, 100, 0, 0, 0}};
				new Menu(display, this, subMenus, commands, -1, -1);
				break;
			}
		}

		public void menuSelection(int key) {
			if (key == 100) {
				boolean deleted = GameData.delete(recordCatalogue[selIndex]);
				// The catalogue is re-read and the selection reset to 0, so the index cannot point
				// past the shortened list.
				recordCatalogue = GameData.catalogue();
				loadSelector.index = 0;
				Alert a;
				if (deleted) {
					a = new Alert("Delete Game", "Record has been deleted.", null, AlertType.CONFIRMATION);
				}
				else {
					a = new Alert("Delete Game", "FAILED: "+GameData.lastErrorMessage, null, AlertType.ERROR);
					// A failure alert stays until dismissed; afterwards the display returns to
					// this canvas.
					a.setTimeout(Alert.FOREVER);
				}
				display.setCurrent(a, GameSelection.this);
			}
		}
	}
	
	private class LoadSelectorModel implements SelectorModel {
		public String itemAt(int index) {
			// Shows the text variant picked by saveRecDisplay.
			return recordCatalogue[index].display[saveRecDisplay]; 
		}
		
		public int length() {
			return recordCatalogue.length;
		}

		/**
		 * Local lists are never loading, so there is no progress count and no error.
		 */
		public int loaded() {
			return 0;
		}
		
		public String loadingErrorMessage() {
			return null;
		}
	}

	private class NewSelectorListener implements SelectorListener {
		public void itemSelected(int index, int key) {
			if (getGameAction(key) == Canvas.FIRE) {
				// Index 0 gives a 9x9 grid, 1 gives 12x12, 2 loads the bundled test game and 3 to
				// 5 handle key setup; index 5 falls to saveKeys.
				if (index < 2) {
					int gridSize = 0;
					switch (index) {
					case 1 : gridSize = 12; break;
					default : gridSize = 9;
					}
					listener.gameSelected(new GameData(gridSize));
				}
				else if (index == 2) {
					listener.gameSelected(GameData.load("/game1.bin"));
				}
				else if (index == 3) {
					SudokuME.programmedKeyCodes.loadCanvas(display, GameSelection.this);
				}
				else if (index == 4) {
					SudokuME.programmedKeyCodes.loadKeys();
				}
				else {
					SudokuME.programmedKeyCodes.saveKeys();
				}
			}
		}
	}
	
	private class NewSelectorModel implements SelectorModel {
		/**
		 * The order must match the index branches in NewSelectorListener.
		 */
		private String OPTIONS[] = {"9x9 grid", "12x12 grid", "Test game", "Set Keys", "Load Keys", "Save Keys"};
		
		public String itemAt(int index) {
			return OPTIONS[index];
		}

		public int length() {
			return OPTIONS.length;
		}
		
		public int loaded() {
			return 0;
		}
		
		public String loadingErrorMessage() {
			return null;
		}
	}
	
	class DownloadSelectorListener implements SelectorListener {
		private DownloadSelectorListener() {}

		public void itemSelected(final int index, int key) {
			// GAME_A works as "back": in the catalogue it climbs to the parent directory, unless
			// already at the top. In a bundle it drops the bundle and returns to the catalogue.
			if (getGameAction(key) == Canvas.GAME_A) {
				if (state == LOADED_CAT) {
					if (SudokuME.selectedOnlineCatalogueDir.parent != null) {
						SudokuME.selectedOnlineCatalogueDir = SudokuME.selectedOnlineCatalogueDir.parent;
						downloadSelector.reset();
					}
				}
				else if (state == LOADED_BUN){
					SudokuME.selectedBundle = null;
					downloadSelector.setModel(new DownloadSelectorModelCat()); // Reset
					state = LOADED_CAT;
				}
				GameSelection.this.repaint();
			}
			
			switch (getGameAction(key)) {
			case Canvas.FIRE:
				if (state == LOADED_CAT) {
					// FIRE on a directory descends into it; FIRE on an entry starts downloading
					// that bundle.
					Object sel = SudokuME.selectedOnlineCatalogueDir.array[index]; 
					if (sel instanceof OnlineDirectory) {
						SudokuME.selectedOnlineCatalogueDir = (OnlineDirectory) sel;
						downloadSelector.reset();
						repaint();
					}
					else if (sel instanceof OnlineEntry) {
						synchronized(this) {
							// State is LOADING_BUN, and the bundle model is set, before the thread
							// starts, so the tab shows the bundle's progress while it downloads.
							if (state != LOADING_BUN) {
								state = LOADING_BUN;
								SudokuME.selectedBundle = (OnlineEntry) SudokuME.selectedOnlineCatalogueDir.array[index];
								downloadSelector.setModel(new DownloadSelectorModelBun()); // Reset
								new Thread() {
									public void run() {
										SudokuME.selectedBundle.loadBundle();
										// also on failure: the tab shows the bundle's error and GAME_A goes back
										state = LOADED_BUN; // never LOADED_CAT
										repaint();
									}
								}.start();
							}
						}
 					}
				}
				else if (state == LOADED_BUN && SudokuME.selectedBundle.bundleLoadError == null) {
					// The grid size is the downloaded grid's row count; for example, 12 rows make
					// a 12x12 game.
					byte[][] gameToDownload = SudokuME.selectedBundle.gameGrids[index];
					String gameName = SudokuME.selectedBundle.gameTitles[index]; 
					listener.gameSelected(new GameData(gameToDownload.length, gameToDownload, gameName));
				}
				break;
			}
		}
	}
	
	private class DownloadSelectorModelCat implements SelectorModel {
		public String itemAt(int index) {
			// The directory may be unset while the catalogue loads, so an empty list is reported.
			return (SudokuME.selectedOnlineCatalogueDir == null ? null : SudokuME.selectedOnlineCatalogueDir.toString(index));
		}

		public int length() {
			return (SudokuME.selectedOnlineCatalogueDir == null ? 0 : SudokuME.selectedOnlineCatalogueDir.array.length);
		}
		
		public int loaded() {
			return OnlineEntry.catalogueLoadToGo;
		}
		
		public String loadingErrorMessage() {
			return OnlineEntry.catalogueLoadError;
		}
	}
	
	private class DownloadSelectorModelBun implements SelectorModel {
		public String itemAt(int index) {
			// Titles and grids stay null until the bundle arrives, so the list is empty meanwhile.
			return (SudokuME.selectedBundle.gameTitles == null ? null : SudokuME.selectedBundle.gameTitles[index]);
		}

		public int length() {
			return (SudokuME.selectedBundle.gameGrids == null? 0 : SudokuME.selectedBundle.gameGrids.length);
		}
		
		public int loaded() {
			return SudokuME.selectedBundle.bundleLoadToGo;
		}
		
		public String loadingErrorMessage() {
			return SudokuME.selectedBundle.bundleLoadError;
		}
	}
}
