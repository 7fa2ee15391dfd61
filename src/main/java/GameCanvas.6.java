import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean paused = false;
    public static boolean isActive = false;
    public static InputStream dataStream;
    public static short[][] glyphIndex;
    public static boolean forceTransition = false;
    public static Image[] images = null;
    public static int[][] frameTable = null;
    public static Graphics graphics = null;
    public long lastFrameTime = 0L;
    public static long currentTime = 0L;
    public static int frameCounter2 = 0;
    public static int menuIndex2 = 0;
    public static int difficulty = 0;
    public static boolean forceStep = false;
    public static boolean gameOver = false;
    public long startTime = 0L;
    public static Object lock = null;
    public static boolean active = true;
    public static int selectedIndex = -1;
    public static int dirtyFlags = 0;
    public static String message = null;
    public static int level = 0;
    public static AnimPlayer animPlayer = new AnimPlayer();
    public static Actor[] fighters = new Actor[2];
    public static Actor[] nextFighters = new Actor[2];
    public int bonus;
    public static int[] actorState = new int[2];
    public int[] actorOffset = new int[2];
    public static int[] scores = new int[2];
    public byte[] blockCounts = new byte[2];
    public static boolean bonusRound = false;
    public static boolean aiEnabled = false;
    public int[] blockedSlots = new int[4];
    public static int gameMode2 = 0;
    public int lastLevel = -1;
    public static int gameMode = 0;
    public int maxHealth = 100;
    public int animCounter = 0;
    public int menuCursor = 0;
    public static int difficulty2 = 0;
    public static int charType = 3;
    public static int characterB = 1;
    public static boolean exitRequested = false;
    public static boolean debugMode = false;
    public int pointsThisRound = 0;
    public static int pageIndex = 0;
    public static int lastItem = -1;
    public byte flags = 3;
    public static int menuIndex = 0;
    public static int lastRound = 0;
    public static byte musicTrack = 1;
    public static byte lastMode;
    public static boolean autoFight = false;
    public static int comboState = -1;
    public static int fontSize = 5;
    public static boolean isStarted = false;
    public static boolean alternateLayout = false;
    public static boolean isFinished = false;
    public static boolean[] achieved = new boolean[9];
    public static boolean flashing = false;
    public static int defaultSkin = 0;
    public static int animFrame = 0;
    public static boolean canMove = false;
    public static boolean autoSaveEnabled = true;
    public static int achievementCount = 0;
    public static int baseKey = 0;
    public static boolean hasSave = false;
    public static String[] highScoreNames = new String[10];
    public static int[] highScores = new int[10];
    public static byte[] digits = new byte[10];
    public static String[] bestTimeNames = new String[10];
    public static char[] bestTimeSeconds = new char[10];
    public static byte[] bestTimeRanks = new byte[10];
    public static int entryCount = 0;
    public static int bestTime = 0;
    public static int gamesPlayed = 0;
    public static boolean confirmed = false;
    /**
     * Rows are indexed by difficulty2 and columns by gameMode; the cell becomes
     * fighters[1].skillLevel when a slot is loaded.
     */
    public static int[][] difficultyTable = { { 8, 4, 4, 0, 4, 5, 0, 10, 15, 18 }, { 42, 3, 4, 0, 6, 7, 0, 8, 11, 4 },
	    { 60, 3, 4, 0, 7, 8, 0, 8, 8, 10 }, { 80, 1, 2, 0, 3, 3, 0, 3, 4, 4 } };
    public static long lastTick = 0L;
    public static int counter = 0;
    public static int keyState2;
    public static int keyMask;
    public static int backgroundX = 0;
    public static int backgroundY = -24;
    public static boolean demoMode;
    private boolean initialized = true;
    public int loopIndex;
    public int currentColor;
    public static byte screenState = 0;
    public static byte direction = 1;
    public static boolean needsRedraw = false;
    public static Random random = null;
    public static int randomValue = 0;
    public static long frameStart;
    public static byte[] keyBuffer = new byte[33];
    public static boolean rumbleOn;
    public static byte[] levelData2 = new byte[207];
    public static byte[] buf = new byte[6];
    public static byte[] checksumBytes = new byte[5];
    public static Object musicLock = null;
    public boolean flipArrow;


    /**
     * After hideNotify, the first call marks all nine dirty bits (511) and re-enters full-screen
     * mode before repainting.
     */
    public final void updateDisplay() {
       if(needsRedraw) {
           needsRedraw = false;
           dirtyFlags = 511;
           setFullScreenMode(true);
       }
       repaint();
    }

    public final void requestPause() {
        needsRedraw = true;
    }

    public final void run() {
        setCommandListener(null);
        setFullScreenMode(true);
        loadResources();
        // paint draws nothing until this is cleared, so no frame is drawn before resources are
        // loaded.
        initialized = false;
        random = new Random(System.currentTimeMillis());
        while(screenState != -1) {
            // Drawing once per loop makes the random sequence depend on how many frames have run.
            random.nextInt();
            Thread.yield();
            frameStart = System.currentTimeMillis();
            // While a resume is pending, no repaint is driven; updateDisplay clears the flag.
            if(!needsRedraw) {
                repaint();
                serviceRepaints();
            }
            // frame pacing, skipped for screen states 19-25 and 61
            if((screenState < 19 || screenState > 25) && screenState != 61) {
                while(System.currentTimeMillis() - frameStart < 62L) {
                    Thread.yield();
                }
            }
        }
        releaseImages();
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * All timing fields are reset to now, so time spent hidden is not counted as elapsed game
     * time.
     */
    public final void showNotify() {
        active = true;
        long currentTimeMillis = System.currentTimeMillis();
        lastFrameTime = currentTimeMillis;
        startTime = currentTimeMillis;
        lastTick = currentTimeMillis;
        currentTime = currentTimeMillis;
        frameStart = currentTimeMillis;
        resetKeys();
        difficulty = 1;
        dirtyFlags = 511;
        if(screenState == 18 || screenState == 30 || screenState == 29 || screenState == 38 || screenState == 39 || screenState == 41 || screenState == 42 || screenState == 32 || screenState == 45) {
            forceTransition = true;
            menuIndex = 0;
        }
        switch(screenState) {
            case 6:
                startTransition(2, 1, 100);
                break;
            case 8:
            case 9:
            case 10:
                startTransition(1, -1, 100);
                break;
            // Falls through into default, which only breaks.
            case 29:
                startTransition(0, 1, 80);
            default:
                break;
        }
        if(screenState == 50 || screenState == 64) {
            lastRound = 1;
            difficulty = -1;
        }
        updateDisplay();
    }

    public final void hideNotify() {
        stopTransition();
        requestPause();
        resetKeys();
    }

    public final void paint(Graphics g) {
        if(initialized) {
           return;
        }
        if(needsRedraw) {
           return;
        }
        graphics = g;
        // A failing frame is dropped so the paint call still returns.
        try {
            update();
        } catch(Exception ex) {}
        return;
    }

    /**
     * For i1 < i2 the result lies in [i1, i2); for example, randomRange(3, 7) gives 3 to 6. Equal
     * bounds return that bound with no draw from the generator.
     */
    public static final int randomRange(int i1, int i2) {
        if(i2 != i1) {
            randomValue = random.nextInt();
            if(randomValue < 0) {
                randomValue *= -1;
            }
            return i1 + randomValue % (i2 - i1);
        }
        return i2;
    }

    /**
     * Writes one save slot: byte 0 is the flag, 1-4 blockedSlots, 5-15 mode, actor, option and
     * toggle bytes, 16-19 bestTime big-endian, 20 gamesPlayed. Slot 2 adds score (21-24), points,
     * block counts and both gauges (up to 29); other slots add health and difficulty2 (21-22).
     * Each value is cut to one signed byte, so anything above 127 reads back changed.
     */
    public final void saveRecord(boolean flag, int slot) {
        try {
            loopIndex = 1;
            currentColor = 0;
            while(currentColor < 4) {
                keyBuffer[loopIndex++] = (byte)blockedSlots[currentColor];
                currentColor++;
            }
            keyBuffer[loopIndex++] = (byte)gameMode;
            keyBuffer[loopIndex++] = (byte)actorState[0];
            keyBuffer[loopIndex++] = (byte)actorOffset[0];
            keyBuffer[loopIndex++] = (byte)actorState[1];
            keyBuffer[loopIndex++] = (byte)actorOffset[1];
            keyBuffer[loopIndex++] = (byte)bonus;
            keyBuffer[loopIndex++] = (byte)charType;
            keyBuffer[loopIndex++] = (byte)characterB;
            keyBuffer[loopIndex++] = (byte)(debugMode ? 1 : 0);
            keyBuffer[loopIndex++] = (byte)(exitRequested ? 1 : 0);
            keyBuffer[loopIndex++] = (byte)(autoSaveEnabled ? 1 : 0);
            keyBuffer[loopIndex++] = (byte)((bestTime & 0xFF000000) >> 24);
            keyBuffer[loopIndex++] = (byte)((bestTime & 0xFF0000) >> 16);
            keyBuffer[loopIndex++] = (byte)((bestTime & 0xFF00) >> 8);
            keyBuffer[loopIndex++] = (byte)(bestTime & 0xFF);
            keyBuffer[loopIndex++] = (byte)gamesPlayed;
            if(slot == 2) {
                keyBuffer[loopIndex++] = (byte)((scores[0] >> 24) & 0xFF);
                keyBuffer[loopIndex++] = (byte)((scores[0] >> 16) & 0xFF);
                keyBuffer[loopIndex++] = (byte)((scores[0] >> 8) & 0xFF);
                keyBuffer[loopIndex++] = (byte)(scores[0] & 0xFF);
                keyBuffer[loopIndex++] = (byte)pointsThisRound;
                keyBuffer[loopIndex++] = blockCounts[0];
                keyBuffer[loopIndex++] = blockCounts[1];
                keyBuffer[loopIndex++] = (byte)fighters[0].gauge;
                keyBuffer[loopIndex++] = (byte)fighters[1].gauge;
            } else {
                keyBuffer[loopIndex++] = (byte)fighters[0].health;
                keyBuffer[loopIndex++] = (byte)difficulty2;
            }
            RecordStore store = RecordStore.openRecordStore("ROK", true);
            // fill record 2 with an empty entry so slot 3 can be added after it
            if(slot == 3 && store.getNumRecords() == 1) {
                keyBuffer[0] = 0;
                store.addRecord(keyBuffer, 0, keyBuffer.length);
            }
            keyBuffer[0] = (byte)(flag ? 1 : 0);
            // A new record takes the next free ID, so adding only when the store holds exactly
            // slot-1 records keeps record ID equal to slot. Any other count overwrites with
            // setRecord, which throws if that ID does not exist yet; the catch then drops the save
            // without notice.
            if(store.getNumRecords() == slot - 1) {
                store.addRecord(keyBuffer, 0, keyBuffer.length);
            } else {
                store.setRecord(slot, keyBuffer, 0, keyBuffer.length);
            }
            store.closeRecordStore();
        } catch(Exception ex) {
        }
    }

    /**
     * Reads save slot `slot` back with the layout saveRecord writes; returns byte 0 == 1, and
     * false if the store has fewer than `slot` records. With full false only the flag is read.
     * paused always ends up equal to the result, even after an exception.
     */
    public final boolean loadRecord(boolean full, int slot) {
        boolean result = false;
        try {
            RecordStore store;
            if((store = RecordStore.openRecordStore("ROK", true)).getNumRecords() < slot) {
               result = false;
            } else {
                keyBuffer = store.getRecord(slot);
                loopIndex = 0;
                result = keyBuffer[loopIndex++] == 1;
                if(full) {
                    currentColor = 0;
                    while(currentColor < 4) {
                        blockedSlots[currentColor] = keyBuffer[loopIndex++];
                        currentColor++;
                    }
                    gameMode = keyBuffer[loopIndex++];
                    actorState[0] = keyBuffer[loopIndex++];
                    actorOffset[0] = keyBuffer[loopIndex++];
                    actorState[1] = keyBuffer[loopIndex++];
                    actorOffset[1] = keyBuffer[loopIndex++];
                    bonus = keyBuffer[loopIndex++];
                    charType = keyBuffer[loopIndex++];
                    characterB = keyBuffer[loopIndex++];
                    debugMode = keyBuffer[loopIndex++] == 1;
                    exitRequested = keyBuffer[loopIndex++] == 1;
                    // One stored byte feeds both autoFight and autoSaveEnabled; the checks below
                    // may clear autoFight again.
                    autoFight = autoSaveEnabled = keyBuffer[loopIndex++] == 1;
                    bestTime = 0;
                    bestTime |= (keyBuffer[loopIndex++] & 255) << 24;
                    bestTime |= (keyBuffer[loopIndex++] & 255) << 16;
                    bestTime |= (keyBuffer[loopIndex++] & 255) << 8;
                    bestTime |= keyBuffer[loopIndex++] & 255;
                    gamesPlayed = keyBuffer[loopIndex++];
                    if(slot == 2) {
                        // The top score byte is masked to 7 bits, so the restored score is never
                        // negative.
                        scores[0] = (keyBuffer[loopIndex++] & 127) << 24 | (keyBuffer[loopIndex++] & 255) << 16 | (keyBuffer[loopIndex++] & 255) << 8 | keyBuffer[loopIndex++] & 255;
                        pointsThisRound = keyBuffer[loopIndex++];
                        blockCounts[0] = keyBuffer[loopIndex++];
                        blockCounts[1] = keyBuffer[loopIndex++];
                        fighters[0].gauge = keyBuffer[loopIndex++];
                        fighters[1].gauge = keyBuffer[loopIndex++];
                        if(pointsThisRound > 0 || gameMode > 2) {
                            autoFight = false;
                        }
                    } else {
                        fighters[0].health = keyBuffer[loopIndex++];
                        maxHealth = fighters[0].health;
                        difficulty2 = keyBuffer[loopIndex++];
                    }
                    images[9] = null;
                    images[10] = null;
                    images[36] = null;
                    images[37] = null;
                    animCounter = 0;
                    loopIndex = 8;
                    // Releases the cached images 8 to 35; together with 36 and 37 above, the
                    // images in 8-37 are dropped before the next screen.
                    while(loopIndex <= 35) {
                        images[loopIndex] = null;
                        loopIndex++;
                    }
                    // An actor state of 7 or 8 resumes into the bonus round on screen 11; anything
                    // else goes to screen 18.
                    if(actorState[1] == 7 || actorState[1] == 8) {
                        bonusRound = true;
                        screenState = 11;
                        autoFight = false;
                    } else {
                        screenState = 18;
                    }
                }
            }
            store.closeRecordStore();
            // Runs even when full is false. difficulty2 picks a row (0-3) and gameMode a column
            // (0-9); out-of-range values throw, the catch swallows that, and skillLevel stays
            // unchanged.
            fighters[1].skillLevel = difficultyTable[difficulty2][gameMode];
        } catch(Exception ex) {}
        paused = result;
        return result;
    }

    /**
     * Record 1 always holds this block: bytes 0-11 are settings, with level big-endian in 7-10.
     * Then come 10 table entries of 19 bytes each: a 6-digit ASCII score, a 5-byte name, a digit
     * byte, a time byte, a 5-byte name and a rank. That ends at byte 202 of the 207-byte buffer.
     */
    public final void saveGameData() {
        try {
            int pos = 0;
            RecordStore store = RecordStore.openRecordStore("ROK", true);
            byte[] data = levelData2;
            pos++;
            data[0] = (byte)difficulty2;
            data = levelData2;
            pos++;
            data[1] = (byte)charType;
            data = levelData2;
            pos++;
            data[2] = (byte)characterB;
            data = levelData2; 
            pos++;
            data[3] = (byte)(debugMode ? 1 : 0);
            data = levelData2; 
            pos++;
            data[4] = (byte)(exitRequested ? 1 : 0);
            data = levelData2; 
            pos++;
            data[5] = (byte)(autoSaveEnabled ? 1 : 0);
            data = levelData2; 
            pos++;
            data[6] = flags;
            data = levelData2; 
            pos++;
            data[7] = (byte)((level >> 24) & 0xFF);
            data = levelData2; 
            pos++;
            data[8] = (byte)((level >> 16) & 0xFF);
            data = levelData2; 
            pos++;
            data[9] = (byte)((level >> 8) & 0xFF);
            data = levelData2; 
            pos++;
            data[10] = (byte)(level & 0xFF);
            // Once rumbleOn is true it stays true; it only turns on here when lastLevel is 2.
            rumbleOn = !rumbleOn ? lastLevel == 2 : true;
            System.out.println("save shuffle = " + rumbleOn);
            data = levelData2; 
            pos++;
            data[11] = (byte)(rumbleOn ? 1 : 0);
            Object none = null;
            int unused = 0;
            entryCount = 0;
            loopIndex = 0;
            while(loopIndex < 10) {
                // padNumber must give at least 6 bytes and each name at least 5. A shorter one
                // throws before the store is written, so the whole save is skipped.
                buf = padNumber(highScores[loopIndex]).getBytes();
                currentColor = 0;
                while(currentColor < 6) {
                    levelData2[pos] = buf[currentColor];
                    pos++;
                    currentColor++;
                }
                checksumBytes = highScoreNames[loopIndex].getBytes();
                currentColor = 0;
                while(currentColor < 5) {
                    levelData2[pos] = checksumBytes[currentColor];
                    pos++;
                    currentColor++;
                }
                levelData2[pos] = digits[loopIndex];
                pos++;
                levelData2[pos++] = (byte)bestTimeSeconds[loopIndex];
                checksumBytes = bestTimeNames[loopIndex].getBytes();
                currentColor = 0;
                while(currentColor < 5) {
                    levelData2[pos++] = checksumBytes[currentColor];
                    currentColor++;
                }
                levelData2[pos++] = bestTimeRanks[loopIndex];
                entryCount++;
                loopIndex++;
            }
            if(store.getNumRecords() == 0) {
                store.addRecord(levelData2, 0, levelData2.length);
            } else {
                store.setRecord(1, levelData2, 0, levelData2.length);
            }
            store.closeRecordStore();
        } catch(Exception ex) {}
        System.gc();
    }

    public final void loadGameData() {
        try {
            Object none = null;
            int pos = 0;
            int unused = 0;
            RecordStore store;
            // An empty store means there is no saved data. confirmed records that case, and all
            // fields keep their defaults.
            if((store = RecordStore.openRecordStore("ROK", true)).getNumRecords() == 0) {
                confirmed = true;
                return;
            }
            confirmed = false;
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            pos++;
            difficulty2 = record[0];
            pos++;
            charType = record[1];
            pos++;
            characterB = record[2];
            pos++;
            debugMode = record[3] == 1;
            pos++;
            exitRequested = record[4] == 1;
            pos++;
            autoSaveEnabled = record[5] == 1;
            pos++;
            flags = record[6];
            pos++;
            // The top level byte is masked to 7 bits, so level is never negative.
            int word1 = (record[7] & 127) << 24;
            pos++;
            int word2 = word1 | (record[8] & 255) << 16;
            pos++;
            int word3 = word2 | (record[9] & 255) << 8;
            pos++;
            level = word3 | record[10] & 255;
            pos++;
            rumbleOn = record[11] == 1;
            entryCount = 0;
            loopIndex = 0;
            while(loopIndex < 10) {
                highScores[loopIndex] = 0;
                int place = 100000;
                currentColor = 0;
                while(currentColor < 6) {
                    // Each stored digit is ASCII. For example "001250" adds 0+0+1000+200+50+0 =
                    // 1250.
                    buf[currentColor] = (byte)(record[pos] - 48);
                    pos++;
                    highScores[loopIndex] += place * buf[currentColor];
                    place /= 10;
                    currentColor++;
                }
                highScoreNames[loopIndex] = "";
                currentColor = 0;
                while(currentColor < 5) {
                    checksumBytes[currentColor] = record[pos];
                    pos++;
                    currentColor++;
                }
                String name = new String(checksumBytes);
                StringBuffer buffer = new StringBuffer();
                String[] names = highScoreNames;
                int slot = loopIndex;
                names[slot] = buffer.append(names[slot]).append(name).toString();
                digits[loopIndex] = record[pos];
                pos++;
                bestTimeSeconds[loopIndex] = (char)record[pos++];
                bestTimeNames[loopIndex] = "";
                currentColor = 0;
                while(currentColor < 5) {
                    checksumBytes[currentColor] = record[pos++];
                    currentColor++;
                }
                StringBuffer buffer1 = new StringBuffer();
                String[] timeNames = bestTimeNames;
                int slot1 = loopIndex;
                timeNames[slot1] = buffer1.append(timeNames[slot1]).append(new String(checksumBytes)).toString();
                bestTimeRanks[loopIndex] = record[pos++];
                entryCount++;
                loopIndex++;
            }
        } catch(Exception ex) {}
        System.gc();
    }

    public final void checkSpecialEvent() {
        // Only on every third frame counter value.
        if((screenState == 29 || screenState == 38 || screenState == 41) && frameCounter2 % 3 == 0) {
            drawSlots(-1, 83);
            dirtyFlags = 511;
        }
    }

    public final void switchToMenu() {
        // Fires when key bit 4194304 is set in keyState2 but not in keyMask, when a transition is
        // forced, or in demo play under mode 5.
        if((keyState2 & ~keyMask & 4194304) != 0 || forceTransition || gameMode2 == 5 && demoMode) {
            // The screen being left is kept in musicTrack and the old lock in musicLock;
            // resetRound decides what to reset from musicTrack.
            musicTrack = screenState;
            musicLock = lock;
            lock = this;
            if(gameMode2 == 5) {
                screenState = 3;
                difficulty = 3;
            } else {
                screenState = 2;
                difficulty = 3;
            }
            paintScene();
            nextFighters[0].reset();
            nextFighters[1].reset();
            updateBoxes();
            dirtyFlags = 511;
        }
    }

    public final void resetRound() {
        paintScene();
        // When the current screen is 50 or 64, lastMode stands in for musicTrack when choosing
        // which fighters to reset.
        if(musicTrack == 30 || musicTrack == 29 || musicTrack == 32 || musicTrack == 45 || (screenState == 50 || screenState == 64) && (lastMode == 30 || lastMode == 29 || lastMode == 32 || lastMode == 45)) {
            nextFighters[0].reset();
            nextFighters[1].reset();
        } else if(musicTrack == 38 || musicTrack == 39 || musicTrack == 41 || musicTrack == 42 || (screenState == 50 || screenState == 64) && (lastMode == 38 || lastMode == 41 || lastMode == 42 || lastMode == 39)) {
            fighters[0].reset();
        }
        updateBoxes();
        paintHud();
    }

    /**
     * flipArrow mirrors the arrow to point left. The fill uses the caller's current color, and the
     * outline color stays set after return.
     */
    public final void drawArrowButton(int i1, int i2) {
        int i3 = flipArrow ? -1 : 1;
        graphics.fillTriangle(i1 + 1 * i3, i2 - 5, i1 + 1 * i3, i2 + 5, i1 + 5 * i3, i2);
        graphics.setColor(4391423);
        graphics.drawLine(i1, i2 - 5 - 1, i1, i2 + 5 + 1);
        graphics.drawLine(i1, i2 - 5 - 1, i1 + 6 * i3, i2);
        graphics.drawLine(i1, i2 + 5 + 1, i1 + 6 * i3, i2);
    }

    public final void advanceStage(boolean flag) {
        if(gameMode2 == 6) {
            if(!alternateLayout && !flag) {
                if(isStarted) {
                    alternateLayout = true;
                    isStarted = false;
                    fontSize = 4;
                    comboState = 0;
                }
            } else {
                alternateLayout = false;
                autoFight = false;
                flashing = false;
                direction = -1;
                screenState = 47;
                menuCursor = 0;
            }
        } else {
            lastItem = -1;
            autoFight = false;
            flashing = false;
            if(isStarted) {
                isStarted = false;
                alternateLayout = true;
                comboState = -1;
            } else if(alternateLayout) {
                alternateLayout = false;
                menuCursor = 0;
            }
            actorOffset[1] = baseKey;
            images[10] = null;
            images[37] = null;
            hasSave = true;
            menuCursor = 0;
            screenState = 19;
        }
        if(flag) {
           charType = defaultSkin;
        }
    }

    public final void tickStep() {
        comboState++;
        // Incrementing again here skips comboState past 2, so the spread-apart positioning below
        // does not run on this tick.
        if(alternateLayout && comboState == 2 && (actorState[1] == 3 || actorState[1] == 1)) {
            achievementCount++;
            comboState++;
        }
        frameCounter2 = 20;
        dirtyFlags = 511;
        // The gauge ramps 0, 25, 50 and 100 as comboState goes to 4.
        if(isStarted) {
            if(comboState < 2) {
                fighters[0].gauge = 0;
                fighters[1].gauge = 0;
            } else if(comboState == 2) {
                fighters[0].gauge = 25;
            } else if(comboState == 3) {
                fighters[0].gauge = 50;
            } else if(comboState == 4) {
                fighters[0].gauge = 100;
            }
            if(comboState > 4 && alternateLayout) {
                isStarted = false;
                comboState = 0;
                fighters[1].setAction(3);
                fighters[1].highlighted = false;
                fontSize = 4;
            }
        } else if(alternateLayout) {
            fighters[1].setAction(3);
            if(comboState != 1 && comboState != 2) {
                fighters[1].highlighted = false;
            } else {
                fighters[1].highlighted = true;
            }
            if(comboState > 0) {
                fighters[1].gauge = 100;
            }
        }
        // Base positions are backgroundX+59 and backgroundX+156; at combo step 2 in the alternate
        // layout they become +25 and +190.
        fighters[0].posX = backgroundX + 38 + 21;
        fighters[1].posX = backgroundX + 168 - 12;
        if(alternateLayout && comboState == 2) {
            fighters[0].posX -= 34;
            fighters[1].posX += 34;
            canMove = false;
        }
        // fontSize is the step count that ends the stage: 5 by default and 4 once the alternate
        // layout starts.
        if(comboState == fontSize) {
            advanceStage(true);
        }
        animFrame = 0;
    }

    public static final void clearFlags() {
        // Clears all nine achievement flags and restarts the animation frame.
        for(int index = 0; index < 9; index++) {
            achieved[index] = false;
        }
        animFrame = 0;
    }

}
