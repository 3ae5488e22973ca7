/*
 * Runs a MIDlet hockey game. startApp loads the string table, shows the canvas and starts a thread
 * that calls update about every 10 ms and asks for a repaint, with takeTurn keeping update and
 * paint from running at the same time. update counts down a splash, then initialises the game and
 * shows a menu, then drives loadingScreen through its phases before ticking currentScreen.
 * setKeyState turns raw key bitmasks into press and release events for key groups. Shared helpers
 * cover a packed resource bundle of three offset tables, string lookup, a reference-counted image
 * cache, record-store persistence of options and a saved game, CRC-32 and fixed-point maths with
 * 12 fraction bits.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in the static instance, which the static helpers getString,
 * openResource and readFully's callers read.
 */
public class AppNHL2006 extends MIDlet implements Runnable {
    /**
     * Fixed-point with 12 fraction bits (4096 is 1.0), set by initGame and zero until then.
     */
    public int friction;
    public int puckDrag;
    /**
     * Game screen made by startGame; update ticks it and paint draws it only while loadingScreen
     * is null and its menu is not shown.
     */
    public GameCanvas currentScreen;
    public static AppNHL2006 instance;
    /**
     * Passed to loadingScreen.advanceState and replaced by its result each unpaused update; 100
     * ends loading and resets it to 0.
     */
    public int loadPhase;
    public GameCanvas2 canvas;
    private Thread gameThread;
    public static Command spaceCommand;
    public static Command[] menuCommands = new Command[4];
    /**
     * Keeps the run loop going; destroyApp clears it, and so does onEvent during the splash.
     */
    protected boolean running;
    /**
     * Set by destroyApp so run does not call destroyApp a second time once its loop ends.
     */
    public boolean quit;
    public boolean restartRequested;
    /**
     * True while neither update nor paint holds the turn; volatile because the game thread and the
     * paint thread both read and write it.
     */
    private volatile boolean idle = true;
    protected boolean started;
    private long lastTime;
    public int screenWidth;
    public int screenHeight;
    /**
     * Key-bit groups, each reported to screens as one key; initGame fills the first flagCount of
     * them.
     */
    protected int[] flagMasks;
    protected int flagCount;
    /**
     * One mask per group that is currently reported as pressed, so a release event is sent only
     * after a press.
     */
    protected int flagState;
    /**
     * Last full key bitmask given to setKeyState, used to spot changed bits.
     */
    protected int keyState;
    /**
     * Packed key: the low 12 bits name the resource and bits 12 to 31 give its byte length, as
     * loadStringTable and openResource read it.
     */
    public int stringTableKey;
    protected byte[] stringTable;
    /**
     * tableEnds, tableOffsets and entryCounts each hold one slot per bundle table (three), filled
     * by loadBundle and parseTables.
     */
    public int[] tableEnds;
    public int[][] tableOffsets;
    public int[] entryCounts;
    protected int heldKeys;
    /**
     * While set, this screen gets key events first, and its advanceState and drawLoading replace
     * the normal tick and draw.
     */
    public GameCanvas loadingScreen;
    /**
     * Milliseconds left on the splash; update lowers it by frame time except while
     * GameCanvas2.paused.
     */
    public int splashTimer;
    /**
     * Four option bytes, stored as the first four bytes of the 8-byte record in "opt"; getOption
     * maps index 2 and loadLanguage reads index 3.
     */
    public byte[] options;
    public static int rinkCenterX;
    public static String version;
    /**
     * Packed data read once by loadBundle, on the first getChunk, and dropped by clearCache so the
     * next getChunk rereads it.
     */
    public byte[] bundle;
    /**
     * Reused by every getChunk, so each returned chunk is overwritten by the next call; with its
     * 4-byte length prefix the chunk data must fit in 1020 bytes.
     */
    private byte[] chunkBuffer;
    public String[] teamNames;
    /**
     * Milliseconds between the last two turns the game thread took, passed to update.
     */
    private int frameMs;
    public String homeLabel;
    public String awayLabel;
    /**
     * Parallel slot arrays for loadImage: a slot is free when its imageIds entry is 0, and
     * imageRefs counts holders until releaseImage frees it.
     */
    private int[] imageIds;
    private int[] imageKeys;
    private int[] imageRefs;
    private Image[] imageCache;
    /**
     * Built once when the class loads, so crc32 only does table lookups.
     */
    private static final long[] crcTable = buildCrcTable();
    public byte[] basePalette;
    public boolean restored;
    /**
     * Elements that shareCached can hand to new elements of the same kind, kept with addToCache
     * and removeFromCache.
     */
    private Vector spriteCache;
    public Random rng;

    static {
        rinkCenterX = 294912;
    }

