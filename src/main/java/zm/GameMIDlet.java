/*
 * Starts a MIDP racing game and keeps its saved data. The constructor starts a thread whose run
 * loop acts on the static state: 0 loads data and shows a loading canvas, 2 calls initGame, 3
 * sends the race time and then sets 1, and 1 ends the loop and quits. Game progress and level
 * results are saved as '#'-terminated text fields in the record stores "dL" and "drL". nextField
 * reads them back one at a time, using the shared parseIndex cursor. User data is length-prefixed,
 * passed through the 8-byte block cipher in cipherBlock using cipherKey, and kept in "hmuserdata".
 * Static helpers also load text, byte and short tables and sounds from resources, and read
 * application properties to build server URLs and pick menu entries.
 */
package zm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.CharMap;
import game.GameCanvas;
import game.NetRequest;
import game.RaceEngine;
import game.RaceScreen;
import game.ResourceLoader;
import game.SoundManager;

/**
 * run executes on the thread started by the constructor, so loading begins before startApp is
 * called.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    
    
    /**
     * Ids returned by SoundManager.loadSound in loadSounds; they stay at 0 until loadSounds has
     * run.
     */
    public static int flagSoundId, colSoundId, colExtSoundId, menuSoundId;
    
    public Thread thread;
    public static Display display;
    
    /**
     * Read by the loop in run: 0 and 2 and 3 have cases, and 1 ends the loop; with any other value
     * the loop keeps checking without doing work.
     */
    public static int state = 0;
    public static CharMap charMap;
    public static RaceEngine ticker;
    public static boolean active = true;
    public static GameCanvas gameCanvas;
    public static RaceScreen gameModel;
    public static GameMIDlet instance;
    public static String version;
    public static char[][] langText;
    public static char[][] highScores;
    
    public static boolean debugMode = false;
    
    public static boolean paused = false;
    public static boolean soundEnabled = true;
    
    /**
     * Cursor into the string that nextField reads; each load and decode method resets it to 0
     * before parsing.
     */
    public static int parseIndex;
    
    /**
     * Saved as 1 or 0 in the game state string; resetGame sets it to true before saving.
     */
    public static boolean stateFlag = false;
    
    public static String zedId = "";
    
    public static String userName = "";
    public static String accountKey = "";
    public static String userSecret = "";
    
    public static String miextUrl, gwUrl;
    
    /**
     * Stored in the user data record; set to the current time in milliseconds whenever default
     * user data is written.
     */
    public static long lastSeenTime = 0;
    
    public static String pwCu;
    public static String pgUrl;
    
    public static boolean sessionFlagA = false;
    public static boolean sessionFlagB = false;
    
    /**
     * -1 means no level is known yet; resolveUserLevel sets 5 when zedId is present, and
     * saveUserData stores it.
     */
    public static int userLevel = -1;
    
    // Key for the record store cipher
    public static int[] cipherKey = new int[]{
        0, 0, 0, 0
    };
    
    /**
     * Display and instance are set before the thread starts, so run can use display from its first
     * pass.
     */
    public GameMIDlet() {
        display = Display.getDisplay(this);
        instance = this;
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Leaves "dL" with exactly one record holding encodeGameState as written by writeUTF.
     * gameCanvas must already exist, because advanceProgress is called between steps; any
     * exception is caught and printed and skips the rest of the save.
     */
    public static void saveGameState() {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("dL", true);
            gameCanvas.advanceProgress();
            final RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            gameCanvas.advanceProgress();
            // Every old record is deleted first, so loadGameState, which reads only the first
            // enumerated record, finds this one.
            while (recordEnum.hasNextElement()) {
                recordStore.deleteRecord(recordEnum.nextRecordId());
            }
            gameCanvas.advanceProgress();
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // writeUTF puts a two-byte length before the modified UTF-8 bytes, and loadGameState
            // reads them back with readUTF.
            dataOutputStream.writeUTF(encodeGameState());
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(byteArray, 0, byteArray.length);
            gameCanvas.advanceProgress();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Same replace-then-write steps as saveGameState, using the store "drL" and encodeLevelState.
     */
    public static void saveLevelState() {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("drL", true);
            gameCanvas.advanceProgress();
            final RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            gameCanvas.advanceProgress();
            while (recordEnum.hasNextElement()) {
                recordStore.deleteRecord(recordEnum.nextRecordId());
            }
            gameCanvas.advanceProgress();
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(encodeLevelState());
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(byteArray, 0, byteArray.length);
            gameCanvas.advanceProgress();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * All 8 by 4 upgrade levels are zeroed and stateFlag is set, then both are saved at once
     * through saveGameState.
     */
    public static void resetGame() {
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 4; ++j) {
                RaceScreen.upgradeLevels[i][j] = 0;
            }
        }
        stateFlag = true;
        saveGameState();
    }
    
    /**
     * Four fields, each followed by '#'; for example, score 120 with times 0, 5000 and 0 gives
     * "120#0#5000#0#", which decodeLevelState reads back in the same order.
     */
    public static String encodeLevelState() {
        final StringBuffer sb = new StringBuffer("");
        sb.append(GameCanvas.score);
        sb.append("#");
        sb.append(GameCanvas.cup0Time);
        sb.append("#");
        sb.append(GameCanvas.cup1Time);
        sb.append("#");
        sb.append(GameCanvas.cup2Time);
        sb.append("#");
        return sb.toString();
    }
    
    /**
     * The field order must match decodeGameState exactly: eight ints, the flag as 1 or 0, 32
     * upgrade levels row by row, one entry per unlocked slot, then every carPoints value.
     */
    public static String encodeGameState() {
        final StringBuffer sb = new StringBuffer("");
        sb.append(RaceScreen.raceIndex);
        sb.append("#");
        sb.append(RaceScreen.savedSelection);
        sb.append("#");
        sb.append(RaceScreen.money);
        sb.append("#");
        sb.append(RaceScreen.selectedCar);
        sb.append("#");
        sb.append(RaceScreen.trackIndex);
        sb.append("#");
        sb.append(RaceScreen.circuitIndex);
        sb.append("#");
        sb.append(RaceScreen.cupIndex);
        sb.append("#");
        sb.append(RaceScreen.raceLimit);
        sb.append("#");
        int value;
        if (stateFlag) {
            value = 1;
        }
        else {
            value = 0;
        }
        sb.append(value);
        sb.append("#");
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 4; ++j) {
                sb.append(RaceScreen.upgradeLevels[i][j]);
                sb.append("#");
            }
        }
        for (int k = 0; k < RaceScreen.unlocked.length; ++k) {
            int value2;
            // Written inverted, with true as 0 and false as 1; decodeGameState maps 0 back to
            // true.
            if (RaceScreen.unlocked[k]) {
                value2 = 0;
            }
            else {
                value2 = 1;
            }
            sb.append(value2);
            sb.append("#");
        }
        for (int l = 0; l < RaceEngine.carPoints.length; ++l) {
            sb.append(RaceEngine.carPoints[l]);
            sb.append("#");
        }
        return sb.toString();
    }
    
    /**
     * Reads the single "dL" record and decodes it. A missing store makes openRecordStore throw
     * because create is false, and any exception returns quietly; fields decoded before a failure
     * keep their new values.
     */
    public static void loadGameState(final boolean b) {
        GameMIDlet.parseIndex = 0;
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("dL", false);
            decodeGameState(new DataInputStream(new ByteArrayInputStream(recordStore.enumerateRecords(null, null, false).nextRecord())).readUTF());
            recordStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * The values are saved at once, so the "drL" record always matches the latest result passed in
     * here.
     */
    public static void setLevelState(final int score, final long cup0Time, final long cup1Time, final long cup2Time) {
        GameCanvas.score = score;
        GameCanvas.cup0Time = cup0Time;
        GameCanvas.cup1Time = cup1Time;
        GameCanvas.cup2Time = cup2Time;
        saveLevelState();
    }
    
    /**
     * Same pattern as loadGameState for "drL"; with no store the GameCanvas values stay as they
     * were.
     */
    public static void loadLevelState(final boolean b) {
        GameMIDlet.parseIndex = 0;
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("drL", false);
            decodeLevelState(new DataInputStream(new ByteArrayInputStream(recordStore.enumerateRecords(null, null, false).nextRecord())).readUTF());
            recordStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * Reads four fields in the order encodeLevelState writes them.
     */
    private static void decodeLevelState(final String s) {
        GameMIDlet.parseIndex = 0;
        GameCanvas.score = Integer.parseInt(nextField(s));
        GameCanvas.cup0Time = Integer.parseInt(nextField(s));
        GameCanvas.cup1Time = Integer.parseInt(nextField(s));
        GameCanvas.cup2Time = Integer.parseInt(nextField(s));
    }
    
    /**
     * Each nextField call uses up one field in the order encodeGameState wrote them. The unlocked
     * and carPoints loops take their counts from the current array lengths, so these must match
     * the lengths used when the data was saved.
     */
    private static void decodeGameState(final String s) {
        GameMIDlet.parseIndex = 0;
        RaceScreen.raceIndex = Integer.parseInt(nextField(s));
        RaceScreen.savedSelection = Integer.parseInt(nextField(s));
        RaceScreen.money = Integer.parseInt(nextField(s));
        RaceScreen.selectedCar = Integer.parseInt(nextField(s));
        RaceScreen.trackIndex = Integer.parseInt(nextField(s));
        RaceScreen.circuitIndex = Integer.parseInt(nextField(s));
        RaceScreen.cupIndex = Integer.parseInt(nextField(s));
        RaceScreen.raceLimit = Integer.parseInt(nextField(s));
        stateFlag = (Integer.parseInt(nextField(s)) == 1);
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 4; ++j) {
                // The cast keeps the low 8 bits, and values written from the byte array always
                // fit.
                RaceScreen.upgradeLevels[i][j] = (byte)Integer.parseInt(nextField(s));
            }
        }
        for (int k = 0; k < RaceScreen.unlocked.length; ++k) {
            RaceScreen.unlocked[k] = (Integer.parseInt(nextField(s)) == 0);
        }
        for (int l = 0; l < RaceEngine.carPoints.length; ++l) {
            RaceEngine.carPoints[l] = Integer.parseInt(nextField(s));
        }
    }
    
    // Reads the next '#'-terminated field starting at parseIndex
    private static String nextField(final String str) {
        // A null string gives "0" without moving the cursor, so parseInt receives 0.
        if (str == null) {
            return "0";
        }
        String field = "";
        // Characters are gathered until the next '#'. If no '#' follows, charAt throws
        // StringIndexOutOfBoundsException, which the load methods catch. For example, "12#7#" with
        // parseIndex 0 returns "12" and leaves parseIndex at 3.
        while (str.charAt(GameMIDlet.parseIndex) != '#') {
            field = String.valueOf(field) + str.charAt(GameMIDlet.parseIndex);
            ++GameMIDlet.parseIndex;
        }
        // Moving past the '#' makes the next call start at the first character of the next field.
        ++GameMIDlet.parseIndex;
        return field;
    }
    
    /**
     * langText and highScores each hold one char array per resource line, as produced by
     * readCharTable.
     */
    public static void loadLanguageData(final int n) {
        GameMIDlet.langText = readCharTable("lang.dat");
        GameMIDlet.highScores = readCharTable("HighScores.dat");
    }
    
    /**
     * Returns text unchanged when text or target is empty. Each pass finds the first match in what
     * remains, adds the text before it plus the replacement, then drops everything up to the end
     * of the match. Matches therefore never overlap, and replacement text is never searched again.
     * Example: "a^b^" with "^" and "\n" gives "a\nb\n".
     */
    public static final String replaceText(String text, final String target, final String replacement) {
        if (text.length() == 0) {
            return text;
        }
        final int length = target.length();
        if (length == 0) {
            return text;
        }
        final StringBuffer sb = new StringBuffer();
        int index;
        while ((index = text.indexOf(target)) != -1) {
            if (index != 0) {
                // The substring end works out to index itself, because length equals target.length().
                // The text before the match is kept and the replacement is appended after it.
                sb.append(String.valueOf(text.substring(0, index - length + target.length())) + replacement);
            }
            else {
                // A match at index 0 has no text before it, so only the replacement is added.
                sb.append(replacement);
            }
            // Cutting the text after the match means the next indexOf searches only what has not
            // been copied yet.
            text = text.substring(index + length);
        }
        sb.append(text);
        return sb.toString();
    }
    
    /**
     * Splits the resource on byte 10 (LF). Each line is decoded as UTF-8, every '^' becomes a
     * newline, and one trailing CR is removed, so CRLF files work as well. Bytes after the last LF
     * are never added, so the last line must end with LF to be kept. On an exception the result is
     * null if the array was not yet allocated, or partly filled if it was.
     */
    public static final String[] readTextLines(final String s) {
        String[] array = null;
        try {
            final byte[] loadBytes = ResourceLoader.getInstance().loadBytes(s);
            final Vector vector = new Vector();
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(loadBytes);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            // Bytes are buffered until LF and decoded together, so multi-byte UTF-8 sequences are
            // not split.
            while ((read = byteArrayInputStream.read()) != -1) {
                if (read != 10) {
                    byteArrayOutputStream.write(read);
                }
                if (read == 10) {
                    vector.addElement(new String(byteArrayOutputStream.toByteArray(), "UTF-8"));
                    byteArrayOutputStream.reset();
                }
            }
            array = new String[vector.size()];
            for (int i = 0; i < vector.size(); ++i) {
                array[i] = replaceText((String)vector.elementAt(i), "^", "\n");
                if (array[i].endsWith("\r")) {
                    array[i] = array[i].substring(0, array[i].length() - 1);
                }
            }
        }
        catch (Exception ex) {}
        return array;
    }
    
    public static char[][] readCharTable(final String s) {
        final String[] textLines = readTextLines(s);
        final char[][] array = new char[textLines.length][];
        for (int i = 0; textLines.length > i; ++i) {
            array[i] = textLines[i].toCharArray();
        }
        return array;
    }
    
    /**
     * Each sound is loaded through the static SoundManager.loadSound, with getInstance called
     * first each time.
     */
    public static void loadSounds() {
        SoundManager.getInstance();
        GameMIDlet.flagSoundId = SoundManager.loadSound("flag.mid");
        SoundManager.getInstance();
        GameMIDlet.colSoundId = SoundManager.loadSound("colS.amr");
        SoundManager.getInstance();
        GameMIDlet.colExtSoundId = SoundManager.loadSound("colExt.amr");
        SoundManager.getInstance();
        GameMIDlet.menuSoundId = SoundManager.loadSound("menu.mid");
        SoundManager.getInstance();
        SoundManager.loadSound("victory.mid");
    }
    
    /**
     * Stops whatever is playing once sound is switched off.
     */
    public static void applySoundSetting() {
        if (!soundEnabled) {
            SoundManager.getInstance().stopAll();
        }
    }
    
    /**
     * The byte and short tables that RaceScreen uses are read from resources with readByteTable
     * and readShortTable.
     */
    public static void loadDataTables() {
        RaceScreen.baseStats = readByteTable("cs.dat");
        RaceScreen.upgradeCosts = readShortTable("cm.dat");
        RaceScreen.scores = readByteTable("po.dat");
    }
    
    /**
     * The first two bytes are the table's dimensions, and their product is the number of data
     * bytes that follow. For example, the header 3, 4 means 12 bytes follow. If the resource
     * cannot be read, the result is null.
     */
    public static byte[] readByteTable(final String s) {
        byte[] array = null;
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(s)));
            array = new byte[dataInputStream.read() * dataInputStream.read()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = (byte)dataInputStream.read();
            }
        }
        catch (Exception ex) {}
        return array;
    }
    
    /**
     * Uses the same two-byte dimension header as readByteTable, but each entry is a big-endian
     * short. For example, 2, 5 means 10 shorts in 20 bytes. Running out of data throws
     * EOFException, and the partly filled array is returned.
     */
    public static short[] readShortTable(final String s) {
        short[] array = null;
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(s)));
            array = new short[dataInputStream.read() * dataInputStream.read()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readShort();
            }
        }
        catch (Exception ex) {}
        return array;
    }
    
    /**
     * Runs on the game thread. Data and sounds are loaded, then the canvas is created and shown
     * before the start screen is loaded. runGameLoop is called last, and gameCanvas is set here,
     * which the save methods depend on.
     */
    public final void initGame() {
        loadDataTables();
        loadSounds();
        GameMIDlet.ticker = new RaceEngine(this);
        System.gc();
        display.setCurrent(GameMIDlet.gameCanvas = new GameCanvas(this));
        GameMIDlet.gameCanvas.loadStartScreen();
        GameMIDlet.gameCanvas.runGameLoop();
    }
    
    /**
     * The caller reads the resource bytes directly, with no table header handling.
     */
    public static DataInputStream openDataStream(final String s) {
        return new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(s)));
    }
    
    /**
     * When resumed after a pause the game canvas is shown again; while loading, gameCanvas is null
     * and the loading canvas set in run stays on screen.
     */
    public void startApp() throws MIDletStateChangeException {
        try {
            if (GameMIDlet.gameCanvas != null) {
                display.setCurrent(GameMIDlet.gameCanvas);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void pauseApp() {
        if (GameMIDlet.gameCanvas == null) {
            return; // still loading: no screen or input yet
        }
        // The key map is reset and keyAction set to -100 before hideNotify, so no key state
        // carries over into the pause handling.
        charMap.reset();
        charMap.keyAction = -100;
        // A race in progress opens the pause menu, as when the canvas is hidden.
        gameCanvas.hideNotify();
    }
    
    /**
     * notifyDestroyed is called whether or not unconditional is set.
     */
    public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        this.notifyDestroyed();
    }
    
    /**
     * Called only from run, after the loop has seen state 1.
     */
    private void quit() {
        try {
            this.destroyApp(true);
        }
        catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
        this.notifyDestroyed();
    }
    
    /**
     * The loop checks state again after every case, so changing state from another thread changes
     * what the next pass does.
     */
    public void run() {
        while (GameMIDlet.state != 1) {
            switch (GameMIDlet.state) {
                case 0: {
                    charMap = new CharMap(" 0^.-\u00bf?\u00a1!\\:;/()1^ABC\u00c1\u00c42^DEF\u00c9\u00cb3^GHI\u00cd\u00cf4^JKL5^MNO\u00d1\u00d3\u00d66^PQRS7^TUV\u00da\u00dc8^WXYZ9^#^*");
                    new RaceEngine(this);
                    // A GameCanvas with running set to false is shown during loading; it is not
                    // stored in gameCanvas, so startApp and pauseApp do nothing during this phase.
                    final Canvas loadingCanvas = new GameCanvas(this);
                    GameCanvas.running = false;
                    display.setCurrent(loadingCanvas);
                    loadingCanvas.repaint();
                    // Runs before the state loads so that user data and application properties are
                    // set first; it also calls loadUserData.
                    readAppProperties(this);
                    // Level results and game progress are restored from "drL" and "dL"; if the
                    // stores are missing, the default values stay.
                    loadLevelState(true);
                    loadGameState(false);
                    gameModel = new RaceScreen();
                    loadSounds();
                    // The next pass runs initGame through case 2.
                    GameMIDlet.state = 2;
                    continue;
                }
                case 2: {
                    this.initGame();
                    continue;
                }
                case 3: {
                    // The race time is sent, then cleared, and state 1 ends the loop, which leads
                    // to quit.
                    NetRequest.send(GameCanvas.raceTime, 0, 0, 0);
                    GameCanvas.raceTime = 0L;
                    GameMIDlet.state = 1;
                    continue;
                }
            }
        }
        this.quit();
    }
    
    /**
     * Opens the store, creating it if needed, and deletes every record; all errors are ignored.
     */
    public static void clearRecordStore(final String s) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore(s, true);
            final RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                recordStore.deleteRecord(recordEnum.nextRecordId());
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Layout: prefixed userName, prefixed userSecret, lastSeenTime as a long, then userLevel as an
     * int, encrypted into "hmuserdata". loadUserData reads them in this order, and zedId is not
     * stored.
     */
    public static void saveUserData() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.write(toPrefixedBytes(GameMIDlet.userName));
            dataOutputStream.write(toPrefixedBytes(GameMIDlet.userSecret));
            dataOutputStream.writeLong(GameMIDlet.lastSeenTime);
            dataOutputStream.writeInt(GameMIDlet.userLevel);
            saveStream("hmuserdata", byteArrayOutputStream);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * When there is no record, or any read fails, the defaults are set and saved at once, so the
     * next start finds a record.
     */
    public static void loadUserData() {
        try {
            final DataInputStream readRecordStream = readRecordStream("hmuserdata");
            if (readRecordStream != null) {
                GameMIDlet.userName = readPrefixedString(readRecordStream);
                GameMIDlet.userSecret = readPrefixedString(readRecordStream);
                GameMIDlet.lastSeenTime = readRecordStream.readLong();
                GameMIDlet.userLevel = readRecordStream.readInt();
            }
            else {
                GameMIDlet.zedId = "";
                GameMIDlet.userName = "";
                GameMIDlet.userSecret = "";
                GameMIDlet.lastSeenTime = System.currentTimeMillis();
                GameMIDlet.userLevel = -1;
                saveUserData();
            }
        }
        catch (Exception ex) {
            GameMIDlet.zedId = "";
            GameMIDlet.userName = "";
            GameMIDlet.userSecret = "";
            GameMIDlet.lastSeenTime = System.currentTimeMillis();
            GameMIDlet.userLevel = -1;
            saveUserData();
        }
    }
    
    /**
     * zedId is read after loadUserData, so the property value replaces the empty string that
     * default user data sets. pwCu falls back to "NONE". sflags is read only when zedId and pg_url
     * are both present, and it must then have at least two characters.
     */
    public static void readAppProperties(final MIDlet midlet) {
        GameMIDlet.version = midlet.getAppProperty("MIDlet-Version");
        loadUserData();
        GameMIDlet.zedId = midlet.getAppProperty("zedid");
        GameMIDlet.pgUrl = midlet.getAppProperty("pg_url");
        GameMIDlet.pwCu = midlet.getAppProperty("pw_cu");
        if (GameMIDlet.pwCu == null) {
            GameMIDlet.pwCu = "NONE";
        }
        if (GameMIDlet.zedId == null) {
            RaceScreen.rootIndex = 9;
        }
        final String appProperty;
        if (GameMIDlet.zedId != null && GameMIDlet.pgUrl != null && (appProperty = midlet.getAppProperty("sflags")) != null) {
            GameMIDlet.sessionFlagA = (appProperty.charAt(0) == '1');
            GameMIDlet.sessionFlagB = (appProperty.charAt(1) == '1');
        }
        // Both URLs are built after pgUrl is read; a missing pg_url is appended as the text "null"
        // by StringBuffer.
        GameMIDlet.miextUrl = buildUrl(0);
        GameMIDlet.gwUrl = buildUrl(1);
        // With no stored level, resolveUserLevel sets 5 when zedId is present and saves it;
        // otherwise the level stays -1.
        if (GameMIDlet.userLevel == -1) {
            if (resolveUserLevel() != -1) {
                saveUserData();
            }
            else {
                GameMIDlet.userLevel = -1;
            }
        }
        // The entry at rootIndex and the first slot are replaced by flag combination: neither flag
        // gives entry 9 and slot 1, only B gives 10 and 2, only A gives 15 and 3. With both flags
        // set, neither table is changed.
        if (!GameMIDlet.sessionFlagA && !GameMIDlet.sessionFlagB) {
            RaceScreen.menuTable[RaceScreen.rootIndex] = RaceScreen.menuTable[9];
            RaceScreen.slotTable[0] = RaceScreen.slotTable[1];
        }
        else if (!GameMIDlet.sessionFlagA && GameMIDlet.sessionFlagB) {
            RaceScreen.menuTable[RaceScreen.rootIndex] = RaceScreen.menuTable[10];
            RaceScreen.slotTable[0] = RaceScreen.slotTable[2];
        }
        else if (GameMIDlet.sessionFlagA && !GameMIDlet.sessionFlagB) {
            RaceScreen.menuTable[RaceScreen.rootIndex] = RaceScreen.menuTable[15];
            RaceScreen.slotTable[0] = RaceScreen.slotTable[3];
        }
    }
    
    public static String buildUrl(final int n) {
        final StringBuffer sb = new StringBuffer("http://");
        sb.append(GameMIDlet.pgUrl);
        sb.append("/pg/");
        switch (n) {
            case 0: {
                sb.append("miext");
                break;
            }
            case 1: {
                sb.append("gw");
                break;
            }
        }
        return sb.toString();
    }
    
    /**
     * The level is set as a side effect as well as returned.
     */
    public static int resolveUserLevel() {
        if (GameMIDlet.zedId == null) {
            return -1;
        }
        return GameMIDlet.userLevel = 5;
    }
    
    public static void saveStream(final String s, final ByteArrayOutputStream byteArrayOutputStream) {
        saveEncryptedRecord(s, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Leaves exactly one encrypted record in the store, which readRecordStream reads as the first
     * record.
     */
    public static void saveEncryptedRecord(final String s, final byte[] array) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore(s, true);
            final RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                recordStore.deleteRecord(recordEnum.nextRecordId());
            }
            // The output is rounded up to a multiple of 8 bytes; for example, 21 bytes become 24.
            // The zero padding is still there after decryption, so readers depend on their own
            // length fields.
            final byte[] encrypted = encryptBytes(array);
            recordStore.addRecord(encrypted, 0, encrypted.length);
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The first record is decrypted and wrapped in memory, so the store can be closed before the
     * stream is returned. Any failure returns null. The close in the catch has its own try because
     * recordStore may still be null.
     */
    public static DataInputStream readRecordStream(final String s) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(s, false);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(decryptBytes(recordStore.enumerateRecords(null, null, false).nextRecord())));
            recordStore.closeRecordStore();
            return dataInputStream;
        }
        catch (Exception ex) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
            return null;
        }
    }
    
    /**
     * Closing the DataInputStream also closes the given byte stream; on an error, whatever was
     * read so far is returned, or null.
     */
    public static String readStreamString(final ByteArrayInputStream byteArrayInputStream) {
        String prefixedString = null;
        try {
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            prefixedString = readPrefixedString(dataInputStream);
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return prefixedString;
    }
    
    /**
     * A length byte of 0 or less gives "", which covers the encoded lengths above 127 that wrap
     * negative. The bytes are decoded with the platform default charset, as toPrefixedBytes
     * encodes them. A short read returns "".
     */
    public static String readPrefixedString(final DataInputStream dataInputStream) {
        try {
            final byte length;
            if ((length = dataInputStream.readByte()) <= 0) {
                return "";
            }
            final byte[] array = new byte[length];
            for (int i = 0; i < length; ++i) {
                array[i] = dataInputStream.readByte();
            }
            return new String(array);
        }
        catch (Exception ex) {
            return "";
        }
    }
    
    /**
     * Length-prefixed layout: one length byte, then the bytes of s. The prefix counts encoded
     * bytes, as readPrefixedString reads them; lengths above 127 wrap when cast to a byte.
     */
    public static byte[] toPrefixedBytes(final String s) {
        final byte[] bytes = s.getBytes();
        final byte[] array = new byte[bytes.length + 1];
        array[0] = (byte)bytes.length;
        for (int i = 0; i < bytes.length; ++i) {
            array[i + 1] = bytes[i];
        }
        return array;
    }
    
    /**
     * Input is zero-padded to whole 8-byte blocks, and each block is ciphered on its own. Equal
     * plaintext blocks therefore give equal output blocks. For example, 13 bytes become two blocks
     * and 16 output bytes, and empty input gives empty output.
     */
    public static final byte[] encryptBytes(final byte[] array) {
        int n = array.length / 8;
        if (array.length % 8 > 0) {
            ++n;
        }
        final byte[] padded = new byte[n * 8];
        final byte[] result = new byte[padded.length];
        System.arraycopy(array, 0, padded, 0, array.length);
        for (int i = 0; i < n; ++i) {
            System.arraycopy(cipherBlock(padded, i * 8, false), 0, result, i * 8, 8);
        }
        return result;
    }
    
    // XTEA rounds on one 8-byte block, decrypting when decrypt is true
    public static final byte[] cipherBlock(final byte[] array, int n, final boolean decrypt) {
        // Bytes n to n+3 form the first word in little-endian order. The top byte needs no mask,
        // because shifting left by 24 pushes its sign extension out.
        int n2 = (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | array[n++] << 24;
        int n3 = (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | array[n] << 24;
        // 32 passes, each of which updates both words once.
        int i = 32;
        if (!decrypt) {
            int n4 = 0;
            while (i-- > 0) {
                // Each word is mixed with shifts of the other word, a running sum and a key word.
                // The key word is picked by the sum's low two bits in one step and by bits 11 and
                // 12 in the other.
                n2 += (n3 << 4 ^ n3 >> 5) + n3 ^ n4 + GameMIDlet.cipherKey[n4 & 0x3];
                n4 -= 1640531527;
                n3 += (n2 << 4 ^ n2 >> 5) + n2 ^ n4 + GameMIDlet.cipherKey[n4 >> 11 & 0x3];
            }
        }
        else {
            // 32 steps of subtracting 1640531527 end at -957401312 modulo 2^32, so decryption
            // starts where encryption ends and undoes the steps in reverse. Changing the round
            // count means changing both values.
            int n7 = -957401312;
            while (i-- > 0) {
                n3 -= (n2 << 4 ^ n2 >> 5) + n2 ^ n7 + GameMIDlet.cipherKey[n7 >> 11 & 0x3];
                n7 += 1640531527;
                n2 -= (n3 << 4 ^ n3 >> 5) + n3 ^ n7 + GameMIDlet.cipherKey[n7 & 0x3];
            }
        }
        // The output uses the same little-endian layout as the input, so an encrypted block fed
        // back in with decrypt true restores the original 8 bytes.
        final byte[] array2 = new byte[8];
        array2[0] = (byte)n2;
        array2[1] = (byte)(n2 >>> 8);
        array2[2] = (byte)(n2 >>> 16);
        array2[3] = (byte)(n2 >>> 24);
        array2[4] = (byte)n3;
        array2[5] = (byte)(n3 >>> 8);
        array2[6] = (byte)(n3 >>> 16);
        array2[7] = (byte)(n3 >>> 24);
        return array2;
    }
    
    /**
     * Only whole 8-byte blocks are deciphered; with a length that is not a multiple of 8, the
     * trailing bytes stay zero in the result.
     */
    public static byte[] decryptBytes(final byte[] array) {
        final byte[] result = new byte[array.length];
        final int n = array.length / 8;
        for (int i = 0; i < n; ++i) {
            System.arraycopy(cipherBlock(array, i * 8, true), 0, result, i * 8, 8);
        }
        return result;
    }
    
    /**
     * Each byte becomes two uppercase hex digits, with a leading 0 for values below 16. When spaced
     * is true a space follows each byte, including the last one.
     */
    public static final String toHex(final byte[] array, final boolean spaced) {
        final StringBuffer sb = new StringBuffer(array.length * 2);
        for (int i = 0; i < array.length; ++i) {
            final int n = 0xFF & array[i];
            if (n < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(n));
            if (spaced) {
                sb.append(' ');
            }
        }
        // Integer.toHexString gives lowercase digits, so the whole string is uppercased once at
        // the end.
        return sb.toString().toUpperCase();
    }
}
