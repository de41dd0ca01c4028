package sudoku;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 
 * This is it. The big cheese. This is the class that handles pretty much all
 * this program does (aside from UI).
 * 
 * This class, when passed a 2D array of bytes describing a 9x9 or 12x12 grid of
 * integers, can count how many solutions there are to the puzzle (up to a
 * limit).
 * 
 * The solver picks the square on the grid with the fewest possible entries as
 * the place to continue a brute force search.
 * 
 */
class GameData
{
    // These are used together for PersistentStorage as well as in-game (duh)
    int recordId; // Needed for PersistentStorage - purposely not private
    byte formatVersion;
    Date creationDate;
    Date savedDate;
    int timer;
    String title; 

    // These are used in-game as well as Serialized and stored to disk / recordstore
    int gridSz;
    /**
     * Indexed [x][y]: the first index is the column, the second the row. 0 is an empty cell.
     */
    byte[][] grid;
    boolean[][] locked;
    /**
     * Bit k set means value k + 1 is still a candidate; filled cells hold 0 after createWorking.
     */
    short[][] working;

    // For regions (e.g. 3x3 within 9x9 sudoku) set size for width and height
    int setW, setH;

    // Default max number of solutions for solve()
    final int DEFAULT_MAX_SOLUTIONS = 20;

    // Temporary working space
    boolean[][] collisions;
    static String lastErrorMessage = null;

    private static final int TITLE_SZ = 20;

    // For dynamically allocated solution stack
    class SolutionStack
    {
        /**
         * Each node holds its own copy of grid and working, so a saved state is unaffected by
         * later moves in solve(). The top of the stack is the outer head field, not a node.
         */
        byte[][] grid;
        short[][] working;
        int x, y;
        int numWorking;
        SolutionStack next;

        /**
         * Every push copies both arrays: for a 9x9 grid that is 81 bytes plus 81 shorts per node.
         */
        void push(byte[][] _grid, short[][] _working, int _x, int _y,
            int _numWorking)
        {
            SolutionStack newItem = new SolutionStack();
            newItem.grid = new byte[gridSz][gridSz];
            newItem.working = new short[gridSz][gridSz];
            for (int y = 0; y < gridSz; y++)
                for (int x = 0; x < gridSz; x++)
                {
                    newItem.grid[x][y] = _grid[x][y];
                    newItem.working[x][y] = _working[x][y];
                }
            newItem.x = _x;
            newItem.y = _y;
            newItem.numWorking = _numWorking;
            newItem.next = head;
            head = newItem;
        }

        boolean hasMoreElements()
        {
            // The bottom of the stack is marked by an entry without a grid
            return (head.grid != null);
        }

        SolutionStack pop()
        {
            SolutionStack popped = head;
            // On the bottom sentinel head is left in place and the sentinel itself is returned, so
            // callers test the returned grid for null.
            if (hasMoreElements())
            {
                head = head.next;
                popped.next = null;
            }
            return popped;
        }
    }

    /**
     * Reset at the start of each solve(), so states left from a previous call are dropped.
     */
    private SolutionStack head;

    /**
     * Only used to get at the class for resource loading
     */
    private GameData()
    {
    }

    /**
     * For creating new blank grids
     */
    GameData(int _gridSz)
    {
        // The new grid is all zeros, so no cell ends up locked.
        this(_gridSz, new byte[_gridSz][_gridSz], null);
    }

    /**
     * For creating from a grid
     */
    GameData(int _gridSz, byte[][] _grid, String _title)
    {
        recordId = -1; // NULL
        title = _title;
        creationDate = new Date();
        gridSz = _gridSz;
        // The caller's array is kept, not copied, so changes through either reference are shared.
        grid = _grid;
        locked = new boolean[gridSz][gridSz];
        // working stays all zero until createWorking is called.
        working = new short[gridSz][gridSz];

        // Any value present at creation becomes a locked clue.
        for (int y = 0; y < gridSz; y++)
            for (int x = 0; x < gridSz; x++)
                locked[x][y] = (grid[x][y] > 0);
        _init();
    }

