package sudoku;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SudokuME extends MIDlet implements MenuListener,GameSelectionListener  {
	private GameData game;			// the currently active game
	public static ProgKeys programmedKeyCodes;	// user customised key actions
	private long timeStarted;		// used in timing the game
	private long timeAway;			//  - also accounts for multitasking breaks
	private long timeAwayStart;
	private int mode=0;			// 0 = main menu, 1 = playing
	private static final int MENU=0,GRID=1;
	private static final int TOPLEFT=Graphics.TOP | Graphics.LEFT;
	private static final int CENTERED=Graphics.HCENTER | Graphics.TOP;
	
	// record store data
	static final byte FORMAT_VERSION=4;
	static final byte SAVE_GAME_RECORD=1;
	static final byte KEYCODE_RECORD=2;
	static final String REC_STORE_NAME="SudokuME";

	// Program state
	public static Display display;
	static boolean debug=false;
	static String catalogueAddr=null;
	static OnlineDirectory onlineCatalogue;
	static OnlineEntry selectedBundle;
	static OnlineDirectory selectedOnlineCatalogueDir;
	
	static boolean hasMIDP2=false;

	public void startApp()
		throws javax.microedition.midlet.MIDletStateChangeException {
		// pauseApp clears display, so it is fetched again on every start.
		display=Display.getDisplay(this);
		programmedKeyCodes=new ProgKeys();
		String profiles=System.getProperty("microedition.profiles");
		// setFullScreenMode is MIDP 2.0 API, so full-screen mode is used only when MIDP-2 appears
		// in the profile list.
		if (profiles.indexOf("MIDP-2")!=-1)
			hasMIDP2=true;
		else	hasMIDP2=false;
		catalogueAddr=getAppProperty("SudokuME-Catalogue-Addr");
		debug="true".equals(getAppProperty("SudokuME-Debug"));
		
		Canvas screen=null;
		// mode survives a pause, so a resume rebuilds the screen for the current mode.
		switch (mode) {
		case MENU:
			screen=new GameSelection(display,this);
			break;
		case GRID:
			screen=new GridDisplay(this);
			break;
		}
		display.setCurrent(screen);
	}
	
	public void pauseApp() {
		if (mode==GRID) pauseTimer();
		// Release the game selection screen
		if (mode==MENU && display!=null && display.getCurrent() instanceof GameSelection)
			((GameSelection)display.getCurrent()).destroy();			
		display=null;
		catalogueAddr=null;
                onlineCatalogue=null;
                selectedBundle=null;
                selectedOnlineCatalogueDir=null;
                OnlineEntry.reset();
	}
	
	public void destroyApp(boolean cond) throws MIDletStateChangeException {
		pauseApp();
		if (!cond && mode==GRID) {
			String[][] texts=new String[1][2];
			texts[0][0]="Discard game";
			texts[0][1]="Save before exiting";
			int codes[][]=new int[1][2];
			codes[0][0]=0;
			codes[0][1]=100;
			// Code 100 is what menuSelection treats as save. The MIDlet stays until an entry is
			// picked, and menuSelection then ends it.
			display=Display.getDisplay(this);
			new Menu(display,this,texts,codes,-1,-1);
			throw new MIDletStateChangeException();
		} else if (mode==GRID) {
			// An unconditional destroy during a game saves it without asking.
			game.timer=(int)(getTimer()/1000);
			game.save();
			game=null;
		}
	}

	// handle user selection of a menu item (only device menu)
	public void menuSelection(int type) {
		if (type==100) {
			game.timer=(int)(getTimer()/1000);
			game.save();
		}
		game=null;
		mode=MENU;	// so that a destroy after this saves nothing
		notifyDestroyed();
	}

	// START/STOP GAME TIME COUNT
	// ==========================
	private synchronized void resetTimer() {
		// Back-dates the start so elapsed time begins at the saved seconds; for example,
		// game.timer 90 puts timeStarted 90000 ms before now.
		timeStarted=System.currentTimeMillis()-game.timer*1000;
		timeAwayStart=timeAway=0;
	}
	private synchronized void startTimer() {
		// Adds the finished pause to the total kept out of play time. A zero start means no pause
		// is open.
		if (timeAwayStart>0) timeAway+=
			(System.currentTimeMillis()-timeAwayStart);
		timeAwayStart=0;
	}
	private synchronized void pauseTimer() {
		// Only the first pause sets the start, so repeated pauses without a restart are not
		// counted twice.
		if (timeAwayStart==0)
			timeAwayStart=System.currentTimeMillis();
	}
	private synchronized long getTimer() {
		long now=System.currentTimeMillis();
		long amount=now-timeStarted;
		long currentPause=0;
		// timeAwayStart is only present if user is multitasking
		if (timeAwayStart>0)
			currentPause=now-timeAwayStart;
		// A pause that is still open is also subtracted, so the clock does not advance while the
		// app is away.
		return (amount-timeAway-currentPause);
	}
	private String getTimerString() {
		int rtn=(int)(getTimer()/1000);
		StringBuffer sb=new StringBuffer("Timer: ");
		// Shows minutes, then zero-padded seconds; 125 s reads "Timer: 2:05".
		sb.append(rtn/60).append(":")
			.append(rtn % 60<10 ? "0" : "")
			.append(rtn % 60);
		return sb.toString();
	}

	public void gameSelected(GameData g) {
		game=g;
		mode=GRID;
		resetTimer();
		display.setCurrent(new GridDisplay(this));
	}

	// *********************
	// * ABOUT DISPLAY
	// *********************
	private static class AboutDisplay extends Canvas implements CommandListener {
		private final String[][] HELP_TEXT={
			{}, // main menu
			{"About Screen",
			 "[A]: Re-title Game",
			},
			{"In-Game (1/2)",
			 "[Navi/Fire]: Move/Select",
			 "[B]: Grid/Working",
			 "[C]: Locked",
			},
			{"In-Game (2/2)",
			 "[D+B]: Show Timer",
			 "[D+C]: Undo",
			},
			{"Tab:Load",
			 "[U/D/Fire]: Move/Select",
			 "[L/R]: Details",
			 "[A]: Delete",
			},
			{"Tab:New",
			 "[U/D/Fire]: Move/Select",
			},
			{"Tab:Online",
			 "[U/D/Fire]: Move/Select",
			 "[A]: Retreat",
			},
		};
		private final String[] HELP_TEXT2={
		};
		
		private Displayable parent;
		private int mode;
		private int fh;
		
		// Form handling
		private TextField titleTF;
		private Command formOkayCommand,formCancelCommand;
		private Command exitCommand,nextCommand;
                
                // Reference for callbacks
                private final SudokuME app;
		
		AboutDisplay(SudokuME app,Displayable p) {
                    this.app=app;
			mode=0;
			exitCommand = new Command("Exit",Command.EXIT,1);
			nextCommand = new Command("Next",Command.OK,1);
			addCommand(exitCommand);
			addCommand(nextCommand);
			setCommandListener(this);
			
			formOkayCommand=new Command("Okay",Command.OK,1);
			formCancelCommand=new Command("Cancel",Command.CANCEL,1);
			
			parent=p;
			fh=Font.getDefaultFont().getHeight();
			display.setCurrent(this);
		}
		
		// Repaint the screen
		public void paint(Graphics g) {
			int w=getWidth(),h=getHeight(),cx=w/2;
			// Clear screen
			g.setColor(255,255,255);
			g.fillRect(0,0,w,h);
			if (mode==0) {
				// Main about screen
				g.setColor(0,0,0);
				g.drawString("-- SudokuME --",cx,_line(0),CENTERED);
				g.drawString("(c) 2005",cx,_line(1),CENTERED);
				g.drawString("J.Doe & R.Roe",cx,_line(2),CENTERED);
				g.setColor(255,0,0);
				g.drawString(app.game.title,cx,h-_line(2),CENTERED);
				g.drawString(app.getTimerString(),cx,h-_line(1),CENTERED);
			} else if (mode>0) {
				// On-line Help
				g.setColor(0,0,0);
				g.drawString(HELP_TEXT[mode][0],cx,_line(0),CENTERED);
				g.setColor(0,0,255);
				// Help lines start two rows below the title, leaving one blank row.
				for (int i=1;i<HELP_TEXT[mode].length;i++)
					g.drawString(
						HELP_TEXT[mode][i],5,_line(1+i),
						TOPLEFT);
			}
		}
		
		// Draw text line
		public int _line(int y) { return(5+fh*y); }
		
		// Handle keypress events
		public void keyPressed(int key) {
			int action=getGameAction(key);
			switch (action) {
			case Canvas.GAME_A:
				doRename();
				break;
			}
		}
		
		// Handle command events
		public void commandAction(Command c, Displayable z) {
			if (c==nextCommand) {
				// Page 0 is the about screen. Next steps through the six help pages and back to
				// it.
				mode=(mode+1)%HELP_TEXT.length;
				repaint();
			} else if (c==exitCommand) {
				display.setCurrent(parent);
				// Restarts the timer the grid menu paused; menuSelection skips its own restart for
				// ABOUT.
				app.startTimer();
			} else if (c==formOkayCommand) {
				app.game.title=titleTF.getString();
				display.setCurrent(this);
			} else if (c==formCancelCommand) {
				display.setCurrent(this);
			}
		}
		
		private void doRename() {
			Form f=new Form("Re-title game");
			// Titles are limited to 20 characters.
			titleTF=new TextField("Title",app.game.title,20,TextField.ANY);
			f.append(titleTF);
			f.addCommand(formOkayCommand);
			f.addCommand(formCancelCommand);
			f.setCommandListener(this);
			display.setCurrent(f);
		}
	}


	// ********************
	// * GAME DISPLAY
	// ********************
	private static class GridDisplay extends Canvas implements MenuListener, CommandListener {
		
		// SIZES AND DATA STRUCTURES FOR POSITIONING
		private int xOff,yOff;		// x,y offset of the grid on canvas
		private int workingH,workingY;	// pixel size of working buttons
		private int workingW,workingX;
		private boolean horizWorking;	// working buttons horiz or vert?
		private int cellW,cellH;	// pixel size of grid cell
		// VARIABLES FOR INPUT HANDLING
		private int cursorX,cursorY;	// position of cursor on grid
		private int workCursorX;
		private Image digits;		// bitmap of grid cell
		private boolean editGrid;	// true: edit grid, false: working
		private boolean shiftFlag;	// keypad shift active?
		private boolean showTimer;	// show the game solution time to user?
                
		// Used for selective repainting
		private int[][] optPaintPrevious;	// repainting
		private int[] optPaintPreviousWorking;	
		private boolean optPaintAll;		// repaint everything flag
		private int optPaintDebug;		// debug counter
		
		// Undo history management
		private byte undoCurrent;
		private short[] undoBuffer;
		private int undoPosition;
		
		// Store max keys and soft key assignments
		private KeyHelper keyHelper;
		
		// Dot positions and sizes for graphical in-cell working
		private byte[] workingDotX;
		private byte[] workingDotY;
		private byte[] workingDotW;
		private byte[] workingDotH;

		// The user interface menus
		private final String[][] menuStr={
			{"Save","About","Options","Game","Exit","Cancel"},
			{"Yes","No"},
			{"Yes","No"},
			{"","Save","","Don't save","","Cancel"},
			{"Lock all","Unlock all","Cancel"},
			{"Recreate","Tidy locked","Tidy numbers","Tidy all","Cancel"},
			{"Undo","Locks","Working","Solver","Cancel"},
			{"Solved?","Solvable?","Solve","Hint","Fix Errors","Cancel"},
			{"AutoWork","InCellWork","BlankWork","Cancel"}
                };
		/**
		 * Positive entries are codes for menuSelection, and 0 pairs with Cancel. Each negative
		 * entry equals the index of the menuStr row holding its submenu; e.g. -8 under Options is
		 * the index of the AutoWork row.
		 */
		private final int[][] menuInt={
			{100,500,-8,-6,-3,0},
			{200,0},
			{300,0},
			{0,401,0,402,0,0},
			{-1,-2,0},
			{600,601,602,603,0},
			{800,-4,-5,-7,0},
			{700,701,702,703,704,0},
			{900,901,902,0},
                };
		
                private final SudokuME app;
		// Constructor (new GridDisplay)
		GridDisplay(SudokuME app) {
                    this.app=app;
			horizWorking=true;
			editGrid=true;
			shiftFlag=false;
			showTimer=false;
			optPaintAll=true;
			optPaintDebug=0;
			
			int fh=Font.getDefaultFont().getHeight();
			
			// Set full screen mode?
			if (programmedKeyCodes.useFullScreen && hasMIDP2)
				setFullScreenMode(true);
			
			// Register the key handlers with command set
			for (int i=0;i<ProgKeys.funcStr.length;++i)
			if (programmedKeyCodes.funcKeyCommand[i]!=null)
				addCommand(programmedKeyCodes.funcKeyCommand[i]);
				
			// Processes the key layout
			keyHelper=new KeyHelper(app.game.gridSz);
			
			// Calculate and adjust display properties
			int ow=getWidth();
			// Without command-mapped soft keys, a strip one font line plus 2 pixels high is kept
			// at the bottom for the painted key labels.
			int oh=getHeight()-(keyHelper.hasCommands?0:fh+2);
			setCommandListener(this);
			cursorX=0;
			cursorY=0;
			
			// Initial setup of undo buffer
			undoBuffer=new short[20];
			undoPosition=0;
			// The undo baseline is the value under the starting cursor.
			undoCurrent=app.game.grid[cursorX][cursorY];
			
			try {
				// Create grid & working bitmaps
				int fg=0;
				// Prefer horizontal workspace if space allows
				if (ow>oh) horizWorking=false;
				// A canvas wider than tall has already moved the working strip to a column at the
				// right.
				int[] sizes={10,12,16};
				// Sizes are ascending and each fit overwrites fg, so the largest fitting cell size
				// wins. If none fit, fg stays 0 and the 10-pixel set is used anyway. The working
				// strip adds one cell on its side: for a 9 grid with the strip below, 16 needs 144
				// pixels of width and 153 of height.
				for (int i=0;i<sizes.length;++i) {
					if ((app.game.gridSz
						*(sizes[i]+(horizWorking ? 0: 1))<=ow)
					&&  (app.game.gridSz
						*(sizes[i]+(horizWorking ? 1: 0))<=oh))
							fg=i;
				}
				cellW=sizes[fg];
				cellH=sizes[fg];
                        switch(sizes[fg]){
                        case 10:
                            // Dot offsets and sizes for the 3-column in-cell candidate layout. A 9
                            // grid uses 3 rows and reuses the column tables; larger grids use 4
                            // rows.
                            workingDotX = new byte[]{ 1, 4, 7 };
                            workingDotW = new byte[]{ 2, 2, 2 };
                            if (app.game.gridSz == 9){
                                workingDotY = workingDotX;
                                workingDotH = workingDotW;
                            }else{
                                workingDotY = new byte[]{ 1, 3, 5, 7 };
                                workingDotH = new byte[]{ 2, 2, 2, 2 };
                            }
                            break;
                        case 12:
                            workingDotX = new byte[]{ 1, 5, 8 };
                            workingDotW = new byte[]{ 3, 2, 3 };
                            if (app.game.gridSz == 9){
                                workingDotY = workingDotX;
                                workingDotH = workingDotW;
                            }else{
                                workingDotY = new byte[]{ 1, 4, 6, 9 };
                                workingDotH = new byte[]{ 2, 2, 2, 2 };
                            }
                            break;
                        case 16:
                            workingDotX = new byte[]{ 1, 6, 11 };
                            workingDotW = new byte[]{ 4, 4, 4 };
                            if (app.game.gridSz == 9){
                                workingDotY = workingDotX;
                                workingDotH = workingDotW;
                            }else{
                                workingDotY = new byte[]{ 1, 5, 8, 12 };
                                workingDotH = new byte[]{ 3, 3, 3, 3 };
                            }
                            break;
                        }
				// The image is a sheet of cell sprites, one column per digit and one row per
				// colour state, with a file name following the chosen size, e.g. /digits12.png. If
				// loading fails, digits stays null and paint draws nothing.
				digits=Image.createImage("/digits"+sizes[fg]+".png");
				
			} catch (IOException e) { 
				if (debug) e.printStackTrace();
			}
			// Compute the working pixel display size
			if (horizWorking) {
				workingH=cellH+2;
				workingW=0;
				workingX=0;
				workingY=cellH*app.game.gridSz+2;
			} else {
				workingH=0;
				workingW=cellW+2;
				workingX=cellW*app.game.gridSz+2;
				workingY=0;
			}
			// grid relative to full canvas
			xOff=(getWidth()-app.game.gridSz*cellW-workingW)/2;
			yOff=(oh-app.game.gridSz*cellH-workingH)/2;
			// initialise optimised repainter
			optPaintPrevious=new int[app.game.gridSz][app.game.gridSz];
			optPaintPreviousWorking=new int[app.game.gridSz];
			optPaintAll=true;				// force complete initial draw
			// Set the timer going
			app.startTimer();
		}
		
		private void undoRestore() {
			// only restore if at least one move
			if (app.game.grid[cursorX][cursorY]!=undoCurrent) {
				keyNumPressed(undoCurrent);
			} else {
				int length=undoBuffer.length;
				// Steps the ring back one slot, wrapping from 0 to 19 for the 20-entry buffer.
				// Used slots are cleared to 0, so stepping past the oldest entry restores nothing.
				undoPosition=(undoPosition+length-1)%length;
				// Masking undoes the sign extension of the short, so -31433 reads back as 34103.
				// That decodes to row 7, column 3 and value 133&127 = 5.
				int val=undoBuffer[undoPosition]&0xFFFF;
				if (val>0) {
					int y=val&15,
						x=(val>>4)&15,
						act=(val>>8)&127;
					cursorX=x; cursorY=y;
					undoCurrent=(byte)act;
					keyNumPressed(act);
					undoBuffer[undoPosition]=0;
				}
			}
			
			app.game.updateCollisions(cursorX,cursorY);
		}
		private void undoUpdate(int cx,int cy) {
			// Edits collect while the cursor stays on one cell. Only leaving the cell records an
			// entry, and it holds the value the cell had on arrival.
			if (cx==cursorX && cy==cursorY) return;
			if (app.game.grid[cx][cy]!=undoCurrent) {
				// Packs the cell's earlier value and position into one short. Bits 8-15 hold
				// 128+value, bits 4-7 the column and bits 0-3 the row. The 128 keeps every entry
				// nonzero, even value 0 at (0,0), so a zero slot means empty. For example, value 5
				// at (3,7) gives (133<<8)+48+7 = 34103, which is stored as the negative short
				// -31433. Coordinates above 15 would not fit.
				undoBuffer[undoPosition] = (short)
					(((128+undoCurrent)<<8)+((cx&15)<<4)+(cy&15));
				undoPosition=(undoPosition+1)%undoBuffer.length;
			}
			// The value under the new cursor is what a later undo of this cell will restore.
			undoCurrent = app.game.grid[cursorX][cursorY];
		}
		
		public void paint(Graphics g) {
			if (digits==null) return;
			
			// Set background if whole app is repainted
			if (optPaintAll) {
				// Clear the background
				g.setColor(204,204,255);
				g.fillRect(0,0,getWidth(),getHeight());
				// Paint working values
				if (programmedKeyCodes.autoWorking)
					app.game.createWorking();
			}
			
			// Paint the soft keys
			if (!keyHelper.hasCommands
			&&  (prev_shift != shiftFlag || optPaintAll)) {
				_paint_soft_keys(g);
				// Remembered so the labels, which depend on shift, are redrawn only when shift
				// flips or on a full repaint.
				prev_shift=shiftFlag;
			}
			
			// Paint the actual grid
			g.translate(xOff,yOff);
			optPaintDebug=0;
			for (int gx=0;gx<app.game.gridSz;gx++) {
				for (int gy=0;gy<app.game.gridSz;gy++) {
					_plot(g,gx,gy);
				}
			}
			
			// Paint the working memory icons
			for (int gx=0;gx<app.game.gridSz;gx++)
				_working(g,gx);
			
			// Draw block border
			int pww=cellW*app.game.setW,phh=cellH*app.game.setH;
			g.setClip(0,0,
				app.game.gridSz*cellW+workingW,
				app.game.gridSz*cellH+workingH);
			g.setColor(0,0,255);
			// Draws one rectangle per block of setW by setH cells; a 9 grid with 3x3 blocks gets 3
			// by 3 rectangles.
			for (int cx=0;cx<app.game.gridSz/app.game.setW;cx++)
			for (int cy=0;cy<app.game.gridSz/app.game.setH;cy++)
				g.drawRect(cx*pww,cy*phh,pww-1,phh-1);
			
			// Cursor in grid selection
			if (editGrid)	g.setColor(255,0,0);
			else	g.setColor(0,0,255);
			g.drawRect(cursorX*cellW,cursorY*cellH,cellW-1,cellH-1);
			// Cursor in working selection (if selected)
			if (!editGrid) {
				g.setColor(0,0,255);
				if (keyHelper.useNumKeys) {
					// in case where no working icons shown
					if (horizWorking) g.drawRect(0,
							workingY,cellW*app.game.gridSz-1,cellH-1);
					else g.drawRect(workingX,0,cellW-1,cellH*app.game.gridSz-1);
				} else if (horizWorking) g.drawRect(
							workCursorX*cellW,workingY,cellW-1,cellH-1);
				else g.drawRect(workingX,workCursorX*cellH,cellW-1,cellH-1);
			}
			
			// Shift flag set?
			if (shiftFlag) _centreMessage(g,"<< SHIFT >>");
			if (showTimer) _centreMessage(g,app.getTimerString());
			
			// Later paints redraw only cells whose cache keys changed.
			optPaintAll=false;
		}
		
		private boolean prev_shift=false;

		// Screens shown over the grid leave their traces, so it is drawn whole when it comes back
		protected void showNotify() {
			optPaintAll=true;
		}
		
		private void _plot(Graphics g,int x,int y) {
			int val=0,c;
			byte cval=app.game.grid[x][y];
			// Row 2 marks a collision, row 1 a locked cell and row 0 a plain one; collision wins
			// over locked.
			if (app.game.collisions[x][y])	c=2;
			else if (app.game.locked[x][y])	c=1;
			else	c=0;
			// Empty cell: show its working instead
			if (cval==0) {
                                /// workingInCell Support
                                if(programmedKeyCodes.workingInCell){
                                    // In-cell mode draws its own content and sets its own cache
                                    // key, so the sprite path below is skipped.
                                    _workingInCell(g,x,y);
                                    return;
                                }
                                // Show working state as colors
                                if ((app.game.working[x][y]&(1<<app.game.gridSz))>0)
                                    c=1;
                                else if ((app.game.working[x][y]&((1<<app.game.gridSz)-1))>0)
                                    c=2;
                                else	c=0;
			}
			// Cache key for the cell: the value in bits 2 and up, the colour row in the low two
			// bits, and 256 for the cursor. Value 5 locked gives 21, or 277 under the cursor.
			// Outside a full repaint, only a changed key triggers a redraw.
			val=(cval<<2)+c;
			// Highlight current cell (and put first so can check on next cycle)
			if (cursorX==x && cursorY==y)	val+=256;

			// Don't repaint if no change from before
			if (optPaintAll || val!=optPaintPrevious[x][y]) {
				
				// Draw the cell 
				g.setClip(x*cellW,y*cellH,cellW,cellH);
				// With the clip on this cell, shifting the sheet left by the value and up by the
				// colour row shows exactly one sprite.
				g.drawImage(digits,x*cellW-cval*cellW,y*cellH-c*cellH,TOPLEFT);
				
				optPaintPrevious[x][y]=val;
				optPaintDebug++;
			}
		}
		// Show in-cell working as coloured bits in cell
		private void _workingInCell(Graphics g,int x,int y) {
			// The low bits are set to 3, a colour row _plot never uses, so switching a cell
			// between sprite and in-cell drawing always changes its cached key.
			int val=(app.game.working[x][y]<<2)+3;
			// Highlight current cell (and put first so can check on next cycle)
			if (cursorX==x && cursorY==y)	val+=256;

			// Don't repaint if no change from before
			if (optPaintAll || val!=optPaintPrevious[x][y]) {
				
				// Draw the cell 
				g.setClip(x*cellW,y*cellH,cellW,cellH);
				g.setColor(255,255,255);
				g.fillRect(x*cellW,y*cellH,cellW,cellH);
				g.setColor(204,204,255);
				g.drawRect(x*cellW,y*cellH,cellW-1,cellH-1);
				
				// Bit gridSz of working is the cell's mark: candidates of a marked cell are drawn
				// black, unmarked ones grey.
				if ((app.game.working[x][y]&(1<<app.game.gridSz))>0)
					g.setColor(0,0,0);
				else g.setColor(128,128,128);
				
				for (int n=0;n<app.game.gridSz;n++) {
					if ((app.game.working[x][y]&(1<<n))>0) {
						// Candidate n goes to dot column n%3 and row n/3. For example, n=7 on
						// 12-pixel cells of a 9 grid is drawn at offsets 5,8 with size 2x3.
						g.fillRect(x*cellW+workingDotX[n%3],
							y*cellH+workingDotY[n/3],
							workingDotW[n%3],workingDotH[n/3]);
					}
				}
				
				optPaintPrevious[x][y]=val;
				optPaintDebug++;
			}
		}
		
		
		private void _working(Graphics g,int x) {
			// A candidate is lit when the cursor cell has that bit set, unless blank-working is on
			// and the cell already holds a number.
			boolean lit=!(programmedKeyCodes.blankWorking
				&& app.game.grid[cursorX][cursorY]>0)
				&& ((app.game.working[cursorX][cursorY]&(1<<x))!=0);
			
			// Highlight current cell (and put first so can check on next cycle)
			int val=lit?1:0;
			if (workCursorX==x) val+=256;
			
			if (optPaintAll || val!=optPaintPreviousWorking[x]) {
			
				// Strip entry x shows sprite column x+1 (digit x+1), in row 2 when lit and row 0
				// otherwise.
				if (horizWorking) {
					g.setClip(x*cellW,workingY,cellW,cellH);
					g.drawImage(digits,-cellW,workingY-(lit?2:0)*cellH,TOPLEFT);
				} else {
					g.setClip(workingX,x*cellH,cellW,cellH);
					g.drawImage(digits,workingX -cellW*(x+1),
							(x-(lit?2:0))*cellH,TOPLEFT);
				}
				
				optPaintPreviousWorking[x]=val;
				
			}
		}
				
		// Pop up a message in the middle of the screen
		private void _centreMessage(Graphics g,String msg) {
			int fh=Font.getDefaultFont().getHeight();
			int w=app.game.gridSz*cellW,h=app.game.gridSz*cellH;
			// The message band sits on the bottom edge of the grid, horizontally centred. Only a
			// full repaint wipes it.
			g.setClip(0,h-2,w,fh+4);
			g.setColor(255,255,255);
			g.fillRect(4,h-2,w-9,fh-1+4);
			g.setColor(0,0,0);
			g.drawRect(4,h-2,w-9,fh-1+4);
			g.setColor(255,0,0);
			g.drawString(msg,w/2,h,CENTERED);
			
		}

		// Setup 'soft' keys at bottom of screen
		private void _paint_soft_keys(Graphics g) {
			int fh=Font.getDefaultFont().getHeight();
			int h=getHeight(),w=getWidth();
			g.setColor(255,255,255);
			g.fillRect(0,h-fh-3,w,fh+3);
			g.setColor(0,0,0);
			if (keyHelper.softKeyUsed[1]) {
				if (!keyHelper.softKeyUsed[0]&&!keyHelper.softKeyUsed[2]) {
					// centered because solo
					g.drawString(ProgKeys.funcStr[
						shiftFlag?keyHelper.softKeyFuncShifted[1]:
						keyHelper.softKeyFunc[1]],
					w/2,h,Graphics.BOTTOM|Graphics.HCENTER);
				} else {
					// Labels split into left, centre and right thirds
					if (keyHelper.softKeyUsed[0]) {
						// With a centre label present, each side label gets a third of the width,
						// clipped so a long name cannot run into the centre.
						g.setClip(0,h-fh-3,w/3-1,fh+3);
						g.drawString(
							ProgKeys.funcStr[
								shiftFlag?keyHelper.softKeyFuncShifted[0]:
								keyHelper.softKeyFunc[0]],
						0,h,Graphics.BOTTOM|Graphics.LEFT);
					}
					g.setClip(w/3,h-fh-3,w/3-1,fh+3);
					g.drawString(ProgKeys.funcStr[
						shiftFlag?keyHelper.softKeyFuncShifted[1]:
						keyHelper.softKeyFunc[1]],
					w/2,h,Graphics.BOTTOM|Graphics.HCENTER);
					if (keyHelper.softKeyUsed[2]) {
						g.setClip(2*w/3,h-fh-3,w/3+1,fh+3);
						g.drawString(ProgKeys.funcStr[
							shiftFlag?keyHelper.softKeyFuncShifted[2]:
							keyHelper.softKeyFunc[2]],
						w,h,Graphics.BOTTOM|Graphics.RIGHT);
					}
				}
			} else if (keyHelper.softKeyUsed[0]||keyHelper.softKeyUsed[2]) {
				// Labels split into left and right halves
				if (keyHelper.softKeyUsed[0]) {
					g.setClip(0,h-fh-3,w/2-1,fh+3);
					g.drawString(ProgKeys.funcStr[
						shiftFlag?keyHelper.softKeyFuncShifted[0]:
						keyHelper.softKeyFunc[0]],
					0,h,Graphics.BOTTOM|Graphics.LEFT);
				}
				if (keyHelper.softKeyUsed[2]) {
					g.setClip(w/2+1,h-fh-3,w/2,fh+3);
					g.drawString(ProgKeys.funcStr[
						shiftFlag?keyHelper.softKeyFuncShifted[2]:
						keyHelper.softKeyFunc[2]],
					w,h,Graphics.BOTTOM|Graphics.RIGHT);
				}
			}
		}

		// HANDLE KEYBOARD INPUT
		// =====================
		
		// Handle keypress events
		public void keyPressed(int keyCode) {
			// Manage keyboard inputs and cursor
			int gx=cursorX,gy=cursorY;
			int num=-1,func=-1;
			// In working mode the mark key is checked first, so it wins over any other function
			// sharing its key code.
			if (!editGrid) {
				// Toggle mark key takes priority in working mode
				if ((programmedKeyCodes.funcKeyCode[ProgKeys.LOCK_WORKING]
						==keyCode)&&
				    (programmedKeyCodes.funcKeyShifted[ProgKeys.LOCK_WORKING]==shiftFlag)) {
					keyFuncPressed(ProgKeys.LOCK_WORKING);
					return;
				}
			}
			// Try customised keys and default keys if not available
			for (int i=0;i<ProgKeys.LEFT_SOFT;i++) {
				if (programmedKeyCodes.funcKeyCode[i]==keyCode) {
					if (programmedKeyCodes.funcKeyShifted[i]==shiftFlag) {
						keyFuncPressed(i);
						return;
					} else func=i;
				}
			}
			// Map key to numbers, plus star, zero and pound for larger grids
			if (keyCode>=KEY_NUM1 && keyCode<=KEY_NUM9) {
				num=keyCode-KEY_NUM1+1;
			}
			// Grids larger than 9 use star, 0 and pound for 10, 11 and 12.
			if (app.game.gridSz>9) {
				if (keyCode==KEY_STAR) num=10;
				else if (keyCode==KEY_NUM0) num=11;
				else if (keyCode==KEY_POUND) num=12;
			}
			// Number keys set the value or toggle working
			if (num>0 && num<=app.game.gridSz) {
				// If in grid edit, set the value
				if (editGrid) {
					// Locked cells ignore digits. Pressing the digit already shown clears the
					// cell.
					if (!app.game.locked[cursorX][cursorY]) {
						// Set numeric value
						if (app.game.grid[cursorX][cursorY]==num)
							keyNumPressed(0);
						else	keyNumPressed(num);
					}
				} else {
					// Toggle the 'working' value ...
					app.game.toggleWorking(cursorX,cursorY,num-1);
				}
				// A digit key takes precedence over a function bound to the same key under the
				// other shift state.
				func=-1;
			}
			
			// Fall back to a function key matched with other shift state
			if (func>=0) keyFuncPressed(func);
			else  {
				// Update in-cell collision data
				app.game.updateCollisions(cursorX, cursorY);
				undoUpdate(gx,gy);
				
				// paint the cursor
				repaint();
			}
		}

		// Key repeats are ignored
		public void keyRepeated(int keyCode) { }		

		// Handle the application specific key numbers
		public void keyNumPressed(int num) {
			// Complex situation is 'autoworking' mode
			if (programmedKeyCodes.autoWorking) {
				// For in-cell working display, work back to cell
				if(programmedKeyCodes.workingInCell){
                                    app.game.updateWorking(num, cursorX, cursorY);	
				} else {
                                    // For 'lined' autoworking, adjust main grid
                                    app.game.grid[cursorX][cursorY]=(byte)num;
                                    // and blank working cell if empty
                                    if (num==0)
                                        app.game.updateWorkingCell(cursorX,cursorY);
				}
			} else {
				// Simple situation, just adjust value
				app.game.grid[cursorX][cursorY]=(byte)num;
			}
		}
		
		// Handle the application specific key functions
		public void keyFuncPressed(int func) {
			int gx=cursorX,gy=cursorY;
			if (func==ProgKeys.MENU) {		// options menu
				// Play time stops while the menu is open; menuSelection restarts it.
				app.pauseTimer();
				new Menu(display,this,menuStr,menuInt,-1,-1);
			} else if (func==ProgKeys.SHIFT) {	// shift
				shiftFlag=true;
			} else if (func==ProgKeys.LEFT) {	// left
				if (editGrid||keyHelper.useNumKeys)
					cursorX=(cursorX-1+app.game.gridSz)%app.game.gridSz;
				else workCursorX=(workCursorX-1+app.game.gridSz)%app.game.gridSz;
			} else if (func==ProgKeys.RIGHT) {	// right
				if (editGrid||keyHelper.useNumKeys)
					cursorX=(cursorX+1)%app.game.gridSz;
				else workCursorX=(workCursorX+1)%app.game.gridSz;
			} else if (func==ProgKeys.UP) {	// up
				// Up and down move only the grid cursor; the working cursor moves with left and
				// right alone.
				if (editGrid||keyHelper.useNumKeys)
					cursorY=(cursorY-1+app.game.gridSz)%app.game.gridSz;
			} else if (func==ProgKeys.DOWN) {	// down
				if (editGrid||keyHelper.useNumKeys)
					cursorY=(cursorY+1)%app.game.gridSz;
			} else if (func==ProgKeys.WORKING) {	// toggle grid/working
				editGrid=!editGrid;
				// needed because necessary to force redraw if not editGrid
				optPaintAll=true;
			} else if (func==ProgKeys.UNDO) {	// undo
				undoRestore();
				// the undo has moved the cursor: no move of the user's to record
				gx=cursorX; gy=cursorY;
			} else if (func==ProgKeys.TIMER) {	// show timer
				showTimer=true;
			} else if (func==ProgKeys.LOCK_CELL) {	// toggle lock
				// Only filled cells in grid mode can be locked or unlocked.
				if (editGrid&&app.game.grid[cursorX][cursorY]>0)
					app.game.locked[cursorX][cursorY]=
					!app.game.locked[cursorX][cursorY];
			} else if (func==ProgKeys.INCREMENT) {	// cycle value or toggle working
				if (editGrid) {
					if (!app.game.locked[cursorX][cursorY]) {
						// Cycles through empty: in a 9 grid, 9 steps to 0 and 0 to 1.
						keyNumPressed(
							(app.game.grid[cursorX][cursorY]+1)
							%(app.game.gridSz+1));
					}
				} else {
					app.game.toggleWorking(
						cursorX,cursorY,workCursorX);
				}
			} else	if (func==ProgKeys.LOCK_WORKING) {	// toggle mark
				app.game.toggleWorking(cursorX,cursorY,app.game.gridSz);
			}
			
			// Update in-cell collision data
			app.game.updateCollisions(cursorX, cursorY);
			undoUpdate(gx,gy);
			
			// paint the cursor
			repaint();
		}

		// Handle key release events (shift detection)
		public void keyReleased(int keyCode) {
			// Releasing the timer or shift key also forces a full repaint to wipe the overlay
			// message.
			if (keyCode==programmedKeyCodes.funcKeyCode[ProgKeys.TIMER]) {
				showTimer=false;
				optPaintAll=true;
			}
			else if (keyCode==programmedKeyCodes.funcKeyCode[ProgKeys.SHIFT]) {
				shiftFlag=false;
				optPaintAll=true;
			}
			repaint();
		}

		// Map commands to the programmed key functions
		public void commandAction(Command c, Displayable d) {
			// Soft-key commands run the same function as their programmed key.
			for (int i=0;i<ProgKeys.LEFT_SOFT;++i)
				if (c==programmedKeyCodes.funcKeyCommand[i]) {
					keyFuncPressed(i);
					break;
				}
		}

		// The following user menu items (and asscociated functions)
		// are supported by the game menu:
		
		// SAVE GAME MENU ITEM
		//  =>  save the changes to game to retain between sessions
		private static final int SAVE_GAME=100;
		
		// ABOUT MENU ITEM
		//  =>  displays about box for application information & details
		private static final int ABOUT=500;
		
		// SELECT GAME MENU ITEM
		//  =>  allows selection and loading of different grid
		private static final int LOAD_NEW_GAME=401;
		private static final int LOAD_WITHOUT_SAVING=402;
		
		// TOGGLE LOCKS MENU ITEMS
		//  => 	lock/unlock entire grid at once
		private static final int LOCK_ALL=200,UNLOCK_ALL=300;
		
		// ERASE WORKING MENU ITEMS
		//  =>  recreate or clear the working values
		private static final int WORKING_REINIT=600;
		private static final int WORKING_LOCKED=601;
		private static final int WORKING_NUMBERS=602;
		private static final int WORKING_CLEAR=603;
		
		// SOLVER MENU ITEMS
		//  =>  tests purity of grid and gives hints
		private static final int VALIDATE_GRID=700;
		private static final int SOLVABLE_GRID=701;
		private static final int SOLVE_GRID=702;
		private static final int HINT_GRID=703;
		private static final int FIX_GRID=704;
		private static final int UNDO_GRID=800;
		
		// WORKING MODE
		private static final int AUTO_WORKING=900;
		private static final int WORKING_IN_CELL=901;
		private static final int BLANK_WORKING=902;
		
		// handle user selection of a menu item (only device menu)
		public void menuSelection(int type) {
			Alert ma;
		
			// Force a full repaint after the menu
			optPaintAll=true;
			
			switch (type) {
			case SAVE_GAME: // Save Game
				_saveGame();
				break;
							
			// ABOUT MENU ITEM // 
			case ABOUT:
				new AboutDisplay(app,this);
				break;

			// LOCK MENU ITEMS //
			case LOCK_ALL:
				for (int x=0;x <app.game.gridSz;x++)
					for (int y=0;y <app.game.gridSz;y++)
						if (app.game.grid[x][y]>0)
							app.game.locked[x][y]=true;
				break;
			case UNLOCK_ALL:
				for (int x=0;x <app.game.gridSz;x++)
					for (int y=0;y <app.game.gridSz;y++)
						app.game.locked[x][y]=false;
				break;

			// WORKING MENU ITEMS //
			case WORKING_CLEAR:
				for (int x=0;x <app.game.gridSz;x++)
					for (int y=0;y <app.game.gridSz;y++)
						app.game.working[x][y]=0;
				break;
			case WORKING_NUMBERS:
				for (int x=0;x <app.game.gridSz;x++)
					for (int y=0;y <app.game.gridSz;y++)
						if (app.game.grid[x][y]>0)
							app.game.working[x][y]=0;
				break;
			case WORKING_LOCKED:
				for (int x=0;x <app.game.gridSz;x++)
					for (int y=0;y <app.game.gridSz;y++)
						if (app.game.grid[x][y]>0 && app.game.locked[x][y])
							app.game.working[x][y]=0;
				break;
			case WORKING_REINIT:
				app.game.createWorking();
				// After regeneration, every cell with candidates also gets its mark bit set.
				for (int x=0;x <app.game.gridSz;x++)
					for (int y=0;y <app.game.gridSz;y++)
						if (app.game.working[x][y]>0) // on/off set + tidy
							app.game.working[x][y]|=1<<app.game.gridSz;
				break;

			// SELECT GAME MENU ITEMS //
			case LOAD_NEW_GAME:
				_saveGame();
			// LOAD_NEW_GAME falls through here, so it saves and then returns to game selection.
			case LOAD_WITHOUT_SAVING:
				app.mode=MENU;
				display.setCurrent(new GameSelection(display,app));
				break;
			
			case UNDO_GRID:
				undoRestore();
				break;
			// SOLVER MENU ITEMS // 
			case VALIDATE_GRID:
				if (app.game.findAllCollisions())
					ma=new Alert("Sorry.","Some cells are empty or wrong",null,AlertType.INFO);
				else ma=new Alert("Congratulations!","Puzzle Completed",null,AlertType.INFO);
				
				// Display the 'timed out' alert
				ma.setTimeout(3000);
				display.setCurrent(ma,this);
				break;
				
			case SOLVABLE_GRID:
				byte[][] test=new byte[app.game.gridSz][app.game.gridSz];
				for (int x=0;x <app.game.gridSz;x++)
					for (int y=0;y <app.game.gridSz;y++)
						test[x][y]=app.game.grid[x][y];
				// Runs on a copy so the player's grid is left as is. The result counts solutions:
				// 1 is unique and 0 is none.
				int num=app.game.solve(test);
				if (num==1) ma=new Alert("Solvable!",
					"This grid has a valid solution",null,AlertType.INFO);
				else if (num>=app.game.DEFAULT_MAX_SOLUTIONS) {
					ma=new Alert("Solvable!",
						"This grid has MULTIPLE (>"+(num-1)+") valid solution",
						null,AlertType.INFO);
				} else if (num>1) {
					ma=new Alert("Solvable!",
						"This grid has MULTIPLE ("+(num)+") valid solution",
						null,AlertType.INFO);
				}
				else ma=new Alert("Not Solvable",
					"No solution found for this grid - is "+
					"there a mistake somewhere?",null,AlertType.WARNING);
				
				// Display the 'timed out' alert
				ma.setTimeout(3000);
				display.setCurrent(ma,this);
				break;
				
			case SOLVE_GRID:
				app.game.solve(app.game.grid,1);
				break;

			case HINT_GRID:
				byte[][] solution=new byte[app.game.gridSz][app.game.gridSz];
				for (int x=0;x <app.game.gridSz;x++)
					for (int y=0;y <app.game.gridSz;y++)
						solution[x][y]=app.game.grid[x][y];
				
				if (app.game.solve(solution,1)>0) {
					int start=0,hintx=0,hinty=0;
					Random rand=new Random();
					// nextInt()%gridSz lies in -(gridSz-1)..gridSz-1, so negatives are flipped.
					// The scan starts at this random cell and wraps, so repeated hints do not
					// always pick the top-left gap.
					hintx=rand.nextInt()%app.game.gridSz;
					if (hintx<0) hintx=-hintx;
					hinty=rand.nextInt()%app.game.gridSz;
					if (hinty<0) hinty=-hinty;
					SELECT_CELL:
					for (int xx=0;xx <app.game.gridSz;xx++) {
						for (int yy=0;yy <app.game.gridSz;yy++) {
							int hintto_x=(xx+hintx)%app.game.gridSz;
							int hintto_y=(yy+hinty)%app.game.gridSz;
							if (solution[hintto_x][hintto_y]!=
								app.game.grid[hintto_x][hintto_y]) {
								int cx=cursorX,cy=cursorY;
								cursorX=hintto_x;
								cursorY=hintto_y;
								// Moving the cursor first records the previous cell. The hint then
								// becomes a pending edit of the new cell, which undo can revert.
								undoUpdate(cx,cy);
								keyNumPressed(solution[hintto_x][hintto_y]);

								// Clear working
								app.game.working[hintto_x][hintto_y]=0;
								start=1;
								break SELECT_CELL;
							}
						}
					}
					// Did not find any cells to hint
					if (start==0) {
						// Build the 'finished' message to user
						ma=new Alert("Solved?",
							"No difference found between solved grid and your grid",
							null,AlertType.ERROR);
						ma.setTimeout(3000);
						display.setCurrent(ma,this);
					}
				} else {
					// Display the 'not solvable' alert
					ma=new Alert("Not Solvable","No solution found for this grid - is "+
						"there a mistake somewhere?",
					null,AlertType.WARNING);
					ma.setTimeout(3000);
					display.setCurrent(ma,this);
				}
				break;
			
			case FIX_GRID:
				// Remove the non-locked numbers but keep a record of them
				solution=new byte[app.game.gridSz][app.game.gridSz];
				for (int x=0;x <app.game.gridSz;x++)
					for (int y=0;y <app.game.gridSz;y++) {
						if (app.game.locked[x][y])
							solution[x][y]=app.game.grid[x][y];
						else solution[x][y]=0;
					}
				
				// Solves from locked cells only. Only an exact single solution leads to fixing,
				// where every filled cell that differs from it is cleared and counted.
				num=app.game.solve(solution);
				if (num==1) {
					// Compare the differences
					num=0;
					for (int x=0;x <app.game.gridSz;x++)
						for (int y=0;y <app.game.gridSz;y++)
							if (app.game.grid[x][y]!=0
							&&  solution[x][y]!=app.game.grid[x][y]) {
								app.game.grid[x][y]=0;
								num++;
							}
					if (num>0) {
						ma=new Alert("Fixed","Fixed "+num+" errors in your grid",
							null,AlertType.WARNING);
					} else ma=new Alert("No Errors",
							"No mistakes found - you are going well",
							null,AlertType.INFO);
				} else if (num==0) {
					ma=new Alert("No Solution",
						"No solution found based only on locked cells - unlock some "+
						"cells until this becomes solvable",
						null,AlertType.INFO);
				} else
					ma=new Alert("Multiple Solutions",
						"This puzzle has multiple solutions when calculated from "+
						"locked cells! - lock more cells",
						null,AlertType.INFO);
				
				ma.setTimeout(3000);
				display.setCurrent(ma,this);
				break;

			case AUTO_WORKING:
				programmedKeyCodes.autoWorking=!programmedKeyCodes.autoWorking;
				break;
			case WORKING_IN_CELL:
				programmedKeyCodes.workingInCell=!programmedKeyCodes.workingInCell;
				break;	
			case BLANK_WORKING:
				programmedKeyCodes.blankWorking=!programmedKeyCodes.blankWorking;
				break;	
			}
			
			// Restart the timer unless the about screen took over
			if (type!=ABOUT) app.startTimer();
			
		}
	
		private void _saveGame() {
			// store the timer and save the game
			app.game.timer=(int)(app.getTimer()/1000);
			Alert ma;
			if (app.game.save()) {
				ma=new Alert("Save Game", 
					"Your game has been saved.",null,
					AlertType.CONFIRMATION);
				ma.setTimeout(3000);
			} else {
				ma=new Alert("Save Game", 
					"FAILED: "+GameData.lastErrorMessage,null,
					AlertType.ERROR);
				// A failure alert stays until dismissed.
				ma.setTimeout(Alert.FOREVER);
			}
			display.setCurrent(ma,this);
		}

	}
}
