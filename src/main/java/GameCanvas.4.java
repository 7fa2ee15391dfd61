import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static boolean paused = false;
    public static InputStream dataStream;
    public static short[][] glyphIndex;
    public static short[][] fontMetrics;
    public static byte[][] imageData;
    public static boolean soundIsOn = false;
    public static Image backgroundImage = null;
    public static Image[] images = null;
    public static Graphics graphics = null;
    public static int frameCounter = 0;
    public static int menuIndex2 = 0;
    public static int difficulty = 0;
    public long startTime = 0L;
    public static boolean blinkOn2 = true;
    public static int highlightColor = -1;
    public static int focusIndex2 = -1;
    public static String label;
    public static AnimPlayer player = new AnimPlayer();
    public static AnimPlayer font = new AnimPlayer();
    public static AnimPlayer boxes = new AnimPlayer();
    public static int[] actorState = new int[2];
    public int[] lastSelected = new int[2];
    public static boolean bonusRound = false;
    public static int gameMode2 = 0;
    public int lastLevel = -1;
    public static int gameMode = 0;
    public int menuCursor = 0;
    public int cursorOffset = 0;
    public static boolean debugMode = false;
    public static int pageIndex = 0;
    public static int lastItem = -1;
    public static int lastChoice = -1;
    public static int[] menuSelection = new int[]{0, 0};
    public byte flags = (byte)(0x1 | 0x2);
    public static int attackPower = 0;
    public static int keyState = 0;
    public static int bonusCount = 0;
    public static int boxY = 0;
    public static int gridSize = 0;
    public static int menuIndex = 0;
    public static boolean autoFight = false;
    public static boolean alternateLayout = false;
    public static boolean isFinished = false;
    public static byte[][] frameGroups = new byte[][]{{0, 1, 2, 3, 4}, {0, 5}, {0, 6, 7}, {8, 9}};
    public static int counter = 0;
    public static AnimPlayer[] boxSets;
    public static int backgroundX = 0;
    public static int backgroundY = -24;
    public static boolean gameStarted = false;
    public static boolean blinkOn = false;
    public static byte[] buffer = new byte[1024];
    public static byte[] lineBuffer = new byte[1024];
    public static int bufferLength;
    public static long frameCounter3;
    public static int lastInput;
    public byte cleanupIndex;
    public int loopIndex;
    public int currentColor;
    public int bottomColor;
    public int focusIndex;
    public static byte screenState = 0;
    public boolean dirty;

    public static final void closeInput() {
        // If dataStream is already null, the NullPointerException is swallowed. If close() throws,
        // dataStream keeps its old value.
        try {
            dataStream.close();
            dataStream = null;
        }
        catch (Exception e) {
        }
        System.gc();
    }

    public final void releaseImages() {
        cleanupIndex = 0;
        // Assumes images holds at least 44 entries. Unlike closeInput, a null array here throws
        // out of the method.
        while (cleanupIndex < 44) {
            GameCanvas.images[cleanupIndex] = null;
            ++cleanupIndex;
        }
        images = null;
        System.gc();
    }

    public static final void startTransition(int n, int n2, int n3) {
        SoundManager.pendingId = n;
        SoundManager.bgmId = n2;
        SoundManager.volume = n3;
        SoundManager.sfxRequested = true;
    }

    /**
     * As in startTransition, the first argument goes to SoundManager.pendingId and the second to
     * bgmId. This variant also sets sfxId and raises bgmRequested instead of sfxRequested.
     */
    public static final void startTransitionWithMode(int bgmId, int pendingId, int volume, int sfxId) {
        SoundManager.pendingId = bgmId;
        SoundManager.bgmId = pendingId;
        SoundManager.volume = volume;
        SoundManager.sfxId = sfxId;
        SoundManager.bgmRequested = true;
    }

    public static final void stopTransition() {
        SoundManager.stopSfx();
    }

    // Word-wraps textData into buffer so that each line fits colX pixels, stopping after actorY pixels of lines.
    public static final void wrapText(byte[] textData, int fontIdx, int colX, int actorY) {
        short[] lineWidth = GameCanvas.glyphIndex[fontIdx];
        short[] len = GameCanvas.fontMetrics[fontIdx];
        int letterSpacing = len[0];
        int spaceSpacing = len[2];
        int lineSpacing = len[1];
        int curLineW = 0;
        int wordW = 0;
        int curLines = 0;
        int startIdx = 0;
        GameCanvas.font.setAnim(fontIdx);
        // lineSpacing must be non-zero. If actorY is under one line, maxLines is 0, the check at
        // the loop end never matches, and no line limit applies.
        int maxLines = actorY / lineSpacing;
        bufferLength = 0;
        int lineLen = 0;
        int idx = 0;
        int j = 0;
        int ch = 0;
        int line = 0;
        for (idx = 0; idx < textData.length; ++idx) {
            j = idx;
            // A run of spaces is measured into wordW, then the following word into curLineW. Bytes
            // outside the glyph table count as zero width.
            if (idx < textData.length && textData[j] == 32) {
                wordW = 0;
                while (j < textData.length && textData[j] == 32) {
                    wordW += spaceSpacing;
                    ++j;
                }
            }
            if (j < textData.length && textData[j] != 32 && textData[j] != 10) {
                curLineW = 0;
                startIdx = j;
                while (j < textData.length && textData[j] != 32 && textData[j] != 10) {
                    if ((textData[j] & 255) < lineWidth.length) {
                        GameCanvas.font.seekSprite(lineWidth[textData[j] & 255]);
                        curLineW += GameCanvas.font.spriteWidth + letterSpacing;
                    }
                    ++j;
                }
            }
            // The word fits, so it is copied into lineBuffer together with its leading spaces. idx
            // becomes j - 1 because the loop's ++idx then moves it to j.
            if (curLineW + wordW + line <= colX) {
                line += curLineW + wordW;
                wordW = 0;
                curLineW = 0;
                ch = idx;
                while (ch < j) {
                    GameCanvas.lineBuffer[lineLen] = textData[ch];
                    ++ch;
                    ++lineLen;
                }
                if (j < textData.length) {
                    idx = j - 1;
                }
            }
            // The current line keeps filling unless the word overflowed, the text ended or a
            // newline was reached.
            if (curLineW + wordW + line <= colX && j != textData.length && textData[j] != 10) continue;
            if (lineLen != 0) {
                int k = 0;
                // Copying stops at the first zero byte, so lineBuffer must be zeroed after each
                // flush, as done below. The whole output must fit in the 1024-byte buffer.
                while (GameCanvas.lineBuffer[k] != 0) {
                    GameCanvas.buffer[GameCanvas.bufferLength++] = GameCanvas.lineBuffer[k];
                    ++k;
                }
                k = 0;
                while (k < 256) {
                    GameCanvas.lineBuffer[k] = 0;
                    ++k;
                }
                // On overflow, idx lands on startIdx - 1, so the next pass starts at the
                // overflowing word itself and the spaces before it are dropped. Otherwise idx
                // jumps to the newline or the end, which the loop's ++idx then skips.
                idx = curLineW + wordW + line > colX ? startIdx - 1 : j;
                curLineW = 0;
                wordW = 0;
                lineLen = 0;
            } else {
                idx = j;
            }
            // The separator is skipped when idx is at the last byte, so the text does not end with
            // a newline added here.
            if (idx < textData.length - 1) {
                GameCanvas.buffer[GameCanvas.bufferLength++] = 10;
            }
            line = 0;
            if (++curLines == maxLines) break;
        }
    }

    public static final int measureString(String str, int fontId) {
        // String.getBytes() uses the platform default encoding, so only single-byte characters map
        // one-to-one onto glyph indices.
        return GameCanvas.measureText(str.getBytes(), fontId);
    }

    public static final int measureText(byte[] textData, int fontIdx) {
        int charW;
        int totalWidth = 0;
        short[] glyphs = GameCanvas.glyphIndex[fontIdx];
        short[] metrics = GameCanvas.fontMetrics[fontIdx];
        int k = 0;
        while (k < textData.length) {
            if ((charW = textData[k] & 255) < glyphs.length) {
                if (charW == 32) {
                    totalWidth += metrics[2];
                } else {
                    GameCanvas.font.setAnim(fontIdx);
                    GameCanvas.font.seekSprite(GameCanvas.glyphIndex[fontIdx][charW]);
                    totalWidth += GameCanvas.font.spriteWidth + metrics[0];
                }
            }
            ++k;
        }
        // The last glyph's letter spacing is removed. For example, glyphs 5 and 6 wide with
        // spacing 1 give 6 + 7 - 1 = 12. Spaces add only metrics[2], empty text returns
        // -metrics[0], and newline bytes are measured like any glyph.
        return totalWidth - metrics[0];
    }

    public static final void drawString(String str, int fontId, int originX, int y, int alignment) {
        GameCanvas.drawText(str.getBytes(), fontId, originX, y, alignment);
    }

    public static final void drawText(byte[] textData, int fontIdx, int x, int y, int alignment) {
        GameCanvas.drawTextAligned(textData, textData.length, fontIdx, x, y, alignment);
    }

    // Alignment bits: 8 right, 1 horizontal centre, 0x20 bottom, 2 vertical centre.
    public static final void drawTextAligned(byte[] textData, int drawLen, int fontIdx, int drawX, int drawY, int alignment) {
        int charWidth;
        short[] glyphIds = GameCanvas.glyphIndex[fontIdx];
        short[] metrics = GameCanvas.fontMetrics[fontIdx];
        int textHeight = metrics[1];
        int textWidth = 0;
        int originX = drawX;
        GameCanvas.font.setAnim(fontIdx);
        for (int curLineW = 0; curLineW < drawLen; ++curLineW) {
            if ((charWidth = textData[curLineW] & 255) < glyphIds.length) {
                // A newline only adds height. Width is summed only while textHeight is still one
                // line, which means only for the first line.
                if (charWidth == 10) {
                    textHeight += metrics[1];
                } else if (textHeight == metrics[1]) {
                    if (charWidth == 32) {
                        textWidth += metrics[2];
                    } else {
                        GameCanvas.font.seekSprite(glyphIds[charWidth]);
                        textWidth += GameCanvas.font.spriteWidth + metrics[0];
                    }
                }
            }
        }
        // Alignment uses MIDP Graphics anchor values. LEFT (4) and TOP (0x10) need no shift, so 20
        // draws from the given point and 24 is right-aligned. This width covers only the first
        // line and keeps its trailing letter spacing, unlike measureText.
        if ((alignment & 8) != 0) {
            drawX -= textWidth - 1;
        } else if ((alignment & 1) != 0) {
            drawX -= textWidth >> 1;
        }
        if ((alignment & 0x20) != 0) {
            drawY -= textHeight;
        } else if ((alignment & 2) != 0) {
            drawY -= textHeight >> 1;
        }
        for (int curLineW = 0; curLineW < drawLen; ++curLineW) {
            if ((charWidth = textData[curLineW] & 255) < glyphIds.length) {
                if (charWidth == 32) {
                    drawX += metrics[2];
                } else {
                    // Each following line is re-measured up to the next newline and aligned from
                    // the original x, so every line of a block is aligned on its own.
                    if (charWidth == 10) {
                        drawX = originX;
                        int lineW = 0;
                        for (int j = curLineW + 1; j < drawLen; ++j) {
                            int nextChar;
                            if ((nextChar = textData[j] & 255) < glyphIds.length) {
                                if (nextChar == 10) {
                                    break;
                                }
                                if (nextChar == 32) {
                                    lineW += metrics[2];
                                } else {
                                    GameCanvas.font.seekSprite(glyphIds[nextChar]);
                                    lineW += GameCanvas.font.spriteWidth + metrics[0];
                                }
                            }
                        }
                        if ((alignment & 8) != 0) {
                            drawX -= lineW - 1;
                        } else if ((alignment & 1) != 0) {
                            drawX -= lineW >> 1;
                        }
                        drawY += metrics[1];
                        continue;
                    }
                    // Bytes 232 and 45 are drawn 1 and 2 px higher. The shift is undone after the
                    // glyph so later glyphs keep the baseline.
                    if (charWidth == 232) {
                        --drawY;
                    }
                    if (charWidth == 45) {
                        drawY -= 2;
                    }
                    GameCanvas.font.seekSprite(glyphIds[charWidth]);
                    GameCanvas.font.drawFrame(drawX, drawY, false);
                    drawX += GameCanvas.font.spriteWidth + metrics[0];
                    if (charWidth == 232) {
                        ++drawY;
                    }
                    if (charWidth == 45) {
                        drawY += 2;
                    }
                }
            }
        }
    }

    public final void drawMenu() {
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 208, 208);
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        GameCanvas.drawText(imageData[35], 0, 104, 11, 3);
        GameCanvas.graphics.setClip(0, 16, 208, 176);
        GameCanvas.graphics.drawImage(backgroundImage, backgroundX, backgroundY, 20);
        GameCanvas.graphics.setColor(6425600);
        GameCanvas.graphics.fillRect(0, 125, 208, 35);
        GameCanvas.player.setAnim(9);
        this.loopIndex = 0;
        while (this.loopIndex < 8) {
            // Slots 5 and 6 use palette 3 while flag bits 1 and 2 are set. In gameMode2 1, slots
            // whose bit is set in lastInput use palette 2 instead, except on screen 9.
            if (this.loopIndex == 5 && (this.flags & 1) != 0 || this.loopIndex == 6 && (this.flags & 2) != 0) {
                GameCanvas.player.palette = 3;
            } else {
                GameCanvas.player.palette = 0;
            }
            if (GameCanvas.gameMode2 == 1 && (GameCanvas.lastInput & 1 << this.loopIndex) != 0 && screenState != 9) {
                GameCanvas.player.palette = 2;
            }
            GameCanvas.player.offsetFrame(this.loopIndex);
            GameCanvas.player.drawFrame(104, 0, false);
            ++this.loopIndex;
        }
        GameCanvas.player.palette = 0;
        GameCanvas.player.setAnim(7);
        GameCanvas.player.drawFrame(104, 203, false);
        if (screenState == 9) {
            this.loopIndex = this.menuCursor;
        } else {
            this.loopIndex = actorState[0];
        }
        GameCanvas.player.setAnim(10);
        GameCanvas.player.offsetFrame(this.loopIndex);
        frameCounter3 += 1;
        // On screen 9 the highlight blinks, drawn on 2 of every 4 frames.
        if (GameCanvas.frameCounter3 % 4L < 2L || screenState != 9) {
            GameCanvas.player.drawFrame(104, 0, false);
        }
        if (gameMode2 == 4) {
            this.loopIndex = 11;
        } else {
            this.loopIndex = 12;
        }
        GameCanvas.player.setAnim(this.loopIndex);
        if (screenState == 9) {
            this.loopIndex = 0;
        } else {
            this.loopIndex = this.menuCursor;
        }
        GameCanvas.player.offsetFrame(this.loopIndex);
        if (GameCanvas.frameCounter3 % 4L < 2L || screenState != 10 || currentColor > 1 || GameCanvas.gameMode2 != 5 && GameCanvas.gameMode2 != 1) {
            GameCanvas.player.drawFrame(104, 0, false);
        }
        if (blinkOn2) {
            if ((this.flags & 4) != 0) {
                GameCanvas.player.setAnim(13);
                GameCanvas.player.offsetFrame(0);
                GameCanvas.player.drawFrame(104, 0, false);
            }
            if ((this.flags & 8) != 0) {
                GameCanvas.player.setAnim(13);
                GameCanvas.player.offsetFrame(1);
                GameCanvas.player.drawFrame(104, 0, false);
            }
        }
        if (this.menuCursor != 7) {
            this.focusIndex = this.menuCursor;
        } else if (blinkOn2) {
            // With menuCursor 7, the focus steps through slots 0..6 once per blink, skipping slot
            // 5 while bit 1 is set and slot 6 while bit 2 is set.
            this.focusIndex = this.focusIndex == 6 ? 0 : this.focusIndex + 1;
            if (this.focusIndex == 5 && (this.flags & 1) != 0) {
                ++this.focusIndex;
            }
            if (this.focusIndex == 6 && (this.flags & 2) != 0) {
                this.focusIndex = 0;
            }
            if (GameCanvas.gameMode2 == 1 && lastInput != 0) {
                this.loopIndex = 0;
                // Capped at 7 steps so the loop ends even if every slot is excluded.
                while (this.loopIndex < 7
                        && ((GameCanvas.lastInput & 1 << this.focusIndex) != 0 && screenState != 9
                        || this.focusIndex == 6 && (this.flags & 2) != 0
                        || this.focusIndex == 5 && (this.flags & 1) != 0)) {
                    this.focusIndex = (this.focusIndex + 1) % 7;
                    ++this.loopIndex;
                }
            }
        }
        GameCanvas.player.setAnim(8);
        if (screenState == 9) {
            this.loopIndex = this.focusIndex;
        } else {
            this.loopIndex = actorState[0];
        }
        GameCanvas.player.offsetFrame(this.loopIndex);
        GameCanvas.player.drawFrame(89, 208, false);
        // loopIndex and currentColor are scratch fields. The two names drawn below read them, so
        // they must be set here, before loopIndex is reused for the box loop.
        if (screenState == 9) {
            this.currentColor = 0;
        } else {
            this.currentColor = this.focusIndex;
        }
        GameCanvas.player.facingRight = false;
        GameCanvas.player.offsetFrame(this.currentColor);
        GameCanvas.player.drawFrame(119, 208, false);
        GameCanvas.player.facingRight = true;
        GameCanvas.drawString(new String(imageData[36 + this.loopIndex]).toUpperCase(), 0, 12, 119, 36);
        GameCanvas.drawString(new String(imageData[36 + this.currentColor]).toUpperCase(), 0, 198, 119, 40);
        this.loopIndex = 0;
        while (this.loopIndex < 10) {
            // Ten box sets 20 px apart, at x 12, 32, ..., 192.
            this.currentColor = 12 + this.loopIndex * 20;
            boxSets[this.loopIndex].drawFrame(this.currentColor, 208, false);
            ++this.loopIndex;
        }
        this.drawSlots(19, 85);
    }

    public final void drawTitle() {
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 208, 208);
        switch (screenState) {
            case 6: {
                GameCanvas.drawText(imageData[161], 0, 104, 4, 17);
                break;
            }
            case 7: 
            case 13: 
            case 16: 
            case 58: {
                GameCanvas.drawString(label, 0, 104, 4, 17);
            }
        }
        GameCanvas.graphics.setClip(0, 16, 208, 176);
        GameCanvas.graphics.drawImage(backgroundImage, backgroundX, backgroundY, 20);
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        this.loopIndex = 0;
        while (this.loopIndex < 10) {
            this.currentColor = 12 + this.loopIndex * 20;
            boxSets[this.loopIndex].drawFrame(this.currentColor, 208, false);
            ++this.loopIndex;
        }
        // Painted last, so it covers whatever earlier steps drew in the bottom 16 rows.
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 192, 208, 16);
    }

    public final void drawItemList() {
        this.drawTitle();
        ++menuIndex2;
        // Nine rows 19 px apart starting at y 24, so imageData needs entries up to menuCursor + 8.
        for (int row = 0; row < 9; ++row) {
            int textIdx = 0 + this.menuCursor + row;
            int textWidth = GameCanvas.measureText(imageData[textIdx], 1);
            if (row == this.cursorOffset) {
                GameCanvas.player.setAnim(6);
                GameCanvas.player.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                GameCanvas.player.facingRight = true;
                // The arrows sit on either side of the centred text; for a 60-px label they go at
                // x = 49 and 161. Frame 0 shows on 2 of every 5 ticks, and facingRight is reset to
                // true afterwards.
                GameCanvas.player.drawFrame((208 - textWidth - 50) / 2, 24 + row * 19 - 6, false);
                GameCanvas.player.facingRight = false;
                GameCanvas.player.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                GameCanvas.player.drawFrame((208 + textWidth + 54) / 2, 24 + row * 19 - 6, false);
                GameCanvas.player.facingRight = true;
            }
            GameCanvas.drawText(imageData[textIdx], 1, 104, 24 + row * 19, 3);
        }
    }

    public final void drawGridMenu() {
        this.resetRound();
        // Subtraction binds tighter than the shift, so this is (2 << (3 - d)) + 2, with a negative
        // difficulty treated as 0. That gives 18 at 0, 10 at 1, 6 at 2 and 4 at 3. The text menu
        // below is drawn only in the 18 case.
        gridSize = (2 << 3 - (difficulty < 0 ? 0 : difficulty)) + 2;
        GameCanvas.boxes.setAnim(7);
        GameCanvas.boxes.seekSprite(0);
        attackPower = GameCanvas.boxes.spriteWidth;
        keyState = GameCanvas.boxes.spriteHeight;
        // attackPower and keyState hold the tile width and height. The grid is centred
        // horizontally: 18 tiles of 10 px give 180, so x = 14. Vertically it is centred in a
        // 168-px band, then moved down 29 px.
        bonusCount = (208 - gridSize * attackPower) / 2;
        boxY = (168 - gridSize * keyState) / 2 + 16 + 13;
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        for (int row = 0; row < gridSize; ++row) {
            for (int col = 0; col < gridSize; ++col) {
                GameCanvas.boxes.drawFrame(bonusCount + col * attackPower, boxY + row * keyState, false);
            }
        }
        if (difficulty <= 0) {
            GameCanvas.drawText(imageData[151], 1, 60, 55, 20);
            GameCanvas.drawText(imageData[152], 1, 60, 74, 20);
            GameCanvas.drawText(imageData[blinkOn ? 157 : 158], 1, 140, 74, 20);
            GameCanvas.drawText(imageData[153], 1, 60, 93, 20);
            GameCanvas.drawText(imageData[gameStarted ? 157 : 158], 1, 140, 93, 20);
            GameCanvas.drawText(imageData[154], 1, 60, 112, 20);
            GameCanvas.drawText(imageData[debugMode ? 157 : 158], 1, 140, 112, 20);
            GameCanvas.drawText(imageData[155], 1, 60, 131, 20);
            GameCanvas.drawText(imageData[156], 1, 60, 150, 20);
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.drawRect(bonusCount, boxY, gridSize * attackPower + 1, gridSize * keyState + 1);
            this.drawArrowButton(48, 63 + menuIndex * 19);
            // Rows 1 to 3 are on/off toggles (text 157 or 158, chosen by flag), so only they get
            // arrows on both sides. The arrows move 2 px outward on alternate phases.
            if (menuIndex <= 3 && menuIndex >= 1) {
                GameCanvas.graphics.setColor(0xFFFFFF);
                this.dirty = true;
                this.drawArrowButton(137 - 2 * (frameCounter % 5 < 2 ? 0 : 1), 63 + menuIndex * 19);
                this.dirty = false;
                int tW = 0;
                switch (menuIndex) {
                    case 1: {
                        tW = blinkOn ? 157 : 158;
                        break;
                    }
                    case 2: {
                        tW = gameStarted ? 157 : 158;
                        break;
                    }
                    case 3: {
                        tW = debugMode ? 157 : 158;
                    }
                }
                try {
                    tW = GameCanvas.measureText(imageData[tW], 1);
                }
                catch (Exception e) {
                    System.out.println("Exception found using stringWidth when drawing ingame menu : " + e);
                }
                GameCanvas.graphics.setColor(0xFFFFFF);
                this.drawArrowButton(141 + tW + 2 * (frameCounter % 5 < 2 ? 0 : 1), 63 + menuIndex * 19);
            }
            this.drawBorders(true, true);
        }
    }

    public final void drawBoardMenu() {
        this.resetRound();
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        // Gives 25 columns at difficulty 0, but only gridSize - 9 rows are drawn (16 at difficulty
        // 0), while boxY centres gridSize - 8 rows.
        gridSize = (2 << 3 - (difficulty < 0 ? 0 : difficulty)) + 9;
        GameCanvas.boxes.setAnim(7);
        GameCanvas.boxes.seekSprite(0);
        attackPower = GameCanvas.boxes.spriteWidth;
        keyState = GameCanvas.boxes.spriteHeight;
        bonusCount = (208 - gridSize * attackPower) / 2;
        boxY = (168 - (gridSize - 8) * keyState) / 2 + 29 + 3;
        for (int row = 0; row < gridSize - 9; ++row) {
            for (int col = 0; col < gridSize; ++col) {
                GameCanvas.boxes.drawFrame(bonusCount + col * attackPower, boxY + row * keyState, false);
            }
        }
        if (difficulty <= 0) {
            GameCanvas.drawText(imageData[194], 1, 104, (boxY - 3 + 29 + 0) / 2, 3);
            GameCanvas.drawText(imageData[151], 1, 24, 63, 20);
            this.loopIndex = menuSelection[0];
            this.currentColor = menuSelection[1];
            // menuSelection[0] picks a group of frameGroups (0..3), and menuSelection[1] must stay
            // inside that group's length (5, 2, 3 or 2). The chosen entry is an offset from text
            // 171.
            this.bottomColor = frameGroups[this.loopIndex][this.currentColor];
            GameCanvas.drawText(imageData[165], 1, 24, 82, 20);
            // These values end at x 180, and the left arrow below is placed from that edge using
            // the measured width.
            GameCanvas.drawText(imageData[167 + this.loopIndex], 1, 180, 82, 24);
            GameCanvas.drawText(imageData[166], 1, 24, 101, 20);
            GameCanvas.drawText(imageData[171 + this.bottomColor], 1, 180, 101, 24);
            GameCanvas.drawText(imageData[155], 1, 24, 120, 20);
            GameCanvas.drawText(imageData[156], 1, 24, 139, 20);
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.drawRect(bonusCount, boxY, gridSize * attackPower - 1, (gridSize - 9) * keyState + 1);
            this.drawArrowButton(14, 71 + menuIndex * 19);
            if (menuIndex <= 2 && menuIndex >= 1) {
                int tw = 0;
                switch (menuIndex) {
                    case 1: {
                        tw = 167 + this.loopIndex;
                        break;
                    }
                    case 2: {
                        tw = 171 + this.bottomColor;
                    }
                }
                try {
                    tw = GameCanvas.measureText(imageData[tw], 1);
                }
                catch (Exception e) {
                }
                GameCanvas.graphics.setColor(0xFFFFFF);
                this.dirty = true;
                this.drawArrowButton(177 - tw - 2 * (frameCounter % 5 < 2 ? 0 : 1), 71 + menuIndex * 19);
                this.dirty = false;
                GameCanvas.graphics.setColor(0xFFFFFF);
                this.drawArrowButton(185 + 2 * (frameCounter % 5 < 2 ? 0 : 1), 71 + menuIndex * 19);
            }
            this.drawBorders(true, true);
        }
    }

    /**
     * Converts flag bits 1 and 2 into bits 4 and 8 depending on lastLevel, then always saves.
     * Returns 55, 56 or 57 for the bits converted, or -1 for none. Nothing in this class sets bits
     * 1 or 2 again after construction, so each conversion happens at most once.
     */
    public final byte processInput() {
        byte opt = -1;
        if (this.lastLevel == 0) {
            if ((this.flags & 1) != 0) {
                opt = 55;
            }
            this.flags = (byte)(this.flags | 0x40);
        } else if (this.lastLevel == 1) {
            // Only the lastLevel 0 branch sets bit 0x40, so on level 1 that bit decides whether
            // bit 2 or bit 1 is examined.
            if ((this.flags & 0x40) != 0) {
                if ((this.flags & 2) != 0) {
                    opt = 56;
                }
            } else if ((this.flags & 1) != 0) {
                opt = 55;
            }
            this.flags = (byte)(this.flags | 0x20);
        } else if (this.lastLevel == 2) {
            if ((this.flags & 1) != 0 && (this.flags & 2) != 0) {
                opt = 57;
            } else if ((this.flags & 1) != 0) {
                opt = 55;
            } else if ((this.flags & 2) != 0) {
                opt = 56;
            }
            // Only bit 0x10 is cleared here; bits 0x20 and 0x40 stay set.
            this.flags = (byte)(this.flags & 0xFFFFFFEF);
        }
        // Clearing bit 1 or 2 stops drawMenu from drawing slot 5 or 6 with palette 3 and from
        // skipping it. Bit 4 or 8 turns on that slot's anim 13 overlay.
        if (opt == 57) {
            this.flags = (byte)(this.flags & 0xFE);
            this.flags = (byte)(this.flags | 4);
            this.flags = (byte)(this.flags & 0xFD);
            this.flags = (byte)(this.flags | 8);
        } else if (opt == 55) {
            this.flags = (byte)(this.flags & 0xFE);
            this.flags = (byte)(this.flags | 4);
        } else if (opt == 56) {
            this.flags = (byte)(this.flags & 0xFD);
            this.flags = (byte)(this.flags | 8);
        }
        this.saveGameData();
        return opt;
    }

    /**
     * flags and menuSelection are not reset, so conversions made by processInput and menu choices
     * survive.
     */
    public final void resetState() {
        bonusRound = false;
        autoFight = false;
        gameMode = 0;
        lastChoice = -1;
        lastItem = -1;
        alternateLayout = false;
        this.lastLevel = -1;
    }
}