    /**
     * Called from persistent storage
     */
    private GameData(int _recordId, byte[] buf) throws IOException
    {
        // The record id is only known here, so it is set after the stream has been read.
        this(new DataInputStream(new ByteArrayInputStream(buf)));
        recordId = _recordId;
    }

    /**
     * Main deserializing constructor
     */
    private GameData(DataInputStream dis) throws IOException
    {
        // Field order must mirror save(): version, mode (v4+), creation and save dates, timer and
        // title (v3+), size byte, grid, locked bits, working masks.
        recordId = -1; // NULL
        formatVersion = dis.readByte(); // Version 3 and later have title and
                                        // timer
        if (formatVersion >= 4)
        {
            byte mode = dis.readByte(); // 1 = saved game
            if (mode != SudokuME.SAVE_GAME_RECORD) throw new IOException("Stream does not represent a Save Game");
        }
        creationDate = new Date(dis.readLong());
        savedDate = new Date(dis.readLong());
        // Older records carry no title; _init then builds one such as "9x9".
        if (formatVersion >= 3)
        {
            timer = dis.readInt();
            title = _readASCIIString(TITLE_SZ, dis);
        }
        // save() keeps only the low 7 bits, so sizes above 127 cannot round-trip.
        gridSz = dis.readByte();
        grid = new byte[gridSz][gridSz];
        locked = new boolean[gridSz][gridSz];
        working = new short[gridSz][gridSz];

        _readRLE_8(grid, dis);
        _readBools(locked, dis);
        _readRLE_16(working, dis);

        dis.close();
        _init();
    }

    private void _init()
    {
        // Generate a title - client may set this later
        if (title == null) title = ""+gridSz+"x"+gridSz;

        // Region sizes are only set for 9 and 12; the region arithmetic elsewhere takes % and / by
        // setW and setH.
        switch (gridSz)
        {
            case 9:
                setW = 3;
                setH = 3;
                break;

            // 12x12 regions are 4 wide and 3 high, giving 3 regions across and 4 down.
            case 12:
                setW = 4;
                setH = 3;
                break;
        }
        // collisions must exist before updateCollisions fills it.
        collisions = new boolean[gridSz][gridSz];
        updateCollisions(0, 0);
    }

    /**
     * 
     * To save space, we use a crude run length encoding format. When encoding
     * 1-byte numbers, packing bits seems overkill at this stage, so instead we
     * prefix a run with the top bit set. That means 2 bytes for a run, which
     * is only used for runs longer than 3.
     * 
     */

    static void _readRLE_8(byte[][] grid, DataInputStream dis) throws IOException
    {
        // Cells are read with x varying fastest: index i maps to (i % size, i / size), so in a 9x9
        // grid i = 10 is (1, 1).
        int size = grid.length;
        byte nextByte;
        int i = 0;
        while (i < size * size)
        {
            nextByte = dis.readByte();
            // A set top bit marks a run, so literal values must stay below 128.
            if ((nextByte & 128) != 0) // Run
            {
                // Bytes 0xD1 0x00 fill 81 cells with 0, which is how an empty 9x9 grid is stored.
                int len = (nextByte & 127);
                byte val = dis.readByte();
                for (int iRun = i; iRun < i + len; iRun++)
                    grid[iRun % size][iRun / size] = val;
                // Together with the i++ below, this advances i by len.
                i += len - 1;
            }
            else
            {
                grid[i % size][i / size] = nextByte;
            }
            i++;
        }
    }

    private static void _readRLE_16(short[][] grid, DataInputStream dis) throws IOException
    {
        int size = grid.length;
        short nextShort;
        int i = 0;
        while (i < size * size)
        {
            nextShort = dis.readShort();
            // Same scheme with 16-bit words; the candidate masks stored here stay far below
            // 0x8000, so a literal is never read as a run.
            if ((nextShort & 0x8000) != 0) // Run
            {
                int len = nextShort & 0x7FFF;
                short val = dis.readShort();
                for (int iRun = i; iRun < i + len; iRun++)
                    grid[iRun % size][iRun / size] = val;
                i += len - 1;
            }
            else
            {
                grid[i % size][i / size] = nextShort;
            }
            i++;
        }
    }

