import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean savedGameFound = false;

	public static boolean difficultyRaised = false;

	public static int[] dirMap = { 
		Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
		Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT270
		};

	public static InputStream dataStream;
	
	public static short glyphIndex[][];
	public static short fontMetrics[][];
	public static byte[][] gameTexts;
	public static byte[][] helpLines;
	public static int helpPage;
	public static boolean forcePause = false;

	public static Image backgroundImage = null;
	public static Image[] images = null;

	public static int[][] frameTable = null;

	public static Graphics graphics = null;

	public static int frameCounter = 0;
	public long lastFrameTime = 0L;

	public static long currentTime = 0L;

	public static int screenTimer = 0;

	public static int menuIndex2 = 0;

	public static int menuOpenStep = 0;

	public static int overlayPhase = 0;

	public static boolean forceStep = false;

	public static boolean secondTick = false;

	public long secondStartTime = 0L;

	public static Object lock = null;

	public static boolean blinkPhase = true;

	public static boolean redrawUnderDialog = true;

	public static int highlightColor = -1;

	public static int flashTimer = -1;

	public static int colorSet;

	public static int colorIndex;

	public static int lockTimer = -1;

	public static int dirtyFlags = 0;

	public static String message = null;

	public static int messageSlot = 0;

	public static int messageTimer = 0;

	public static String label;

	public static boolean keepScore = false;

	public static int lastScore = 0;

	public static AnimData[] fighterBanks = new AnimData[2];

	public static AnimPlayer itemPlayer = new AnimPlayer();


	public static AnimData menuBank = new AnimData();

	public static AnimPlayer menuPlayer = new AnimPlayer();


	public static AnimData boxBank = new AnimData();

	public static AnimPlayer boxesMain = new AnimPlayer();


	public static AnimData fontBank = new AnimData();

	public static AnimPlayer fontPlayer = new AnimPlayer();


	public static AnimData hudBank = new AnimData();

	public static AnimPlayer hudPlayer = new AnimPlayer();


	public static Actor[] fighters = new Actor[2];

	public static Actor[] drawOrder = new Actor[2];

	public int continuesLeft;

	public static int[] fighterIds = new int[2];

	public int[] fighterPalettes = new int[2];
	public int[] descriptionIds = new int[2];
	public static int[] scores = new int[2];
	public static int[] comboPoints = new int[2];
	public static int[] resultValues = new int[7];

	public static boolean bonusAwarded = false;

	public byte[] roundsWon = new byte[2];

	public static boolean bonusRound = false;

	public static boolean bonusStarted = false;

	public static int boxesSpawned = 0;

	public static int boxesHit = 0;

	public static int spawnInterval = 0;

	public static int boxSpeed;

	public static int hitsSinceSpeedUp;

	public static int missesSinceSlowDown;

	public static int missesApplied;

	public int[] randomOpponents = new int[4];

	public static int gameMode = 0;

	public int completedDifficulty = -1;

	public static int stage = 0;

	public int survivalHealth = 100;

	public int animCounter = 0;

	public int menuCursor = 0;

	public int cursorOffset = 0;

	public static int savedCursor = -1;

	public int roundWinner = 0;

	public static int fighterGap = 100;

	/**
	 * Holds one image's header, palette and pixels while it is decoded.
	 */
	public static byte[] imageBuffer = new byte[10240];

	public static int difficulty = 0;

	public static int timeLimitOption = 3;

	public static int roundsOption = 1;

	public static boolean fullGauge = false;

	public static boolean debugMode = false;

	public int roundsToWin = 0;

	public int roundIndex = 0;

	public static int timeLeft = 0;

	public static int overlayItem = -1;

	public static int overlayTimer = -1;

	public static int roundTimeLimit;

	public static int playerCount;

	public static int lastChoice = -1;

	public static int seed;

	public static int[] menuSelection = new int[2];

	public byte unlockFlags = 3;

	public static int tileWidth = 0;

	public static int tileHeight = 0;

	public static int gridX = 0;

	public static int gridY = 0;

	public static int gridSize = 0;


	public static int menuIndex = 0;


	public static int yesNoCursor = 0;

	public static byte previousState = 1;

	public static byte savedPreviousState;

	public static boolean tutorialActive = false;

	public static int lessonIndex = -1;

	public static int lessonCount = 5;

	public static boolean tutorialPart1 = false;

	public static boolean tutorialPart2 = false;

	public static boolean lessonDone = false;

	public static boolean achieved[] = new boolean[9];

	public static boolean lessonKeysShown = false;

	public static int redrawFlags = 0;

	public static int savedTimeLimitOption = 0;

	public static int aiStepFrames = 0;

	public static boolean pinPlayer = false;

	public static int pauseDelay = 0;

	public static boolean tutorialEnabled = true;

	public static int achievementCount = 0;

	public static int savedOpponentPalette = 0;

	public static boolean skipSelectScreen = false;

	public static String[] highScoreNames = new String[10];

	public static int[] highScores = new int[10];

	public static byte highScoreFighters[] = new byte[10];

	public static String[] survivalNames = new String[10];

	public static char[] survivalWins = new char[10];

	public static byte[] survivalFighters = new byte[10];

	public static int hiddenRecordRows = 0;

	public static int recordsPage = 0;

	public static int entryCount = 0;

	public static int playTime = 0;

	public static int winCount = 0;

	public static int hours = 0;

	public static int minutes = 0;

	public static int seconds = 0;

	public static String timeLine = null;

	public static String winsLine = null;

	public static boolean newBestRecord = false;

	public static String enteredName = null;

	public static int nameCursor = 0;

	public static char[] nameChar = new char[1];

	public static int newRecordRow = 0;

	public static boolean noSavedData = false;

	public static byte[] animMap = {
			0, 1, 2, 3, 2, 4, 4, 5, 6
			};

	public static byte scriptMap[] = {
			0, 1, 2, 3, 2, 4, 4
			};

	public static byte[] sheetRows = {
			33, 31, 30, 32, 37, 29, 36, 34, 28
			};

	public static byte[] portraitRows = {
			6, 11, 7, 9, 21, 8, 10
			};

	public static byte[] pictureRows = {
			12, 13, 14, 15, 22, 16, 17
			};

	public static byte[] arcadeOpponents = {
			9, 10, 7, 11, 12, 8, 13, 5, 6
			};

	public static byte[] survivalOpponents = {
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
	 * Rows are indexed by difficulty and columns by stage; the cell becomes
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

	public static byte dummyActions[][] = {{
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

	public static byte[] startSkillLevels = {
			26, 42, 52
			};

	public static long shakeEndTime = 0L;

	public static int shakeAmplitude = 0;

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
	public static int[] boxVx = new int[14];
	public static int[] boxVy = new int[14];
	public static int[] boxFlags = new int[14];
	public static int[] boxEndAnim = new int[14];

	/**
	 * spawnBox and updateBoxes index this array by slot, so it must hold 14 players before any box
	 * is spawned.
	 */
	public static AnimPlayer[] boxPlayers;
	public static Actor[] boxOwners = new Actor[14];
	public static Actor[] boxTargets = new Actor[14];

	public static int pressedKeys;
	public static int releasedKeys;

	public static int heldKeys;

	public static int tappedKeys;

	public static int previousHeldKeys;

	public static int scrollX = 0;

	public static int scrollY = 0;

	public static int backgroundX = 0;

	public static int backgroundY = -24;

	public static ByteArrayInputStream cachedPak = null;

	public static String currentPak;

	public static int pakEntryCount;

	/**
	 * At most 50 pak entries are supported.
	 */
	public static int[] entryOffsets = new int[50];

	public static int headerSize;

	public static int[] entrySizes = new int[50];

	public static boolean pendingMusicOn = false;

	public static boolean musicOn = false;

	public static int musicVolume = 66;

	public static boolean pendingSoundEffectsOn = false;

	public static boolean soundEffectsOn = false;

	public static int soundEffectsVolume = 66;

	public static byte[] wrappedText = new byte[1024];

	public static byte lineBuffer[] = new byte[1024];

	public static int wrappedTextLength;

	public static long frameCounter3;

	public static boolean trainingMenuPending;

	public static int scrollDir;

	public static int menuInputDelay;

	public static boolean menuOpen;

	public static int beatenFighters;

	private boolean loadingResources = true;

	public static byte[] currentText;

	public byte cleanupIndex;

	public int loopIndex;

	public int currentColor;

	public int bottomColor;

	public int comboTimer;

	public int focusIndex;

	public static byte screenState = 0;
	public static byte nextScreenState = 1;

	public static boolean suspended = false;

	public static Random random = null;

	public static int randomValue = 0;

	public static long lastStepTime;

	public static int unloadStep = 0;

	public static byte[] slotRecord = new byte[33];

	public static boolean cycleTilesets;

	public static byte gameDataRecord[] = new byte[207];

	public static byte[] scoreDigits = new byte[6];

	public static byte[] nameBytes = new byte[5];

	public static Object savedLock = null;

	public boolean arrowPointsLeft;

	/**
	 * Starts a screen shake. Strength 0 shakes for 800 ms at up to 4 px, anything else for 1000 ms at
	 * up to 6 px. paintScene shakes while currentTime < shakeEndTime.
	 */
	public static final void startScreenShake(int strength) {
		int duration;
		int amplitude;
		if (strength == 0)
		{
			duration = 800;
			amplitude = 4;
		}
		else
		{
			duration = 1000;
			amplitude = 6;
		}
		shakeEndTime = currentTime + duration;
		shakeAmplitude = amplitude;
	}

	public final void paintScene() {
		// The scrolling background is drawn only when lastChoice is -1 and tutorialActive is off or
		// gameMode is neither 0 nor 6. Otherwise flat colour bands are drawn.
		if (lastChoice == -1 && (!tutorialActive || gameMode != 0 && gameMode != 6)) {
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
				// jitter of up to shakeAmplitude pixels.
				cameraX = backgroundX;
				cameraY = backgroundY;
				// Screen shake while the shake timer runs
				if (currentTime < shakeEndTime) {
					backgroundX = cameraX + randomRange(-shakeAmplitude, shakeAmplitude);
					backgroundY = cameraY + randomRange(-shakeAmplitude, shakeAmplitude);
				}
				// Shake can push X past the 0..110 range, so X is clamped again. Y is left as
				// shaken.
				if (backgroundX > 110)
					backgroundX = 110;
				else if (backgroundX < 0) {
					backgroundX = 0;
				}
			}
			scrollX = backgroundX;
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
		if (overlayItem != -1) {
			// Only item 9 copies fighter 0's facing. Every other item is drawn facing right.
			if (overlayItem == 9)
				itemPlayer.facingRight = fighters[0].facingRight;
			else {
				itemPlayer.facingRight = true;
			}
			if (tutorialActive) {
				if (lessonIndex == 0 && tutorialPart2)
					itemPlayer.setAnim(8);
				itemPlayer.drawFrame(208 / 2, 41 + 65, 
						false);
			} else {
				itemPlayer.drawFrame(208 / 2, 41 + 43, 
						false);
			}
			onInput(0, 0, 1, false, null);
			// overlayTimer counts frames down and hides the item when it reaches 0. At -1 the item
			// stays shown.
			if (overlayTimer != -1) {
				overlayTimer--;
				if (overlayTimer == 0) {
					overlayItem = -1;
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
				if (gameMode != 5) {
					drawText(gameTexts[36 + fighterIds[1]], 1, 177, 15, 40);
				} else {
					drawText(gameTexts[74], 1, 208 / 2, -1, 17);
				}
			} else {
				drawText(gameTexts[62], 1, 208 - 4, 4, 24);
			}
		}
		if ((dirtyFlags & 0x100) != 0 && gameMode != 5) {
			graphics.setClip(0, 0, 208, 29);
			graphics.setColor(0);
			graphics.fillRect(27, 0, 50 - 2, 7 + 8 + 1);
			String scoreText = "";
			int score = scores[0];
			if (gameMode == 2)
				score = winCount;
			// Left-pad the score with zeros to six digits. 42 becomes "000042" and 0 becomes
			// "000000". Values of 100000 and above get no padding.
			loopIndex = 100000;
			while (loopIndex > 1) {
				if (score >= loopIndex)
					break;
				scoreText = scoreText + "0";
				loopIndex /= 10;
			}
			scoreText += score;
			drawString(scoreText, 1, 29, 16, 36);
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
			// hudPlayer is shared by every HUD sprite, so palette and animation are set again
			// before each draw.
			hudPlayer.palette = fighterPalettes[0];
			hudPlayer.setAnim(5);
			hudPlayer.offsetFrame(fighterIds[0]);
			hudPlayer.drawFrame(89, 0, false);
			if (!bonusRound) {
				hudPlayer.facingRight = false;
				hudPlayer.palette = fighterPalettes[1];
				hudPlayer.setAnim(5);
				hudPlayer.offsetFrame(fighterIds[1]);
				// Facing is flipped for the right portrait and then restored to true, the state
				// the other HUD draws expect.
				hudPlayer.drawFrame(89 + 30, 0, false);
				hudPlayer.facingRight = true;
			}
		}
		if ((dirtyFlags & 0x40) != 0 && gameMode != 5) {
			graphics.setClip(0, 0, 208, 29);
			graphics.setColor(0);
			graphics.fillRect(89, 9, 29, 18);
			if (timeLimitOption == 4 && !bonusRound)
				drawString("\247", 2, 208 / 2, 29, 33);
			else {
				// A negative timeLeft shows as 0.
				drawString("" + (timeLeft < 0 ? 0 : timeLeft), 2, 208 / 2, 29, 33);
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
			hudPlayer.palette = 0;
			hudPlayer.setAnim(4);
			hudPlayer.drawFrame(104, 208, false);
		}
		if (screenState != 45 && screenState != 2 && screenState != 3 && screenState != 50 && screenState != 64) {
			if ((dirtyFlags & 0x10) != 0 && !tutorialActive && !trainingMenuPending) {
				graphics.setClip(0, 197, 208, 11);
				hudPlayer.palette = 0;
				hudPlayer.setAnim(3);
				for (loopIndex = 0; loopIndex < roundsWon[0]; loopIndex++)
					hudPlayer.drawFrame(0 + loopIndex * 6, 208, false);
			}
			if ((dirtyFlags & 0x20) != 0 && !bonusRound && !tutorialActive && !trainingMenuPending) {
				graphics.setClip(0, 197, 208, 11);
				hudPlayer.palette = 0;
				hudPlayer.setAnim(3);
				// Right-side block marks step 6 px leftward from the screen edge, mirrored. Facing
				// is restored afterward.
				hudPlayer.facingRight = false;
				for (loopIndex = 0; loopIndex < roundsWon[1]; loopIndex++)
					hudPlayer.drawFrame(208 - loopIndex * 6, 208, false);
				hudPlayer.facingRight = true;
			}
		}
		if ((dirtyFlags & 0x200) != 0) {
			if (fighterIds[0] != 0 && fighterIds[1] != 0) {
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
		if (lessonKeysShown && tutorialActive)
			drawSoftKeys(gameMode == 6 ? 83 : 86, 84);
		// Every bit is consumed here, so callers must set bits again on each frame they want
		// redrawn.
		dirtyFlags = 0;
	}


    public static final void showMessage(int fighter, int textId) {
        // Messages appear only in game states 30, 38 and 41, and never in attract mode.
        if (!tutorialActive && (screenState == 30 || screenState == 38 || screenState == 41)) {
            if (textId == 68) {
                message = new StringBuffer().append(new String(gameTexts[textId])).append(" ").append(fighters[fighter].hitPercent).append(" %")
                        .toString();
            } else if (textId == 67) {
                message = new StringBuffer().append(fighters[fighter].hitCount).append(" ").append(new String(gameTexts[textId])).toString();
            } else if (textId != 70 && textId != 69 && textId != 71 && textId != 72) {
                message = new String(gameTexts[textId]);
            } else {
                message = new StringBuffer().append(boxesHit).append(" ").append(new String(gameTexts[textId])).toString();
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

    public final void drawVersusScreen() {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(2302838);
        graphics.fillRect(0, 16, 208, 54);
        graphics.fillRect(0, 114, 208, 54);
        graphics.setColor(8816262);
        graphics.drawString(new String(gameTexts[82]), 104, 178, 17);
        graphics.setColor(8816262);
        graphics.fillRect(79, 201, 50, 2);
        if (animCounter > 0) {
            graphics.setColor(16777215);
            // The fill is multiplied before dividing so small steps still show. A animCounter of 5
            // draws 250 / 11 = 22 pixels.
            graphics.fillRect(79, 201, 50 * animCounter / 11, 2);
        }
        menuPlayer.setAnim(14);
        menuPlayer.drawFrame(104, 98, false);
        menuPlayer.setAnim(15);
        loopIndex = fighterIds[0];
        menuPlayer.offsetFrame(loopIndex);
        // Palettes above 1 are shown as palette 1 on this screen.
        menuPlayer.palette = fighterPalettes[0] > 1 ? 1 : fighterPalettes[0];
        menuPlayer.drawFrame(0, -6, false);
        currentText = gameTexts[36 + loopIndex];
        drawString(new String(currentText).toUpperCase(), 0, 10, 72, 6);
        menuPlayer.setAnim(16);
        currentColor = fighterIds[1];
        menuPlayer.offsetFrame(currentColor);
        if (!tutorialActive && (stage != 1 || !tutorialPart2)) {
            menuPlayer.palette = fighterPalettes[1] > 1 ? 1 : fighterPalettes[1];
        } else {
            menuPlayer.palette = savedOpponentPalette;
        }
        menuPlayer.drawFrame(208, 199, false);
        currentText = gameTexts[36 + currentColor];
        drawString(new String(currentText).toUpperCase(), 0, 196, 170, 10);
        currentText = gameTexts[43 + descriptionIds[0]];
        wrapText(currentText, 1, 110, 52);
        drawTextAligned(wrappedText, wrappedTextLength, 1, 135, 42, 3);
        currentText = gameTexts[43 + descriptionIds[1]];
        wrapText(currentText, 1, 110, 52);
        drawTextAligned(wrappedText, wrappedTextLength, 1, 57, 140, 3);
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
        graphics.drawString(new String(gameTexts[82]), 104, 176, 17);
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
        boxVx[slot] = vx;
        boxVy[slot] = vy;
        boxFlags[slot] = flags;
        boxOwners[slot] = owner;
        boxEndAnim[slot] = endAnim;
        if ((boxFlags[slot] & 1) != 0) {
            boxPlayers[slot].data = owner.sprite.data;
            boxPlayers[slot].palette = owner.sprite.palette;
        } else {
            boxPlayers[slot].data = boxBank;
        }
        if (owner != null) {
            boxPlayers[slot].facingRight = owner.sprite.facingRight;
            // The velocity is mirrored when the owner faces left, so callers give the rightward
            // speed.
            if (!owner.facingRight) {
                boxVx[slot] *= -1;
            }
        }
        boxPlayers[slot].setAnim(anim);
        boxPlayers[slot].playsWhileLocked = false;
        return slot;
    }

    public final void updateBoxes() {
        boxLoop: for (int i = 0; i < 14; i++) {
            if (boxFlags[i] != 0) {
                // In these game states boxes are neither moved nor drawn.
                if (screenState != 2 && screenState != 3 && screenState != 50 && screenState != 64) {
                    // Bit 2 moves a box only while fighters[0].hitStun is negative.
                    if ((boxFlags[i] & 2) != 0 && fighters[0].hitStun < 0) {
                        boxX[i] += boxVx[i];
                        boxY[i] += boxVy[i];
                    } else if ((boxFlags[i] & 0x400) != 0) {
                        // Keep the box between the two fighters
                        loopIndex = fighterGap / 2;
                        // The box sits half of fighterGap to the right of the leftmost
                        // fighter. With x values 40 and 140 and a distance of 100, it sits at 90.
                        loopIndex += fighters[0].posX > fighters[1].posX ? fighters[1].posX : fighters[0].posX;
                        boxX[i] = loopIndex;
                        boxY[i] = 173;
                    } else if ((boxFlags[i] & 0x100) != 0) {
                        boxX[i] += boxVx[i];
                        boxY[i] += boxVy[i];
                        boxTargets[i].posX += boxVx[i];
                        boxTargets[i].posY += boxVy[i];
                        // The carried target stops within 30 pixels of either screen edge, and it
                        // stops rising above y 68.
                        if (boxTargets[i].posX <= scrollX + 30 || boxTargets[i].posX >= scrollX + 208 - 30) {
                            boxVx[i] = 0;
                        }
                        if (boxTargets[i].posY < 68) {
                            boxVy[i] = 0;
                        }
                        // The carry ends when time runs out outside timeLimitOption 4, when the target
                        // has no health left, or when carryTime reaches the owner's limits[3]. A
                        // knockout during the carry is worth 3000 points in both score tables.
                        if (timeLimitOption != 4 && timeLeft <= 0 || boxTargets[i].health <= 0 || boxTargets[i].carryTime >= boxOwners[i].limits[3]) {
                            boxFlags[i] = 0;
                            boxTargets[i].setAction(boxTargets[i].actionIds[5]);
                            boxOwners[i].setAction(boxOwners[i].actionIds[1]);
                            if (boxTargets[i].health <= 0) {
                                comboPoints[boxOwners[i].playerIndex] += 3000;
                                scores[boxOwners[i].playerIndex] += 3000;
                                dirtyFlags |= 0x100;
                            }
                        }
                    } else if ((boxFlags[i] & 0x200) != 0) {
                        // Unlike 0x100, only the target moves here and the box stays in place.
                        boxTargets[i].posX += boxVx[i];
                        boxTargets[i].posY += boxVy[i];
                        if (boxTargets[i].posY < 108) {
                            boxVy[i] = 0;
                        }
                        if (timeLimitOption != 4 && timeLeft <= 0 || boxTargets[i].health <= 0 || boxTargets[i].carryTime >= boxOwners[i].limits[3]) {
                            boxFlags[i] = 0;
                            boxTargets[i].setAction(boxTargets[i].actionIds[5]);
                            boxOwners[i].setAction(boxOwners[i].actionIds[1]);
                            if (boxTargets[i].health <= 0) {
                                comboPoints[boxOwners[i].playerIndex] += 3000;
                                scores[boxOwners[i].playerIndex] += 3000;
                                dirtyFlags |= 0x100;
                            }
                        }
                    }
                    // && binds tighter than ||, so bit 8 adds gravity every frame and bit 0x10
                    // only on even frames, which gives half the pull.
                    if ((boxFlags[i] & 8) != 0 || (boxFlags[i] & 0x10) != 0 && (frameCounter & 1) == 0) {
                        boxVy[i]++;
                    }
                    if ((boxFlags[i] & 0x20) != 0 && boxY[i] > 168) {
                        boxY[i] = 168;
                        // A bounce on the floor at 168 reverses vertical speed and keeps three
                        // quarters of it. Integer division truncates toward zero, so 8 becomes -24
                        // and then -6.
                        boxVy[i] *= -3;
                        boxVy[i] /= 4;
                    }
                    // Leaving the left edge turns an outgoing boomerang (0x40 without 0x80) back
                    // once. Any other box is removed and counts as a miss. Leaving the right edge
                    // removes the box without counting a miss.
                    if (boxX[i] < scrollX) {
                        if ((boxFlags[i] & 0x40) != 0 && (boxFlags[i] & 0x80) == 0) {
                            boxPlayers[i].setAnim(boxEndAnim[i]);
                            boxVx[i] *= -1;
                            boxFlags[i] |= 0x80;
                            boxOwners[i].boxState = 1;
                        } else {
                            boxFlags[i] = 0;
                            missesSinceSlowDown++;
                        }
                    } else if (boxX[i] > scrollX + 208) {
                        if ((boxFlags[i] & 0x40) != 0 && (boxFlags[i] & 0x80) == 0) {
                            boxPlayers[i].setAnim(boxEndAnim[i]);
                            boxVx[i] *= -1;
                            boxFlags[i] |= 0x80;
                            boxOwners[i].boxState = 1;
                        } else {
                            boxFlags[i] = 0;
                        }
                    } else if (boxY[i] < 0) {
                        boxFlags[i] = 0;
                    } else if (boxY[i] > 173) {
                        boxFlags[i] = 0;
                    } else {
                        boxPlayers[i].drawFrame(boxX[i], boxY[i], true);
                        if ((boxFlags[i] & 4) != 0) {
                            int other = i + 1;
                            while (true) {
                                if (other >= 14) {
                                    continue boxLoop;
                                }
                                // Only later slots are tested, so each pair of solid boxes is
                                // checked once per frame. The velocity product must be zero or
                                // negative, so two boxes flying the same way never collide.
                                if ((boxFlags[other] & 4) != 0 && boxVx[i] * boxVx[other] <= 0 && checkOverlap(boxPlayers[i], boxPlayers[other]) != -1) {
                                    break;
                                }
                                other++;
                            }
                            if ((boxFlags[i] & 0x40) != 0) {
                                boxPlayers[i].setAnim(boxEndAnim[i]);
                                boxVx[i] *= -1;
                                boxFlags[i] |= 0x80;
                                boxOwners[i].boxState = 1;
                            } else {
                                boxFlags[i] &= ~4;
                                boxPlayers[i].setAnim(boxEndAnim[i]);
                                boxVx[i] = 0;
                                boxVy[i] = 0;
                            }
                            if ((boxFlags[other] & 0x40) != 0) {
                                boxPlayers[other].setAnim(boxEndAnim[other]);
                                boxVx[other] *= -1;
                                boxFlags[other] |= 0x80;
                                boxOwners[other].boxState = 1;
                                continue;
                            }
                            boxFlags[other] &= ~4;
                            boxPlayers[other].setAnim(boxEndAnim[other]);
                            boxVx[other] = 0;
                            boxVy[other] = 0;
                            continue;
                        }
                        // Boxes that are not solid disappear once their non-looping animation
                        // ends.
                        if (boxPlayers[i].finished) {
                            boxFlags[i] = 0;
                        }
                    }
                }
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
        while (loopIndex < attacker.attackBoxCount) {
            currentColor = 0;
            while (currentColor < target.bodyBoxCount) {
                bottomColor = attacker.attackCenterX[loopIndex] - target.bodyCenterX[currentColor];
                if (bottomColor < 0) {
                    bottomColor *= -1;
                }
                comboTimer = attacker.attackCenterY[loopIndex] - target.bodyCenterY[currentColor];
                if (comboTimer < 0) {
                    comboTimer *= -1;
                }
                if (bottomColor < attacker.attackHalfW[loopIndex] + target.bodyHalfW[currentColor] && comboTimer < attacker.attackHalfH[loopIndex] + target.bodyHalfH[currentColor]) {
                    return attacker.attackStyle[loopIndex];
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
            if (boxFlags[i] == 0 || (boxFlags[i] & 4) == 0 || checkOverlap(player, boxPlayers[i]) == -1) {
                i++;
                continue;
            }
            count++;
            boxFlags[i] &= ~4;
            boxPlayers[i].setAnim(boxEndAnim[i]);
            boxVx[i] = 0;
            boxVy[i] = 0;
            playSoundEffect(4, 1, 100, 10);
            break;
        }
        return count;
    }

    public final int deflectBoxesFront(AnimPlayer player) {
        int count = 0;
        int i = 0;
        while (i < 14) {
            if (boxFlags[i] == 0 || (boxFlags[i] & 4) == 0 || checkOverlap(player, boxPlayers[i]) == -1) {
                i++;
                continue;
            }
            // A box hit at or below its own body top while still on animation 0 switches to
            // animation 1 and is not stopped. It does not count as a deflection.
            if (boxPlayers[i].bodyCenterY[0] - player.attackCenterY[0] <= 0 && boxPlayers[i].animIndex == 0) {
                boxPlayers[i].setAnim(1);
                boxEndAnim[i] = 4;
            } else {
                count++;
                boxFlags[i] &= ~4;
                boxPlayers[i].setAnim(boxEndAnim[i]);
                boxVx[i] = 0;
                boxVy[i] = 0;
                playSoundEffect(4, 1, 100, 10);
            }
            break;
        }
        return count;
    }

    public final void checkBoxHits(Actor actor) {
        actor.boxIncoming = 0;
        for (int i = 0; i < 14; i++) {
            if ((boxFlags[i] & 4) != 0) {
                if (boxOwners[i] != actor) {
                    actor.boxIncoming = 1;
                    // boxIncoming is set for any solid box from another owner, even one beyond the
                    // 164-pixel range.
                    if (Math.abs(boxX[i] - actor.posX) < 164) {
                        if ((boxFlags[i] & 0x40) != 0) {
                            loopIndex = actor.checkHit(boxPlayers[i], true, false);
                        } else {
                            loopIndex = actor.checkHit(boxPlayers[i], true, true);
                        }
                        if (loopIndex > 0) {
                            actor.stateFlags |= 0x40;
                            if ((boxFlags[i] & 0x40) != 0) {
                                // A boomerang that has not turned back yet rebounds only when the
                                // fighters are more than 82 apart. Otherwise it is consumed and
                                // its owner's slot is cleared.
                                if ((boxFlags[i] & 0x80) == 0 && fighterGap > 82) {
                                    boxPlayers[i].setAnim(boxEndAnim[i]);
                                    boxVx[i] *= -1;
                                    boxFlags[i] |= 0x80;
                                    boxOwners[i].boxState = 1;
                                    return;
                                }
                                boxOwners[i].boxState = 2;
                                boxOwners[i].boxSlot = -1;
                                boxFlags[i] = 0;
                                boxVx[i] = 0;
                                boxVy[i] = 0;
                                return;
                            }
                            boxFlags[i] &= ~4;
                            boxPlayers[i].setAnim(boxEndAnim[i]);
                            boxVx[i] = 0;
                            boxVy[i] = 0;
                            missesSinceSlowDown++;
                            return;
                        }
                        if (loopIndex == -1) {
                            // The actor caught the box and sends it back
                            actor.caughtBox = 1;
                            boxX[i] = actor.posX;
                            // A caught box is reflected at one and a half times its speed, so 6
                            // becomes -18 and then -9. Ownership passes to the catcher, so the box
                            // can now hit its former owner.
                            boxVx[i] *= -3;
                            boxVx[i] /= 2;
                            boxPlayers[i].facingRight = actor.sprite.facingRight;
                            boxOwners[i] = actor;
                            return;
                        }
                    }
                } else if ((boxFlags[i] & 0x80) != 0) {
                    loopIndex = actor.checkHit(boxPlayers[i], false, false);
                    if (loopIndex > 0) {
                        boxOwners[i].boxState = 2;
                        boxOwners[i].boxSlot = -1;
                        boxFlags[i] = 0;
                        boxVx[i] = 0;
                        boxVy[i] = 0;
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
        Actor target = owner.opponent;
        // The carry box starts 52 pixels in front of the target. vy is negated, so a positive
        // value moves upward. Flags 257 are carry and owner data.
        int slot = spawnBox(owner, target.posX + (target.facingRight ? 52 : -52), target.posY, vx, vy * -1, anim, 0, 257);
        boxTargets[slot] = target;
        owner.boxSlot = slot;
        // Reset because the carry's release compares carryTime with the owner's limits[3].
        target.carryTime = 0;
        target.setAction(target.actionIds[16]);
    }

    public static final void liftOpponent(Actor owner, int vx, int vy, int anim) {
        Actor target = owner.opponent;
        // Flags 513 are lift and owner data.
        int slot = spawnBox(owner, target.posX, owner.posY, vx, vy * -1, anim, 0, 513);
        boxTargets[slot] = target;
        owner.boxSlot = slot;
        target.carryTime = 0;
        target.setAction(target.actionIds[16]);
    }

    public static final void spawnEffect(Actor owner, int anim) {
        // Flags 1 give a stationary box centred on screen at floor height. It is removed when its
        // animation ends.
        owner.boxSlot = spawnBox(owner, scrollX + 104, 168, 0, 0, anim, 0, 1);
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
        fontBank.load("/BASIC_ANIM.pak", 0);
        fontPlayer.data = fontBank;
        boxBank.load("/BASIC_ANIM.pak", 1);
        boxesMain.data = boxBank;
        hudBank.load("/BASIC_ANIM.pak", 2);
        itemPlayer.data = hudBank;
        // Both effect players share one animation data set.
        hudPlayer.data = hudBank;
        menuBank.load("/BASIC_ANIM.pak", 3);
        menuPlayer.data = menuBank;
        loadImage("/INIT.pak", 40, 0, 0, 0);
        closeInput();
        loadFont();
        gameTexts = loadTexts(0);
    }


    public final void loadAsset(int asset) {
        switch (asset) {
            case 0:
                // A mutable image that loadBackground composes the background into.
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
                helpLines = loadTexts(1);
                // Text 2 gets the MIDlet-Version property appended after a space.
                helpLines[2] = new StringBuffer().append(new String(helpLines[2])).append(" ")
                        .append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString().getBytes();
                fighterBanks[0] = new AnimData();
                fighterBanks[1] = new AnimData();
                return;
            case 15:
                // Must run before loadMenuAsset 29, which configures players 0..11.
                boxPlayers = new AnimPlayer[14];
                loopIndex = 0;
                while (loopIndex < 14) {
                    boxPlayers[loopIndex] = new AnimPlayer();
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
        pressedKeys |= keyToMask(key);
    }

    public final void keyReleased(int key) {
        // Releases are kept apart from presses so that a press and a release in the same frame can
        // both be seen.
        releasedKeys |= keyToMask(key);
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
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 131072;
            case KEY_NUM1:
                return 256;
            case KEY_NUM2:
                return 512;
            case KEY_NUM3:
                return 1024;
            case KEY_NUM4:
                return 2048;
            case KEY_NUM5:
                return 4096;
            case KEY_NUM6:
                return 8192;
            case KEY_NUM7:
                return 16384;
            case KEY_NUM8:
                return 32768;
            case KEY_NUM9:
                return 65536;
            default:
                return 0;
        }
    }

    private static final void updateKeys() {
        // previousHeldKeys keeps the previous frame's state, so callers can detect changes.
        previousHeldKeys = heldKeys;
        // Keys released since the last update are cleared first.
        heldKeys &= ~releasedKeys;
        // Keys that were tapped during the previous frame are then cleared, ending their one-frame
        // hold.
        heldKeys &= ~tappedKeys;
        // keys pressed and released within the same frame are held for one frame
        tappedKeys = pressedKeys & releasedKeys;
        heldKeys |= pressedKeys;
        // The accumulators restart empty for the next frame.
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public static final void resetKeys() {
        heldKeys = 0;
        tappedKeys = 0;
        previousHeldKeys = 0;
    }

    public final int loadBackground(int tileset, int palette) {
        colorSet = tileset;
        colorIndex = palette;
        // In auto-fight mode 6 the tileset and palette are recorded but nothing is loaded or
        // drawn.
        if (tutorialActive && gameMode == 6) {
            return 1;
        }
        loadImage("/TILESET1.pak", 0, tileset, palette, 0);
        Graphics backgroundGraphics;
        (backgroundGraphics = backgroundImage.getGraphics()).drawImage(images[0], 0, 0, 20);
        // append a mirrored copy of the strip to its right, one column at a time
        for (int column = 0; column < images[0].getWidth(); column++) {
            backgroundGraphics.setClip(images[0].getWidth() + column, 0, 1, images[0].getHeight());
            // Each pass draws the strip shifted so that target column width+c shows source column
            // width-1-c. With a 160-wide strip, x=160 shows column 159 and x=319 shows column 0.
            backgroundGraphics.drawImage(images[0], 1 + 2 * column, 0, 20);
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

    public final void loadProfile(int fighter, int entry) {
        openPak("/PROFILE.pak", 0 + entry);
        try {
            fighters[fighter].limits = new byte[4];
            dataStream.read(fighters[fighter].limits);
            fighters[fighter].attackDamage = new byte[4];
            dataStream.read(fighters[fighter].attackDamage);
            // Only the player's attackDamage values are scaled by difficulty: doubled for group 0, times
            // 3/2 for group 1 (5 becomes 7 in integer math).
            if (fighter == 0) {
                loopIndex = 0;
                while (loopIndex < 4) {
                    if (difficulty == 0) {
                        fighters[0].attackDamage[loopIndex] *= 2;
                    } else if (difficulty == 1) {
                        fighters[0].attackDamage[loopIndex] = (byte) (fighters[0].attackDamage[loopIndex] * 3 / 2);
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
            // A profile is 29 bytes: 4 limit, 4 damage, 4×2 range and 13 profile bytes.
            fighters[fighter].profileData = new byte[13];
            dataStream.read(fighters[fighter].profileData);
        } catch (Exception e) {}
        closeInput();
    }

    public static final void clearProfile(int fighter) {
        fighters[fighter].limits = null;
        fighters[fighter].attackDamage = null;
        fighters[fighter].profileData = null;
        if (fighters[fighter].rangeTable != null) {
            for (int row = 0; row < 4; row++) {
                fighters[fighter].rangeTable[row] = null;
            }
        }
        fighters[fighter].rangeTable = null;
        System.gc();
    }

    public final void loadScripts(int fighter, int entry) {
        openPak("/SCRIPT.pak", 0 + entry);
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
                // Fields 1..3 of every entry add up to the size of scriptData; field 0 is not
                // counted. Entries (a,10,4,2) and (b,5,0,1) give 22 bytes.
                bottomColor += fighters[fighter].scripts[loopIndex][1];
                bottomColor += fighters[fighter].scripts[loopIndex][2];
                bottomColor += fighters[fighter].scripts[loopIndex][3];
                loopIndex++;
            }
            fighters[fighter].scriptData = new byte[bottomColor];
            dataStream.read(fighters[fighter].scriptData);
        } catch (Exception e) {}
        closeInput();
    }

    public final int loadActorAsset(int fighter, int step) {
        switch (step) {
            case 0:
                {
                    loopIndex = fighterIds[fighter];
                    loopIndex = animMap[loopIndex];
                    // Nothing is reloaded when this sheet is already loaded.
                    if (fighterBanks[fighter].index == loopIndex) {
                        return 1;
                    }
                    // Sheets from 3 up live in ANIM2 at index minus 3.
                    fighterBanks[fighter].load(loopIndex >= 3 ? "/ANIM2.pak" : "/ANIM1.pak", loopIndex >= 3 ? loopIndex - 3 : loopIndex);
                    System.gc();
                    return 1;
                }
            case 1:
                if (fighters[fighter].scriptData != null) {
                    return 1;
                }
                // A shared opponent reuses data already held, so nothing is loaded for fighter 1.
                if (fighter == 1 && bonusRound) {
                    return 1;
                }
                loopIndex = fighterIds[fighter];
                loopIndex = scriptMap[loopIndex];
                loadScripts(fighter, loopIndex);
                System.gc();
                return 1;
            case 2:
                if (fighters[fighter].limits != null) {
                    return 1;
                }
                loopIndex = fighterIds[fighter];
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
                    loopIndex = fighterIds[fighter];
                    loopIndex = sheetRows[loopIndex];
                    fighters[fighter].sprite.palette = this.fighterPalettes[fighter];
                    // Indices from 28 up come from SPRITE2; loadImage subtracts 28 itself.
                    loadImage(loopIndex >= 28 ? "/SPRITE2.pak" : "/SPRITE1.pak", 9 + fighter, loopIndex, this.fighterPalettes[fighter], 3);
                    bottomColor = fighterIds[fighter];
                    // For 2/4 and for 5/6, the strip entry of the shared sheet is pointed at each
                    // fighter's own slot, 9 or 10.
                    if (bottomColor != 5 && bottomColor != 6) {
                        if (bottomColor == 2 || bottomColor == 4) {
                            fighters[fighter].sprite.palette = fighter;
                            bottomColor = sheetRows[2];
                            frameTable[bottomColor][fighter] = 9 + fighter;
                            if (fighter == 1) {
                                bottomColor = sheetRows[2];
                                frameTable[bottomColor][0] = 9;
                                frameTable[bottomColor][1] = 10;
                            }
                        }
                    } else {
                        fighters[fighter].sprite.palette = fighter;
                        bottomColor = sheetRows[5];
                        frameTable[bottomColor][fighter] = 9 + fighter;
                        if (fighter == 1) {
                            bottomColor = sheetRows[5];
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
                    currentColor = portraitRows[fighterIds[fighter]];
                    bottomColor = this.fighterPalettes[fighter];
                    loadImage("/SPRITE1.pak", 36 + fighter, currentColor, bottomColor, 3);
                }
                return 1;
            default:
                return -1;
        }
    }

    /**
     * slot: slot in images; frame: entry in the pak; palette: palette
     * to apply; recordFlags: bit 0 records the slot in frameTable, and unless
     * bit 1 is set the slot is recorded for all four palettes.
     */
    public final int loadImage(String pakName, int slot, int frame, int palette, int recordFlags) {
        int headerLength;
        int picLength;
        int paletteLength;
        try {
            // Dispose of the previous image in this slot
            if (images[slot] != null) {
                images[slot] = null;
                System.gc();
            }
            // Sprite entries from 28 up are numbered within SPRITE2, and the caller picks that
            // file. Tiles from 2 up are read from TILESET2 at index minus 2.
            int threshold = 28;
            if (pakName.compareTo("/TILESET1.pak") == 0) {
                threshold = 2;
                if (frame >= 2) {
                    pakName = "/TILESET2.pak";
                }
            }
            openPak(pakName, frame >= threshold ? frame - threshold : frame);
            // Three little-endian 16-bit lengths: header, pixel data and one palette.
            headerLength = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            picLength = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            paletteLength = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            if (dataStream.read(imageBuffer, 0, headerLength) != headerLength) {
                return -1;
            }
            // Pixel data is written after a gap left for the palette, so the buffer ends up as
            // header | palette | pixels. All three must fit in the 10240-byte buffer.
            if (dataStream.read(imageBuffer, headerLength + paletteLength, picLength) != picLength) {
                return -1;
            }
            // The palette count follows the pixel data in the file.
            if ((dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8) < palette) {
                return -1;
            }
            if (palette != 0) {
                // Skips the palettes before the chosen one; with 48-byte palettes, palette 2 skips
                // 96 bytes.
                dataStream.skip(palette * paletteLength);
            }
            // the chosen palette goes between the header and the pixel data
            if (dataStream.read(imageBuffer, headerLength, paletteLength) != paletteLength) {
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
            images[slot] = Image.createImage(imageBuffer, 0, headerLength + paletteLength + picLength);
            if ((recordFlags & 1) != 0) {
                frameTable[frame][palette] = slot;
            }
            if ((recordFlags & 1) != 0 && (recordFlags & 2) == 0) {
                loopIndex = 0;
                while (loopIndex < 4) {
                    frameTable[frame][loopIndex] = slot;
                    loopIndex++;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        System.gc();
        return 1;
    }

    public final int loadMenuAsset(int step) {
        switch (step) {
            case 0:
                {
                    closeSpritePak();
                    openSpritePak();
                    // cycleCounter starts at -1, so the first call uses tileset 1, then 2 and 3,
                    // then 1 again.
                    int tileset = 1 + ++cycleCounter % 3;
                    if (cycleTilesets) {
                        loadBackground(tileset, 2);
                    } else {
                        loadBackground(0, 3);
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
                    boxPlayers[loopIndex].data = menuBank;
                    boxPlayers[loopIndex].setAnim(0);
                    // Frames are staggered 0,1,2,3,0,... so the ten players do not animate in
                    // step.
                    boxPlayers[loopIndex].offsetFrame(loopIndex % 4);
                    loopIndex++;
                }
                boxPlayers[10].data = menuBank;
                boxPlayers[10].setAnim(3);
                boxPlayers[10].playsWhileLocked = true;
                boxPlayers[11].data = menuBank;
                boxPlayers[11].setAnim(4);
                boxPlayers[11].playsWhileLocked = true;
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
        fighters[0].scriptData = null;
        fighters[0].scripts = null;
        fighters[1].scriptData = null;
        fighters[1].scripts = null;
        clearProfile(0);
        clearProfile(1);
        fighterBanks[0].release();
        fighterBanks[1].release();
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
     * @param pakName
     *                a string containing the file-path, i.e. "/FONT.pak"
     * 
     * @param section
     *                the number of the section to fast-forward to, i.e. 1
     */
    public static final void openPak(String pakName, int section) {
        try {
            if (pakName.compareTo("/SPRITE1.pak") == 0 && cachedPak != null) {
                dataStream = cachedPak;
                // reset() goes back to the start of the cached bytes, because a
                // ByteArrayInputStream's mark starts at 0.
                dataStream.reset();
            } else {
                dataStream = pakName.getClass().getResourceAsStream(pakName);
            }
            int dataSkipLength = 0;
            // the offset table is only read again when another pak is opened
            if (pakName != currentPak) {
                // Names are compared by reference. The literals callers pass are interned, so the
                // same literal matches. A name built at run time would always force the table to
                // be read again.
                currentPak = pakName;
                pakEntryCount = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
                // The header is a 2-byte entry count plus 4 bytes per entry; 10 entries give 2 +
                // 40 = 42 bytes.
                headerSize = 2 + (pakEntryCount << 2);
                for (int i = 0; i < pakEntryCount; i++) {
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
            byte[] skipBuffer = new byte[1024];
            // The skip is done by reading into a scratch buffer in 1024-byte chunks; 2500 bytes
            // become reads of 1024, 1024 and 452.
            for (; remaining > 1024; remaining -= 1024) {
                dataStream.read(skipBuffer, 0, 1024);
            }
            if (remaining > 0) {
                dataStream.read(skipBuffer, 0, remaining);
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

    public static final void playMusic(int track, int loopCount, int volume) {
        SoundManager.pendingId = track;
        SoundManager.loopCount = loopCount;
        SoundManager.volume = volume;
        SoundManager.musicRequested = true;
    }

    /**
     * As in playMusic, the first argument goes to SoundManager.pendingId and the second to
     * loopCount. This variant also sets unusedArgument and raises effectRequested instead of musicRequested.
     */
    public static final void playSoundEffect(int effect, int loopCount, int volume, int unused) {
        SoundManager.pendingId = effect;
        SoundManager.loopCount = loopCount;
        SoundManager.volume = volume;
        SoundManager.unusedArgument = unused;
        SoundManager.effectRequested = true;
    }

    public static final void stopSoundEffects() {
        SoundManager.stopSfx();
    }

    // Word-wraps textData into wrappedText so that each line fits maxWidth pixels, stopping after maxHeight pixels of lines.
    public static final void wrapText(byte[] textData, int fontIdx, int maxWidth, int maxHeight) {
        short[] glyphs = GameCanvas.glyphIndex[fontIdx];
        short[] metrics = GameCanvas.fontMetrics[fontIdx];
        int letterSpacing = metrics[0];
        int spaceSpacing = metrics[2];
        int lineSpacing = metrics[1];
        int wordWidth = 0;
        int gapWidth = 0;
        int curLines = 0;
        int wordStart = 0;
        GameCanvas.fontPlayer.setAnim(fontIdx);
        // lineSpacing must be non-zero. If maxHeight is under one line, maxLines is 0, the check at
        // the loop end never matches, and no line limit applies.
        int maxLines = maxHeight / lineSpacing;
        wrappedTextLength = 0;
        int lineLen = 0;
        int idx = 0;
        int j = 0;
        int copyIndex = 0;
        int filledWidth = 0;
        for (idx = 0; idx < textData.length; ++idx) {
            j = idx;
            // A run of spaces is measured into gapWidth, then the following word into wordWidth. Bytes
            // outside the glyph table count as zero width.
            if (idx < textData.length && textData[j] == 32) {
                gapWidth = 0;
                while (j < textData.length && textData[j] == 32) {
                    gapWidth += spaceSpacing;
                    ++j;
                }
            }
            if (j < textData.length && textData[j] != 32 && textData[j] != 10) {
                wordWidth = 0;
                wordStart = j;
                while (j < textData.length && textData[j] != 32 && textData[j] != 10) {
                    if ((textData[j] & 255) < glyphs.length) {
                        GameCanvas.fontPlayer.seekSprite(glyphs[textData[j] & 255]);
                        wordWidth += GameCanvas.fontPlayer.spriteWidth + letterSpacing;
                    }
                    ++j;
                }
            }
            // The word fits, so it is copied into lineBuffer together with its leading spaces. idx
            // becomes j - 1 because the loop's ++idx then moves it to j.
            if (wordWidth + gapWidth + filledWidth <= maxWidth) {
                filledWidth += wordWidth + gapWidth;
                gapWidth = 0;
                wordWidth = 0;
                copyIndex = idx;
                while (copyIndex < j) {
                    GameCanvas.lineBuffer[lineLen] = textData[copyIndex];
                    ++copyIndex;
                    ++lineLen;
                }
                if (j < textData.length) {
                    idx = j - 1;
                }
            }
            // The current line keeps filling unless the word overflowed, the text ended or a
            // newline was reached.
            if (wordWidth + gapWidth + filledWidth <= maxWidth && j != textData.length && textData[j] != 10) continue;
            if (lineLen != 0) {
                int k = 0;
                // Copying stops at the first zero byte, so lineBuffer must be zeroed after each
                // flush, as done below. The whole output must fit in the 1024-byte wrappedText.
                while (GameCanvas.lineBuffer[k] != 0) {
                    GameCanvas.wrappedText[GameCanvas.wrappedTextLength++] = GameCanvas.lineBuffer[k];
                    ++k;
                }
                k = 0;
                while (k < 256) {
                    GameCanvas.lineBuffer[k] = 0;
                    ++k;
                }
                // On overflow, idx lands on wordStart - 1, so the next pass starts at the
                // overflowing word itself and the spaces before it are dropped. Otherwise idx
                // jumps to the newline or the end, which the loop's ++idx then skips.
                idx = wordWidth + gapWidth + filledWidth > maxWidth ? wordStart - 1 : j;
                wordWidth = 0;
                gapWidth = 0;
                lineLen = 0;
            } else {
                idx = j;
            }
            // The separator is skipped when idx is at the last byte, so the text does not end with
            // a newline added here.
            if (idx < textData.length - 1) {
                GameCanvas.wrappedText[GameCanvas.wrappedTextLength++] = 10;
            }
            filledWidth = 0;
            if (++curLines == maxLines) break;
        }
    }

    public static final int measureString(String str, int fontId) {
        // String.getBytes() uses the platform default encoding, so only single-byte characters map
        // one-to-one onto glyph indices.
        return GameCanvas.measureText(str.getBytes(), fontId);
    }

    public static final int measureText(byte[] textData, int fontIdx) {
        int code;
        int totalWidth = 0;
        short[] glyphs = GameCanvas.glyphIndex[fontIdx];
        short[] metrics = GameCanvas.fontMetrics[fontIdx];
        int k = 0;
        while (k < textData.length) {
            if ((code = textData[k] & 255) < glyphs.length) {
                if (code == 32) {
                    totalWidth += metrics[2];
                } else {
                    GameCanvas.fontPlayer.setAnim(fontIdx);
                    GameCanvas.fontPlayer.seekSprite(GameCanvas.glyphIndex[fontIdx][code]);
                    totalWidth += GameCanvas.fontPlayer.spriteWidth + metrics[0];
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
        int code;
        short[] glyphIds = GameCanvas.glyphIndex[fontIdx];
        short[] metrics = GameCanvas.fontMetrics[fontIdx];
        int textHeight = metrics[1];
        int textWidth = 0;
        int originX = drawX;
        GameCanvas.fontPlayer.setAnim(fontIdx);
        for (int charIndex = 0; charIndex < drawLen; ++charIndex) {
            if ((code = textData[charIndex] & 255) < glyphIds.length) {
                // A newline only adds height. Width is summed only while textHeight is still one
                // line, which means only for the first line.
                if (code == 10) {
                    textHeight += metrics[1];
                } else if (textHeight == metrics[1]) {
                    if (code == 32) {
                        textWidth += metrics[2];
                    } else {
                        GameCanvas.fontPlayer.seekSprite(glyphIds[code]);
                        textWidth += GameCanvas.fontPlayer.spriteWidth + metrics[0];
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
        for (int charIndex = 0; charIndex < drawLen; ++charIndex) {
            if ((code = textData[charIndex] & 255) < glyphIds.length) {
                if (code == 32) {
                    drawX += metrics[2];
                } else {
                    // Each following line is re-measured up to the next newline and aligned from
                    // the original x, so every line of a block is aligned on its own.
                    if (code == 10) {
                        drawX = originX;
                        int lineW = 0;
                        for (int j = charIndex + 1; j < drawLen; ++j) {
                            int nextChar;
                            if ((nextChar = textData[j] & 255) < glyphIds.length) {
                                if (nextChar == 10) {
                                    break;
                                }
                                if (nextChar == 32) {
                                    lineW += metrics[2];
                                } else {
                                    GameCanvas.fontPlayer.seekSprite(glyphIds[nextChar]);
                                    lineW += GameCanvas.fontPlayer.spriteWidth + metrics[0];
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
                    if (code == 232) {
                        --drawY;
                    }
                    if (code == 45) {
                        drawY -= 2;
                    }
                    GameCanvas.fontPlayer.seekSprite(glyphIds[code]);
                    GameCanvas.fontPlayer.drawFrame(drawX, drawY, false);
                    drawX += GameCanvas.fontPlayer.spriteWidth + metrics[0];
                    if (code == 232) {
                        ++drawY;
                    }
                    if (code == 45) {
                        drawY += 2;
                    }
                }
            }
        }
    }

    public final void drawFighterSelect() {
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 208, 208);
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        GameCanvas.drawText(gameTexts[35], 0, 104, 11, 3);
        GameCanvas.graphics.setClip(0, 16, 208, 176);
        GameCanvas.graphics.drawImage(backgroundImage, backgroundX, backgroundY, 20);
        GameCanvas.graphics.setColor(6425600);
        GameCanvas.graphics.fillRect(0, 125, 208, 35);
        GameCanvas.menuPlayer.setAnim(9);
        this.loopIndex = 0;
        while (this.loopIndex < 8) {
            // Slots 5 and 6 use palette 3 while unlockFlags bits 1 and 2 are set. In gameMode 1, slots
            // whose bit is set in beatenFighters use palette 2 instead, except on screen 9.
            if (this.loopIndex == 5 && (this.unlockFlags & 1) != 0 || this.loopIndex == 6 && (this.unlockFlags & 2) != 0) {
                GameCanvas.menuPlayer.palette = 3;
            } else {
                GameCanvas.menuPlayer.palette = 0;
            }
            if (GameCanvas.gameMode == 1 && (GameCanvas.beatenFighters & 1 << this.loopIndex) != 0 && screenState != 9) {
                GameCanvas.menuPlayer.palette = 2;
            }
            GameCanvas.menuPlayer.offsetFrame(this.loopIndex);
            GameCanvas.menuPlayer.drawFrame(104, 0, false);
            ++this.loopIndex;
        }
        GameCanvas.menuPlayer.palette = 0;
        GameCanvas.menuPlayer.setAnim(7);
        GameCanvas.menuPlayer.drawFrame(104, 203, false);
        if (screenState == 9) {
            this.loopIndex = this.menuCursor;
        } else {
            this.loopIndex = fighterIds[0];
        }
        GameCanvas.menuPlayer.setAnim(10);
        GameCanvas.menuPlayer.offsetFrame(this.loopIndex);
        frameCounter3 += 1;
        // On screen 9 the highlight blinks, drawn on 2 of every 4 frames.
        if (GameCanvas.frameCounter3 % 4L < 2L || screenState != 9) {
            GameCanvas.menuPlayer.drawFrame(104, 0, false);
        }
        if (gameMode == 4) {
            this.loopIndex = 11;
        } else {
            this.loopIndex = 12;
        }
        GameCanvas.menuPlayer.setAnim(this.loopIndex);
        if (screenState == 9) {
            this.loopIndex = 0;
        } else {
            this.loopIndex = this.menuCursor;
        }
        GameCanvas.menuPlayer.offsetFrame(this.loopIndex);
        if (GameCanvas.frameCounter3 % 4L < 2L || screenState != 10 || currentColor > 1 || GameCanvas.gameMode != 5 && GameCanvas.gameMode != 1) {
            GameCanvas.menuPlayer.drawFrame(104, 0, false);
        }
        if (blinkPhase) {
            if ((this.unlockFlags & 4) != 0) {
                GameCanvas.menuPlayer.setAnim(13);
                GameCanvas.menuPlayer.offsetFrame(0);
                GameCanvas.menuPlayer.drawFrame(104, 0, false);
            }
            if ((this.unlockFlags & 8) != 0) {
                GameCanvas.menuPlayer.setAnim(13);
                GameCanvas.menuPlayer.offsetFrame(1);
                GameCanvas.menuPlayer.drawFrame(104, 0, false);
            }
        }
        if (this.menuCursor != 7) {
            this.focusIndex = this.menuCursor;
        } else if (blinkPhase) {
            // With menuCursor 7, the focus steps through slots 0..6 once per blink, skipping slot
            // 5 while bit 1 is set and slot 6 while bit 2 is set.
            this.focusIndex = this.focusIndex == 6 ? 0 : this.focusIndex + 1;
            if (this.focusIndex == 5 && (this.unlockFlags & 1) != 0) {
                ++this.focusIndex;
            }
            if (this.focusIndex == 6 && (this.unlockFlags & 2) != 0) {
                this.focusIndex = 0;
            }
            if (GameCanvas.gameMode == 1 && beatenFighters != 0) {
                this.loopIndex = 0;
                // Capped at 7 steps so the loop ends even if every slot is excluded.
                while (this.loopIndex < 7
                        && ((GameCanvas.beatenFighters & 1 << this.focusIndex) != 0 && screenState != 9
                        || this.focusIndex == 6 && (this.unlockFlags & 2) != 0
                        || this.focusIndex == 5 && (this.unlockFlags & 1) != 0)) {
                    this.focusIndex = (this.focusIndex + 1) % 7;
                    ++this.loopIndex;
                }
            }
        }
        GameCanvas.menuPlayer.setAnim(8);
        if (screenState == 9) {
            this.loopIndex = this.focusIndex;
        } else {
            this.loopIndex = fighterIds[0];
        }
        GameCanvas.menuPlayer.offsetFrame(this.loopIndex);
        GameCanvas.menuPlayer.drawFrame(89, 208, false);
        // loopIndex and currentColor are scratch fields. The two names drawn below read them, so
        // they must be set here, before loopIndex is reused for the box loop.
        if (screenState == 9) {
            this.currentColor = 0;
        } else {
            this.currentColor = this.focusIndex;
        }
        GameCanvas.menuPlayer.facingRight = false;
        GameCanvas.menuPlayer.offsetFrame(this.currentColor);
        GameCanvas.menuPlayer.drawFrame(119, 208, false);
        GameCanvas.menuPlayer.facingRight = true;
        GameCanvas.drawString(new String(gameTexts[36 + this.loopIndex]).toUpperCase(), 0, 12, 119, 36);
        GameCanvas.drawString(new String(gameTexts[36 + this.currentColor]).toUpperCase(), 0, 198, 119, 40);
        this.loopIndex = 0;
        while (this.loopIndex < 10) {
            // Ten box sets 20 px apart, at x 12, 32, ..., 192.
            this.currentColor = 12 + this.loopIndex * 20;
            boxPlayers[this.loopIndex].drawFrame(this.currentColor, 208, false);
            ++this.loopIndex;
        }
        this.drawSoftKeys(19, 85);
    }

    public final void drawTitle() {
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 208, 208);
        switch (screenState) {
            case 6: {
                GameCanvas.drawText(gameTexts[161], 0, 104, 4, 17);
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
            boxPlayers[this.loopIndex].drawFrame(this.currentColor, 208, false);
            ++this.loopIndex;
        }
        // Painted last, so it covers whatever earlier steps drew in the bottom 16 rows.
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 192, 208, 16);
    }

    public final void drawItemList() {
        this.drawTitle();
        ++menuIndex2;
        // Nine rows 19 px apart starting at y 24, so gameTexts needs entries up to menuCursor + 8.
        for (int row = 0; row < 9; ++row) {
            int textIdx = 0 + this.menuCursor + row;
            int textWidth = GameCanvas.measureText(gameTexts[textIdx], 1);
            if (row == this.cursorOffset) {
                GameCanvas.menuPlayer.setAnim(6);
                GameCanvas.menuPlayer.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                GameCanvas.menuPlayer.facingRight = true;
                // The arrows sit on either side of the centred text; for a 60-px label they go at
                // x = 49 and 161. Frame 0 shows on 2 of every 5 ticks, and facingRight is reset to
                // true afterwards.
                GameCanvas.menuPlayer.drawFrame((208 - textWidth - 50) / 2, 24 + row * 19 - 6, false);
                GameCanvas.menuPlayer.facingRight = false;
                GameCanvas.menuPlayer.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                GameCanvas.menuPlayer.drawFrame((208 + textWidth + 54) / 2, 24 + row * 19 - 6, false);
                GameCanvas.menuPlayer.facingRight = true;
            }
            GameCanvas.drawText(gameTexts[textIdx], 1, 104, 24 + row * 19, 3);
        }
    }

    public final void drawPauseMenu() {
        this.redrawPausedScene();
        // Subtraction binds tighter than the shift, so this is (2 << (3 - d)) + 2, with a negative
        // menuOpenStep treated as 0. That gives 18 at 0, 10 at 1, 6 at 2 and 4 at 3. The text menu
        // below is drawn only in the 18 case.
        gridSize = (2 << 3 - (menuOpenStep < 0 ? 0 : menuOpenStep)) + 2;
        GameCanvas.hudPlayer.setAnim(7);
        GameCanvas.hudPlayer.seekSprite(0);
        tileWidth = GameCanvas.hudPlayer.spriteWidth;
        tileHeight = GameCanvas.hudPlayer.spriteHeight;
        // tileWidth and tileHeight hold the tile width and height. The grid is centred
        // horizontally: 18 tiles of 10 px give 180, so x = 14. Vertically it is centred in a
        // 168-px band, then moved down 29 px.
        gridX = (208 - gridSize * tileWidth) / 2;
        gridY = (168 - gridSize * tileHeight) / 2 + 16 + 13;
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        for (int row = 0; row < gridSize; ++row) {
            for (int col = 0; col < gridSize; ++col) {
                GameCanvas.hudPlayer.drawFrame(gridX + col * tileWidth, gridY + row * tileHeight, false);
            }
        }
        if (menuOpenStep <= 0) {
            GameCanvas.drawText(gameTexts[151], 1, 60, 55, 20);
            GameCanvas.drawText(gameTexts[152], 1, 60, 74, 20);
            GameCanvas.drawText(gameTexts[soundEffectsOn ? 157 : 158], 1, 140, 74, 20);
            GameCanvas.drawText(gameTexts[153], 1, 60, 93, 20);
            GameCanvas.drawText(gameTexts[musicOn ? 157 : 158], 1, 140, 93, 20);
            GameCanvas.drawText(gameTexts[154], 1, 60, 112, 20);
            GameCanvas.drawText(gameTexts[debugMode ? 157 : 158], 1, 140, 112, 20);
            GameCanvas.drawText(gameTexts[155], 1, 60, 131, 20);
            GameCanvas.drawText(gameTexts[156], 1, 60, 150, 20);
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.drawRect(gridX, gridY, gridSize * tileWidth + 1, gridSize * tileHeight + 1);
            this.drawArrowButton(48, 63 + menuIndex * 19);
            // Rows 1 to 3 are on/off toggles (text 157 or 158, chosen by flag), so only they get
            // arrows on both sides. The arrows move 2 px outward on alternate phases.
            if (menuIndex <= 3 && menuIndex >= 1) {
                GameCanvas.graphics.setColor(0xFFFFFF);
                this.arrowPointsLeft = true;
                this.drawArrowButton(137 - 2 * (frameCounter % 5 < 2 ? 0 : 1), 63 + menuIndex * 19);
                this.arrowPointsLeft = false;
                int textWidth = 0;
                switch (menuIndex) {
                    case 1: {
                        textWidth = soundEffectsOn ? 157 : 158;
                        break;
                    }
                    case 2: {
                        textWidth = musicOn ? 157 : 158;
                        break;
                    }
                    case 3: {
                        textWidth = debugMode ? 157 : 158;
                    }
                }
                try {
                    textWidth = GameCanvas.measureText(gameTexts[textWidth], 1);
                }
                catch (Exception e) {
                    System.out.println("Exception found using stringWidth when drawing ingame menu : " + e);
                }
                GameCanvas.graphics.setColor(0xFFFFFF);
                this.drawArrowButton(141 + textWidth + 2 * (frameCounter % 5 < 2 ? 0 : 1), 63 + menuIndex * 19);
            }
            this.drawBorders(true, true);
        }
    }

    public final void drawTrainingPauseMenu() {
        this.redrawPausedScene();
        GameCanvas.graphics.setClip(0, 0, 208, 208);
        // Gives 25 columns at menuOpenStep 0, but only gridSize - 9 rows are drawn (16 at menuOpenStep
        // 0), while gridY centres gridSize - 8 rows.
        gridSize = (2 << 3 - (menuOpenStep < 0 ? 0 : menuOpenStep)) + 9;
        GameCanvas.hudPlayer.setAnim(7);
        GameCanvas.hudPlayer.seekSprite(0);
        tileWidth = GameCanvas.hudPlayer.spriteWidth;
        tileHeight = GameCanvas.hudPlayer.spriteHeight;
        gridX = (208 - gridSize * tileWidth) / 2;
        gridY = (168 - (gridSize - 8) * tileHeight) / 2 + 29 + 3;
        for (int row = 0; row < gridSize - 9; ++row) {
            for (int col = 0; col < gridSize; ++col) {
                GameCanvas.hudPlayer.drawFrame(gridX + col * tileWidth, gridY + row * tileHeight, false);
            }
        }
        if (menuOpenStep <= 0) {
            GameCanvas.drawText(gameTexts[194], 1, 104, (gridY - 3 + 29 + 0) / 2, 3);
            GameCanvas.drawText(gameTexts[151], 1, 24, 63, 20);
            this.loopIndex = menuSelection[0];
            this.currentColor = menuSelection[1];
            // menuSelection[0] picks a group of dummyActions (0..3), and menuSelection[1] must stay
            // inside that group's length (5, 2, 3 or 2). The chosen entry is an offset from text
            // 171.
            this.bottomColor = dummyActions[this.loopIndex][this.currentColor];
            GameCanvas.drawText(gameTexts[165], 1, 24, 82, 20);
            // These values end at x 180, and the left arrow below is placed from that edge using
            // the measured width.
            GameCanvas.drawText(gameTexts[167 + this.loopIndex], 1, 180, 82, 24);
            GameCanvas.drawText(gameTexts[166], 1, 24, 101, 20);
            GameCanvas.drawText(gameTexts[171 + this.bottomColor], 1, 180, 101, 24);
            GameCanvas.drawText(gameTexts[155], 1, 24, 120, 20);
            GameCanvas.drawText(gameTexts[156], 1, 24, 139, 20);
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.drawRect(gridX, gridY, gridSize * tileWidth - 1, (gridSize - 9) * tileHeight + 1);
            this.drawArrowButton(14, 71 + menuIndex * 19);
            if (menuIndex <= 2 && menuIndex >= 1) {
                int textWidth = 0;
                switch (menuIndex) {
                    case 1: {
                        textWidth = 167 + this.loopIndex;
                        break;
                    }
                    case 2: {
                        textWidth = 171 + this.bottomColor;
                    }
                }
                try {
                    textWidth = GameCanvas.measureText(gameTexts[textWidth], 1);
                }
                catch (Exception e) {
                }
                GameCanvas.graphics.setColor(0xFFFFFF);
                this.arrowPointsLeft = true;
                this.drawArrowButton(177 - textWidth - 2 * (frameCounter % 5 < 2 ? 0 : 1), 71 + menuIndex * 19);
                this.arrowPointsLeft = false;
                GameCanvas.graphics.setColor(0xFFFFFF);
                this.drawArrowButton(185 + 2 * (frameCounter % 5 < 2 ? 0 : 1), 71 + menuIndex * 19);
            }
            this.drawBorders(true, true);
        }
    }

    /**
     * Converts unlockFlags bits 1 and 2 into bits 4 and 8 depending on completedDifficulty, then always saves.
     * Returns 55, 56 or 57 for the bits converted, or -1 for none. Nothing in this class sets bits
     * 1 or 2 again after construction, so each conversion happens at most once.
     */
    public final byte unlockFighters() {
        byte unlockScreen = -1;
        if (this.completedDifficulty == 0) {
            if ((this.unlockFlags & 1) != 0) {
                unlockScreen = 55;
            }
            this.unlockFlags = (byte)(this.unlockFlags | 0x40);
        } else if (this.completedDifficulty == 1) {
            // Only the completedDifficulty 0 branch sets bit 0x40, so on difficulty 1 that bit decides whether
            // bit 2 or bit 1 is examined.
            if ((this.unlockFlags & 0x40) != 0) {
                if ((this.unlockFlags & 2) != 0) {
                    unlockScreen = 56;
                }
            } else if ((this.unlockFlags & 1) != 0) {
                unlockScreen = 55;
            }
            this.unlockFlags = (byte)(this.unlockFlags | 0x20);
        } else if (this.completedDifficulty == 2) {
            if ((this.unlockFlags & 1) != 0 && (this.unlockFlags & 2) != 0) {
                unlockScreen = 57;
            } else if ((this.unlockFlags & 1) != 0) {
                unlockScreen = 55;
            } else if ((this.unlockFlags & 2) != 0) {
                unlockScreen = 56;
            }
            // Only bit 0x10 is cleared here; bits 0x20 and 0x40 stay set.
            this.unlockFlags = (byte)(this.unlockFlags & 0xFFFFFFEF);
        }
        // Clearing bit 1 or 2 stops drawFighterSelect from drawing slot 5 or 6 with palette 3 and from
        // skipping it. Bit 4 or 8 turns on that slot's anim 13 overlay.
        if (unlockScreen == 57) {
            this.unlockFlags = (byte)(this.unlockFlags & 0xFE);
            this.unlockFlags = (byte)(this.unlockFlags | 4);
            this.unlockFlags = (byte)(this.unlockFlags & 0xFD);
            this.unlockFlags = (byte)(this.unlockFlags | 8);
        } else if (unlockScreen == 55) {
            this.unlockFlags = (byte)(this.unlockFlags & 0xFE);
            this.unlockFlags = (byte)(this.unlockFlags | 4);
        } else if (unlockScreen == 56) {
            this.unlockFlags = (byte)(this.unlockFlags & 0xFD);
            this.unlockFlags = (byte)(this.unlockFlags | 8);
        }
        this.saveGameData();
        return unlockScreen;
    }

    /**
     * unlockFlags and menuSelection are not reset, so conversions made by unlockFighters and menu choices
     * survive.
     */
    public final void resetState() {
        bonusRound = false;
        tutorialActive = false;
        stage = 0;
        lastChoice = -1;
        overlayItem = -1;
        tutorialPart2 = false;
        this.completedDifficulty = -1;
    }


    // Runs one frame of the screen state machine.
    public final void update() {
        currentTime = System.currentTimeMillis();
        secondTick = false;
        if (currentTime - this.lastFrameTime > 25L) {
            frameCounter++;
            this.lastFrameTime = currentTime;
            if (currentTime - secondStartTime > 1000L) {
                secondTick = true;
                secondStartTime = currentTime;
            }
        }
        blinkPhase = !blinkPhase;
        updateKeys();
        if (screenState != 2 && screenState != 3 && screenState != 50 && screenState != 64) {
            if (screenTimer >= 0) {
                screenTimer--;
            }
            if (flashTimer >= 0) {
                flashTimer--;
                if (flashTimer < 0) {
                    highlightColor = -1;
                }
            }
            if (lockTimer >= 0) {
                lockTimer--;
                if (lockTimer < 0) {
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
                    result = loadMenuAsset(menuCursor - 21);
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
                drawText(gameTexts[80], 1, 91, 98, 20);
                drawText(gameTexts[81], 1, 91, 114, 20);
                drawText(gameTexts[79], 1, 104, 42, 17);
                drawArrowButton(79, 107 + menuIndex * 16);
                drawSoftKeys(-1, 85);
                if ((heldKeys & ~previousHeldKeys & 0x201) != 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 1;
                        return;
                    }
                    break;
                }
                if ((heldKeys & ~previousHeldKeys & 0x8002) != 0) {
                    menuIndex = (menuIndex + 1) % 2;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x401010) != 0) {
                    loadGameData();
                    if (noSavedData) {
                        parseTable();
                        timeLimitOption = 2;
                        saveGameData();
                    }
                    screenState = 65;
                    musicOn = menuIndex == 0;
                    soundEffectsOn = menuIndex == 0;
                    menuIndex = 0;
                    menuCursor = 0;
                    playMusic(2, 1, 100);
                    return;
                }
                break;
            case 2:
                if ((heldKeys & ~previousHeldKeys & 0x8002) != 0) {
                    menuIndex = (menuIndex + 1) % 6;
                    menuOpenStep = 0;
                } else if ((heldKeys & ~previousHeldKeys & 0x200000) != 0) {
                    screenState = previousState;
                    menuOpenStep = -1;
                    lock = savedLock;
                } else if ((heldKeys & ~previousHeldKeys & 0x201) != 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 5;
                    }
                    menuOpenStep = 0;
                } else if ((heldKeys & ~previousHeldKeys & 0x401010) != 0
                        || menuIndex >= 1 && menuIndex <= 3 && (heldKeys & ~previousHeldKeys & 0x280c) != 0) {
                    switch (menuIndex) {
                        case 0:
                            screenState = previousState;
                            menuOpenStep = -1;
                            lock = savedLock;
                            break;
                        case 1:
                            menuOpenStep = 0;
                            soundEffectsOn = !soundEffectsOn;
                            if (!soundEffectsOn) {
                                stopSoundEffects();
                            }
                            break;
                        case 2:
                            menuOpenStep = 0;
                            musicOn = !musicOn;
                            if (!musicOn) {
                                stopSoundEffects();
                            }
                            break;
                        case 3:
                            menuOpenStep = 0;
                            debugMode = !debugMode;
                            break;
                        case 4:
                            savedPreviousState = previousState;
                            previousState = screenState;
                            redrawUnderDialog = true;
                            screenState = 64;
                            yesNoCursor = 1;
                            overlayPhase = 1;
                            break;
                        case 5:
                            savedPreviousState = previousState;
                            previousState = screenState;
                            screenState = 50;
                            yesNoCursor = 1;
                            overlayPhase = 1;
                            break;
                        default:
                            break;
                    }
                }
                if (screenState == previousState) {
                    resetKeys();
                    dirtyFlags = 511;
                    paintHud();
                    return;
                }
                if (menuOpenStep == 3) {
                    menuIndex = 0;
                }
                drawPauseMenu();
                forcePause = false;
                if (menuOpenStep < 0) {
                    return;
                }
                menuOpenStep--;
                return;
            case 3:
                if ((heldKeys & ~previousHeldKeys & 0x8002) != 0) {
                    menuIndex = menuIndex == 4 ? 0 : menuIndex + 1;
                    menuOpenStep = 0;
                } else if ((heldKeys & ~previousHeldKeys & 0x200000) != 0) {
                    trainingMenuPending = false;
                    screenState = previousState;
                    menuOpenStep = -1;
                    lock = savedLock;
                } else if ((heldKeys & ~previousHeldKeys & 0x201) != 0) {
                    menuIndex = menuIndex == 0 ? 4 : menuIndex - 1;
                    menuOpenStep = 0;
                } else if ((heldKeys & ~previousHeldKeys & 0x401010) != 0
                        || (menuIndex == 1 || menuIndex == 2) && (heldKeys & ~previousHeldKeys & 0x280c) != 0) {
                    trainingMenuPending = false;
                    switch (menuIndex) {
                        case 0:
                            screenState = previousState;
                            menuOpenStep = -1;
                            lock = savedLock;
                            break;
                        case 1:
                            loopIndex = menuSelection[0];
                            if ((heldKeys & ~previousHeldKeys & 0x200804) != 0) {
                                loopIndex = loopIndex == 0 ? 3 : loopIndex - 1;
                            } else {
                                loopIndex = loopIndex == 3 ? 0 : loopIndex + 1;
                            }
                            menuSelection[0] = loopIndex;
                            menuSelection[1] = 0;
                            menuOpenStep = 0;
                            screenTimer = 20;
                            break;
                        case 2:
                            loopIndex = menuSelection[0];
                            currentColor = menuSelection[1];
                            currentText = dummyActions[loopIndex];
                            if ((heldKeys & ~previousHeldKeys & 0x200804) != 0) {
                                currentColor = currentColor == 0 ? currentText.length - 1 : currentColor - 1;
                            } else {
                                currentColor = currentColor == currentText.length - 1 ? 0 : currentColor + 1;
                            }
                            menuSelection[1] = currentColor;
                            menuOpenStep = 0;
                            screenTimer = 20;
                            break;
                        case 3:
                            savedPreviousState = previousState;
                            previousState = screenState;
                            redrawUnderDialog = true;
                            screenState = 64;
                            yesNoCursor = 1;
                            overlayPhase = 1;
                            break;
                        case 4:
                            savedPreviousState = previousState;
                            previousState = screenState;
                            screenState = 50;
                            yesNoCursor = 1;
                            overlayPhase = 1;
                            break;
                        default:
                            break;
                    }
                }
                if (screenState == previousState) {
                    resetKeys();
                    dirtyFlags = 511;
                    paintHud();
                    return;
                }
                if (menuOpenStep == 3) {
                    menuIndex = 0;
                }
                drawTrainingPauseMenu();
                forcePause = false;
                if (menuOpenStep < 0) {
                    return;
                }
                menuOpenStep--;
                return;
            case 4:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                drawLoadingBar(10 + 3 * menuCursor);
                if (menuCursor == 0) {
                    if (unloadStep == 0) {
                        loopIndex = 8;
                        while (loopIndex <= 40) {
                            images[loopIndex] = null;
                            loopIndex++;
                        }
                        unloadStep++;
                        return;
                    }
                    if (unloadStep == 1) {
                        fighters[0].scriptData = null;
                        fighters[0].scripts = null;
                        fighters[1].scriptData = null;
                        fighters[1].scripts = null;
                        clearProfile(0);
                        clearProfile(1);
                        unloadStep++;
                        return;
                    }
                    if (unloadStep == 2) {
                        fighterBanks[0].release();
                        fighterBanks[1].release();
                        unloadStep++;
                        return;
                    }
                    if (unloadStep == 3) {
                        SoundManager.stopSfx();
                        unloadStep++;
                        return;
                    }
                    if (unloadStep == 4) {
                        unloadStep++;
                        System.gc();
                        return;
                    }
                }
                if (loadMenuAsset(menuCursor) > 0) {
                    drawLoadingBar(10 + 3 * menuCursor);
                    menuCursor++;
                    return;
                }
                if (nextScreenState != -1) {
                    menuCursor = 0;
                    screenState = nextScreenState;
                    if (screenState == 10) {
                        loopIndex = 0;
                        while (loopIndex < 7) {
                            if ((beatenFighters & 1 << loopIndex) == 0) {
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
                stopSoundEffects();
                timeLine = null;
                winsLine = null;
                enteredName = null;
                message = null;
                if (previousState != 65) {
                    playMusic(2, 1, 100);
                }
                if (savedCursor == -1) {
                    menuCursor = 1;
                } else {
                    menuCursor = savedCursor - cursorOffset;
                }
                screenState = 6;
                lock = null;
                menuInputDelay = 3;
                loadGameData();
                roundsWon[1] = 0;
                roundsWon[0] = 0;
                roundIndex = 0;
                winCount = 0;
                scores[1] = 0;
                scores[0] = 0;
                previousState = screenState;
            }
            case 6:
                drawItemList();
                drawSoftKeys(-1, 85);
                if (menuInputDelay > 0) {
                    resetKeys();
                }
                menuInputDelay--;
                if ((heldKeys & ~previousHeldKeys & 0x8002) != 0) {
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
                if ((heldKeys & ~previousHeldKeys & 0x201) != 0) {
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
                if ((heldKeys & ~previousHeldKeys & 0x401030) != 0) {
                    menuIndex2 = 0;
                    menuCursor += cursorOffset;
                    resetState();
                    savedTimeLimitOption = timeLimitOption;
                    savedCursor = menuCursor;
                    if (menuCursor == 1) {
                        stopSoundEffects();
                        playSoundEffect(1, 1, 100, 10);
                        gameMode = 0;
                        continuesLeft = 2;
                        label = new String(gameTexts[1 + gameMode]).toUpperCase();
                        screenState = 7;
                        menuIndex = difficulty;
                        if (tutorialEnabled) {
                            tutorialActive = true;
                            achievementCount = 0;
                        }
                    } else if (menuCursor == 4) {
                        gameMode = 5;
                        timeLimitOption = 4;
                        screenState = 8;
                        menuSelection[0] = 0;
                        menuSelection[1] = 0;
                        debugMode = false;
                        trainingMenuPending = true;
                    } else if (menuCursor == 2) {
                        beatenFighters = 0;
                        gameMode = 1;
                        screenState = 8;
                    } else if (menuCursor == 3) {
                        gameMode = 2;
                        survivalHealth = 100;
                        label = new String(gameTexts[1 + gameMode]).toUpperCase();
                        screenState = 7;
                        menuIndex = difficulty;
                    } else if (menuCursor == 6) {
                        label = new String(gameTexts[6]).toUpperCase();
                        stopSoundEffects();
                        playSoundEffect(1, 1, 100, 10);
                        screenState = 12;
                    } else if (menuCursor == 5) {
                        stopSoundEffects();
                        gameMode = 6;
                        screenState = 19;
                        achievementCount = 0;
                        tutorialActive = true;
                        stage = -1;
                        tutorialPart1 = true;
                        tutorialPart2 = true;
                        lessonCount = 9;
                        fighterIds[0] = 0;
                        fighterPalettes[0] = 0;
                        scores[0] = 0;
                        fighterIds[1] = 0;
                        fighterPalettes[1] = 2;
                        loopIndex = 8;
                        while (loopIndex <= 40) {
                            images[loopIndex] = null;
                            loopIndex++;
                        }
                        SoundManager.stopSfx();
                        System.gc();
                        resetKeys();
                    } else if (menuCursor == 7) {
                        stopSoundEffects();
                        playSoundEffect(1, 1, 100, 10);
                        hiddenRecordRows = 4;
                        recordsPage = 0;
                        previousState = screenState;
                        screenState = 14;
                    } else if (menuCursor == 8) {
                        label = new String(gameTexts[8]).toUpperCase();
                        stopSoundEffects();
                        playSoundEffect(1, 1, 100, 10);
                        previousState = -1;
                        screenState = 15;
                    } else if (menuCursor == 9) {
                        stopSoundEffects();
                        playSoundEffect(1, 1, 100, 10);
                        menuCursor -= cursorOffset;
                        savedPreviousState = previousState;
                        previousState = screenState;
                        redrawUnderDialog = true;
                        screenState = 50;
                        yesNoCursor = 1;
                        overlayPhase = 1;
                        return;
                    }
                    if (menuCursor == 1 || menuCursor == 2 || menuCursor == 4 || menuCursor == 3) {
                        focusIndex = 0;
                        if (menuCursor != 2) {
                            fighterIds[0] = 0;
                        }
                        fighterIds[1] = 0;
                        loopIndex = 0;
                        while (loopIndex < 4) {
                            randomOpponents[loopIndex] = -1;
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
                    int width = measureText(gameTexts[textIndex], 1);
                    if (i == menuIndex) {
                        menuPlayer.setAnim(6);
                        menuPlayer.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                        menuPlayer.facingRight = true;
                        menuPlayer.drawFrame((208 - width - 50) / 2, 84 + i * 19 - 6 - 19, false);
                        menuPlayer.facingRight = false;
                        menuPlayer.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                        menuPlayer.drawFrame((208 + width + 50) / 2, 84 + i * 19 - 6 - 19, false);
                        menuPlayer.facingRight = true;
                    }
                    drawText(gameTexts[textIndex], 1, 104, 84 + i * 19 - 19, 3);
                }
                drawSoftKeys(19, 85);
                if ((heldKeys & ~previousHeldKeys & 0x200000) != 0) {
                    screenState = 5;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x8002) != 0) {
                    menuIndex = menuIndex == 2 ? 0 : menuIndex + 1;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x201) != 0) {
                    menuIndex = menuIndex == 0 ? 2 : menuIndex - 1;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x401010) != 0) {
                    screenState = 8;
                    difficulty = 0 + menuIndex;
                    if (gameMode == 0) {
                        saveGameData();
                    }
                    roundIndex = 0;
                    lastScore = 0;
                    roundsWon[0] = 0;
                    roundsWon[1] = 0;
                    return;
                }
                break;
            }
            case 8:
                playMusic(1, -1, 100);
                screenState = 9;
                menuCursor = 0;
                forceStep = false;
                resetKeys();
            case 9:
            case 10:
                menuPlayer.facingRight = true;
                drawFighterSelect();
                if ((heldKeys & ~previousHeldKeys & 0x200000) != 0) {
                    trainingMenuPending = false;
                    screenState = 5;
                    playSoundEffect(1, 1, 100, 10);
                    loadGameData();
                    if ((unlockFlags & 4) != 0) {
                        unlockFlags &= ~4;
                    }
                    if ((unlockFlags & 8) != 0) {
                        unlockFlags &= ~8;
                    }
                    saveGameData();
                    return;
                }
                currentColor = 0;
                if (screenState == 10 && gameMode != 1 && gameMode != 5) {
                    if (screenState == 10 && (gameMode == 0 || gameMode == 1 || gameMode == 2) && (frameCounter & 3) == 0) {
                        if (fighterIds[1] == menuCursor) {
                            focusIndex = fighterIds[1];
                            currentColor = 2 + fighterPalettes[1];
                        } else {
                            menuCursor = fighterIds[1];
                        }
                    }
                } else {
                    if (forceStep || (heldKeys & ~previousHeldKeys & 0x8203) != 0) {
                        currentColor = 1;
                        bottomColor = menuCursor;
                        menuCursor = menuCursor > 3 ? menuCursor - 4 : menuCursor + 4;
                        if (menuCursor == 5 && (unlockFlags & 1) != 0) {
                            menuCursor = 4;
                        }
                        if (menuCursor == 6 && (unlockFlags & 2) != 0) {
                            menuCursor = 7;
                        }
                    }
                    if (forceStep || (heldKeys & ~previousHeldKeys & 0x804) != 0) {
                        menuCursor = menuCursor != 0 && menuCursor != 4 ? menuCursor - 1 : menuCursor + 3;
                        if (menuCursor == 6 && (unlockFlags & 2) != 0) {
                            menuCursor--;
                        }
                        if (menuCursor == 5 && (unlockFlags & 1) != 0) {
                            menuCursor--;
                        }
                        currentColor = 1;
                        if (gameMode == 1) {
                            loopIndex = 0;
                            while (loopIndex < 3) {
                                if (screenState != 9) {
                                    if ((beatenFighters & 1 << menuCursor) == 0 && (menuCursor != 6 || (unlockFlags & 2) == 0)
                                            && (menuCursor != 5 || (unlockFlags & 1) == 0)) {
                                        break;
                                    }
                                    menuCursor = menuCursor / 4 * 4 + (menuCursor - 1 + 4) % 4;
                                }
                                loopIndex++;
                            }
                        }
                    }
                    if (forceStep || (heldKeys & ~previousHeldKeys & 0x2008) != 0) {
                        menuCursor = menuCursor != 3 && menuCursor != 7 ? menuCursor + 1 : menuCursor - 3;
                        if (menuCursor == 5 && (unlockFlags & 1) != 0) {
                            menuCursor++;
                        }
                        if (menuCursor == 6 && (unlockFlags & 2) != 0) {
                            menuCursor++;
                        }
                        currentColor = 1;
                        if (gameMode == 1) {
                            loopIndex = 0;
                            while (loopIndex < 3) {
                                if (screenState != 9) {
                                    if ((beatenFighters & 1 << menuCursor) == 0 && (menuCursor != 6 || (unlockFlags & 2) == 0)
                                            && (menuCursor != 5 || (unlockFlags & 1) == 0)) {
                                        break;
                                    }
                                    menuCursor = menuCursor / 4 * 4 + (menuCursor + 1) % 4;
                                }
                                loopIndex++;
                            }
                        }
                    }
                    forceStep = false;
                    if ((heldKeys & ~previousHeldKeys & 0x401010) != 0) {
                        currentColor = 2;
                    } else if ((heldKeys & ~previousHeldKeys & 0x20020) != 0) {
                        currentColor = 3;
                    }
                    if (currentColor > 1 && (unlockFlags & 4) != 0 || currentColor > 1 && (unlockFlags & 8) != 0) {
                        int savedColor = currentColor;
                        loadGameData();
                        if ((unlockFlags & 4) != 0) {
                            unlockFlags &= ~4;
                        }
                        if ((unlockFlags & 8) != 0) {
                            unlockFlags &= ~8;
                        }
                        saveGameData();
                        currentColor = savedColor;
                    }
                    if (currentColor == 1 && menuCursor == 7) {
                        focusIndex = 0;
                    }
                }
                if (currentColor > 1) {
                    if (gameMode != 1) {
                        playSoundEffect(1, 1, 100, 10);
                    }
                    if (screenState == 9) {
                        fighterIds[0] = focusIndex;
                        fighterPalettes[0] = currentColor == 2 ? 0 : 1;
                    } else if (screenState == 10) {
                        fighterIds[1] = focusIndex;
                        fighterPalettes[1] = 1 - fighterPalettes[0];
                        if (gameMode == 5) {
                            fighterPalettes[1] = 2;
                        }
                        blinkPhase = false;
                        drawFighterSelect();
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
                    fighters[0].scriptData = null;
                    fighters[0].scripts = null;
                    images[10] = null;
                    fighters[1].scriptData = null;
                    fighters[1].scripts = null;
                    stopSoundEffects();
                    System.gc();
                    screenState = 18;
                    if (!keepScore) {
                        scores[0] = 0;
                    }
                    scores[1] = 0;
                    return;
                }
                break;
            case 11:
                if (gameMode == 0) {
                    loopIndex = arcadeOpponents[stage];
                } else {
                    loopIndex = stage % 7;
                    loopIndex = survivalOpponents[loopIndex];
                }
                if (loopIndex >= 9 && loopIndex <= 12) {
                    if (gameMode == 2 && stage >= 7) {
                        fighterPalettes[1] = 1 - fighterPalettes[0];
                        fighterIds[1] = randomOpponents[loopIndex - 9];
                    } else {
                        int candidate;
                        if ((candidate = randomRange(0, 5)) == fighterIds[0]) {
                            return;
                        }
                        if (loopIndex >= 10 && candidate == randomOpponents[0]) {
                            return;
                        }
                        if (loopIndex >= 11 && candidate == randomOpponents[1]) {
                            return;
                        }
                        if (loopIndex >= 12 && candidate == randomOpponents[2]) {
                            return;
                        }
                        fighterPalettes[1] = 1 - fighterPalettes[0];
                        fighterIds[1] = candidate;
                        randomOpponents[loopIndex - 9] = fighterIds[1];
                    }
                } else if (loopIndex == 13) {
                    if (fighterIds[0] == 5 || fighterIds[0] == 6) {
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            currentColor = 0;
                            while (currentColor < 4 && randomOpponents[currentColor] != loopIndex) {
                                currentColor++;
                            }
                            if (currentColor == 4) {
                                bottomColor = loopIndex;
                                break;
                            }
                            loopIndex++;
                        }
                        fighterPalettes[1] = 1 - fighterPalettes[0];
                        fighterIds[1] = bottomColor;
                    } else {
                        fighterPalettes[1] = 1 - fighterPalettes[0];
                        fighterIds[1] = fighterIds[0];
                    }
                } else {
                    fighterIds[1] = loopIndex;
                    if (fighterIds[1] == fighterIds[0]) {
                        fighterPalettes[1] = 1 - fighterPalettes[0];
                    } else {
                        fighterPalettes[1] = 0;
                    }
                }
                if (stage != 0) {
                    if (fighterIds[1] != 7 && fighterIds[1] != 8) {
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
                    saveRecord(true, gameMode == 0 ? 2 : 3);
                    return;
                }
                if (gameMode == 0 || gameMode == 2) {
                    saveRecord(true, gameMode == 0 ? 2 : 3);
                }
                forceStep = true;
                menuCursor = 0;
                screenState = 10;
                menuCursor = fighterIds[1];
                return;
            case 12:
                screenState = 13;
                menuCursor = 0;
                pendingMusicOn = musicOn;
                pendingSoundEffectsOn = soundEffectsOn;
            case 13: {
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                drawText(gameTexts[10], 0, 104, 2, 17);
                graphics.setClip(0, 16, 208, 176);
                drawTitle();
                drawText(gameTexts[13], 1, 24, 30, 20);
                drawText(gameTexts[23 + timeLimitOption], 1, 184, 30, 24);
                drawText(gameTexts[14], 1, 24, 48, 20);
                drawText(gameTexts[32 + roundsOption], 1, 184, 48, 24);
                drawText(gameTexts[15], 1, 24, 66, 20);
                drawText(gameTexts[pendingSoundEffectsOn ? 28 : 29], 1, 184, 66, 24);
                drawText(gameTexts[16], 1, 24, 84, 20);
                drawText(gameTexts[pendingMusicOn ? 28 : 29], 1, 184, 84, 24);
                drawText(gameTexts[17], 1, 24, 102, 20);
                drawText(gameTexts[debugMode ? 28 : 29], 1, 184, 102, 24);
                drawText(gameTexts[18], 1, 24, 120, 20);
                drawText(gameTexts[fullGauge ? 31 : 30], 1, 184, 120, 24);
                drawText(gameTexts[5], 1, 24, 138, 20);
                drawText(gameTexts[tutorialEnabled ? 28 : 29], 1, 184, 138, 24);
                menuPlayer.setAnim(6);
                menuPlayer.drawFrame(0, 30 + menuCursor * 18 + 2, false);
                menuPlayer.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                menuPlayer.drawFrame(180, 30 + menuCursor * 18 + 2, false);
                int valueWidth = 0;
                switch (menuCursor) {
                    case 0:
                        valueWidth = 23 + timeLimitOption;
                        break;
                    case 1:
                        valueWidth = 32 + roundsOption;
                        break;
                    case 2:
                        valueWidth = pendingSoundEffectsOn ? 28 : 29;
                        break;
                    case 3:
                        valueWidth = pendingMusicOn ? 28 : 29;
                        break;
                    case 4:
                        valueWidth = debugMode ? 28 : 29;
                        break;
                    case 5:
                        valueWidth = fullGauge ? 31 : 30;
                        break;
                    case 6:
                        valueWidth = tutorialEnabled ? 28 : 29;
                        break;
                    default:
                        break;
                }
                try {
                    valueWidth = measureText(gameTexts[valueWidth], 1);
                } catch (Exception ex) {
                    System.out.println("Exception found using stringWidth when drawing option screen : " + ex);
                }
                menuPlayer.facingRight = false;
                menuPlayer.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                menuPlayer.drawFrame(184 - valueWidth + 7, 30 + menuCursor * 18 + 2, false);
                menuPlayer.facingRight = true;
                drawSoftKeys(19, 195);
                if ((heldKeys & ~previousHeldKeys & 0x8002) != 0) {
                    menuCursor = (menuCursor + 1) % 7;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x201) != 0) {
                    menuCursor = (menuCursor - 1 + 7) % 7;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x200000) != 0) {
                    loadGameData();
                    screenState = 5;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x400000) != 0) {
                    soundEffectsOn = pendingSoundEffectsOn;
                    musicOn = pendingMusicOn;
                    saveGameData();
                    loadGameData();
                    screenState = 5;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x381c) != 0) {
                    if (menuCursor == 0) {
                        if ((heldKeys & ~previousHeldKeys & 0x3018) != 0) {
                            timeLimitOption = timeLimitOption == 4 ? 0 : timeLimitOption + 1;
                            return;
                        }
                        timeLimitOption = timeLimitOption == 0 ? 4 : timeLimitOption - 1;
                        return;
                    }
                    if (menuCursor == 1) {
                        if ((heldKeys & ~previousHeldKeys & 0x3018) != 0) {
                            roundsOption = roundsOption == 2 ? 0 : roundsOption + 1;
                            return;
                        }
                        roundsOption = roundsOption == 0 ? 2 : roundsOption - 1;
                        return;
                    }
                    if (menuCursor == 2) {
                        pendingSoundEffectsOn = !pendingSoundEffectsOn;
                        if (!pendingSoundEffectsOn) {
                            stopSoundEffects();
                            return;
                        }
                        break;
                    }
                    if (menuCursor == 3) {
                        pendingMusicOn = !pendingMusicOn;
                        if (!pendingMusicOn) {
                            stopSoundEffects();
                            return;
                        }
                        break;
                    }
                    if (menuCursor == 4) {
                        debugMode = !debugMode;
                        return;
                    }
                    if (menuCursor == 5) {
                        fullGauge = !fullGauge;
                        return;
                    }
                    if (menuCursor == 6) {
                        tutorialEnabled = !tutorialEnabled;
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
                    boxPlayers[loopIndex].drawFrame(currentColor, 208, false);
                    loopIndex++;
                }
                graphics.setColor(0x000000);
                graphics.fillRect(0, 192, 208, 16);
                graphics.setClip(0, 0, 208, 208);
                String title = new String(gameTexts[1]).toUpperCase();
                if (recordsPage > 1) {
                    title = new String(gameTexts[3]).toUpperCase();
                }
                drawString(title + " " + new String(gameTexts[108]), 0, 104, 3, 17);
                menuPlayer.seekSprite(0);
                menuPlayer.setAnim(9);
                menuPlayer.palette = 0;
                loopIndex = recordsPage * 5;
                while (loopIndex < recordsPage * 5 + (5 - hiddenRecordRows)) {
                    int rowY = hiddenRecordRows * 29 + 16 + 15 + (loopIndex - recordsPage * 5) * 29;
                    byte fighterId;
                    int rank;
                    String scoreText;
                    String nameText;
                    if (loopIndex < 10) {
                        fighterId = highScoreFighters[loopIndex];
                        rank = loopIndex;
                        scoreText = padNumber(highScores[loopIndex]);
                        nameText = "" + highScoreNames[loopIndex];
                    } else {
                        fighterId = survivalFighters[loopIndex - 10];
                        rank = loopIndex - 10;
                        scoreText = "" + (int) survivalWins[loopIndex - 10] + " "
                                + new String(gameTexts[survivalWins[loopIndex - 10] > '\u0001' ? 201 : 202]);
                        nameText = "" + survivalNames[loopIndex - 10];
                    }
                    menuPlayer.offsetFrame(fighterId);
                    if (fighterId < 4) {
                        menuPlayer.drawFrame(68 - 34 * (fighterId - 0), rowY - 34, false);
                    } else {
                        menuPlayer.drawFrame(68 - 34 * (fighterId - 4), rowY - 34 - 37, false);
                    }
                    if (rank < 4) {
                        drawString("" + (rank + 1) + new String(gameTexts[110 + rank]), 1, 36, rowY, 20);
                    } else {
                        drawString("" + (rank + 1) + new String(gameTexts[113]), 1, 36, rowY, 20);
                    }
                    drawString(scoreText, 1, 68, rowY, 20);
                    drawString(nameText, 1, 132, rowY, 20);
                    loopIndex++;
                }
                if (recordsPage < 3) {
                    drawSoftKeys(109, 84);
                } else {
                    drawSoftKeys(109, -1);
                }
                if ((heldKeys & ~previousHeldKeys & 0x200000) != 0) {
                    if (difficultyRaised) {
                        label = new String(gameTexts[1 + gameMode]).toUpperCase();
                        screenState = 7;
                    } else {
                        screenState = 5;
                    }
                    difficultyRaised = false;
                    winCount = 0;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x400000) != 0) {
                    if (recordsPage < 3) {
                        recordsPage++;
                        hiddenRecordRows = 4;
                        return;
                    }
                    break;
                }
                if (hiddenRecordRows > 0) {
                    hiddenRecordRows--;
                    return;
                }
                break;
            }
            case 15:
                helpPage = 0;
                screenState = 16;
                resetKeys();
            case 16:
                graphics.setClip(0, 0, 208, 208);
                drawTitle();
                drawSoftKeys(109, helpPage < 5 ? 84 : -1);
                loopIndex = 0;
                while (loopIndex < 10 && 0 + loopIndex + helpPage * 10 < helpLines.length) {
                    drawText(helpLines[0 + loopIndex + helpPage * 10], 1, 104, 16 + loopIndex * 17, 17);
                    loopIndex++;
                }
                if ((heldKeys & ~previousHeldKeys & 0x400008) != 0) {
                    if (helpPage < 5) {
                        menuCursor = 1;
                        helpPage++;
                        return;
                    }
                    break;
                }
                if ((heldKeys & ~previousHeldKeys & 0x200000) != 0) {
                    screenState = 5;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 4) != 0) {
                    if (helpPage == 0) {
                        screenState = 5;
                        return;
                    }
                    if (helpPage > 0) {
                        helpPage--;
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
                loopIndex = fighterIds[0];
                currentColor = fighterIds[1];
                bottomColor = fighterPalettes[0] > 1 ? 1 : fighterPalettes[0];
                comboTimer = fighterPalettes[1] > 1 ? 1 : fighterPalettes[1];
                descriptionIds[0] = (loopIndex << 1) + randomRange(0, 2);
                descriptionIds[1] = (currentColor << 1) + randomRange(0, 2);
                loadImage("/SPRITE1.pak", 38, pictureRows[loopIndex], bottomColor, 3);
                loadImage("/SPRITE1.pak", 39, pictureRows[currentColor], comboTimer, 3);
            }
            case 19:
                animCounter = 0;
                screenState = 20;
                if (gameMode == 2) {
                    tutorialPart2 = false;
                    tutorialActive = false;
                }
                if (tutorialActive || stage == 1 && tutorialPart2) {
                    savedOpponentPalette = fighterPalettes[1];
                    fighterPalettes[1] = 2;
                }
                if (!bonusRound && !skipSelectScreen && gameMode != 6) {
                    drawVersusScreen();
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
                if (!bonusRound && !skipSelectScreen && gameMode != 6) {
                    drawVersusScreen();
                    return;
                }
                if (tutorialActive) {
                    drawLoading(animCounter * 100 / 13);
                    return;
                }
                drawLoading(animCounter * 100 / 26);
                return;
            case 22:
                if (gameMode == 0) {
                    if ((unlockFlags & 0x10) == 0) {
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
                if (tutorialActive || loadBackground(loopIndex, currentColor) > 0) {
                    menuCursor = 0;
                    screenState = 23;
                }
                if (!bonusRound && !skipSelectScreen && gameMode != 6) {
                    drawVersusScreen();
                    return;
                }
                drawLoading(40);
                return;
            case 23:
                if (loadActorAsset(1, menuCursor) > 0) {
                    animCounter++;
                    menuCursor++;
                    if (!bonusRound && !skipSelectScreen && gameMode != 6) {
                        drawVersusScreen();
                        return;
                    }
                    drawLoading(animCounter * 100 / 11);
                    return;
                }
                skipSelectScreen = false;
                menuCursor = 0;
                screenState = 26;
                return;
            case 26:
                fighters[0].sprite.data = fighterBanks[0];
                fighters[0].sprite.setAnim(0);
                fighters[1].sprite.data = fighterBanks[1];
                fighters[1].sprite.setAnim(0);
                if (fullGauge) {
                    fighters[0].power = 100;
                    fighters[1].power = 100;
                } else if (!savedGameFound || roundIndex == 0) {
                    fighters[0].power = 0;
                    fighters[1].power = 0;
                }
                if (stage == 0 && !savedGameFound) {
                    playTime = 0;
                    winCount = 0;
                    newBestRecord = false;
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
                if (tutorialActive) {
                    fighters[1].isAi = false;
                    fighters[0].setController(0);
                    fighters[1].setController(3);
                }
                if (gameMode == 2) {
                    roundsToWin = 1;
                } else {
                    roundsToWin = roundsOption + 1;
                }
                if (gameMode == 0) {
                    if (stage == 0) {
                        fighters[1].skillLevel = difficultyTable[difficulty][stage];
                    }
                    fighters[1].skillLevel += difficultyTable[difficulty][stage + 1];
                } else if (gameMode == 2 || gameMode == 1) {
                    if (stage == 0) {
                        fighters[1].skillLevel = startSkillLevels[difficulty];
                    }
                    fighters[1].skillLevel += (100 - startSkillLevels[difficulty]) / 21;
                    if (fighters[1].skillLevel > 100) {
                        fighters[1].skillLevel = 100;
                    }
                }
                loopIndex = 0;
                while (loopIndex < 7) {
                    resultValues[loopIndex] = 0;
                    loopIndex++;
                }
                if (!savedGameFound) {
                    roundsWon[0] = 0;
                    roundsWon[1] = 0;
                }
                screenState = 28;
                return;
            case 28:
                forcePause = false;
                menuOpen = false;
                flashTimer = -1;
                highlightColor = -1;
                cameraFollow = false;
                backgroundX = 56;
                backgroundY = -24;
                scrollX = backgroundX;
                scrollY = backgroundY;
                dirtyFlags = 511;
                message = null;
                messageTimer = -1;
                clearBoxes();
                menuCursor = 0;
                comboPoints[0] = 0;
                comboPoints[1] = 0;
                loopIndex = 0;
                while (loopIndex < 6) {
                    resultValues[loopIndex] = 0;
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
                if (gameMode == 2 && (stage != 0 || roundIndex != 0)) {
                    fighters[0].health = survivalHealth;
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
                fighters[1].currentAction = -1;
                fighters[1].sprite.finished = true;
                fighters[1].health = 100;
                fighters[0].setAction(0);
                if (!bonusRound) {
                    fighters[1].setAction(0);
                }
                fighters[0].stepFrame();
                if (!bonusRound) {
                    fighters[1].stepFrame();
                }
                roundTimeLimit = timeLeft = roundTimes[timeLimitOption];
                drawOrder[0] = fighters[1];
                drawOrder[1] = fighters[0];
                if (fighterIds[1] == 7) {
                    screenState = 37;
                    return;
                }
                if (fighterIds[1] == 8) {
                    screenState = 40;
                    return;
                }
                if (gameMode == 0 && stage == 1 && tutorialPart2) {
                    tutorialActive = true;
                }
                if (tutorialActive && (gameMode == 0 || gameMode == 6)) {
                    screenState = 46;
                    savedTimeLimitOption = timeLimitOption;
                    timeLimitOption = 4;
                    fighters[1].power = 0;
                    fighters[0].power = 0;
                    lessonIndex = 0;
                    screenTimer = 50;
                    clearAchieved();
                    lessonDone = false;
                    fighters[0].posX = backgroundX + 38 + 21;
                    fighters[1].posX = backgroundX + 168 - 12;
                    if (roundIndex == 0) {
                        if (stage == 0) {
                            lessonCount = 5;
                            tutorialPart1 = true;
                            tutorialPart2 = false;
                        } else if (stage == 1) {
                            lessonCount = 4;
                            tutorialActive = true;
                            tutorialPart1 = false;
                            tutorialPart2 = true;
                        }
                        fighters[1].isAi = false;
                        fighters[0].setController(0);
                        fighters[1].setController(3);
                    }
                    redrawFlags = 3;
                    return;
                }
                screenTimer = -1;
                screenState = 29;
                backgroundY = -84;
                playMusic(0, 1, 100);
                return;
            case 29:
                switchToMenu();
                if (menuCursor != 0) {
                    fighters[0].stepFrame();
                    fighters[1].stepFrame();
                }
                paintScene();
                if (menuCursor != 0) {
                    drawOrder[0].draw();
                    drawOrder[1].draw();
                }
                paintHud();
                if (backgroundY != -24) {
                    backgroundY += 2;
                }
                if (backgroundY > -44 && menuCursor == 0) {
                    menuCursor = 1;
                    screenTimer = 60;
                } else if (backgroundY == -24 && !cameraFollow) {
                    cameraFollow = true;
                }
                if (menuCursor == 0) {
                    return;
                }
                if (screenState == 29) {
                    if (screenTimer > 20) {
                        graphics.setClip(0, 0, 208, 208);
                        hudPlayer.palette = 0;
                        hudPlayer.setAnim(0);
                        hudPlayer.offsetFrame(roundIndex);
                        if (gameMode != 5 && gameMode != 2) {
                            hudPlayer.drawFrame(104, 104, false);
                        }
                        blinkPauseSoftKey();
                    } else if (screenTimer > 0) {
                        graphics.setClip(0, 0, 208, 208);
                        hudPlayer.palette = 0;
                        hudPlayer.setAnim(1);
                        hudPlayer.drawFrame(104, 104, false);
                        blinkPauseSoftKey();
                    } else {
                        screenState = 30;
                        dirtyFlags = 0;
                        if (gameMode == 5) {
                            screenTimer = 20;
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
                if (tutorialPart2 && lessonIndex == 2) {
                    fighters[1].power = 100;
                }
                if (gameMode == 5) {
                    fighters[1].power = 25;
                    dirtyFlags |= 8;
                }
                fighterGap = Math.abs(fighters[0].posX - fighters[1].posX);
                loopIndex = 0;
                while (loopIndex < 2) {
                    if (fighters[loopIndex].isAi) {
                        if (tutorialActive) {
                            if (aiStepFrames == 30) {
                                fighters[loopIndex].aiStep();
                                aiStepFrames = 0;
                            }
                            if (screenTimer < 20) {
                                aiStepFrames++;
                            }
                        } else {
                            fighters[loopIndex].cpuStep();
                        }
                    } else if (gameMode == 5 && loopIndex == 1) {
                        fighters[loopIndex].dummyStep();
                    } else {
                        fighters[loopIndex].humanStep();
                    }
                    loopIndex++;
                }
                updateTutorial();
                if (fighters[0].knockedDown != 0 && fighters[0].hitStun < 0) {
                    drawOrder[0] = fighters[0];
                    drawOrder[1] = fighters[1];
                } else if (fighters[1].knockedDown == 0 && fighters[0].hitStun < 0) {
                    if (drawOrder[1] == fighters[0] && fighters[1].sprite.attackBoxCount > 0) {
                        drawOrder[0] = fighters[0];
                        drawOrder[1] = fighters[1];
                    } else if (drawOrder[1] == fighters[1] && fighters[0].sprite.attackBoxCount > 0) {
                        drawOrder[0] = fighters[1];
                        drawOrder[1] = fighters[0];
                    }
                } else {
                    drawOrder[0] = fighters[1];
                    drawOrder[1] = fighters[0];
                }
                checkBoxHits(fighters[1]);
                checkBoxHits(fighters[0]);
                if (fighters[0].checkHit(fighters[1].sprite, true, true) == -1) {
                    fighters[0].hitState = 2;
                } else if (fighters[1].checkHit(fighters[0].sprite, true, true) == -1) {
                    fighters[1].hitState = 2;
                }
                if (lock == null) {
                    fighters[0].stepFrame();
                    fighters[1].stepFrame();
                } else if (lock == fighters[0]) {
                    fighters[0].stepFrame();
                } else if (lock == fighters[1]) {
                    fighters[1].stepFrame();
                }
                if (screenState == 30 && secondTick && lock == null) {
                    timeLeft--;
                    dirtyFlags |= 0x40;
                }
                paintScene();
                if (screenState == 46) {
                    if (tutorialPart1) {
                        if (lessonIndex < 2) {
                            fighters[0].power = 0;
                            fighters[1].power = 0;
                        }
                        if (lessonIndex == 2 && fighters[0].power > 25) {
                            fighters[0].power = 25;
                        } else if (lessonIndex == 3 && fighters[0].power > 50) {
                            fighters[0].power = 50;
                        } else if (lessonIndex == 4 && fighters[0].power > 100) {
                            fighters[0].power = 100;
                        }
                    }
                    if (screenTimer >= 20) {
                        redrawFlags = 3;
                    }
                    if (screenTimer < pauseDelay && screenTimer >= 20 && lessonDone) {
                        if ((screenTimer & 3) == 0) {
                            drawText(gameTexts[75], 0, 104, 59, 17);
                        }
                        if (screenTimer == 20) {
                            lessonDone = false;
                            clearAchieved();
                            nextLesson();
                            if (screenState != 46) {
                                return;
                            }
                        }
                    }
                    if (screenTimer < 20) {
                        if (tutorialPart1) {
                            if (screenTimer == 19) {
                                currentText = gameTexts[183 + lessonIndex];
                                if (lessonIndex < 2) {
                                    wrapText(currentText, 1, 121, 60);
                                } else {
                                    wrapText(currentText, 1, 192, 60);
                                }
                            }
                            drawText(gameTexts[181], 0, 104, 37, 17);
                            drawTextAligned(wrappedText, wrappedTextLength, 1, 8, 59, 20);
                        } else if (tutorialPart2) {
                            if (screenTimer == 19) {
                                currentText = gameTexts[188 + lessonIndex];
                                if (lessonIndex == 0) {
                                    wrapText(currentText, 1, 115, 60);
                                } else if (lessonIndex == 1) {
                                    wrapText(currentText, 1, 207, 60);
                                } else {
                                    wrapText(currentText, 1, 192, 60);
                                }
                            }
                            drawText(gameTexts[182], 0, 104, 37, 17);
                            if (lessonIndex == 1) {
                                drawTextAligned(wrappedText, wrappedTextLength, 1, 1, 59, 20);
                            } else {
                                drawTextAligned(wrappedText, wrappedTextLength, 1, 8, 59, 20);
                            }
                            if (lessonIndex == 0) {
                                itemPlayer.setAnim(9);
                                itemPlayer.seekSprite(0);
                                itemPlayer.drawFrame(149, 77, false);
                                itemPlayer.drawFrame(149 + itemPlayer.spriteWidth + 3, 77, false);
                            }
                            fighters[0].power = 0;
                        }
                    }
                    redrawFlags = 2;
                    redrawFlags |= 1;
                    lessonKeysShown = true;
                }
                drawOrder[0].draw();
                drawOrder[1].draw();
                if (screenState == 46) {
                    if (tutorialPart1 && (lessonIndex == 2 || lessonIndex == 3 || lessonIndex == 4)
                            && drawOrder[1].currentAction == drawOrder[1].actionIds[1]) {
                        drawOrder[1].power = lessonIndex == 2 ? 25 : lessonIndex == 3 ? 50 : 100;
                        dirtyFlags |= 4;
                    }
                    if (screenTimer < 20) {
                        for (int achIndex = 0; achIndex < 9; achIndex++) {
                            if (achieved[achIndex]) {
                                lessonDone = true;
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
                                    tutorialEnabled = false;
                                }
                                screenTimer = pauseDelay;
                            }
                        }
                        if ((heldKeys & ~previousHeldKeys & 0x400000) != 0) {
                            nextLesson();
                            fighters[0].hitStun = -1;
                            fighters[0].queuedAction = -1;
                            lock = null;
                            paintHud();
                            return;
                        }
                        if ((heldKeys & ~previousHeldKeys & 0x200000) != 0) {
                            leaveTutorial(true);
                            overlayItem = -1;
                            overlayTimer = -1;
                            return;
                        }
                    }
                }
                updateBoxes();
                drawOrder[0].updatePhysics();
                drawOrder[1].updatePhysics();
                if (pinPlayer) {
                    pinPlayer = false;
                    fighters[0].posX = backgroundX + 38 + 21;
                }
                paintHud();
                if (screenState != 46) {
                    if (gameMode == 5) {
                        timeLeft = -1;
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
                    if (timeLimitOption != 4 && timeLeft <= 0 || fighters[0].health <= 0 || fighters[1].health <= 0) {
                        if (timeLimitOption != 4 && timeLeft <= 0) {
                            menuCursor = 1;
                        } else {
                            menuCursor = 0;
                        }
                        fighters[0].setActive(false);
                        fighters[1].setActive(false);
                        overlayItem = -1;
                        overlayTimer = -1;
                        message = null;
                        messageTimer = -1;
                        if (menuCursor == 0) {
                            highlightColor = 0xFF0000;
                            flashTimer = -1;
                            lock = this;
                        }
                        if (fighters[0].health < fighters[1].health) {
                            roundWinner = 1;
                            this.roundsWon[1]++;
                            fighters[1].outcome = 1;
                            drawOrder[0] = fighters[1];
                            drawOrder[1] = fighters[0];
                            if (menuCursor == 1) {
                                fighters[0].outcome = 3;
                            } else {
                                fighters[0].outcome = 2;
                                if (fighters[1].health == 100 && !fighters[1].isAi) {
                                    resultValues[6]++;
                                    if (resultValues[6] == 2) {
                                        resultValues[2] = 3600;
                                    } else {
                                        resultValues[2] = 900;
                                    }
                                }
                            }
                        } else if (fighters[0].health > fighters[1].health) {
                            roundWinner = 0;
                            this.roundsWon[0]++;
                            fighters[0].outcome = 1;
                            drawOrder[0] = fighters[0];
                            drawOrder[1] = fighters[1];
                            if (gameMode == 2) {
                                survivalHealth = fighters[0].health;
                            }
                            if (menuCursor == 1) {
                                fighters[1].outcome = 3;
                            } else {
                                fighters[1].outcome = 2;
                                if (fighters[0].health == 100 && !fighters[0].isAi) {
                                    resultValues[6]++;
                                    if (resultValues[6] == 2) {
                                        resultValues[2] = 3600;
                                    } else {
                                        resultValues[2] = 900;
                                    }
                                }
                            }
                        } else {
                            roundWinner = -1;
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
                            flashTimer = -1;
                            loopIndex = 0;
                            while (loopIndex < 2) {
                                fighters[loopIndex].queuedAction = -1;
                                fighters[loopIndex].stepFrame();
                                fighters[loopIndex].hitStun = -1;
                                if ((fighters[loopIndex].stateFlags & 0x10000) != 0) {
                                    fighters[loopIndex].setAction(fighters[loopIndex].actionIds[1]);
                                }
                                loopIndex++;
                            }
                        }
                        dirtyFlags |= 0x30;
                        if (menuCursor == 0) {
                            screenTimer = 50;
                        } else {
                            screenTimer = 60;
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
                drawOrder[0].draw();
                drawOrder[1].draw();
                paintHud();
                if (menuCursor == 0 && highlightColor != -1) {
                    if (screenTimer < 25 && menuOpen) {
                        if (screenTimer % 4 < 2) {
                            drawText(gameTexts[210], 0, 104, 46, 17);
                        }
                        highlightColor = 0xFF0000;
                    }
                    if (screenTimer < 40) {
                        if (screenTimer == 39) {
                            playSoundEffect(1, 1, 100, 10);
                        }
                        graphics.setClip(0, 0, 208, 208);
                        hudPlayer.palette = 0;
                        hudPlayer.setAnim(2);
                        hudPlayer.offsetFrame(0);
                        hudPlayer.drawFrame(104, 104, false);
                    }
                    if (screenTimer < 30) {
                        if (screenTimer == 29) {
                            playSoundEffect(1, 1, 100, 10);
                        }
                        graphics.setClip(0, 0, 208, 208);
                        hudPlayer.palette = 0;
                        hudPlayer.setAnim(2);
                        hudPlayer.offsetFrame(1);
                        hudPlayer.drawFrame(104, 104, false);
                    }
                    if (screenTimer < 0) {
                        screenTimer = 30;
                        highlightColor = -1;
                        lock = null;
                        if (fighters[0].outcome == 1) {
                            playMusic(3, 1, 100);
                            return;
                        }
                        playMusic(4, 1, 100);
                        return;
                    }
                } else if (menuCursor != 0 && screenTimer == 59) {
                    playMusic(4, 1, 100);
                }
                if (highlightColor == -1) {
                    fighters[0].stepFrame();
                    fighters[1].stepFrame();
                    if (lastChoice != -1) {
                        fighters[0].setAction(fighters[0].actionIds[1]);
                        fighters[1].setAction(fighters[1].actionIds[1]);
                        lastChoice = -1;
                        overlayItem = -1;
                        overlayTimer = -1;
                    }
                    if (resultValues[2] != 0 && screenTimer < 15) {
                        graphics.setClip(0, 0, 208, 208);
                        drawText(gameTexts[59], 0, 104, 104, 33);
                    } else if (menuCursor == 0 && screenTimer > 15 || menuCursor == 1 && screenTimer < 30) {
                        graphics.setClip(0, 0, 208, 208);
                        if (roundWinner == 0) {
                            drawText(gameTexts[60], 0, 104, 104, 33);
                        } else if (roundWinner == 1) {
                            drawText(gameTexts[61], 0, 104, 104, 33);
                        } else {
                            drawText(gameTexts[58], 0, 104, 104, 33);
                        }
                    }
                }
                if (menuCursor == 1 && screenTimer > 30) {
                    graphics.setClip(0, 0, 208, 208);
                    drawText(gameTexts[57], 0, 104, 104, 33);
                }
                if (highlightColor == -1 && screenTimer < 0) {
                    menuCursor = 1;
                    animCounter = 0;
                    bonusAwarded = false;
                    if ((gameMode == 0 || gameMode == 1 || gameMode == 2) && roundWinner == 0) {
                        screenState = 45;
                        resultValues[0] = fighters[roundWinner].health * 55;
                        resultValues[1] = timeLeft <= 0 ? 0 : timeLeft * 60;
                        resultValues[3] = comboPoints[roundWinner];
                        resultValues[4] = 0;
                        loopIndex = 0;
                        while (loopIndex < 4) {
                            resultValues[4] += resultValues[loopIndex];
                            loopIndex++;
                        }
                        if (resultValues[4] >= 19000) {
                            resultValues[5] = 5;
                        } else if (resultValues[4] >= 16000) {
                            resultValues[5] = 4;
                        } else if (resultValues[4] >= 13000) {
                            resultValues[5] = 3;
                        } else if (resultValues[4] >= 11000) {
                            resultValues[5] = 2;
                        } else if (resultValues[4] >= 8000) {
                            resultValues[5] = 1;
                        } else {
                            resultValues[5] = 0;
                        }
                    } else {
                        screenState = 33;
                    }
                }
                switchToMenu();
                return;
            case 33:
                if (roundWinner == 0 || roundWinner == 1) {
                    roundIndex++;
                }
                if (this.roundsWon[0] < roundsToWin && this.roundsWon[1] < roundsToWin && !bonusRound) {
                    screenState = 28;
                } else {
                    screenState = 34;
                }
                playTime += roundTimeLimit - timeLeft;
                if (roundWinner == 0) {
                    winCount++;
                }
                if (gameMode == 0 || gameMode == 2) {
                    saveRecord(true, gameMode == 0 ? 2 : 3);
                }
                fighters[0].sprite.setAnim(0);
                fighters[1].sprite.setAnim(0);
                return;
            case 34:
                if (gameMode == 0) {
                    if (this.roundsWon[0] < roundsToWin && !bonusRound) {
                        if (continuesLeft > 0) {
                            screenState = 35;
                            continuesLeft--;
                            this.roundsWon[1] = 0;
                            this.roundsWon[0] = 0;
                            roundIndex = 0;
                            saveRecord(true, 2);
                        } else {
                            saveRecord(false, 2);
                            nextScreenState = 36;
                            screenTimer = 20;
                            screenState = 47;
                        }
                        menuCursor = 0;
                    } else {
                        stage++;
                        if (stage == 1 && tutorialEnabled) {
                            tutorialActive = true;
                        }
                        if (stage == 9) {
                            completedDifficulty = difficulty;
                            if (gameMode == 0) {
                                saveRecord(false, 2);
                                yesNoCursor = 0;
                                nextScreenState = unlockFighters();
                                if (nextScreenState == -1) {
                                    if (difficulty < 2) {
                                        nextScreenState = 53;
                                    } else {
                                        nextScreenState = 54;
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
                    if (this.roundsWon[0] >= roundsToWin) {
                        stage++;
                        screenState = 11;
                        menuCursor = 0;
                    } else {
                        nextScreenState = 36;
                        screenTimer = 60;
                        screenState = 47;
                    }
                } else if (gameMode == 1) {
                    screenState = 47;
                    if (this.roundsWon[0] >= roundsToWin) {
                        beatenFighters |= 1 << fighterIds[1];
                        if ((beatenFighters & 0x1f) == 31 && ((beatenFighters & 0x20) != 0 ? 1 : 0) == ((unlockFlags & 1) == 0 ? 1 : 0)
                                && ((beatenFighters & 0x40) != 0 ? 1 : 0) == ((unlockFlags & 2) == 0 ? 1 : 0)) {
                            completedDifficulty = difficulty;
                            nextScreenState = unlockFighters();
                        } else {
                            nextScreenState = 8;
                        }
                    } else {
                        nextScreenState = 36;
                        screenTimer = 60;
                    }
                }
                this.roundsWon[0] = 0;
                this.roundsWon[1] = 0;
                roundIndex = 0;
                if (screenState != 47) {
                    images[10] = null;
                    images[39] = null;
                    images[37] = null;
                    fighters[1].scriptData = null;
                    fighters[1].scripts = null;
                    clearProfile(1);
                    fighterBanks[1].release();
                    System.gc();
                    return;
                }
                break;
            case 35:
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                graphics.setColor(0xFFFFFF);
                menuPlayer.palette = fighterPalettes[0];
                menuPlayer.setAnim(17);
                menuPlayer.offsetFrame(fighterIds[0]);
                menuPlayer.drawFrame(104, 114, false);
                drawSoftKeys(-1, 85);
                drawString(new String(gameTexts[90]) + "=" + (continuesLeft + 1), 1, 104, 96, 17);
                drawText(gameTexts[89], 1, 104, 114, 17);
                drawText(gameTexts[157], 1, 94, 144, 20);
                drawText(gameTexts[158], 1, 94, 162, 20);
                menuPlayer.setAnim(6);
                menuPlayer.drawFrame(74, 144 + menuCursor * 18, false);
                if ((heldKeys & ~previousHeldKeys & 0x201) != 0) {
                    menuCursor = menuCursor == 1 ? 0 : 1;
                }
                if ((heldKeys & ~previousHeldKeys & 0x8002) != 0) {
                    menuCursor = menuCursor == 1 ? 0 : 1;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x401010) != 0) {
                    if (menuCursor == 1) {
                        saveRecord(false, 2);
                        completedDifficulty = -1;
                        nextScreenState = 36;
                        screenTimer = 60;
                        screenState = 47;
                    } else {
                        screenState = 18;
                    }
                    playSoundEffect(1, 1, 100, 10);
                    System.gc();
                    return;
                }
                break;
            case 36:
                keepScore = false;
                if (screenTimer >= 0) {
                    graphics.setClip(0, 0, 208, 208);
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 208, 208);
                    graphics.setColor(0xFFFFFF);
                    drawText(gameTexts[88], 1, 104, 104, 3);
                }
                saveRecord(false, gameMode == 0 ? 2 : 3);
                if (screenTimer >= 0 && (heldKeys & ~previousHeldKeys & 0x1030) == 0 || screenState == 55 || screenState == 56) {
                    break;
                }
                if (gameMode == 0 && findScoreIndex(scores[0]) || gameMode == 2 && findWinsIndex(winCount)) {
                    screenState = 51;
                    return;
                }
                if (difficultyRaised) {
                    label = new String(gameTexts[1 + gameMode]).toUpperCase();
                    screenState = 7;
                } else {
                    screenState = 5;
                }
                difficultyRaised = false;
                winCount = 0;
                return;
            case 37:
            case 40:
                loopIndex = 0;
                while (loopIndex < 4) {
                    fighters[1].limits[loopIndex] = 0;
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 4) {
                    fighters[1].attackDamage[loopIndex] = 0;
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
                timeLeft = 30;
                roundTimeLimit = 30;
                boxesSpawned = 0;
                boxesHit = 0;
                bonusStarted = false;
                spawnInterval = 40;
                boxSpeed = 3;
                hitsSinceSpeedUp = 0;
                missesSinceSlowDown = 0;
                missesApplied = 0;
                screenTimer = 60;
                if (screenState == 37) {
                    screenState = 38;
                    return;
                }
                screenState = 41;
                return;
            case 38: {
                fighterGap = 104;
                fighters[1].posX = fighters[0].posX + fighterGap;
                fighters[1].facingRight = false;
                fighters[1].sprite.facingRight = false;
                if (fighters[0].isAi) {
                    fighters[0].cpuStep();
                } else {
                    fighters[0].humanStep();
                }
                paintScene();
                fighters[0].draw();
                updateBoxes();
                fighters[1].palette = 0;
                checkBoxHits(fighters[0]);
                currentColor = deflectBoxes(fighters[0].sprite);
                if (lock == null) {
                    fighters[0].stepFrame();
                    fighters[0].frameCount = 0;
                    fighters[0].power = 0;
                } else if (lock == fighters[0]) {
                    fighters[0].stepFrame();
                    fighters[0].frameCount = 0;
                    fighters[0].power = 0;
                }
                if (screenTimer == 60 && !bonusStarted) {
                    playMusic(0, 1, 100);
                } else if (screenTimer > 20 && !bonusStarted) {
                    drawText(gameTexts[63], 0, 104, 104, 33);
                } else if (screenTimer > 0 && !bonusStarted) {
                    graphics.setClip(0, 0, 208, 208);
                    hudPlayer.palette = 0;
                    hudPlayer.setAnim(1);
                    hudPlayer.drawFrame(104, 104, false);
                } else if (screenTimer == 0) {
                    if (!bonusStarted) {
                        bonusStarted = true;
                    }
                    screenTimer = spawnInterval;
                    if (randomRange(0, 100) > 50) {
                        spawnBox(fighters[1], backgroundX + 208, 168 - randomRange(30, 70), boxSpeed, randomRange(-5, 2), 0, 1, 55);
                    } else {
                        spawnBox(fighters[1], backgroundX + 208, 168 - randomRange(70, 110), boxSpeed, randomRange(-5, 1), 0, 1, 55);
                    }
                    boxesSpawned++;
                }
                if (missesSinceSlowDown != missesApplied) {
                    spawnInterval += (missesSinceSlowDown - missesApplied) * 4;
                    if (spawnInterval > 40) {
                        spawnInterval = 40;
                    }
                    missesApplied = missesSinceSlowDown;
                }
                if (missesSinceSlowDown >= 4) {
                    if (boxSpeed > 3) {
                        boxSpeed--;
                    }
                    missesApplied = missesSinceSlowDown %= 4;
                }
                if (currentColor > 0) {
                    boxesHit += currentColor;
                    spawnInterval -= currentColor * 4;
                    if (spawnInterval < 10) {
                        spawnInterval = 10;
                    }
                    hitsSinceSpeedUp += currentColor;
                    if (hitsSinceSpeedUp >= 4) {
                        if (boxSpeed < 6) {
                            boxSpeed++;
                        }
                        hitsSinceSpeedUp %= 4;
                    }
                    showMessage(0, boxesHit > 1 ? 71 : 70);
                }
                if (bonusStarted && secondTick && timeLeft > 0) {
                    timeLeft--;
                    dirtyFlags |= 0x40;
                }
                paintHud();
                if (screenTimer > 0 && !bonusStarted) {
                    blinkPauseSoftKey();
                }
                if (timeLeft <= 0) {
                    loopIndex = 0;
                    while (loopIndex < 14) {
                        if (boxFlags[loopIndex] == 55) {
                            boxPlayers[loopIndex].setAnim(boxEndAnim[loopIndex]);
                            boxFlags[loopIndex] &= ~4;
                            boxVx[loopIndex] = 0;
                            boxVy[loopIndex] = 0;
                        }
                        loopIndex++;
                    }
                    playMusic(3, 1, 100);
                    fighters[0].setActive(false);
                    fighters[0].outcome = 1;
                    menuCursor = 1;
                    animCounter = 0;
                    bonusAwarded = false;
                    screenState = 39;
                    screenTimer = 100;
                    resultValues[0] = boxesHit;
                    resultValues[1] = boxesHit * 100 / boxesSpawned;
                    resultValues[2] = boxesHit == boxesSpawned ? 1200 : 0;
                    resultValues[3] = boxesHit * 2000 + resultValues[2];
                    if (resultValues[3] >= 19000) {
                        resultValues[4] = 5;
                    } else if (resultValues[3] >= 16000) {
                        resultValues[4] = 4;
                    } else if (resultValues[3] >= 13000) {
                        resultValues[4] = 3;
                    } else if (resultValues[3] >= 11000) {
                        resultValues[4] = 2;
                    } else if (resultValues[3] >= 8000) {
                        resultValues[4] = 1;
                    } else {
                        resultValues[4] = 0;
                    }
                }
                switchToMenu();
                return;
            }
            case 39:
            case 42:
                fighters[1].health = -1;
                paintScene();
                fighters[0].draw();
                fighters[0].stepFrame();
                updateBoxes();
                if (menuCursor < 4) {
                    if (menuCursor == 1 && animCounter < resultValues[0]) {
                        animCounter++;
                    } else if (menuCursor == 2 && animCounter < resultValues[1]) {
                        animCounter += 2;
                    } else if (menuCursor > 2 && animCounter < resultValues[menuCursor - 1]) {
                        animCounter += 500;
                    } else {
                        menuCursor++;
                        if (menuCursor != 5) {
                            animCounter = 0;
                        } else {
                            animCounter = 40;
                            scores[0] += resultValues[3];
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
                        drawText(gameTexts[97], 1, 24, 48 + loopIndex * 15, 20);
                    } else if (loopIndex == 0 && screenState == 42) {
                        drawText(gameTexts[98], 1, 24, 48 + loopIndex * 15, 20);
                    } else {
                        drawText(gameTexts[98 + loopIndex], 1, 24, 48 + loopIndex * 15, 20);
                    }
                    if (loopIndex == menuCursor - 1 && menuCursor < 4) {
                        currentColor = animCounter;
                    } else if (loopIndex > menuCursor - 1) {
                        currentColor = 0;
                    } else {
                        currentColor = resultValues[loopIndex];
                    }
                    if (loopIndex == 1) {
                        drawString("" + currentColor + "%", 1, 184, 48 + loopIndex * 15, 24);
                    } else {
                        drawString("" + currentColor, 1, 184, 48 + loopIndex * 15, 24);
                    }
                    loopIndex++;
                }
                if (menuCursor == 4) {
                    loopIndex = resultValues[4];
                    drawText(gameTexts[96], 1, 24, 108, 20);
                    drawText(gameTexts[102 + loopIndex], 0, 184 + animCounter, 114, 24);
                    hudPlayer.setAnim(14);
                    hudPlayer.offsetFrame(loopIndex);
                    hudPlayer.drawFrame(184 + animCounter + 5, 109, false);
                    System.out.println("nu e aici");
                    if (animCounter == 0 && (screenTimer < 0 || (heldKeys & ~previousHeldKeys & 0x9000) != 0)) {
                        if (!bonusAwarded) {
                            scores[0] += resultValues[3];
                            bonusAwarded = true;
                        }
                        screenState = 33;
                    }
                } else if ((heldKeys & ~previousHeldKeys & 0x9000) != 0) {
                    menuCursor = 4;
                    animCounter = 0;
                    screenTimer = -1;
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
                    fighters[0].cpuStep();
                } else {
                    fighters[0].humanStep();
                }
                paintScene();
                fighters[0].draw();
                updateBoxes();
                fighters[1].palette = 0;
                checkBoxHits(fighters[0]);
                loopIndex = deflectBoxesFront(fighters[0].sprite);
                if (lock == null) {
                    fighters[0].stepFrame();
                    fighters[0].frameCount = 0;
                    fighters[0].power = 0;
                } else if (lock == fighters[0]) {
                    fighters[0].stepFrame();
                    fighters[0].frameCount = 0;
                    fighters[0].power = 0;
                }
                if (screenTimer == 60 && !bonusStarted) {
                    playMusic(0, 1, 100);
                } else if (screenTimer > 20 && !bonusStarted) {
                    drawText(gameTexts[63], 0, 104, 104, 33);
                } else if (screenTimer > 0 && !bonusStarted) {
                    graphics.setClip(0, 0, 208, 208);
                    hudPlayer.palette = 0;
                    hudPlayer.setAnim(1);
                    hudPlayer.drawFrame(104, 104, false);
                } else if (screenTimer == 0) {
                    if (!bonusStarted) {
                        bonusStarted = true;
                    }
                    if (spawnInterval > 10) {
                        spawnInterval--;
                    }
                    screenTimer = spawnInterval;
                    if (randomRange(0, 100) > 50) {
                        spawnBox(fighters[1], backgroundX + 208, 168, randomRange(2, 4), 0, 0, 3, 55);
                    } else {
                        spawnBox(fighters[1], backgroundX + 208, 168, randomRange(1, 3), 0, 2, 4, 55);
                    }
                    boxesSpawned++;
                }
                if (loopIndex > 0) {
                    boxesHit += loopIndex;
                    spawnInterval--;
                    showMessage(0, boxesHit > 1 ? 72 : 69);
                }
                if (bonusStarted && secondTick && timeLeft > 0) {
                    timeLeft--;
                    dirtyFlags |= 0x40;
                }
                paintHud();
                if (screenTimer > 0 && !bonusStarted) {
                    blinkPauseSoftKey();
                }
                if (timeLeft <= 0) {
                    loopIndex = 0;
                    while (loopIndex < 14) {
                        if (boxFlags[loopIndex] == 55) {
                            boxPlayers[loopIndex].setAnim(boxEndAnim[loopIndex]);
                            boxFlags[loopIndex] &= ~4;
                            boxVx[loopIndex] = 0;
                            boxVy[loopIndex] = 0;
                        }
                        loopIndex++;
                    }
                    playMusic(3, 1, 100);
                    fighters[0].setActive(false);
                    fighters[0].outcome = 1;
                    menuCursor = 1;
                    animCounter = 0;
                    bonusAwarded = false;
                    screenState = 42;
                    screenTimer = 100;
                    resultValues[0] = boxesHit;
                    resultValues[1] = boxesHit * 100 / boxesSpawned;
                    resultValues[2] = boxesHit == boxesSpawned ? 1200 : 0;
                    resultValues[3] = boxesHit * 2000 + resultValues[2];
                    if (resultValues[3] >= 19000) {
                        resultValues[4] = 5;
                    } else if (resultValues[3] >= 16000) {
                        resultValues[4] = 4;
                    } else if (resultValues[3] >= 13000) {
                        resultValues[4] = 3;
                    } else if (resultValues[3] >= 11000) {
                        resultValues[4] = 2;
                    } else if (resultValues[3] >= 8000) {
                        resultValues[4] = 1;
                    } else {
                        resultValues[4] = 0;
                    }
                }
                switchToMenu();
                return;
            case 45:
                paintScene();
                drawOrder[0].draw();
                drawOrder[1].draw();
                fighters[0].stepFrame();
                fighters[1].stepFrame();
                if (menuCursor < 5) {
                    frameCounter3 = currentTime + 8000L;
                    if (animCounter + 500 < resultValues[menuCursor - 1]) {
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
                            scores[0] += resultValues[4];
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
                    drawText(gameTexts[91 + loopIndex], 1, 24, 48 + loopIndex * 15, 20);
                    if (loopIndex == menuCursor - 1 && menuCursor < 5) {
                        currentColor = animCounter;
                    } else if (loopIndex > menuCursor - 1) {
                        currentColor = 0;
                    } else {
                        currentColor = resultValues[loopIndex];
                    }
                    drawString("" + currentColor, 1, 180, 48 + loopIndex * 15, 24);
                    loopIndex++;
                }
                if (menuCursor == 5) {
                    loopIndex = resultValues[5];
                    drawText(gameTexts[96], 1, 24, 123, 20);
                    drawString(new String(gameTexts[102 + loopIndex]), 0, 180 + animCounter, 129, 24);
                    graphics.setClip(0, 0, 208, 208);
                    hudPlayer.palette = 0;
                    hudPlayer.setAnim(14);
                    hudPlayer.offsetFrame(loopIndex);
                    hudPlayer.drawFrame(180 + animCounter + 5, 140, false);
                    if (animCounter == 0 && (currentTime > frameCounter3 || (heldKeys & ~previousHeldKeys & 0x409000) != 0)) {
                        screenState = 33;
                    }
                    lastScore = scores[0];
                } else if ((heldKeys & ~previousHeldKeys & 0x9000) != 0) {
                    menuCursor = 5;
                    animCounter = 0;
                    screenTimer = -1;
                    if (!bonusAwarded) {
                        scores[0] += resultValues[4];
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
                timeLimitOption = savedTimeLimitOption;
                releaseAssets();
                screenState = 4;
                menuCursor = 0;
                unloadStep = 0;
                return;
            case 50:
            case 64:
                if ((heldKeys & ~previousHeldKeys & 0x8002) != 0) {
                    yesNoCursor = (yesNoCursor + 1) % 2;
                } else if ((heldKeys & ~previousHeldKeys & 0x201) != 0) {
                    yesNoCursor--;
                    if (yesNoCursor < 0) {
                        yesNoCursor = 1;
                    }
                } else if ((heldKeys & ~previousHeldKeys & 0x601010) != 0) {
                    if (yesNoCursor == 0 && (heldKeys & ~previousHeldKeys & 0x200000) == 0) {
                        if (screenState == 50) {
                            screenState = -1;
                        } else {
                            nextScreenState = -1;
                            screenState = 47;
                        }
                        lock = null;
                        playSoundEffect(1, 1, 100, 10);
                    } else if (yesNoCursor == 1 || (heldKeys & ~previousHeldKeys & 0x200000) != 0) {
                        if (previousState == 2 || previousState == 3) {
                            overlayPhase = 0;
                            menuOpenStep = 0;
                            resetKeys();
                        }
                        screenState = previousState;
                        previousState = savedPreviousState;
                        return;
                    }
                }
                if (redrawUnderDialog) {
                    menuOpenStep = 0;
                    if (previousState == 6) {
                        drawItemList();
                    } else if (previousState == 2) {
                        drawPauseMenu();
                        dirtyFlags = 511;
                    } else if (previousState == 3) {
                        menuOpenStep = -1;
                        drawTrainingPauseMenu();
                        dirtyFlags = 511;
                    }
                    redrawUnderDialog = false;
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
                        currentText = gameTexts[160];
                    } else {
                        currentText = gameTexts[159];
                    }
                    int textY = screenState != 50 && screenState != -1 ? 125 : 134;
                    wrapText(currentText, 1, 116, 54);
                    drawTextAligned(wrappedText, wrappedTextLength, 1, 12, textY, 20);
                    drawText(gameTexts[157], 1, 171, textY, 20);
                    drawText(gameTexts[158], 1, 171, textY + 19, 20);
                    graphics.setColor(0xFFFFFF);
                    drawArrowButton(158, textY + 9 + yesNoCursor * 19);
                    currentText = null;
                    drawBorders(true, true);
                }
                overlayPhase++;
                break;
            case 51: {
                splitTime();
                timeLine = new String(gameTexts[115]) + twoDigits(hours) + new String(gameTexts[114])
                        + twoDigits(minutes) + new String(gameTexts[114]) + twoDigits(seconds);
                winsLine = new String(gameTexts[116]) + winCount;
                if (gameMode == 0 && scores[0] > highScores[0]) {
                    newBestRecord = true;
                } else if (gameMode == 2 && winCount > survivalWins[0]) {
                    newBestRecord = true;
                }
                enteredName = new String(gameTexts[120]);
                nameCursor = 0;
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
                int nameX = 104 - measureString(enteredName, 1) / 2;
                int cursorX = nameX + (measureString(enteredName.substring(0, nameCursor), 1)
                        + measureString(enteredName.substring(nameCursor, nameCursor + 1), 1) / 2);
                boxPlayers[10].drawFrame(cursorX, 166, false);
                boxPlayers[11].drawFrame(cursorX, 171, false);
                drawText(gameTexts[108], 0, 104, 3, 17);
                hudPlayer.seekSprite(0);
                hudPlayer.setAnim(5);
                hudPlayer.offsetFrame(fighterIds[0]);
                hudPlayer.drawFrame(208 - hudPlayer.spriteWidth / 2 - 18, 27, false);
                drawString(timeLine, 1, 104, 60, 17);
                drawString(winsLine, 1, 104, 77, 17);
                if (gameMode == 0) {
                    drawString(new String(gameTexts[117]) + " " + scores[0], 1, 104, 94, 17);
                }
                if (newBestRecord) {
                    drawText(gameTexts[118], 1, 104, 111, 17);
                }
                drawText(gameTexts[119], 1, 104, 128, 17);
                drawString(enteredName, 1, 104, 158, 17);
                drawSoftKeys(109, enteredName.charAt(0) != '_' ? 84 : -1);
                if ((heldKeys & ~previousHeldKeys & 0x2008) != 0) {
                    nameCursor = (nameCursor + 1) % 5;
                } else if ((heldKeys & ~previousHeldKeys & 0x804) != 0) {
                    nameCursor--;
                    if (nameCursor < 0) {
                        nameCursor = 4;
                    }
                } else if ((heldKeys & ~previousHeldKeys & 0x201) != 0) {
                    nameChar[0] = enteredName.charAt(nameCursor);
                    nameChar[0]--;
                    if (nameChar[0] < 'A') {
                        nameChar[0] = '_';
                    }
                    if (nameChar[0] + 1 == 95) {
                        nameChar[0] = 'Z';
                    }
                    enteredName = enteredName.substring(0, nameCursor) + new String(nameChar)
                            + enteredName.substring(nameCursor + 1, enteredName.length());
                } else if ((heldKeys & ~previousHeldKeys & 0x8002) != 0) {
                    nameChar[0] = enteredName.charAt(nameCursor);
                    nameChar[0]++;
                    if (nameChar[0] - 1 == 95) {
                        nameChar[0] = 'A';
                    }
                    if (nameChar[0] > 'Z') {
                        nameChar[0] = '_';
                    }
                    enteredName = enteredName.substring(0, nameCursor) + new String(nameChar)
                            + enteredName.substring(nameCursor + 1, enteredName.length());
                }
                if ((heldKeys & ~previousHeldKeys & 0x400000) != 0 && enteredName.charAt(0) != '_') {
                    enteredName = enteredName + ' ';
                    enteredName = enteredName.replace('_', ' ');
                    if (gameMode == 0) {
                        for (int i = 9; i > newRecordRow; i--) {
                            highScoreNames[i] = highScoreNames[i - 1];
                            highScores[i] = highScores[i - 1];
                            highScoreFighters[i] = highScoreFighters[i - 1];
                        }
                        highScoreNames[newRecordRow] = enteredName;
                        highScores[newRecordRow] = scores[0];
                        if (highScores[newRecordRow] > 999999) {
                            highScores[newRecordRow] = 999999;
                        }
                        highScoreFighters[newRecordRow] = (byte) fighterIds[0];
                        recordsPage = 0;
                    } else {
                        for (int i = 9; i > newRecordRow; i--) {
                            survivalNames[i] = survivalNames[i - 1];
                            survivalWins[i] = survivalWins[i - 1];
                            survivalFighters[i] = survivalFighters[i - 1];
                        }
                        survivalNames[newRecordRow] = enteredName;
                        survivalWins[newRecordRow] = (char) winCount;
                        if (survivalWins[newRecordRow] > '\u00ff') {
                            survivalWins[newRecordRow] = '\u00ff';
                        }
                        survivalFighters[newRecordRow] = (byte) fighterIds[0];
                        recordsPage = 2;
                    }
                    enteredName = null;
                    saveGameData();
                    hiddenRecordRows = 4;
                    previousState = screenState;
                    screenState = 14;
                }
                if ((heldKeys & ~previousHeldKeys & 0x200000) != 0) {
                    if (difficultyRaised) {
                        label = new String(gameTexts[1 + gameMode]).toUpperCase();
                        screenState = 7;
                    } else {
                        screenState = 5;
                    }
                    difficultyRaised = false;
                    winCount = 0;
                    return;
                }
                break;
            }
            case 53:
            case 54:
                graphics.setClip(0, 0, 208, 208);
                drawTitle();
                menuPlayer.setAnim(15);
                menuPlayer.offsetFrame(fighterIds[0]);
                menuPlayer.palette = fighterPalettes[0];
                if (screenState == 53) {
                    menuPlayer.drawFrame(68, 0, false);
                    wrapText((new String(gameTexts[162]) + new String(gameTexts[20 + difficulty])
                            + new String(gameTexts[163])).getBytes(), 1, 203, 208);
                    drawTextAligned(wrappedText, wrappedTextLength, 1, 104, 72, 17);
                    drawText(gameTexts[157], 1, 95, 156, 20);
                    drawText(gameTexts[158], 1, 95, 175, 20);
                    graphics.setColor(0xFFFFFF);
                    drawArrowButton(86, 165 + yesNoCursor * 19);
                    if ((heldKeys & ~previousHeldKeys & 0x8002) != 0) {
                        yesNoCursor = (yesNoCursor + 1) % 2;
                    } else if ((heldKeys & ~previousHeldKeys & 0x201) != 0) {
                        yesNoCursor--;
                        if (yesNoCursor < 0) {
                            yesNoCursor = 1;
                        }
                    } else if ((heldKeys & ~previousHeldKeys & 0x60101c) != 0) {
                        if (yesNoCursor == 0) {
                            loadGameData();
                            difficulty++;
                            saveGameData();
                            keepScore = true;
                            menuIndex = difficulty;
                            screenTimer = -1;
                            difficultyRaised = true;
                            screenState = 36;
                            lock = null;
                            resetState();
                            menuCursor = 1;
                            if (tutorialEnabled) {
                                tutorialActive = true;
                                achievementCount = 0;
                                return;
                            }
                            break;
                        }
                        screenTimer = -1;
                        screenState = 36;
                        return;
                    }
                } else {
                    menuPlayer.drawFrame(68, 28, false);
                    wrapText(gameTexts[164], 1, 203, 208);
                    drawTextAligned(wrappedText, wrappedTextLength, 1, 104, 100, 17);
                    if ((heldKeys & ~previousHeldKeys & 0x60101c) != 0) {
                        nextScreenState = unlockFighters();
                        screenTimer = -1;
                        screenState = 36;
                    }
                }
                drawSoftKeys(-1, 84);
                return;
            case 55:
            case 56:
            case 57:
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 208, 208);
                graphics.setClip(0, 16, 208, 176);
                drawTitle();
                menuPlayer.setAnim(17);
                if (screenState == 57) {
                    menuPlayer.offsetFrame(5);
                    menuPlayer.drawFrame(69, 116, false);
                    menuPlayer.offsetFrame(6);
                    menuPlayer.drawFrame(138, 116, false);
                    wrapText(gameTexts[193], 1, 203, 208);
                    drawTextAligned(wrappedText, wrappedTextLength, 1, 104, 91, 17);
                } else {
                    if (screenState == 55) {
                        menuPlayer.offsetFrame(5);
                    } else {
                        menuPlayer.offsetFrame(6);
                    }
                    menuPlayer.drawFrame(104, 116, false);
                    wrapText(gameTexts[192], 1, 203, 208);
                    drawTextAligned(wrappedText, wrappedTextLength, 1, 104, 102, 17);
                }
                drawSoftKeys(-1, 84);
                if ((heldKeys & ~previousHeldKeys & 0x60101c) != 0) {
                    if (gameMode != 0 && gameMode != 2) {
                        screenState = 8;
                        return;
                    }
                    if (difficulty < 2) {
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
                    int width = measureText(gameTexts[textIndex], 1);
                    if (i == menuIndex) {
                        menuPlayer.setAnim(6);
                        menuPlayer.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                        menuPlayer.facingRight = true;
                        menuPlayer.drawFrame((208 - width - 50) / 2, 84 + i * 19 - 9 - 6, false);
                        menuPlayer.facingRight = false;
                        menuPlayer.offsetFrame(frameCounter % 5 < 2 ? 0 : 1);
                        menuPlayer.drawFrame((208 + width + 50) / 2, 84 + i * 19 - 9 - 6, false);
                    }
                    drawText(gameTexts[textIndex], 1, 104, 84 + i * 19 - 9, 3);
                }
                drawSoftKeys(19, 85);
                if ((heldKeys & ~previousHeldKeys & 0x200000) != 0) {
                    screenState = 5;
                    playSoundEffect(1, 1, 100, 10);
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x8203) != 0) {
                    menuIndex = (menuIndex + 1) % 2;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x401010) != 0) {
                    if (menuIndex == 0) {
                        screenState = 59;
                        return;
                    }
                    loadRecord(true, gameMode == 0 ? 2 : 3);
                    playSoundEffect(1, 1, 100, 10);
                    return;
                }
                break;
            case 59:
                drawTitle();
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                loopIndex = 128;
                graphics.fillRect(0, loopIndex, 208, 80);
                drawText(gameTexts[198], 1, 104, loopIndex + 17, 3);
                drawText(gameTexts[199], 1, 104, loopIndex + 34, 3);
                drawText(gameTexts[200], 1, 104, loopIndex + 51, 3);
                drawSoftKeys(81, 80);
                if ((heldKeys & ~previousHeldKeys & 0x200000) != 0) {
                    screenState = 58;
                    return;
                }
                if ((heldKeys & ~previousHeldKeys & 0x400000) != 0) {
                    winCount = 0;
                    scores[1] = 0;
                    scores[0] = 0;
                    saveRecord(false, gameMode == 0 ? 2 : 3);
                    label = new String(gameTexts[1 + gameMode]).toUpperCase();
                    screenState = 7;
                    playSoundEffect(1, 1, 100, 10);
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
                    boxPlayers[loopIndex].drawFrame(currentColor, 208, false);
                    loopIndex++;
                }
                graphics.drawImage(images[9], (208 - images[9].getWidth()) / 2, 0, 20);
                graphics.fillRect(0, 188, 208, 20);
                frameCounter3 += 1L;
                if (frameCounter3 % 6L != 0L) {
                    drawText(gameTexts[211], 1, 104, 187, 17);
                }
                if ((heldKeys & ~previousHeldKeys) != 0) {
                    images[9] = null;
                    images[10] = null;
                    System.gc();
                    previousState = screenState;
                    nextScreenState = -1;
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
       if(suspended) {
           suspended = false;
           dirtyFlags = 511;
           setFullScreenMode(true);
       }
       repaint();
    }

    public final void requestPause() {
        suspended = true;
    }

    public final void run() {
        setCommandListener(null);
        setFullScreenMode(true);
        loadResources();
        // paint draws nothing until this is cleared, so no frame is drawn before resources are
        // loaded.
        loadingResources = false;
        random = new Random(System.currentTimeMillis());
        while(screenState != -1) {
            // Drawing once per loop makes the random sequence depend on how many frames have run.
            random.nextInt();
            Thread.yield();
            lastStepTime = System.currentTimeMillis();
            // While a resume is pending, no repaint is driven; updateDisplay clears the flag.
            if(!suspended) {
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
        redrawUnderDialog = true;
        long currentTimeMillis = System.currentTimeMillis();
        lastFrameTime = currentTimeMillis;
        secondStartTime = currentTimeMillis;
        shakeEndTime = currentTimeMillis;
        currentTime = currentTimeMillis;
        lastStepTime = currentTimeMillis;
        resetKeys();
        menuOpenStep = 1;
        dirtyFlags = 511;
        if(screenState == 18 || screenState == 30 || screenState == 29 || screenState == 38 || screenState == 39 || screenState == 41 || screenState == 42 || screenState == 32 || screenState == 45) {
            forcePause = true;
            menuIndex = 0;
        }
        switch(screenState) {
            case 6:
                playMusic(2, 1, 100);
                break;
            case 8:
            case 9:
            case 10:
                playMusic(1, -1, 100);
                break;
            // Falls through into default, which only breaks.
            case 29:
                playMusic(0, 1, 80);
            default:
                break;
        }
        if(screenState == 50 || screenState == 64) {
            yesNoCursor = 1;
            menuOpenStep = -1;
        }
        updateDisplay();
    }

    public final void hideNotify() {
        stopSoundEffects();
        requestPause();
        resetKeys();
    }

    public final void paint(Graphics g) {
        if(loadingResources) {
           return;
        }
        if(suspended) {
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
     * For low < high the result lies in [low, high); for example, randomRange(3, 7) gives 3 to 6. Equal
     * bounds return that bound with no draw from the generator.
     */
    public static final int randomRange(int low, int high) {
        if(high != low) {
            randomValue = random.nextInt();
            if(randomValue < 0) {
                randomValue *= -1;
            }
            return low + randomValue % (high - low);
        }
        return high;
    }

    /**
     * Writes one save slot: byte 0 is resumable, 1-4 randomOpponents, 5-15 mode, actor, option and
     * toggle bytes, 16-19 playTime big-endian, 20 winCount. Slot 2 adds score (21-24), points,
     * block counts and both gauges (up to 29); other slots add health and difficulty (21-22).
     * Each value is cut to one signed byte, so anything above 127 reads back changed.
     */
    public final void saveRecord(boolean resumable, int slot) {
        try {
            loopIndex = 1;
            currentColor = 0;
            while(currentColor < 4) {
                slotRecord[loopIndex++] = (byte)randomOpponents[currentColor];
                currentColor++;
            }
            slotRecord[loopIndex++] = (byte)stage;
            slotRecord[loopIndex++] = (byte)fighterIds[0];
            slotRecord[loopIndex++] = (byte)fighterPalettes[0];
            slotRecord[loopIndex++] = (byte)fighterIds[1];
            slotRecord[loopIndex++] = (byte)fighterPalettes[1];
            slotRecord[loopIndex++] = (byte)continuesLeft;
            slotRecord[loopIndex++] = (byte)timeLimitOption;
            slotRecord[loopIndex++] = (byte)roundsOption;
            slotRecord[loopIndex++] = (byte)(debugMode ? 1 : 0);
            slotRecord[loopIndex++] = (byte)(fullGauge ? 1 : 0);
            slotRecord[loopIndex++] = (byte)(tutorialEnabled ? 1 : 0);
            slotRecord[loopIndex++] = (byte)((playTime & 0xFF000000) >> 24);
            slotRecord[loopIndex++] = (byte)((playTime & 0xFF0000) >> 16);
            slotRecord[loopIndex++] = (byte)((playTime & 0xFF00) >> 8);
            slotRecord[loopIndex++] = (byte)(playTime & 0xFF);
            slotRecord[loopIndex++] = (byte)winCount;
            if(slot == 2) {
                slotRecord[loopIndex++] = (byte)((scores[0] >> 24) & 0xFF);
                slotRecord[loopIndex++] = (byte)((scores[0] >> 16) & 0xFF);
                slotRecord[loopIndex++] = (byte)((scores[0] >> 8) & 0xFF);
                slotRecord[loopIndex++] = (byte)(scores[0] & 0xFF);
                slotRecord[loopIndex++] = (byte)roundIndex;
                slotRecord[loopIndex++] = roundsWon[0];
                slotRecord[loopIndex++] = roundsWon[1];
                slotRecord[loopIndex++] = (byte)fighters[0].power;
                slotRecord[loopIndex++] = (byte)fighters[1].power;
            } else {
                slotRecord[loopIndex++] = (byte)fighters[0].health;
                slotRecord[loopIndex++] = (byte)difficulty;
            }
            RecordStore store = RecordStore.openRecordStore("ROK", true);
            // fill record 2 with an empty entry so slot 3 can be added after it
            if(slot == 3 && store.getNumRecords() == 1) {
                slotRecord[0] = 0;
                store.addRecord(slotRecord, 0, slotRecord.length);
            }
            slotRecord[0] = (byte)(resumable ? 1 : 0);
            // A new record takes the next free ID, so adding only when the store holds exactly
            // slot-1 records keeps record ID equal to slot. Any other count overwrites with
            // setRecord, which throws if that ID does not exist yet; the store is then closed and
            // the save dropped without notice.
            try {
                if(store.getNumRecords() == slot - 1) {
                    store.addRecord(slotRecord, 0, slotRecord.length);
                } else {
                    store.setRecord(slot, slotRecord, 0, slotRecord.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Reads save slot `slot` back with the layout saveRecord writes; returns byte 0 == 1, and
     * false if the store has fewer than `slot` records. With full false only resumable is read.
     * savedGameFound always ends up equal to the result, even after an exception.
     */
    public final boolean loadRecord(boolean full, int slot) {
        boolean result = false;
        try {
            RecordStore store;
            if((store = RecordStore.openRecordStore("ROK", true)).getNumRecords() < slot) {
               result = false;
            } else {
                slotRecord = store.getRecord(slot);
                loopIndex = 0;
                result = slotRecord[loopIndex++] == 1;
                if(full) {
                    currentColor = 0;
                    while(currentColor < 4) {
                        randomOpponents[currentColor] = slotRecord[loopIndex++];
                        currentColor++;
                    }
                    stage = slotRecord[loopIndex++];
                    fighterIds[0] = slotRecord[loopIndex++];
                    fighterPalettes[0] = slotRecord[loopIndex++];
                    fighterIds[1] = slotRecord[loopIndex++];
                    fighterPalettes[1] = slotRecord[loopIndex++];
                    continuesLeft = slotRecord[loopIndex++];
                    timeLimitOption = slotRecord[loopIndex++];
                    roundsOption = slotRecord[loopIndex++];
                    debugMode = slotRecord[loopIndex++] == 1;
                    fullGauge = slotRecord[loopIndex++] == 1;
                    // One stored byte feeds both tutorialActive and tutorialEnabled; the checks below
                    // may clear tutorialActive again.
                    tutorialActive = tutorialEnabled = slotRecord[loopIndex++] == 1;
                    playTime = 0;
                    playTime |= (slotRecord[loopIndex++] & 255) << 24;
                    playTime |= (slotRecord[loopIndex++] & 255) << 16;
                    playTime |= (slotRecord[loopIndex++] & 255) << 8;
                    playTime |= slotRecord[loopIndex++] & 255;
                    winCount = slotRecord[loopIndex++];
                    if(slot == 2) {
                        // The top score byte is masked to 7 bits, so the restored score is never
                        // negative.
                        scores[0] = (slotRecord[loopIndex++] & 127) << 24 | (slotRecord[loopIndex++] & 255) << 16 | (slotRecord[loopIndex++] & 255) << 8 | slotRecord[loopIndex++] & 255;
                        roundIndex = slotRecord[loopIndex++];
                        roundsWon[0] = slotRecord[loopIndex++];
                        roundsWon[1] = slotRecord[loopIndex++];
                        fighters[0].power = slotRecord[loopIndex++];
                        fighters[1].power = slotRecord[loopIndex++];
                        if(roundIndex > 0 || stage > 2) {
                            tutorialActive = false;
                        }
                    } else {
                        fighters[0].health = slotRecord[loopIndex++];
                        survivalHealth = fighters[0].health;
                        difficulty = slotRecord[loopIndex++];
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
                    // An opponent of 7 or 8 resumes into the bonus round on screen 11; anything
                    // else goes to screen 18.
                    if(fighterIds[1] == 7 || fighterIds[1] == 8) {
                        bonusRound = true;
                        screenState = 11;
                        tutorialActive = false;
                    } else {
                        screenState = 18;
                    }
                }
            }
            store.closeRecordStore();
            // Runs even when full is false. difficulty picks a row (0-3) and stage a column
            // (0-9); out-of-range values throw, the catch swallows that, and skillLevel stays
            // unchanged.
            fighters[1].skillLevel = difficultyTable[difficulty][stage];
        } catch(Exception ex) {}
        savedGameFound = result;
        return result;
    }

    /**
     * Record 1 always holds this block: bytes 0-11 are settings, with lastScore big-endian in 7-10.
     * Then come 10 table entries of 19 bytes each: a 6-digit ASCII score, a 5-byte name, a digit
     * byte, a time byte, a 5-byte name and a rank. That ends at byte 202 of the 207-byte buffer.
     */
    public final void saveGameData() {
        try {
            int pos = 0;
            RecordStore store = RecordStore.openRecordStore("ROK", true);
            pos++;
            gameDataRecord[0] = (byte)difficulty;
            pos++;
            gameDataRecord[1] = (byte)timeLimitOption;
            pos++;
            gameDataRecord[2] = (byte)roundsOption;
            pos++;
            gameDataRecord[3] = (byte)(debugMode ? 1 : 0);
            pos++;
            gameDataRecord[4] = (byte)(fullGauge ? 1 : 0);
            pos++;
            gameDataRecord[5] = (byte)(tutorialEnabled ? 1 : 0);
            pos++;
            gameDataRecord[6] = unlockFlags;
            pos++;
            gameDataRecord[7] = (byte)((lastScore >> 24) & 0xFF);
            pos++;
            gameDataRecord[8] = (byte)((lastScore >> 16) & 0xFF);
            pos++;
            gameDataRecord[9] = (byte)((lastScore >> 8) & 0xFF);
            pos++;
            gameDataRecord[10] = (byte)(lastScore & 0xFF);
            // Once cycleTilesets is true it stays true; it only turns on here when
            // completedDifficulty is 2.
            cycleTilesets = !cycleTilesets ? completedDifficulty == 2 : true;
            System.out.println("save shuffle = " + cycleTilesets);
            pos++;
            gameDataRecord[11] = (byte)(cycleTilesets ? 1 : 0);
            entryCount = 0;
            loopIndex = 0;
            while(loopIndex < 10) {
                // padNumber must give at least 6 bytes and each name at least 5. A shorter one
                // throws before the store is written, so the whole save is skipped.
                scoreDigits = padNumber(highScores[loopIndex]).getBytes();
                currentColor = 0;
                while(currentColor < 6) {
                    gameDataRecord[pos] = scoreDigits[currentColor];
                    pos++;
                    currentColor++;
                }
                nameBytes = highScoreNames[loopIndex].getBytes();
                currentColor = 0;
                while(currentColor < 5) {
                    gameDataRecord[pos] = nameBytes[currentColor];
                    pos++;
                    currentColor++;
                }
                gameDataRecord[pos] = highScoreFighters[loopIndex];
                pos++;
                gameDataRecord[pos++] = (byte)survivalWins[loopIndex];
                nameBytes = survivalNames[loopIndex].getBytes();
                currentColor = 0;
                while(currentColor < 5) {
                    gameDataRecord[pos++] = nameBytes[currentColor];
                    currentColor++;
                }
                gameDataRecord[pos++] = survivalFighters[loopIndex];
                entryCount++;
                loopIndex++;
            }
            if(store.getNumRecords() == 0) {
                store.addRecord(gameDataRecord, 0, gameDataRecord.length);
            } else {
                store.setRecord(1, gameDataRecord, 0, gameDataRecord.length);
            }
            store.closeRecordStore();
        } catch(Exception ex) {}
        System.gc();
    }

    public final void loadGameData() {
        try {
            int pos = 0;
            RecordStore store;
            // An empty store means there is no saved data. noSavedData records that case, and all
            // fields keep their defaults.
            if((store = RecordStore.openRecordStore("ROK", true)).getNumRecords() == 0) {
                noSavedData = true;
                store.closeRecordStore();
                return;
            }
            noSavedData = false;
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            pos++;
            difficulty = record[0];
            pos++;
            timeLimitOption = record[1];
            pos++;
            roundsOption = record[2];
            pos++;
            debugMode = record[3] == 1;
            pos++;
            fullGauge = record[4] == 1;
            pos++;
            tutorialEnabled = record[5] == 1;
            pos++;
            unlockFlags = record[6];
            pos++;
            // The top lastScore byte is masked to 7 bits, so lastScore is never negative.
            int word1 = (record[7] & 127) << 24;
            pos++;
            int word2 = word1 | (record[8] & 255) << 16;
            pos++;
            int word3 = word2 | (record[9] & 255) << 8;
            pos++;
            lastScore = word3 | record[10] & 255;
            pos++;
            cycleTilesets = record[11] == 1;
            entryCount = 0;
            loopIndex = 0;
            while(loopIndex < 10) {
                highScores[loopIndex] = 0;
                int place = 100000;
                currentColor = 0;
                while(currentColor < 6) {
                    // Each stored digit is ASCII. For example "001250" adds 0+0+1000+200+50+0 =
                    // 1250.
                    scoreDigits[currentColor] = (byte)(record[pos] - 48);
                    pos++;
                    highScores[loopIndex] += place * scoreDigits[currentColor];
                    place /= 10;
                    currentColor++;
                }
                highScoreNames[loopIndex] = "";
                currentColor = 0;
                while(currentColor < 5) {
                    nameBytes[currentColor] = record[pos];
                    pos++;
                    currentColor++;
                }
                highScoreNames[loopIndex] += new String(nameBytes);
                highScoreFighters[loopIndex] = record[pos];
                pos++;
                survivalWins[loopIndex] = (char)record[pos++];
                survivalNames[loopIndex] = "";
                currentColor = 0;
                while(currentColor < 5) {
                    nameBytes[currentColor] = record[pos++];
                    currentColor++;
                }
                survivalNames[loopIndex] += new String(nameBytes);
                survivalFighters[loopIndex] = record[pos++];
                entryCount++;
                loopIndex++;
            }
        } catch(Exception ex) {}
        System.gc();
    }

    public final void blinkPauseSoftKey() {
        // Only on every third screenTimer value.
        if((screenState == 29 || screenState == 38 || screenState == 41) && screenTimer % 3 == 0) {
            drawSoftKeys(-1, 83);
            dirtyFlags = 511;
        }
    }

    public final void switchToMenu() {
        // Fires when key bit 4194304 is set in heldKeys but not in previousHeldKeys, when a transition is
        // forced, or in demo play under mode 5.
        if((heldKeys & ~previousHeldKeys & 4194304) != 0 || forcePause || gameMode == 5 && trainingMenuPending) {
            // The screen being left is kept in previousState and the old lock in savedLock;
            // redrawPausedScene decides what to draw from previousState.
            previousState = screenState;
            savedLock = lock;
            lock = this;
            if(gameMode == 5) {
                screenState = 3;
                menuOpenStep = 3;
            } else {
                screenState = 2;
                menuOpenStep = 3;
            }
            paintScene();
            drawOrder[0].draw();
            drawOrder[1].draw();
            updateBoxes();
            dirtyFlags = 511;
        }
    }

    public final void redrawPausedScene() {
        paintScene();
        // When the current screen is 50 or 64, savedPreviousState stands in for previousState when choosing
        // which fighters to draw.
        if(previousState == 30 || previousState == 29 || previousState == 32 || previousState == 45 || (screenState == 50 || screenState == 64) && (savedPreviousState == 30 || savedPreviousState == 29 || savedPreviousState == 32 || savedPreviousState == 45)) {
            drawOrder[0].draw();
            drawOrder[1].draw();
        } else if(previousState == 38 || previousState == 39 || previousState == 41 || previousState == 42 || (screenState == 50 || screenState == 64) && (savedPreviousState == 38 || savedPreviousState == 41 || savedPreviousState == 42 || savedPreviousState == 39)) {
            fighters[0].draw();
        }
        updateBoxes();
        paintHud();
    }

    /**
     * arrowPointsLeft mirrors the arrow to point left. The fill uses the caller's current color, and the
     * outline color stays set after return.
     */
    public final void drawArrowButton(int x, int y) {
        int xDirection = arrowPointsLeft ? -1 : 1;
        graphics.fillTriangle(x + 1 * xDirection, y - 5, x + 1 * xDirection, y + 5, x + 5 * xDirection, y);
        graphics.setColor(4391423);
        graphics.drawLine(x, y - 5 - 1, x, y + 5 + 1);
        graphics.drawLine(x, y - 5 - 1, x + 6 * xDirection, y);
        graphics.drawLine(x, y + 5 + 1, x + 6 * xDirection, y);
    }

    public final void leaveTutorial(boolean tutorialOver) {
        if(gameMode == 6) {
            if(!tutorialPart2 && !tutorialOver) {
                if(tutorialPart1) {
                    tutorialPart2 = true;
                    tutorialPart1 = false;
                    lessonCount = 4;
                    lessonIndex = 0;
                }
            } else {
                tutorialPart2 = false;
                tutorialActive = false;
                lessonKeysShown = false;
                nextScreenState = -1;
                screenState = 47;
                menuCursor = 0;
            }
        } else {
            overlayItem = -1;
            tutorialActive = false;
            lessonKeysShown = false;
            if(tutorialPart1) {
                tutorialPart1 = false;
                tutorialPart2 = true;
                lessonIndex = -1;
            } else if(tutorialPart2) {
                tutorialPart2 = false;
                menuCursor = 0;
            }
            fighterPalettes[1] = savedOpponentPalette;
            images[10] = null;
            images[37] = null;
            skipSelectScreen = true;
            menuCursor = 0;
            screenState = 19;
        }
        if(tutorialOver) {
           timeLimitOption = savedTimeLimitOption;
        }
    }

    public final void nextLesson() {
        lessonIndex++;
        // Incrementing again here skips lessonIndex past 2, so the spread-apart positioning below
        // does not run on this tick.
        if(tutorialPart2 && lessonIndex == 2 && (fighterIds[1] == 3 || fighterIds[1] == 1)) {
            achievementCount++;
            lessonIndex++;
        }
        screenTimer = 20;
        dirtyFlags = 511;
        // The gauge ramps 0, 25, 50 and 100 as lessonIndex goes to 4.
        if(tutorialPart1) {
            if(lessonIndex < 2) {
                fighters[0].power = 0;
                fighters[1].power = 0;
            } else if(lessonIndex == 2) {
                fighters[0].power = 25;
            } else if(lessonIndex == 3) {
                fighters[0].power = 50;
            } else if(lessonIndex == 4) {
                fighters[0].power = 100;
            }
            if(lessonIndex > 4 && tutorialPart2) {
                tutorialPart1 = false;
                lessonIndex = 0;
                fighters[1].setController(3);
                fighters[1].isAi = false;
                lessonCount = 4;
            }
        } else if(tutorialPart2) {
            fighters[1].setController(3);
            if(lessonIndex != 1 && lessonIndex != 2) {
                fighters[1].isAi = false;
            } else {
                fighters[1].isAi = true;
            }
            if(lessonIndex > 0) {
                fighters[1].power = 100;
            }
        }
        // Base positions are backgroundX+59 and backgroundX+156; at lesson 2 of tutorial part 2
        // they become +25 and +190.
        fighters[0].posX = backgroundX + 38 + 21;
        fighters[1].posX = backgroundX + 168 - 12;
        if(tutorialPart2 && lessonIndex == 2) {
            fighters[0].posX -= 34;
            fighters[1].posX += 34;
            pinPlayer = false;
        }
        // lessonCount is the lesson count that ends the tutorial part: 5 for part 1 and 4 for
        // part 2.
        if(lessonIndex == lessonCount) {
            leaveTutorial(true);
        }
        aiStepFrames = 0;
    }

    public static final void clearAchieved() {
        // Clears all nine achievement flags and restarts aiStepFrames.
        for(int index = 0; index < 9; index++) {
            achieved[index] = false;
        }
        aiStepFrames = 0;
    }



    // Marks the current tutorial step as achieved when the expected input happens
    public static final void onInput(int moveCode, int keyState, int dashShown, boolean doubleTap, Actor guardingActor) {
        if (!tutorialActive) return;
        // Only the low three bits of moveCode select the action.
        int action = moveCode & 0x7;
        clearAchieved();
        if (tutorialPart1) {
            if (dashShown != 0) return;
            if (overlayItem != -1) return;
            // lessonIndex is the current tutorial step. Each step is met only by its own input and
            // fighter state.
            if (action == 1
                    && lessonIndex == 0
                    && fighters[0].currentAction == fighters[0].actionIds[19]) {
                achieved[0] = true;
                return;
            }
            if (action == 2
                    && lessonIndex == 1
                    && fighters[0].currentAction == fighters[0].actionIds[20]) {
                achieved[1] = true;
                return;
            }
            if (lessonIndex == 2 && fighters[0].keyInput[1] == 0x20000) {
                achieved[2] = true;
                return;
            }
            if (lessonIndex == 3) {
                if (action == 4) {
                    achieved[3] = true;
                    return;
                }
                // Any other input during step 3 puts fighter 0's health back to 50, so the step
                // can be retried.
                fighters[0].health = 50;
                return;
            }
            if (lessonIndex == 4) {
                if (doubleTap) {
                    achieved[4] = true;
                    return;
                }
                // Refills health and sets bit 4 of dirtyFlags while waiting for the double tap.
                fighters[0].health = 100;
                dirtyFlags |= 4;
                return;
            }
        } else if (tutorialPart2) {
            if (dashShown == 1 && lessonIndex == 0) {
                achieved[5] = true;
                return;
            }
            if (guardingActor == fighters[0] && lessonIndex == 1) {
                achieved[6] = true;
                return;
            }
            if (guardingActor == fighters[0] && lessonIndex == 2) {
                achieved[7] = true;
                return;
            }
            // This step completes once fighter 1 is at or below 50 health, whatever the input.
            if (!(fighters[1].health > 50) && lessonIndex == 3)
                achieved[8] = true;
        }
    }

    public static final void updateTutorial() {
        if (tutorialPart1) return;
        if (!tutorialPart2) return;
        if (lessonIndex == 1) {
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
            pinPlayer = true;
            return;
        }
        // Checks every call, so step 3 can complete from fighter 1's health alone.
        if (lessonIndex == 3)
            onInput(0, fighters[1].health, 0, false, null);
    }

    public final void drawSoftKeys(int leftTextIndex, int rightTextIndex) {
        graphics.setClip(0, 0, 208, 208);
        menuPlayer.setAnim(1);
        if (leftTextIndex != -1) {
            menuPlayer.facingRight = true;
            menuPlayer.drawFrame(89, 208, false);
            // Sets the text baseline 5 pixels above the bottom edge, using font 1's height.
            drawText(gameTexts[leftTextIndex], 1, 4, 208 - fontMetrics[1][1] - 5, 20);
        }
        if (rightTextIndex != -1) {
            menuPlayer.facingRight = false;
            menuPlayer.drawFrame(119, 208, false);
            // Puts facing back to right so later draws are not mirrored.
            menuPlayer.facingRight = true;
            drawText(gameTexts[rightTextIndex], 1, 203, 208 - fontMetrics[1][1] - 5, 24);
        }
    }

    public final void drawBorders(boolean doLeft, boolean doRight) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 208, 25, 0);
        graphics.fillRect(183, 208, 25, 0);
        menuPlayer.setAnim(18);
        menuPlayer.facingRight = true;
        if (doLeft) {
            graphics.fillRect(0, 208, 25, 0);
            menuPlayer.drawFrame(8, 196, false);
        }
        if (doRight) {
            graphics.fillRect(183, 208, 25, 0);
            menuPlayer.offsetFrame(1);
            menuPlayer.drawFrame(188, 196, false);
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

    // Builds the score and survival tables from the stored text entries
    public final void parseTable() {
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            // Entries 131-140 hold the score text, 121-130 the names and 141-150 a single fighter
            // digit, one per table row.
            GameCanvas.scoreDigits = gameTexts[131 + loopIndex];
            highScoreNames[loopIndex] = new String(gameTexts[121 + loopIndex]);
            int place = 100000;
            for (currentColor = 0; currentColor < 6; currentColor++) {
                // Six ASCII digits per entry, most significant first: "001250" gives 0*100000 +
                // ... + 5*10 + 0 = 1250.
                highScores[loopIndex] += place * (GameCanvas.scoreDigits[currentColor] - 0x30);
                place /= 10;
            }
            highScoreFighters[loopIndex] = (byte) (gameTexts[141 + loopIndex][0] - 0x30);
            survivalNames[loopIndex] = new String(highScoreNames[loopIndex]);
            survivalFighters[loopIndex] = highScoreFighters[loopIndex];
            // Seeds survival wins 10 down to 1, so row 0 holds the largest value and the table stays
            // in descending order.
            survivalWins[loopIndex] = (char) (10 - loopIndex);
        }
        // Drops the last entry reference before collecting.
        GameCanvas.scoreDigits = null;
        System.gc();
    }

    /**
     * Splits playTime in seconds: 3725 gives hours 1, minutes 2, seconds 5.
     */
    public final void splitTime() {
        int raw = playTime;
        hours = playTime / 3600;
        raw -= 3600 * hours;
        minutes = raw / 60;
        raw -= 60 * minutes;
        seconds = raw;
    }

    public final String twoDigits(int num) {
        return "" + (num < 10 ? "0" : "") + num;
    }

    /**
     * Expects survivalWins in descending order. Returns the first row whose stored wins are
     * lower, or an equal row other than the last. Zero wins never rank.
     */
    public final boolean findWinsIndex(int wins) {
        newRecordRow = 0;
        if (wins == 0) return false;
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            if (wins > survivalWins[loopIndex]) {
                newRecordRow = loopIndex;
                return true;
            }
            if (wins == survivalWins[loopIndex] && loopIndex < 9) {
                newRecordRow = loopIndex++;
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as findWinsIndex, applied to highScores. A zero score never ranks.
     */
    public final boolean findScoreIndex(int score) {
        newRecordRow = 0;
        if (score == 0) return false;
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            if (score > highScores[loopIndex]) {
                newRecordRow = loopIndex;
                return true;
            }
            if (score == highScores[loopIndex] && loopIndex < 9) {
                newRecordRow = loopIndex++;
                return true;
            }
        }
        return false;
    }
}
