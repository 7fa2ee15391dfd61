import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean paused = false;

	public static boolean isActive = false;

	public static int[] dirMap = { 
		0, 2, 1, 3, 5, 4, 7, 6
		};

	public static InputStream dataStream;
	
	public static short glyphIndex[][];
	public static short fontMetrics[][];
	public static byte[][] imageData;
	public static byte[][] levelData;
	public static int spareCount;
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

	public static boolean gameOver = false;

	public long startTime = 0L;

	public static Object lock = null;

	public static boolean blinkOn2 = true;

	public static boolean active = true;

	public static int highlightColor = -1;

	public static int focusIndex2 = -1;

	public static int colorSet;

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


	public static AnimData defaultAnimator = new AnimData();

	public static AnimPlayer boxesRight = new AnimPlayer();


	public static AnimData cursorSprite = new AnimData();

	public static AnimPlayer boxesMain = new AnimPlayer();


	public static AnimData loaderBasic = new AnimData();

	public static AnimPlayer boxesBasic = new AnimPlayer();


	public static AnimData loaderOne = new AnimData();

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

	public static int gameMode2 = 0;

	public int lastLevel = -1;

	public static int gameMode = 0;

	public int maxHealth = 100;

	public int animCounter = 0;

	public int menuCursor = 0;

	public int cursorOffset = 0;

	public static int savedCursor = -1;

	public int idleTicks = 0;

	public static int fighterGap = 100;

	/**
	 * Holds one image's header, palette and pixels while it is decoded.
	 */
	public static byte[] audioBuffer = new byte[10240];

	public static int difficulty2 = 0;

	public static int charType = 3;

	public static int characterB = 1;

	public static boolean exitRequested = false;

	public static boolean debugMode = false;

	public int roundsToWin = 0;

	public int pointsThisRound = 0;

	public static int pageIndex = 0;

	public static int lastItem = -1;

	public static int prevChoice = -1;

	public static int countdown;

	public static int playerCount;

	public static int lastChoice = -1;

	public static int seed;

	public static int[] menuSelection = new int[2];

	public byte flags = 3;

	public static int attackPower = 0;

	public static int keyState = 0;

	public static int bonusCount = 0;

	public static int gridY = 0;

	public static int gridSize = 0;


	public static int menuIndex = 0;


	public static int lastRound = 0;

	public static byte musicTrack = 1;

	public static byte lastMode;

	public static boolean autoFight = false;

	public static int comboState = -1;

	public static int fontSize = 5;

	public static boolean isStarted = false;

	public static boolean gameStarted = false;

	public static boolean isFinished = false;

	public static boolean achieved[] = new boolean[9];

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

	public static byte digits[] = new byte[10];

	public static String[] bestTimeNames = new String[10];

	public static char[] bestTimeSeconds = new char[10];

	public static byte[] bestTimeRanks = new byte[10];

	public static int highScore = 0;

	public static int bonusTimer = 0;

	public static int entryCount = 0;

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

	public static byte[] animMap = {
			0, 1, 2, 3, 2, 4, 4, 5, 6
			};

	public static byte scriptMap[] = {
			0, 1, 2, 3, 2, 4, 4
			};

	public static byte[] kickSequence = {
			33, 31, 30, 32, 37, 29, 36, 34, 28
			};

	public static byte[] keyMap = {
			6, 11, 7, 9, 21, 8, 10
			};

	public static byte[] blockSequence = {
			12, 13, 14, 15, 22, 16, 17
			};

	public static byte[] jumpSequence = {
			9, 10, 7, 11, 12, 8, 13, 5, 6
			};

	public static byte[] crouchSequence = {
			9, 10, 11, 12, 13, 5, 6
			};

	public static byte cycleCounter = -1;

	public static byte[][] levelTable = {{
			0, 0
	},{
			0, 1
	},{
			0, 2
	},{
			3, 0
	},{
			3, 1
	},{
			1, 0
	},{
			1, 1
	},{
			2, 0
	},{
			2, 1
	}
	};

	public static int[][] skyColors = {{
			7713495, 15576947, 10067830, 11212289
	},{
			13532116, 13751765, 15028283
	},{
			4737096, 4210520, 8851969
	},{
			9316379, 2572943, 7869447
	}
	};

	public static int[][] groundColors = {{
			16777215, 16777215, 16777215, 16755802
	},{
			16777215, 16777215, 16356161
	},{
			16777215, 16753490, 15488834
	},{
			16777215, 16777215, 16755802
	}
	};

	/**
	 * Rows are indexed by difficulty2 and columns by gameMode; the cell becomes
	 * fighters[1].skillLevel when a slot is loaded.
	 */
	public static int[][] difficultyTable = {{
			8, 4, 4, 0, 4, 5, 0, 10, 15, 18
	},{
			42, 3, 4, 0, 6, 7, 0, 8, 11, 4
	},{
			60, 3, 4, 0, 7, 8, 0, 8, 8, 10
	},{
			80, 1, 2, 0, 3, 3, 0, 3, 4, 4
	}
	};

	public static byte frameGroups[][] = {{
			0, 1, 2, 3, 4
	},{
			0, 5
	},{
			0, 6, 7
	},{
			8, 9
	}
	};

	public static short[] roundTimes = {
			30, 45, 60, 99, 0
			};

	public static byte[] hitSounds = {
			26, 42, 52
			};

	public static long lastTick = 0L;

	public static int counter = 0;

	public int cameraX;

	public int cameraY;

	public boolean cameraFollow = true;

	/**
	 * Boxes live in a pool of 14 slots held in these parallel arrays. A flag value of 0 means the
	 * slot is free. Bits: 1 uses the owner's animation data, 2 moves, 4 is solid, 8 is gravity,
	 * 0x10 is half gravity, 0x20 bounces, 0x40 is a boomerang, 0x80 means it is returning, 0x100
	 * carries the target, 0x200 lifts the target, and 0x400 keeps the box between the fighters.
	 */
	public static int[] boxX = new int[14];
	public static int[] boxY = new int[14];
	public static int[] particleVx = new int[14];
	public static int[] particleVy = new int[14];
	public static int[] boxFlags = new int[14];
	public static int[] frameOnHit = new int[14];

	/**
	 * spawnBox and updateBoxes index this array by slot, so it must hold 14 players before any box
	 * is spawned.
	 */
	public static AnimPlayer[] boxSets;
	public static Actor[] enemies = new Actor[14];
	public static Actor[] enemySlots = new Actor[14];

	public static int enemyCount;
	public static int bestTime2;

	public static int keyState2;

	public static int keysPrevious;

	public static int keyMask;

	public static int cameraX2 = 0;

	public static int scrollY = 0;

	public static int backgroundX = 0;

	public static int backgroundY = -24;

	public static ByteArrayInputStream cachedPak = null;

	public static String currentPak;

	public static int entryCount2;

	/**
	 * At most 50 pak entries are supported.
	 */
	public static int[] entryOffsets = new int[50];

	public static int headerSize;

	public static int[] entrySizes = new int[50];

	public static boolean soundReady = false;

	public static boolean soundStarted = false;

	public static int gravity = 66;

	public static boolean pauseRequested = false;

	public static boolean blinkOn = false;

	public static int groundLevel = 66;

	public static byte[] buffer = new byte[1024];

	public static byte lineBuffer[] = new byte[1024];

	public static int bufferLength;

	public static long frameCounter3;

	public static boolean demoMode;

	public static int scrollDir;

	public static int pageCount;

	public static boolean menuOpen;

	public static int lastInput;

	private boolean initialized = true;

	public static byte[] currentText;

	public byte cleanupIndex;

	public int loopIndex;

	public int currentColor;

	public int bottomColor;

	public int comboTimer;

	public int focusIndex;

	public static byte screenState = 0;
	public static byte direction = 1;

	public static boolean needsRedraw = false;

	public static Random random = null;

	public static int lastStep = 0;

	public static long lastStepTime;

	public static int pulseCounter = 0;

	public static byte[] keyBuffer = new byte[33];

	public static boolean rumbleOn;

	public static byte levelData2[] = new byte[207];

	public static byte[] buf = new byte[6];

	public static byte[] checksumBytes = new byte[5];

	public static Object musicLock = null;

	public boolean dirty;

	/**
	 * Starts a screen shake. Speed 0 shakes for 800 ms at up to 4 px, anything else for 1000 ms at
	 * up to 6 px. paintScene shakes while currentTime < lastTick.
	 */
	public static final void setFrameDelay(int speed) {
		int delay;
		int frames;
		if (speed == 0)
		{
			delay = 800;
			frames = 4;
		}
		else
		{
			delay = 1000;
			frames = 6;
		}
		lastTick = currentTime + delay;
		counter = frames;
	}

	public final void paintScene() {
		// The scrolling background is drawn only when lastChoice is -1 and autoFight is off or
		// gameMode2 is neither 0 nor 6. Otherwise flat colour bands are drawn.
		if (lastChoice == -1 && (!autoFight || gameMode2 != 0 && gameMode2 != 6)) {
			if (screenState != 2 && screenState != 3 && screenState != 50 && screenState != 64 && cameraFollow) {
				if (fighters[0].posX < backgroundX) {
					// A fighter left of the view snaps the camera straight to him. The 40 px bands
					// inside each edge only ease it.
					backgroundX -= backgroundX - fighters[0].posX;
				} else if (fighters[0].posX < backgroundX + 40) {
					// Ease the camera toward centring both fighters, at most 2 px per frame. For
					// example, with fighters at 50 and 150 and backgroundX 20, (200 - 208) / 2 -
					// 20 = -24, which is clamped to -2, so backgroundX becomes 18.
					loopIndex = (fighters[0].posX + fighters[1].posX - 208) / 2 - backgroundX;
					if (loopIndex < -2)
						loopIndex = -2;
					else if (loopIndex > 2)
						loopIndex = 2;
					backgroundX += loopIndex;
				} else if (fighters[0].posX > backgroundX + 208) {
					backgroundX += fighters[0].posX - (backgroundX + 208);
				} else if (fighters[0].posX > backgroundX + 208 - 40) {
					loopIndex = (fighters[0].posX + fighters[1].posX - 208) / 2 - backgroundX;
					if (loopIndex < -2)
						loopIndex = -2;
					else if (loopIndex > 2)
						loopIndex = 2;
					backgroundX += loopIndex;
				}
				// Fighter 1 is handled after fighter 0, so when the two fighters pull opposite
				// ways his snap or ease wins before the final clamp.
				if (fighters[1].posX < backgroundX) {
					backgroundX -= backgroundX - fighters[1].posX;
				} else if (fighters[1].posX < backgroundX + 40) {
					loopIndex = (fighters[1].posX + fighters[0].posX - 208) / 2 - backgroundX;
					if (loopIndex < -2)
						loopIndex = -2;
					else if (loopIndex > 2)
						loopIndex = 2;
					backgroundX += loopIndex;
				} else if (fighters[1].posX > backgroundX + 208) {
					backgroundX += fighters[1].posX - (backgroundX + 208);
				} else if (fighters[1].posX > backgroundX + 208 - 40) {
					loopIndex = (fighters[1].posX + fighters[0].posX - 208) / 2 - backgroundX;
					if (loopIndex < -2)
						loopIndex = -2;
					else if (loopIndex > 2)
						loopIndex = 2;
					backgroundX += loopIndex;
				}
				// Keep the 208 px wide view within horizontal offsets 0..110.
				if (backgroundX > 110)
					backgroundX = 110;
				else if (backgroundX < 0)
					backgroundX = 0;
				// Vertical follow uses half the fighters' mean height minus 84. The -30 floor is
				// applied before the -24 shift, so backgroundY never goes below -54. For example,
				// both fighters at posY 120 give 60 - 84 = -24, then -48.
				backgroundY = (fighters[0].posY + fighters[1].posY) / 4 - (40 + 44);
				if (backgroundY < -30)
					backgroundY = -30;
				backgroundY += -24;
				// cameraX/cameraY keep the unshaken position. Only backgroundX/Y get the random
				// jitter of up to counter pixels.
				cameraX = backgroundX;
				cameraY = backgroundY;
				// Screen shake while the shake timer runs
				if (currentTime < lastTick) {
					backgroundX = cameraX + randomRange(-counter, counter);
					backgroundY = cameraY + randomRange(-counter, counter);
				}
				// Shake can push X past the 0..110 range, so X is clamped again. Y is left as
				// shaken.
				if (backgroundX > 110)
					backgroundX = 110;
				else if (backgroundX < 0) {
					backgroundX = 0;
				}
			}
			cameraX2 = backgroundX;
			scrollY = backgroundY - 0;
			// The play area is rows 29..196. The HUD owns rows 0..28 above it and 197..207 below
			// it.
			graphics.setClip(0, 29, 208, 168);
			if (highlightColor < 0) {
				graphics.drawImage(backgroundImage, 0 - backgroundX, 0 - backgroundY, 20);
				// If the image top sits below the clip top, fill the gap with the sky colour. For
				// example, backgroundY -54 fills rows 29..53.
				loopIndex = 0 - backgroundY - 29;
				if (loopIndex > 0) {
					// The rows of skyColors and groundColors differ in length (4, 3, 3, 3), so
					// colorIndex must stay below the length of row colorSet.
					currentColor = skyColors[colorSet][colorIndex];
					graphics.setColor(currentColor);
					graphics.fillRect(0, 29, 208, loopIndex);
				}
				// Rows from the image bottom down to 197 get the ground colour. Nothing is drawn
				// when the image reaches 197.
				loopIndex = 0 - backgroundY + backgroundImage.getHeight();
				currentColor = 197 - loopIndex;
				if (currentColor > 0) {
					bottomColor = groundColors[colorSet][colorIndex];
					graphics.setColor(bottomColor);
					graphics.fillRect(0, loopIndex, 208, currentColor);
				}
			} else {
				graphics.setColor(highlightColor);
				graphics.fillRect(0, 29, 208, 168);
			}
		} else {
			graphics.setClip(0, 29, 208, 168);
			int i = 0;
			if (lastChoice != -1) {
				// A pending lastChoice forces both band groups to repaint. Bit 1 covers rows
				// 29..93 and bit 2 covers rows 94..196.
				redrawFlags = 3;
			}
			if ((redrawFlags & 1) != 0) {
				graphics.setColor(1048638);
				graphics.fillRect(0, 29, 208, 31);
			}
			if ((redrawFlags & 1) != 0) {
				graphics.setColor(2228354);
				graphics.fillRect(0, 60, 208, 25);
			}
			if ((redrawFlags & 1) != 0) {
				graphics.setColor(3342533);
				graphics.fillRect(0, 85, 208, 9);
			}
			if ((redrawFlags & 2) != 0) {
				graphics.setColor(3342533);
				graphics.fillRect(0, 94, 208, 17);
			}
			if ((redrawFlags & 2) != 0) {
				graphics.setColor(4325631);
				graphics.fillRect(0, 111, 208, 86);
			}
			// Bands repaint only on frames that set redrawFlags.
			redrawFlags = 0;
		}
	}
	/**
	 * Draws only the HUD parts whose dirtyFlags bits are set. Bit 0x80 redraws the strip frames
	 * and portraits, 0x100 the score, 1/2 and 4/8 the health and power bars, 0x10/0x20 the block
	 * marks, 0x40 the centre number, and 0x200..0x1000 the message.
	 */
	public final void paintHud() {
		if (lastItem != -1) {
			// Only item 9 copies fighter 0's facing. Every other item is drawn facing right.
			if (lastItem == 9)
				boxesLeft.facingRight = fighters[0].facingRight;
			else {
				boxesLeft.facingRight = true;
			}
			if (autoFight) {
				if (comboState == 0 && gameStarted)
					boxesLeft.setAnim(8);
				boxesLeft.drawFrame(208 / 2, 41 + 65, 
						false);
			} else {
				boxesLeft.drawFrame(208 / 2, 41 + 43, 
						false);
			}
			onInput(0, 0, 1, false, null);
			// prevChoice counts frames down and hides the item when it reaches 0. At -1 the item
			// stays shown.
			if (prevChoice != -1) {
				prevChoice--;
				if (prevChoice == 0) {
					lastItem = -1;
				}
			}
		}
		// The message must be re-flagged every frame because dirtyFlags is cleared at the end.
		// Slot 3 maps to 0x1000, slot 2 to 0x800, slot 0 to 0x200, and any other slot to 0x400.
		// When the timer runs out the text is dropped.
		if (messageTimer >= 0 && (screenState == 30 || screenState == 38 || screenState == 41)) {
			messageTimer--;
			if (messageTimer > 0) {
				if (messageSlot == 3)
					dirtyFlags |= 4096;
				else if (messageSlot == 2)
					dirtyFlags |= 2048;
				else
					dirtyFlags |= messageSlot == 0 ? 512 : 1024;
			} else {
				message = null;
			}
		}
		if ((dirtyFlags & 0x80) != 0) {
			graphics.setColor(0);
			graphics.setClip(0, 0, 208, 29);
			graphics.fillRect(0, 0, 208, 29);
			graphics.setColor(16777215);
			graphics.drawRect(25, 17, 48 + 1, 8);
			if (!bonusRound) {
				graphics.drawRect(133, 17, 48 + 1, 8);
				if (gameMode2 != 5) {
					drawText(imageData[36 + actorState[1]], 1, 177, 15, 40);
				} else {
					drawText(imageData[74], 1, 208 / 2, -1, 17);
				}
			} else {
				drawText(imageData[62], 1, 208 - 4, 4, 24);
			}
		}
		if ((dirtyFlags & 0x100) != 0 && gameMode2 != 5) {
			graphics.setClip(0, 0, 208, 29);
			graphics.setColor(0);
			graphics.fillRect(27, 0, 50 - 2, 7 + 8 + 1);
			String padding = "";
			int score = scores[0];
			if (gameMode2 == 2)
				score = gamesPlayed;
			// Left-pad the score with zeros to six digits. 42 becomes "000042" and 0 becomes
			// "000000". Values of 100000 and above get no padding.
			loopIndex = 100000;
			while (loopIndex > 1) {
				if (score >= loopIndex)
					break;
				padding = padding + "0";
				loopIndex /= 10;
			}
			padding += score;
			drawString(padding, 1, 29, 16, 36);
		}
		if ((dirtyFlags & 1) != 0) {
			graphics.setClip(0, 0, 208, 29);
			graphics.setColor(0);
			graphics.fillRect(27, 17 + 2, 48 - 2, 7 - 2);
			// The bar is 46 px wide for health 0..100. A living fighter always shows at least 3
			// px, so health 5 (230 / 100 = 2) draws 3.
			loopIndex = (48 - 2) * fighters[0].health / 100;
			if (loopIndex < 3 && fighters[0].health > 0)
				loopIndex = 3;
			if (loopIndex > 0) {
				graphics.setColor(0xff0000);
				graphics.fillRect(27, 17 + 2, loopIndex, 7 - 2);
				graphics.setColor(10362398);
				graphics.drawLine(27, 17 + 2, 27 + (loopIndex - 1), 17 + 2);
				graphics.drawLine(27, 17 + 6, 27 + (loopIndex - 1), 17 + 6);
				graphics.setColor(16731706);
				graphics.drawLine(27, 17 + 4, 27 + (loopIndex - 1), 17 + 4);
			}
		}
		if ((dirtyFlags & 2) != 0 && !bonusRound) {
			graphics.setClip(0, 0, 208, 29);
			graphics.setColor(0);
			graphics.fillRect(135, 17 + 2, 48 - 2, 7 - 2);
			loopIndex = (48 - 2) * fighters[1].health / 100;
			if (loopIndex < 3 && fighters[1].health > 0)
				loopIndex = 3;
			if (loopIndex > 0) {
				graphics.setColor(0xff0000);
				// The right bar is anchored at its right end (x 180) and grows leftward.
				graphics.fillRect(135 + (48 - 2 - loopIndex), 17 + 2, loopIndex, 7 - 2);
				graphics.setColor(10362398);
				graphics.drawLine(135 + (48 - 2 - loopIndex), 17 + 2, 180, 17 + 2);
				graphics.drawLine(135 + (48 - 2 - loopIndex), 17 + 6, 180, 17 + 6);
				graphics.setColor(16731706);
				graphics.drawLine(135 + (48 - 2 - loopIndex), 17 + 4, 180, 17 + 4);
			}
		}
		if ((dirtyFlags & 0x80) != 0) {
			// boxesExtra is shared by every HUD sprite, so palette and animation are set again
			// before each draw.
			boxesExtra.palette = actorOffset[0];
			boxesExtra.setAnim(5);
			boxesExtra.offsetFrame(actorState[0]);
			boxesExtra.drawFrame(89, 0, false);
			if (!bonusRound) {
				boxesExtra.facingRight = false;
				boxesExtra.palette = actorOffset[1];
				boxesExtra.setAnim(5);
				boxesExtra.offsetFrame(actorState[1]);
				// Facing is flipped for the right portrait and then restored to true, the state
				// the other HUD draws expect.
				boxesExtra.drawFrame(89 + 30, 0, false);
				boxesExtra.facingRight = true;
			}
		}
		if ((dirtyFlags & 0x40) != 0 && gameMode2 != 5) {
			graphics.setClip(0, 0, 208, 29);
			graphics.setColor(0);
			graphics.fillRect(89, 9, 29, 18);
			if (charType == 4 && !bonusRound)
				drawString("\247", 2, 208 / 2, 29, 33);
			else {
				// A negative pageIndex shows as 0.
				drawString("" + (pageIndex < 0 ? 0 : pageIndex), 2, 208 / 2, 29, 33);
			}
		}
		if ((dirtyFlags & 0x80) != 0) {
			graphics.setColor(0);
			graphics.setClip(0, 197, 208, 11);
			graphics.fillRect(0, 197, 208, 11);
			graphics.setColor(16777215);
			graphics.drawRect(38, 199, 38 + 1, 6);
			if (!bonusRound) {
				graphics.drawRect(130, 199, 38 + 1, 6);
			}
		}
		if ((dirtyFlags & 4) != 0) {
			graphics.setClip(0, 197, 208, 11);
			graphics.setColor(0);
			graphics.fillRect(40, 201, 38 - 2, 6 - 3);
			if (fighters[0].power < 25) {
				currentColor = 5795464;
			} else if (fighters[0].power < 50) {
				currentColor = 255;
			} else if (fighters[0].power < 100) {
				currentColor = 0xff00ff;
			} else {
				currentColor = 0xff0000;
			}
			graphics.setColor(currentColor);
			// The power bar is 36 px wide for power 0..100. Its colour steps at 25, 50 and 100.
			loopIndex = (38 - 2) * fighters[0].power / 100;
			graphics.fillRect(40, 201, loopIndex, 6 - 3);
		}
		if ((dirtyFlags & 8) != 0 && !bonusRound) {
			graphics.setClip(0, 197, 208, 11);
			graphics.setColor(0);
			graphics.fillRect(208 - 36 - 40, 201, 38 - 2, 6 - 3);
			if (fighters[1].power < 25) {
				currentColor = 5795464;
			} else if (fighters[1].power < 50) {
				currentColor = 255;
			} else if (fighters[1].power < 100) {
				currentColor = 0xff00ff;
			} else {
				currentColor = 0xff0000;
			}
			graphics.setColor(currentColor);
			loopIndex = (38 - 2) * fighters[1].power / 100;
			// The right power bar ends at x 167 (132 + 36 - 1) and grows leftward.
			graphics.fillRect(132 + (36 - loopIndex), 201, loopIndex, 6 - 3);
		}
		if ((dirtyFlags & 0x80) != 0) {
			boxesExtra.palette = 0;
			boxesExtra.setAnim(4);
			boxesExtra.drawFrame(104, 208, false);
		}
		if (screenState != 45 && screenState != 2 && screenState != 3 && screenState != 50 && screenState != 64) {
			if ((dirtyFlags & 0x10) != 0 && !autoFight && !demoMode) {
				graphics.setClip(0, 197, 208, 11);
				boxesExtra.palette = 0;
				boxesExtra.setAnim(3);
				for (loopIndex = 0; loopIndex < blockCounts[0]; loopIndex++)
					boxesExtra.drawFrame(0 + loopIndex * 6, 208, false);
			}
			if ((dirtyFlags & 0x20) != 0 && !bonusRound && !autoFight && !demoMode) {
				graphics.setClip(0, 197, 208, 11);
				boxesExtra.palette = 0;
				boxesExtra.setAnim(3);
				// Right-side block marks step 6 px leftward from the screen edge, mirrored. Facing
				// is restored afterward.
				boxesExtra.facingRight = false;
				for (loopIndex = 0; loopIndex < blockCounts[1]; loopIndex++)
					boxesExtra.drawFrame(208 - loopIndex * 6, 208, false);
				boxesExtra.facingRight = true;
			}
		}
		if ((dirtyFlags & 0x200) != 0) {
			if (actorState[0] != 0 && actorState[1] != 0) {
				graphics.setClip(0, 0, 208, 208);
				// Graphics anchors: 20 is TOP|LEFT, 17 is TOP|HCENTER and 24 is TOP|RIGHT.
				drawString(message, 0, 10, 29 + 17, 20);
			} else {
				graphics.setClip(0, 0, 208, 208);
				drawString(message, 0, 208 / 2, 29 + 17, 17);
			}
		}
		if ((dirtyFlags & 0x400) != 0 && !bonusRound) {
			graphics.setClip(0, 0, 208, 208);
			drawString(message, 0, 208 - 10, 29 + 17, 24);
		}
		if ((dirtyFlags & 0x800) != 0) {
			graphics.setClip(0, 0, 208, 208);
			drawString(message, 0, 208 / 2, 29 + 17, 17);
		}
		if ((dirtyFlags & 0x1000) != 0) {
			graphics.setClip(0, 0, 208, 208);
			drawString(message, 1, 208 - 10, 29 + 3, 24);
		}
		if (flashing && autoFight)
			drawSlots(gameMode2 == 6 ? 83 : 86, 84);
		// Every bit is consumed here, so callers must set bits again on each frame they want
		// redrawn.
		dirtyFlags = 0;
	}


    public static final void showMessage(int fighter, int textId) {
        // Messages appear only in game states 30, 38 and 41, and never in attract mode.
        if (!autoFight && (screenState == 30 || screenState == 38 || screenState == 41)) {
            if (textId == 68) {
                message = new StringBuffer().append(new String(imageData[textId])).append(" ").append(fighters[fighter].hitPercent).append(" %")
                        .toString();
            } else if (textId == 67) {
                message = new StringBuffer().append(fighters[fighter].hitCount).append(" ").append(new String(imageData[textId])).toString();
            } else if (textId != 70 && textId != 69 && textId != 71 && textId != 72) {
                message = new String(imageData[textId]);
            } else {
                message = new StringBuffer().append(damageTotal).append(" ").append(new String(imageData[textId])).toString();
            }
            messageSlot = fighter;
            messageTimer = 10;
            if (textId == 68) {
                // The hit-percentage message always goes to slot 3 rather than to the fighter's
                // slot.
                messageSlot = 3;
            }
            System.out.println(message);
            return;
        }
    }

    public final void drawSelectScreen() {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(2302838);
        graphics.fillRect(0, 16, 208, 54);
        graphics.fillRect(0, 114, 208, 54);
        graphics.setColor(8816262);
        graphics.drawString(new String(imageData[82]), 104, 178, 17);
        graphics.setColor(8816262);
        graphics.fillRect(79, 201, 50, 2);
        if (animCounter > 0) {
            graphics.setColor(16777215);
            // The fill is multiplied before dividing so small steps still show. A animCounter of 5
            // draws 250 / 11 = 22 pixels.
            graphics.fillRect(79, 201, 50 * animCounter / 11, 2);
        }
        boxesRight.setAnim(14);
        boxesRight.drawFrame(104, 98, false);
        boxesRight.setAnim(15);
        loopIndex = actorState[0];
        boxesRight.offsetFrame(loopIndex);
        // Palettes above 1 are shown as palette 1 on this screen.
        boxesRight.palette = actorOffset[0] > 1 ? 1 : actorOffset[0];
        boxesRight.drawFrame(0, -6, false);
        currentText = imageData[36 + loopIndex];
        drawString(new String(currentText).toUpperCase(), 0, 10, 72, 6);
        boxesRight.setAnim(16);
        currentColor = actorState[1];
        boxesRight.offsetFrame(currentColor);
        if (!autoFight && (gameMode != 1 || !gameStarted)) {
            boxesRight.palette = actorOffset[1] > 1 ? 1 : actorOffset[1];
        } else {
            boxesRight.palette = baseKey;
        }
        boxesRight.drawFrame(208, 199, false);
        currentText = imageData[36 + currentColor];
        drawString(new String(currentText).toUpperCase(), 0, 196, 170, 10);
        currentText = imageData[43 + lastSelected[0]];
        wrapText(currentText, 1, 110, 52);
        drawTextAligned(buffer, bufferLength, 1, 135, 42, 3);
        currentText = imageData[43 + lastSelected[1]];
        wrapText(currentText, 1, 110, 52);
        drawTextAligned(buffer, bufferLength, 1, 57, 140, 3);
        currentText = null;
        System.gc();
    }

    public final void drawLoading(int progress) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        drawLoadingBar(progress);
    }

    public final void drawLoadingBar(int progress) {
        graphics.setColor(8816262);
        graphics.fillRect(79, 201, 50, 2);
        if (progress > 0) {
            graphics.setColor(16777215);
            // progress is a percentage of the 50-pixel bar, so 60 draws 30 pixels.
            graphics.fillRect(79, 201, 50 * progress / 100, 2);
        }
        graphics.setColor(8816262);
        graphics.drawString(new String(imageData[82]), 104, 176, 17);
        System.gc();
    }

    public static final int spawnBox(Actor owner, int x, int y, int vx, int vy, int anim, int endAnim, int flags) {
        // Take a free slot, else overwrite one that is not solid (flag 4)
        int slot;
        // Prefer an empty slot. When all 14 are in use, reuse the first slot that is not solid
        // (bit 4). Returns -1 only when every slot is solid.
        for (slot = 0; slot < 14 && boxFlags[slot] != 0; slot++) {}
        if (slot >= 14) {
            for (slot = 0; slot < 14 && (boxFlags[slot] & 4) != 0; slot++) {}
            if (slot >= 14) {
                return -1;
            }
        }
        boxX[slot] = x;
        boxY[slot] = y;
        particleVx[slot] = vx;
        particleVy[slot] = vy;
        boxFlags[slot] = flags;
        enemies[slot] = owner;
        frameOnHit[slot] = endAnim;
        if ((boxFlags[slot] & 1) != 0) {
            boxSets[slot].data = owner.sprite.data;
            boxSets[slot].palette = owner.sprite.palette;
        } else {
            boxSets[slot].data = cursorSprite;
        }
        if (owner != null) {
            boxSets[slot].facingRight = owner.sprite.facingRight;
            // The velocity is mirrored when the owner faces left, so callers give the rightward
            // speed.
            if (!owner.facingRight) {
                particleVx[slot] *= -1;
            }
        }
        boxSets[slot].setAnim(anim);
        boxSets[slot].looping = false;
        return slot;
    }

    public final void updateBoxes() {
        boxLoop: for (int i = 0; i < 14; i++) {
            if (boxFlags[i] != 0) {
                // In these game states boxes are neither moved nor drawn.
                if (screenState != 2 && screenState != 3 && screenState != 50 && screenState != 64) {
                    // Bit 2 moves a box only while fighters[0].hitStun is negative.
                    if ((boxFlags[i] & 2) != 0 && fighters[0].hitStun < 0) {
                        boxX[i] += particleVx[i];
                        boxY[i] += particleVy[i];
                    } else if ((boxFlags[i] & 0x400) != 0) {
                        // Keep the box between the two fighters
                        loopIndex = fighterGap / 2;
                        // The box sits half of fighterGap to the right of the leftmost
                        // fighter. With x values 40 and 140 and a distance of 100, it sits at 90.
                        loopIndex += fighters[0].posX > fighters[1].posX ? fighters[1].posX : fighters[0].posX;
                        boxX[i] = loopIndex;
                        boxY[i] = 173;
                    } else if ((boxFlags[i] & 0x100) != 0) {
                        boxX[i] += particleVx[i];
                        boxY[i] += particleVy[i];
                        enemySlots[i].posX += particleVx[i];
                        enemySlots[i].posY += particleVy[i];
                        // The carried target stops within 30 pixels of either screen edge, and it
                        // stops rising above y 68.
                        if (enemySlots[i].posX <= cameraX2 + 30 || enemySlots[i].posX >= cameraX2 + 208 - 30) {
                            particleVx[i] = 0;
                        }
                        if (enemySlots[i].posY < 68) {
                            particleVy[i] = 0;
                        }
                        // The carry ends when time runs out outside charType 4, when the target
                        // has no health left, or when carryTime reaches the owner's limits[3]. A
                        // knockout during the carry is worth 3000 points in both score tables.
                        if (charType != 4 && pageIndex <= 0 || enemySlots[i].health <= 0 || enemySlots[i].carryTime >= enemies[i].texts[3]) {
                            boxFlags[i] = 0;
                            enemySlots[i].setAction(enemySlots[i].actionIds[5]);
                            enemies[i].setAction(enemies[i].actionIds[1]);
                            if (enemySlots[i].health <= 0) {
                                comboCounts[enemies[i].playerIndex] += 3000;
                                scores[enemies[i].playerIndex] += 3000;
                                dirtyFlags |= 0x100;
                            }
                        }
                    } else if ((boxFlags[i] & 0x200) != 0) {
                        // Unlike 0x100, only the target moves here and the box stays in place.
                        enemySlots[i].posX += particleVx[i];
                        enemySlots[i].posY += particleVy[i];
                        if (enemySlots[i].posY < 108) {
                            particleVy[i] = 0;
                        }
                        if (charType != 4 && pageIndex <= 0 || enemySlots[i].health <= 0 || enemySlots[i].carryTime >= enemies[i].texts[3]) {
                            boxFlags[i] = 0;
                            enemySlots[i].setAction(enemySlots[i].actionIds[5]);
                            enemies[i].setAction(enemies[i].actionIds[1]);
                            if (enemySlots[i].health <= 0) {
                                comboCounts[enemies[i].playerIndex] += 3000;
                                scores[enemies[i].playerIndex] += 3000;
                                dirtyFlags |= 0x100;
                            }
                        }
                    }
                    // && binds tighter than ||, so bit 8 adds gravity every frame and bit 0x10
                    // only on even frames, which gives half the pull.
                    if ((boxFlags[i] & 8) != 0 || (boxFlags[i] & 0x10) != 0 && (frameCounter & 1) == 0) {
                        particleVy[i]++;
                    }
                    if ((boxFlags[i] & 0x20) != 0 && boxY[i] > 168) {
                        boxY[i] = 168;
                        // A bounce on the floor at 168 reverses vertical speed and keeps three
                        // quarters of it. Integer division truncates toward zero, so 8 becomes -24
                        // and then -6.
                        particleVy[i] *= -3;
                        particleVy[i] /= 4;
                    }
                    // Leaving the left edge turns an outgoing boomerang (0x40 without 0x80) back
                    // once. Any other box is removed and counts as a miss. Leaving the right edge
                    // removes the box without counting a miss.
                    if (boxX[i] < cameraX2) {
                        if ((boxFlags[i] & 0x40) != 0 && (boxFlags[i] & 0x80) == 0) {
                            boxSets[i].setAnim(frameOnHit[i]);
                            particleVx[i] *= -1;
                            boxFlags[i] |= 0x80;
                            enemies[i].boxState = 1;
                        } else {
                            boxFlags[i] = 0;
                            menuIndex3++;
                        }
                    } else if (boxX[i] > cameraX2 + 208) {
                        if ((boxFlags[i] & 0x40) != 0 && (boxFlags[i] & 0x80) == 0) {
                            boxSets[i].setAnim(frameOnHit[i]);
                            particleVx[i] *= -1;
                            boxFlags[i] |= 0x80;
                            enemies[i].boxState = 1;
                        } else {
                            boxFlags[i] = 0;
                        }
                    } else if (boxY[i] < 0) {
                        boxFlags[i] = 0;
                    } else if (boxY[i] > 173) {
                        boxFlags[i] = 0;
                    } else {
                        boxSets[i].drawFrame(boxX[i], boxY[i], true);
                        if ((boxFlags[i] & 4) != 0) {
                            int other = i + 1;
                            while (true) {
                                if (other >= 14) {
                                    continue boxLoop;
                                }
                                // Only later slots are tested, so each pair of solid boxes is
                                // checked once per frame. The velocity product must be zero or
                                // negative, so two boxes flying the same way never collide.
                                if ((boxFlags[other] & 4) != 0 && particleVx[i] * particleVx[other] <= 0 && checkOverlap(boxSets[i], boxSets[other]) != -1) {
                                    break;
                                }
                                other++;
                            }
                            if ((boxFlags[i] & 0x40) != 0) {
                                boxSets[i].setAnim(frameOnHit[i]);
                                particleVx[i] *= -1;
                                boxFlags[i] |= 0x80;
                                enemies[i].boxState = 1;
                            } else {
                                boxFlags[i] &= ~4;
                                boxSets[i].setAnim(frameOnHit[i]);
                                particleVx[i] = 0;
                                particleVy[i] = 0;
                            }
                            if ((boxFlags[other] & 0x40) != 0) {
                                boxSets[other].setAnim(frameOnHit[other]);
                                particleVx[other] *= -1;
                                boxFlags[other] |= 0x80;
                                enemies[other].boxState = 1;
                                continue;
                            }
                            boxFlags[other] &= ~4;
                            boxSets[other].setAnim(frameOnHit[other]);
                            particleVx[other] = 0;
                            particleVy[other] = 0;
                            continue;
                        }
                        // Boxes that are not solid disappear once their non-looping animation
                        // ends.
                        if (boxSets[i].finished) {
                            boxFlags[i] = 0;
                        }
                    }
                } else if (musicTrack != 31 && musicTrack != 32) {}
            }
        }
    }

    public final void clearBoxes() {
        loopIndex = 0;
        while (loopIndex < 14) {
            boxFlags[loopIndex] = 0;
            loopIndex++;
        }
    }

    /**
     * Hit areas are rectangles given by centre and half size. The inequalities are strict, so
     * rectangles that only touch do not overlap. Returns the power of the first overlapping pair,
     * or -1 when none overlap. This overwrites the fields loopIndex, currentColor, bottomColor and comboTimer, so
     * callers must not keep loop state in them.
     */
    public final int checkOverlap(AnimPlayer attacker, AnimPlayer target) {
        loopIndex = 0;
        while (loopIndex < attacker.polyCount) {
            currentColor = 0;
            while (currentColor < target.rectCount) {
                bottomColor = attacker.polyCenterX[loopIndex] - target.rectCenterX[currentColor];
                if (bottomColor < 0) {
                    bottomColor *= -1;
                }
                comboTimer = attacker.polyCenterY[loopIndex] - target.rectCenterY[currentColor];
                if (comboTimer < 0) {
                    comboTimer *= -1;
                }
                if (bottomColor < attacker.polyHalfW[loopIndex] + target.rectHalfW[currentColor] && comboTimer < attacker.polyHalfH[loopIndex] + target.rectHalfH[currentColor]) {
                    return attacker.polyStyle[loopIndex];
                }
                currentColor++;
            }
            loopIndex++;
        }
        return -1;
    }

    /**
     * Stops at the first solid box the attack overlaps, so the result is only ever 0 or 1.
     */
    public final int deflectBoxes(AnimPlayer player) {
        int count = 0;
        int i = 0;
        while (i < 14) {
            if (boxFlags[i] == 0 || (boxFlags[i] & 4) == 0 || checkOverlap(player, boxSets[i]) == -1) {
                i++;
                continue;
            }
            count++;
            boxFlags[i] &= ~4;
            boxSets[i].setAnim(frameOnHit[i]);
            particleVx[i] = 0;
            particleVy[i] = 0;
            startTransitionWithMode(4, 1, 100, 10);
            break;
        }
        return count;
    }

    public final int deflectBoxesFront(AnimPlayer player) {
        int count = 0;
        int i = 0;
        while (i < 14) {
            if (boxFlags[i] == 0 || (boxFlags[i] & 4) == 0 || checkOverlap(player, boxSets[i]) == -1) {
                i++;
                continue;
            }
            int heightDiff;
            // A box hit at or below its own body top while still on animation 0 switches to
            // animation 1 and is not stopped. It does not count as a deflection.
            if ((heightDiff = boxSets[i].rectCenterY[0] - player.polyCenterY[0]) <= 0 && boxSets[i].animIndex == 0) {
                boxSets[i].setAnim(1);
                frameOnHit[i] = 4;
            } else {
                count++;
                boxFlags[i] &= ~4;
                boxSets[i].setAnim(frameOnHit[i]);
                particleVx[i] = 0;
                particleVy[i] = 0;
                startTransitionWithMode(4, 1, 100, 10);
            }
            break;
        }
        return count;
    }

    public final void checkBoxHits(Actor actor) {
        actor.boxIncoming = 0;
        for (int i = 0; i < 14; i++) {
            if ((boxFlags[i] & 4) != 0) {
                if (enemies[i] != actor) {
                    actor.boxIncoming = 1;
                    // boxIncoming is set for any solid box from another owner, even one beyond the
                    // 164-pixel range.
                    if (Math.abs(boxX[i] - actor.posX) < 164) {
                        if ((boxFlags[i] & 0x40) != 0) {
                            loopIndex = actor.checkHit(boxSets[i], true, false);
                        } else {
                            loopIndex = actor.checkHit(boxSets[i], true, true);
                        }
                        if (loopIndex > 0) {
                            actor.stateFlags |= 0x40;
                            if ((boxFlags[i] & 0x40) != 0) {
                                // A boomerang that has not turned back yet rebounds only when the
                                // fighters are more than 82 apart. Otherwise it is consumed and
                                // its owner's slot is cleared.
                                if ((boxFlags[i] & 0x80) == 0 && fighterGap > 82) {
                                    boxSets[i].setAnim(frameOnHit[i]);
                                    particleVx[i] *= -1;
                                    boxFlags[i] |= 0x80;
                                    enemies[i].boxState = 1;
                                    return;
                                }
                                enemies[i].boxState = 2;
                                enemies[i].boxSlot = -1;
                                boxFlags[i] = 0;
                                particleVx[i] = 0;
                                particleVy[i] = 0;
                                return;
                            }
                            boxFlags[i] &= ~4;
                            boxSets[i].setAnim(frameOnHit[i]);
                            particleVx[i] = 0;
                            particleVy[i] = 0;
                            menuIndex3++;
                            return;
                        }
                        if (loopIndex == -1) {
                            // The actor caught the box and sends it back
                            actor.caughtBox = 1;
                            boxX[i] = actor.posX;
                            // A caught box is reflected at one and a half times its speed, so 6
                            // becomes -18 and then -9. Ownership passes to the catcher, so the box
                            // can now hit its former owner.
                            particleVx[i] *= -3;
                            particleVx[i] /= 2;
                            boxSets[i].facingRight = actor.sprite.facingRight;
                            enemies[i] = actor;
                            return;
                        }
                    }
                } else if ((boxFlags[i] & 0x80) != 0) {
                    loopIndex = actor.checkHit(boxSets[i], false, false);
                    if (loopIndex > 0) {
                        enemies[i].boxState = 2;
                        enemies[i].boxSlot = -1;
                        boxFlags[i] = 0;
                        particleVx[i] = 0;
                        particleVy[i] = 0;
                        return;
                    }
                }
            }
        }
    }

    public static final int dropBox(Actor owner, int column, int vx, int vy, int anim) {
        if (column > 3) {
            column = 3;
        }
        int unusedOffset = 0;
        // Each column is 52 pixels wide, so columns 0 to 3 cover the 208-pixel screen from backgroundX.
        // Higher columns are clamped to 3.
        int left = backgroundX + column * 52;
        return spawnBox(owner, randomRange(left, left + 52), 5, vx, vy, anim, 0, 3);
    }

    public static final int spawnRandomBox(Actor owner, int minX, int minY, int maxX, int maxY, int anim) {
        return spawnBox(owner, randomRange(minX, maxX), randomRange(minY, maxY), 0, 0, anim, 0, 2);
    }

    public static final int throwBox(Actor owner, int x, int y, int vx, int vy, int anim, boolean falling) {
        if (falling) {
            // Flags 11 add gravity to flags 3.
            return spawnBox(owner, x, y, vx, vy, anim, 0, 11);
        }
        return spawnBox(owner, x, y, vx, vy, anim, 0, 3);
    }

    public static final int spawnMovingBox(Actor owner, int x, int y, int vx, int vy, int anim) {
        return spawnBox(owner, x, y, vx, vy, anim, 0, 2);
    }

    public static final void spawnSolidBox(Actor owner, int x, int y, int vx, int vy, int anim, int endAnim) {
        spawnBox(owner, x, y, vx, vy, anim, endAnim, 7);
    }

    public static final void spawnBoomerang(Actor owner, int x, int y, int vx, int vy, int anim, int endAnim) {
        // Flags 71 are boomerang, solid, moving and owner data. The slot is stored and can be -1.
        owner.boxSlot = spawnBox(owner, x, y, vx, vy, anim, endAnim, 71);
    }

    public static final void launchOpponent(Actor owner, int vx, int vy, int anim) {
        Actor target;
        // The carry box starts 52 pixels in front of the target. vy is negated, so a positive
        // value moves upward. Flags 257 are carry and owner data.
        int slot = spawnBox(owner, (target = owner.opponent).posX + (target.facingRight ? 52 : -52), target.posY, vx, vy * -1, anim, 0, 257);
        enemySlots[slot] = target;
        owner.boxSlot = slot;
        // Reset because the carry's release compares carryTime with the owner's limits[3].
        target.carryTime = 0;
        target.setAction(target.actionIds[16]);
    }

    public static final void liftOpponent(Actor owner, int vx, int vy, int anim) {
        Actor target;
        // Flags 513 are lift and owner data.
        int slot = spawnBox(owner, (target = owner.opponent).posX, owner.posY, vx, vy * -1, anim, 0, 513);
        enemySlots[slot] = target;
        owner.boxSlot = slot;
        target.carryTime = 0;
        target.setAction(target.actionIds[16]);
    }

    public static final void spawnEffect(Actor owner, int anim) {
        Object unusedRef = null;
        // Flags 1 give a stationary box centred on screen at floor height. It is removed when its
        // animation ends.
        owner.boxSlot = spawnBox(owner, cameraX2 + 104, 168, 0, 0, anim, 0, 1);
    }

    /**
     * owner.boxSlot must be a valid slot. A value of -1 throws ArrayIndexOutOfBoundsException.
     */
    public static final void removeBox(Actor owner) {
        boxFlags[owner.boxSlot] = 0;
        owner.boxSlot = -1;
    }

    public final void loadResources() {
        images = new Image[44];
        loopIndex = 0;
        while (loopIndex < 44) {
            images[loopIndex] = null;
            loopIndex++;
        }
        frameTable = new int[38][];
        loopIndex = 0;
        while (loopIndex < 38) {
            frameTable[loopIndex] = new int[4];
            loopIndex++;
        }
        openSpritePak();
        openPak("/BASIC_ANIM.pak", 0);
        loaderBasic.load("/BASIC_ANIM.pak", 0);
        boxesBasic.data = loaderBasic;
        cursorSprite.load("/BASIC_ANIM.pak", 1);
        boxesMain.data = cursorSprite;
        loaderOne.load("/BASIC_ANIM.pak", 2);
        boxesLeft.data = loaderOne;
        // Both effect players share one animation data set.
        boxesExtra.data = loaderOne;
        defaultAnimator.load("/BASIC_ANIM.pak", 3);
        boxesRight.data = defaultAnimator;
        loadImage("/INIT.pak", 40, 0, 0, 0);
        closeInput();
        loadFont();
        imageData = loadTexts(0);
    }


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
                levelData = loadTexts(1);
                // Text 2 gets the MIDlet-Version property appended after a space.
                levelData[2] = new StringBuffer().append(new String(levelData[2])).append(" ")
                        .append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString().getBytes();
                animators[0] = new AnimData();
                animators[1] = new AnimData();
                return;
            case 15:
                // Must run before handleCommand 29, which configures players 0..11.
                boxSets = new AnimPlayer[14];
                loopIndex = 0;
                while (loopIndex < 14) {
                    boxSets[loopIndex] = new AnimPlayer();
                    loopIndex++;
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
        enemyCount |= keyToMask(key);
    }

    public final void keyReleased(int key) {
        // Releases are kept apart from presses so that a press and a release in the same frame can
        // both be seen.
        bestTime2 |= keyToMask(key);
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
        // keyMask keeps the previous frame's state, so callers can detect changes.
        keyMask = keyState2;
        // Keys released since the last update are cleared first.
        keyState2 &= ~bestTime2;
        // Keys that were tapped during the previous frame are then cleared, ending their one-frame
        // hold.
        keyState2 &= ~keysPrevious;
        // keys pressed and released within the same frame are held for one frame
        keysPrevious = enemyCount & bestTime2;
        keyState2 |= enemyCount;
        // The accumulators restart empty for the next frame.
        enemyCount = 0;
        bestTime2 = 0;
    }

    public static final void resetKeys() {
        keyState2 = 0;
        keysPrevious = 0;
        keyMask = 0;
    }

    public final int loadInvClear(int tileset, int palette) {
        colorSet = tileset;
        colorIndex = palette;
        // In auto-fight mode 6 the tileset and palette are recorded but nothing is loaded or
        // drawn.
        if (autoFight && gameMode2 == 6) {
            return 1;
        }
        loadImage("/TILESET1.pak", 0, tileset, palette, 0);
        Graphics graphics;
        (graphics = backgroundImage.getGraphics()).drawImage(images[0], 0, 0, 20);
        // append a mirrored copy of the strip to its right, one column at a time
        for (int column = 0; column < images[0].getWidth(); column++) {
            graphics.setClip(images[0].getWidth() + column, 0, 1, images[0].getHeight());
            // Each pass draws the strip shifted so that target column width+c shows source column
            // width-1-c. With a 160-wide strip, x=160 shows column 159 and x=319 shows column 0.
            graphics.drawImage(images[0], 1 + 2 * column, 0, 20);
        }
        // Only the composed backgroundImage is kept, so the source strip is dropped.
        images[0] = null;
        System.gc();
        return 1;
    }

    public final void loadFont() {
        glyphIndex = new short[3][];
        fontMetrics = new short[3][3];
        openPak("/FONT.pak", 0);
        try {
            loopIndex = 0;
            while (loopIndex < 3) {
                bottomColor = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                // The array is sized to the highest character code plus one. Codes not listed map
                // to glyph 0.
                glyphIndex[loopIndex] = new short[(dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8) + 1];
                currentColor = 0;
                while (currentColor < 3) {
                    fontMetrics[loopIndex][currentColor] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                    currentColor++;
                }
                currentColor = 0;
                while (currentColor < bottomColor) {
                    // Maps a character code to its glyph's ordinal within this font.
                    glyphIndex[loopIndex][dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8] = (short) currentColor;
                    currentColor++;
                }
                loopIndex++;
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
            // Only the player's key values are scaled by difficulty2: doubled for group 0, times
            // 3/2 for group 1 (5 becomes 7 in integer math).
            if (fighter == 0) {
                loopIndex = 0;
                while (loopIndex < 4) {
                    if (difficulty2 == 0) {
                        fighters[0].keys[loopIndex] *= 2;
                    } else if (difficulty2 == 1) {
                        fighters[0].keys[loopIndex] = (byte) (fighters[0].keys[loopIndex] * 3 / 2);
                    }
                    loopIndex++;
                }
            }
            fighters[fighter].rangeTable = new byte[4][2];
            loopIndex = 0;
            while (loopIndex < 4) {
                dataStream.read(fighters[fighter].rangeTable[loopIndex]);
                loopIndex++;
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
            currentColor = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            bottomColor = 0;
            fighters[fighter].scripts = new short[currentColor][];
            loopIndex = 0;
            while (loopIndex < currentColor) {
                fighters[fighter].scripts[loopIndex] = new short[4];
                fighters[fighter].scripts[loopIndex][0] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                fighters[fighter].scripts[loopIndex][1] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                fighters[fighter].scripts[loopIndex][2] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                fighters[fighter].scripts[loopIndex][3] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                // Fields 1..3 of every entry add up to the size of scripts2; field 0 is not
                // counted. Entries (a,10,4,2) and (b,5,0,1) give 22 bytes.
                bottomColor += fighters[fighter].scripts[loopIndex][1];
                bottomColor += fighters[fighter].scripts[loopIndex][2];
                bottomColor += fighters[fighter].scripts[loopIndex][3];
                loopIndex++;
            }
            fighters[fighter].scripts2 = new byte[bottomColor];
            dataStream.read(fighters[fighter].scripts2);
        } catch (Exception e) {}
        closeInput();
    }

    public final int loadActorAsset(int fighter, int hexId) {
        switch (hexId) {
            case 0:
                {
                    loopIndex = actorState[fighter];
                    loopIndex = animMap[loopIndex];
                    // Nothing is reloaded when this sheet is already loaded.
                    if (animators[fighter].index == loopIndex) {
                        return 1;
                    }
                    // Sheets from 3 up live in ANIM2 at index minus 3.
                    animators[fighter].load(loopIndex >= 3 ? "/ANIM2.pak" : "/ANIM1.pak", loopIndex >= 3 ? loopIndex - 3 : loopIndex);
                    System.gc();
                    return 1;
                }
            case 1:
                if (fighters[fighter].scripts2 != null) {
                    return 1;
                }
                // A shared opponent reuses data already held, so nothing is loaded for fighter 1.
                if (fighter == 1 && bonusRound) {
                    return 1;
                }
                loopIndex = actorState[fighter];
                loopIndex = scriptMap[loopIndex];
                loadScripts(fighter, loopIndex);
                System.gc();
                return 1;
            case 2:
                if (fighters[fighter].texts != null) {
                    return 1;
                }
                loopIndex = actorState[fighter];
                // Indices from 6 up all use profile 6.
                if (loopIndex >= 6) {
                    loopIndex = 6;
                }
                loadProfile(fighter, loopIndex);
                fighters[fighter].playerIndex = fighter;
                System.gc();
                return 1;
            case 3:
                {
                    if (images[9 + fighter] != null) {
                        return 1;
                    }
                    loopIndex = actorState[fighter];
                    loopIndex = kickSequence[loopIndex];
                    fighters[fighter].sprite.palette = this.actorOffset[fighter];
                    // Indices from 28 up come from SPRITE2; loadImage subtracts 28 itself.
                    loadImage(loopIndex >= 28 ? "/SPRITE2.pak" : "/SPRITE1.pak", 9 + fighter, loopIndex, this.actorOffset[fighter], 3);
                    bottomColor = actorState[fighter];
                    // For 2/4 and for 5/6, the strip entry of the shared sheet is pointed at each
                    // fighter's own slot, 9 or 10.
                    if (bottomColor != 5 && bottomColor != 6) {
                        if (bottomColor == 2 || bottomColor == 4) {
                            fighters[fighter].sprite.palette = fighter;
                            bottomColor = kickSequence[2];
                            frameTable[bottomColor][fighter] = 9 + fighter;
                            if (fighter == 1) {
                                bottomColor = kickSequence[2];
                                frameTable[bottomColor][0] = 9;
                                frameTable[bottomColor][1] = 10;
                            }
                        }
                    } else {
                        fighters[fighter].sprite.palette = fighter;
                        bottomColor = kickSequence[5];
                        frameTable[bottomColor][fighter] = 9 + fighter;
                        if (fighter == 1) {
                            bottomColor = kickSequence[5];
                            frameTable[bottomColor][0] = 9;
                            frameTable[bottomColor][1] = 10;
                        }
                    }
                    System.gc();
                    return 1;
                }
            case 4:
                // Fighter 0's border loads whenever it is missing. Fighter 1's border loads only
                // when the opponent is not shared.
                if (!bonusRound && images[36 + fighter] == null || fighter == 0 && images[36] == null) {
                    currentColor = keyMap[actorState[fighter]];
                    bottomColor = this.actorOffset[fighter];
                    loadImage("/SPRITE1.pak", 36 + fighter, currentColor, bottomColor, 3);
                }
                return 1;
            default:
                return -1;
        }
    }

    /**
     * image: slot in images; frame: entry in the pak; palette: palette
     * to apply; allFrames: bit 0 records the slot in frameTable, and unless
     * bit 1 is set the slot is recorded for all four palettes.
     */
    public final int loadImage(String type, int image, int frame, int palette, int allFrames) {
        int animLength;
        int picLength;
        int paletteLength;
        try {
            // Dispose of the previous image in this slot
            if (images[image] != null) {
                images[image] = null;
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
            if (dataStream.read(audioBuffer, 0, animLength) != animLength) {
                return -1;
            }
            // Pixel data is written after a gap left for the palette, so the buffer ends up as
            // header | palette | pixels. All three must fit in the 10240-byte buffer.
            if (dataStream.read(audioBuffer, animLength + paletteLength, picLength) != picLength) {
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
            if (dataStream.read(audioBuffer, animLength, paletteLength) != paletteLength) {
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
            images[image] = Image.createImage(audioBuffer, 0, animLength + paletteLength + picLength);
            if ((allFrames & 1) != 0) {
                frameTable[frame][palette] = image;
            }
            if ((allFrames & 1) != 0 && (allFrames & 2) == 0) {
                loopIndex = 0;
                while (loopIndex < 4) {
                    frameTable[frame][loopIndex] = image;
                    loopIndex++;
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
                    closeSpritePak();
                    openSpritePak();
                    // cycleCounter starts at -1, so the first call uses tileset 1, then 2 and 3,
                    // then 1 again.
                    int tileset = 1 + ++cycleCounter % 3;
                    if (rumbleOn) {
                        loadInvClear(tileset, 2);
                    } else {
                        loadInvClear(0, 3);
                    }
                    backgroundX = -56;
                    backgroundY = 17;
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
                loopIndex = 0;
                while (loopIndex < 10) {
                    boxSets[loopIndex].data = defaultAnimator;
                    boxSets[loopIndex].setAnim(0);
                    // Frames are staggered 0,1,2,3,0,... so the ten players do not animate in
                    // step.
                    boxSets[loopIndex].offsetFrame(loopIndex % 4);
                    loopIndex++;
                }
                boxSets[10].data = defaultAnimator;
                boxSets[10].setAnim(3);
                boxSets[10].looping = true;
                boxSets[11].data = defaultAnimator;
                boxSets[11].setAnim(4);
                boxSets[11].looping = true;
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
            images[i] = null;
        }
        images[0] = null;
        images[9] = null;
        images[10] = null;
        currentText = null;
        fighters[0].scripts2 = null;
        fighters[0].scripts = null;
        fighters[1].scripts2 = null;
        fighters[1].scripts = null;
        clearProfile(0);
        clearProfile(1);
        animators[0].release();
        animators[1].release();
        closeSpritePak();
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
            if (PAK != currentPak) {
                // Names are compared by reference. The literals callers pass are interned, so the
                // same literal matches. A name built at run time would always force the table to
                // be read again.
                currentPak = PAK;
                entryCount2 = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
                // The header is a 2-byte entry count plus 4 bytes per entry; 10 entries give 2 +
                // 40 = 42 bytes.
                headerSize = 2 + (entryCount2 << 2);
                for (int i = 0; i < entryCount2; i++) {
                    // Each offset is a little-endian 32-bit value. The count must not exceed 50,
                    // the length of entryOffsets.
                    entryOffsets[i] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8
                            | ((dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24);
                    if (i != 0) {
                        // Sizes come from consecutive offsets, so the last entry never gets a
                        // size.
                        entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                    }
                }
            } else {
                // A stream opened again starts at byte 0, so the header must be skipped as well.
                // On a first open the header was already consumed by reading it. Offsets therefore
                // count from the end of the header.
                dataSkipLength = headerSize;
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
        GameCanvas.boxesBasic.setAnim(fontIdx);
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
                        GameCanvas.boxesBasic.seekSprite(lineWidth[textData[j] & 255]);
                        curLineW += GameCanvas.boxesBasic.spriteWidth + letterSpacing;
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
                    GameCanvas.boxesBasic.setAnim(fontIdx);
                    GameCanvas.boxesBasic.seekSprite(GameCanvas.glyphIndex[fontIdx][charW]);
                    totalWidth += GameCanvas.boxesBasic.spriteWidth + metrics[0];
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
        GameCanvas.boxesBasic.setAnim(fontIdx);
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
                        GameCanvas.boxesBasic.seekSprite(glyphIds[charWidth]);
                        textWidth += GameCanvas.boxesBasic.spriteWidth + metrics[0];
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
                                    GameCanvas.boxesBasic.seekSprite(glyphIds[nextChar]);
                                    lineW += GameCanvas.boxesBasic.spriteWidth + metrics[0];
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
                    GameCanvas.boxesBasic.seekSprite(glyphIds[charWidth]);
                    GameCanvas.boxesBasic.drawFrame(drawX, drawY, false);
                    drawX += GameCanvas.boxesBasic.spriteWidth + metrics[0];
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
        GameCanvas.boxesRight.setAnim(9);
        this.loopIndex = 0;
        while (this.loopIndex < 8) {
            // Slots 5 and 6 use palette 3 while flag bits 1 and 2 are set. In gameMode2 1, slots
            // whose bit is set in lastInput use palette 2 instead, except on screen 9.
            if (this.loopIndex == 5 && (this.flags & 1) != 0 || this.loopIndex == 6 && (this.flags & 2) != 0) {
                GameCanvas.boxesRight.palette = 3;
            } else {
                GameCanvas.boxesRight.palette = 0;
            }
            if (GameCanvas.gameMode2 == 1 && (GameCanvas.lastInput & 1 << this.loopIndex) != 0 && screenState != 9) {
                GameCanvas.boxesRight.palette = 2;
            }
            GameCanvas.boxesRight.offsetFrame(this.loopIndex);
            GameCanvas.boxesRight.drawFrame(104, 0, false);
            ++this.loopIndex;
        }
        GameCanvas.boxesRight.palette = 0;
        GameCanvas.boxesRight.setAnim(7);
        GameCanvas.boxesRight.drawFrame(104, 203, false);
        if (screenState == 9) {
            this.loopIndex = this.menuCursor;
        } else {
            this.loopIndex = actorState[0];
        }
        GameCanvas.boxesRight.setAnim(10);
        GameCanvas.boxesRight.offsetFrame(this.loopIndex);
        frameCounter3 += 1;
        // On screen 9 the highlight blinks, drawn on 2 of every 4 frames.
        if (GameCanvas.frameCounter3 % 4L < 2L || screenState != 9) {
            GameCanvas.boxesRight.drawFrame(104, 0, false);
        }
        if (gameMode2 == 4) {
            this.loopIndex = 11;
        } else {
            this.loopIndex = 12;
        }
        GameCanvas.boxesRight.setAnim(this.loopIndex);
        if (screenState == 9) {
            this.loopIndex = 0;
        } else {
            this.loopIndex = this.menuCursor;
        }
        GameCanvas.boxesRight.offsetFrame(this.loopIndex);
        if (GameCanvas.frameCounter3 % 4L < 2L || screenState != 10 || currentColor > 1 || GameCanvas.gameMode2 != 5 && GameCanvas.gameMode2 != 1) {
            GameCanvas.boxesRight.drawFrame(104, 0, false);
        }
        if (blinkOn2) {
            if ((this.flags & 4) != 0) {
                GameCanvas.boxesRight.setAnim(13);
                GameCanvas.boxesRight.offsetFrame(0);
                GameCanvas.boxesRight.drawFrame(104, 0, false);
            }
            if ((this.flags & 8) != 0) {
                GameCanvas.boxesRight.setAnim(13);
                GameCanvas.boxesRight.offsetFrame(1);
                GameCanvas.boxesRight.drawFrame(104, 0, false);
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
        GameCanvas.boxesRight.setAnim(8);
        if (screenState == 9) {
            this.loopIndex = this.focusIndex;
        } else {
            this.loopIndex = actorState[0];
        }
        GameCanvas.boxesRight.offsetFrame(this.loopIndex);
        GameCanvas.boxesRight.drawFrame(89, 208, false);
        // loopIndex and currentColor are scratch fields. The two names drawn below read them, so
        // they must be set here, before loopIndex is reused for the box loop.
        if (screenState == 9) {
            this.currentColor = 0;
        } else {
            this.currentColor = this.focusIndex;
        }
        GameCanvas.boxesRight.facingRight = false;
        GameCanvas.boxesRight.offsetFrame(this.currentColor);
        GameCanvas.boxesRight.drawFrame(119, 208, false);
        GameCanvas.boxesRight.facingRight = true;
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
                GameCanvas.boxesRight.setAnim(6);
                GameCanvas.boxesRight.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                GameCanvas.boxesRight.facingRight = true;
                // The arrows sit on either side of the centred text; for a 60-px label they go at
                // x = 49 and 161. Frame 0 shows on 2 of every 5 ticks, and facingRight is reset to
                // true afterwards.
                GameCanvas.boxesRight.drawFrame((208 - textWidth - 50) / 2, 24 + row * 19 - 6, false);
                GameCanvas.boxesRight.facingRight = false;
                GameCanvas.boxesRight.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                GameCanvas.boxesRight.drawFrame((208 + textWidth + 54) / 2, 24 + row * 19 - 6, false);
                GameCanvas.boxesRight.facingRight = true;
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
        GameCanvas.boxesExtra.setAnim(7);
        GameCanvas.boxesExtra.seekSprite(0);
        attackPower = GameCanvas.boxesExtra.spriteWidth;
        keyState = GameCanvas.boxesExtra.spriteHeight;
        // attackPower and keyState hold the tile width and height. The grid is centred
        // horizontally: 18 tiles of 10 px give 180, so x = 14. Vertically it is centred in a
        // 168-px band, then moved down 29 px.
        bonusCount = (208 - gridSize * attackPower) / 2;
        gridY = (168 - gridSize * keyState) / 2 + 16 + 13;
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        for (int row = 0; row < gridSize; ++row) {
            for (int col = 0; col < gridSize; ++col) {
                GameCanvas.boxesExtra.drawFrame(bonusCount + col * attackPower, gridY + row * keyState, false);
            }
        }
        if (difficulty <= 0) {
            GameCanvas.drawText(imageData[151], 1, 60, 55, 20);
            GameCanvas.drawText(imageData[152], 1, 60, 74, 20);
            GameCanvas.drawText(imageData[blinkOn ? 157 : 158], 1, 140, 74, 20);
            GameCanvas.drawText(imageData[153], 1, 60, 93, 20);
            GameCanvas.drawText(imageData[soundStarted ? 157 : 158], 1, 140, 93, 20);
            GameCanvas.drawText(imageData[154], 1, 60, 112, 20);
            GameCanvas.drawText(imageData[debugMode ? 157 : 158], 1, 140, 112, 20);
            GameCanvas.drawText(imageData[155], 1, 60, 131, 20);
            GameCanvas.drawText(imageData[156], 1, 60, 150, 20);
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.drawRect(bonusCount, gridY, gridSize * attackPower + 1, gridSize * keyState + 1);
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
                        tW = soundStarted ? 157 : 158;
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
        // 0), while gridY centres gridSize - 8 rows.
        gridSize = (2 << 3 - (difficulty < 0 ? 0 : difficulty)) + 9;
        GameCanvas.boxesExtra.setAnim(7);
        GameCanvas.boxesExtra.seekSprite(0);
        attackPower = GameCanvas.boxesExtra.spriteWidth;
        keyState = GameCanvas.boxesExtra.spriteHeight;
        bonusCount = (208 - gridSize * attackPower) / 2;
        gridY = (168 - (gridSize - 8) * keyState) / 2 + 29 + 3;
        for (int row = 0; row < gridSize - 9; ++row) {
            for (int col = 0; col < gridSize; ++col) {
                GameCanvas.boxesExtra.drawFrame(bonusCount + col * attackPower, gridY + row * keyState, false);
            }
        }
        if (difficulty <= 0) {
            GameCanvas.drawText(imageData[194], 1, 104, (gridY - 3 + 29 + 0) / 2, 3);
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
            GameCanvas.graphics.drawRect(bonusCount, gridY, gridSize * attackPower - 1, (gridSize - 9) * keyState + 1);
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
        gameStarted = false;
        this.lastLevel = -1;
    }


    // Runs one frame of the screen state machine.
    public final void update() {
        currentTime = System.currentTimeMillis();
        gameOver = false;
        if (currentTime - this.lastFrameTime > 25L) {
            frameCounter++;
            this.lastFrameTime = currentTime;
            if (currentTime - startTime > 1000L) {
                gameOver = true;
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
                    soundStarted = menuIndex == 0;
                    blinkOn = menuIndex == 0;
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
                            blinkOn = !blinkOn;
                            if (!blinkOn) {
                                stopTransition();
                            }
                            break;
                        case 2:
                            difficulty = 0;
                            soundStarted = !soundStarted;
                            if (!soundStarted) {
                                stopTransition();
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
                    demoMode = false;
                    screenState = musicTrack;
                    difficulty = -1;
                    lock = musicLock;
                } else if ((keyState2 & ~keyMask & 0x201) != 0) {
                    menuIndex = menuIndex == 0 ? 4 : menuIndex - 1;
                    difficulty = 0;
                } else if ((keyState2 & ~keyMask & 0x401010) != 0
                        || (menuIndex == 1 || menuIndex == 2) && (keyState2 & ~keyMask & 0x280c) != 0) {
                    demoMode = false;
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
                            currentText = frameGroups[loopIndex];
                            if ((keyState2 & ~keyMask & 0x200804) != 0) {
                                currentColor = currentColor == 0 ? currentText.length - 1 : currentColor - 1;
                            } else {
                                currentColor = currentColor == currentText.length - 1 ? 0 : currentColor + 1;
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
                        fighters[0].scripts2 = null;
                        fighters[0].scripts = null;
                        fighters[1].scripts2 = null;
                        fighters[1].scripts = null;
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
                pageCount = 3;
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
                drawItemList();
                drawSlots(-1, 85);
                if (pageCount > 0) {
                    resetKeys();
                }
                pageCount--;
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
                        stopTransition();
                        startTransitionWithMode(1, 1, 100, 10);
                        gameMode2 = 0;
                        bonus = 2;
                        label = new String(imageData[1 + gameMode2]).toUpperCase();
                        screenState = 7;
                        menuIndex = difficulty2;
                        if (autoSaveEnabled) {
                            autoFight = true;
                            achievementCount = 0;
                        }
                    } else if (menuCursor == 4) {
                        gameMode2 = 5;
                        charType = 4;
                        screenState = 8;
                        menuSelection[0] = 0;
                        menuSelection[1] = 0;
                        debugMode = false;
                        demoMode = true;
                    } else if (menuCursor == 2) {
                        lastInput = 0;
                        gameMode2 = 1;
                        screenState = 8;
                    } else if (menuCursor == 3) {
                        gameMode2 = 2;
                        maxHealth = 100;
                        label = new String(imageData[1 + gameMode2]).toUpperCase();
                        screenState = 7;
                        menuIndex = difficulty2;
                    } else if (menuCursor == 6) {
                        label = new String(imageData[6]).toUpperCase();
                        stopTransition();
                        startTransitionWithMode(1, 1, 100, 10);
                        screenState = 12;
                    } else if (menuCursor == 5) {
                        stopTransition();
                        gameMode2 = 6;
                        screenState = 19;
                        achievementCount = 0;
                        autoFight = true;
                        gameMode = -1;
                        isStarted = true;
                        gameStarted = true;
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
                        stopTransition();
                        startTransitionWithMode(1, 1, 100, 10);
                        highScore = 4;
                        bonusTimer = 0;
                        musicTrack = screenState;
                        screenState = 14;
                    } else if (menuCursor == 8) {
                        label = new String(imageData[8]).toUpperCase();
                        stopTransition();
                        startTransitionWithMode(1, 1, 100, 10);
                        musicTrack = -1;
                        screenState = 15;
                    } else if (menuCursor == 9) {
                        stopTransition();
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
                        focusIndex = 0;
                        if (menuCursor != 2) {
                            actorState[0] = 0;
                        }
                        actorState[1] = 0;
                        loopIndex = 0;
                        while (loopIndex < 4) {
                            blockedSlots[loopIndex] = -1;
                            loopIndex++;
                        }
                        if ((menuCursor == 1 || menuCursor == 3) && loadRecord(false, gameMode2 == 0 ? 2 : 3)) {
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
                    if (gameMode2 == 0) {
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
                    demoMode = false;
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
                if (screenState == 10 && gameMode2 != 1 && gameMode2 != 5) {
                    if (screenState == 10 && (gameMode2 == 0 || gameMode2 == 1 || gameMode2 == 2) && (frameCounter & 3) == 0) {
                        if (actorState[1] == menuCursor) {
                            focusIndex = actorState[1];
                            currentColor = 2 + actorOffset[1];
                        } else {
                            menuCursor = actorState[1];
                        }
                    }
                } else {
                    if (forceStep || (keyState2 & ~keyMask & 0x8203) != 0) {
                        currentColor = 1;
                        bottomColor = menuCursor;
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
                        if (gameMode2 == 1) {
                            loopIndex = 0;
                            while (loopIndex < 3) {
                                if (screenState != 9) {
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
                        if (gameMode2 == 1) {
                            loopIndex = 0;
                            while (loopIndex < 3) {
                                if (screenState != 9) {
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
                        focusIndex = 0;
                    }
                }
                if (currentColor > 1) {
                    if (gameMode2 != 1) {
                        startTransitionWithMode(1, 1, 100, 10);
                    }
                    if (screenState == 9) {
                        actorState[0] = focusIndex;
                        actorOffset[0] = currentColor == 2 ? 0 : 1;
                    } else if (screenState == 10) {
                        actorState[1] = focusIndex;
                        actorOffset[1] = 1 - actorOffset[0];
                        if (gameMode2 == 5) {
                            actorOffset[1] = 2;
                        }
                        blinkOn2 = false;
                        drawMenu();
                    }
                    if (screenState == 9) {
                        if (gameMode2 != 0 && gameMode2 != 2) {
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
                    fighters[0].scripts2 = null;
                    fighters[0].scripts = null;
                    images[10] = null;
                    fighters[1].scripts2 = null;
                    fighters[1].scripts = null;
                    stopTransition();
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
                if (gameMode2 == 0) {
                    loopIndex = jumpSequence[gameMode];
                } else {
                    loopIndex = gameMode % 7;
                    loopIndex = crouchSequence[loopIndex];
                }
                if (loopIndex >= 9 && loopIndex <= 12) {
                    if (gameMode2 == 2 && gameMode >= 7) {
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
                                bottomColor = loopIndex;
                                break;
                            }
                            loopIndex++;
                        }
                        actorOffset[1] = 1 - actorOffset[0];
                        actorState[1] = bottomColor;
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
                if (gameMode != 0) {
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
                    if (gameMode2 != 0 && gameMode2 != 2) {
                        break;
                    }
                    saveRecord(true, gameMode2 == 0 ? 2 : 3);
                    return;
                }
                if (gameMode2 == 0 || gameMode2 == 2) {
                    saveRecord(true, gameMode2 == 0 ? 2 : 3);
                }
                forceStep = true;
                menuCursor = 0;
                screenState = 10;
                menuCursor = actorState[1];
                return;
            case 12:
                screenState = 13;
                menuCursor = 0;
                soundReady = soundStarted;
                pauseRequested = blinkOn;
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
                drawText(imageData[pauseRequested ? 28 : 29], 1, 184, 66, 24);
                drawText(imageData[16], 1, 24, 84, 20);
                drawText(imageData[soundReady ? 28 : 29], 1, 184, 84, 24);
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
                        menuW = pauseRequested ? 28 : 29;
                        break;
                    case 3:
                        menuW = soundReady ? 28 : 29;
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
                    blinkOn = pauseRequested;
                    soundStarted = soundReady;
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
                        pauseRequested = !pauseRequested;
                        if (!pauseRequested) {
                            stopTransition();
                            return;
                        }
                        break;
                    }
                    if (menuCursor == 3) {
                        soundReady = !soundReady;
                        if (!soundReady) {
                            stopTransition();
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
                        label = new String(imageData[1 + gameMode2]).toUpperCase();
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
                spareCount = 0;
                screenState = 16;
                resetKeys();
            case 16:
                graphics.setClip(0, 0, 208, 208);
                drawTitle();
                drawSlots(109, spareCount < 5 ? 84 : -1);
                loopIndex = 0;
                while (loopIndex < 10 && 0 + loopIndex + spareCount * 10 < levelData.length) {
                    drawText(levelData[0 + loopIndex + spareCount * 10], 1, 104, 16 + loopIndex * 17, 17);
                    loopIndex++;
                }
                if ((keyState2 & ~keyMask & 0x400008) != 0) {
                    if (spareCount < 5) {
                        menuCursor = 1;
                        spareCount++;
                        return;
                    }
                    break;
                }
                if ((keyState2 & ~keyMask & 0x200000) != 0) {
                    screenState = 5;
                    return;
                }
                if ((keyState2 & ~keyMask & 4) != 0) {
                    if (spareCount == 0) {
                        screenState = 5;
                        return;
                    }
                    if (spareCount > 0) {
                        spareCount--;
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
                bottomColor = actorOffset[0] > 1 ? 1 : actorOffset[0];
                comboTimer = actorOffset[1] > 1 ? 1 : actorOffset[1];
                lastSelected[0] = (loopIndex << 1) + randomRange(0, 2);
                lastSelected[1] = (currentColor << 1) + randomRange(0, 2);
                loadImage("/SPRITE1.pak", 38, blockSequence[loopIndex], bottomColor, 3);
                loadImage("/SPRITE1.pak", 39, blockSequence[currentColor], comboTimer, 3);
            }
            case 19:
                animCounter = 0;
                screenState = 20;
                if (gameMode2 == 2) {
                    gameStarted = false;
                    autoFight = false;
                }
                if (autoFight || gameMode == 1 && gameStarted) {
                    baseKey = actorOffset[1];
                    actorOffset[1] = 2;
                }
                if (!bonusRound && !hasSave && gameMode2 != 6) {
                    drawSelectScreen();
                    return;
                }
                drawLoading(0);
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
                if (!bonusRound && !hasSave && gameMode2 != 6) {
                    drawSelectScreen();
                    return;
                }
                if (autoFight) {
                    drawLoading(animCounter * 100 / 13);
                    return;
                }
                drawLoading(animCounter * 100 / 26);
                return;
            case 22:
                if (gameMode2 == 0) {
                    if ((flags & 0x10) == 0) {
                        loopIndex = levelTable[gameMode][0];
                        currentColor = levelTable[gameMode][1];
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
                if (autoFight || loadInvClear(loopIndex, currentColor) > 0) {
                    menuCursor = 0;
                    screenState = 23;
                }
                if (!bonusRound && !hasSave && gameMode2 != 6) {
                    drawSelectScreen();
                    return;
                }
                drawLoading(40);
                return;
            case 23:
                if (loadActorAsset(1, menuCursor) > 0) {
                    animCounter++;
                    menuCursor++;
                    if (!bonusRound && !hasSave && gameMode2 != 6) {
                        drawSelectScreen();
                        return;
                    }
                    drawLoading(animCounter * 100 / 11);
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
                    fighters[0].power = 100;
                    fighters[1].power = 100;
                } else if (!paused || pointsThisRound == 0) {
                    fighters[0].power = 0;
                    fighters[1].power = 0;
                }
                if (gameMode == 0 && !paused) {
                    bestTime = 0;
                    gamesPlayed = 0;
                    nameEntered = false;
                }
                screenState = 27;
                return;
            case 27:
                fighters[0].isAi = false;
                fighters[0].setController(0);
                if (gameMode2 == 4) {
                    fighters[1].isAi = false;
                    fighters[0].setController(1);
                    fighters[1].setController(2);
                } else if (gameMode2 == 5) {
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
                if (gameMode2 == 2) {
                    roundsToWin = 1;
                } else {
                    roundsToWin = characterB + 1;
                }
                if (gameMode2 == 0) {
                    if (gameMode == 0) {
                        fighters[1].skillLevel = difficultyTable[difficulty2][gameMode];
                    }
                    fighters[1].skillLevel += difficultyTable[difficulty2][gameMode + 1];
                } else if (gameMode2 == 2 || gameMode2 == 1) {
                    if (gameMode == 0) {
                        fighters[1].skillLevel = hitSounds[difficulty2];
                    }
                    fighters[1].skillLevel += (100 - hitSounds[difficulty2]) / 21;
                    if (fighters[1].skillLevel > 100) {
                        fighters[1].skillLevel = 100;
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
                cameraFollow = false;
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
                fighters[0].currentAction = -1;
                fighters[0].sprite.finished = true;
                if (gameMode2 == 2 && (gameMode != 0 || pointsThisRound != 0)) {
                    fighters[0].health = maxHealth;
                    loopIndex = (11 - gameMode) * 5 * 100 / 100;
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
                fighters[1].currentAction = -1;
                fighters[1].sprite.finished = true;
                fighters[1].health = 100;
                fighters[0].setAction(0);
                if (!bonusRound) {
                    fighters[1].setAction(0);
                }
                fighters[0].resetPose();
                if (!bonusRound) {
                    fighters[1].resetPose();
                }
                countdown = pageIndex = roundTimes[charType];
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
                if (gameMode2 == 0 && gameMode == 1 && gameStarted) {
                    autoFight = true;
                }
                if (autoFight && (gameMode2 == 0 || gameMode2 == 6)) {
                    screenState = 46;
                    defaultSkin = charType;
                    charType = 4;
                    fighters[1].power = 0;
                    fighters[0].power = 0;
                    comboState = 0;
                    frameCounter2 = 50;
                    clearFlags();
                    isFinished = false;
                    fighters[0].posX = backgroundX + 38 + 21;
                    fighters[1].posX = backgroundX + 168 - 12;
                    if (pointsThisRound == 0) {
                        if (gameMode == 0) {
                            fontSize = 5;
                            isStarted = true;
                            gameStarted = false;
                        } else if (gameMode == 1) {
                            fontSize = 4;
                            autoFight = true;
                            isStarted = false;
                            gameStarted = true;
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
                } else if (backgroundY == -24 && !cameraFollow) {
                    cameraFollow = true;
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
                        if (gameMode2 != 5 && gameMode2 != 2) {
                            boxesExtra.drawFrame(104, 104, false);
                        }
                        checkSpecialEvent();
                    } else if (frameCounter2 > 0) {
                        graphics.setClip(0, 0, 208, 208);
                        boxesExtra.palette = 0;
                        boxesExtra.setAnim(1);
                        boxesExtra.drawFrame(104, 104, false);
                        checkSpecialEvent();
                    } else {
                        screenState = 30;
                        dirtyFlags = 0;
                        if (gameMode2 == 5) {
                            frameCounter2 = 20;
                        }
                    }
                }
                playerCount = 0;
                return;
            case 30:
            case 46:
                if (screenState != 46) {
                    switchToMenu();
                }
                if (gameStarted && comboState == 2) {
                    fighters[1].power = 100;
                }
                if (gameMode2 == 5) {
                    fighters[1].power = 25;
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
                    } else if (gameMode2 == 5 && loopIndex == 1) {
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
                    if (nextFighters[1] == fighters[0] && fighters[1].sprite.polyCount > 0) {
                        nextFighters[0] = fighters[0];
                        nextFighters[1] = fighters[1];
                    } else if (nextFighters[1] == fighters[1] && fighters[0].sprite.polyCount > 0) {
                        nextFighters[0] = fighters[1];
                        nextFighters[1] = fighters[0];
                    }
                } else {
                    nextFighters[0] = fighters[1];
                    nextFighters[1] = fighters[0];
                }
                checkBoxHits(fighters[1]);
                checkBoxHits(fighters[0]);
                if (fighters[0].checkHit(fighters[1].sprite, true, true) == -1) {
                    fighters[0].hitState = 2;
                } else if (fighters[1].checkHit(fighters[0].sprite, true, true) == -1) {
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
                if (screenState == 30 && gameOver && lock == null) {
                    pageIndex--;
                    dirtyFlags |= 0x40;
                }
                paintScene();
                if (screenState == 46) {
                    if (isStarted) {
                        if (comboState < 2) {
                            fighters[0].power = 0;
                            fighters[1].power = 0;
                        }
                        if (comboState == 2 && fighters[0].power > 25) {
                            fighters[0].power = 25;
                        } else if (comboState == 3 && fighters[0].power > 50) {
                            fighters[0].power = 50;
                        } else if (comboState == 4 && fighters[0].power > 100) {
                            fighters[0].power = 100;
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
                            tickStep();
                            if (screenState != 46) {
                                return;
                            }
                        }
                    }
                    if (frameCounter2 < 20) {
                        if (isStarted) {
                            if (frameCounter2 == 19) {
                                currentText = imageData[183 + comboState];
                                if (comboState < 2) {
                                    wrapText(currentText, 1, 121, 60);
                                } else {
                                    wrapText(currentText, 1, 192, 60);
                                }
                            }
                            drawText(imageData[181], 0, 104, 37, 17);
                            drawTextAligned(buffer, bufferLength, 1, 8, 59, 20);
                        } else if (gameStarted) {
                            if (frameCounter2 == 19) {
                                currentText = imageData[188 + comboState];
                                if (comboState == 0) {
                                    wrapText(currentText, 1, 115, 60);
                                } else if (comboState == 1) {
                                    wrapText(currentText, 1, 207, 60);
                                } else {
                                    wrapText(currentText, 1, 192, 60);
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
                            fighters[0].power = 0;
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
                            && nextFighters[1].currentAction == nextFighters[1].actionIds[1]) {
                        nextFighters[1].power = comboState == 2 ? 25 : comboState == 3 ? 50 : 100;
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
                            tickStep();
                            fighters[0].hitStun = -1;
                            fighters[0].lastAction = -1;
                            lock = null;
                            paintHud();
                            return;
                        }
                        if ((keyState2 & ~keyMask & 0x200000) != 0) {
                            advanceStage(true);
                            lastItem = -1;
                            prevChoice = -1;
                            return;
                        }
                    }
                }
                updateBoxes();
                nextFighters[0].updatePhysics();
                nextFighters[1].updatePhysics();
                if (canMove) {
                    canMove = false;
                    fighters[0].posX = backgroundX + 38 + 21;
                }
                paintHud();
                if (screenState != 46) {
                    if (gameMode2 == 5) {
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
                        prevChoice = -1;
                        message = null;
                        messageTimer = -1;
                        if (menuCursor == 0) {
                            highlightColor = 0xFF0000;
                            focusIndex2 = -1;
                            lock = this;
                        }
                        if (fighters[0].health < fighters[1].health) {
                            idleTicks = 1;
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
                            idleTicks = 0;
                            this.blockCounts[0]++;
                            fighters[0].outcome = 1;
                            nextFighters[0] = fighters[0];
                            nextFighters[1] = fighters[1];
                            if (gameMode2 == 2) {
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
                            idleTicks = -1;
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
                                    fighters[loopIndex].setAction(fighters[loopIndex].actionIds[1]);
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
                        fighters[0].setAction(fighters[0].actionIds[1]);
                        fighters[1].setAction(fighters[1].actionIds[1]);
                        lastChoice = -1;
                        lastItem = -1;
                        prevChoice = -1;
                    }
                    if (damageTable[2] != 0 && frameCounter2 < 15) {
                        graphics.setClip(0, 0, 208, 208);
                        drawText(imageData[59], 0, 104, 104, 33);
                    } else if (menuCursor == 0 && frameCounter2 > 15 || menuCursor == 1 && frameCounter2 < 30) {
                        graphics.setClip(0, 0, 208, 208);
                        if (idleTicks == 0) {
                            drawText(imageData[60], 0, 104, 104, 33);
                        } else if (idleTicks == 1) {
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
                    if ((gameMode2 == 0 || gameMode2 == 1 || gameMode2 == 2) && idleTicks == 0) {
                        screenState = 45;
                        damageTable[0] = fighters[idleTicks].health * 55;
                        damageTable[1] = pageIndex <= 0 ? 0 : pageIndex * 60;
                        damageTable[3] = comboCounts[idleTicks];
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
                if (idleTicks == 0 || idleTicks == 1) {
                    pointsThisRound++;
                }
                if (this.blockCounts[0] < roundsToWin && this.blockCounts[1] < roundsToWin && !bonusRound) {
                    screenState = 28;
                } else {
                    screenState = 34;
                }
                bestTime += countdown - pageIndex;
                if (idleTicks == 0) {
                    gamesPlayed++;
                }
                if (gameMode2 == 0 || gameMode2 == 2) {
                    saveRecord(true, gameMode2 == 0 ? 2 : 3);
                }
                fighters[0].sprite.setAnim(0);
                fighters[1].sprite.setAnim(0);
                return;
            case 34:
                if (gameMode2 == 0) {
                    if (this.blockCounts[0] < roundsToWin && !bonusRound) {
                        if (bonus > 0) {
                            screenState = 35;
                            bonus--;
                            this.blockCounts[1] = 0;
                            this.blockCounts[0] = 0;
                            pointsThisRound = 0;
                            saveRecord(true, 2);
                        } else {
                            saveRecord(false, 2);
                            direction = 36;
                            frameCounter2 = 20;
                            screenState = 47;
                        }
                        menuCursor = 0;
                    } else {
                        gameMode++;
                        if (gameMode == 1 && autoSaveEnabled) {
                            autoFight = true;
                        }
                        if (gameMode == 9) {
                            lastLevel = difficulty2;
                            if (gameMode2 == 0) {
                                saveRecord(false, 2);
                                lastRound = 0;
                                direction = processInput();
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
                } else if (gameMode2 == 2) {
                    if (this.blockCounts[0] >= roundsToWin) {
                        gameMode++;
                        screenState = 11;
                        menuCursor = 0;
                    } else {
                        direction = 36;
                        frameCounter2 = 60;
                        screenState = 47;
                    }
                } else if (gameMode2 == 1) {
                    screenState = 47;
                    if (this.blockCounts[0] >= roundsToWin) {
                        lastInput |= 1 << actorState[1];
                        if ((lastInput & 0x1f) == 31 && ((lastInput & 0x20) != 0 ? 1 : 0) == ((flags & 1) == 0 ? 1 : 0)
                                && ((lastInput & 0x40) != 0 ? 1 : 0) == ((flags & 2) == 0 ? 1 : 0)) {
                            lastLevel = difficulty2;
                            direction = processInput();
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
                    fighters[1].scripts2 = null;
                    fighters[1].scripts = null;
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
                        saveRecord(false, 2);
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
                saveRecord(false, gameMode2 == 0 ? 2 : 3);
                if (frameCounter2 >= 0 && (keyState2 & ~keyMask & 0x1030) == 0 || screenState == 55 || screenState == 56) {
                    break;
                }
                if (gameMode2 == 0 && findScoreIndex(scores[0]) || gameMode2 == 2 && findRankIndex(gamesPlayed)) {
                    screenState = 51;
                    return;
                }
                if (isActive) {
                    label = new String(imageData[1 + gameMode2]).toUpperCase();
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
                    fighters[1].texts[loopIndex] = 0;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 4) {
                    fighters[1].keys[loopIndex] = 0;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 4) {
                    fighters[1].rangeTable[loopIndex][0] = -10;
                    fighters[1].rangeTable[loopIndex][1] = -10;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 13) {
                    fighters[1].profileData[loopIndex] = 0;
                    loopIndex++;
                }
                dirtyFlags = 511;
                pageIndex = 30;
                countdown = 30;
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
                updateBoxes();
                fighters[1].palette = 0;
                checkBoxHits(fighters[0]);
                currentColor = deflectBoxes(fighters[0].sprite);
                if (lock == null) {
                    fighters[0].resetPose();
                    fighters[0].frameCount = 0;
                    fighters[0].power = 0;
                } else if (lock == fighters[0]) {
                    fighters[0].resetPose();
                    fighters[0].frameCount = 0;
                    fighters[0].power = 0;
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
                    showMessage(0, damageTotal > 1 ? 71 : 70);
                }
                if (aiEnabled && gameOver && pageIndex > 0) {
                    pageIndex--;
                    dirtyFlags |= 0x40;
                }
                paintHud();
                if (frameCounter2 > 0 && !aiEnabled) {
                    checkSpecialEvent();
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
                updateBoxes();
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
                updateBoxes();
                fighters[1].palette = 0;
                checkBoxHits(fighters[0]);
                loopIndex = deflectBoxesFront(fighters[0].sprite);
                if (lock == null) {
                    fighters[0].resetPose();
                    fighters[0].frameCount = 0;
                    fighters[0].power = 0;
                } else if (lock == fighters[0]) {
                    fighters[0].resetPose();
                    fighters[0].frameCount = 0;
                    fighters[0].power = 0;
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
                    showMessage(0, damageTotal > 1 ? 72 : 69);
                }
                if (aiEnabled && gameOver && pageIndex > 0) {
                    pageIndex--;
                    dirtyFlags |= 0x40;
                }
                paintHud();
                if (frameCounter2 > 0 && !aiEnabled) {
                    checkSpecialEvent();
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
                    frameCounter3 = currentTime + 8000L;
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
                    if (animCounter == 0 && (currentTime > frameCounter3 || (keyState2 & ~keyMask & 0x409000) != 0)) {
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
                        drawItemList();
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
                        currentText = imageData[160];
                    } else {
                        currentText = imageData[159];
                    }
                    int textY = screenState != 50 && screenState != -1 ? 125 : 134;
                    wrapText(currentText, 1, 116, 54);
                    drawTextAligned(buffer, bufferLength, 1, 12, textY, 20);
                    drawText(imageData[157], 1, 171, textY, 20);
                    drawText(imageData[158], 1, 171, textY + 19, 20);
                    graphics.setColor(0xFFFFFF);
                    drawArrowButton(158, textY + 9 + lastRound * 19);
                    currentText = null;
                    drawBorders(true, true);
                }
                overlayPhase++;
                break;
            case 51: {
                splitTime();
                playerName = new String(imageData[115]) + twoDigits(hours) + new String(imageData[114])
                        + twoDigits(creditPage) + new String(imageData[114]) + twoDigits(continueCount);
                resultLine2 = new String(imageData[116]) + gamesPlayed;
                new StringBuffer().append(new String(imageData[117])).append(padNumber(highScores[0])).toString();
                if (gameMode2 == 0 && scores[0] > highScores[0]) {
                    nameEntered = true;
                    new StringBuffer().append(new String(imageData[117])).append(padNumber(scores[0])).toString();
                } else if (gameMode2 == 2 && gamesPlayed > bestTimeSeconds[0]) {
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
                if (gameMode2 == 0) {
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
                    if (gameMode2 == 0) {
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
                        label = new String(imageData[1 + gameMode2]).toUpperCase();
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
                    wrapText((new String(imageData[162]) + new String(imageData[20 + difficulty2])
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
                    wrapText(imageData[164], 1, 203, 208);
                    drawTextAligned(buffer, bufferLength, 1, 104, 100, 17);
                    if ((keyState2 & ~keyMask & 0x60101c) != 0) {
                        direction = processInput();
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
                    wrapText(imageData[193], 1, 203, 208);
                    drawTextAligned(buffer, bufferLength, 1, 104, 91, 17);
                } else {
                    if (screenState == 55) {
                        boxesRight.offsetFrame(5);
                    } else {
                        boxesRight.offsetFrame(6);
                    }
                    boxesRight.drawFrame(104, 116, false);
                    wrapText(imageData[192], 1, 203, 208);
                    drawTextAligned(buffer, bufferLength, 1, 104, 102, 17);
                }
                drawSlots(-1, 84);
                if ((keyState2 & ~keyMask & 0x60101c) != 0) {
                    if (gameMode2 != 0 && gameMode2 != 2) {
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
                    loadRecord(true, gameMode2 == 0 ? 2 : 3);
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
                    saveRecord(false, gameMode2 == 0 ? 2 : 3);
                    label = new String(imageData[1 + gameMode2]).toUpperCase();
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
                frameCounter3 += 1L;
                if (frameCounter3 % 6L != 0L) {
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
            lastStepTime = System.currentTimeMillis();
            // While a resume is pending, no repaint is driven; updateDisplay clears the flag.
            if(!needsRedraw) {
                repaint();
                serviceRepaints();
            }
            // frame pacing, skipped for screen states 19-25 and 61
            if((screenState < 19 || screenState > 25) && screenState != 61) {
                while(System.currentTimeMillis() - lastStepTime < 62L) {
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
        lastStepTime = currentTimeMillis;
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
            lastStep = random.nextInt();
            if(lastStep < 0) {
                lastStep *= -1;
            }
            return i1 + lastStep % (i2 - i1);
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
                keyBuffer[loopIndex++] = (byte)fighters[0].power;
                keyBuffer[loopIndex++] = (byte)fighters[1].power;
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
            // setRecord, which throws if that ID does not exist yet; the store is then closed and
            // the save dropped without notice.
            try {
                if(store.getNumRecords() == slot - 1) {
                    store.addRecord(keyBuffer, 0, keyBuffer.length);
                } else {
                    store.setRecord(slot, keyBuffer, 0, keyBuffer.length);
                }
            } finally {
                store.closeRecordStore();
            }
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
                        fighters[0].power = keyBuffer[loopIndex++];
                        fighters[1].power = keyBuffer[loopIndex++];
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
                store.closeRecordStore();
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
            nextFighters[0].updateHitBoxes();
            nextFighters[1].updateHitBoxes();
            updateBoxes();
            dirtyFlags = 511;
        }
    }

    public final void resetRound() {
        paintScene();
        // When the current screen is 50 or 64, lastMode stands in for musicTrack when choosing
        // which fighters to reset.
        if(musicTrack == 30 || musicTrack == 29 || musicTrack == 32 || musicTrack == 45 || (screenState == 50 || screenState == 64) && (lastMode == 30 || lastMode == 29 || lastMode == 32 || lastMode == 45)) {
            nextFighters[0].updateHitBoxes();
            nextFighters[1].updateHitBoxes();
        } else if(musicTrack == 38 || musicTrack == 39 || musicTrack == 41 || musicTrack == 42 || (screenState == 50 || screenState == 64) && (lastMode == 38 || lastMode == 41 || lastMode == 42 || lastMode == 39)) {
            fighters[0].updateHitBoxes();
        }
        updateBoxes();
        paintHud();
    }

    /**
     * dirty mirrors the arrow to point left. The fill uses the caller's current color, and the
     * outline color stays set after return.
     */
    public final void drawArrowButton(int i1, int i2) {
        int i3 = dirty ? -1 : 1;
        graphics.fillTriangle(i1 + 1 * i3, i2 - 5, i1 + 1 * i3, i2 + 5, i1 + 5 * i3, i2);
        graphics.setColor(4391423);
        graphics.drawLine(i1, i2 - 5 - 1, i1, i2 + 5 + 1);
        graphics.drawLine(i1, i2 - 5 - 1, i1 + 6 * i3, i2);
        graphics.drawLine(i1, i2 + 5 + 1, i1 + 6 * i3, i2);
    }

    public final void advanceStage(boolean flag) {
        if(gameMode2 == 6) {
            if(!gameStarted && !flag) {
                if(isStarted) {
                    gameStarted = true;
                    isStarted = false;
                    fontSize = 4;
                    comboState = 0;
                }
            } else {
                gameStarted = false;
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
                gameStarted = true;
                comboState = -1;
            } else if(gameStarted) {
                gameStarted = false;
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
        if(gameStarted && comboState == 2 && (actorState[1] == 3 || actorState[1] == 1)) {
            achievementCount++;
            comboState++;
        }
        frameCounter2 = 20;
        dirtyFlags = 511;
        // The gauge ramps 0, 25, 50 and 100 as comboState goes to 4.
        if(isStarted) {
            if(comboState < 2) {
                fighters[0].power = 0;
                fighters[1].power = 0;
            } else if(comboState == 2) {
                fighters[0].power = 25;
            } else if(comboState == 3) {
                fighters[0].power = 50;
            } else if(comboState == 4) {
                fighters[0].power = 100;
            }
            if(comboState > 4 && gameStarted) {
                isStarted = false;
                comboState = 0;
                fighters[1].setController(3);
                fighters[1].isAi = false;
                fontSize = 4;
            }
        } else if(gameStarted) {
            fighters[1].setController(3);
            if(comboState != 1 && comboState != 2) {
                fighters[1].isAi = false;
            } else {
                fighters[1].isAi = true;
            }
            if(comboState > 0) {
                fighters[1].power = 100;
            }
        }
        // Base positions are backgroundX+59 and backgroundX+156; at combo step 2 in the alternate
        // layout they become +25 and +190.
        fighters[0].posX = backgroundX + 38 + 21;
        fighters[1].posX = backgroundX + 168 - 12;
        if(gameStarted && comboState == 2) {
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



    // Marks the current tutorial step as achieved when the expected input happens
    public static final void onInput(int keyCode, int keyState, int buttonState, boolean doubleTap, Actor hitActor) {
        if (!autoFight) return;
        // Only the low three bits of keyCode select the action.
        int action = keyCode & 0x7;
        clearFlags();
        if (isStarted) {
            if (buttonState != 0) return;
            if (lastItem != -1) return;
            // comboState is the current tutorial step. Each step is met only by its own input and
            // fighter state.
            if (action == 1
                    && comboState == 0
                    && fighters[0].currentAction == fighters[0].actionIds[19]) {
                achieved[0] = true;
                return;
            }
            if (action == 2
                    && comboState == 1
                    && fighters[0].currentAction == fighters[0].actionIds[20]) {
                achieved[1] = true;
                return;
            }
            if (comboState == 2 && fighters[0].velocity[1] == 0x20000) {
                achieved[2] = true;
                return;
            }
            if (comboState == 3) {
                if (action == 4) {
                    achieved[3] = true;
                    return;
                }
                // Any other input during step 3 puts fighter 0's health back to 50, so the step
                // can be retried.
                fighters[0].health = 50;
                return;
            }
            if (comboState == 4) {
                if (doubleTap) {
                    achieved[4] = true;
                    return;
                }
                // Refills health and sets bit 4 of dirtyFlags while waiting for the double tap.
                fighters[0].health = 100;
                dirtyFlags |= 4;
                return;
            }
        } else if (gameStarted) {
            if (buttonState == 1 && comboState == 0) {
                achieved[5] = true;
                return;
            }
            if (hitActor == fighters[0] && comboState == 1) {
                achieved[6] = true;
                return;
            }
            if (hitActor == fighters[0] && comboState == 2) {
                achieved[7] = true;
                return;
            }
            // This step completes once fighter 1 is at or below 50 health, whatever the input.
            if (!(fighters[1].health > 50) && comboState == 3)
                achieved[8] = true;
        }
    }

    public static final void advance() {
        if (isStarted) return;
        if (!gameStarted) return;
        if (comboState == 1) {
            fighters[0].moveX = 0;
            fighters[0].moveY = 0;
            fighters[0].speedX = 0;
            fighters[0].speedY = 0;
            fighters[0].knockbackX = 0;
            fighters[0].knockbackY = 0;
            fighters[0].actionTimer = 0;
            fighters[0].hitTimer = 0;
            fighters[0].comboCount = 0;
            // Places fighter 1 at 156 pixels right of backgroundX, after fighter 0's motion and
            // timers are cleared.
            fighters[1].posX = backgroundX + 168 - 12;
            canMove = true;
            return;
        }
        // Checks every call, so step 3 can complete from fighter 1's health alone.
        if (comboState == 3)
            onInput(0, fighters[1].health, 0, false, null);
    }

    public final void drawSlots(int leftSlot, int rightSlot) {
        graphics.setClip(0, 0, 208, 208);
        boxesRight.setAnim(1);
        if (leftSlot != -1) {
            boxesRight.facingRight = true;
            boxesRight.drawFrame(89, 208, false);
            // Sets the text baseline 5 pixels above the bottom edge, using font 1's height.
            drawText(imageData[leftSlot], 1, 4, 208 - fontMetrics[1][1] - 5, 20);
        }
        if (rightSlot != -1) {
            boxesRight.facingRight = false;
            boxesRight.drawFrame(119, 208, false);
            // Puts facing back to right so later draws are not mirrored.
            boxesRight.facingRight = true;
            drawText(imageData[rightSlot], 1, 203, 208 - fontMetrics[1][1] - 5, 24);
        }
    }

    public final void drawBorders(boolean doLeft, boolean doRight) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 208, 25, 0);
        graphics.fillRect(183, 208, 25, 0);
        boxesRight.setAnim(18);
        boxesRight.facingRight = true;
        if (doLeft) {
            graphics.fillRect(0, 208, 25, 0);
            boxesRight.drawFrame(8, 196, false);
        }
        if (doRight) {
            graphics.fillRect(183, 208, 25, 0);
            boxesRight.offsetFrame(1);
            boxesRight.drawFrame(188, 196, false);
        }
    }

    /**
     * Left-pads to six digits: 42 becomes "000042". Values of 100000 or more are returned as they
     * are.
     */
    public final String padNumber(int num) {
        if (num < 10) return "00000" + num;
        if (num < 100) return "0000" + num;
        if (num < 1000) return "000" + num;
        if (num < 10000) return "00" + num;
        if (num < 100000) return "0" + num;
        return "" + num;
    }

    // Builds the score and time tables from the stored text entries
    public final void parseTable() {
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            // Entries 131-140 hold the score text, 121-130 the names and 141-150 a single rank
            // digit, one per table row.
            GameCanvas.buf = imageData[131 + loopIndex];
            highScoreNames[loopIndex] = new String(imageData[121 + loopIndex]);
            int place = 100000;
            for (currentColor = 0; currentColor < 6; currentColor++) {
                // Six ASCII digits per entry, most significant first: "001250" gives 0*100000 +
                // ... + 5*10 + 0 = 1250.
                highScores[loopIndex] += place * (GameCanvas.buf[currentColor] - 0x30);
                place /= 10;
            }
            digits[loopIndex] = (byte) (imageData[141 + loopIndex][0] - 0x30);
            bestTimeNames[loopIndex] = new String(highScoreNames[loopIndex]);
            bestTimeRanks[loopIndex] = digits[loopIndex];
            // Seeds best times 10 down to 1, so row 0 holds the largest value and the table stays
            // in descending order.
            bestTimeSeconds[loopIndex] = (char) (10 - loopIndex);
        }
        // Drops the last entry reference before collecting.
        GameCanvas.buf = null;
        System.gc();
    }

    /**
     * Splits bestTime in seconds: 3725 gives hours 1, creditPage 2, continueCount 5.
     */
    public final void splitTime() {
        int raw = bestTime;
        hours = bestTime / 3600;
        raw -= 3600 * hours;
        creditPage = raw / 60;
        raw -= 60 * creditPage;
        continueCount = raw;
    }

    public final String twoDigits(int num) {
        return "" + (num < 10 ? "0" : "") + num;
    }

    /**
     * Expects bestTimeSeconds in descending order. Returns the first row whose stored time is
     * lower, or an equal row other than the last. A zero time never ranks.
     */
    public final boolean findRankIndex(int time) {
        cursorPos = 0;
        if (time == 0) return false;
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            if (time > bestTimeSeconds[loopIndex]) {
                cursorPos = loopIndex;
                return true;
            }
            if (time == bestTimeSeconds[loopIndex] && loopIndex < 9) {
                cursorPos = loopIndex++;
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as findRankIndex, applied to highScores. A zero score never ranks.
     */
    public final boolean findScoreIndex(int score) {
        cursorPos = 0;
        if (score == 0) return false;
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            if (score > highScores[loopIndex]) {
                cursorPos = loopIndex;
                return true;
            }
            if (score == highScores[loopIndex] && loopIndex < 9) {
                cursorPos = loopIndex++;
                return true;
            }
        }
        return false;
    }
}
