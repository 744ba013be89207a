import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static String title;
	public static int targetX, targetY;
	public static int screenState;
	private static int barProgress;
	private static Graphics graphics;
	private static byte[][] cupData;
	private static int[] cellIndices;
	private static byte[] cellCodes;
	public static int nextState;
	private static boolean confirmPending;
	private static boolean showExtraInfo;
	private static Image bgImage;
	private static boolean autoMove;
	private static boolean cupStarted;
	public static byte[] paletteA;
	private static Unit activeUnit;
	private static boolean knockoutStage;
	private static boolean drawnTop;
	private static byte[][][] blockTable;
	private static int pressX;
	private static int releaseX;
	private static int releaseY;
	private static int lastLeft;
	private static int lastRight;
	private static int dragX;
	private static int dragY;
	private static int headerY;
	private static boolean contentDirty;
	public static int gameMode3;
	private static long lastInputTime;
	private static long lastSaveTime;
	public static int bestTime2;
	private static int expNeeded;
	private static int expGained;
	private static int goldAmount;
	private static int goldCost;
	private static int itemWeight;
	private static int flagLeft;
	private static long lastKeyTime;
	private static long lastResumeTime;
	private static boolean isHintShown;
	private static boolean isTutorialOn;
	private static boolean isCheatEnabled;
	private static int maxViewX;
	private static int maxViewY;
	protected static int viewX, viewY;
	private static int cameraShakeX, cameraShakeY;
	private static int cameraMode;
	private static boolean isCameraShaking;
	private static boolean isCameraLocked;
	private static Actor loadingScreen;
	private static boolean isLoadingScreenOn;
	private static int loadProgressX;
	private static int loadProgressY;
	private static int loadProgressMax;
	private static int loadProgressCurrent;
	private static int loadBarWidth;
	private static int loadBarHeight;
	private static int loadDots;
	public static boolean isInMenu;
	private static int menuSelection;
	private static boolean isMenuAnimating;
	private static Image backBuffer2;
	private static Graphics backBufferGraphics;
	private static int splashTimer, splashDuration, splashX, splashY;
	private static boolean isSceneChanged;
	private static String splashText;
	private static InputStream resourceStream;
	private static int resourceOffset;
	private static short bestScore;
	private static int[] spriteFrames;
	private static short spriteSpeed;
	private static short[] spriteOffsets;
	private static int spriteIndexTemp;
	private static byte[] compressedData;
	private static byte[][] levelTiles;
	private static byte[][] levelObjects;
	private static SpriteSheet[] overlaySprites;
	private static Image[] iconImages;
	static int bonusLevel;
	static int[] pitchLayouts;
	public static int gameState;
	private static int mapIndex;

	/**
	 * -1000 marks a coordinate as unset. isHeld reflects holdTicks from before this call's
	 * increment.
	 */
	private static void resetPointer() {
		if (headerY > 3) {
			contentDirty = true;
		} else {
			contentDirty = false;
		}
		if (pressX != -1000) {
			headerY++;
		}
		releaseX = -1000;
		releaseY = -1000;
		lastLeft = -1000;
		lastRight = -1000;
		dragY = -1000;
		dragX = -1000;
	}

	private static boolean isTargetFarLeft() {
		if (Unit.playerRef != null
				&& GameState.home.relativePosition(Unit.playerRef.worldX) < -7) {
			return true;
		}
		return false;
	}

	private static boolean isTargetFarRight() {
		if (Unit.playerRef != null && GameState.home.relativePosition(Unit.playerRef.worldX) > 10
				&& (GameState.home.relativePosition(Unit.playerRef.worldY) > 6
						|| GameState.home.relativePosition(Unit.playerRef.worldY) < -6)) {
			return true;
		}
		return false;
	}

	/**
	 * goldAmount is the period's end minute. It is 45 plus randomRange(2, 3) in period 1, 45 plus
	 * randomRange(2, 5) in period 2, and 15 afterwards.
	 */
	private static void startPeriod() {
		gameMode3++;
		lastInputTime = 0;
		bestTime2 = ((gameMode3 != 2) ? ((gameMode3 != 4) ? 0 : 15) : 45);
		expNeeded = 0;
		isHintShown = false;
		isTutorialOn = false;
		isCheatEnabled = false;
		flagLeft = 0;
		GameCanvas.goldCost = randomRange(2, ((gameMode3 != 1) ? 5 : 3));
		itemWeight = 0;
		goldAmount = ((gameMode3 <= 2) ? (45 + GameCanvas.goldCost) : 15);
	}

	/**
	 * expNeeded ends as seconds and bestTime2 as minutes of the current period. Setting
	 * isTutorialOn stops the clock.
	 */
	private static void updateTimer() {
		if (expNeeded > expGained + 14 || expNeeded == 0 || expNeeded + 14 < expGained) {
			drawTimer();
			expGained = expNeeded;
		}
		// While paused or outside mode 0, the base time moves to now, so that time is never
		// counted.
		if (barProgress == 1 || GameState.gameMode != 0) {
			lastKeyTime = 0;
			lastResumeTime = 0;
			lastSaveTime = System.currentTimeMillis();
			return;
		}
		if (gameState == 2 || gameState == 6) {
			return;
		}
		if (gameMode3 == 99) {
			return;
		}
		if (!isTutorialOn) {
			long currentTimeMillis = System.currentTimeMillis();
			if (lastKeyTime > 0 && lastResumeTime > 0) {
				lastSaveTime += lastResumeTime;
				lastKeyTime = 0;
				lastResumeTime = 0;
			}
			lastInputTime += currentTimeMillis - lastSaveTime;
			lastSaveTime = currentTimeMillis;
			// scale real time to game seconds, in steps of 5
			GameCanvas.expNeeded = (int) (5400L * lastInputTime / mapIndex);
			
			// Example: with mapIndex 180000 and 61000 ms elapsed, 5400 * 61000 / 180000 = 1830,
			// which is 30 minutes 30 seconds. mapIndex must not be 0.
			if (GameCanvas.expNeeded % 5 != 0) {
				GameCanvas.expNeeded -= GameCanvas.expNeeded % 5;
			}
			bestTime2 = GameCanvas.expNeeded / 60;
			GameCanvas.expNeeded %= 60;
		}
		// After minute 45, or 15 in later periods, goldCost holds the minutes left and itemWeight
		// the seconds to the next minute. Both are clamped at 0.
		if (bestTime2 >= ((gameMode3 <= 2) ? 45 : 15)) {
			isHintShown = true;
			goldCost = goldAmount - bestTime2;
			itemWeight = (60 - expNeeded) % 60;
			if (itemWeight == 0) {
				GameCanvas.goldCost += 1;
			}
			if (GameCanvas.goldCost <= 0) {
				itemWeight = 0;
				GameCanvas.goldCost = 0;
			}
		}
		// At goldAmount minutes the time is pinned there. The end cue depends on the player's x:
		// inside ±67584 it always plays, and beyond that only for the listed side states. Actor
		// states 6 and 10 always allow it.
		if (bestTime2 >= goldAmount) {
			boolean flag = false;
			if ((Actor.player.worldX <= 67584 && Actor.player.worldX >= -67584)
					|| GameState.gameMode == 4) {
				flag = true;
			} else if (Actor.player.worldX > 67584) {
				if ((Unit.activeUnit != null
						&& GameState.teams[Unit.activeUnit.player2.side].flipped == false
						&& Unit.commander != null && GameState.teams[Unit.commander.player2.side].flipped == false)
						|| (GameState.gameMode != 0 && GameState.gameMode == 3
								&& GameState.teams[Unit.activeUnit.playerIndex].flipped == false)) {
					flag = true;
				}
			} else if (Actor.player.worldX < -67584) {
				if ((Unit.activeUnit != null
						&& GameState.teams[Unit.activeUnit.player2.side].flipped == true
						&& Unit.commander != null && GameState.teams[Unit.commander.player2.side].flipped == true)
						|| (GameState.gameMode != 0 && GameState.gameMode == 3
								&& GameState.teams[GameState.focusIndex].flipped == true)) {
					flag = true;
				}
			}
			if (Actor.state == 6 || Actor.state == 10) {
				flag = true;
			}
			if (flag && (Unit.activeUnit == null && Unit.bottomTarget == null
					|| Unit.activeUnit != null && Unit.activeUnit.actionState != 13)) {
				GameState.restart(9, GameState.cueId, Actor.player.worldX, Actor.player.worldY);
				isTutorialOn = true;
			}
			bestTime2 = goldAmount;
			expNeeded = 0;
		}
		// bestTime2 counts only this period. Periods 2 and 4 add their 45 and 15 minute offsets.
		if (gameMode3 == 2) {
			bestTime2 += 45;
		} else if (gameMode3 == 4) {
			bestTime2 += 15;
		}
		// Units receive the minute only during its first 15 seconds.
		if (expNeeded >= 15) {
			return;
		}
		if (gameState == 4) {
			GameState.away.keeper.setAngle(bestTime2);
			return;
		}
		// This uses the same unit filter as updateWorld, except that updateWorld also includes
		// stage 40.
		for (int i = 10; i >= 0; i--) {
			if (gameState != 6 || GameState.stage < 33 || GameState.home.units[i].aggressive) {
				GameState.home.units[i].setAngle(bestTime2);
			}
			if (gameState != 2 && (gameState != 6 || i == 0 || GameState.gameMode != 0
					|| GameState.stage >= 33 && i == 9)) {
				GameState.away.units[i].setAngle(bestTime2);
			} else if (i == 0) {
				GameState.away.keeper.setAngle(bestTime2);
			}
		}
	}

	/**
	 * Order matters here: physics for mode-0 objects, then overlap, then ticks, then units, with
	 * the player last. When frozen, only overlap and the player run.
	 */
	private static void updateWorld() {
		for (int i = Actor.objectCount - 1; i >= 0; i--) {
			Actor obj;
			if ((obj = Actor.objectsById[i]).mode == 0) {
				obj.updatePhysics();
			}
		}
		Unit.resolveOverlap();
		if (GameState.isFrozen()) {
			Actor.player.updateState();
			return;
		}
		GameState.tickGame();
		GameState.home.tickSide();
		GameState.away.tickSide();
		for (int i = 10; i >= 0; i--) {
			if (gameState != 6 || GameState.stage < 33 || GameState.home.units[i].aggressive
					|| GameState.stage == 40) {
				GameState.home.units[i].update();
			}
			if (gameState != 2 && (gameState != 6 || i == 0 || GameState.gameMode != 0
					|| GameState.stage >= 33 && i == 9)) {
				GameState.away.units[i].update();
			} else if (i == 0) {
				GameState.away.keeper.update();
			}
		}
		Actor.player.updateState();
	}

	public static void resetCamera(boolean takeEffect) {
		cameraMode = 0;
		isCameraLocked = true;
	}

	public static void followTarget(boolean isX, Actor target, int p0, int p1, int dist, int time) {
		loadingScreen = target;
		menuSelection = time;
		panCameraTo(false, p0, p1, 3, -1);
		isCameraShaking = true;
	}

	public static void startCameraFollow(boolean takeEffect, Actor target, boolean isPlayer) {
		cameraMode = 1;
		isCameraLocked = takeEffect;
		loadingScreen = target;
		isLoadingScreenOn = false;
	}

	/**
	 * Pans so that (x, y), shifted by 53 or 20 for directions 0-7 or not at all for -1, ends
	 * centred in the 320x240 view. angle is the most pixels per tick on the longer axis.
	 */
	public static void panCameraTo(boolean takeEffect, int x, int y, int angle, int direction) {
		switch (direction) {
		case 0:
			x -= 53;
			y -= 20;
			break;
		case 1:
			y -= 20;
			break;
		case 2:
			x += 53;
			y -= 20;
			break;
		case 3:
			x += 53;
			break;
		case 4:
			x += 53;
			y += 20;
			break;
		case 5:
			y += 20;
			break;
		case 6:
			x -= 53;
			y += 20;
			break;
		case 7:
			x -= 53;
			break;
		}
		cameraMode = 2;
		isCameraLocked = takeEffect;
		isCameraShaking = false;
		// Re-aiming at the current target keeps the pan running.
		if (loadProgressX == x - 160 && loadProgressY == y - 120) {
			return;
		}
		int n = x - 160;
		int n2 = y - 120;
		GameCanvas.loadProgressX = n;
		GameCanvas.loadProgressX = clamp(GameCanvas.loadProgressX, 0, GameCanvas.maxViewX);
		GameCanvas.loadProgressY = n2;
		GameCanvas.loadProgressY = clamp(GameCanvas.loadProgressY, 0, GameCanvas.maxViewY);
		int n4 = Math.abs(GameCanvas.loadProgressX - viewX);
		int n3 = Math.abs(GameCanvas.loadProgressY - viewY);
		// per-axis step in 8.8 fixed point, scaled so both axes arrive together
		if (n4 == 0 || n3 == 0) {
			GameCanvas.loadProgressMax = clamp(angle, 0, n4) << 8;
			GameCanvas.loadProgressCurrent = clamp(angle, 0, n3) << 8;
		} else if (n4 > n3) {
			GameCanvas.loadProgressMax = clamp(angle, 0, n4) << 8;
			// Example: dx 100, dy 50 and angle 3 give 768 and 384, that is 3 and 1.5 pixels per
			// tick.
			GameCanvas.loadProgressCurrent = GameCanvas.loadProgressMax * n3 / n4;
		} else {
			GameCanvas.loadProgressCurrent = clamp(angle, 0, n3) << 8;
			GameCanvas.loadProgressMax = GameCanvas.loadProgressCurrent * n4 / n3;
		}
		if (GameCanvas.loadProgressX < viewX) {
			GameCanvas.loadProgressMax = -GameCanvas.loadProgressMax;
		}
		if (GameCanvas.loadProgressY < viewY) {
			GameCanvas.loadProgressCurrent = -GameCanvas.loadProgressCurrent;
		}
		// loadBarWidth counts ticks, and loadBarHeight and loadDots hold the start view.
		// updateCamera places the view at start + (step * ticks >> 8).
		loadBarWidth = 1;
		GameCanvas.loadBarHeight = viewX;
		loadDots = viewY;
	}

	/**
	 * Mode 0 picks its own target, mode 1 follows a given actor, and mode 2 runs a pan. takeEffect
	 * or a pending lock jumps the view straight to the target.
	 */
	public static void updateCamera(boolean takeEffect) {
		if (isCameraLocked) {
			takeEffect = true;
			isCameraLocked = false;
		}
		if (cameraMode == 0) {
			if ((Unit.activeUnit == null || Unit.activeTicks <= 2 && GameState.gameMode == 0)
					&& Unit.bottomTarget == null) {
				loadingScreen = Actor.player;
				isLoadingScreenOn = false;
			} else {
				if (Unit.activeUnit != null) {
					loadingScreen = Unit.activeUnit;
				} else {
					loadingScreen = Unit.bottomTarget;
				}
				isLoadingScreenOn = true;
			}
		}
		if (cameraMode == 0 || cameraMode == 1) {
			int n = loadingScreen.worldX;
			int n2 = loadingScreen.worldY;
			if (cameraMode == 0) {
				if (GameState.gameMode == 5 || GameState.gameMode == 0) {
					n2 = clamp(n2, -89600, 89600);
				}
				if (GameState.gameMode == 3) {
					return;
				}
				if (n2 == loadingScreen.worldY && n == loadingScreen.worldX) {
					isMenuAnimating = false;
				} else {
					isMenuAnimating = true;
				}
			}
			projectCoords(n, n2, 0);
			GameCanvas.loadProgressMax = GameCanvas.targetX - loadingScreen.screenX;
			GameCanvas.loadProgressCurrent = GameCanvas.targetY - loadingScreen.screenY;
			// In modes 0 and 1, loadProgressMax and loadProgressCurrent hold the projection's
			// offset from the actor's screen position. diagonalStep adds that offset to the speed.
			GameCanvas.loadProgressX = GameCanvas.targetX - 160;
			GameCanvas.loadProgressY = GameCanvas.targetY - 120;
			if (isLoadingScreenOn && !isMenuAnimating) {
				// look ahead in the direction the unit is facing
				Unit unit;
				switch ((unit = (Unit) loadingScreen).facing) {
				case 0:
					GameCanvas.loadProgressY -= 20;
					break;
				case 1:
					GameCanvas.loadProgressX += 53;
					GameCanvas.loadProgressY -= 20;
					break;
				case 2:
					GameCanvas.loadProgressX += (unit.player2.flipped ? 53 : 26);
					break;
				case 3:
					GameCanvas.loadProgressX += (unit.player2.flipped ? 53 : 26);
					GameCanvas.loadProgressY += 20;
					break;
				case 4:
					GameCanvas.loadProgressY += 20;
					break;
				case 5:
					GameCanvas.loadProgressX -= 53;
					GameCanvas.loadProgressY += 20;
					break;
				case 6:
					GameCanvas.loadProgressX -= (unit.player2.flipped ? 26 : 53);
					break;
				case 7:
					GameCanvas.loadProgressX -= (unit.player2.flipped ? 26 : 53);
					GameCanvas.loadProgressY += 20;
					break;
				}
			}
		}
		if (takeEffect) {
			isSceneChanged = true;
			viewX = GameCanvas.loadProgressX;
			viewY = GameCanvas.loadProgressY;
			cameraShakeX = 0;
			cameraShakeY = 0;
		} else if (cameraMode == 2) {
			isInMenu = false;
			int n5 = GameCanvas.loadBarHeight
					+ (GameCanvas.loadProgressMax * GameCanvas.loadBarWidth >> 8);
			int n6 = GameCanvas.loadDots
					+ (GameCanvas.loadProgressCurrent * GameCanvas.loadBarWidth >> 8);
			if (sameSide(GameCanvas.loadProgressX, GameCanvas.loadProgressY, viewX, viewY, n5,
					n6)) {
				viewX = GameCanvas.loadProgressX;
				viewY = GameCanvas.loadProgressY;
			} else if (viewX == GameCanvas.loadProgressX && viewY == GameCanvas.loadProgressY) {
				isInMenu = true;
				// After a followTarget pan, the view waits menuSelection ticks and then follows in
				// mode 1.
				if (isCameraShaking && --menuSelection <= 0) {
					if (pitchLayouts[bonusLevel] == 1 && GameState.gameMode == 11) {
						panCameraTo(true, 52, 655, 6, -1);
					} else {
						cameraMode = 1;
						isCameraShaking = false;
						if (GameState.gameMode == 1) {
							isCameraLocked = true;
						}
					}
				}
			} else {
				viewX = n5;
				viewY = n6;
				GameCanvas.loadBarWidth += Actor.tickCount;
			}
		} else {
			int n7 = GameCanvas.loadProgressX - viewX;
			int n8 = GameCanvas.loadProgressY - viewY;
			int i = diagonalStep(n7, GameCanvas.loadProgressMax);
			int n9 = diagonalStep(n8, GameCanvas.loadProgressCurrent);
			// A step that reverses the last one is dropped, which keeps the view from jittering
			// around the target.
			if ((cameraShakeX > 0 && i < 0) || (cameraShakeX < 0 && i > 0)) {
				i = 0;
			}
			if ((cameraShakeY > 0 && n9 < 0) || (cameraShakeY < 0 && n9 > 0)) {
				n9 = 0;
			}
			viewX += i;
			viewY += n9;
			cameraShakeX = i;
			cameraShakeY = n9;
		}
		viewX = clamp(viewX, 0, GameCanvas.maxViewX);
		viewY = clamp(viewY, 0, GameCanvas.maxViewY);
		// The order of these checks matters. The second check takes any other view left of 1520.
		if (viewX < 716 && viewY > 613) {
			Actor.boostPad.screenX = 560;
			Actor.boostPad.screenY = 927;
		} else if (viewX < 1520) {
			Actor.boostPad.screenX = 873;
			Actor.boostPad.screenY = 300;
		} else if (viewX < 2323 && viewY < 613) {
			Actor.boostPad.screenX = 2166;
			Actor.boostPad.screenY = 300;
		} else {
			Actor.boostPad.screenX = 2480;
			Actor.boostPad.screenY = 927;
		}
	}

	/**
	 * Beyond |target|, the step is 1, 2 or 4 by distance plus |target|, toward the distance.
	 * Otherwise the full distance is returned. For example, 60 and 0 give 4, and 10 and 20 give
	 * 10.
	 */
	private static int diagonalStep(int current, int target) {
		if (Math.abs(current) > Math.abs(target)) {
			if (current > 0) {
				int n = (current < 16) ? 1 : ((current > 50) ? 4 : 2);
				if (target > 0) {
					current = n + target;
				} else {
					current = n - target;
				}
			} else {
				int n2 = (current > -16) ? -1 : ((current < -50) ? -4 : -2);
				if (target < 0) {
					current = n2 + target;
				} else {
					current = n2 - target;
				}
			}
		}
		return current;
	}

	/**
	 * Tile bounds are inclusive. For n = 100 the columns are 6 to 26, since 420 >> 4 is 26.
	 * splashTimer, splashDuration, splashX and splashY hold the bounds last drawn into the back
	 * buffer.
	 */
	private static void drawScrolledMap(int n, int n2) {
		int n3 = n >> 4;
		int n4 = n2 >> 4;
		int n5 = n + 320 >> 4;
		int n6 = n2 + 240 >> 4;
		if (GameState.gameMode == 11 || GameState.gameMode == 12 || GameState.gameMode == 13) {
			graphics.setColor(0);
			SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
			SpriteSheet.fillRect(graphics, 0, 0, 320, 240);
		}
		// redraw only the tile rows and columns that scrolled into view
		if (isSceneChanged) {
			// isSceneChanged is set when updateCamera jumps the view. After a jump, strips alone
			// would leave stale tiles.
			isSceneChanged = false;
			drawLevelTiles(n3, n4, n5, n6);
			splashTimer = n3;
			splashDuration = n4;
			splashX = n5;
			splashY = n6;
		} else {
			// Only the newly exposed column strip is drawn, spanning the new row range. Moving
			// toward smaller x draws from the new left column up to one before the old left
			// column. Otherwise it draws from one past the old right column to the new right
			// column.
			if (splashTimer != n3 || splashX != n5) {
				int n7;
				int n8;
				if (splashTimer >= n3 && splashX >= n5) {
					n7 = n3;
					n8 = splashTimer - 1;
				} else {
					n7 = splashX + 1;
					n8 = n5;
				}
				drawLevelTiles(n7, n4, n8, n6);
				splashTimer = n3;
				splashX = n5;
			}
			if (splashDuration != n4 || splashY != n6) {
				int n9;
				int n10;
				if (splashDuration >= n4 && splashY >= n6) {
					n9 = n4;
					n10 = splashDuration - 1;
				} else {
					n9 = splashY + 1;
					n10 = n6;
				}
				drawLevelTiles(n3, n9, n5, n10);
				splashDuration = n4;
				splashY = n6;
			}
		}
		// the back buffer wraps around; copy it to the screen in up to four pieces
		int n11 = n % 336;
		int n12 = n2 % 256;
		int n13 = (n + 320) % 336;
		int n14 = (n2 + 240) % 256;
		int n15 = n11;
		int n16 = 240 - n12;
		int n17 = n15;
		int n18 = n13;
		int n19 = 240 - n14;
		int n20 = n18;
		// n18 > n17 means the width does not wrap. Otherwise the copy needs two pieces, and a wrap
		// on the other axis as well makes four.
		if (n18 > n17) {
			if (n16 > n19) {
				drawMapPatch(n16 + 16 - 240, n17, 240, 320, 0, 0);
			} else {
				drawMapPatch(n19 + 16, n17, 240 - n19, 320, 0, 0);
				drawMapPatch(0, n17, n19, 320, 240 - n19, 0);
			}
		} else if (n16 > n19) {
			drawMapPatch(n16 + 16 - 240, n17, 240, 320 - n20, 0, 0);
			drawMapPatch(n16 + 16 - 240, 0, 240, n20, 0, 320 - n20);
		} else {
			drawMapPatch(n19 + 16, n17, 240 - n19, 320 - n20, 0, 0);
			drawMapPatch(0, n17, n19, 320 - n20, 240 - n19, 0);
			drawMapPatch(n19 + 16, 0, 240 - n19, n20, 0, 320 - n20);
			drawMapPatch(0, 0, n19, n20, 240 - n19, 320 - n20);
		}
		SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
	}

	/**
	 * In mode 11 the copy is further confined to the band from y 24 to 216.
	 */
	private static void drawMapPatch(int n, int n2, int n3, int n4, int n5, int n6) {
		if (GameState.gameMode == 11) {
			SpriteSheet.setClipRegion(graphics, 0, 24, 320, 192);
		} else {
			SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
		}
		graphics.clipRect(n5, n6, n3, n4);
		graphics.drawImage(backBuffer2, n5 - n, n6 - n2, 0);
	}

	/**
	 * Loading the name already open does nothing. The first file starts with the total entry
	 * count, the file count and each file's first entry index, all as little-endian 16-bit values.
	 */
	private static void loadLevelFile(String splashText) throws IOException {
		if (GameCanvas.splashText != null && splashText.compareTo(GameCanvas.splashText) == 0) {
			return;
		}
		if (resourceStream != null) {
			closeResource();
		}
		GameCanvas.splashText = splashText;
		resourceStream = openResource(splashText);
		bestScore = (short) readUnsigned16();
		spriteOffsets = new short[spriteSpeed = (short) readUnsigned16()];
		for (int i = 0; i < spriteSpeed; i++) {
			spriteOffsets[i] = (short) readUnsigned16();
		}
		spriteIndexTemp = 0;
		readChunkData();
	}

	/**
	 * Reads one little-endian 32-bit offset per entry plus a closing offset. With file starts 0
	 * and 10 and 25 entries in all, file 0 gets 11 offsets and file 1 gets 16.
	 */
	private static void readChunkData() throws IOException {
		int n;
		if (spriteIndexTemp == spriteSpeed - 1) {
			n = bestScore - spriteOffsets[spriteIndexTemp];
		} else {
			n = spriteOffsets[spriteIndexTemp + 1] - spriteOffsets[spriteIndexTemp];
		}
		spriteFrames = new int[n + 1];
		for (int i = 0; i < n + 1; i++) {
			spriteFrames[i] = ((readByte() & 0xFF) | ((readByte() & 0xFF) << 8)
					| ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24));
		}
	}

	private static void closeResource() throws IOException {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		resourceOffset = 0;
		System.gc();
	}

	// entries are spread over several files: name, name.1, name.2, ...
	private static byte[] readChunk(final int n) throws IOException {
		// Finds the last file whose first index is not above n. With starts 0 and 10, entry 12 is
		// local index 2 of file 1.
		int i;
		for (i = spriteSpeed - 1; i >= 0 && spriteOffsets[i] > n; --i) {
		}
		if (spriteIndexTemp != i) {
			spriteIndexTemp = i;
			closeResource();
			// File 0 carries the header ahead of its offset table, so that header is read past
			// first.
			if (spriteIndexTemp == 0) {
				resourceStream = openResource(splashText);
				readUnsigned16();
				readUnsigned16();
				for (int j = 0; j < spriteSpeed; ++j) {
					readUnsigned16();
				}
			} else {
				resourceStream = openResource(new StringBuffer().append(splashText).append(".")
						.append(spriteIndexTemp).toString());
			}
			readChunkData();
		} else if (resourceStream == null) {
			if (spriteIndexTemp == 0) {
				resourceStream = openResource(splashText);
			} else {
				resourceStream = openResource(new StringBuffer().append(splashText).append(".")
						.append(spriteIndexTemp).toString());
			}
		}
		// Offsets count from the start of the file. Each entry begins with one byte that is read
		// and dropped, which is why its length has the -1.
		final int n2 = n - spriteOffsets[spriteIndexTemp];
		final int n3 = spriteFrames[n2];
		int n4 = spriteFrames[n2 + 1] - spriteFrames[n2] - 1;
		int n5 = n3;
		if (resourceOffset != n5) {
			// The stream cannot go back, so a backward seek reopens the file and skips from its
			// start. A forward seek skips only the gap.
			if (resourceOffset > n5) {
				closeResource();
				if (spriteIndexTemp == 0) {
					resourceStream = openResource(splashText);
				} else {
					resourceStream = openResource(new StringBuffer().append(splashText).append(".")
							.append(spriteIndexTemp).toString());
				}
			} else {
				n5 -= resourceOffset;
			}
			skipBytes(n5);
		}
		readByte();
		int length;
		// Equal adjacent offsets give -1 and return null. Offsets that differ by 1 give an empty
		// array.
		if ((length = n4) < 0) {
			return null;
		}
		final byte[] array = new byte[length];
		readFully(array, 0, array.length);
		return array;
	}

	/**
	 * Skips by reading into a shared 256-byte scratch array, so resourceOffset stays in step with
	 * the stream.
	 */
	private static void skipBytes(int i) throws IOException {
		if (i == 0) {
			return;
		}
		if (compressedData == null) {
			compressedData = new byte[256];
		}
		while (i > 256) {
			readFully(compressedData, 0, 256);
			i -= 256;
		}
		if (i > 0) {
			readFully(compressedData, 0, i);
		}
	}

	private static int readByte() throws IOException {
		final int read;
		if ((read = resourceStream.read()) >= 0) {
			resourceOffset++;
		}
		return read;
	}

	/**
	 * The value is little-endian: bytes 0x34 then 0x12 give 0x1234.
	 */
	private static int readUnsigned16() throws IOException {
		return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
	}

	private static int readFully(final byte[] array, int n, int read) throws IOException {
		int offset = 0;
		int remaining = read;
		while (remaining > 0) {
			int read3 = resourceStream.read(array, offset, remaining);
			remaining -= read3;
			offset += read3;
		}
		resourceOffset += read;
		return read;
	}

	private static InputStream openResource(String s) {
		return new DataInputStream(s.getClass().getResourceAsStream(s));
	}

	/**
	 * Draws both tile layers, layer 1 over layer 0, into the wrapping back buffer for the
	 * inclusive tile rectangle from column n, row n2 to column n3, row n4. The map is 180 tiles
	 * wide, so a tile's index is row * 180 + column. After each row, n5 jumps by 179 - n3 + n to
	 * the first column of the next row.
	 */
	private static void drawLevelTiles(int n, int n2, int n3, int n4) {
		for (int i = 0; i < 2; i++) {
			int n5 = n2 * 180 + n;
			int n6 = 179 - n3 + n;
			int n7 = (n2 << 4) % 256;
			int n8 = (n << 4) % 336;
			for (int j = n2; j <= n4; j++) {
				int n9 = n8;
				for (int k = n; k <= n3; k++) {
					if ((levelTiles[i][n5] & 0xFF) != 0xFF) {
						int n10 = 0;
						int n11 = levelTiles[i][n5] & 0xFF;
						int n13;
						int n12;
						// two transform bits per tile, four tiles per byte
						if ((n12 = (levelObjects[i][n5 >> 2] & 0xFF) >> (3 - (n5 & 0x3) << 1)
								& 0x3) != 0) {
							if ((n12 & 0x1) != 0x0) {
								n10 = 1;
							}
							if ((n12 & 0x2) != 0x0) {
								n10 |= 0x2;
							}
						}
						final int n14 = n9;
						// Axes are swapped in the buffer. The map row sets x, counted back from
						// 240, and the map column sets y.
						n13 = 240 - n7;
						backBufferGraphics.setClip(n13, n14, 16, 16);
						backBufferGraphics.drawRegion(overlaySprites[i].frameImages[overlaySprites[i].getPalette()][n11],
								0, 0, 16, 16, n10, n13, n14, 0);
					}
					n9 += 16;
					// Positions wrap at the buffer extents of 336 by 256 pixels, which is 21 by 16
					// tiles.
					if (n9 >= 336) {
						n9 -= 336;
					}
					n5++;
				}
				n5 += n6;
				n7 += 16;
				if (n7 >= 256) {
					n7 -= 256;
				}
			}
		}
	}

}