    public AppNHL2006() {
        this.spriteCache = new Vector();
        this.imageIds = new int[32];
        this.imageKeys = new int[32];
        this.imageRefs = new int[32];
        this.imageCache = new Image[32];
        this.stringTableKey = -1;
        this.lastTime = System.currentTimeMillis();
        this.restartRequested = false;
        this.entryCounts = new int[3];
        this.tableEnds = new int[3];
        this.tableOffsets = new int[3][];
        this.chunkBuffer = new byte[1024];
        this.options = new byte[4];
        // Set before GameCanvas2 is built, so getString and openResource can be used from here on.
        AppNHL2006.instance = this;
        this.canvas = new GameCanvas2();
        this.rng = new Random();
        // The splash lasts 4000 ms of update time.
        this.splashTimer = 4000;
        // Defaults that stay in use until loadOptions reads a stored record.
        this.options[0] = 0;
        this.options[1] = 1;
        this.options[2] = 1;
        this.options[1] = 1;
        // Same key loadLanguage picks for options[3] 0 and 1; paint needs it for the splash text
        // before initGame runs loadLanguage.
        this.stringTableKey = 7311370;
        version = this.getAppProperty("MIDlet-Version");
    }
    
    protected final void startApp() throws MIDletStateChangeException {
        try {
            
        	// gameThread is null only on the first start; later calls are resumes after pauseApp.
        	if (this.gameThread == null) {
                this.keyState = 0;
                this.loadStringTable();
                
                if (this.canvas != null) {
                    Display.getDisplay(this).setCurrent(this.canvas);
                } 
                
                // removeFromCache drops the player from spriteCache if loading its sprite placed
                // it there, so shareCached never hands it on.
                final Player player = new Player(17674244);
                player.loadSprite(0);
                this.removeFromCache(player);
                this.running = true;
                
                this.gameThread = new Thread(this);
                this.gameThread.start();
            }
            else {
                // On resume, all held-key state is cleared so no key counts as still down from
                // before the pause, and currentScreen gets event 7.
                this.heldKeys = 0;
                this.keyState = 0;
                this.flagState = 0;
                if (this.currentScreen != null) {
                    this.currentScreen.handleEvent(this.currentScreen, 7, null, 0);
                }
            }
            System.currentTimeMillis();
        } 
        
        catch (Exception ex) {
        }
    }
    
    /**
     * Sends event 6 to currentScreen; run also calls it when one frame takes over 2000 ms.
     */
    protected final void pauseApp() {
        if (this.currentScreen != null) {
            this.currentScreen.handleEvent(this.currentScreen, 6, null, 0);
        }
    }
    
    /**
     * Each cleanup step has its own catch, so a failing onEvent still lets releaseScreen save the
     * game and options.
     */
    protected final void destroyApp(final boolean b) throws MIDletStateChangeException {
        this.quit = true;
        if (this.running) {
            this.running = false;
            Thread.yield();
        }
        try {
            this.onEvent(this, 1, null, 0);
        }
        catch (Exception ex) {}
        try {
            this.releaseScreen();
        }
        catch (Exception ex2) {}
        
        this.loadingScreen = null;
    }
    
    /**
     * n is the full new key bitmask. A flagMasks group counts as pressed when any of its bits goes
     * down. It counts as released as soon as its bits are not all held, so a two-bit mask releases
     * on lifting either key. Events go to loadingScreen first, else currentScreen: 4 means press
     * and 5 means release, with the mask as argument. With neither present, flagState stays unchanged
     * but keyState still updates.
     */
    final void setKeyState(final int n) {
        // Bits that changed since the last call; no change means no group can have changed either.
        final int n2 = this.keyState ^ n;
        if (n2 == 0) {
            return;
        }
        for (int i = 0; i < this.flagCount; ++i) {
            final int n3 = this.flagState & flagMasks[i];
            // Example for a two-bit group A|B not yet pressed: n holding A gives n&mask = A,
            // unlike n3 = 0, so a press is sent and flagState takes the whole mask. Then n holding
            // A|B equals n3, so nothing is sent. Then only B held gives B, unlike n3 = mask, so a
            // release is sent.
            if (n3 != (n & flagMasks[i])) {
                if (this.loadingScreen != null) {
                	if (n3 == 0) {
                        flagState |= flagMasks[i];
                        loadingScreen.handleEvent(loadingScreen, 4, null, flagMasks[i]);
                    }
                	
                    else {
                        flagState &= ~flagMasks[i];
                        loadingScreen.handleEvent(loadingScreen, 5, null, flagMasks[i]);
                    }
                }
                
                else if (this.currentScreen != null) {
                	
                	if (n3 == 0) {
                        this.flagState |= flagMasks[i];
                        this.currentScreen.handleEvent(this.currentScreen, 4, null, flagMasks[i]);
                    }
                    
                	else {
                        this.flagState &= ~flagMasks[i];
                        this.currentScreen.handleEvent(this.currentScreen, 5, null, flagMasks[i]);
                    }
                }
            }
        }
        
        // keyState always takes the new mask, even with no screen to notify.
        this.keyState = n;
    }
    
