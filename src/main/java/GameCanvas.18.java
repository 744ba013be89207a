import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
    extends Canvas
    implements Runnable {

    private static String title;
    private static int gridTopOffset = 30;
    private static int offsetZ = -45;
    private static int borderWidth = 3;
    private static int leftPanelShift = 70;
    private static int panelLeft = 50;
    private static int leftMargin = 55;
    private static int animFrame = 0;
    private static int bannerHeight = 71;
    private static int dialogOffsetY = 33;
    private static int pendingEvent = 0;
    private static int cameraOffsetX = 0;
    private static int cameraOffsetY = 0;
    private static int musicOn = 0;
    private static int hudOffsetX;
    private static int fieldTop;
    private static int bannerY;
    private static int listItemHeight;
    private static int listHeight;
    public static int targetX;
    public static int targetY;
    public static long startTime;
    public static long elapsedTime;
    public static int screenState;
    private static boolean paused;
    public static boolean debugMode;
    private static boolean exitRequested;
    private static Actor activeSprite;
    private static Graphics graphics;
    private static SpriteSheet backgroundSprite;
    private static int cellIndices[];
    private static byte cellCodes[];
    private static byte chunkC[][];
    private static final short frameDelays[];
    private static byte menuActions[];
    public static boolean animating2;
    public static int nextState;
    private static Image backgroundImage;
    private static SpriteSheet powerGauge;
    private static Image counterImage;
    private static Image iconImage2;
    private static Image barImage;
    private static Image bgImage;
    private static Graphics timerGraphics;
    public static byte paletteA[];
    public static byte discardOrder[];
    public static byte headerBytes[];
    private static byte buffer[];
    private static byte colorMapB[];
    public static int selectedPlayer;
    private static String statusText;
    private static int hintX;
    private static int charIndex;
    private static boolean drawnTop;
    private static boolean confirming;
    private static boolean centerText;
    private static boolean refresh;
    private static int dragOriginX;
    private static boolean flashRequested;
    private static int animFrame2;
    private static int boxHeight;
    public static int menuCount;
    public static int difficulty2;
    private static boolean active;
    private static String helpText;
    private static boolean bannerShown;
    private static boolean busy;
    private static boolean inputLocked;
    public static String currentText;
    static boolean trainingMatch;
    public static int attackLevel;
    public static int defenseLevel;
    private static int attackFrames;
    public static int gameMode3;
    protected static int viewX;
    protected static int viewY;
    private static byte compressedData[];
    private static byte layerB[];
    private static Image iconImages[];
    private static int tileIndex[];
    static int actionMode;
    static int bonusLevel;
    static int pitchLayouts[];
    private static boolean hasPendingSave;
    private static int blinkState2;
    private static int blinkCounter;
    private static int blinkTarget;
    public static int dKeyLeft;
    public static boolean showCannon;
    private static boolean drawOverlay;
    public static String hintText;
    private static boolean hudVisible;
    private static int anchorX;
    private static int anchorY;
    private static int pitchTop;
    private static int nameCursorPos;
    public static boolean hasOption;
    private static boolean isKeyboardVisible;
    public static int barCursorX;
    public static int barX;
    public static int effectX;
    public static boolean introDone;
    public static int maxStages;
    private static int randomRange2;
    private static int bufferSize;
    private static int spriteHeight;
    public static int endTime;
    public static int heldKeys;
    public static int gameState;
    private static byte chunkY[];
    private static String labels3[];
    public static String textTable[][];
    public static int choiceIndex;
    private static int mapIndex;
    public static boolean swapped;

	private static void updateScreen() {
		if (actionMode != 0) {
			// mapIndex must be at least 1800 here, since a smaller value makes the long remainder
			// divide by zero and throw ArithmeticException.
			if (blinkState2 == -1 && startTime % (long) (mapIndex / 1800) == 0L
					&& randomRange(0, 100) < 15) {
				blinkState2 = 0;
				blinkTarget = randomRange(40, 60);
			}
			if (blinkState2 == 1 && startTime % (long) (mapIndex / 1800) == 0L
					&& randomRange(0, 100) < 10) {
				blinkState2 = 2;
			}
			// The blink runs as -1 idle, then 0 counting up to blinkTarget, then 1 holding, then 2
			// counting down to 2, then back to -1.
			if (blinkState2 == 0) {
				if (blinkCounter < blinkTarget) {
					blinkCounter++;
				} else {
					blinkState2 = 1;
				}
			} else if (blinkState2 == 2) {
				if (blinkCounter > 2) {
					blinkCounter--;
				} else {
					blinkState2 = -1;
				}
			}
			// Particles are held back in modes 11..13 and 16, during mode 1 phases 0..4, and in
			// mode 9 while canContinue() holds.
			if (GameState.gameMode != 11 && GameState.gameMode != 12 && GameState.gameMode != 13
					&& GameState.gameMode != 16
					&& (GameState.gameMode != 1 || GameState.subMode > 4)
					&& (GameState.gameMode != 9 || !canContinue())) {
				if (hasPendingSave) {
					initParticles();
					hasPendingSave = false;
				}
				if (actionMode == 1) {
					updateWindParticles();
				} else if (actionMode == 2) {
					drawRain();
				}
			}
		}
		
		// gameState 6 and 2 skip the mode switch entirely. State 6 draws the HUD beneath the
		// panels, and state 2 draws it on top.
		if (gameState == 6) {
			graphics.setColor(0);
			SpriteSheet.setClipRegion(graphics, 0, 216, 320, 24);
			SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
			drawHud();
			drawConsole();
			drawHealthBar();
			return;
		}
		if (gameState == 2) {
			drawConsole();
			drawHealthBar();
			drawHud();
			return;
		}
		// This is cleared every frame, and each case sets it again when the overlay block should
		// run.
		drawOverlay = false;		
		switch (GameState.gameMode) {
		case 5: // '\005'
			if ((GameState.subMode == 3 || GameState.subMode == 12)
					&& !GameState.hasTarget) {
				getLabel(212);
				drawRowsPanel();
			}
			if (GameState.subMode == 0 && GameState.phaseTicks > 8) {
				drawBanner(getLabel(212));
			}
			drawOverlay = true;
			drawPendingOptions();
			break;

		case 9: // '\t'
			if (canContinue() && GameState.phaseTicks > 30) {
				drawBackground();
			}
			if (GameState.phaseTicks == 1) {
				drawOverlay = true;
			}
			if (screenState == 5) {
				drawScrolledMap(viewX, viewY);
				renderFrame();
			}
			if (GameState.phaseTicks < 59) {
				// (endTime - 1) % 10 + 1 maps endTime 1..10 to 1..10, and 23 maps to 3. Java's
				// remainder keeps the sign, so endTime 0 gives 0. The < 10 test leaves out the
				// tenth slot.
				if ((trainingMatch || gameMode3 == 99)
						&& (GameState.endTime - 1) % 10 + 1 < 10)
					if (!GameState.flags[(GameState.endTime - 1) % 10 + 1]) {
						// The song is only started when choiceIndex is not already that song
						// number.
						if (choiceIndex != 4)
							playSong(4);
					} else if (choiceIndex != 11)
						playSong(11);
				drawDifficultyPanel();
				break;
			}
			// Tick 59 only resets the animation and draws nothing else that frame.
			if (GameState.phaseTicks == 59) {
				resetAnimation();
				break;
			}
			drawProgressBar(154, boxHeight + 6 + 4, 80);
			if (animFrame2 > 6 && animFrame2 < 75) {
				drawWrappedText(splitLines(hintText, 220), 53, 159, 9, 1, 1, 0,
						-1);
				drawHighlight(5, 150 + boxHeight - charIndex, 0);
			}
			if (startTime % 10L < 5L)
				drawString(graphics, getLabel(221), 160, 219, 2, 2, 0);
			break;

		case 1: // '\001'
			if (GameState.subMode == 2) {
				getLabel(213);
				drawRowsPanel();
			} else {
				if (GameState.subMode == 0
						&& Unit.commander != null
						&& Unit.commander.player2.side !=
						 GameState.restartSide)
					drawLabel(Unit.commander);
				advanceScreen();
				if (GameState.subMode <= 4 && GameState.phaseTicks > 8) {
					SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
					drawBackground();
					drawString(graphics, getLabel(221), 160, 230, 2,
							18, 0);
					drawHeader(graphics);
				}
				if (GameState.subMode <= 4 && GameState.phaseTicks <= 85) {
					hudVisible = true;
					if (GameState.phaseTicks == 50)
						updateStatusText();
										
					if (GameState.phaseTicks < 50) {
						int quickSlideRate = 54;
						int mediumSlideRate = 54;
						// The bar slides in at 54 px per tick for ticks 0..4 (480, 426, 372, 318,
						// 264) and then jumps to 160 for ticks 5..23. It slides out for ticks
						// 24..34, down to 160 - 10 * 54 = -380. Ticks 35..49 keep the last value.
						if (GameState.phaseTicks < 5)
							nameCursorPos =
									480 - GameState.phaseTicks
											* quickSlideRate;
						else if (GameState.phaseTicks < 24)
							nameCursorPos = 160;
						else if (GameState.phaseTicks < 35)
							nameCursorPos =
									160 - (GameState.phaseTicks - 24)
											* mediumSlideRate;
						SpriteSheet
								.setClipRegion(graphics, 0, 0, 320, 240);
						SpriteSheet.drawImage(graphics, barImage,
								nameCursorPos - 39, 80, 20);
					} else {
						drawDifficultyPanel();
					}
					if (GameState.phaseTicks == 85) {
						hintText = null;
						menuCount = 366;
						// The index needs the combined score to be at least 1, and cellData must
						// hold index + 2. For example, scores 2 and 1 give (3 - 1) * 6 = 12, which
						// compares cellData[12] with cellData[14].
						int soliton =
								(GameState.home.score
										+ GameState.away.score - 1) * 6;
						if (chunkY[soliton] != chunkY[soliton + 2])
							menuCount = 374;
						else
							menuCount += randomRange(0, 3);
						// The label id is 374 when the two cells differ, and otherwise 366 plus a
						// random offset.
						hintText = getLabel(menuCount);
						resetAnimation();
					}
				} else if (GameState.subMode <= 4 && GameState.phaseTicks < 200) {
					hudVisible = true;
					drawProgressBar(163, boxHeight + 6, 55);
					if (animFrame2 > 6 && animFrame2 < 50) {
						if (animFrame2 < 30) {
							SpriteSheet.setClipRegion(graphics, 0, 163,
									320, boxHeight - 2 + 6);
							graphics.setColor(0xffed26);
							dragOriginX = 168;
							drawWrappedText(splitLines(hintText, 250), 50, 168,
									9, 1, 1, 0, 3);
						} else {
							drawSlotIcon(hintX, 53, 182, 16);
							drawString(graphics, statusText, 84, 182, 2, 17, 0);
						}
						drawHighlight(5, 160 + boxHeight - charIndex, 0);
					}
				}
			}
			drawOverlay = true;
			break;

		case 2: // '\002'
			if (GameState.subMode == 4 || GameState.subMode == 5)
				drawDifficultyPanel();
			drawOverlay = true;
			break;

		case 3: // '\003'
			if ((GameState.subMode == 5 || GameState.subMode == 12) && !GameState.hasTarget) {
				getLabel(274);
				drawRowsPanel();
			}
			if (GameState.subMode == 0 && GameState.phaseTicks > 8)
				drawBanner(getLabel(214));
			drawOverlay = true;
			break;

		case 4: // '\004'
			if ((GameState.subMode == 3 || GameState.subMode == 12) && !GameState.hasTarget) {
				String s1 = getLabel(267) + ' ' + getLabel(268);
				drawRowsPanel();
			}
			if (GameState.subMode == 0 && GameState.phaseTicks > 8) {
				drawBanner(getLabel(211));
			}
			drawOverlay = true;
			break;

		case 6: // '\006'
			if ((GameState.subMode == 1 || GameState.subMode == 12) &&
					!GameState.hasTarget) {
				getLabel(213);
				drawRowsPanel();
			}
			if (GameState.subMode == 2)
				drawRowsPanel();
			drawPendingOptions();
			if (GameState.subMode == 0 && GameState.phaseTicks > 8)
				drawBanner(getLabel(216));
			drawOverlay = true;
			break;

		case 11: 
		case 12: 
		case 13: 
			if (GameState.gameMode == 11 || GameState.gameMode == 13) {
				advanceScreen();
				// Layers scroll only for ticks k1 + 1 through k1 + 189, where k1 is a delay of 0
				// or 100 set by comboTable. swapped exchanges the two scroll directions.
				int k1 = pitchLayouts[bonusLevel] == 0 ? 0 : 100;
				if (GameState.gameMode == 11) {
					stepTiles(false);
					drawTileLayer(564 - viewX, 150 - viewY, 2, compressedData);
					stepTiles(false);
					drawTileLayer(779 - viewX, 58 - viewY, 2, layerB);
				} else if (GameState.phaseTicks > k1 && GameState.phaseTicks < k1 + 140 + 50) {
					if (swapped) {
						startTileScroll(1, 2);
					} else {
						startTileScroll(5, 2);
					}
					drawTileLayer(GameState.cursorAX - viewX, GameState.cursorAY - viewY, 1, compressedData);
					if (swapped) {
						startTileScroll(5, 2);
					} else {
						startTileScroll(1, 2);
					}
					drawTileLayer(GameState.cursorBX - viewX, GameState.cursorBY - viewY, 1, compressedData);
				}

				drawHud();
				SpriteSheet.setClipRegion(graphics, 0, 24, 320, 192);
				if (GameState.gameMode != 13) {
					drawBackground();
				}
				if (GameState.gameMode == 11 && GameState.phaseTicks <= 70) {
					fillGradientRect(graphics, 0, 240 - leftMargin, 320, 26, 0, 0xadb3b5, 0);
					graphics.setColor(16777215); 
					SpriteSheet.fillRect(graphics, 0, 240 - leftMargin - 2, 320, 2); 
					SpriteSheet.fillRect(graphics, 0, 240 - leftMargin + 26, 320, 2); 
					Actor s4 = Actor.sideGateNorth;
					if (!introDone) {
						s4.setAnimation(actionMode + 1, true); 
						introDone = true; 
						maxStages = 100; 
					}
					// The post-decrement gives 100 frames of intro panel after introDone is first
					// set.
					if (maxStages-- > 0) {
						if (s4.frame == 0) {
							SpriteSheet.instances[14].drawWithPalette(graphics,
							s4.frame, s4.sequenceStep, 143, 24, 0, 0); 
							drawString(graphics, getLabel(127 + bonusLevel),
							232, 39, 2, 18, 0);
						} else { 
							drawString(graphics, getLabel(127 + bonusLevel),
							1, spriteHeight, 2, 17, 0); 
							SpriteSheet.instances[14].drawWithPalette(graphics,
							s4.frame, s4.sequenceStep, 85, 187, 0, 0); 
							drawString(graphics, getLabel(142 + actionMode),
							115, spriteHeight, 2, 17, 0); 
							drawString(graphics, "" + randomRange2, 180,
							spriteHeight, 2, 17, 0); 
							drawString(graphics, bufferSize + " C", 236,
							spriteHeight, 2, 20, 0); 
							int i6 = 5; 
							graphics.setColor(0xff); 
							SpriteSheet.fillRoundCorner(graphics, 226,
							spriteHeight - i6 - 1, i6, i6, 3, 3); 
							graphics.setColor(0xffffff); 
							SpriteSheet.drawRoundCorner(graphics, 227,
							spriteHeight - i6, i6 - 2, i6 - 2, 2, 2);
						} 
					}
				}
			}
			// Modes 11..13 map to menu index 0..2. Mode 12 reaches here without the block above.
			drawMenuContent(GameState.gameMode - 11); 
			showHint(getLabel(221)); 
			break;
		case 7: // '\007'
			if ((GameState.subMode == 1 || GameState.subMode == 12 || GameState.subMode == 2) && !GameState.hasTarget)
				if (GameState.subMode == 2) {
					if (hasOption) {
						getLabel(213);
						drawRowsPanel();
					}
				} else {
					getLabel(213);
					drawRowsPanel();
				}
			if (GameState.subMode == 1 && !GameState.hasTarget &&
					GameState.focusUnit != null && GameState.focusUnit.heldItem != 0) {
				hintText = textTable[GameState.focusUnit.player2.side][GameState.focusUnit.slot];
				drawRowsPanel();
				if (animFrame2 > 6 && animFrame2 < 65) {
					int j4 = measureText(hintText, 2);
					SpriteSheet.setClipRegion(graphics, j4 + 57, 162, 12, 12);
					// The 12 x 12 clip at y 162 with the image top at 126 - 12 * itemIcon shows
					// strip rows from 36 + 12 * itemIcon onward. For example, itemIcon 1 shows
					// rows 48..59.
					SpriteSheet.drawImage(graphics, bgImage, j4 + 57, 126 - GameState.focusUnit.itemIcon * 12, 20);
				}
			}
			if (GameState.subMode == 0 && GameState.phaseTicks > 8)
				drawBanner(getLabel(217));
			drawPendingOptions();

		// Case 7 has no break and falls into here to set drawOverlay. Placing default before case
		// 8 does not change which label a value matches.
		default:
			drawOverlay = true;
			break;

		case 8: // '\b'
			if (GameState.subMode == 0 && GameState.phaseTicks > 8
					&& (gameMode3 != 99 || gameMode3 == 99 && GameState.endTime == 0)) {
				graphics.setColor(0);
				drawBanner(getLabel(215));
				if (exitRequested) {
					playSong(6);
					debugMode = false;
					exitRequested = false;
				}
			}
			if ((GameState.subMode == 2 || GameState.subMode == 12)
					&& !GameState.hasTarget)
				drawRowsPanel();
			if (GameState.subMode == 5 && GameState.restartSide == 1) {
				Actor s3 = GameState.home.units[0];
				if (GameState.moveDir == -1) {
					projectCoords(s3.worldX - 1280,
							s3.worldY - 7680, 0);
					// The left-side point is projected first. Outside mode 99, and when the leader
					// is not flipped, the right-side point is projected after it, just before
					// targetX/targetY are read.
					if (gameMode3 != 99 &&
							!GameState.setPieceTaker.player2.flipped)
						projectCoords(s3.worldX +
								1280,
								s3.worldY - 7680, 0);
					Actor.playerStart.screenX = targetX;
					Actor.playerStart.screenY = targetY;
					// The frame is compared first so that setAnimation does not restart the
					// animation on every frame.
					if (Actor.playerStart.frame != 37)
						Actor.playerStart.setAnimation(37, true);
					Actor.playerStart.draw(graphics, viewX, viewY);
					Actor.playerStart.advanceFrame();
				} else if (GameState.moveDir == 1) {
					projectCoords(s3.worldX - 1280,
							s3.worldY + 5120, 0);
					if (gameMode3 != 99 &&
							!GameState.setPieceTaker.player2.flipped)
						projectCoords(s3.worldX +
								1280,
								s3.worldY + 5120, 0);
					Actor.playerStart.screenX = targetX;
					Actor.playerStart.screenY = targetY;
					if (Actor.playerStart.frame != 38)
						Actor.playerStart.setAnimation(38, true);
					Actor.playerStart.draw(graphics, viewX, viewY);
					Actor.playerStart.advanceFrame();
				}
			}
			if (gameMode3 == 99 && GameState.endTime !=
					0 && GameState.subMode == 0 &&
							Actor.player.velX == 0 && Actor.player.velY == 0) {
				SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
				drawWhitePanel(68, 130, 184, 56);
				SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
				graphics.setColor(0xcdd0bd);
				SpriteSheet.fillRect(graphics, 68, 112, 184, 18);
				graphics.setColor(0x4e2c83);
				SpriteSheet.drawLine(graphics, 0x46, 0x9e, 0xf8, 0x9e);
				int k5 = 5;
				// This draws five dividers at x 112, 140, 168, 196 and 224, one per tally column.
				for (int j7 = 0; j7 < k5; j7++)
					SpriteSheet.drawLine(graphics, 0x70 + j7 * 28,
							0x85, 0x70 + j7 * 28, 0xb6);

				drawSlot(0, 80, 138);
				drawHighlight(graphics, 80, 138);
				drawSlot(1, 80, 165);
				drawHighlight(graphics, 80, 165);
				drawString(graphics, getLabel(215), 160, 121, 2, 18, 0);
				// The tally count is 1..10 for positive endTime. It is laid out in two rows at 28
				// px pitch: column l8 / 2, row l8 % 2. l8 = 5 lands at (126 + 56, 144 + 28) =
				// (182, 172).
				for (int l8 = 0; l8 < (GameState.endTime - 1)
						% 10 + 1; l8++) {
					Actor.playerStart.setAnimation(GameState.flags[l8]
							? 32
							: 31, false);
					Actor.playerStart.animation.drawAt(graphics, 0x7e + 28 *
							(l8 / 2), 0x90 + 28 * (l8 % 2), false,
							false, Actor.playerStart.spriteId, 0);
				}
			}
			break;
		case 16: // '\020'
			advanceScreen();
			int i = 0;
			// The tracked actor's side of x = 0 picks which cutscene graphic and palette are used.
			if (Actor.player.worldX > 0)
				i = GameState.humanIndex;
			else
				i = 1 - GameState.humanIndex;
			stepTiles(i != 0);
			drawTileLayer(564 - viewX, 150 - viewY, 2, i == 0 ? compressedData : layerB);
			
			SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
			drawBackground();
			drawMessageScreen(221, true);
			// The screen holds for 60 ticks unless the key is pressed. After that it switches to
			// mode 1 phase 4 and returns, skipping the overlay and HUD for this frame.
			if (GameState.phaseTicks < 60 && !isPressed(4352))
				break;
			if (paused) {
				playSong(14);
				paused = false;
			}
			setState(2);
			changeState(107);
			resetAnimation();
			GameState.gameMode = 1;
			GameState.subMode = 4;
			attackFrames = 0;
			return;
		case 20: // '\024'
			if ((GameState.subMode == 5 || GameState.subMode == 12) && !GameState.hasTarget) {
				getLabel(274);
				drawRowsPanel();
			}
			break;
		}
		// status panel still needed while the leader is out and the steering range is open
		boolean flag = (GameState.gameMode == 0 && gameMode3 != 99 || GameState.skipIntro)
				&& Unit.activeUnit != null && Unit.activeUnit.player2.lives == 0
				&& Unit.playerRef != null
				&& Unit.playerRef.updateSteerBounds()
				&& Unit.minBound != Unit.maxBound;
		if (drawOverlay) {
			SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
			if (gameMode3 != 99) {
				if ((Actor.state == 1 || Actor.state == 10)
						&& !Actor.bounced) {
					projectCoords(Actor.targetX, Actor.targetY, 0);
					Actor.playerStart.screenX = targetX;
					Actor.playerStart.screenY = targetY;
					Actor.playerStart.setAnimation(20, true);
					Actor.playerStart.draw(graphics, viewX, viewY);
				}
				drawHeader(graphics);
				drawScrollBanner();
				// Branches of mode 1 set hudVisible to suppress the status panel for one frame. It
				// is cleared right after, so they must set it again each frame.
				if (!hudVisible)
					drawConsole();
				hudVisible = false;
				if (isKeyboardVisible && showCannon) {
					Actor.cannon.screenX = viewX + 160;
					Actor.cannon.screenY = 42 + viewY;
					Actor.cannon.advanceFrame();
					Actor.cannon.draw(graphics, viewX, viewY);
					if (Actor.cannon.finished)
						showCannon = false;
				}
				if (GameState.isActive()) { 
					// This rounds to the nearest ten. A distance of 47 gives (47 + 5) / 10 = 5.
					int k1 = (GameState.distance() + 5) / 10;
					drawString(graphics,
							new StringBuffer().append(k1).append(' ').append('m')
									.toString(), 160, 65, 2, 18, 0);
				}
			} else if (flag) {
				drawConsole();
			}
		}
		else if (GameState.gameMode == 8 && GameState.subMode > 3) {
			SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
			if (gameMode3 != 99) {
				drawHeader(graphics);
				drawScrollBanner();
			}
			if (flag)
				drawConsole();
		}
		else if ((GameState.gameMode == 7 || GameState.gameMode == 3 || GameState.gameMode == 6
				|| GameState.gameMode == 5 || GameState.gameMode == 4) && GameState.subMode > 5) {
			drawHeader(graphics);
			drawScrollBanner();
			drawConsole();
		}

		drawHud();
		// Modes 7 and 5 never draw the health bar.
		if (GameState.gameMode != 7 && GameState.gameMode != 5) {
			drawHealthBar();
		}
		SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
	}


    private static void drawFade() {
        if (GameState.hasTarget) {
            graphics.setColor(0, 0, 0);
            int l1;
            
            // pulsing grid of squares while the flash runs
            if ((l1 = GameState.flashTicks) > 0) {
                // This is a triangle wave with period 16. Tick 3 gives 6, tick 12 gives 2 * (16 -
                // 12) = 8, and the size peaks at 16 on tick 8.
                l1 = l1 % 16 <8 ? l1 % 16 <<1 : (16 - l1 % 16) <<1;
                // 21 x 16 cells of 16 px cover 336 x 256, which is past the 320 x 240 screen. Each
                // square is centred on its cell at (16i + 8, 16j + 8).
                for (int i2 = 0;  i2 < 21; i2++)
                    for (int j2 = 0; j2 < 16; j2++)
                        SpriteSheet.fillRect(
                        graphics, (i2 << 4) + 8 - (l1 >> 1), (j2 << 4) + 8 - (l1 >> 1), l1, l1);

            }

            // The update runs only while a target is set.
            GameState.update();
        }
    }


    private static void drawHealthBar() {
        if (Unit.globalTurn == 5 && Unit.globalRound >= 3 ||
            Unit.globalTurn == 7 || Unit.globalTurn == 2 ||
            Unit.globalTurn == 3 ||
            (Unit.playerRef != null && (Unit.playerRef.requestedKick == 3 || Unit.playerRef.requestedKick == 4)) ||
            startTime < Unit.elapsed) {
            // While blocked (3 or 4), the bar is hidden once the player is at or past 32768 in the
            // direction it faces.
            if (Unit.playerRef != null && (Unit.playerRef.requestedKick == 3 || Unit.playerRef.requestedKick == 4)) {
                if (!Unit.playerRef.player2.flipped) {
                    if (Unit.playerRef.worldX >= 32768) {
                        return;
                    }
                } else if (Unit.playerRef.worldX <= -32768) {
                    return;
                }
            }
            byte byte0 = powerGauge.widths[1];
            int max;
            if (Unit.globalTurn != 2) {
                if (Unit.globalTurn == 7) {
                    max = 15;
                } else {
                    max = 12;
                }
            } else {
                max =  12;
            }
            int i1;
            if (!GameState.skipIntro && (GameState.gameMode == 7 || GameState.gameMode == 5 || GameState.gameMode == 6)) {
                // In modes 5..7 the fill follows combo. With byte0 100 and combo 6, 73 * 6 / 12 =
                // 36, capped at byte0 + 15, minus 5, giving 31. It is forced to 0 while aiCounter
                // is 0.
                i1 = (byte0 - 27) * (Unit.combo) /
                      12;
                 
                if (i1 > byte0 + 15) {
                    i1 = byte0 + 15;
                }
                i1 -= 5;
                if (Unit.globalRound == 0) {
                    i1 = 0;
                }
            } else {
                // With byte0 100, aiCounter 6 and max 12, the fill is 50 px. max is 15 only for
                // aiMode 7.
                i1 = byte0 * Unit.globalRound / max;
            }
            // The clip width is the fill length, so only the first i1 pixels of frame 1 appear.
            SpriteSheet.setClipRegion(graphics, anchorX, anchorY, i1, powerGauge.heights[1]);
            powerGauge.drawFrame(graphics, 1, anchorX, anchorY, 0);
            if (Unit.combo != 0) { 
                int j1 = (byte0 - 27) *  (Unit.combo) /
                         12;
                if (j1 > byte0 + 15) {
                    j1 = byte0 + 15;
                }
                int k1 = (anchorX + j1) - 5;
                int l1 = 0x292029;
               
                SpriteSheet.setClipRegion(graphics, anchorX - 2 - 1, anchorY + 12 - 1, 111, 6);
                fillGradientRect(graphics, anchorX - 2, anchorY + 12, 110, 5, 0, l1, 0);
                SpriteSheet.instances[4].drawWithPalette
                    (graphics, 42, pitchTop, k1, anchorY - 9, 0, 0);
                // This toggles every frame the combo marker is drawn, so the marker alternates
                // between two frames.
                pitchTop = pitchTop != 0 ? 0 : 1;
               
            }
        }
    }
    private static void drawHeader(Graphics g){
        // The header is drawn only in screenState 4.
        if (4 != screenState) {
            return;
        }
        SpriteSheet.setClipRegion(g,0,0, 320,240);
        int leftScore;
        int rightScore;
        // swapped decides which team's score appears on the left.
        if (swapped) {
            leftScore = GameState.home.score;
            rightScore = GameState.away.score;
        } else {
            rightScore = GameState.home.score;
            leftScore = GameState.away.score;
        }
        // Two-digit scores widen their slot by 4 px. A left score of 3 gives width 9, centred at
        // 27 + 4 + 13 = 44.
        int leftWidth = leftScore > 9 ? 13 : 9;
        int s2 = rightScore > 9 ? 18 : 14;
        SpriteSheet.drawImageAnchored(g, iconImage2, 8,21, 0, 0);

        drawString(g, labels3[GameState.leftName],15,14,2,17,0);
        drawString(g, Integer.toString(leftScore),27 + (leftWidth >> 1) + 13,14,2,18,0);
        drawString(g, " - " + rightScore, leftWidth + 53 + (s2 >> 1) - 11 ,14,2,18,0);
        drawString(g, labels3[GameState.rightName],leftWidth + 53 + (s2 >> 1) - 11 + 15  ,14,2,17,0);
        
        g.setColor(0);
    }
    private static void drawFrame(Graphics g,int l,int t, int w, int h){
        g.setColor(0);
        int s1= 14;
        int s2 =42;
        // This outlines a 42 x 14 box at x 0 starting at row t. The corner pixel at (0, t) is left
        // unset.
        SpriteSheet.drawLine(g,1,t,s2-1,t);//top
        SpriteSheet.drawLine(g,0,t+1,0,t+s1-1); // left
        SpriteSheet.drawLine(g,s2-1,t+1,s2-1,t+s1-1); //right
        SpriteSheet.drawLine(g,1,t+s1-1,s2-1,t+s1-1); // bottom


    }


}
