/*
 * Lets the user bind each game function to a key code, optionally with the SHIFT key held, or to a
 * command soft key, and edit four display settings, all kept in one record. setDefaultKeys fills
 * the bindings, and loadKeys and saveKeys move them to and from the record store. loadCanvas shows
 * a scrolling list in which the selected row, item, decides which commands are attached.
 * keyPressed either moves through the list and swaps those commands, or, after the Program
 * command, captures the next key for the selected function. The exit command rebuilds
 * funcKeyCommand from the command flags and returns to the caller's screen.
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
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Class implementing the programmable key feature of SudokuME
 */
class ProgKeys extends Canvas implements CommandListener {

    // Key list
    public static final String[] funcStr = {"Menu", "Shift", "Left", "Right", "Up", "Down", "Working", "Undo", "Timer", "Lock Cell", "Increment", "Lock Working", "Left Soft Key", "Mid Soft Key", "Right Soft Key"};

    // internal values for item: settings entries
    static final int RETURN_TO_MENU = -5;
    static final int USE_FULL_SCREEN = -4;
    static final int AUTO_WORKING = -3;
    static final int WORKING_IN_CELL = -2;
    static final int BLANK_WORKING = -1;
    // internal values for item: Sudoku key list
    static final int MENU = 0;
    static final int SHIFT = 1;
    static final int LEFT = 2;
    static final int RIGHT = 3;
    static final int UP = 4;
    static final int DOWN = 5;
    static final int WORKING = 6;
    static final int UNDO = 7;
    static final int TIMER = 8;
    static final int LOCK_CELL = 9;
    static final int INCREMENT = 10;
    static final int LOCK_WORKING = 11;
    // internal values for item: soft keys
    static final int LEFT_SOFT = 12;
    /**
     * Rows from LEFT_SOFT upward are soft-key rows. keyPressed lets them share a key with a lower
     * row, and they never get the Command choice.
     */
    static final int MID_SOFT = 13;
    static final int RIGHT_SOFT = 14;
    // Record store info
    static final int REC_STORE_INTRO = 3;
    static final int REC_STORE_ENTRY = 5;
    /**
     * 3 header bytes plus 15 entries of 5 bytes gives 78 bytes, the minimum record size that
     * loadKeys accepts.
     */
    static final int REC_STORE_SIZE = REC_STORE_INTRO + (funcStr.length * REC_STORE_ENTRY);
    // data and settings
    public int[] funcKeyCode = {0, 0, '2', '3', '4', '5', '6', '7', '8', '9', '0', '1', '2', '3', '4'};
    public boolean[] funcKeyShifted = {false, false, false, false, false, false, false, false, false, false, true, true, true, true, true};
    /**
     * A true entry binds the function to a Command instead of a key code. paint then shows it as a
     * soft-key command, and each true entry becomes a funcKeyCommand entry.
     */
    private boolean[] bool_funcKeyCommand = {true, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * The entry is null where the flag is false. It is rebuilt only in the constructor and on the
     * exit command, so flags changed by loadKeys or the Command choice appear here only after one
     * of those.
     */
    public Command[] funcKeyCommand;
    public boolean useFullScreen = false;
    public boolean autoWorking = false;
    public boolean workingInCell = true;
    public boolean blankWorking = true;
    // internal working variables
    private Displayable parent;
    private Display display;
    /**
     * Set by loadCanvas. paint and keyPressed divide by it, so the canvas must go through
     * loadCanvas before it is shown.
     */
    private int fh;
    /**
     * The selected row, from RETURN_TO_MENU (-5) up to the last funcStr index.
     */
    private int item = RETURN_TO_MENU;
    /**
     * The first row drawn at the top of the screen. It uses the same range as item.
     */
    private int scroll = RETURN_TO_MENU;
    /**
     * The x offset of every row, kept at 0 or below: LEFT moves it toward 0, RIGHT makes it more
     * negative, and paint limits it.
     */
    private int horizScroll = 0;
    static final int HORIZ_SCROLL_DIST = 4;
    /**
     * True between the Program command and the next non-SHIFT key press. While it is true, key
     * presses are captured instead of moving through the list.
     */
    private boolean programming = false;
    /**
     * Set by pressing the SHIFT key while programming and cleared on its release, so the key being
     * programmed must be pressed while SHIFT is held.
     */
    private boolean shift = false;
    // internal commands
    private Command programKeyCode;
    private Command setCommand;
    private Command clearKeyCode;
    private Command exitCommand;
    private Command yesCommand;
    private Command noCommand;

    /**
     * setDefaultKeys must run before the fill call, because the fill reads the command flags that
     * it sets.
     */
    ProgKeys() {
        funcKeyCommand = new Command[funcStr.length];
        setDefaultKeys();
        _fillFuncKeyCommandArray();
    }

    /**
     * Set all values back to default
     */
    public void setDefaultKeys() {
        // Every binding is cleared first, so each branch below only has to set the entries it
        // uses.
        int i;
        for (i = 0; i < funcStr.length; i++) {
            funcKeyCode[i] = 0;
            funcKeyShifted[i] = false;
            bool_funcKeyCommand[i] = false;
        }
        if (System.getProperty("microedition.platform").indexOf("Nokia6230") != -1) {
            // These are fixed codes in funcStr order. bool_funcKeyCommand stays all false here, so
            // no entry is a command soft key on this platform.
            // This replaces the arrays rather than filling them, so other holders of the old
            // arrays keep the old values.
            funcKeyCode = new int[] {-6, -7, -3, -4, -1, -2, -5, -6, -5, -10, 0, -10, -6, -5, -7};
            funcKeyShifted = new boolean[] {false, false, false, false, false, false, false, true, true, false, false, false, false, false, false};
            useFullScreen = true;
        } else {
            // MENU gets no key code here but is flagged as a command soft key further down. SHIFT
            // takes the GAME_D key.
            funcKeyCode[SHIFT] = getKeyCode(Canvas.GAME_D);
            funcKeyCode[LEFT] = getKeyCode(Canvas.LEFT);
            funcKeyCode[RIGHT] = getKeyCode(Canvas.RIGHT);
            funcKeyCode[UP] = getKeyCode(Canvas.UP);
            funcKeyCode[DOWN] = getKeyCode(Canvas.DOWN);
            funcKeyCode[WORKING] = getKeyCode(Canvas.GAME_B);
            funcKeyCode[UNDO] = getKeyCode(Canvas.GAME_C);
            // TIMER shares the GAME_B key with WORKING and is told apart by the shift flag set
            // below.
            funcKeyCode[TIMER] = getKeyCode(Canvas.GAME_B);
            funcKeyCode[INCREMENT] = getKeyCode(Canvas.FIRE);
            // LOCK_CELL, LOCK_WORKING and UNDO all use GAME_C, but only UNDO is shifted. For the
            // unshifted combination, findKeyCode returns the lower index, LOCK_CELL.
            funcKeyCode[LOCK_CELL] = getKeyCode(Canvas.GAME_C);
            funcKeyCode[LOCK_WORKING] = getKeyCode(Canvas.GAME_C);
            funcKeyShifted[UNDO] = true;
            funcKeyShifted[TIMER] = true;
            bool_funcKeyCommand[MENU] = true;
        }
    }//setDefaultKeys()

    /**
     * Load keys from record store
     */
    public boolean loadKeys() {
        // Returns true only when a full-size key record was read. A missing store, no matching
        // record, or a short record all give false and leave the current values in place, apart
        // from partial settings.
        RecordStore rs = null;
        RecordEnumeration re;
        byte[] data;

        try {
            // With create set to false, a missing store throws RecordStoreNotFoundException. The
            // catch below treats this as "no saved keys" and prints no trace.
            rs = RecordStore.openRecordStore(SudokuME.REC_STORE_NAME, false);
            re = rs.enumerateRecords(new _findRecordId(), null, false);
            if (re.hasNextElement()) {
                // There is a KeyCode-Record
                int recId = re.nextRecordId();
                // A short record cannot hold all 15 entries, so it is rejected and deleted below
                // instead of being read partly.
                if (rs.getRecordSize(recId) >= REC_STORE_SIZE) {
                    // load data
                    data = rs.getRecord(recId);
                    // settings
                    useFullScreen = ((data[2] & (1 << 4)) != 0);
                    autoWorking = ((data[2] & (1 << 3)) != 0);
                    workingInCell = ((data[2] & (1 << 2)) != 0);
                    blankWorking = ((data[2] & (1 << 1)) != 0);
                    // keys
                    for (int i = 0; i < funcStr.length; i++) {
                        // Each 5-byte entry starts with a flag byte: bit 0 is shifted and bit 1 is
                        // command soft key. For entry i that byte is at 3 + 5*i, so entry 2 (LEFT)
                        // is at byte 13.
                        funcKeyShifted[i] = ((data[REC_STORE_INTRO + (i * REC_STORE_ENTRY)] & 0x01) != 0);
                        bool_funcKeyCommand[i] = ((data[REC_STORE_INTRO + (i * REC_STORE_ENTRY)] & 0x02) != 0);
                        funcKeyCode[i] = 0;
                        // The next four bytes hold the key code, high byte first. Masking each
                        // byte with 0xFF stops sign extension, so -6 stored as FF FF FF FA comes
                        // back as -6.
                        funcKeyCode[i] |= (data[REC_STORE_INTRO + (i * REC_STORE_ENTRY) + 1] & 0xFF) << 24;
                        funcKeyCode[i] |= (data[REC_STORE_INTRO + (i * REC_STORE_ENTRY) + 2] & 0xFF) << 16;
                        funcKeyCode[i] |= (data[REC_STORE_INTRO + (i * REC_STORE_ENTRY) + 3] & 0xFF) << 8;
                        funcKeyCode[i] |= (data[REC_STORE_INTRO + (i * REC_STORE_ENTRY) + 4] & 0xFF) << 0;
                    }//for i
                } else {
                    // error
                    Alert alert = new Alert("Error", "Unable to load KeyCodes due to error in record store", null, AlertType.ERROR);
                    alert.setTimeout(3000);
                    // The bad record is removed, so the next save adds a fresh one instead of
                    // failing the size check again.
                    rs.deleteRecord(recId);
                    SudokuME.display.setCurrent(alert, SudokuME.display.getCurrent());
                    return false;
                }
                // Only the first matching record is used. Any second one is removed so that
                // saveKeys, which overwrites the first match, stays in step with what is loaded.
                if (re.hasNextElement()) {
                    // There is a second KeyCode-Record: delete it
                    rs.deleteRecord(re.nextRecordId());
                    Alert alert = new Alert("Warning", "Second Keycode record found, deleted", null, AlertType.WARNING);
                    alert.setTimeout(3000);
                    SudokuME.display.setCurrent(alert, SudokuME.display.getCurrent());
                }
            } else {
                // no record
                return false;
            }
        } catch (Exception ex) {
            // Any failure, including a record that fails the size check only after partial reads,
            // ends in false.
            if (!(ex instanceof RecordStoreNotFoundException) && SudokuME.debug) {
                ex.printStackTrace();
            }
            return false;
        } finally {
            try {
                // If openRecordStore failed, rs is still null. The resulting exception is absorbed
                // here, like any close error.
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return true;
    }//loadKeys()

    /**
     * Save keys
     */
    public void saveKeys() {
        // Writes the current settings over the first record matching _findRecordId, or adds one.
        // Failures only show an alert, so callers get no result to check.
        RecordStore rs = null;
        RecordEnumeration re;
        byte[] rec;

        // convert current settings to byte[]
        rec = new byte[REC_STORE_SIZE];
        // The first two bytes are what _findRecordId tests when this record is searched for later.
        rec[0] = SudokuME.FORMAT_VERSION;
        rec[1] = SudokuME.KEYCODE_RECORD;
        rec[2] = 0;
        rec[2] |= (useFullScreen) ? 1 << 4 : 0;
        rec[2] |= (autoWorking) ? 1 << 3 : 0;
        rec[2] |= (workingInCell) ? 1 << 2 : 0;
        rec[2] |= (blankWorking) ? 1 << 1 : 0;
        for (int i = 0; i < funcStr.length; i++) {
            rec[REC_STORE_INTRO + (i * REC_STORE_ENTRY)] = 0;
            rec[REC_STORE_INTRO + (i * REC_STORE_ENTRY)] |= (funcKeyShifted[i]) ? 0x01 : 0;
            rec[REC_STORE_INTRO + (i * REC_STORE_ENTRY)] |= (bool_funcKeyCommand[i]) ? 0x02 : 0;
            rec[REC_STORE_INTRO + (i * REC_STORE_ENTRY) + 1] = (byte) ((funcKeyCode[i] >> 24) & 0xFF);
            rec[REC_STORE_INTRO + (i * REC_STORE_ENTRY) + 2] = (byte) ((funcKeyCode[i] >> 16) & 0xFF);
            rec[REC_STORE_INTRO + (i * REC_STORE_ENTRY) + 3] = (byte) ((funcKeyCode[i] >> 8) & 0xFF);
            rec[REC_STORE_INTRO + (i * REC_STORE_ENTRY) + 4] = (byte) ((funcKeyCode[i] >> 0) & 0xFF);
        }//for i

        try {
            // Unlike loadKeys, this creates the store if it does not exist yet.
            rs = RecordStore.openRecordStore(SudokuME.REC_STORE_NAME, true);
            re = rs.enumerateRecords(new _findRecordId(), null, false);
            if (re.hasNextElement()) {
                // There is a KeyCode-Record
                rs.setRecord(re.nextRecordId(), rec, 0, REC_STORE_SIZE);
            } else {
                // no Keycode record, add a new one
                rs.addRecord(rec, 0, REC_STORE_SIZE);
            }
        } catch (Exception ex) {
            if (!(ex instanceof RecordStoreNotFoundException) && SudokuME.debug) {
                ex.printStackTrace();
            }
            Alert alert = new Alert("Error", "Unable to save KeyCodes due to error in record store", null, AlertType.ERROR);
            alert.setTimeout(3000);
            SudokuME.display.setCurrent(alert, SudokuME.display.getCurrent());
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }//saveKeys()

    /**
     * Loads the Canvas
     */
    public void loadCanvas(Display d, Displayable p) {
        // Command objects are created fresh on each call. The list starts at the Return row, where
        // only the Select (exit) command is attached, and keyPressed adds and removes the rest as
        // item changes.
        parent = p;
        display = d;
        exitCommand = new Command("Select", Command.EXIT, 1);
        programKeyCode = new Command("Program", Command.STOP, 1);
        clearKeyCode = new Command("Clear", Command.OK, 2);
        setCommand = new Command("Command", Command.OK, 1);
        yesCommand = new Command("Yes", Command.OK, 1);
        noCommand = new Command("No", Command.CANCEL, 1);
        addCommand(exitCommand);
        setCommandListener(this);
        scroll = RETURN_TO_MENU;
        item = RETURN_TO_MENU;
        horizScroll = 0;
        // Full-screen mode is a MIDP 2 call, so on other devices the setting has no effect here.
        if (SudokuME.hasMIDP2) {
            if (useFullScreen) {
                setFullScreenMode(true);
            } else {
                setFullScreenMode(false);
            }
        }
        // fh must be set before display.setCurrent triggers the first paint.
        fh = Font.getDefaultFont().getHeight();
        display.setCurrent(this);
    }//loadCanvas

    /**
     * Paints the Canvas
     */
    public void paint(Graphics g) {
        // number is how many whole rows fit. For example, a height of 160 with fh 16 gives 10
        // rows.
        int width = getWidth();
        int height = getHeight();
        int number = height / fh;
        int maxLength = 0;
        int j = 0;
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
        if (useFullScreen) {
            g.setColor(0, 0, 0);
            // In full-screen mode, one line plus 3 pixels at the bottom is kept for the centred
            // Menu label, and the row count is recomputed from the reduced height.
            height -= fh + 3;
            number = height / fh;
            g.drawString("Menu", width / 2, height + fh + 3, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // The loop starts at scroll, which may be negative, so settings rows and key rows are
        // drawn by the same loop and stop at the screen or list end.
        for (int i = scroll; j < number && i < funcStr.length; i++, j++) {
            StringBuffer out = new StringBuffer();
            // The selected row is drawn white on a black bar.
            if (item == i) {
                g.setColor(0, 0, 0);
                g.fillRect(0, j * fh, width, fh);
                g.setColor(255, 255, 255);
            } else {
                g.setColor(0, 0, 0);
            }
            if (i == RETURN_TO_MENU) {
                out = new StringBuffer("Return to Menu");
            } else if (i == USE_FULL_SCREEN) {
                out = new StringBuffer("Use Full Screen");
                if (useFullScreen) {
                    out.append(": YES");
                } else {
                    out.append(": NO");
                }
            } else if (i == AUTO_WORKING) {
                out = new StringBuffer("Auto-Calc Working");
                if (autoWorking) {
                    out.append(": YES");
                } else {
                    out.append(": NO");
                }
            } else if (i == WORKING_IN_CELL) {
                out = new StringBuffer("In-Cell Working Displ.");
                if (workingInCell) {
                    out.append(": YES");
                } else {
                    out.append(": NO");
                }
            } else if (i == BLANK_WORKING) {
                out = new StringBuffer("Auto-Blank Working");
                if (blankWorking) {
                    out.append(": YES");
                } else {
                    out.append(": NO");
                }
            } else {
                out.append(funcStr[i] + ": ");
                // While the selected row is being programmed, it shows a prompt, with SHIFT+ once
                // SHIFT has been pressed, instead of the current binding.
                if (item == i && programming) {
                    if (shift) {
                        out.append("SHIFT+");
                    }
                    out.append("<<press key>>");
                } else {
                    // A command flag takes priority over any key code. A row with neither shows
                    // only its name.
                    if (bool_funcKeyCommand[i]) {
                        out.append("Command soft key");
                    } else if (funcKeyCode[i] != 0) {
                        if (funcKeyShifted[i]) {
                            out.append("SHIFT+");
                        }
                        out.append(getKeyName(funcKeyCode[i])).append(" (").append(funcKeyCode[i]).append(")");
                    }
                }
            }
            // Only the widest row drawn in this pass counts toward maxLength, so rows scrolled off
            // screen do not affect the horizontal limit.
            g.drawString(out.toString(), 2 + horizScroll, j * fh, Graphics.LEFT | Graphics.TOP);
            if (g.getFont().stringWidth(out.toString()) > maxLength) {
                maxLength = g.getFont().stringWidth(out.toString());
            }
        }
        // If the widest row would end before the right edge, the offset is moved so it ends at the
        // edge, but never above 0. With width 128, maxLength 200 and horizScroll -80, 202 < 208
        // gives -74.
        if (maxLength + 2 < width - horizScroll) {
            horizScroll = width - maxLength - 2;
            if (horizScroll > 0) {
                horizScroll = 0;
            }
        }
    }//paint(g)

    /**
     * returns the funcKey Id of the key with passed keyCode
     */
    public int findKeyCode(int keyCode, boolean shift) {
        // Returns the lowest index whose code and shift state both match, or -1. Unassigned
        // entries hold 0, so a code of 0 matches the first unassigned entry with the same shift
        // flag.
        for (int i = 0; i < funcStr.length; i++) {
            if (funcKeyCode[i] == keyCode && funcKeyShifted[i] == shift) {
                return i;
            }
        }
        return -1;
    }// findKeyCode

    /**
     * Reacts to pressed keys
     */
    public void keyPressed(int keyCode) {
        // This is the same row count as paint, less the full-screen label line.
        int number = (getHeight() / fh) - ((useFullScreen) ? 1 : 0);
        int oldItem = item;
        if (programming) {
            // On a non-soft row other than SHIFT itself, the SHIFT key only arms shift and keeps
            // waiting for the real key.
            if (item != SHIFT && item < LEFT_SOFT && keyCode == funcKeyCode[SHIFT]) {
                shift = true;
            } else {
                // i is the function that already owns this key and shift combination, if any, and
                // decides whether that binding is kept, refused or removed.
                int i = findKeyCode(keyCode, shift);
                if (i >= 0) {
                    // A clash with MENU sets keyCode to 0, so the function being programmed ends
                    // up unassigned below. MENU itself may keep its key.
                    if (i == 0 && item != MENU && item < LEFT_SOFT) {
                        Alert alert = new Alert("Warning", "This key is used by MENU and cannot be used for this function too. Change the key assigned to MENU or choose a different combination for this function", null, AlertType.WARNING);
                        alert.setTimeout(4000);
                        SudokuME.display.setCurrent(alert, SudokuME.display.getCurrent());
                        keyCode = 0;
                        shift = false;
                    } else if (item == LOCK_WORKING && (i == INCREMENT || i == LOCK_CELL || i == UNDO)) {
                        // no problem: allow double programming
                    } else if (i == LOCK_WORKING && (item == INCREMENT || item == LOCK_CELL || item == UNDO)) {
                        // no problem: allow double programming
                    } else if (item < LEFT_SOFT && i >= LEFT_SOFT || item >= LEFT_SOFT && i < LEFT_SOFT) {
                        // no problem: allow double programming
                    } else {
                        // just delete
                        funcKeyCode[i] = 0;
                        funcKeyShifted[i] = false;
                    }
                }
                // The selected function always takes the pressed code, which is 0 after a MENU
                // clash, and the current shift state.
                funcKeyCode[item] = keyCode;
                funcKeyShifted[item] = shift;
                // Only key codes are compared here, not shift flags. The warning leaves both
                // assignments in place.
                if (funcKeyCode[LEFT_SOFT] == funcKeyCode[MID_SOFT] && funcKeyCode[LEFT_SOFT] != 0 || funcKeyCode[LEFT_SOFT] == funcKeyCode[RIGHT_SOFT] && funcKeyCode[LEFT_SOFT] != 0 || funcKeyCode[MID_SOFT] == funcKeyCode[RIGHT_SOFT] && funcKeyCode[MID_SOFT] != 0) {
                    Alert alert = new Alert("Warning", "You have programmed 2 soft keys with the same code - this cannot be accepted. Please clear or reprogram one of them", null, AlertType.WARNING);
                    alert.setTimeout(4000);
                    SudokuME.display.setCurrent(alert, SudokuME.display.getCurrent());
                }
                // Programming ends, and the listener and commands are restored to match the
                // selected row.
                programming = false;
                setCommandListener(this);
                addCommand(programKeyCode);
                // the same commands as moving onto this row gives
                if (item != MENU) {
                    addCommand(clearKeyCode);
                }
                if (item < LEFT_SOFT) {
                    addCommand(setCommand);
                }
            }
        } else {
            // Outside programming, only game actions are used: UP and DOWN move by one row, and
            // LEFT and RIGHT scroll sideways.
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    if (item > RETURN_TO_MENU) {
                        item--;
                    }
                    // Keeps one row above the selection visible. Moving from item 3 to 2 with
                    // scroll 2 sets scroll to 0, and the result is never below -5.
                    if (scroll >= item - 1) {
                        scroll = item - 2;
                    }
                    if (scroll < RETURN_TO_MENU) {
                        scroll = RETURN_TO_MENU;
                    }
                    break;
                case Canvas.DOWN:
                    if (item < funcStr.length - 1) {
                        item++;
                    }
                    // Keeps one row below the selection visible. With 8 rows, scroll -5 and item
                    // moving to 2, -5+8 <= 3, so scroll becomes 2+2-8 = -4.
                    if (scroll + number <= item + 1) {
                        scroll = item + 2 - number;
                    }
                    if (scroll < RETURN_TO_MENU) {
                        scroll = RETURN_TO_MENU;
                    }
                    break;
                case Canvas.LEFT:
                    horizScroll += HORIZ_SCROLL_DIST;
                    if (horizScroll > 0) {
                        horizScroll = 0;
                    }
                    break;
                case Canvas.RIGHT:
                    // Has no lower limit here. paint pulls it back once the widest row would end
                    // before the right edge.
                    horizScroll -= HORIZ_SCROLL_DIST;
                    break;
            }//switch getGameAction
            // Each row type has its own set of commands, and the changes below assume item moved
            // by exactly one row. Removing a command that is not attached has no effect, by the
            // MIDP contract.
            if (item != oldItem) {
                if (item == RETURN_TO_MENU) {
                    if (oldItem == USE_FULL_SCREEN) {
                        removeCommand(yesCommand);
                        removeCommand(noCommand);
                    }
                    addCommand(exitCommand);
                } else if (item == USE_FULL_SCREEN) {
                    // Leaving the Return row swaps Select for Yes and No. On non-MIDP 2 devices
                    // Yes is left off, because full screen cannot be set.
                    if (oldItem == RETURN_TO_MENU) {
                        removeCommand(exitCommand);
                        if (SudokuME.hasMIDP2) {
                            addCommand(yesCommand);
                        }
                        addCommand(noCommand);
                    } else if (oldItem == AUTO_WORKING && !SudokuME.hasMIDP2) {
                        removeCommand(yesCommand);
                    }
                } else if (item == AUTO_WORKING) {
                    // Coming from the full-screen row on a non-MIDP 2 device, Yes was missing, so
                    // it is added for the other settings rows.
                    if (oldItem == USE_FULL_SCREEN && !SudokuME.hasMIDP2) {
                        addCommand(yesCommand);
                    }
                } else if (item == BLANK_WORKING) {
                    // BLANK_WORKING is the last settings row. Coming up from MENU means the
                    // key-row commands go and Yes and No come back.
                    if (oldItem == MENU) {
                        removeCommand(programKeyCode);
                        removeCommand(setCommand);
                    }
                    addCommand(yesCommand);
                    addCommand(noCommand);
                } else if (item == MENU) {
                    // MENU has Program and the Command choice, but no Clear, since MENU always
                    // keeps a key or a command.
                    if (oldItem == BLANK_WORKING) {
                        removeCommand(yesCommand);
                        removeCommand(noCommand);
                    } else {
                        removeCommand(clearKeyCode);
                    }
                    addCommand(programKeyCode);
                    addCommand(setCommand);
                } else if (item >= LEFT_SOFT) {
                    // Soft-key rows keep Program and Clear, but never the Command choice.
                    if (oldItem < LEFT_SOFT) {
                        removeCommand(setCommand);
                    }
                } else {
                    // Ordinary key rows have Program, Clear and the Command choice, and are
                    // entered from MENU or from the first soft row.
                    if (oldItem == MENU) {
                        addCommand(clearKeyCode);
                    }
                    if (oldItem >= LEFT_SOFT) {
                        addCommand(setCommand);
                    }
                }
            }
        }//if programming

        repaint();
    }//keyPressed(keyCode)

    /**
     * Reacts to a key being released.
     */
    public void keyReleased(int key) {
        // Releasing SHIFT drops the armed shift state, even during programming, so a shifted
        // binding needs SHIFT held until the second key is pressed.
        if (key == funcKeyCode[SHIFT]) {
            shift = false;
            repaint();
        }
    }//keyReleased

    /**
     * Fills the funcKeyCommand Array with actual values
     */
    private void _fillFuncKeyCommandArray() {
        // Each enabled entry gets a Command whose type comes from a counter starting at CANCEL, one
        // step per enabled entry up to the last type, ITEM. Disabled entries get null.
        int last = Command.CANCEL;
        // With MENU and UNDO enabled, MENU gets CANCEL and UNDO gets OK. From the sixth enabled
        // entry on, every entry gets ITEM.
        for (int i = 0; i < funcStr.length; i++) {
            if (bool_funcKeyCommand[i]) {
                funcKeyCommand[i] = new Command(funcStr[i], last, 1);
                if (last < Command.ITEM) {
                    last++;
                }
            } else {
                funcKeyCommand[i] = null;
            }
        }
    }//_fillFuncKeyCommandArray

    /**
     * Reacts to pressed commands
     */
    public void commandAction(Command c, Displayable d) {
        // Select is attached only on the Return row. Leaving also refreshes funcKeyCommand, so
        // Command choices made here take effect.
        if (c == exitCommand) {
            removeCommand(exitCommand);
            if (SudokuME.hasMIDP2) {
                setFullScreenMode(false);
            }
            _fillFuncKeyCommandArray();
            display.setCurrent(parent);
        } else if (c == programKeyCode) {
            // A Command binding is dropped first, so the captured key becomes the binding.
            programming = true;
            shift = false;
            bool_funcKeyCommand[item] = false;
            // With no listener, commands cannot fire while a key is awaited. keyPressed sets the
            // listener again once it has captured the key.
            setCommandListener(null);
            removeCommand(programKeyCode);
            removeCommand(setCommand);
            removeCommand(clearKeyCode);
        } else if (c == clearKeyCode) {
            // Clear leaves the shift flag as it is, but paint and findKeyCode for a shifted
            // combination ignore an entry whose code is 0.
            funcKeyCode[item] = 0;
            bool_funcKeyCommand[item] = false;
        } else if (c == setCommand) {
            // The key code is zeroed, so the function is reached only through its Command.
            funcKeyCode[item] = 0;
            bool_funcKeyCommand[item] = true;
        } else if (c == yesCommand) {
            // Yes and No act on whichever settings row is selected. On the full-screen row they
            // change nothing without MIDP 2.
            if (item == USE_FULL_SCREEN) {
                if (SudokuME.hasMIDP2) {
                    useFullScreen = true;
                    setFullScreenMode(true);
                }
            } else if (item == AUTO_WORKING) {
                autoWorking = true;
            } else if (item == WORKING_IN_CELL) {
                workingInCell = true;
            } else if (item == BLANK_WORKING) {
                blankWorking = true;
            } else {
                // On any other row, the stray command is just taken off.
                removeCommand(yesCommand);
            }
        } else if (c == noCommand) {
            if (item == USE_FULL_SCREEN) {
                if (SudokuME.hasMIDP2) {
                    useFullScreen = false;
                    setFullScreenMode(false);
                }
            } else if (item == AUTO_WORKING) {
                autoWorking = false;
            } else if (item == WORKING_IN_CELL) {
                workingInCell = false;
            } else if (item == BLANK_WORKING) {
                blankWorking = false;
            } else {
                removeCommand(noCommand);
            }
        }
        repaint();
    }//commandAction

    /**
     * Class implementing the RecordFilter to search for correct record
     */
    private class _findRecordId implements RecordFilter {

        /**
         * A record matches when its first byte, where saveKeys writes the format version, is at
         * least 4 and its second byte marks a key-code record.
         */
        public boolean matches(byte[] rec) {
            return (rec[0] >= 4 && rec[1] == SudokuME.KEYCODE_RECORD);
        }
    }
}//class ProgKeys
