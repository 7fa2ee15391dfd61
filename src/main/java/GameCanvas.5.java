import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean paused = false;
    public static boolean isActive = false;
    public static int[] dirMap = {0, 2, 1, 3, 5, 4, 7, 6};
    public static InputStream dataStream;
    public static short[][] glyphIndex;
    public static short[][] fontMetrics;
    public static byte[][] imageData;
    public static byte[][] levelData;
    public static int pageIndex2;
    public static boolean forceTransition = false;
    public static Image backgroundImage = null;
    public static Image[] images = null;
    public static int[][] frameTable = null;
    public static Graphics graphics = null;
    public static int frameCounter = 0;
    public long lastFrameTime = 0L;
    public static long currentTime = 0L;
    public static int frameCounter2 = 0;
    public static int menuIndex2 = 0;
    public static int difficulty = 0;
    public static int overlayPhase = 0;
    public static boolean forceStep = false;
    public static boolean secondTick = false;
    public long startTime = 0L;
    public static Object lock = null;
    public static boolean blinkOn2 = true;
    public static boolean active = true;
    public static int highlightColor = -1;
    public static int focusIndex2 = -1;
    public static int colorIndex;
    public static int focusTimer = -1;
    public static int dirtyFlags = 0;
    public static String message = null;
    public static int messageSlot = 0;
    public static int messageTimer = 0;
    public static String label;
    public static boolean changed = false;
    public static int level = 0;
    public static AnimData[] animators = new AnimData[2];
    public static AnimPlayer boxesLeft = new AnimPlayer();
    public static AnimPlayer boxesRight = new AnimPlayer();
    public static AnimData cursorSprite = new AnimData();
    public static AnimPlayer boxesMain = new AnimPlayer();
    public static AnimPlayer boxesExtra = new AnimPlayer();
    public static Actor[] fighters = new Actor[2];
    public static Actor[] nextFighters = new Actor[2];
    public int bonus;
    public static int[] actorState = new int[2];
    public int[] actorOffset = new int[2];
    public int[] lastSelected = new int[2];
    public static int[] scores = new int[2];
    public static int[] comboCounts = new int[2];
    public static int[] damageTable = new int[7];
    public static boolean bonusAwarded = false;
    public byte[] blockCounts = new byte[2];
    public static boolean bonusRound = false;
    public static boolean aiEnabled = false;
    public static int hitCount = 0;
    public static int damageTotal = 0;
    public static int attackFrames = 0;
    public static int introTimer;
    public static int comboCount;
    public static int menuIndex3;
    public static int comboTimer2;
    public int[] blockedSlots = new int[4];
    public static int gameMode = 0;
    public int lastLevel = -1;
    public static int stage = 0;
    public int maxHealth = 100;
    public int animCounter = 0;
    public int menuCursor = 0;
    public int cursorOffset = 0;
    public static int savedCursor = -1;
    public int winner = 0;
    public static int fighterGap = 100;
    public static int difficulty2 = 0;
    public static int charType = 3;
    public static int characterB = 1;
    public static boolean exitRequested = false;
    public static boolean debugMode = false;
    public int roundsToWin = 0;
    public int pointsThisRound = 0;
    public static int pageIndex = 0;
    public static int lastItem = -1;
    public static int prevItem = -1;
    public static int countdown;
    public static int lastChoice = -1;
    public static int[] menuSelection = new int[2];
    public byte flags = 3;
    public static int bonusCount = 0;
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
    public static int redrawFlags = 0;
    public static int defaultSkin = 0;
    public static int animFrame = 0;
    public static boolean canMove = false;
    public static int pauseDelay = 0;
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
    public static int highScore = 0;
    public static int bonusTimer = 0;
    public static int bestTime = 0;
    public static int gamesPlayed = 0;
    public static int hours = 0;
    public static int creditPage = 0;
    public static int continueCount = 0;
    public static String playerName = null;
    public static String resultLine2 = null;
    public static boolean nameEntered = false;
    public static String errorText = null;
    public static int hintIndex = 0;
    public static char[] nameChar = new char[1];
    public static int cursorPos = 0;
    public static boolean confirmed = false;
    public static byte[] blockSequence = {12, 13, 14, 15, 22, 16, 17};
    public static byte[] jumpSequence = {9, 10, 7, 11, 12, 8, 13, 5, 6};
    public static byte[] crouchSequence = {9, 10, 11, 12, 13, 5, 6};
    public static byte[][] levelTable = {{0, 0}, {0, 1}, {0, 2}, {3, 0}, {3, 1}, {1, 0}, {1, 1}, {2, 0}, {2, 1}};
    public static int[][] difficultyTable = {{8, 4, 4, 0, 4, 5, 0, 10, 15, 18}, {42, 3, 4, 0, 6, 7, 0, 8, 11, 4},
            {60, 3, 4, 0, 7, 8, 0, 8, 8, 10}, {80, 1, 2, 0, 3, 3, 0, 3, 4, 4}};
    public static short[] roundTimes = {30, 45, 60, 99, 0};
    public static int counter = 0;

    // Runs one frame of the screen state machine.
    public final void update() {
        currentTime = System.currentTimeMillis();
        secondTick = false;
        if (currentTime - this.lastFrameTime > 25L) {
            frameCounter++;
            this.lastFrameTime = currentTime;
            if (currentTime - startTime > 1000L) {
                secondTick = true;
                startTime = currentTime;
            }
        }
        blinkOn2 = !blinkOn2;
        updateKeys();
        if (screenState != 2 && screenState != 3 && screenState != 50 && screenState != 64) {
            if (frameCounter2 >= 0) {
                frameCounter2--;
            }
            if (focusIndex2 >= 0) {
                focusIndex2--;
                if (focusIndex2 < 0) {
                    highlightColor = -1;
                }
            }
            if (focusTimer >= 0) {
                focusTimer--;
                if (focusTimer < 0) {
                    lock = null;
                }
            }
        }
        switch (screenState) {
            case 0: {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                if (images[40] != null) {
                    graphics.drawImage(images[40], 104 - images[40].getWidth() / 2, 104 - images[40].getHeight() / 2, 20);
                }
                int result = 0;
                if (menuCursor < 21) {
                    loadAsset(menuCursor);
                } else {
                    result = handleCommand(menuCursor - 21);
                }
                drawLoadingBar(menuCursor * 2 + 4);
                if (result != -1) {
                    menuCursor++;
                    return;
                }
                screenState = 1;
                images[40] = null;
                System.gc();
                return;
            }
            case 1:
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                graphics.setColor(0xFFFFFF);
                drawText(imageData[80], 1, 91, 98, 20);
                drawText(imageData[81], 1, 91, 114, 20);
                drawText(imageData[79], 1, 104, 42, 17);
                drawArrowButton(79, 107 + menuIndex * 16);
                drawSlots(-1, 85);
                if ((keyState2 & ~keyMask & 0x201) != 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 1;
                        return;
                    }
                    break;
                }
                if ((keyState2 & ~keyMask & 0x8002) != 0) {
                    menuIndex = (menuIndex + 1) % 2;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x401010) != 0) {
                    loadGameData();
                    if (confirmed) {
                        parseTable();
                        charType = 2;
                        saveGameData();
                    }
                    screenState = 65;
                    soundEnabled = menuIndex == 0;
                    musicEnabled = menuIndex == 0;
                    menuIndex = 0;
                    menuCursor = 0;
                    startTransition(2, 1, 100);
                    return;
                }
                break;
            case 2:
                if ((keyState2 & ~keyMask & 0x8002) != 0) {
                    menuIndex = (menuIndex + 1) % 6;
                    difficulty = 0;
                } else if ((keyState2 & ~keyMask & 0x200000) != 0) {
                    screenState = musicTrack;
                    difficulty = -1;
                    lock = musicLock;
                } else if ((keyState2 & ~keyMask & 0x201) != 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 5;
                    }
                    difficulty = 0;
                } else if ((keyState2 & ~keyMask & 0x401010) != 0
                        || menuIndex >= 1 && menuIndex <= 3 && (keyState2 & ~keyMask & 0x280c) != 0) {
                    switch (menuIndex) {
                        case 0:
                            screenState = musicTrack;
                            difficulty = -1;
                            lock = musicLock;
                            break;
                        case 1:
                            difficulty = 0;
                            musicEnabled = !musicEnabled;
                            if (!musicEnabled) {
                                stopSound();
                            }
                            break;
                        case 2:
                            difficulty = 0;
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                stopSound();
                            }
                            break;
                        case 3:
                            difficulty = 0;
                            debugMode = !debugMode;
                            break;
                        case 4:
                            lastMode = musicTrack;
                            musicTrack = screenState;
                            active = true;
                            screenState = 64;
                            lastRound = 1;
                            overlayPhase = 1;
                            break;
                        case 5:
                            lastMode = musicTrack;
                            musicTrack = screenState;
                            screenState = 50;
                            lastRound = 1;
                            overlayPhase = 1;
                            break;
                        default:
                            break;
                    }
                }
                if (screenState == musicTrack) {
                    resetKeys();
                    dirtyFlags = 511;
                    paintHud();
                    return;
                }
                if (difficulty == 3) {
                    menuIndex = 0;
                }
                drawGridMenu();
                forceTransition = false;
                if (difficulty < 0) {
                    return;
                }
                difficulty--;
                return;
            case 3:
                if ((keyState2 & ~keyMask & 0x8002) != 0) {
                    menuIndex = menuIndex == 4 ? 0 : menuIndex + 1;
                    difficulty = 0;
                } else if ((keyState2 & ~keyMask & 0x200000) != 0) {
                    trainingActive = false;
                    screenState = musicTrack;
                    difficulty = -1;
                    lock = musicLock;
                } else if ((keyState2 & ~keyMask & 0x201) != 0) {
                    menuIndex = menuIndex == 0 ? 4 : menuIndex - 1;
                    difficulty = 0;
                } else if ((keyState2 & ~keyMask & 0x401010) != 0
                        || (menuIndex == 1 || menuIndex == 2) && (keyState2 & ~keyMask & 0x280c) != 0) {
                    trainingActive = false;
                    switch (menuIndex) {
                        case 0:
                            screenState = musicTrack;
                            difficulty = -1;
                            lock = musicLock;
                            break;
                        case 1:
                            loopIndex = menuSelection[0];
                            if ((keyState2 & ~keyMask & 0x200804) != 0) {
                                loopIndex = loopIndex == 0 ? 3 : loopIndex - 1;
                            } else {
                                loopIndex = loopIndex == 3 ? 0 : loopIndex + 1;
                            }
                            menuSelection[0] = loopIndex;
                            menuSelection[1] = 0;
                            difficulty = 0;
                            frameCounter2 = 20;
                            break;
                        case 2:
                            loopIndex = menuSelection[0];
                            currentColor = menuSelection[1];
                            scratchBytes = optionGroups[loopIndex];
                            if ((keyState2 & ~keyMask & 0x200804) != 0) {
                                currentColor = currentColor == 0 ? scratchBytes.length - 1 : currentColor - 1;
                            } else {
                                currentColor = currentColor == scratchBytes.length - 1 ? 0 : currentColor + 1;
                            }
                            menuSelection[1] = currentColor;
                            difficulty = 0;
                            frameCounter2 = 20;
                            break;
                        case 3:
                            lastMode = musicTrack;
                            musicTrack = screenState;
                            active = true;
                            screenState = 64;
                            lastRound = 1;
                            overlayPhase = 1;
                            break;
                        case 4:
                            lastMode = musicTrack;
                            musicTrack = screenState;
                            screenState = 50;
                            lastRound = 1;
                            overlayPhase = 1;
                            break;
                        default:
                            break;
                    }
                }
                if (screenState == musicTrack) {
                    resetKeys();
                    dirtyFlags = 511;
                    paintHud();
                    return;
                }
                if (difficulty == 3) {
                    menuIndex = 0;
                }
                drawBoardMenu();
                forceTransition = false;
                if (difficulty < 0) {
                    return;
                }
                difficulty--;
                return;
            case 4:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                drawLoadingBar(10 + 3 * menuCursor);
                if (menuCursor == 0) {
                    if (pulseCounter == 0) {
                        loopIndex = 8;
                        while (loopIndex <= 40) {
                            images[loopIndex] = null;
                            loopIndex++;
                        }
                        pulseCounter++;
                        return;
                    }
                    if (pulseCounter == 1) {
                        fighters[0].portrait = null;
                        fighters[0].icon = null;
                        fighters[1].portrait = null;
                        fighters[1].icon = null;
                        clearProfile(0);
                        clearProfile(1);
                        pulseCounter++;
                        return;
                    }
                    if (pulseCounter == 2) {
                        animators[0].release();
                        animators[1].release();
                        pulseCounter++;
                        return;
                    }
                    if (pulseCounter == 3) {
                        SoundManager.stopSfx();
                        pulseCounter++;
                        return;
                    }
                    if (pulseCounter == 4) {
                        pulseCounter++;
                        System.gc();
                        return;
                    }
                }
                if (handleCommand(menuCursor) > 0) {
                    drawLoadingBar(10 + 3 * menuCursor);
                    menuCursor++;
                    return;
                }
                if (direction != -1) {
                    menuCursor = 0;
                    screenState = direction;
                    if (screenState == 10) {
                        loopIndex = 0;
                        while (loopIndex < 7) {
                            if ((lastInput & 1 << loopIndex) == 0) {
                                menuCursor = loopIndex;
                                return;
                            }
                            loopIndex++;
                        }
                        return;
                    }
                    break;
                }
                screenState = 5;
                return;
            case 5: {
                stopTransition();
                playerName = null;
                resultLine2 = null;
                errorText = null;
                message = null;
                if (musicTrack != 65) {
                    startTransition(2, 1, 100);
                }
                if (savedCursor == -1) {
                    menuCursor = 1;
                } else {
                    menuCursor = savedCursor - cursorOffset;
                }
                screenState = 6;
                lock = null;
                menuRedraws = 3;
                loadGameData();
                blockCounts[1] = 0;
                blockCounts[0] = 0;
                pointsThisRound = 0;
                gamesPlayed = 0;
                scores[1] = 0;
                scores[0] = 0;
                musicTrack = screenState;
            }
            case 6:
                drawMainMenu();
                drawSlots(-1, 85);
                if (menuRedraws > 0) {
                    resetKeys();
                }
                menuRedraws--;
                if ((keyState2 & ~keyMask & 0x8002) != 0) {
                    if (cursorOffset >= 8) {
                        if (menuCursor + cursorOffset < 9) {
                            menuCursor++;
                            return;
                        }
                        cursorOffset = 0;
                        return;
                    }
                    cursorOffset++;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x201) != 0) {
                    if (cursorOffset > 0) {
                        cursorOffset--;
                        return;
                    }
                    if (menuCursor > 1) {
                        menuCursor--;
                        return;
                    }
                    cursorOffset = 8;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x401030) != 0) {
                    menuIndex2 = 0;
                    menuCursor += cursorOffset;
                    resetState();
                    defaultSkin = charType;
                    savedCursor = menuCursor;
                    if (menuCursor == 1) {
                        stopSound();
                        startTransitionWithMode(1, 1, 100, 10);
                        gameMode = 0;
                        bonus = 2;
                        label = new String(imageData[1 + gameMode]).toUpperCase();
                        screenState = 7;
                        menuIndex = difficulty2;
                        if (autoSaveEnabled) {
                            autoFight = true;
                            achievementCount = 0;
                        }
                    } else if (menuCursor == 4) {
                        gameMode = 5;
                        charType = 4;
                        screenState = 8;
                        menuSelection[0] = 0;
                        menuSelection[1] = 0;
                        debugMode = false;
                        trainingActive = true;
                    } else if (menuCursor == 2) {
                        lastInput = 0;
                        gameMode = 1;
                        screenState = 8;
                    } else if (menuCursor == 3) {
                        gameMode = 2;
                        maxHealth = 100;
                        label = new String(imageData[1 + gameMode]).toUpperCase();
                        screenState = 7;
                        menuIndex = difficulty2;
                    } else if (menuCursor == 6) {
                        label = new String(imageData[6]).toUpperCase();
                        stopSound();
                        startTransitionWithMode(1, 1, 100, 10);
                        screenState = 12;
                    } else if (menuCursor == 5) {
                        stopSound();
                        gameMode = 6;
                        screenState = 19;
                        achievementCount = 0;
                        autoFight = true;
                        stage = -1;
                        isStarted = true;
                        alternateLayout = true;
                        fontSize = 9;
                        actorState[0] = 0;
                        actorOffset[0] = 0;
                        scores[0] = 0;
                        actorState[1] = 0;
                        actorOffset[1] = 2;
                        loopIndex = 8;
                        while (loopIndex <= 40) {
                            images[loopIndex] = null;
                            loopIndex++;
                        }
                        SoundManager.stopSfx();
                        System.gc();
                        resetKeys();
                    } else if (menuCursor == 7) {
                        stopSound();
                        startTransitionWithMode(1, 1, 100, 10);
                        highScore = 4;
                        bonusTimer = 0;
                        musicTrack = screenState;
                        screenState = 14;
                    } else if (menuCursor == 8) {
                        label = new String(imageData[8]).toUpperCase();
                        stopSound();
                        startTransitionWithMode(1, 1, 100, 10);
                        musicTrack = -1;
                        screenState = 15;
                    } else if (menuCursor == 9) {
                        stopSound();
                        startTransitionWithMode(1, 1, 100, 10);
                        menuCursor -= cursorOffset;
                        lastMode = musicTrack;
                        musicTrack = screenState;
                        active = true;
                        screenState = 50;
                        lastRound = 1;
                        overlayPhase = 1;
                        return;
                    }
                    if (menuCursor == 1 || menuCursor == 2 || menuCursor == 4 || menuCursor == 3) {
                        selectedFighter = 0;
                        if (menuCursor != 2) {
                            actorState[0] = 0;
                        }
                        actorState[1] = 0;
                        loopIndex = 0;
                        while (loopIndex < 4) {
                            blockedSlots[loopIndex] = -1;
                            loopIndex++;
                        }
                        if ((menuCursor == 1 || menuCursor == 3) && loadRecord(false, gameMode == 0 ? 2 : 3)) {
                            menuIndex = 1;
                            screenState = 58;
                        }
                        menuCursor = 1;
                        return;
                    }
                }
                break;
            case 7: {
                menuIndex2++;
                drawTitle();
                graphics.setClip(0, 0, 208, 208);
                int textIndex = 0;
                for (int i = 0; i < 3; i++) {
                    textIndex = 20 + i;
                    int width = measureText(imageData[textIndex], 1);
                    if (i == menuIndex) {
                        boxesRight.setAnim(6);
                        boxesRight.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                        boxesRight.facingRight = true;
                        boxesRight.drawFrame((208 - width - 50) / 2, 84 + i * 19 - 6 - 19, false);
                        boxesRight.facingRight = false;
                        boxesRight.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                        boxesRight.drawFrame((208 + width + 50) / 2, 84 + i * 19 - 6 - 19, false);
                        boxesRight.facingRight = true;
                    }
                    drawText(imageData[textIndex], 1, 104, 84 + i * 19 - 19, 3);
                }
                drawSlots(19, 85);
                if ((keyState2 & ~keyMask & 0x200000) != 0) {
                    screenState = 5;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x8002) != 0) {
                    menuIndex = menuIndex == 2 ? 0 : menuIndex + 1;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x201) != 0) {
                    menuIndex = menuIndex == 0 ? 2 : menuIndex - 1;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x401010) != 0) {
                    screenState = 8;
                    difficulty2 = 0 + menuIndex;
                    if (gameMode == 0) {
                        saveGameData();
                    }
                    pointsThisRound = 0;
                    level = 0;
                    blockCounts[0] = 0;
                    blockCounts[1] = 0;
                    return;
                }
                break;
            }
            case 8:
                startTransition(1, -1, 100);
                screenState = 9;
                menuCursor = 0;
                forceStep = false;
                resetKeys();
            case 9:
            case 10:
                boxesRight.facingRight = true;
                drawMenu();
                if ((keyState2 & ~keyMask & 0x200000) != 0) {
                    trainingActive = false;
                    screenState = 5;
                    startTransitionWithMode(1, 1, 100, 10);
                    loadGameData();
                    if ((flags & 4) != 0) {
                        flags &= ~4;
                    }
                    if ((flags & 8) != 0) {
                        flags &= ~8;
                    }
                    saveGameData();
                    return;
                }
                currentColor = 0;
                if (screenState == 10 && gameMode != 1 && gameMode != 5) {
                    if (screenState == 10 && (gameMode == 0 || gameMode == 1 || gameMode == 2) && (frameCounter & 3) == 0) {
                        if (actorState[1] == menuCursor) {
                            selectedFighter = actorState[1];
                            currentColor = 2 + actorOffset[1];
                        } else {
                            menuCursor = actorState[1];
                        }
                    }
                } else {
                    if (forceStep || (keyState2 & ~keyMask & 0x8203) != 0) {
                        currentColor = 1;
                        workIndex = menuCursor;
                        menuCursor = menuCursor > 3 ? menuCursor - 4 : menuCursor + 4;
                        if (menuCursor == 5 && (flags & 1) != 0) {
                            menuCursor = 4;
                        }
                        if (menuCursor == 6 && (flags & 2) != 0) {
                            menuCursor = 7;
                        }
                    }
                    if (forceStep || (keyState2 & ~keyMask & 0x804) != 0) {
                        menuCursor = menuCursor != 0 && menuCursor != 4 ? menuCursor - 1 : menuCursor + 3;
                        if (menuCursor == 6 && (flags & 2) != 0) {
                            menuCursor--;
                        }
                        if (menuCursor == 5 && (flags & 1) != 0) {
                            menuCursor--;
                        }
                        currentColor = 1;
                        if (gameMode == 1) {
                            loopIndex = 0;
                            while (loopIndex < 3) {
                                if (screenState != 9 && screenState != 10) {
                                    if ((lastInput & 1 << menuCursor) == 0 && (menuCursor != 6 || (flags & 2) == 0)
                                            && (menuCursor != 5 || (flags & 1) == 0)) {
                                        break;
                                    }
                                    menuCursor = menuCursor / 4 * 4 + (menuCursor - 1 + 4) % 4;
                                }
                                loopIndex++;
                            }
                        }
                    }
                    if (forceStep || (keyState2 & ~keyMask & 0x2008) != 0) {
                        menuCursor = menuCursor != 3 && menuCursor != 7 ? menuCursor + 1 : menuCursor - 3;
                        if (menuCursor == 5 && (flags & 1) != 0) {
                            menuCursor++;
                        }
                        if (menuCursor == 6 && (flags & 2) != 0) {
                            menuCursor++;
                        }
                        currentColor = 1;
                        if (gameMode == 1) {
                            loopIndex = 0;
                            while (loopIndex < 3) {
                                if (screenState != 9 && screenState != 10) {
                                    if ((lastInput & 1 << menuCursor) == 0 && (menuCursor != 6 || (flags & 2) == 0)
                                            && (menuCursor != 5 || (flags & 1) == 0)) {
                                        break;
                                    }
                                    menuCursor = menuCursor / 4 * 4 + (menuCursor + 1) % 4;
                                }
                                loopIndex++;
                            }
                        }
                    }
                    forceStep = false;
                    if ((keyState2 & ~keyMask & 0x401010) != 0) {
                        currentColor = 2;
                    } else if ((keyState2 & ~keyMask & 0x20020) != 0) {
                        currentColor = 3;
                    }
                    if (currentColor > 1 && (flags & 4) != 0 || currentColor > 1 && (flags & 8) != 0) {
                        int savedColor = currentColor;
                        loadGameData();
                        if ((flags & 4) != 0) {
                            flags &= ~4;
                        }
                        if ((flags & 8) != 0) {
                            flags &= ~8;
                        }
                        saveGameData();
                        currentColor = savedColor;
                    }
                    if (currentColor == 1 && menuCursor == 7) {
                        selectedFighter = 0;
                    }
                }
                if (currentColor > 1) {
                    if (gameMode != 1) {
                        startTransitionWithMode(1, 1, 100, 10);
                    }
                    if (screenState == 9) {
                        actorState[0] = selectedFighter;
                        actorOffset[0] = currentColor == 2 ? 0 : 1;
                    } else if (screenState == 10) {
                        actorState[1] = selectedFighter;
                        actorOffset[1] = 1 - actorOffset[0];
                        if (gameMode == 5) {
                            actorOffset[1] = 2;
                        }
                        blinkOn2 = false;
                        drawMenu();
                    }
                    if (screenState == 9) {
                        if (gameMode != 0 && gameMode != 2) {
                            forceStep = true;
                            menuCursor = 0;
                            screenState = 10;
                        } else {
                            screenState = 11;
                        }
                        menuCursor = 0;
                        return;
                    }
                    loopIndex = 8;
                    while (loopIndex <= 40) {
                        images[loopIndex] = null;
                        loopIndex++;
                    }
                    images[9] = null;
                    fighters[0].portrait = null;
                    fighters[0].icon = null;
                    images[10] = null;
                    fighters[1].portrait = null;
                    fighters[1].icon = null;
                    stopSound();
                    System.gc();
                    screenState = 18;
                    if (!changed) {
                        scores[0] = 0;
                    }
                    scores[1] = 0;
                    return;
                }
                break;
            case 11:
                if (gameMode == 0) {
                    loopIndex = jumpSequence[stage];
                } else {
                    loopIndex = stage % 7;
                    loopIndex = crouchSequence[loopIndex];
                }
                if (loopIndex >= 9 && loopIndex <= 12) {
                    if (gameMode == 2 && stage >= 7) {
                        actorOffset[1] = 1 - actorOffset[0];
                        actorState[1] = blockedSlots[loopIndex - 9];
                    } else {
                        int candidate;
                        if ((candidate = randomRange(0, 5)) == actorState[0]) {
                            return;
                        }
                        if (loopIndex >= 10 && candidate == blockedSlots[0]) {
                            return;
                        }
                        if (loopIndex >= 11 && candidate == blockedSlots[1]) {
                            return;
                        }
                        if (loopIndex >= 12 && candidate == blockedSlots[2]) {
                            return;
                        }
                        actorOffset[1] = 1 - actorOffset[0];
                        actorState[1] = candidate;
                        blockedSlots[loopIndex - 9] = actorState[1];
                    }
                } else if (loopIndex == 13) {
                    if (actorState[0] == 5 || actorState[0] == 6) {
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            currentColor = 0;
                            while (currentColor < 4 && blockedSlots[currentColor] != loopIndex) {
                                currentColor++;
                            }
                            if (currentColor == 4) {
                                workIndex = loopIndex;
                                break;
                            }
                            loopIndex++;
                        }
                        actorOffset[1] = 1 - actorOffset[0];
                        actorState[1] = workIndex;
                    } else {
                        actorOffset[1] = 1 - actorOffset[0];
                        actorState[1] = actorState[0];
                    }
                } else {
                    actorState[1] = loopIndex;
                    if (actorState[1] == actorState[0]) {
                        actorOffset[1] = 1 - actorOffset[0];
                    } else {
                        actorOffset[1] = 0;
                    }
                }
                if (stage != 0) {
                    if (actorState[1] != 7 && actorState[1] != 8) {
                        bonusRound = false;
                    } else {
                        bonusRound = true;
                    }
                    if (bonusRound) {
                        screenState = 20;
                    } else {
                        screenState = 18;
                    }
                    if (gameMode != 0 && gameMode != 2) {
                        break;
                    }
                    advanceStage(true, gameMode == 0 ? 2 : 3);
                    return;
                }
                if (gameMode == 0 || gameMode == 2) {
                    advanceStage(true, gameMode == 0 ? 2 : 3);
                }
                forceStep = true;
                menuCursor = 0;
                screenState = 10;
                menuCursor = actorState[1];
                return;
            case 12:
                screenState = 13;
                menuCursor = 0;
                soundOption = soundEnabled;
                musicOption = musicEnabled;
            case 13: {
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                drawText(imageData[10], 0, 104, 2, 17);
                graphics.setClip(0, 16, 208, 176);
                drawTitle();
                drawText(imageData[13], 1, 24, 30, 20);
                drawText(imageData[23 + charType], 1, 184, 30, 24);
                drawText(imageData[14], 1, 24, 48, 20);
                drawText(imageData[32 + characterB], 1, 184, 48, 24);
                drawText(imageData[15], 1, 24, 66, 20);
                drawText(imageData[musicOption ? 28 : 29], 1, 184, 66, 24);
                drawText(imageData[16], 1, 24, 84, 20);
                drawText(imageData[soundOption ? 28 : 29], 1, 184, 84, 24);
                drawText(imageData[17], 1, 24, 102, 20);
                drawText(imageData[debugMode ? 28 : 29], 1, 184, 102, 24);
                drawText(imageData[18], 1, 24, 120, 20);
                drawText(imageData[exitRequested ? 31 : 30], 1, 184, 120, 24);
                drawText(imageData[5], 1, 24, 138, 20);
                drawText(imageData[autoSaveEnabled ? 28 : 29], 1, 184, 138, 24);
                boxesRight.setAnim(6);
                boxesRight.drawFrame(0, 30 + menuCursor * 18 + 2, false);
                boxesRight.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                boxesRight.drawFrame(180, 30 + menuCursor * 18 + 2, false);
                int menuW = 0;
                switch (menuCursor) {
                    case 0:
                        menuW = 23 + charType;
                        break;
                    case 1:
                        menuW = 32 + characterB;
                        break;
                    case 2:
                        menuW = musicOption ? 28 : 29;
                        break;
                    case 3:
                        menuW = soundOption ? 28 : 29;
                        break;
                    case 4:
                        menuW = debugMode ? 28 : 29;
                        break;
                    case 5:
                        menuW = exitRequested ? 31 : 30;
                        break;
                    case 6:
                        menuW = autoSaveEnabled ? 28 : 29;
                        break;
                    default:
                        break;
                }
                try {
                    menuW = measureText(imageData[menuW], 1);
                } catch (Exception ex) {
                    System.out.println("Exception found using stringWidth when drawing option screen : " + ex);
                }
                boxesRight.facingRight = false;
                boxesRight.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                boxesRight.drawFrame(184 - menuW + 7, 30 + menuCursor * 18 + 2, false);
                boxesRight.facingRight = true;
                drawSlots(19, 195);
                if ((keyState2 & ~keyMask & 0x8002) != 0) {
                    menuCursor = (menuCursor + 1) % 7;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x201) != 0) {
                    menuCursor = (menuCursor - 1 + 7) % 7;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x200000) != 0) {
                    loadGameData();
                    screenState = 5;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x400000) != 0) {
                    musicEnabled = musicOption;
                    soundEnabled = soundOption;
                    saveGameData();
                    loadGameData();
                    screenState = 5;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x381c) != 0) {
                    if (menuCursor == 0) {
                        if ((keyState2 & ~keyMask & 0x3018) != 0) {
                            charType = charType == 4 ? 0 : charType + 1;
                            return;
                        }
                        charType = charType == 0 ? 4 : charType - 1;
                        return;
                    }
                    if (menuCursor == 1) {
                        if ((keyState2 & ~keyMask & 0x3018) != 0) {
                            characterB = characterB == 2 ? 0 : characterB + 1;
                            return;
                        }
                        characterB = characterB == 0 ? 2 : characterB - 1;
                        return;
                    }
                    if (menuCursor == 2) {
                        musicOption = !musicOption;
                        if (!musicOption) {
                            stopSound();
                            return;
                        }
                        break;
                    }
                    if (menuCursor == 3) {
                        soundOption = !soundOption;
                        if (!soundOption) {
                            stopSound();
                            return;
                        }
                        break;
                    }
                    if (menuCursor == 4) {
                        debugMode = !debugMode;
                        return;
                    }
                    if (menuCursor == 5) {
                        exitRequested = !exitRequested;
                        return;
                    }
                    if (menuCursor == 6) {
                        autoSaveEnabled = !autoSaveEnabled;
                        return;
                    }
                }
                break;
            }
            case 14: {
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                graphics.setClip(0, 16, 208, 176);
                graphics.drawImage(backgroundImage, backgroundX, backgroundY, 20);
                loopIndex = 0;
                while (loopIndex < 10) {
                    currentColor = 12 + loopIndex * 20;
                    boxSets[loopIndex].drawFrame(currentColor, 208, false);
                    loopIndex++;
                }
                graphics.setColor(0x000000);
                graphics.fillRect(0, 192, 208, 16);
                graphics.setClip(0, 0, 208, 208);
                String string = new String(imageData[1]).toUpperCase();
                if (bonusTimer > 1) {
                    string = new String(imageData[3]).toUpperCase();
                }
                drawString(string + " " + new String(imageData[108]), 0, 104, 3, 17);
                boxesRight.seekSprite(0);
                boxesRight.setAnim(9);
                boxesRight.palette = 0;
                loopIndex = bonusTimer * 5;
                while (loopIndex < bonusTimer * 5 + (5 - highScore)) {
                    int rowY = highScore * 29 + 16 + 15 + (loopIndex - bonusTimer * 5) * 29;
                    String prefix = "";
                    byte number;
                    int rank;
                    String scoreText;
                    String nameText;
                    if (loopIndex < 10) {
                        number = digits[loopIndex];
                        rank = loopIndex;
                        scoreText = padNumber(highScores[loopIndex]);
                        nameText = prefix + highScoreNames[loopIndex];
                    } else {
                        number = bestTimeRanks[loopIndex - 10];
                        rank = loopIndex - 10;
                        scoreText = "" + (int) bestTimeSeconds[loopIndex - 10] + " "
                                + new String(imageData[bestTimeSeconds[loopIndex - 10] > '\u0001' ? 201 : 202]);
                        nameText = prefix + bestTimeNames[loopIndex - 10];
                    }
                    boxesRight.offsetFrame(number);
                    if (number < 4) {
                        boxesRight.drawFrame(68 - 34 * (number - 0), rowY - 34, false);
                    } else {
                        boxesRight.drawFrame(68 - 34 * (number - 4), rowY - 34 - 37, false);
                    }
                    if (rank < 4) {
                        drawString("" + (rank + 1) + new String(imageData[110 + rank]), 1, 36, rowY, 20);
                    } else {
                        drawString("" + (rank + 1) + new String(imageData[113]), 1, 36, rowY, 20);
                    }
                    drawString(scoreText, 1, 68, rowY, 20);
                    drawString(nameText, 1, 132, rowY, 20);
                    loopIndex++;
                }
                if (bonusTimer < 3) {
                    drawSlots(109, 84);
                } else {
                    drawSlots(109, -1);
                }
                if ((keyState2 & ~keyMask & 0x200000) != 0) {
                    if (isActive) {
                        label = new String(imageData[1 + gameMode]).toUpperCase();
                        screenState = 7;
                    } else {
                        screenState = 5;
                    }
                    isActive = false;
                    gamesPlayed = 0;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x400000) != 0) {
                    if (bonusTimer < 3) {
                        bonusTimer++;
                        highScore = 4;
                        return;
                    }
                    break;
                }
                if (highScore > 0) {
                    highScore--;
                    return;
                }
                break;
            }
            case 15:
                pageIndex2 = 0;
                screenState = 16;
                resetKeys();
            case 16:
                graphics.setClip(0, 0, 208, 208);
                drawTitle();
                drawSlots(109, pageIndex2 < 5 ? 84 : -1);
                loopIndex = 0;
                while (loopIndex < 10 && 0 + loopIndex + pageIndex2 * 10 < levelData.length) {
                    drawText(levelData[0 + loopIndex + pageIndex2 * 10], 1, 104, 16 + loopIndex * 17, 17);
                    loopIndex++;
                }
                if ((keyState2 & ~keyMask & 0x400008) != 0) {
                    if (pageIndex2 < 5) {
                        menuCursor = 1;
                        pageIndex2++;
                        return;
                    }
                    break;
                }
                if ((keyState2 & ~keyMask & 0x200000) != 0) {
                    screenState = 5;
                    return;
                }
                if ((keyState2 & ~keyMask & 4) != 0) {
                    if (pageIndex2 == 0) {
                        screenState = 5;
                        return;
                    }
                    if (pageIndex2 > 0) {
                        pageIndex2--;
                        menuCursor = 1;
                        return;
                    }
                }
                break;
            case 18: {
                releaseAssets();
                currentPak = null;
                System.gc();
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                loopIndex = actorState[0];
                currentColor = actorState[1];
                workIndex = actorOffset[0] > 1 ? 1 : actorOffset[0];
                opponentPalette = actorOffset[1] > 1 ? 1 : actorOffset[1];
                lastSelected[0] = (loopIndex << 1) + randomRange(0, 2);
                lastSelected[1] = (currentColor << 1) + randomRange(0, 2);
                loadImage("/SPRITE1.pak", 38, blockSequence[loopIndex], workIndex, 3);
                loadImage("/SPRITE1.pak", 39, blockSequence[currentColor], opponentPalette, 3);
            }
            case 19:
                animCounter = 0;
                screenState = 20;
                if (gameMode == 2) {
                    alternateLayout = false;
                    autoFight = false;
                }
                if (autoFight || stage == 1 && alternateLayout) {
                    baseKey = actorOffset[1];
                    actorOffset[1] = 2;
                }
                if (!bonusRound && !hasSave && gameMode != 6) {
                    walkSprite();
                    return;
                }
                showMessage(0);
                return;
            case 20:
                releaseAssets();
                screenState = 21;
                menuCursor = 0;
                return;
            case 21:
                if (loadActorAsset(0, menuCursor) > 0) {
                    animCounter++;
                    menuCursor++;
                } else {
                    menuCursor = 0;
                    screenState = 22;
                }
                if (!bonusRound && !hasSave && gameMode != 6) {
                    walkSprite();
                    return;
                }
                if (autoFight) {
                    showMessage(animCounter * 100 / 13);
                    return;
                }
                showMessage(animCounter * 100 / 26);
                return;
            case 22:
                if (gameMode == 0) {
                    if ((flags & 0x10) == 0) {
                        loopIndex = levelTable[stage][0];
                        currentColor = levelTable[stage][1];
                    } else {
                        loopIndex = randomRange(0, 4);
                        currentColor = randomRange(0, 2) + 1;
                        if (loopIndex == 0) {
                            currentColor++;
                        }
                    }
                } else {
                    loopIndex = randomRange(0, 4);
                    currentColor = randomRange(0, 2);
                }
                animCounter++;
                if (autoFight || loadStageAsset(loopIndex, currentColor) > 0) {
                    menuCursor = 0;
                    screenState = 23;
                }
                if (!bonusRound && !hasSave && gameMode != 6) {
                    walkSprite();
                    return;
                }
                showMessage(40);
                return;
            case 23:
                if (loadActorAsset(1, menuCursor) > 0) {
                    animCounter++;
                    menuCursor++;
                    if (!bonusRound && !hasSave && gameMode != 6) {
                        walkSprite();
                        return;
                    }
                    showMessage(animCounter * 100 / 11);
                    return;
                }
                hasSave = false;
                menuCursor = 0;
                screenState = 26;
                return;
            case 26:
                fighters[0].sprite.data = animators[0];
                fighters[0].sprite.setAnim(0);
                fighters[1].sprite.data = animators[1];
                fighters[1].sprite.setAnim(0);
                if (exitRequested) {
                    fighters[0].stunTimer = 100;
                    fighters[1].stunTimer = 100;
                } else if (!paused || pointsThisRound == 0) {
                    fighters[0].stunTimer = 0;
                    fighters[1].stunTimer = 0;
                }
                if (stage == 0 && !paused) {
                    bestTime = 0;
                    gamesPlayed = 0;
                    nameEntered = false;
                }
                screenState = 27;
                return;
            case 27:
                fighters[0].isAi = false;
                fighters[0].setController(0);
                if (gameMode == 4) {
                    fighters[1].isAi = false;
                    fighters[0].setController(1);
                    fighters[1].setController(2);
                } else if (gameMode == 5) {
                    fighters[1].isAi = false;
                    fighters[1].setController(3);
                } else {
                    fighters[1].isAi = true;
                    fighters[1].setController(3);
                }
                if (autoFight) {
                    fighters[1].isAi = false;
                    fighters[0].setController(0);
                    fighters[1].setController(3);
                }
                if (gameMode == 2) {
                    roundsToWin = 1;
                } else {
                    roundsToWin = characterB + 1;
                }
                if (gameMode == 0) {
                    if (stage == 0) {
                        fighters[1].power = difficultyTable[difficulty2][stage];
                    }
                    fighters[1].power += difficultyTable[difficulty2][stage + 1];
                } else if (gameMode == 2 || gameMode == 1) {
                    if (stage == 0) {
                        fighters[1].power = difficultyCheck[difficulty2];
                    }
                    fighters[1].power += (100 - difficultyCheck[difficulty2]) / 21;
                    if (fighters[1].power > 100) {
                        fighters[1].power = 100;
                    }
                }
                loopIndex = 0;
                while (loopIndex < 7) {
                    damageTable[loopIndex] = 0;
                    loopIndex++;
                }
                if (!paused) {
                    blockCounts[0] = 0;
                    blockCounts[1] = 0;
                }
                screenState = 28;
                return;
            case 28:
                forceTransition = false;
                menuOpen = false;
                focusIndex2 = -1;
                highlightColor = -1;
                introDone = false;
                backgroundX = 56;
                backgroundY = -24;
                cameraX2 = backgroundX;
                scrollY = backgroundY;
                dirtyFlags = 511;
                message = null;
                messageTimer = -1;
                clearBoxes();
                menuCursor = 0;
                comboCounts[0] = 0;
                comboCounts[1] = 0;
                loopIndex = 0;
                while (loopIndex < 6) {
                    damageTable[loopIndex] = 0;
                    loopIndex++;
                }
                lock = null;
                fighters[0].setActive(true);
                fighters[0].posX = backgroundX + 38;
                fighters[0].posY = 168;
                fighters[0].facingRight = true;
                fighters[0].opponent = fighters[1];
                fighters[0].frameIndex = -1;
                fighters[0].sprite.finished = true;
                if (gameMode == 2 && (stage != 0 || pointsThisRound != 0)) {
                    fighters[0].health = maxHealth;
                    loopIndex = (11 - stage) * 5 * 100 / 100;
                    if (loopIndex > 0) {
                        fighters[0].health += loopIndex;
                    }
                    if (fighters[0].health > 100) {
                        fighters[0].health = 100;
                    }
                } else {
                    fighters[0].health = 100;
                }
                fighters[1].setActive(true);
                fighters[1].posX = backgroundX + 168;
                fighters[1].posY = 168;
                fighters[1].facingRight = false;
                fighters[1].opponent = fighters[0];
                fighters[1].frameIndex = -1;
                fighters[1].sprite.finished = true;
                fighters[1].health = 100;
                fighters[0].setStance(0);
                if (!bonusRound) {
                    fighters[1].setStance(0);
                }
                fighters[0].resetPose();
                if (!bonusRound) {
                    fighters[1].resetPose();
                }
                roundTimeStart = pageIndex = roundTimes[charType];
                nextFighters[0] = fighters[1];
                nextFighters[1] = fighters[0];
                if (actorState[1] == 7) {
                    screenState = 37;
                    return;
                }
                if (actorState[1] == 8) {
                    screenState = 40;
                    return;
                }
                if (gameMode == 0 && stage == 1 && alternateLayout) {
                    autoFight = true;
                }
                if (autoFight && (gameMode == 0 || gameMode == 6)) {
                    screenState = 46;
                    defaultSkin = charType;
                    charType = 4;
                    fighters[1].stunTimer = 0;
                    fighters[0].stunTimer = 0;
                    comboState = 0;
                    frameCounter2 = 50;
                    clearFlags();
                    isFinished = false;
                    fighters[0].posX = backgroundX + 38 + 21;
                    fighters[1].posX = backgroundX + 168 - 12;
                    if (pointsThisRound == 0) {
                        if (stage == 0) {
                            fontSize = 5;
                            isStarted = true;
                            alternateLayout = false;
                        } else if (stage == 1) {
                            fontSize = 4;
                            autoFight = true;
                            isStarted = false;
                            alternateLayout = true;
                        }
                        fighters[1].isAi = false;
                        fighters[0].setController(0);
                        fighters[1].setController(3);
                    }
                    redrawFlags = 3;
                    return;
                }
                frameCounter2 = -1;
                screenState = 29;
                backgroundY = -84;
                startTransition(0, 1, 100);
                return;
            case 29:
                switchToMenu();
                if (menuCursor != 0) {
                    fighters[0].resetPose();
                    fighters[1].resetPose();
                }
                paintScene();
                if (menuCursor != 0) {
                    nextFighters[0].updateHitBoxes();
                    nextFighters[1].updateHitBoxes();
                }
                paintHud();
                if (backgroundY != -24) {
                    backgroundY += 2;
                }
                if (backgroundY > -44 && menuCursor == 0) {
                    menuCursor = 1;
                    frameCounter2 = 60;
                } else if (backgroundY == -24 && !introDone) {
                    introDone = true;
                }
                if (menuCursor == 0) {
                    return;
                }
                if (screenState == 29) {
                    if (frameCounter2 > 20) {
                        graphics.setClip(0, 0, 208, 208);
                        boxesExtra.palette = 0;
                        boxesExtra.setAnim(0);
                        boxesExtra.offsetFrame(pointsThisRound);
                        if (gameMode != 5 && gameMode != 2) {
                            boxesExtra.drawFrame(104, 104, false);
                        }
                        drawBorders();
                    } else if (frameCounter2 > 0) {
                        graphics.setClip(0, 0, 208, 208);
                        boxesExtra.palette = 0;
                        boxesExtra.setAnim(1);
                        boxesExtra.drawFrame(104, 104, false);
                        drawBorders();
                    } else {
                        screenState = 30;
                        dirtyFlags = 0;
                        if (gameMode == 5) {
                            frameCounter2 = 20;
                        }
                    }
                }
                idleCounter = 0;
                return;
            case 30:
            case 46:
                if (screenState != 46) {
                    switchToMenu();
                }
                if (alternateLayout && comboState == 2) {
                    fighters[1].stunTimer = 100;
                }
                if (gameMode == 5) {
                    fighters[1].stunTimer = 25;
                    dirtyFlags |= 8;
                }
                fighterGap = Math.abs(fighters[0].posX - fighters[1].posX);
                loopIndex = 0;
                while (loopIndex < 2) {
                    if (fighters[loopIndex].isAi) {
                        if (autoFight) {
                            if (animFrame == 30) {
                                fighters[loopIndex].aiStep();
                                animFrame = 0;
                            }
                            if (frameCounter2 < 20) {
                                animFrame++;
                            }
                        } else {
                            fighters[loopIndex].moveForward();
                        }
                    } else if (gameMode == 5 && loopIndex == 1) {
                        fighters[loopIndex].walkStep();
                    } else {
                        fighters[loopIndex].idleStep();
                    }
                    loopIndex++;
                }
                advance();
                if (fighters[0].knockedDown != 0 && fighters[0].hitStun < 0) {
                    nextFighters[0] = fighters[0];
                    nextFighters[1] = fighters[1];
                } else if (fighters[1].knockedDown == 0 && fighters[0].hitStun < 0) {
                    if (nextFighters[1] == fighters[0] && fighters[1].sprite.looping > 0) {
                        nextFighters[0] = fighters[0];
                        nextFighters[1] = fighters[1];
                    } else if (nextFighters[1] == fighters[1] && fighters[0].sprite.looping > 0) {
                        nextFighters[0] = fighters[1];
                        nextFighters[1] = fighters[0];
                    }
                } else {
                    nextFighters[0] = fighters[1];
                    nextFighters[1] = fighters[0];
                }
                applyHit(fighters[1]);
                applyHit(fighters[0]);
                if (fighters[0].collide(fighters[1].sprite, true, true) == -1) {
                    fighters[0].hitState = 2;
                } else if (fighters[1].collide(fighters[0].sprite, true, true) == -1) {
                    fighters[1].hitState = 2;
                }
                if (lock == null) {
                    fighters[0].resetPose();
                    fighters[1].resetPose();
                } else if (lock == fighters[0]) {
                    fighters[0].resetPose();
                } else if (lock == fighters[1]) {
                    fighters[1].resetPose();
                }
                if (screenState == 30 && secondTick && lock == null) {
                    pageIndex--;
                    dirtyFlags |= 0x40;
                }
                paintScene();
                if (screenState == 46) {
                    if (isStarted) {
                        if (comboState < 2) {
                            fighters[0].stunTimer = 0;
                            fighters[1].stunTimer = 0;
                        }
                        if (comboState == 2 && fighters[0].stunTimer > 25) {
                            fighters[0].stunTimer = 25;
                        } else if (comboState == 3 && fighters[0].stunTimer > 50) {
                            fighters[0].stunTimer = 50;
                        } else if (comboState == 4 && fighters[0].stunTimer > 100) {
                            fighters[0].stunTimer = 100;
                        }
                    }
                    if (frameCounter2 >= 20) {
                        redrawFlags = 3;
                    }
                    if (frameCounter2 < pauseDelay && frameCounter2 >= 20 && isFinished) {
                        if ((frameCounter2 & 3) == 0) {
                            drawText(imageData[75], 0, 104, 59, 17);
                        }
                        if (frameCounter2 == 20) {
                            isFinished = false;
                            clearFlags();
                            nextLesson();
                            if (screenState != 46) {
                                return;
                            }
                        }
                    }
                    if (frameCounter2 < 20) {
                        if (isStarted) {
                            if (frameCounter2 == 19) {
                                scratchBytes = imageData[183 + comboState];
                                if (comboState < 2) {
                                    drawWrapped(scratchBytes, 1, 121, 60);
                                } else {
                                    drawWrapped(scratchBytes, 1, 192, 60);
                                }
                            }
                            drawText(imageData[181], 0, 104, 37, 17);
                            drawTextAligned(buffer, bufferLength, 1, 8, 59, 20);
                        } else if (alternateLayout) {
                            if (frameCounter2 == 19) {
                                scratchBytes = imageData[188 + comboState];
                                if (comboState == 0) {
                                    drawWrapped(scratchBytes, 1, 115, 60);
                                } else if (comboState == 1) {
                                    drawWrapped(scratchBytes, 1, 207, 60);
                                } else {
                                    drawWrapped(scratchBytes, 1, 192, 60);
                                }
                            }
                            drawText(imageData[182], 0, 104, 37, 17);
                            if (comboState == 1) {
                                drawTextAligned(buffer, bufferLength, 1, 1, 59, 20);
                            } else {
                                drawTextAligned(buffer, bufferLength, 1, 8, 59, 20);
                            }
                            if (comboState == 0) {
                                boxesLeft.setAnim(9);
                                boxesLeft.seekSprite(0);
                                boxesLeft.drawFrame(149, 77, false);
                                boxesLeft.drawFrame(149 + boxesLeft.spriteWidth + 3, 77, false);
                            }
                            fighters[0].stunTimer = 0;
                        }
                    }
                    redrawFlags = 2;
                    redrawFlags |= 1;
                    flashing = true;
                }
                nextFighters[0].updateHitBoxes();
                nextFighters[1].updateHitBoxes();
                if (screenState == 46) {
                    if (isStarted && (comboState == 2 || comboState == 3 || comboState == 4)
                            && nextFighters[1].frameIndex == nextFighters[1].frameTimes[1]) {
                        nextFighters[1].stunTimer = comboState == 2 ? 25 : comboState == 3 ? 50 : 100;
                        dirtyFlags |= 4;
                    }
                    if (frameCounter2 < 20) {
                        for (int achIndex = 0; achIndex < 9; achIndex++) {
                            if (achieved[achIndex]) {
                                isFinished = true;
                                redrawFlags = 3;
                                if (achieved[4]) {
                                    pauseDelay = 140;
                                } else if (achieved[5]) {
                                    pauseDelay = 70;
                                } else {
                                    pauseDelay = 60;
                                }
                                achievementCount++;
                                if (achievementCount == 9) {
                                    autoSaveEnabled = false;
                                }
                                frameCounter2 = pauseDelay;
                            }
                        }
                        if ((keyState2 & ~keyMask & 0x400000) != 0) {
                            nextLesson();
                            fighters[0].hitStun = -1;
                            fighters[0].lastAction = -1;
                            lock = null;
                            paintHud();
                            return;
                        }
                        if ((keyState2 & ~keyMask & 0x200000) != 0) {
                            leaveTutorial(true);
                            lastItem = -1;
                            prevItem = -1;
                            return;
                        }
                    }
                }
                updateEffects();
                nextFighters[0].updatePhysics();
                nextFighters[1].updatePhysics();
                if (canMove) {
                    canMove = false;
                    fighters[0].posX = backgroundX + 38 + 21;
                }
                paintHud();
                if (screenState != 46) {
                    if (gameMode == 5) {
                        pageIndex = -1;
                        if (fighters[0].health < 20) {
                            fighters[0].health = 100;
                            dirtyFlags |= 1;
                        }
                        if (fighters[1].health < 20) {
                            fighters[1].health = 100;
                            dirtyFlags |= 2;
                            return;
                        }
                        break;
                    }
                    if (charType != 4 && pageIndex <= 0 || fighters[0].health <= 0 || fighters[1].health <= 0) {
                        if (charType != 4 && pageIndex <= 0) {
                            menuCursor = 1;
                        } else {
                            menuCursor = 0;
                        }
                        fighters[0].setActive(false);
                        fighters[1].setActive(false);
                        lastItem = -1;
                        prevItem = -1;
                        message = null;
                        messageTimer = -1;
                        if (menuCursor == 0) {
                            highlightColor = 0xFF0000;
                            focusIndex2 = -1;
                            lock = this;
                        }
                        if (fighters[0].health < fighters[1].health) {
                            winner = 1;
                            this.blockCounts[1]++;
                            fighters[1].outcome = 1;
                            nextFighters[0] = fighters[1];
                            nextFighters[1] = fighters[0];
                            if (menuCursor == 1) {
                                fighters[0].outcome = 3;
                            } else {
                                fighters[0].outcome = 2;
                                if (fighters[1].health == 100 && !fighters[1].isAi) {
                                    damageTable[6]++;
                                    if (damageTable[6] == 2) {
                                        damageTable[2] = 3600;
                                    } else {
                                        damageTable[2] = 900;
                                    }
                                }
                            }
                        } else if (fighters[0].health > fighters[1].health) {
                            winner = 0;
                            this.blockCounts[0]++;
                            fighters[0].outcome = 1;
                            nextFighters[0] = fighters[0];
                            nextFighters[1] = fighters[1];
                            if (gameMode == 2) {
                                maxHealth = fighters[0].health;
                            }
                            if (menuCursor == 1) {
                                fighters[1].outcome = 3;
                            } else {
                                fighters[1].outcome = 2;
                                if (fighters[0].health == 100 && !fighters[0].isAi) {
                                    damageTable[6]++;
                                    if (damageTable[6] == 2) {
                                        damageTable[2] = 3600;
                                    } else {
                                        damageTable[2] = 900;
                                    }
                                }
                            }
                        } else {
                            winner = -1;
                            if (fighters[0].health > 0) {
                                fighters[0].outcome = 3;
                                fighters[1].outcome = 3;
                            } else {
                                fighters[0].outcome = 2;
                                fighters[1].outcome = 2;
                            }
                        }
                        if (menuCursor == 1) {
                            lock = null;
                            highlightColor = -1;
                            focusIndex2 = -1;
                            loopIndex = 0;
                            while (loopIndex < 2) {
                                fighters[loopIndex].lastAction = -1;
                                fighters[loopIndex].resetPose();
                                fighters[loopIndex].hitStun = -1;
                                if ((fighters[loopIndex].stateFlags & 0x10000) != 0) {
                                    fighters[loopIndex].setStance(fighters[loopIndex].frameTimes[1]);
                                }
                                loopIndex++;
                            }
                        }
                        dirtyFlags |= 0x30;
                        if (menuCursor == 0) {
                            frameCounter2 = 50;
                        } else {
                            frameCounter2 = 60;
                        }
                        screenState = 32;
                        return;
                    }
                }
                break;
            case 32:
                if (menuCursor == 0 && highlightColor != -1) {
                    highlightColor = highlightColor == 0xFF0000 ? 0xFFFFFF : 0xFF0000;
                }
                paintScene();
                nextFighters[0].updateHitBoxes();
                nextFighters[1].updateHitBoxes();
                paintHud();
                if (menuCursor == 0 && highlightColor != -1) {
                    if (frameCounter2 < 25 && menuOpen) {
                        if (frameCounter2 % 4 < 2) {
                            drawText(imageData[210], 0, 104, 46, 17);
                        }
                        highlightColor = 0xFF0000;
                    }
                    if (frameCounter2 < 40) {
                        if (frameCounter2 == 39) {
                            startTransitionWithMode(1, 1, 100, 10);
                        }
                        graphics.setClip(0, 0, 208, 208);
                        boxesExtra.palette = 0;
                        boxesExtra.setAnim(2);
                        boxesExtra.offsetFrame(0);
                        boxesExtra.drawFrame(104, 104, false);
                    }
                    if (frameCounter2 < 30) {
                        if (frameCounter2 == 29) {
                            startTransitionWithMode(1, 1, 100, 10);
                        }
                        graphics.setClip(0, 0, 208, 208);
                        boxesExtra.palette = 0;
                        boxesExtra.setAnim(2);
                        boxesExtra.offsetFrame(1);
                        boxesExtra.drawFrame(104, 104, false);
                    }
                    if (frameCounter2 < 0) {
                        frameCounter2 = 30;
                        highlightColor = -1;
                        lock = null;
                        if (fighters[0].outcome == 1) {
                            startTransition(3, 1, 100);
                            return;
                        }
                        startTransition(4, 1, 100);
                        return;
                    }
                } else if (menuCursor != 0 && frameCounter2 == 59) {
                    startTransition(4, 1, 100);
                }
                if (highlightColor == -1) {
                    fighters[0].resetPose();
                    fighters[1].resetPose();
                    if (lastChoice != -1) {
                        fighters[0].setStance(fighters[0].frameTimes[1]);
                        fighters[1].setStance(fighters[1].frameTimes[1]);
                        lastChoice = -1;
                        lastItem = -1;
                        prevItem = -1;
                    }
                    if (damageTable[2] != 0 && frameCounter2 < 15) {
                        graphics.setClip(0, 0, 208, 208);
                        drawText(imageData[59], 0, 104, 104, 33);
                    } else if (menuCursor == 0 && frameCounter2 > 15 || menuCursor == 1 && frameCounter2 < 30) {
                        graphics.setClip(0, 0, 208, 208);
                        if (winner == 0) {
                            drawText(imageData[60], 0, 104, 104, 33);
                        } else if (winner == 1) {
                            drawText(imageData[61], 0, 104, 104, 33);
                        } else {
                            drawText(imageData[58], 0, 104, 104, 33);
                        }
                    }
                }
                if (menuCursor == 1 && frameCounter2 > 30) {
                    graphics.setClip(0, 0, 208, 208);
                    drawText(imageData[57], 0, 104, 104, 33);
                }
                if (highlightColor == -1 && frameCounter2 < 0) {
                    menuCursor = 1;
                    animCounter = 0;
                    bonusAwarded = false;
                    if ((gameMode == 0 || gameMode == 1 || gameMode == 2) && winner == 0) {
                        screenState = 45;
                        damageTable[0] = fighters[winner].health * 55;
                        damageTable[1] = pageIndex <= 0 ? 0 : pageIndex * 60;
                        damageTable[3] = comboCounts[winner];
                        damageTable[4] = 0;
                        loopIndex = 0;
                        while (loopIndex < 4) {
                            damageTable[4] += damageTable[loopIndex];
                            loopIndex++;
                        }
                        if (damageTable[4] >= 19000) {
                            damageTable[5] = 5;
                        } else if (damageTable[4] >= 16000) {
                            damageTable[5] = 4;
                        } else if (damageTable[4] >= 13000) {
                            damageTable[5] = 3;
                        } else if (damageTable[4] >= 11000) {
                            damageTable[5] = 2;
                        } else if (damageTable[4] >= 8000) {
                            damageTable[5] = 1;
                        } else {
                            damageTable[5] = 0;
                        }
                    } else {
                        screenState = 33;
                    }
                }
                switchToMenu();
                return;
            case 33:
                if (winner == 0 || winner == 1) {
                    pointsThisRound++;
                }
                if (this.blockCounts[0] < roundsToWin && this.blockCounts[1] < roundsToWin && !bonusRound) {
                    screenState = 28;
                } else {
                    screenState = 34;
                }
                bestTime += roundTimeStart - pageIndex;
                if (winner == 0) {
                    gamesPlayed++;
                }
                if (gameMode == 0 || gameMode == 2) {
                    advanceStage(true, gameMode == 0 ? 2 : 3);
                }
                fighters[0].sprite.setAnim(0);
                fighters[1].sprite.setAnim(0);
                return;
            case 34:
                if (gameMode == 0) {
                    if (this.blockCounts[0] < roundsToWin && !bonusRound) {
                        if (bonus > 0) {
                            screenState = 35;
                            bonus--;
                            this.blockCounts[1] = 0;
                            this.blockCounts[0] = 0;
                            pointsThisRound = 0;
                            advanceStage(true, 2);
                        } else {
                            advanceStage(false, 2);
                            direction = 36;
                            frameCounter2 = 20;
                            screenState = 47;
                        }
                        menuCursor = 0;
                    } else {
                        stage++;
                        if (stage == 1 && autoSaveEnabled) {
                            autoFight = true;
                        }
                        if (stage == 9) {
                            lastLevel = difficulty2;
                            if (gameMode == 0) {
                                advanceStage(false, 2);
                                lastRound = 0;
                                direction = findScoreIndex();
                                if (direction == -1) {
                                    if (difficulty2 < 2) {
                                        direction = 53;
                                    } else {
                                        direction = 54;
                                    }
                                }
                                screenState = 47;
                            }
                        } else {
                            screenState = 11;
                            menuCursor = 0;
                        }
                    }
                } else if (gameMode == 2) {
                    if (this.blockCounts[0] >= roundsToWin) {
                        stage++;
                        screenState = 11;
                        menuCursor = 0;
                    } else {
                        direction = 36;
                        frameCounter2 = 60;
                        screenState = 47;
                    }
                } else if (gameMode == 1) {
                    screenState = 47;
                    if (this.blockCounts[0] >= roundsToWin) {
                        lastInput |= 1 << actorState[1];
                        if ((lastInput & 0x1f) == 31 && ((lastInput & 0x20) != 0 ? 1 : 0) == ((flags & 1) == 0 ? 1 : 0)
                                && ((lastInput & 0x40) != 0 ? 1 : 0) == ((flags & 2) == 0 ? 1 : 0)) {
                            lastLevel = difficulty2;
                            direction = findScoreIndex();
                        } else {
                            direction = 8;
                        }
                    } else {
                        direction = 36;
                        frameCounter2 = 60;
                    }
                }
                this.blockCounts[0] = 0;
                this.blockCounts[1] = 0;
                pointsThisRound = 0;
                if (screenState != 47) {
                    images[10] = null;
                    images[39] = null;
                    images[37] = null;
                    fighters[1].portrait = null;
                    fighters[1].icon = null;
                    clearProfile(1);
                    animators[1].release();
                    System.gc();
                    return;
                }
                break;
            case 35:
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                graphics.setColor(0xFFFFFF);
                boxesRight.palette = actorOffset[0];
                boxesRight.setAnim(17);
                boxesRight.offsetFrame(actorState[0]);
                boxesRight.drawFrame(104, 114, false);
                drawSlots(-1, 85);
                drawString(new String(imageData[90]) + "=" + (bonus + 1), 1, 104, 96, 17);
                drawText(imageData[89], 1, 104, 114, 17);
                drawText(imageData[157], 1, 94, 144, 20);
                drawText(imageData[158], 1, 94, 162, 20);
                boxesRight.setAnim(6);
                boxesRight.drawFrame(74, 144 + menuCursor * 18, false);
                if ((keyState2 & ~keyMask & 0x201) != 0) {
                    menuCursor = menuCursor == 1 ? 0 : 1;
                }
                if ((keyState2 & ~keyMask & 0x8002) != 0) {
                    menuCursor = menuCursor == 1 ? 0 : 1;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x401010) != 0) {
                    if (menuCursor == 1) {
                        advanceStage(false, 2);
                        lastLevel = -1;
                        direction = 36;
                        frameCounter2 = 60;
                        screenState = 47;
                    } else {
                        screenState = 18;
                    }
                    startTransitionWithMode(1, 1, 100, 10);
                    System.gc();
                    return;
                }
                break;
            case 36:
                changed = false;
                if (frameCounter2 >= 0) {
                    graphics.setClip(0, 0, 208, 208);
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 208, 208);
                    graphics.setColor(0xFFFFFF);
                    drawText(imageData[88], 1, 104, 104, 3);
                }
                advanceStage(false, gameMode == 0 ? 2 : 3);
                if (frameCounter2 >= 0 && (keyState2 & ~keyMask & 0x1030) == 0 || screenState == 55 || screenState == 56) {
                    break;
                }
                if (gameMode == 0 && isTopScore(scores[0]) || gameMode == 2 && findRankIndex(gamesPlayed)) {
                    screenState = 51;
                    return;
                }
                if (isActive) {
                    label = new String(imageData[1 + gameMode]).toUpperCase();
                    screenState = 7;
                } else {
                    screenState = 5;
                }
                isActive = false;
                gamesPlayed = 0;
                return;
            case 37:
            case 40:
                loopIndex = 0;
                while (loopIndex < 4) {
                    fighters[1].lastHits[loopIndex] = 0;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 4) {
                    fighters[1].guardCounts[loopIndex] = 0;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 4) {
                    fighters[1].hitBoxes[loopIndex][0] = -10;
                    fighters[1].hitBoxes[loopIndex][1] = -10;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 13) {
                    fighters[1].moveTimers[loopIndex] = 0;
                    loopIndex++;
                }
                dirtyFlags = 511;
                pageIndex = 30;
                roundTimeStart = 30;
                hitCount = 0;
                damageTotal = 0;
                aiEnabled = false;
                attackFrames = 40;
                introTimer = 3;
                comboCount = 0;
                menuIndex3 = 0;
                comboTimer2 = 0;
                frameCounter2 = 60;
                if (screenState == 37) {
                    screenState = 38;
                    return;
                }
                screenState = 41;
                return;
            case 38: {
                fighterGap = 104;
                fighters[1].posX = fighters[0].posX + fighterGap;
                AnimPlayer opponentSprite = fighters[1].sprite;
                fighters[1].facingRight = false;
                opponentSprite.facingRight = false;
                if (fighters[0].isAi) {
                    fighters[0].moveForward();
                } else {
                    fighters[0].idleStep();
                }
                paintScene();
                fighters[0].updateHitBoxes();
                updateEffects();
                fighters[1].palette = 0;
                applyHit(fighters[0]);
                currentColor = countHits(fighters[0].sprite);
                if (lock == null) {
                    fighters[0].resetPose();
                    fighters[0].frameCount = 0;
                    fighters[0].stunTimer = 0;
                } else if (lock == fighters[0]) {
                    fighters[0].resetPose();
                    fighters[0].frameCount = 0;
                    fighters[0].stunTimer = 0;
                }
                if (frameCounter2 == 60 && !aiEnabled) {
                    startTransition(0, 1, 100);
                } else if (frameCounter2 > 20 && !aiEnabled) {
                    drawText(imageData[63], 0, 104, 104, 33);
                } else if (frameCounter2 > 0 && !aiEnabled) {
                    graphics.setClip(0, 0, 208, 208);
                    boxesExtra.palette = 0;
                    boxesExtra.setAnim(1);
                    boxesExtra.drawFrame(104, 104, false);
                } else if (frameCounter2 == 0) {
                    if (!aiEnabled) {
                        aiEnabled = true;
                    }
                    frameCounter2 = attackFrames;
                    if (randomRange(0, 100) > 50) {
                        spawnBox(fighters[1], backgroundX + 208, 168 - randomRange(30, 70), introTimer, randomRange(-5, 2), 0, 1, 55);
                    } else {
                        spawnBox(fighters[1], backgroundX + 208, 168 - randomRange(70, 110), introTimer, randomRange(-5, 1), 0, 1, 55);
                    }
                    hitCount++;
                }
                if (menuIndex3 != comboTimer2) {
                    attackFrames += (menuIndex3 - comboTimer2) * 4;
                    if (attackFrames > 40) {
                        attackFrames = 40;
                    }
                    comboTimer2 = menuIndex3;
                }
                if (menuIndex3 >= 4) {
                    if (introTimer > 3) {
                        introTimer--;
                    }
                    comboTimer2 = menuIndex3 %= 4;
                }
                if (currentColor > 0) {
                    damageTotal += currentColor;
                    attackFrames -= currentColor * 4;
                    if (attackFrames < 10) {
                        attackFrames = 10;
                    }
                    comboCount += currentColor;
                    if (comboCount >= 4) {
                        if (introTimer < 6) {
                            introTimer++;
                        }
                        comboCount %= 4;
                    }
                    showPopup(0, damageTotal > 1 ? 71 : 70);
                }
                if (aiEnabled && secondTick && pageIndex > 0) {
                    pageIndex--;
                    dirtyFlags |= 0x40;
                }
                paintHud();
                if (frameCounter2 > 0 && !aiEnabled) {
                    drawBorders();
                }
                if (pageIndex <= 0) {
                    loopIndex = 0;
                    while (loopIndex < 14) {
                        if (boxFlags[loopIndex] == 55) {
                            boxSets[loopIndex].setAnim(frameOnHit[loopIndex]);
                            boxFlags[loopIndex] &= ~4;
                            particleVx[loopIndex] = 0;
                            particleVy[loopIndex] = 0;
                        }
                        loopIndex++;
                    }
                    startTransition(3, 1, 100);
                    fighters[0].setActive(false);
                    fighters[0].outcome = 1;
                    menuCursor = 1;
                    animCounter = 0;
                    bonusAwarded = false;
                    screenState = 39;
                    frameCounter2 = 100;
                    damageTable[0] = damageTotal;
                    damageTable[1] = damageTotal * 100 / hitCount;
                    damageTable[2] = damageTotal == hitCount ? 1200 : 0;
                    damageTable[3] = damageTotal * 2000 + damageTable[2];
                    if (damageTable[3] >= 19000) {
                        damageTable[4] = 5;
                    } else if (damageTable[3] >= 16000) {
                        damageTable[4] = 4;
                    } else if (damageTable[3] >= 13000) {
                        damageTable[4] = 3;
                    } else if (damageTable[3] >= 11000) {
                        damageTable[4] = 2;
                    } else if (damageTable[3] >= 8000) {
                        damageTable[4] = 1;
                    } else {
                        damageTable[4] = 0;
                    }
                }
                switchToMenu();
                return;
            }
            case 39:
            case 42:
                fighters[1].health = -1;
                paintScene();
                fighters[0].updateHitBoxes();
                fighters[0].resetPose();
                updateEffects();
                if (menuCursor < 4) {
                    if (menuCursor == 1 && animCounter < damageTable[0]) {
                        animCounter++;
                    } else if (menuCursor == 2 && animCounter < damageTable[1]) {
                        animCounter += 2;
                    } else if (menuCursor > 2 && animCounter < damageTable[menuCursor - 1]) {
                        animCounter += 500;
                    } else {
                        menuCursor++;
                        if (menuCursor != 5) {
                            animCounter = 0;
                        } else {
                            animCounter = 40;
                            scores[0] += damageTable[3];
                            dirtyFlags = 511;
                            bonusAwarded = true;
                        }
                    }
                } else if (animCounter - 16 > 0) {
                    animCounter -= 16;
                } else {
                    animCounter = 0;
                }
                graphics.setClip(0, 0, 208, 208);
                loopIndex = 0;
                while (loopIndex < 4) {
                    if (loopIndex == 0 && screenState == 39) {
                        drawText(imageData[97], 1, 24, 48 + loopIndex * 15, 20);
                    } else if (loopIndex == 0 && screenState == 42) {
                        drawText(imageData[98], 1, 24, 48 + loopIndex * 15, 20);
                    } else {
                        drawText(imageData[98 + loopIndex], 1, 24, 48 + loopIndex * 15, 20);
                    }
                    if (loopIndex == menuCursor - 1 && menuCursor < 4) {
                        currentColor = animCounter;
                    } else if (loopIndex > menuCursor - 1) {
                        currentColor = 0;
                    } else {
                        currentColor = damageTable[loopIndex];
                    }
                    if (loopIndex == 1) {
                        drawString("" + currentColor + "%", 1, 184, 48 + loopIndex * 15, 24);
                    } else {
                        drawString("" + currentColor, 1, 184, 48 + loopIndex * 15, 24);
                    }
                    loopIndex++;
                }
                if (menuCursor == 4) {
                    loopIndex = damageTable[4];
                    drawText(imageData[96], 1, 24, 108, 20);
                    drawText(imageData[102 + loopIndex], 0, 184 + animCounter, 114, 24);
                    boxesExtra.setAnim(14);
                    boxesExtra.offsetFrame(loopIndex);
                    boxesExtra.drawFrame(184 + animCounter + 5, 109, false);
                    System.out.println("nu e aici");
                    if (animCounter == 0 && (frameCounter2 < 0 || (keyState2 & ~keyMask & 0x9000) != 0)) {
                        if (!bonusAwarded) {
                            scores[0] += damageTable[3];
                            bonusAwarded = true;
                        }
                        screenState = 33;
                    }
                } else if ((keyState2 & ~keyMask & 0x9000) != 0) {
                    menuCursor = 4;
                    animCounter = 0;
                    frameCounter2 = -1;
                    dirtyFlags = 511;
                }
                paintHud();
                return;
            case 41:
                fighterGap = 104;
                fighters[1].posX = fighters[0].posX + fighterGap;
                fighters[1].facingRight = false;
                fighters[1].sprite.facingRight = true;
                if (fighters[0].isAi) {
                    fighters[0].moveForward();
                } else {
                    fighters[0].idleStep();
                }
                paintScene();
                fighters[0].updateHitBoxes();
                updateEffects();
                fighters[1].palette = 0;
                applyHit(fighters[0]);
                loopIndex = applyGuard(fighters[0].sprite);
                if (lock == null) {
                    fighters[0].resetPose();
                    fighters[0].frameCount = 0;
                    fighters[0].stunTimer = 0;
                } else if (lock == fighters[0]) {
                    fighters[0].resetPose();
                    fighters[0].frameCount = 0;
                    fighters[0].stunTimer = 0;
                }
                if (frameCounter2 == 60 && !aiEnabled) {
                    startTransition(0, 1, 100);
                } else if (frameCounter2 > 20 && !aiEnabled) {
                    drawText(imageData[63], 0, 104, 104, 33);
                } else if (frameCounter2 > 0 && !aiEnabled) {
                    graphics.setClip(0, 0, 208, 208);
                    boxesExtra.palette = 0;
                    boxesExtra.setAnim(1);
                    boxesExtra.drawFrame(104, 104, false);
                } else if (frameCounter2 == 0) {
                    if (!aiEnabled) {
                        aiEnabled = true;
                    }
                    if (attackFrames > 10) {
                        attackFrames--;
                    }
                    frameCounter2 = attackFrames;
                    if (randomRange(0, 100) > 50) {
                        spawnBox(fighters[1], backgroundX + 208, 168, randomRange(2, 4), 0, 0, 3, 55);
                    } else {
                        spawnBox(fighters[1], backgroundX + 208, 168, randomRange(1, 3), 0, 2, 4, 55);
                    }
                    hitCount++;
                }
                if (loopIndex > 0) {
                    damageTotal += loopIndex;
                    attackFrames--;
                    showPopup(0, damageTotal > 1 ? 72 : 69);
                }
                if (aiEnabled && secondTick && pageIndex > 0) {
                    pageIndex--;
                    dirtyFlags |= 0x40;
                }
                paintHud();
                if (frameCounter2 > 0 && !aiEnabled) {
                    drawBorders();
                }
                if (pageIndex <= 0) {
                    loopIndex = 0;
                    while (loopIndex < 14) {
                        if (boxFlags[loopIndex] == 55) {
                            boxSets[loopIndex].setAnim(frameOnHit[loopIndex]);
                            boxFlags[loopIndex] &= ~4;
                            particleVx[loopIndex] = 0;
                            particleVy[loopIndex] = 0;
                        }
                        loopIndex++;
                    }
                    startTransition(3, 1, 100);
                    fighters[0].setActive(false);
                    fighters[0].outcome = 1;
                    menuCursor = 1;
                    animCounter = 0;
                    bonusAwarded = false;
                    screenState = 42;
                    frameCounter2 = 100;
                    damageTable[0] = damageTotal;
                    damageTable[1] = damageTotal * 100 / hitCount;
                    damageTable[2] = damageTotal == hitCount ? 1200 : 0;
                    damageTable[3] = damageTotal * 2000 + damageTable[2];
                    if (damageTable[3] >= 19000) {
                        damageTable[4] = 5;
                    } else if (damageTable[3] >= 16000) {
                        damageTable[4] = 4;
                    } else if (damageTable[3] >= 13000) {
                        damageTable[4] = 3;
                    } else if (damageTable[3] >= 11000) {
                        damageTable[4] = 2;
                    } else if (damageTable[3] >= 8000) {
                        damageTable[4] = 1;
                    } else {
                        damageTable[4] = 0;
                    }
                }
                switchToMenu();
                return;
            case 45:
                paintScene();
                nextFighters[0].updateHitBoxes();
                nextFighters[1].updateHitBoxes();
                fighters[0].resetPose();
                fighters[1].resetPose();
                if (menuCursor < 5) {
                    timeoutAt = currentTime + 8000L;
                    if (animCounter + 500 < damageTable[menuCursor - 1]) {
                        animCounter += 500;
                    } else {
                        menuCursor++;
                        if (menuCursor != 5) {
                            animCounter = 0;
                        } else {
                            animCounter = 40;
                        }
                        if (menuCursor == 2) {
                            dirtyFlags = 511;
                        } else if (menuCursor == 4) {
                            dirtyFlags = 511;
                        } else if (menuCursor == 5) {
                            scores[0] += damageTable[4];
                            dirtyFlags = 511;
                            bonusAwarded = true;
                        }
                    }
                } else if (animCounter - 16 > 0) {
                    animCounter -= 16;
                } else {
                    animCounter = 0;
                }
                graphics.setClip(0, 0, 208, 208);
                loopIndex = 0;
                while (loopIndex < 5) {
                    drawText(imageData[91 + loopIndex], 1, 24, 48 + loopIndex * 15, 20);
                    if (loopIndex == menuCursor - 1 && menuCursor < 5) {
                        currentColor = animCounter;
                    } else if (loopIndex > menuCursor - 1) {
                        currentColor = 0;
                    } else {
                        currentColor = damageTable[loopIndex];
                    }
                    drawString("" + currentColor, 1, 180, 48 + loopIndex * 15, 24);
                    loopIndex++;
                }
                if (menuCursor == 5) {
                    loopIndex = damageTable[5];
                    drawText(imageData[96], 1, 24, 123, 20);
                    String rankText = new String(imageData[102 + loopIndex]);
                    drawString(rankText, 0, 180 + animCounter, 129, 24);
                    graphics.setClip(0, 0, 208, 208);
                    boxesExtra.palette = 0;
                    boxesExtra.setAnim(14);
                    boxesExtra.offsetFrame(loopIndex);
                    boxesExtra.drawFrame(180 + animCounter + 5, 140, false);
                    if (animCounter == 0 && (currentTime > timeoutAt || (keyState2 & ~keyMask & 0x409000) != 0)) {
                        screenState = 33;
                    }
                    level = scores[0];
                } else if ((keyState2 & ~keyMask & 0x9000) != 0) {
                    menuCursor = 5;
                    animCounter = 0;
                    frameCounter2 = -1;
                    if (!bonusAwarded) {
                        scores[0] += damageTable[4];
                    }
                    dirtyFlags = 511;
                }
                paintHud();
                return;
            case 47:
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                drawLoadingBar(10);
                charType = defaultSkin;
                releaseAssets();
                screenState = 4;
                menuCursor = 0;
                pulseCounter = 0;
                return;
            case 50:
            case 64:
                if ((keyState2 & ~keyMask & 0x8002) != 0) {
                    lastRound = (lastRound + 1) % 2;
                } else if ((keyState2 & ~keyMask & 0x201) != 0) {
                    lastRound--;
                    if (lastRound < 0) {
                        lastRound = 1;
                    }
                } else if ((keyState2 & ~keyMask & 0x601010) != 0) {
                    if (lastRound == 0 && (keyState2 & ~keyMask & 0x200000) == 0) {
                        if (screenState == 50) {
                            screenState = -1;
                        } else {
                            direction = -1;
                            screenState = 47;
                        }
                        lock = null;
                        startTransitionWithMode(1, 1, 100, 10);
                    } else if (lastRound == 1 || (keyState2 & ~keyMask & 0x200000) != 0) {
                        if (musicTrack == 2 || musicTrack == 3) {
                            overlayPhase = 0;
                            difficulty = 0;
                            resetKeys();
                        }
                        screenState = musicTrack;
                        musicTrack = lastMode;
                        return;
                    }
                }
                if (active) {
                    difficulty = 0;
                    if (musicTrack == 6) {
                        drawMainMenu();
                    } else if (musicTrack == 2) {
                        drawGridMenu();
                        dirtyFlags = 511;
                    } else if (musicTrack == 3) {
                        difficulty = -1;
                        drawBoardMenu();
                        dirtyFlags = 511;
                    }
                    active = false;
                }
                if (overlayPhase == 1) {
                    graphics.setColor(0x000000);
                    if (screenState != 50 && screenState != -1) {
                        graphics.fillRect(0, 135, 208, 35);
                    } else {
                        graphics.fillRect(0, 144, 208, 16);
                    }
                }
                if (overlayPhase >= 2) {
                    graphics.setColor(0x000000);
                    if (screenState != 50 && screenState != -1) {
                        graphics.fillRect(0, 115, 208, 73);
                    } else {
                        graphics.fillRect(0, 124, 208, 54);
                    }
                }
                if (overlayPhase >= 3) {
                    if (screenState != 50 && screenState != -1) {
                        scratchBytes = imageData[160];
                    } else {
                        scratchBytes = imageData[159];
                    }
                    int textY = screenState != 50 && screenState != -1 ? 125 : 134;
                    drawWrapped(scratchBytes, 1, 116, 54);
                    drawTextAligned(buffer, bufferLength, 1, 12, textY, 20);
                    drawText(imageData[157], 1, 171, textY, 20);
                    drawText(imageData[158], 1, 171, textY + 19, 20);
                    graphics.setColor(0xFFFFFF);
                    drawArrowButton(158, textY + 9 + lastRound * 19);
                    scratchBytes = null;
                    refreshOverlay(true, true);
                }
                overlayPhase++;
                break;
            case 51: {
                loadStats();
                playerName = new String(imageData[115]) + formatStat(hours) + new String(imageData[114])
                        + formatStat(creditPage) + new String(imageData[114]) + formatStat(continueCount);
                resultLine2 = new String(imageData[116]) + gamesPlayed;
                new StringBuffer().append(new String(imageData[117])).append(padNumber(highScores[0])).toString();
                if (gameMode == 0 && scores[0] > highScores[0]) {
                    nameEntered = true;
                    new StringBuffer().append(new String(imageData[117])).append(padNumber(scores[0])).toString();
                } else if (gameMode == 2 && gamesPlayed > bestTimeSeconds[0]) {
                    nameEntered = true;
                    new StringBuffer().append(new String(imageData[117])).append(gamesPlayed).append(" ")
                            .append(new String(imageData[gamesPlayed > 1 ? 201 : 202])).toString();
                }
                errorText = new String(imageData[120]);
                hintIndex = 0;
                screenState = 52;
                lock = null;
            }
            case 52: {
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                graphics.drawImage(backgroundImage, backgroundX, backgroundY, 20);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 192, 208, 16);
                graphics.setClip(0, 0, 208, 208);
                int nameX = 104 - measureString(errorText, 1) / 2;
                int cursorX = nameX + (measureString(errorText.substring(0, hintIndex), 1)
                        + measureString(errorText.substring(hintIndex, hintIndex + 1), 1) / 2);
                boxSets[10].drawFrame(cursorX, 166, false);
                boxSets[11].drawFrame(cursorX, 171, false);
                drawText(imageData[108], 0, 104, 3, 17);
                boxesExtra.seekSprite(0);
                boxesExtra.setAnim(5);
                boxesExtra.offsetFrame(actorState[0]);
                boxesExtra.drawFrame(208 - boxesExtra.spriteWidth / 2 - 18, 27, false);
                drawString(playerName, 1, 104, 60, 17);
                drawString(resultLine2, 1, 104, 77, 17);
                if (gameMode == 0) {
                    drawString(new String(imageData[117]) + " " + scores[0], 1, 104, 94, 17);
                }
                if (nameEntered) {
                    drawText(imageData[118], 1, 104, 111, 17);
                }
                drawText(imageData[119], 1, 104, 128, 17);
                drawString(errorText, 1, 104, 158, 17);
                drawSlots(109, errorText.charAt(0) != '_' ? 84 : -1);
                if ((keyState2 & ~keyMask & 0x2008) != 0) {
                    hintIndex = (hintIndex + 1) % 5;
                } else if ((keyState2 & ~keyMask & 0x804) != 0) {
                    hintIndex--;
                    if (hintIndex < 0) {
                        hintIndex = 4;
                    }
                } else if ((keyState2 & ~keyMask & 0x201) != 0) {
                    nameChar[0] = errorText.charAt(hintIndex);
                    nameChar[0]--;
                    if (nameChar[0] < 'A') {
                        nameChar[0] = '_';
                    }
                    if (nameChar[0] + 1 == 95) {
                        nameChar[0] = 'Z';
                    }
                    errorText = errorText.substring(0, hintIndex) + new String(nameChar)
                            + errorText.substring(hintIndex + 1, errorText.length());
                } else if ((keyState2 & ~keyMask & 0x8002) != 0) {
                    nameChar[0] = errorText.charAt(hintIndex);
                    nameChar[0]++;
                    if (nameChar[0] - 1 == 95) {
                        nameChar[0] = 'A';
                    }
                    if (nameChar[0] > 'Z') {
                        nameChar[0] = '_';
                    }
                    errorText = errorText.substring(0, hintIndex) + new String(nameChar)
                            + errorText.substring(hintIndex + 1, errorText.length());
                }
                if ((keyState2 & ~keyMask & 0x400000) != 0 && errorText.charAt(0) != '_') {
                    errorText = errorText + ' ';
                    errorText = errorText.replace('_', ' ');
                    if (gameMode == 0) {
                        for (int i = 9; i > cursorPos; i--) {
                            highScoreNames[i] = highScoreNames[i - 1];
                            highScores[i] = highScores[i - 1];
                            digits[i] = digits[i - 1];
                        }
                        highScoreNames[cursorPos] = errorText;
                        highScores[cursorPos] = scores[0];
                        if (highScores[cursorPos] > 999999) {
                            highScores[cursorPos] = 999999;
                        }
                        digits[cursorPos] = (byte) actorState[0];
                        bonusTimer = 0;
                    } else {
                        for (int i = 9; i > cursorPos; i--) {
                            bestTimeNames[i] = bestTimeNames[i - 1];
                            bestTimeSeconds[i] = bestTimeSeconds[i - 1];
                            bestTimeRanks[i] = bestTimeRanks[i - 1];
                        }
                        bestTimeNames[cursorPos] = errorText;
                        bestTimeSeconds[cursorPos] = (char) gamesPlayed;
                        if (bestTimeSeconds[cursorPos] > '\u00ff') {
                            bestTimeSeconds[cursorPos] = '\u00ff';
                        }
                        bestTimeRanks[cursorPos] = (byte) actorState[0];
                        bonusTimer = 2;
                    }
                    errorText = null;
                    saveGameData();
                    highScore = 4;
                    musicTrack = screenState;
                    screenState = 14;
                }
                if ((keyState2 & ~keyMask & 0x200000) != 0) {
                    if (isActive) {
                        label = new String(imageData[1 + gameMode]).toUpperCase();
                        screenState = 7;
                    } else {
                        screenState = 5;
                    }
                    isActive = false;
                    gamesPlayed = 0;
                    return;
                }
                break;
            }
            case 53:
            case 54:
                graphics.setClip(0, 0, 208, 208);
                drawTitle();
                boxesRight.setAnim(15);
                boxesRight.offsetFrame(actorState[0]);
                boxesRight.palette = actorOffset[0];
                if (screenState == 53) {
                    boxesRight.drawFrame(68, 0, false);
                    drawWrapped((new String(imageData[162]) + new String(imageData[20 + difficulty2])
                            + new String(imageData[163])).getBytes(), 1, 203, 208);
                    drawTextAligned(buffer, bufferLength, 1, 104, 72, 17);
                    drawText(imageData[157], 1, 95, 156, 20);
                    drawText(imageData[158], 1, 95, 175, 20);
                    graphics.setColor(0xFFFFFF);
                    drawArrowButton(86, 165 + lastRound * 19);
                    if ((keyState2 & ~keyMask & 0x8002) != 0) {
                        lastRound = (lastRound + 1) % 2;
                    } else if ((keyState2 & ~keyMask & 0x201) != 0) {
                        lastRound--;
                        if (lastRound < 0) {
                            lastRound = 1;
                        }
                    } else if ((keyState2 & ~keyMask & 0x60101c) != 0) {
                        if (lastRound == 0) {
                            loadGameData();
                            difficulty2++;
                            saveGameData();
                            changed = true;
                            menuIndex = difficulty2;
                            frameCounter2 = -1;
                            isActive = true;
                            screenState = 36;
                            lock = null;
                            resetState();
                            menuCursor = 1;
                            if (autoSaveEnabled) {
                                autoFight = true;
                                achievementCount = 0;
                                return;
                            }
                            break;
                        }
                        frameCounter2 = -1;
                        screenState = 36;
                        return;
                    }
                } else {
                    boxesRight.drawFrame(68, 28, false);
                    drawWrapped(imageData[164], 1, 203, 208);
                    drawTextAligned(buffer, bufferLength, 1, 104, 100, 17);
                    if ((keyState2 & ~keyMask & 0x60101c) != 0) {
                        direction = findScoreIndex();
                        frameCounter2 = -1;
                        screenState = 36;
                    }
                }
                drawSlots(-1, 84);
                return;
            case 55:
            case 56:
            case 57:
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                graphics.setClip(0, 16, 208, 176);
                drawTitle();
                boxesRight.setAnim(17);
                if (screenState == 57) {
                    boxesRight.offsetFrame(5);
                    boxesRight.drawFrame(69, 116, false);
                    boxesRight.offsetFrame(6);
                    boxesRight.drawFrame(138, 116, false);
                    drawWrapped(imageData[193], 1, 203, 208);
                    drawTextAligned(buffer, bufferLength, 1, 104, 91, 17);
                } else {
                    if (screenState == 55) {
                        boxesRight.offsetFrame(5);
                    } else {
                        boxesRight.offsetFrame(6);
                    }
                    boxesRight.drawFrame(104, 116, false);
                    drawWrapped(imageData[192], 1, 203, 208);
                    drawTextAligned(buffer, bufferLength, 1, 104, 102, 17);
                }
                drawSlots(-1, 84);
                if ((keyState2 & ~keyMask & 0x60101c) != 0) {
                    if (gameMode != 0 && gameMode != 2) {
                        screenState = 8;
                        return;
                    }
                    if (difficulty2 < 2) {
                        screenState = 53;
                        return;
                    }
                    screenState = 54;
                    return;
                }
                break;
            case 58:
                menuIndex2++;
                drawTitle();
                for (int i = 0; i < 2; i++) {
                    int textIndex = 196 + i;
                    int width = measureText(imageData[textIndex], 1);
                    if (i == menuIndex) {
                        boxesRight.setAnim(6);
                        boxesRight.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                        boxesRight.facingRight = true;
                        boxesRight.drawFrame((208 - width - 50) / 2, 84 + i * 19 - 9 - 6, false);
                        boxesRight.facingRight = false;
                        boxesRight.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                        boxesRight.drawFrame((208 + width + 50) / 2, 84 + i * 19 - 9 - 6, false);
                    }
                    drawText(imageData[textIndex], 1, 104, 84 + i * 19 - 9, 3);
                }
                drawSlots(19, 85);
                if ((keyState2 & ~keyMask & 0x200000) != 0) {
                    screenState = 5;
                    startTransitionWithMode(1, 1, 100, 10);
                    return;
                }
                if ((keyState2 & ~keyMask & 0x8203) != 0) {
                    menuIndex = (menuIndex + 1) % 2;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x401010) != 0) {
                    if (menuIndex == 0) {
                        screenState = 59;
                        return;
                    }
                    loadRecord(true, gameMode == 0 ? 2 : 3);
                    startTransitionWithMode(1, 1, 100, 10);
                    return;
                }
                break;
            case 59:
                drawTitle();
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                loopIndex = 128;
                graphics.fillRect(0, loopIndex, 208, 80);
                drawText(imageData[198], 1, 104, loopIndex + 17, 3);
                drawText(imageData[199], 1, 104, loopIndex + 34, 3);
                drawText(imageData[200], 1, 104, loopIndex + 51, 3);
                drawSlots(81, 80);
                if ((keyState2 & ~keyMask & 0x200000) != 0) {
                    screenState = 58;
                    return;
                }
                if ((keyState2 & ~keyMask & 0x400000) != 0) {
                    gamesPlayed = 0;
                    scores[1] = 0;
                    scores[0] = 0;
                    advanceStage(false, gameMode == 0 ? 2 : 3);
                    label = new String(imageData[1 + gameMode]).toUpperCase();
                    screenState = 7;
                    startTransitionWithMode(1, 1, 100, 10);
                    return;
                }
                break;
            case 65:
                graphics.setColor(0x000000);
                graphics.setClip(0, 0, 208, 208);
                graphics.fillRect(0, 0, 208, 208);
                for (int x = 0; x < 208; x += images[10].getWidth()) {
                    graphics.drawImage(images[10], x, 208 - images[10].getHeight(), 20);
                }
                loopIndex = 0;
                while (loopIndex < 10) {
                    currentColor = 12 + loopIndex * 20;
                    boxSets[loopIndex].drawFrame(currentColor, 208, false);
                    loopIndex++;
                }
                graphics.drawImage(images[9], (208 - images[9].getWidth()) / 2, 0, 20);
                graphics.fillRect(0, 188, 208, 20);
                timeoutAt += 1L;
                if (timeoutAt % 6L != 0L) {
                    drawText(imageData[211], 1, 104, 187, 17);
                }
                if ((keyState2 & ~keyMask) != 0) {
                    images[9] = null;
                    images[10] = null;
                    System.gc();
                    musicTrack = screenState;
                    direction = -1;
                    screenState = 5;
                    menuIndex = 0;
                    menuCursor = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }
}
