import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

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

	public static int[] boxX = new int[14];
	public static int[] boxY = new int[14];
	public static int[] particleVx = new int[14];
	public static int[] particleVy = new int[14];
	public static int[] boxFlags = new int[14];
	public static int[] frameOnHit = new int[14];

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
}