    protected final void initGame() {
        try {
            // Twenty slots are made but flagCount limits setKeyState to the first fourteen.
            this.flagMasks = new int[20];
            this.flagMasks[0] = 1;
            this.flagMasks[1] = 2;
            this.flagMasks[2] = 65792;
            this.flagMasks[3] = 8;
            this.flagMasks[4] = 8208;
            this.flagMasks[5] = 4128;
            this.flagMasks[6] = 16448;
            this.flagMasks[7] = 128;
            this.flagMasks[8] = 32772;
            this.flagMasks[9] = 512;
            this.flagMasks[10] = 393216;
            this.flagMasks[11] = 524288;
            this.flagMasks[12] = 2048;
            this.flagMasks[13] = 1024;
            this.flagCount = 14;
            this.flagState = 0;
            this.keyState = 0;
            // puckDrag is 6.0 (24576). friction is 12.0 divided by 1966/4096, about 0.48, which
            // comes to about 25.0 (102404).
            this.puckDrag = fixedDivide(49152, 8192);
            this.friction = fixedDivide(49152, 1966);
            // loadOptions runs first because loadLanguage chooses the table from options[3].
            this.loadOptions();
            this.loadLanguage();
            
            this.canvas.repaint();
        }
        catch (Exception ex) {}
    }

    /**
     * Takes the first cached element with the same kind and either the same subKind, or subKind 0
     * when the incoming one is -1. That element is passed to absorb on the incoming one and stays
     * cached.
     */
    final boolean shareCached(final Element element) {
        boolean b = false;
        if (element == null) {
            b = false;
            return b;
        }
        for (int i = 0; i < this.spriteCache.size(); ++i) {
            final Element cached = (Element)this.spriteCache.elementAt(i);
            // A cached subKind of 0 also matches an incoming subKind of -1; only the first match
            // is absorbed.
            if (cached != null && cached.kind == element.kind && (cached.subKind == element.subKind || (cached.subKind == 0 && element.subKind == -1))) {
                b = true;
                element.absorb(cached);
                break;
            }
        }
        return b;
    }

    /**
     * Returns whether the element was in spriteCache; null gives false.
     */
    final boolean removeFromCache(final Element element) {
        boolean b = false;
        if (element != null) {
            b = this.spriteCache.removeElement(element);
        }
        return b;
    }

    /**
     * Duplicates are ignored, so each Element is in spriteCache at most once.
     */
    final void addToCache(final Element element) {
        if (element != null && !this.spriteCache.contains(element)) {
            this.spriteCache.addElement(element);
        }
    }

    final boolean isCached(final Element element) {
        boolean b = false;
        if (element != null) {
            b = this.spriteCache.contains(element);
        }
        return b;
    }

    /**
     * Clears idle and tells whether it was set, in one step, so update and paint never both
     * take the same turn.
     */
    private synchronized boolean takeTurn() {
        boolean free = this.idle;
        this.idle = false;
        return free;
    }

