import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int[] slotOrder = {0, 2, 1, 3, 5, 4, 7, 6};
    public static InputStream dataStream;
    public static short[][] glyphIndex;
    public static short[][] fontMetrics;
    public static byte[][] levelData;
    public static byte[][] texts;
    public static int status;
    public static Image backgroundImage = null;
    public static Image[] backgroundImages = null;
    public static int[][] frameStripArray = null;
    public static boolean blockCanvas = true;
    public static boolean clickZero = true;
    public static int tilesetIndex;
    public static int tilesetPalette;
    public static AnimData[] animators = new AnimData[2];
    public static AnimData defaultAnimator = new AnimData();
    public static AnimPlayer defaultPlayer = new AnimPlayer();
    public static AnimData auxAnimator = new AnimData();
    public static AnimPlayer auxPlayer = new AnimPlayer();
    public static Actor[] fighters = new Actor[2];
    public static int[] paused = new int[2];
    public int[] fighterSheet = new int[2];
    public static boolean opponentShared = false;
    public int[] slotValues = new int[4];
    public static int gameMode = 0;
    public int loadStep = 0;
    /**
     * Holds one image's header, palette and pixels while it is decoded.
     */
    public static byte[] buffer = new byte[10240];
    public static int enemyGroup = 0;
    public static int selection = 0;
    public static boolean autoFight = false;
    public static int roundLimit = 5;
    public static int stageIndex = 0;
    public static byte[] spriteSheets = {0, 1, 2, 3, 2, 4, 4, 5, 6};
    public static byte[] frameVector = {0, 1, 2, 3, 2, 4, 4};
    public static byte[] fightersIndices = {33, 31, 30, 32, 37, 29, 36, 34, 28};
    public static byte[] borderIndices = {6, 11, 7, 9, 21, 8, 10};
    public static byte stageCycle = -1;
    public static int roundTimer = 0;
    public static AnimPlayer[] boxSets;
    public static int lastWrittenKeys;
    public static int lastLoaded;
    public static int keyState;
    public static int keysPressed;
    public static int lastTime;
    public static int offsetX = 0;
    public static int offsetY = -24;
    public static ByteArrayInputStream cachedPak = null;
    public static String cachedPakName;
    public static int pakItemCount;
    /**
     * At most 50 pak entries are supported.
     */
    public static int[] entryOffsets = new int[50];
    public static int pakHeaderSize;
    public static int[] pakItemSizes = new int[50];
    public static byte[] tileData;
    public int counter;
    public int subCounter;
    public int temp;
    public static boolean cycleTilesets;

    public final void loadAsset(int asset) {
        switch (asset) {
            case 0:
                // A mutable image that loadInvClear composes the background into.
                backgroundImage = Image.createImage(320, 173);
                return;
            case 1:
                {
                    loadImage("/SPRITE1.pak", 1, 25, 0, 1);
                    return;
                }
            case 2:
                {
                    loadImage("/SPRITE1.pak", 2, 24, 0, 1);
                    return;
                }
            case 3:
                {
                    loadImage("/SPRITE1.pak", 3, 20, 0, 1);
                    return;
                }
            case 4:
                {
                    loadImage("/SPRITE1.pak", 41, 4, 0, 1);
                    return;
                }
            case 5:
                {
                    loadImage("/SPRITE1.pak", 42, 27, 0, 1);
                    return;
                }
            case 6:
                {
                    loadImage("/SPRITE1.pak", 9, 0, 0, 1);
                    return;
                }
            case 7:
                {
                    loadImage("/SPRITE1.pak", 10, 18, 0, 1);
                    return;
                }
            case 8:
                {
                    loadImage("/SPRITE1.pak", 43, 26, 0, 1);
                    return;
                }
            case 9:
                {
                    loadImage("/SPRITE1.pak", 4, 23, 0, 1);
                    return;
                }
            case 10:
                {
                    loadImage("/SPRITE1.pak", 7, 19, 0, 1);
                    return;
                }
            case 11:
                {
                    loadImage("/SPRITE1.pak", 5, 5, 0, 1);
                    return;
                }
            case 12:
                {
                    loadImage("/SPRITE1.pak", 6, 1, 0, 1);
                    return;
                }
            case 13:
                fighters[0] = new Actor();
                fighters[1] = new Actor();
                return;
            case 14:
                texts = loadTexts(1);
                // Text 2 gets the MIDlet-Version property appended after a space.
                texts[2] = new StringBuffer().append(new String(texts[2])).append(" ")
                        .append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString().getBytes();
                animators[0] = new AnimData();
                animators[1] = new AnimData();
                return;
            case 15:
                // Must run before handleCommand 29, which configures players 0..11.
                boxSets = new AnimPlayer[14];
                counter = 0;
                while (counter < 14) {
                    boxSets[counter] = new AnimPlayer();
                    counter++;
                }
                return;
            case 16:
                SoundManager.loadAllSounds();
                break;
            default:
                break;
        }
    }

    public final void keyPressed(int key) {
        // Presses are ORed in until the next updateKeys, so several keys in one frame are all
        // kept.
        lastWrittenKeys |= keyToMask(key);
    }

    public final void keyReleased(int key) {
        // Releases are kept apart from presses so that a press and a release in the same frame can
        // both be seen.
        lastLoaded |= keyToMask(key);
    }

    /** Maps a key code to its bit in the key state masks. */
    private static final int keyToMask(int key) {
        // Digit keys '1'..'9' map to bits 8..16, and '0', '*' and '#' to bits 17..19. Unknown
        // codes give 0 and change nothing.
        switch (key) {
            case -7:
                return 4194304;
            case -6:
                return 2097152;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    private static final void updateKeys() {
        // lastTime keeps the previous frame's state, so callers can detect changes.
        lastTime = keyState;
        // Keys released since the last update are cleared first.
        keyState &= ~lastLoaded;
        // Keys that were tapped during the previous frame are then cleared, ending their one-frame
        // hold.
        keyState &= ~keysPressed;
        // keys pressed and released within the same frame are held for one frame
        keysPressed = lastWrittenKeys & lastLoaded;
        keyState |= lastWrittenKeys;
        // The accumulators restart empty for the next frame.
        lastWrittenKeys = 0;
        lastLoaded = 0;
    }

    public static final void resetKeys() {
        keyState = 0;
        keysPressed = 0;
        lastTime = 0;
    }

    public final int loadInvClear(int tileset, int palette) {
        tilesetIndex = tileset;
        tilesetPalette = palette;
        // In auto-fight mode 6 the tileset and palette are recorded but nothing is loaded or
        // drawn.
        if (autoFight && gameMode == 6) {
            return 1;
        }
        loadImage("/TILESET1.pak", 0, tileset, palette, 0);
        Graphics graphics;
        (graphics = backgroundImage.getGraphics()).drawImage(backgroundImages[0], 0, 0, 20);
        // append a mirrored copy of the strip to its right, one column at a time
        for (int column = 0; column < backgroundImages[0].getWidth(); column++) {
            graphics.setClip(backgroundImages[0].getWidth() + column, 0, 1, backgroundImages[0].getHeight());
            // Each pass draws the strip shifted so that target column width+c shows source column
            // width-1-c. With a 160-wide strip, x=160 shows column 159 and x=319 shows column 0.
            graphics.drawImage(backgroundImages[0], 1 + 2 * column, 0, 20);
        }
        // Only the composed backgroundImage is kept, so the source strip is dropped.
        backgroundImages[0] = null;
        System.gc();
        return 1;
    }

    public final void loadFont() {
        glyphIndex = new short[3][];
        fontMetrics = new short[3][3];
        openPak("/FONT.pak", 0);
        try {
            counter = 0;
            while (counter < 3) {
                temp = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                // The array is sized to the highest character code plus one. Codes not listed map
                // to glyph 0.
                glyphIndex[counter] = new short[(dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8) + 1];
                subCounter = 0;
                while (subCounter < 3) {
                    fontMetrics[counter][subCounter] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                    subCounter++;
                }
                subCounter = 0;
                while (subCounter < temp) {
                    // Maps a character code to its glyph's ordinal within this font.
                    glyphIndex[counter][dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8] = (short) subCounter;
                    subCounter++;
                }
                counter++;
            }
        } catch (Exception e) {}
        closeInput();
    }

    public final void loadProfile(int fighter, int pak) {
        openPak("/PROFILE.pak", 0 + pak);
        try {
            fighters[fighter].texts = new byte[4];
            dataStream.read(fighters[fighter].texts);
            fighters[fighter].keys = new byte[4];
            dataStream.read(fighters[fighter].keys);
            // Only the player's key values are scaled by enemyGroup: doubled for group 0, times
            // 3/2 for group 1 (5 becomes 7 in integer math).
            if (fighter == 0) {
                counter = 0;
                while (counter < 4) {
                    if (enemyGroup == 0) {
                        fighters[0].keys[counter] *= 2;
                    } else if (enemyGroup == 1) {
                        fighters[0].keys[counter] = (byte) (fighters[0].keys[counter] * 3 / 2);
                    }
                    counter++;
                }
            }
            fighters[fighter].rangeTable = new byte[4][2];
            counter = 0;
            while (counter < 4) {
                dataStream.read(fighters[fighter].rangeTable[counter]);
                counter++;
            }
            // A profile is 29 bytes: 4 text, 4 key, 4×2 range and 13 profile bytes.
            fighters[fighter].profileData = new byte[13];
            dataStream.read(fighters[fighter].profileData);
        } catch (Exception e) {}
        closeInput();
    }

    public static final void clearProfile(int fighter) {
        fighters[fighter].texts = null;
        fighters[fighter].keys = null;
        fighters[fighter].profileData = null;
        if (fighters[fighter].rangeTable != null) {
            for (int x = 0; x < 4; x++) {
                fighters[fighter].rangeTable[x] = null;
            }
        }
        fighters[fighter].rangeTable = null;
        System.gc();
    }

    public final void loadScripts(int fighter, int pak) {
        openPak("/SCRIPT.pak", 0 + pak);
        try {
            subCounter = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            temp = 0;
            fighters[fighter].scripts = new short[subCounter][];
            counter = 0;
            while (counter < subCounter) {
                fighters[fighter].scripts[counter] = new short[4];
                fighters[fighter].scripts[counter][0] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                fighters[fighter].scripts[counter][1] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                fighters[fighter].scripts[counter][2] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                fighters[fighter].scripts[counter][3] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                // Fields 1..3 of every entry add up to the size of scripts2; field 0 is not
                // counted. Entries (a,10,4,2) and (b,5,0,1) give 22 bytes.
                temp += fighters[fighter].scripts[counter][1];
                temp += fighters[fighter].scripts[counter][2];
                temp += fighters[fighter].scripts[counter][3];
                counter++;
            }
            fighters[fighter].scripts2 = new byte[temp];
            dataStream.read(fighters[fighter].scripts2);
        } catch (Exception e) {}
        closeInput();
    }

    public final int loadActorAsset(int fighter, int hexId) {
        switch (hexId) {
            case 0:
                {
                    counter = paused[fighter];
                    counter = spriteSheets[counter];
                    // Nothing is reloaded when this sheet is already loaded.
                    if (animators[fighter].actionSet == counter) {
                        return 1;
                    }
                    // Sheets from 3 up live in ANIM2 at index minus 3.
                    animators[fighter].loadAnims(counter >= 3 ? "/ANIM2.pak" : "/ANIM1.pak", counter >= 3 ? counter - 3 : counter);
                    System.gc();
                    return 1;
                }
            case 1:
                if (fighters[fighter].scripts2 != null) {
                    return 1;
                }
                // A shared opponent reuses data already held, so nothing is loaded for fighter 1.
                if (fighter == 1 && opponentShared) {
                    return 1;
                }
                counter = paused[fighter];
                counter = frameVector[counter];
                loadScripts(fighter, counter);
                System.gc();
                return 1;
            case 2:
                if (fighters[fighter].texts != null) {
                    return 1;
                }
                counter = paused[fighter];
                // Indices from 6 up all use profile 6.
                if (counter >= 6) {
                    counter = 6;
                }
                loadProfile(fighter, counter);
                fighters[fighter].npc = fighter;
                System.gc();
                return 1;
            case 3:
                {
                    if (backgroundImages[9 + fighter] != null) {
                        return 1;
                    }
                    counter = paused[fighter];
                    counter = fightersIndices[counter];
                    fighters[fighter].currentAnim.cursorPosition = this.fighterSheet[fighter];
                    // Indices from 28 up come from SPRITE2; loadImage subtracts 28 itself.
                    loadImage(counter >= 28 ? "/SPRITE2.pak" : "/SPRITE1.pak", 9 + fighter, counter, this.fighterSheet[fighter], 3);
                    temp = paused[fighter];
                    // For 2/4 and for 5/6, the strip entry of the shared sheet is pointed at each
                    // fighter's own slot, 9 or 10.
                    if (temp != 5 && temp != 6) {
                        if (temp == 2 || temp == 4) {
                            fighters[fighter].currentAnim.cursorPosition = fighter;
                            temp = fightersIndices[2];
                            frameStripArray[temp][fighter] = 9 + fighter;
                            if (fighter == 1) {
                                temp = fightersIndices[2];
                                frameStripArray[temp][0] = 9;
                                frameStripArray[temp][1] = 10;
                            }
                        }
                    } else {
                        fighters[fighter].currentAnim.cursorPosition = fighter;
                        temp = fightersIndices[5];
                        frameStripArray[temp][fighter] = 9 + fighter;
                        if (fighter == 1) {
                            temp = fightersIndices[5];
                            frameStripArray[temp][0] = 9;
                            frameStripArray[temp][1] = 10;
                        }
                    }
                    System.gc();
                    return 1;
                }
            case 4:
                // Fighter 0's border loads whenever it is missing. Fighter 1's border loads only
                // when the opponent is not shared.
                if (!opponentShared && backgroundImages[36 + fighter] == null || fighter == 0 && backgroundImages[36] == null) {
                    subCounter = borderIndices[paused[fighter]];
                    temp = this.fighterSheet[fighter];
                    loadImage("/SPRITE1.pak", 36 + fighter, subCounter, temp, 3);
                }
                return 1;
            default:
                return -1;
        }
    }

    /**
     * image: slot in backgroundImages; frame: entry in the pak; palette: palette
     * to apply; allFrames: bit 0 records the slot in frameStripArray, and unless
     * bit 1 is set the slot is recorded for all four palettes.
     */
    public final int loadImage(String type, int image, int frame, int palette, int allFrames) {
        int animLength;
        int picLength;
        int paletteLength;
        try {
            // Dispose of the previous image in this slot
            if (backgroundImages[image] != null) {
                backgroundImages[image] = null;
                System.gc();
            }
            // Sprite entries from 28 up are numbered within SPRITE2, and the caller picks that
            // file. Tiles from 2 up are read from TILESET2 at index minus 2.
            int threshold = 28;
            if (type.compareTo("/TILESET1.pak") == 0) {
                threshold = 2;
                if (frame >= 2) {
                    type = "/TILESET2.pak";
                }
            }
            openPak(type, frame >= threshold ? frame - threshold : frame);
            // Three little-endian 16-bit lengths: header, pixel data and one palette.
            animLength = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            picLength = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            paletteLength = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            if (dataStream.read(buffer, 0, animLength) != animLength) {
                return -1;
            }
            // Pixel data is written after a gap left for the palette, so the buffer ends up as
            // header | palette | pixels. All three must fit in the 10240-byte buffer.
            if (dataStream.read(buffer, animLength + paletteLength, picLength) != picLength) {
                return -1;
            }
            int count;
            // The palette count follows the pixel data in the file.
            if ((count = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8) < palette) {
                return -1;
            }
            if (palette != 0) {
                // Skips the palettes before the chosen one; with 48-byte palettes, palette 2 skips
                // 96 bytes.
                dataStream.skip(palette * paletteLength);
            }
            // the chosen palette goes between the header and the pixel data
            if (dataStream.read(buffer, animLength, paletteLength) != paletteLength) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
        // The cached sprite stream stays open so later openPak calls can reset and reuse it.
        if (dataStream != cachedPak) {
            closeInput();
        }
        try {
            // The image is decoded from the rebuilt buffer; the length is header + palette +
            // pixels.
            backgroundImages[image] = Image.createImage(buffer, 0, animLength + paletteLength + picLength);
            if ((allFrames & 1) != 0) {
                frameStripArray[frame][palette] = image;
            }
            if ((allFrames & 1) != 0 && (allFrames & 2) == 0) {
                counter = 0;
                while (counter < 4) {
                    frameStripArray[frame][counter] = image;
                    counter++;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        System.gc();
        return 1;
    }

    public final int handleCommand(int type) {
        switch (type) {
            case 0:
                {
                    clearStage();
                    initStage();
                    // stageCycle starts at -1, so the first call uses tileset 1, then 2 and 3,
                    // then 1 again.
                    int tileset = 1 + ++stageCycle % 3;
                    if (cycleTilesets) {
                        loadInvClear(tileset, 2);
                    } else {
                        loadInvClear(0, 3);
                    }
                    offsetX = -56;
                    offsetY = 17;
                    return 1;
                }
            case 1:
                return 1;
            case 2:
                {
                    loadImage("/SPRITE1.pak", 9, 0, 0, 1);
                    return 1;
                }
            case 3:
                {
                    loadImage("/SPRITE1.pak", 11, 3, 0, 1);
                    return 1;
                }
            case 4:
                {
                    loadImage("/SPRITE1.pak", 19, 6, 0, 1);
                    return 1;
                }
            case 5:
                {
                    loadImage("/SPRITE1.pak", 20, 11, 0, 1);
                    return 1;
                }
            case 6:
                {
                    loadImage("/SPRITE1.pak", 21, 7, 0, 1);
                    return 1;
                }
            case 7:
                {
                    loadImage("/SPRITE1.pak", 22, 21, 0, 1);
                    return 1;
                }
            case 8:
                {
                    loadImage("/SPRITE1.pak", 23, 9, 0, 1);
                    return 1;
                }
            case 9:
                {
                    loadImage("/SPRITE1.pak", 35, 2, 0, 1);
                    return 1;
                }
            case 10:
                {
                    loadImage("/SPRITE1.pak", 24, 8, 3, 3);
                    return 1;
                }
            case 11:
                {
                    loadImage("/SPRITE1.pak", 25, 8, 0, 3);
                    return 1;
                }
            case 12:
                {
                    loadImage("/SPRITE1.pak", 26, 10, 3, 3);
                    return 1;
                }
            case 13:
                {
                    loadImage("/SPRITE1.pak", 27, 10, 0, 3);
                    return 1;
                }
            case 14:
                {
                    loadImage("/SPRITE1.pak", 28, 6, 2, 3);
                    return 1;
                }
            case 15:
                {
                    loadImage("/SPRITE1.pak", 29, 11, 2, 3);
                    return 1;
                }
            case 16:
                {
                    loadImage("/SPRITE1.pak", 30, 7, 2, 3);
                    return 1;
                }
            case 17:
                {
                    loadImage("/SPRITE1.pak", 31, 21, 2, 3);
                    return 1;
                }
            case 18:
                {
                    loadImage("/SPRITE1.pak", 32, 9, 2, 3);
                    return 1;
                }
            case 19:
                {
                    loadImage("/SPRITE1.pak", 33, 8, 2, 3);
                    return 1;
                }
            case 20:
                {
                    loadImage("/SPRITE1.pak", 34, 10, 2, 3);
                    return 1;
                }
            case 21:
                {
                    loadImage("/SPRITE1.pak", 12, 12, 0, 1);
                    return 1;
                }
            case 22:
                {
                    loadImage("/SPRITE1.pak", 13, 13, 0, 1);
                    return 1;
                }
            case 23:
                {
                    loadImage("/SPRITE1.pak", 14, 14, 0, 1);
                    return 1;
                }
            case 24:
                {
                    loadImage("/SPRITE1.pak", 16, 22, 0, 1);
                    return 1;
                }
            case 25:
                {
                    loadImage("/SPRITE1.pak", 15, 15, 0, 1);
                    return 1;
                }
            case 26:
                {
                    loadImage("/SPRITE1.pak", 17, 16, 0, 1);
                    return 1;
                }
            case 27:
                {
                    loadImage("/SPRITE1.pak", 18, 17, 0, 1);
                    return 1;
                }
            case 28:
                return 1;
            case 29:
                // Requires the players created by asset 15.
                counter = 0;
                while (counter < 10) {
                    boxSets[counter].animData = defaultAnimator;
                    boxSets[counter].setAction(0);
                    // Frames are staggered 0,1,2,3,0,... so the ten players do not animate in
                    // step.
                    boxSets[counter].offsetFrame(counter % 4);
                    counter++;
                }
                boxSets[10].animData = defaultAnimator;
                boxSets[10].setAction(3);
                boxSets[10].mirror = true;
                boxSets[11].animData = defaultAnimator;
                boxSets[11].setAction(4);
                boxSets[11].mirror = true;
                return 1;
            case 30:
                return 1;
            default:
                return -1;
        }
    }

    public static final byte[][] loadTexts(int section) {
        byte[][] texts = null;
        openPak("/TEXT.pak", section);
        try {
            short count;
            // Layout: a 16-bit count, a table of 16-bit sizes, then the text bytes in order. A
            // failed read leaves the result null or only partly filled.
            texts = new byte[count = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)][];
            short[] sizes = new short[count];
            for (int i = 0; i < count; i++) {
                sizes[i] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            }
            for (int i = 0; i < count; i++) {
                byte[] text = new byte[sizes[i]];
                dataStream.read(text);
                texts[i] = text;
            }
        } catch (Exception e) {}
        try {
            dataStream.close();
            dataStream = null;
        } catch (Exception e) {}
        System.gc();
        return texts;
    }

    public static final void releaseAssets() {
        // Slots 1..7 and 36..37 survive this release.
        for (int i = 8; i <= 35; i++) {
            backgroundImages[i] = null;
        }
        backgroundImages[0] = null;
        backgroundImages[9] = null;
        backgroundImages[10] = null;
        tileData = null;
        fighters[0].scripts2 = null;
        fighters[0].scripts = null;
        fighters[1].scripts2 = null;
        fighters[1].scripts = null;
        clearProfile(0);
        clearProfile(1);
        animators[0].release();
        animators[1].release();
        freeExtras();
        System.gc();
    }

    /** Keeps the first 65000 bytes of the sprite pak in memory. */
    public static final void openSpritePak() {
        // Does nothing when the copy already exists. Later openPak calls on SPRITE1 read from it.
        if (cachedPak == null) {
            try {
                dataStream = "".getClass().getResourceAsStream("/SPRITE1.pak");
                byte[] pak = new byte[65000];
                dataStream.read(pak);
                cachedPak = new ByteArrayInputStream(pak);
                dataStream.close();
                dataStream = null;
                System.gc();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Later sprite loads fall back to the jar resource. The stored offset table stays valid
     * because it describes the same file.
     */
    public static final void closeSpritePak() {
        try {
            if (cachedPak != null) {
                cachedPak.close();
                cachedPak = null;
                System.gc();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Opens the specified PAK and fast-forwards to the section.
     * 
     * @param PAK
     *                a string containing the file-path, i.e. "/FONT.pak"
     * 
     * @param section
     *                the number of the section to fast-forward to, i.e. 1
     */
    public static final void openPak(String PAK, int section) {
        try {
            if (PAK.compareTo("/SPRITE1.pak") == 0 && cachedPak != null) {
                dataStream = cachedPak;
                // reset() goes back to the start of the cached bytes, because a
                // ByteArrayInputStream's mark starts at 0.
                dataStream.reset();
            } else {
                dataStream = PAK.getClass().getResourceAsStream(PAK);
            }
            int dataSkipLength = 0;
            // the offset table is only read again when another pak is opened
            if (PAK != cachedPakName) {
                // Names are compared by reference. The literals callers pass are interned, so the
                // same literal matches. A name built at run time would always force the table to
                // be read again.
                cachedPakName = PAK;
                pakItemCount = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
                // The header is a 2-byte entry count plus 4 bytes per entry; 10 entries give 2 +
                // 40 = 42 bytes.
                pakHeaderSize = 2 + (pakItemCount << 2);
                for (int i = 0; i < pakItemCount; i++) {
                    // Each offset is a little-endian 32-bit value. The count must not exceed 50,
                    // the length of entryOffsets.
                    entryOffsets[i] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8
                            | ((dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24);
                    if (i != 0) {
                        // Sizes come from consecutive offsets, so the last entry never gets a
                        // size.
                        pakItemSizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                    }
                }
            } else {
                // A stream opened again starts at byte 0, so the header must be skipped as well.
                // On a first open the header was already consumed by reading it. Offsets therefore
                // count from the end of the header.
                dataSkipLength = pakHeaderSize;
            }
            // For example, a 42-byte header and offset 2458 on a repeat open skip 2500 bytes.
            int remaining = dataSkipLength + entryOffsets[section];
            byte[] buf = new byte[1024];
            // The skip is done by reading into a scratch buffer in 1024-byte chunks; 2500 bytes
            // become reads of 1024, 1024 and 452.
            for (; remaining > 1024; remaining -= 1024) {
                dataStream.read(buf, 0, 1024);
            }
            if (remaining > 0) {
                dataStream.read(buf, 0, remaining);
            }
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }
}