    /**
     * 
     * For reading booleans, packed eight to a byte. We plough through one bool
     * per pass and pick its bit out of the buffer. Maybe not the best
     * performance, but it does compress reasonably well.
     * 
     */
    private static void _readBools(boolean[][] bools, DataInputStream dis) throws IOException
    {
        int size = bools.length;
        int num = size * size;
        // Rounds up: 81 cells need 11 bytes, 144 cells need 18.
        int requiredLen = (num % 8 == 0) ? (num / 8) : (num / 8 + 1);
        short[] buf = new short[requiredLen];
        for (int i = 0; i < buf.length; i++)
            buf[i] = (short) (dis.readByte() & 0x00FF);
        for (int i = 0; i < num; i++)
        {
            // Cell 0 is bit 7 of the first byte; this must match _writeBools.
            int unpacking = 1 << (7 - (i % 8)); // Reading these in "backwards"
            int reading = i / 8;
            bools[i % size][i / size] = ((buf[reading] & unpacking) > 0);
        }
    }

    private static String _readASCIIString(int sz, DataInputStream dis) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        byte nextChar;
        for (int i = 0; i < sz; i++)
        {
            nextChar = dis.readByte();
            // Stops at the first zero byte; a title that filled all sz bytes has no terminator and
            // the loop ends after sz reads.
            if (nextChar > 0) buf.append((char) nextChar);
            else i = sz;
        }
        return buf.toString();
    }

    /**
     * Saves to the record store
     */
    boolean save()
    {
        // rs stays null if opening the store fails; the exception closeRecordStore then throws is
        // swallowed in finally.
        RecordStore rs = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Must stay in step with the version checks in the stream constructor, catalogue() and
            // _findRecordId.
            dos.writeByte(SudokuME.FORMAT_VERSION); // Version (bump always when appropriate)
            dos.writeByte(SudokuME.SAVE_GAME_RECORD);

            dos.writeLong(creationDate.getTime());
            // The save date is taken now; savedDate in memory is not updated here.
            dos.writeLong((new Date()).getTime());
            dos.writeInt(timer);
            _writeASCIIString(title, TITLE_SZ, dos);

            // Most we can handle is 2^7 ( 127x127 Sudoku, here we come...)
            dos.writeByte(gridSz & 0x007f);

            // Write run-length encoded arrays
            _writeRLE_8(grid, dos);
            _writeBools(locked, dos);
            _writeRLE_16(working, dos);

            // Closing flushes the data stream before the bytes are taken.
            dos.close();
            byte[] dataBuf = baos.toByteArray();

            rs = RecordStore.openRecordStore(SudokuME.REC_STORE_NAME, true);
            // -1 means not yet stored; the id from addRecord is kept, so later saves overwrite the
            // same record. Only new records are checked against free space.
            if (recordId == -1)	// Make sure there is enough space
            {
            	if (dataBuf.length > rs.getSizeAvailable())
            	{
            		lastErrorMessage = "Not enough space in record store.";
            		return false;
            	}
                recordId = rs.addRecord(dataBuf, 0, dataBuf.length);
            }
            else
                rs.setRecord(recordId, dataBuf, 0, dataBuf.length);
            
            return true;
        }
        catch (Exception e)
        {
            if (SudokuME.debug)
                e.printStackTrace();
            // lastErrorMessage is static, so it holds the last failure from any instance.
            lastErrorMessage = "Exception: "+e.toString();
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
        return false;
    }

    private static void _writeRLE_8(byte[][] grid, DataOutputStream dos) throws IOException
    {
        int size = grid.length;
        byte curByte;
        int endRun, i = 0;
        while (i < size * size)
        {
            curByte = grid[i % size][i / size];
            endRun = _findRepeat_8(grid, i);
            // A run costs 2 bytes, so only runs of 4 or more come out shorter.
            if ((endRun - i) > 3)
            // Only encode a run if it gets smaller
            {
                // The length goes into the low 7 bits; an empty 9x9 grid is one run of 81, written
                // as 0xD1 0x00.
                dos.writeByte(0x80 + ((endRun - i) & 0x7F));
                dos.writeByte(curByte); // Write run
                i = endRun - 1;
            }
            else
                dos.writeByte(curByte);
            i++;
        }
    }

    private static int _findRepeat_8(byte[][] grid, int start)
    {
        int size = grid.length;
        int i = start;
        byte start_val = grid[start % size][start / size];
        // Returns the index just past the run, so endRun - i is its length.
        while (i < size * size && i - start < 0x7F && grid[i % size][i / size] == start_val)
            i++;
        return i;
    }

    private static void _writeRLE_16(short[][] grid, DataOutputStream dos) throws IOException
    {
        int size = grid.length;
        short curShort;
        int endRun, i = 0;
        while (i < size * size)
        {
            curShort = grid[i % size][i / size];
            endRun = _findRepeat_16(grid, i);
            if ((endRun - i) > 3)
            {
                dos.writeShort(0x8000 + ((endRun - i) & 0x7FFF));
                dos.writeShort(curShort); // Write run
                i = endRun - 1;
            }
            else dos.writeShort(curShort);
            i++;
        }
    }

    private static int _findRepeat_16(short[][] grid, int start)
    {
        int size = grid.length;
        int i = start;
        short start_val = grid[start % size][start / size];
        while (i < size * size && i <= 0x7FFF && grid[i % size][i / size] == start_val)
            i++;
        return i;
    }

    private static void _writeBools(boolean[][] bools, DataOutputStream dos) throws IOException
    {
        int size = bools.length;
        int num = size * size;
        int requiredLen = (num % 8 == 0) ? (num / 8) : (num / 8 + 1);
        short[] buf = new short[requiredLen];
        for (int i = 0; i < num; i++)
        {
            if (bools[i % size][i / size])
            {
                int packing = 1 << (7 - (i % 8)); // As above - reading
                                                    // backwards
                buf[i / 8] |= packing;
            }
        }
        for (int i = 0; i < buf.length; i++)
            dos.writeByte(buf[i] & 0x0FF);

    }

    private static void _writeASCIIString(String str, int maxLen, DataOutputStream dos)
        throws IOException
    {
        // Truncates to maxLen; each char is cut to 7 bits, so no written byte is negative and the
        // reader's > 0 test only stops at the terminator.
        if (str.length() > maxLen) str = str.substring(0, maxLen);
        for (int i = 0; i < str.length(); i++)
            dos.writeByte(str.charAt(i) & 0x007f);

        // Save space if the string fills the whole field
        if (str.length() < maxLen) dos.writeByte(0); // Null terminate
    }

    /**
     * All marks are cleared before one cell is checked, so only that cell's conflicts stay marked.
     */
    void updateCollisions(int initial_x, int initial_y)
    {
        for (int y = 0; y < gridSz; y++)
            for (int x = 0; x < gridSz; x++)
                collisions[x][y] = false;
        _findCollisions(initial_x, initial_y);
    }

    boolean findAllCollisions()
    {
        // Shadows the field; marks from every cell accumulate because the field is not cleared
        // here.
        boolean collisions = false;
        for (int y = 0; y < gridSz; y++)
            for (int x = 0; x < gridSz; x++)
                if (_findCollisions(x, y)) collisions = true;
        return collisions;
    }

    // Returns false if no collision, true if collision
    private boolean _findCollisions(int x, int y)
    {
        // Compare the entry at (x, y) with its row, column and region
        // Don't compare (x, y)
        boolean collision = false;
        byte entry = grid[x][y];
        if (entry == 0)
            return true; // a 0 always collides with any other 0

        // Find anchor of region
        int regionXAnchor = x - (x % setW);
        int regionYAnchor = y - (y % setH);

        for (int i = 0; i < gridSz; i++)
        {
            if (grid[x][i] == entry && i != y)
            {
                collisions[x][i] = true;
                collision = true;
            }
            if (grid[i][y] == entry && i != x)
            {
                collisions[i][y] = true;
                collision = true;
            }
            // Find coordinates of region
            int zX = (i % setW), zY = (i / setW);
            int regionXAbs = zX + regionXAnchor;
            int regionYAbs = zY + regionYAnchor;
            if (grid[regionXAbs][regionYAbs] == entry && regionXAbs != x && regionYAbs != y)
            {
                collisions[regionXAbs][regionYAbs] = true;
                collision = true;
            }
        }
        return collision;
    }

    /**
     * 
     * These functions deal with the "working" array, which holds a bit mask
     * per cell of the values still possible there (9 or 12 bits wide,
     * depending on the size of puzzle)
     * 
     */

    void toggleWorking(int x, int y, int value)
    {
        // The bit index is value itself, unlike updateWorking, which clears bit value - 1.
        working[x][y] ^= 1 << value; // Toggle   
    }

    void createWorking()
    {
        createWorking(grid, working);
    }

    void createWorking(byte[][] _grid, short[][] _working)
    {
        // By doing it this way, we implicitly mark the grid as containing potentially incorrect
        // solutions (which it does). Chuck out this entire array to be sure the locked cells
        // don't contain erroneous data.
        // Set to 0 for filled cells, and gridSz bits set for empty cells

        short bitsSet = (short) ((1 << gridSz) - 1);

        // 3 for both sizes: 9 / 3 and 12 / 4.
        int regionsPerRow = gridSz / setW;

        for (int y = 0; y < gridSz; y++)
            for (int x = 0; x < gridSz; x++)
                if (_grid[x][y] > 0)
                    _working[x][y] = 0;
                else
                    _working[x][y] = bitsSet;

        int regionAnchorX;
        int regionAnchorY;

        // Pass i handles the column x == i, the row y == i and region i at once.
        for (int i = 0; i < gridSz; i++) // Each instance of these square
        {
            short xSeqResult = bitsSet;
            short ySeqResult = bitsSet;
            short zSeqResult = bitsSet;

            // Regions are numbered across, then down: in 12x12, region 5 starts at (8, 3).
            regionAnchorX = (i % regionsPerRow) * setW;
            regionAnchorY = (i / regionsPerRow) * setH;

            // Get a sequence of the row / column / region
            for (int j = 0; j < gridSz; j++)
            {
                // Bit value - 1 is cleared: value 4 clears bit 3.
                if (_grid[i][j] > 0)
                    xSeqResult &= ~(1 << (_grid[i][j] - 1));

                if (_grid[j][i] > 0)
                    ySeqResult &= ~(1 << (_grid[j][i] - 1));

                // j walks setW cells across, then moves to the next row of the region; this covers
                // exactly one region because setW * setH == gridSz.
                if (_grid[regionAnchorX + (j % setW)][regionAnchorY + (j / setW)] > 0)
                    zSeqResult &= ~(1 << (_grid[regionAnchorX + (j % setW)][regionAnchorY
                        + (j / setW)] - 1));
            }

            // Set all elements based on what we got, ANDing appropriate 0s

            for (int j = 0; j < gridSz; j++)
            {
                // Filled cells are already 0, so ANDing leaves them 0.
                _working[i][j] &= xSeqResult;
                _working[j][i] &= ySeqResult;
                _working[regionAnchorX + (j % setW)][regionAnchorY + (j / setW)] &= zSeqResult;
            }
        }
    }

    void updateWorking(int value, int x, int y)
    {
        updateWorking(value, x, y, grid, working);
    }

    void updateWorking(int value, int x, int y, byte[][] _grid, short[][] _working)
    {
        // Update elements
        // Source new value
        // Either populate or clear box
        byte oldVal = _grid[x][y];
        // Setting 0 on an empty cell also returns here.
        if ((byte) value == oldVal) return; // No point doing anything
        _grid[x][y] = (byte) value; // For solving

        // Populate
        if (oldVal != 0) // Rebuild
        {
            // Removing or replacing a value can make it a candidate again in many cells, so all
            // masks are rebuilt rather than patched.
            createWorking(_grid, _working);
        }
        else
            // Kill cells in working
        {
            // Placing a value in an empty cell only removes that value from the cell's row, column
            // and region.
            if (value > 0) // Update working in row / column
            {
                _working[x][y] = 0; // Unset cell as being editable

                short valTicked = (short) ~(1 << (value - 1)); // Unsetting this
                                                                // bit

                int regionAnchorX = x - (x % setW);
                int regionAnchorY = y - (y % setH);

                // Update row and column
                for (int i = 0; i < gridSz; i++)
                {
                    _working[x][i] &= valTicked;
                    _working[i][y] &= valTicked;
                    _working[regionAnchorX + (i % setW)][regionAnchorY + (i / setW)] &= valTicked;
                }
            }
        }
    }

    /**
     * 
     * The following function collects the values present in the column /
     * row / region of this cell by ORing them together. Inverting that shows
     * what values might possibly be set in this cell.
     * 
     */

    void updateWorkingCell(int x, int y)
    {
        // Bit v of n is set when value v appears in the cell's row, column or region, the cell
        // itself included; empty cells set bit 0.
        int n = 0;
        int regionAnchorX = x - (x % setW);
        int regionAnchorY = y - (y % setH);

        // This OR accumulates getting more and more bits set to indicate that
        // they are existing
        // So in the end, if it's all 1's, we don't want us there (or this).
        for (int i = 0; i < gridSz; i++)
            n |= 1 << grid[i][y];
        for (int i = 0; i < gridSz; i++)
            n |= 1 << grid[x][i];
        for (int i = 0; i < gridSz; i++)
            n |= 1 << grid[regionAnchorX + (i % setW)][regionAnchorY + (i / setW)];
        // Shifting right drops the empty-cell bit, so bit k means value k + 1. + binds tighter
        // than <<, so the mask is (1 << (gridSz + 1)) - 1, which is 1023 for 9.
        working[x][y] = (short) (~(n >> 1) & ((1 << gridSz + 1) - 1));
    }

    /**
     * 
     * Counts the solutions of the grid, up to maxSolutions. The first solution
     * found is copied back into the grid passed in.
     * 
     * The working array holds the possible values for each cell. Each pass
     * picks the empty cell with the fewest candidates, tries its lowest
     * candidate and pushes the state with the remaining candidates onto a
     * stack. When a cell has no candidates left, or a solution is found, the
     * previous state is popped and searching carries on from there.
     * 
     * This can take a lot of processing power.
     */

    int solve()
    {
        return solve(grid);
    }

    int solve(byte[][] _grid)
    {
        return solve(_grid, DEFAULT_MAX_SOLUTIONS);
    }

    int solve(byte[][] _grid, int maxSolutions)
    {
        int iSolutions = 0;
        // A copy, so that the caller's array only ever receives the first solution.
        byte[][] localCopy = new byte[gridSz][gridSz];
        for (int x = 0; x < gridSz; x++)
            System.arraycopy(_grid[x], 0, localCopy[x], 0, gridSz);
        short[][] localWorking = new short[gridSz][gridSz];

        // Initialise stack
        head = new SolutionStack();
        // Bottom sentinel: a node whose grid is null.
        head.next = null;
        head.grid = null;
        head.working = null;

        createWorking(localCopy, localWorking);

        while (true)
        {
            boolean solved = true;
            int minConstraint = -1;
            int mx = -1;
            int my = -1;
            int candidates;

            /**
             * Let's run through everything to find the first square with the
             * fewest possible entries. If there are none, bail out with
             * whatever we have
             */
            findCell:
            for (int x = 0; x < gridSz; x++)
            {
                for (int y = 0; y < gridSz; y++)
                {
                    if (localCopy[x][y] == 0)
                    {
                        solved = false;

                        candidates = 0;
                        for (int k = 0; k < gridSz; k++)
                            if ((localWorking[x][y] & (1 << k)) > 0) candidates++;

                        // An empty cell with no candidates means the current branch is a dead end.
                        if (candidates == 0)
                        {
                            // Grid not solved... fall back to a previous state
                            // and continue if we have it
                            SolutionStack restoreState = head.pop();
                            if (restoreState.grid != null)
                            {
                                // Accept this data - it's "the new original"
                                // (just a minor optimisation so we don't have
                                // to have extra chooks below).
                                mx = restoreState.x;
                                my = restoreState.y;
                                // The restored working already has the tried value cleared, and
                                // numWorking counts what is left.
                                minConstraint = restoreState.numWorking;
                                localCopy = restoreState.grid;
                                localWorking = restoreState.working;
                                // Jumps straight to trying the next candidate of the restored
                                // cell.
                                break findCell;
                            }
                            else
                                return iSolutions; // stack was empty =>
                                                    // there are, at most,
                                                    // iSolutions
                        }

                        if (candidates < minConstraint || minConstraint == -1)
                        {
                            // We've found the square with the absolute fewest
                            // definite solutions
                            mx = x;
                            my = y;
                            minConstraint = candidates;
                            // This only leaves the inner loop; the check below leaves the outer
                            // one.
                            if (candidates == 1) break;
                        }
                    }
                }

                if (minConstraint == 1) break; // Can't do better than a
                                                // single candidate
            }

            if (solved) // We've got a complete solution!!! Wahooo!
            {
                if (iSolutions == 0) // First solution
                {
                    for (int y = 0; y < gridSz; y++)
                        for (int x = 0; x < gridSz; x++)
                            _grid[x][y] = localCopy[x][y];
                }

                iSolutions++;

                if (iSolutions >= maxSolutions) return iSolutions; // We've
                                                                    // generated
                                                                    // too many
                                                                    // solutions

                // For incrementing the last node of the stack to find another
                // solution from one of the previous alterations
                SolutionStack restoreState = head.pop();
                if (restoreState.grid != null)
                {
                    // Accept this data as the new original
                    mx = restoreState.x;
                    my = restoreState.y;
                    minConstraint = restoreState.numWorking;
                    localCopy = restoreState.grid;
                    localWorking = restoreState.working;
                }
                else
                    return iSolutions; // Exhausted search stack
            }

            /**
             * Now we have to take the lowest value left in localWorking for
             * the chosen cell and try to solve with it. If we walk into a dead
             * end we retrace our moves.
             */

            int valToSet = -1;
            // Lowest candidate first; k is zero-based, hence valToSet + 1 below.
            for (int k = 0; k < gridSz; k++)
            {
                if ((localWorking[mx][my] & (1 << k)) > 0)
                {
                    valToSet = k;
                    break;
                }
            }

            if (valToSet < 0)
            {
                if (SudokuME.debug)
                    System.out.println("Error in solve - failed to find working value");
                return iSolutions;
            }

            // Cleared before pushing, so a saved state only holds the candidates not yet tried.
            localWorking[mx][my] &= ~(1 << valToSet); // Unset bit and update
                                                        // tilemap

            if (minConstraint > 1) // If this was the only candidate left,
                                    // saving the state would be a waste
            {
                try
                {
                    // minConstraint - 1 is the number of untried candidates left in the pushed
                    // state.
                    head.push(localCopy, localWorking, mx, my, minConstraint - 1);
                }
                catch (OutOfMemoryError e)
                {
                    // If we have exceeded the available memory, just
                    // return how many positions we've found already
                    if (SudokuME.debug)
                        System.out.println("Error in solve - Ran out of memory, failing");
                    // The count is then a lower bound, since the search stopped early.
                    return iSolutions;
                }
            }

            updateWorking(valToSet + 1, mx, my, localCopy, localWorking);
        }
    }

    /**
     * Lists the headers of all currently serialized games
     */

    static RecordEntry[] catalogue()
    {
        RecordStore rs = null;
        try
        {
            // false: a missing store throws, which is expected before the first save.
            rs = RecordStore.openRecordStore(SudokuME.REC_STORE_NAME, false);

            // The filter already drops v4 records of other types, so numRecords matches the
            // entries that fill list.
            RecordEnumeration enumRec = rs.enumerateRecords(new _findRecordId(), null, false);
            RecordEntry[] list = new RecordEntry[enumRec.numRecords()];
            // Make sure buffer is large enough for marginally nicer unpacking
            byte[] buf = new byte[842];
            // One buffer is reused for every record; getRecord throws if a record does not fit in
            // it.
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bais);
            int iList = 0;
            while (enumRec.hasNextElement())
            {
                int nextId = enumRec.nextRecordId();
                int recordLen = rs.getRecordSize(nextId);
                rs.getRecord(nextId, buf, 0);
                // Rewinds to offset 0 for the next record's header.
                bais.reset();
                byte formatVersion = dis.readByte();
                byte typeVer = SudokuME.SAVE_GAME_RECORD;
                if (formatVersion >= 4)
                    typeVer = dis.readByte();
                // Mirrors the filter, so only saved games are listed.
                if (typeVer != SudokuME.SAVE_GAME_RECORD) continue;
                dis.readLong(); // Creation date not needed for this
                dis.readLong(); // Last save date
                int timer = 0;
                String title = "Untitled game";
                if (formatVersion >= 3)
                {
                    // Read timer and title if available
                    timer = dis.readInt();
                    title = GameData._readASCIIString(TITLE_SZ, dis);
                }
                list[iList++] = new RecordEntry(nextId, recordLen, title, timer);
            }
            dis.close();
            return list;
        }
        catch (Exception e)
        {
            // Dud RecordStore is OK for first run
            if (!(e instanceof RecordStoreNotFoundException))
            {
                if (SudokuME.debug)
                    e.printStackTrace();
            }
            // An empty array means either no saved games or a failure; callers cannot tell which.
            return new RecordEntry[0]; // !!! Indicates exception !!!
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }

    static GameData load(RecordEntry rec)
    {
        // Any problems? Just load a blank boring empty grid.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(SudokuME.REC_STORE_NAME, false);
            return new GameData(rec.recordId, rs.getRecord(rec.recordId));
        }
        catch (Exception e)
        {
            if (!(e instanceof RecordStoreNotFoundException)) e.printStackTrace();
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
        // Any failure, including a missing store on the first run, yields a blank 9x9 grid.
        return new GameData(9); // Can fail if 1st time
    }

    static GameData load(String resourceName)
    {
        try
        {
            // The private constructor only provides a Class for getResourceAsStream. The resource
            // must use the layout save() writes; a missing resource gives null, and the failed
            // read lands in the catch.
            return new GameData(new DataInputStream((new GameData()).getClass()
                .getResourceAsStream(resourceName)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new GameData(9); // We just want a blank at this point...
    }

    static boolean delete(RecordEntry rec)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(SudokuME.REC_STORE_NAME, false);
            rs.deleteRecord(rec.recordId);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            lastErrorMessage = "Exception:" + e.toString();
            return false;
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }

    private static class _findRecordId implements RecordFilter
    {
        public boolean matches(byte[] match)
        {
            // match[0] is the format version and match[1] the mode byte written by save().
            if (match[0] < 4) return true;
            else
            {
                // Version 4 or later header always has type byte following
                return match[1] == SudokuME.SAVE_GAME_RECORD;
            }
        }
    }

}