    /**
     * idle is cleared while update or paint runs, so the other skips that turn. The loop wakes
     * every 10 ms and requests a repaint on each pass.
     */
    public final void run() {
    	canvas.repaint();
        this.idle = true;
        while (this.running) {
            try {
                Thread.sleep(10L);
                
                if (this.takeTurn()) {
                    // Time since the previous turn this thread took, not since the previous 10 ms
                    // sleep, so skipped turns add up.
                    this.frameMs = (int)(System.currentTimeMillis() - this.lastTime);
                    this.lastTime = System.currentTimeMillis();
                    
                    // A gap over 2000 ms sends the pause event; the same long frameMs is still
                    // passed to update.
                    if (this.frameMs > 2000) {
                        this.pauseApp();
                    }
                    
                    this.update(this.frameMs);
                    // Hands the turn back so paint can draw.
                    this.idle = true;
                }
                
                // Repaint is asked for even when paint held the turn.
                this.canvas.repaint();
            }
            catch (Exception ex) {}
        }
        
        // Reached when the loop stopped without destroyApp, such as onEvent during the splash, so
        // the MIDlet destroys itself and tells the platform.
        if (!this.quit) {
            try {
                this.destroyApp(true);
                this.notifyDestroyed();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * During the splash, a press event carrying either of two single-bit masks stops the run loop,
     * which then destroys the MIDlet.
     */
    public final void onEvent(final AppNHL2006 app, final int n, final Object o, final int n2) {
        if (n == 4 && (n2 == 262144 || n2 == 131072) && this.splashTimer > 0) {
            this.running = false;
        }
    }
    
    public final void update(final int n) {
    	
    	if (this.splashTimer > 0) {
            // Splash time does not pass while the canvas is paused.
            if (GameCanvas2.paused) {
                return;
            }
            
            this.splashTimer -= n;
            
            if (this.splashTimer <= 0) {
                this.splashTimer = 0;
            }
        }
    	
        else {
        	
        	// Restart drops cached sprites, both screens and the bundle, resets MenuList and shows
        	// a fresh menu.
        	if (this.restartRequested) {
        		
                this.spriteCache.removeAllElements();
                this.currentScreen = null;
                this.loadingScreen = null;
                this.bundle = null;
                MenuList.resetState();
                
                MenuList menuList = new MenuList();
                Display.getDisplay(this).setCurrent(menuList);
                this.restartRequested = false;
            }
            
            else if (!this.started) {
                this.initGame();
                this.started = true;
                
                MenuList menuList = new MenuList();
                Display.getDisplay(this).setCurrent(menuList);
            }
            
            else if (this.loadingScreen != null) {
            	
                // The loadingScreen drives loadPhase. When it returns 100, the loadingScreen is
                // dropped and the current screen ticks from the next frame.
                if (!GameCanvas2.paused) {
                    this.loadPhase = this.loadingScreen.advanceState(this.loadPhase);
                }
                
                if (this.loadPhase == 100) {
                    this.loadPhase = 0;
                    this.loadingScreen = null;
                }
            }
            
            else if (this.currentScreen != null && !this.currentScreen.menuShown) {
                this.currentScreen.tick(n);
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        // The splash is drawn without taking the turn, since update only counts down then.
        if (this.splashTimer > 0) {
            graphics.setColor(3433115);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight + 25);
            // White small proportional plain text. getString needs stringTable, which startApp
            // loads.
            graphics.setColor(16777215);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString(getString(2), this.screenWidth >> 1, this.screenHeight >> 2, Graphics.HCENTER | Graphics.TOP);
        }
        
        else if (this.takeTurn()) {
            
            if (this.loadingScreen != null) {
                this.loadingScreen.drawLoading(graphics, this.loadPhase);
            }
            
            else if (this.currentScreen != null && !this.currentScreen.menuShown) {
                this.currentScreen.drawScene(graphics);
            }
            
            this.idle = true;
        }
    }
    
    /**
     * Standard reflected CRC-32 table with polynomial 0xEDB88320; longs keep each entry as an
     * unsigned 32-bit value.
     */
    private static final long[] buildCrcTable() {
        long[] arr = new long[256];
        for (int i = 0; i < 256; i++) {
            long j = i;
            for (int k = 0; k < 8; k++) {
            	if ((j & 1L) != 0L) {
                    j = 0xEDB88320L ^ (j >> 1);
                }
                else {
                    j >>= 1;
                }
            }
            
            arr[i] = j;
        }
        return arr;
    }

    /**
     * CRC-32 of n2 bytes starting at offset n, starting from all ones and inverted at the end; the
     * 32-bit result may come back negative. An empty range (n2 = 0) gives 0.
     */
    public static final int crc32(final byte[] array, final int n, final int n2) {
    	long n3 = 4294967295L;
        for (int i = n; i < n + n2; ++i) {
            n3 = (crcTable[(int)((n3 ^ (array[i] & 0xFF)) & 0xFFL)] ^ (n3 >> 8));
        }
        return (int)(n3 ^ 0xFFFFFFFFL);
    }

    public final int nextRandom() {
        // Clearing the sign bit gives a value from 0 to Integer.MAX_VALUE.
        return this.rng.nextInt() & Integer.MAX_VALUE;
    }

    /**
     * Index 2 maps stored choices 0 to 3 onto 2, 5, 10 and 20, so options[2] = 1 returns 5; any
     * other index, or other stored value, returns the raw byte.
     */
    public final int getOption(final int n) {
        switch (n) {
        	case 2:
        		if (this.options[n] == 0) {
        			return 2;
        		} else if (this.options[n] == 1) {
        			return 5;
        		} else if (this.options[n] == 2) {
        			return 10;
        		} else if (this.options[n] == 3) {
        			return 20;
        		}
        		break;
        }
        
        return this.options[n];
    }

    /**
     * Builds the Formation for team n and its template 0.
     */
    public final Formation loadTeam(final int n) {
        final Formation formation;
        (formation = new Formation(n)).buildTemplate(0);
        return formation;
    }

    /**
     * Options are read only from a store holding exactly one 8-byte record; a store of another
     * shape leaves them unchanged. A missing store or an error ends in saveOptions writing the
     * current options.
     */
    public final void loadOptions() {
        RecordStore recordStore = null;
        String s = null;
        byte[] inputRecord = null;
        boolean b = false;
        try {
        	s = new String("opt");
            if ((recordStore = RecordStore.openRecordStore(s, false)) != null) {
                if (recordStore.getNumRecords() == 1 && recordStore.getRecordSize(1) == 8) {
                    inputRecord = new byte[8];
                    recordStore.getRecord(1, inputRecord, 0);
                    System.arraycopy(inputRecord, 0, this.options, 0, 4);
                }
            }
            else {
                b = true;
            }
        }
        catch (Exception ex) {
            b = true;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            if (b) {
                this.saveOptions();
            }
        }
        catch (Exception ex2) {}
    }

    /**
     * Writes options into bytes 0 to 3 of an 8-byte record, the rest zero. With no records it adds
     * one, with one it overwrites record 1, and with more it deletes and recreates the store, so
     * loadOptions' one-record check passes next time.
     */
    public final void saveOptions() {
        RecordStore openRecordStore = null;
        String s = null;
        s = new String("opt");
        try {
            if ((openRecordStore = RecordStore.openRecordStore(s, true)) != null) {
                int numRecords = 0;
                final byte[] inputRecord = new byte[8];
                System.arraycopy(this.options, 0, inputRecord, 0, 4);
                if ((numRecords = openRecordStore.getNumRecords()) == 0) {
                    openRecordStore.addRecord(inputRecord, 0, 8);
                }
                
                else if (numRecords == 1) {
                    openRecordStore.setRecord(1, inputRecord, 0, 8);
                }
                
                else {
                    openRecordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(s);
                    if ((openRecordStore = RecordStore.openRecordStore(s, true)) != null) {
                        openRecordStore.addRecord(inputRecord, 0, 8);
                    }
                }
                
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Returns chunkBuffer holding a 4-byte big-endian length and then the bytes of entry n2 of
     * table n. The length is the next entry's offset minus this one, or tableEnds[n] minus this
     * one for the last entry; offsets 100 and 140 give bytes 0,0,0,40 then 40 bytes. n must be 0
     * to 2 and n2 below entryCounts[n].
     */
    public final byte[] getChunk(final int n, final int n2) {
        this.loadBundle();
        final int n3 = this.tableOffsets[n][n2];
        int n5;
        int n4 = n5 = 0;
        if (n2 + 1 >= this.entryCounts[n]) {
            n4 = this.tableEnds[n] - n3;
        }
        else {
            n4 = this.tableOffsets[n][n2 + 1];
            n5 = 0;
            n4 -= n3;
        }
        this.chunkBuffer[n5++] = (byte)(n4 >> 24 & 0xFF);
        this.chunkBuffer[n5++] = (byte)(n4 >> 16 & 0xFF);
        this.chunkBuffer[n5++] = (byte)(n4 >> 8 & 0xFF);
        this.chunkBuffer[n5] = (byte)(n4 & 0xFF);
        System.arraycopy(this.bundle, n3, this.chunkBuffer, 4, n4);
        return this.chunkBuffer;
    }

    /**
     * Reads a fixed 4553 bytes once; the third table has no table after it, so its end is set to
     * the bundle length.
     */
    public final void loadBundle() {
        boolean b = false;
        if (this.bundle != null) {
            return;
        }
        
        InputStream resource = openResource(18649093);
        
        try {
        	this.bundle = new byte[4553];
            
        	if (this.bundle != null) {
                readFully(resource, this.bundle, 4553);
            }
            
            resource.close();
        }
        
        catch (Exception ex) {}
        
        this.parseTables();
        this.tableEnds[2] = 4553;
    }

    // The bundle starts with big-endian table start offsets; each table is a list of big-endian entry offsets.
    private final void parseTables() {
        for (int i = 0; i < 3; ++i) {
            // Table i starts at the big-endian int at byte 4*(i+1) and ends where the int at byte
            // 4*(i+2) points, giving (end - start)/4 entries; starts 20 and 60 give ten entries
            // read from bytes 20 to 59.
            int pos = (i + 1 << 2) + 4;
            final int start = (this.bundle[--pos] & 0xFF) << 0 | (this.bundle[--pos] & 0xFF) << 8 | (this.bundle[--pos] & 0xFF) << 16 | (this.bundle[--pos] & 0xFF) << 24;
            int nextPos = (i + 2 << 2) + 4;
            final int end = (this.bundle[--nextPos] & 0xFF) << 0 | (this.bundle[--nextPos] & 0xFF) << 8 | (this.bundle[--nextPos] & 0xFF) << 16 | (this.bundle[--nextPos] & 0xFF) << 24;
            final int count = (end - start) >> 2;
            this.entryCounts[i] = count;
            // Arrays are made only when null; clearCache nulls them, so a reload allocates to the
            // new counts.
            if (this.tableOffsets[i] == null) {
                this.tableOffsets[i] = new int[count];
            }
            if (this.tableOffsets[i] != null) {
                final int base = start >> 2;
                for (int j = 0; j < count; ++j) {
                    int entryPos = (base + j << 2) + 4;
                    this.tableOffsets[i][j] = (this.bundle[--entryPos] & 0xFF) << 0 | (this.bundle[--entryPos] & 0xFF) << 8 | (this.bundle[--entryPos] & 0xFF) << 16 | (this.bundle[--entryPos] & 0xFF) << 24;
                }
            }
            if (i != 0) {
                // The data of table i-1 ends where the first entry of table i begins.
                this.tableEnds[i - 1] = this.tableOffsets[i][0];
            }
        }
    }

    public final void loadStringTable() {
        // Buffer size comes from bits 12 to 31 of the key and the resource name from its low 12
        // bits; a missing resource leaves the table zero-filled.
        this.stringTable = new byte[this.stringTableKey >> 12 & 0xFFFFF];
        InputStream openResource;
        if ((openResource = openResource(this.stringTableKey)) != null) {
            try {
                readFully(openResource, this.stringTable, this.stringTable.length);
                openResource.close();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * options[3] picks the string table, with 0 and 1 sharing one key. The old table is dropped
     * before loading.
     */
    public final void loadLanguage() {
        this.stringTable = null;
        this.stringTableKey = -1;
        switch (this.options[3]) {
        	case 0:
        	case 1:
        		this.stringTableKey = 7311370;
        		break;
        	case 2:
        		this.stringTableKey = 9355275;
        		break;
        	case 3:
        		this.stringTableKey = 9187340;
        		break;
        	case 4:
        		this.stringTableKey = 8138765;
        		break;
        	case 5:
        		this.stringTableKey = 7757838;
        		break;
        }
        this.loadStringTable();
    }

    // Strings are indexed by 16-bit offsets starting at byte 3; '|' stands for a line break.
    public static final String getString(final int n) {
        byte[] array = null;
        if (n != -1) {
            // Entry n's start is the big-endian 16-bit value at bytes 3+2n and its end is the next
            // entry's start; n = 2 reads bytes 7 and 8, then 9 and 10. Offsets pass through short,
            // so the table has to stay under 32768 bytes.
            short pos = (short) (3 + n * 2);
            final short start = (short) ((instance.stringTable[pos++] & 0xFF) << 8 | (instance.stringTable[pos++] & 0xFF));
            final short end = (short) ((instance.stringTable[pos] & 0xFF) << 8 | (instance.stringTable[(short) (pos + 1)] & 0xFF));
            array = new byte[(short) (end - start)];
            System.arraycopy(instance.stringTable, start, array, 0, array.length);
            for (int i = array.length; --i >= 0;) {
            	if (array[i] == 124) {
                    array[i] = 10;
                }
            }
        }
        // Bytes become a String in the platform's default encoding.
        return new String(array);
    }

    /**
     * Scans all 32 slots, remembering the first free one and returning a cached image with its
     * count raised when both id and key match. Otherwise it loads "/" plus the decimal low 12 bits
     * of n; n2 only tells cache entries apart. A failed load returns null and caches nothing.
     */
    public final Image loadImage(final int n, final int n2) {
    	int i = -1;
        for (int j = 0; j < 32; ++j) {
            if (i == -1 && this.imageIds[j] == 0) {
            	i = j;
            }
            else if (this.imageIds[j] == n && this.imageKeys[j] == n2) {
                ++this.imageRefs[j];
                return this.imageCache[j];
            }
        }
        
        Image image = null;
        String s = "/" + String.valueOf(n & 0xFFF);
        
        try {
            image = Image.createImage(s);
        }
        catch (Exception ex) {}
        
        if (image != null) {
            this.imageIds[i] = n;
            this.imageKeys[i] = n2;
            this.imageRefs[i] = 1;
            this.imageCache[i] = image;
        }
        
        return image;
    }

    /**
     * Lowers the count of the slot holding this image; at zero the slot is cleared for reuse by
     * loadImage. Images not in the cache are ignored.
     */
    public final void releaseImage(final Image image) {
        for (int i = 0; i < 32; ++i) {
        	if (this.imageCache[i] == image) {
                --this.imageRefs[i];
                if (this.imageRefs[i] <= 0) {
                    this.imageIds[i] = 0;
                    this.imageKeys[i] = 0;
                    this.imageRefs[i] = 0;
                    this.imageCache[i] = null;
                    return;
                }
            }
        }
    }

    /**
     * Skips saving a finished game and a screen that is still the loadingScreen. loadSave(0)
     * first makes sure the "sg" store exists.
     */
    protected final void releaseScreen() {
        if (this.currentScreen != null && !this.currentScreen.gameOver && this.currentScreen != this.loadingScreen) {
            this.loadSave(0);
            this.currentScreen.saveGame();
        }
        this.saveOptions();
    }

    /**
     * Makes the next getChunk reread the bundle and reallocate all three offset tables.
     */
    public final void clearCache() {
        this.bundle = null;
        for (int i = 0; i < 3; ++i) {
            this.tableOffsets[i] = null;
        }
    }

    /**
     * The new screen is also the loadingScreen, so update runs its loading phases until 100 before
     * ticking it. teamNames must already be filled by loadTeamNames.
     */
    public final void startGame(final int i, final int j) {
        this.clearCache();
        if (this.canvas != null) {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
        
        // Labels are built from team indices, so loadTeamNames must have run before.
        this.homeLabel = teamNames[i] + ":";
        this.awayLabel = " " + teamNames[j] + ":";
        this.currentScreen = new GameCanvas(i, j);
        this.loadingScreen = this.currentScreen;
    }

    /**
     * Overwrites record 1 of "sg" with four zero bytes, which loadSave reads as 0, meaning no
     * saved game.
     */
    public final void clearRecord() {
        boolean b = false;
        try {
            final RecordStore open;
            if ((open = RecordStore.openRecordStore("sg", false)) != null) {
            	int n = 0;
                final byte[] payload = new byte[4];
                while (n < 4) {
                    payload[n] = 0;
                    ++n;
                }
                
                open.setRecord(1, payload, 0, 4);
                open.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * For n 0 or 1, opens "sg". A missing store is created with three one-byte zero records,
     * giving false. Otherwise record 1 is read as a little-endian int and any nonzero value means
     * a saved game exists; bytes 1,0,0,0 give 1 and true.
     */
    public final boolean loadSave(final int n) {
        RecordStore openRecordStore = null;
        int i = 0;
        String s = null;
        switch (n) {
        	case 0:
        	case 1:
        		s = "sg";
        		break;
        }
        try {
            openRecordStore = RecordStore.openRecordStore(s, false);
        }
        catch (Exception ex) {}
        try {
            if (openRecordStore == null) {
            	final byte[] inputRecord = new byte[4];
                for (int j = 0; j < inputRecord.length; ++j) {
                    inputRecord[j] = 0;
                }
                if ((openRecordStore = RecordStore.openRecordStore(s, true)) != null) {
                    for (int k = 0; k < 3; ++k) {
                        openRecordStore.addRecord(inputRecord, 0, 1);
                    }
                }
            }
            
            else if (openRecordStore.getNumRecords() >= 1) {
            	final byte[] inputRecord2 = new byte[4];
                openRecordStore.getRecord(1, inputRecord2, 0);
                i = (inputRecord2[3] & 0xFF) << 24 | (inputRecord2[2] & 0xFF) << 16 | (inputRecord2[1] & 0xFF) << 8 | (inputRecord2[0] & 0xFF) << 0;
            }
            
            if (openRecordStore != null) {
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
        if (i != 0) {
            return true;
        }
        
        return false;
    }

    /**
     * Record 2 of "sg" holds the two teamNames indices passed to startGame for the homeLabel and
     * awayLabel.
     */
    public final void restoreState() {
        RecordStore openRecordStore = null;
        final byte[] record = new byte[8];
        int len = 0;
        try {
            openRecordStore = RecordStore.openRecordStore("sg", false);
        }
        catch (Exception ex) {}
        try {
            len = openRecordStore.getRecord(2, record, 0);
        }
        catch (Exception ex2) {}
        // Two little-endian ints, read backwards from the end of the record.
        int second = (record[--len] & 0xFF) << 24;
        second |= (record[--len] & 0xFF) << 16;
        second |= (record[--len] & 0xFF) << 8;
        second |= (record[--len] & 0xFF) << 0;
        // With an 8-byte record, second comes from bytes 4 to 7 and first from bytes 0 to 3,
        // lowest byte first.
        int first = (record[--len] & 0xFF) << 24;
        first |= (record[--len] & 0xFF) << 16;
        first |= (record[--len] & 0xFF) << 8;
        first |= (record[--len] & 0xFF) << 0;
        try {
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex3) {}
        // Set before startGame so the new screen can tell it comes from a saved game.
        this.restored = true;
        this.startGame(first, second);
    }

    /**
     * Each name is the team's bytes up to the first zero or the array's end, for all 30 teams.
     */
    public final void loadTeamNames() {
        Formation buf = null;
        this.teamNames = new String[30];

        for (int i = 0; i < 30; ++i) {
            buf = this.loadTeam(i);

            int len;
            for (len = 0; len < buf.teamName.length && buf.teamName[len] != 0; ++len) {
                ;
            }

            this.teamNames[i] = new String(buf.teamName, 0, len);
        }
    }

    /**
     * Cleared on every call so the commands are rebuilt from the currently loaded strings.
     */
    public static final void initCommands() {
        menuCommands[0] = null;
        menuCommands[1] = null;
        menuCommands[2] = null;
        menuCommands[3] = null;
        // The space command is made once and kept across calls.
        if (spaceCommand == null) {
            spaceCommand = new Command(" ", Command.BACK, 1);
        }
        if (menuCommands[0] == null) {
            menuCommands[0] = new Command(getString(168), Command.OK, 1);
            menuCommands[1] = new Command(getString(145), Command.OK, 1);
            menuCommands[2] = new Command(getString(134), Command.BACK, 1);
            menuCommands[3] = new Command(getString(135), Command.BACK, 1);
        }
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static final int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static final int max(int first, int second) {
        return first > second ? first : second;
    }

    public static final int min(int first, int second) {
        return first < second ? first : second;
    }

    /**
     * Dot product of two 2D fixed-point vectors, each product shifted back by 12 bits; (4096, 0)
     * and (8192, 4096) give 8192, which is 2.0.
     */
    public static final int dotFixed(final int[] array, final int[] array2) {
        return (int)((long)array[0] * array2[0] >> 12) + (int)((long)array[1] * array2[1] >> 12);
    }

    /**
     * Multiplies by n once per step past the first, then inverts for a negative exponent, since
     * 16777216 is 4096 squared. n = 8192 (2.0) with i = 3 gives 8192, 16384, 32768 (8.0); i = -1
     * gives 16777216 / 8192 = 2048 (0.5). n = 0 returns 0 even for i = 0.
     */
    public static final int fixedPow(final int n, final int i) {
        if (n == 0) {
            return 0;
        }
        if (i == 0) {
            return 4096;
        }
        if (i == 1) {
            return n;
        }
        int n2;
        int j = n2 = n;
        int n3 = 1;
        while (n3 < abs(i)) {
            n2 = (int)((long)n2 * (long)j >> 12);
            ++n3;
        }
        if (i < 0) {
            n2 = 16777216 / n2;
        }
        return n2;
    }

    /**
     * Digit-by-digit square root over the 32 bits taken as unsigned, two bits per pass. The
     * do-while runs 22 times: 16 passes use the input and 6 shift in zeros, giving sqrt(value *
     * 4096), which is the fixed-point root. 16384 (4.0) gives 8192 (2.0).
     */
    public static final int fixedSqrt(int value) {
        int root = 0;
        int remainder = 0;
        int steps = 21;
        do {
            remainder = remainder << 2 | (value >> 30 & 3);
            value <<= 2;
            root <<= 1;
            int trial;
            if ((remainder & 0xFFFFFFFFL) >= ((trial = (root << 1) + 1) & 0xFFFFFFFFL)) {
                remainder -= trial;
                ++root;
            }
        } while (steps-- != 0);
        return root;
    }

    /**
     * Multiplies in a long so the product does not overflow before the shift; 6144 (1.5) times
     * 8192 (2.0) gives 12288 (3.0).
     */
    public static final int fixedMul(int first, int second) {
        long product = (long) first * second;
        return (int) (product >> 12);
    }

    /**
     * Shifts the dividend in a long first so the quotient keeps 12 fraction bits; 49152 / 8192
     * gives 24576 (6.0). A zero divisor throws ArithmeticException.
     */
    public static final int fixedDivide(int dividend, int divisor) {
        return (int) (((long) dividend << 12) / divisor);
    }

    /**
     * Starts past the fourth byte and walks back, so data[offset] becomes the lowest byte; bytes
     * 1, 2, 0, 0 give 513.
     */
    public static final int readIntLE(byte[] data, int offset) {
        int result = 0;
        int count = 4;
        offset += count;

        while (count-- != 0) {
            result <<= 8;
            result |= data[--offset] & 255;
        }

        return result;
    }

    /**
     * Writes the lowest byte first, the inverse of readIntLE; 513 becomes 1, 2, 0, 0.
     */
    public static final void writeIntLE(int value, byte[] data, int offset) {
        int count = 4;
        while (count-- != 0) {
            data[offset++] = (byte)(value & 255);
            value >>= 8;
        }

    }

    /**
     * The name is the decimal low 12 bits of n, with no leading slash as loadImage uses;
     * getResourceAsStream returns null when nothing is found.
     */
    public static final InputStream openResource(final int n) {
         return instance.getClass().getResourceAsStream(String.valueOf((n & 0xFFF)));
     }

    /**
     * One read may return fewer bytes than asked, so this reads until len bytes are in or the
     * stream ends, and returns how many came.
     */
    public static final int readFully(final InputStream in, final byte[] data, final int len) throws IOException {
        int n = 0;
        int got;
        while (n < len && (got = in.read(data, n, len - n)) > 0) {
            n += got;
        }
        return n;
    }
}
