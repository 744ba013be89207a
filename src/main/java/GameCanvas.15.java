import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static String title;
	private static int gridTopOffset = 30;
	private static int borderWidth = 3;
	private static int cellWidth = 25;
	private static int menuLeft = 30;
	private static int sideMargin = 12;
	private static int menuIndex = 0;
	private static int animFrame = 0;
	private static int animationFrame = 0;
	private static int hudOffsetX;
	private static int listHeight;
	private static int panelX;
	private static int panelY;
	private static int optionTop;
	private static int optionHeight;
	private static int menuRowHeight;
	public static int targetX;
	public static int targetY;
	private static int tileX;
	private static int tileY;
	public static long startTime;
	public static long elapsedTime;
	private static long frameStartTime;
	private static long bestTime;
	public static int screenState;
	private static int barProgress;
	public static boolean debugMode;
	private static Graphics graphics;
	private static boolean showExtraItem;
	private static boolean isGameWon;
	private static boolean gamePaused;
	static int selectedIndex;
	private static String[] stadiumFiles;
	public static boolean useAltStadium;
	private static boolean fontLoaded;
	private static int[][] cellCounts;
	private static int[] tileCounts;
	private static byte[][] chunkC;
	private static final short[] frameDelays;
	private static int cursorRow;
	private static int cameraCol;
	private static int[] pickHistory;
	private static byte[] menuActions;
	private static final byte[] altMenuActions;
	public static boolean animating2;
	public static int screenId;
	public static int nextState;
	private static boolean confirmPending;
	private static int clearBonus;
	private static int menuItemCount;
	private static SpriteSheet dialog;
	private static Image backImage;
	private static Image overlayImage;
	private static Image cursorImage;
	private static Image arrowImage;
	private static Graphics backBuffer;
	private static Graphics iconGraphics;
	private static boolean autoMove;
	private static int bossHealth;
	private static int bossVelocity;
	private static int[] colors;
	public static byte[] discardOrder;
	public static byte[] headerBytes;
	private static String message;
	private static int animFrame2;
	public static int difficulty2;
	private static String helpText;
	private static boolean bannerShown;
	private static boolean inputLocked;
	private static int animTick2;
	private static int counterN;
	private static int counterQ;
	private static int counterR;
	private static int depthIndex;
	private static int pickCount;
	private static int[] cardIds;
	private static boolean confirmShown;
	private static int cursorX;
	static boolean trainingMatch;
	private static int levelIndex;
	private static boolean fadeIn;
	public static int formationIndex;
	private static boolean needsRedraw;
	private static boolean upTapped;
	private static boolean downTapped;
	private static boolean tapConsumed;
	private static boolean tapHandled;
	private static boolean rightTapped;
	private static boolean leftTapped;
	private static boolean rightToggleHighlighted;
	private static boolean leftToggleHighlighted;
	private static boolean endTurnHighlighted;
	private static boolean advanceHeld;
	public static boolean showDirection;
	public static boolean moveRequested;
	private static int targetWorldX;
	private static int targetWorldY;
	private static int targetTileY;
	private static int targetTileX;
	public static boolean highlightDirection;
	private static int pressX;
	private static int pressY;
	private static int releaseX;
	private static int releaseY;
	private static boolean highlighted;
	private static int lastLeft;
	private static int lastRight;
	private static int dragX;
	private static int dragY;
	private static int headerY;
	private static boolean dragging;
	private static boolean tripleTapped;
	private static int tapCount;
	private static int softKeyWidth;
	private static int backButtonSize;
	private static int menuScroll;
	private static int arrowPadding;
	private static int firstEntry;
	private static boolean bossDefeated;
	private static boolean bossEntering;
	private static boolean bossDying;
	private static int hitWidth;
	private static int savedOptionsCol;
	private static int hitHeight;
	private static int unitScreenX;
	private static int unitScreenY;
	private static int selectedScreenX;
	private static int selectedScreenY;
	private static int targetScreenX;
	private static int targetScreenY;
	private static int cursorScreenX;
	private static int cursorScreenY;
	private static int itemWidth;
	private static int itemHeight;
	private static int mainItemCount;
	private static int menuX;
	private static int menuY;
	private static int itemCount;
	private static int optionWidth;
	private static int menuRight;
	private static int menuTop;
	private static int listLeft;
	private static int listRight;
	private static int listTop;
	private static int rowHeight;
	private static long dragDuration;
	public static int menuButtonX;
	public static int menuButtonY;
	private static int entryCount;
	public static boolean actionMenuOpen;
	public static boolean targetConfirmed;
	private static boolean upArrowPressed;
	private static boolean downArrowPressed;
	private static boolean leftButtonDown;
	private static boolean rightButtonDown;
	private static boolean isPlayerCrouching;
	private static int listScroll;
	private static int savedOptionsCursor;
	private static int dragFrames;
	private static boolean actionTriggered;
	public static boolean exitRequested3;
	private static boolean contentDirty;
	private static int repaintFrames;
	private static int tapCooldown;
	public static int gameMode3;
	protected static int viewX;
	protected static int viewY;
	public static int dKeyLeft;
	public static int barCursorX;
	private static boolean barRising;
	public static int barX;
	public static int maxStages;
	public static int endTime;
	public static int heldKeys;
	public static int keysPressed;
	private static int commandCount;
	public static int gameState;
	private static byte[] chunkY;
	private static boolean checkedB;
	private static int mapIndex;
	private static int boardSize;
	private static int boardDim;
	public static int mode;
	private static boolean drawActive;
	private static boolean slotPicked;
	private static boolean showStats;
	private static int difficulty;
	private static boolean advancedMode;

	/** Translates the pointer state of this frame into menu selections and key events. */
	private void handlePointer() {
		if (screenState != 6) {
			handleTouchInput();
		}
		// While a drag is under way (both coordinates positive), the drag point replaces the press
		// point. Every hit test below then follows the finger rather than where the touch began.
		if (dragX > 0 && dragY > 0) {
			pressX = dragX;
			pressY = dragY;
		}
		int itemY = 0;
		int softKeyLeft = 320 - softKeyWidth;
		int softKeyTop = 240 - listHeight;
		int keyWidth = softKeyWidth;
		int keyHeight = listHeight;
		switch (screenState) {
			case 2:
				switch (screenId) {
					case 50:
						if (containsPoint(pressX, pressY, 30, 0, 45, 35)) {
							keyPressed(-255);
						} else if (containsPoint(pressX, pressY, 115, 0, 35, 35)) {
							keyPressed(-244);
						} else if (containsPoint(pressX, pressY, 150, 0, 35, 55) && commandCount != keysPressed) {
							keyPressed(-252);
						}
						if (isReleasedIn(30, 0, 45, 35)) {
							playSong(14);
						}
						if (isReleasedIn(115, 0, 35, 35)) {
							playSong(14);
						}
						if (isReleasedIn(150, 0, 35, 55) && commandCount != keysPressed) {
							playSong(14);
						}
						break;
					case 51:
						{
							// This return, like the others in this method, skips the shared tail
							// below. That means tapCooldown, repaintFrames and frameCount are not
							// advanced on that call.
							if (inputLocked) {
								return;
							}
							autoMove = false;
							// The 12 boundaries describe 11 rows, where row i runs from rowTops[i]
							// to rowTops[i + 1]. With listTop 40 and rowHeight 20, row 2 spans y
							// 80 to 100.
							int[] rowTops = {listTop, listTop + rowHeight, listTop + 2 * rowHeight, listTop + 3 * rowHeight,
									listTop + 4 * rowHeight, listTop + 5 * rowHeight, listTop + 6 * rowHeight,
									listTop + 7 * rowHeight, listTop + 8 * rowHeight, listTop + 9 * rowHeight,
									listTop + 10 * rowHeight, listTop + 11 * rowHeight};
							int visibleIndex;
							if ((visibleIndex = counterN - cursorX) > rowTops.length) {
								return;
							}
							// A release inside the already selected row confirms it. A release on
							// another row only moves the selection.
							if (releaseY > rowTops[visibleIndex] && releaseY < rowTops[visibleIndex + 1]
									&& releaseX > listLeft && releaseX < listRight) {
								if (!autoMove && !showStats) {
									keyPressed(-252);
								}
								return;
							}
							if (releaseX > listLeft && releaseX < listRight) {
								// Only the first six visible rows react to taps. Adding
								// scrollOffset turns the row into an absolute selection.
								for (int row = 0; row < 6; row++) {
									if (releaseY > rowTops[row] && releaseY < rowTops[row + 1]) {
										if (autoMove) {
											keyPressed(-254);
										} else {
											playSong(14);
											counterN = row + cursorX;
											needsRedraw = true;
										}
									}
								}
							}
							if (releaseY > rowTops[visibleIndex] && releaseY < rowTops[visibleIndex + 1]
									&& releaseX > listLeft && releaseX < listRight) {
								if (!autoMove && !showStats) {
									keyPressed(-252);
								}
								return;
							}
							break;
						}
					case 101:
						{
							int itemX = menuX - 10;
							int width = itemWidth;
							int height = itemHeight;
							int count = 4;
							if (isGameWon) {
								count++;
							}
							int index = 0;
							while (index < count) {
								// Rows are 35 px apart and shifted by menuScroll. Each row sits 15
								// px further left than the one above.
								int rowY = menuY + index * 35 - menuScroll;
								highlighted = false;
								if (!GetInput(itemX, rowY, width, height)) {
									if (isReleasedIn(itemX, rowY, width, height)) {
										counterQ = counterN = index + menuItemCount;
									} else {
										contentDirty = false;
									}
									itemX -= 15;
									index++;
									continue;
								}
								contentDirty = true;
								repaintFrames = 2;
								counterQ = counterN = index + menuItemCount;
								int pressedSelection = counterN;
								DisplaySetup.isCompact();
								// without a saved game the entries from the fourth on are shifted by one
								if (pressedSelection >= 3 && !DisplaySetup.isCompact()) {
									counterN++;
								}
								highlighted = true;
								break;
							}
							int tapX = menuX - 10;
							int tapWidth = itemWidth;
							int tapHeight = itemHeight;
							int tapIndex = 0;
							// The number of tappable entries follows progress: 5 with bonus
							// content, 4 with a saved game, and 3 otherwise.
							while (tapIndex < (DisplaySetup.isLarge() ? 5 : DisplaySetup.isCompact() ? 4 : 3)) {
								if (!isReleasedIn(tapX, menuY + tapIndex * 35 - menuScroll, tapWidth, tapHeight)) {
									tapX -= 15;
									tapIndex++;
									continue;
								}
								if (isGameWon) {
									playSong(3);
								} else if (counterN < 4) {
									playSong(3);
								}
								keyPressed(-252);
								break;
							}
							bossDefeated = false;
							// The back button is the bottom-right square minus its top 15 px. With
							// backButtonSize 50 it spans (270, 205) at 50x35. A tap there forces
							// selection 6 and confirms.
							if (GetInput(320 - backButtonSize, 240 - backButtonSize + 15, backButtonSize, backButtonSize - 15)) {
								bossDefeated = true;
							}
							if (isReleasedIn(320 - backButtonSize, 240 - backButtonSize + 15, backButtonSize, backButtonSize - 15)) {
								counterN = 6;
								highlighted = true;
								bossDefeated = true;
								keyPressed(-252);
							}
							break;
						}
					case 102:
						{
							int left = menuLeft;
							int width = menuRight - menuLeft;
							int height = menuRowHeight;
							// Lists of up to 6 entries show every row. Longer lists show 4 rows
							// with scroll arrows, keeping listScroll within 0..entryCount-4.
							int visible = entryCount > 6 ? 4 : entryCount;
							if (visible != entryCount) {
								savedOptionsCursor = counterN;
								upArrowPressed = false;
								downArrowPressed = false;
								contentDirty = false;
								// Pressing an arrow only lights it. The scroll happens on the tap
								// that follows.
								if (GetInput(138, 33, 44, 22)) {
									upArrowPressed = true;
								} else if (isReleasedIn(138, 33, 44, 22)) {
									if (listScroll > 0) {
										playSong(14);
										listScroll--;
										needsRedraw = true;
										highlighted = false;
										contentDirty = true;
										repaintFrames = 2;
									}
								} else if (GetInput(138, 183, 44, 22)) {
									downArrowPressed = true;
								} else if (isReleasedIn(138, 183, 44, 22) && listScroll < entryCount - 4) {
									playSong(14);
									listScroll++;
									needsRedraw = true;
									highlighted = false;
									contentDirty = true;
									repaintFrames = 2;
								}
							}
							// The first row's top depends on layout and the previous menu. Rows
							// are 29 px apart.
							int rowY = 91;
							if (mode == 0) {
								if (bossHealth == 120) {
									rowY = 90;
								} else {
									rowY = 62;
								}
							}
							for (int row = 0; row < visible; row++) {
								if (GetInput(left, rowY, width, height)) {
									highlighted = true;
									contentDirty = true;
									repaintFrames = 2;
									counterN = row + listScroll;
									break;
								}
								if (isReleasedIn(left, rowY, width, height)) {
									counterN = row + listScroll;
									break;
								}
								rowY += 29;
							}
							break;
						}
					case 103:
						{
							if (!rightButtonDown && !leftButtonDown) {
								contentDirty = false;
							} else {
								contentDirty = true;
								repaintFrames = 2;
							}
							// The keyboard has four 20 px rows starting at y 87. A release on a
							// row confirms it. The third consecutive release on the same row sets
							// tripleTapped when that feature is enabled.
							if (drawActive) {
								for (int row = 0; row < 4; row++) {
									if (isReleasedIn(23, 86, 274, 80)) {
										playSong(14);
									}
									if (containsPoint(releaseX, releaseY, 23, 87 + row * 20, 274, 20)) {
										if (++tapCount == 3 && slotPicked) {
											tripleTapped = true;
											tapCount = 0;
										}
										needsRedraw = true;
										keyPressed(-252);
										keyReleased(-252);
										confirmEntry();
										return;
									}
									// In layout 2 the row index wraps modulo 16 after adding
									// keyboardOffset. In other layouts, the first press on a new
									// row restarts the tap count at 1.
									if (containsPoint(pressX, pressY, 20, 87 + row * 20, 280, 20)) {
										if (mode == 2) {
											counterR = (row + depthIndex) % 16;
											needsRedraw = true;
											return;
										}
										if (counterR != row) {
											tapCount = 1;
											counterR = row;
											needsRedraw = true;
											repaintFrames = 2;
											return;
										}
									}
								}
								if (isReleasedIn(0, softKeyTop, keyWidth, keyHeight)) {
									keyPressed(-246);
								}
								break;
							}
							// The grid shows 8 columns per page, so the page is gridColumn / 8.
							// For example, gridColumn 13 is on page 1, and that page covers
							// absolute columns 8 to 15.
							int page = cameraCol >> 3;
							bossEntering = false;
							// The right soft key lights while pressed. A tap on it confirms and
							// leaves before any cell is hit-tested.
							if (GetInput(softKeyLeft, softKeyTop, keyWidth, keyHeight)) {
								bossEntering = true;
							} else if (isReleasedIn(softKeyLeft, softKeyTop, keyWidth, keyHeight)) {
								playSong(3);
								keyPressed(-252);
								break;
							}
							for (int row = 0; row < 4; row++) {
								for (int column = 0; column < 8; column++) {
									byte item = chunkC[row][(page << 3) + column];
									boolean hidden;
									// Outside layout 0, items 43 through 51 are hidden and cannot
									// be picked. An item of -1 marks an empty cell.
									if (mode != 0) {
										hidden = item >= 43 && item < 52;
									} else {
										hidden = false;
									}
									if (item != -1 && !hidden) {
										// Cells are 36 px wide on a 38 px pitch starting at x 8.
										// Rows are cellHeight + 2 apart. With the default gridTop
										// 25 and gridMargin 30, the first row starts at y 146.
										int cellX = 8 + column * 38;
										int cellY = cellWidth + gridTopOffset + row * (hudOffsetX + 2) + 91;
										if (GetInput(cellX, cellY, 36, hudOffsetX)) {
											if (isReleasedIn(cellX, cellY, 36, hudOffsetX)) {
												playSong(14);
											}
											needsRedraw = true;
											repaintFrames = 2;
											if (cameraCol != column || cursorRow != row) {
												cameraCol = column + (page << 3);
												cursorRow = row;
												// In two-player mode the item always goes to slot 0
												// and the turn passes to slot 1. If both slots share
												// an owner, activeSlot stays 0 and slot 1 re-equips
												// its current item. The break leaves only the column
												// loop, so later rows are still tested.
												if (animating2) {
													loadLevel(0, chunkC[cursorRow][cameraCol], pickCount);
													cardIds[0] = chunkC[cursorRow][cameraCol];
													levelIndex = 1;
													if (chunkY[0] == chunkY[1]) {
														levelIndex = 0;
														loadLevel(1, cardIds[1], 0);
													}
													break;
												}
												loadLevel(pickCount, chunkC[cursorRow][cameraCol], pickCount);
												cardIds[pickCount] = chunkC[cursorRow][cameraCol];
												break;
											}
										}
									}
								}
							}
							break;
						}
					case 105:
						{
							for (int option = 0; option < 2; option++) {
								int optionY = optionTop + (optionHeight + 2) * option;
								if (GetInput(sideMargin, optionY, optionWidth, menuRowHeight)) {
									contentDirty = true;
									repaintFrames = 2;
									counterN = option;
									break;
								}
								contentDirty = false;
							}
							break;
						}
					case 106:
						// Without a popup, a tap anywhere dismisses. The click is silent in demo
						// mode or on level 1. With a popup, the button at (265, 50) is tested
						// first, so a tap on it is not also counted as a full-screen tap.
						if (!showStats) {
							if (isReleasedIn(0, 0, 320, 240)) {
								keyPressed(-246);
								if (!trainingMatch && gameMode3 != 1) {
									playSong(14);
								}
							}
							break;
						}
						rightButtonDown = false;
						if (GetInput(265, 50, 45, 35)) {
							rightButtonDown = true;
							break;
						}
						if (isReleasedIn(265, 50, 45, 35)) {
							playSong(14);
							keyPressed(-244);
							break;
						}
						if (isReleasedIn(0, 0, 320, 240)) {
							keyPressed(-246);
							if (!trainingMatch) {
								playSong(14);
							}
						}
						break;
					case 112:
					case 115:
					case 123:
						break;
					case 113:
						if (isReleasedIn(0, 0, 320, 240)) {
							keyPressed(-252);
						}
						break;
					case 114:
					case 126:
						{
							// Layout 1 always uses 4 lines. Otherwise half of textLineCount is
							// used. The text scrolls when it has more than 8 lines or when
							// textStyle is 4.
							int lines = mode == 1 ? 4 : boardDim >> 1;
							boolean scrollable = lines > 8 || difficulty == 4;
							boolean paged = boardSize > 0 && (mapIndex > 0 || advancedMode);
							upArrowPressed = false;
							downArrowPressed = false;
							// Unpaged text is dismissed by a full-screen tap, unless an arrow,
							// side tap or held button already claimed this frame. Menu 114
							// dismisses without a click.
							if (!paged) {
								if (scrollable && (upTapped || downTapped) || rightButtonDown || leftButtonDown || rightTapped
										|| leftTapped || tapHandled || tapConsumed || !isReleasedIn(0, 0, 320, 240)) {
									break;
								}
								if (screenId != 114) {
									playSong(14);
								}
								keyPressed(-246);
								break;
							}
							// Arrow taps are tested before the full-screen tap, so they turn the
							// page instead of dismissing.
							if (GetInput(160, 191, 60, 25)) {
								downArrowPressed = true;
							} else if (GetInput(160, 51, 60, 25)) {
								upArrowPressed = true;
							}
							if (isReleasedIn(160, 191, 60, 25)) {
								playSong(14);
								highlighted = false;
								keyPressed(-254);
								contentDirty = true;
								repaintFrames = 2;
								break;
							}
							if (isReleasedIn(160, 51, 60, 25)) {
								playSong(14);
								highlighted = false;
								keyPressed(-253);
								contentDirty = true;
								repaintFrames = 2;
								break;
							}
							if (isReleasedIn(0, 0, 320, 240)) {
								playSong(14);
								keyPressed(-246);
							}
							break;
						}
					case 119:
						// Holding anywhere between y 10 and 220 doubles the credits speed from 2
						// to 4.
						if (containsPoint(pressX, pressY, 0, 10, 320, 210)) {
							bossVelocity = 4;
							break;
						}
						bossVelocity = 2;
						break;
					case 120:
						{
							int left = menuLeft;
							int width = menuRight - menuLeft;
							int height = menuRowHeight + 5;
							boolean compact = gameState == 2 || gameState == 6 || trainingMatch;
							int total = 9;
							int visible = 4;
							if (compact) {
								total = 2;
								visible = 2;
								leftToggleHighlighted = false;
								rightToggleHighlighted = false;
								if (GetInput(175, 50, 45, 30)) {
									leftToggleHighlighted = true;
								} else if (GetInput(252, 50, 45, 30)) {
									rightToggleHighlighted = true;
								}
								if (isReleasedIn(147, 50, 45, 30)) {
									// The toggle flips soundMuted. Muting stops the music, and any
									// exception from that is ignored. The click plays in both
									// directions.
									if (checkedB = !checkedB) {
										try {
											stopSong();
										} catch (Exception e) {}
									}
									playSong(3);
								} else if (isReleasedIn(252, 50, 45, 30)) {
									if (checkedB = !checkedB) {
										try {
											stopSong();
										} catch (Exception e) {}
									}
									playSong(3);
								}
							} else if (bossHealth == 3) {
								total = 6;
							}
							if (visible < total) {
								savedOptionsCursor = counterN;
								upArrowPressed = false;
								downArrowPressed = false;
								if (!rightButtonDown && !leftButtonDown) {
									contentDirty = false;
								} else {
									contentDirty = true;
									repaintFrames = 2;
								}
								// The up arrow's box grows upward by arrowPadding while its bottom
								// edge stays at y 60. The down arrow at y 186 grows downward by
								// the same amount.
								int arrowY = 38 - arrowPadding;
								int arrowHeight = 22 + arrowPadding;
								if (GetInput(138, arrowY, 44, arrowHeight)) {
									upArrowPressed = true;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								} else if (isReleasedIn(138, arrowY, 44, arrowHeight)) {
									if (listScroll != 0) {
										playSong(14);
										counterN = --listScroll;
										highlighted = false;
										needsRedraw = true;
										repaintFrames = 2;
									} else {
										playSong(14);
										counterN = listScroll = fadeIn ? 2 : 5;
										highlighted = false;
										needsRedraw = true;
										repaintFrames = 2;
									}
								} else if (GetInput(138, 186, 44, arrowHeight)) {
									downArrowPressed = true;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								} else if (isReleasedIn(138, 186, 44, arrowHeight)) {
									if (listScroll < (fadeIn ? 2 : 5)) {
										playSong(14);
										counterN = ++listScroll;
										highlighted = false;
										needsRedraw = true;
										repaintFrames = 2;
									} else {
										playSong(14);
										listScroll = 0;
										counterN = 0;
										highlighted = false;
										needsRedraw = true;
										repaintFrames = 2;
									}
								}
								// A scroll value outside 0..entryCount-4 wraps around, and so does
								// a selection outside 0..entryCount-1. With entryCount 9, a
								// selection of -1 becomes 8.
								if (listScroll < 0) {
									listScroll = entryCount - 4;
								} else if (listScroll > entryCount - 4) {
									listScroll = 0;
									counterN = 0;
								}
								if (counterN < 0) {
									counterN = entryCount - 1;
								} else if (counterN >= entryCount) {
									counterN = 0;
								}
								updateScrollWindow(4, entryCount);
							}
							highlighted = false;
							for (int row = 0; row < visible; row++) {
								int rowY = menuTop + row * (height + 1);
								if (GetInput(left, rowY, width, height)) {
									highlighted = true;
									counterN = row + listScroll;
									contentDirty = true;
									repaintFrames = 2;
									break;
								}
								// A row tap confirms unless a side tap arrived in the same frame.
								if (isReleasedIn(left, rowY, width, height) && !rightTapped && !leftTapped) {
									keyPressed(-252);
									break;
								}
							}
							break;
						}
					case 147:
						{
							savedOptionsCursor = counterN;
							upArrowPressed = false;
							downArrowPressed = false;
							int arrowY = 38 - arrowPadding;
							int arrowHeight = 22 + arrowPadding;
							if (GetInput(138, arrowY, 44, arrowHeight) && !confirmShown) {
								upArrowPressed = true;
								highlighted = false;
								needsRedraw = true;
								repaintFrames = 2;
							} else if (isReleasedIn(138, arrowY, 44, arrowHeight) && !confirmShown) {
								if (listScroll != 0) {
									playSong(14);
									counterN = --listScroll;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								} else {
									playSong(14);
									listScroll = 5;
									counterN = 5;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								}
							} else if (GetInput(138, 186, 44, arrowHeight) && !confirmShown) {
								downArrowPressed = true;
								highlighted = false;
								needsRedraw = true;
								repaintFrames = 2;
							} else if (isReleasedIn(138, 186, 44, arrowHeight) && !confirmShown) {
								if (listScroll < (fadeIn ? 2 : 5)) {
									playSong(14);
									counterN = ++listScroll;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								} else {
									playSong(14);
									listScroll = 0;
									counterN = 0;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								}
							}
							if (listScroll < 0) {
								listScroll = entryCount - 4;
							} else if (listScroll > entryCount - 4) {
								listScroll = 0;
								counterN = 0;
							}
							if (counterN < 0) {
								counterN = entryCount - 1;
							} else if (counterN >= entryCount) {
								counterN = 0;
							}
							updateScrollWindow(4, entryCount);
							highlighted = false;
							for (int row = 0; row < 4; row++) {
								int rowY = 63 + row * 34;
								if (GetInput(205, rowY, 90, 24)) {
									counterN = row + listScroll;
									// Rows map to item ids starting at 43. An unavailable item
									// ignores both presses and taps.
									if (isUnlocked(43 + counterN)) {
										if (!confirmShown) {
											highlighted = true;
										}
										contentDirty = true;
										repaintFrames = 2;
									}
								} else if (isReleasedIn(205, rowY, 90, 24)) {
									if (confirmShown) {
										confirmShown = false;
										needsRedraw = true;
									}
									counterN = row + listScroll;
									if (isUnlocked(43 + counterN)) {
										playSong(3);
										// With less than 3000 gold, the confirm box is raised
										// after the key is sent. A tap at (115, 148) closes it
										// again.
										if (animTick2 >= 3000) {
											keyPressed(-252);
										} else {
											keyPressed(-252);
											confirmShown = true;
										}
									}
								} else if (confirmShown && GetInput(115, 148, 90, 24)) {
									highlighted = true;
									needsRedraw = true;
								} else if (confirmShown && isReleasedIn(115, 148, 90, 24)) {
									playSong(3);
									confirmShown = false;
									needsRedraw = true;
								} else {
									contentDirty = false;
								}
							}
							break;
						}
					case 148:
						highlighted = false;
						for (int row = 0; row < 2; row++) {
							int rowY = 50 + row * 40;
							if (GetInput(98, rowY, 140, 25)) {
								counterN = row;
								highlighted = true;
							} else if (isReleasedIn(98, rowY, 140, 25)) {
								counterN = row;
								highlighted = false;
								keyPressed(-252);
							}
						}
						break;
					case 149:
						{
							// This list always has 9 entries. Its down-arrow limit is 6, or 2 for
							// shortList.
							entryCount = 9;
							savedOptionsCursor = counterN;
							upArrowPressed = false;
							downArrowPressed = false;
							int arrowY = 38 - arrowPadding;
							int arrowHeight = 22 + arrowPadding;
							if (GetInput(138, arrowY, 44, arrowHeight)) {
								upArrowPressed = true;
								highlighted = false;
								needsRedraw = true;
								repaintFrames = 2;
							} else if (isReleasedIn(138, arrowY, 44, arrowHeight)) {
								if (listScroll != 0) {
									playSong(14);
									counterN = --listScroll;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								} else {
									playSong(14);
									listScroll = 5;
									counterN = 5;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								}
							} else if (GetInput(138, 186, 44, arrowHeight)) {
								downArrowPressed = true;
								highlighted = false;
								needsRedraw = true;
								repaintFrames = 2;
							} else if (isReleasedIn(138, 186, 44, arrowHeight)) {
								if (listScroll < (fadeIn ? 2 : 6)) {
									playSong(14);
									counterN = ++listScroll;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								} else {
									playSong(14);
									listScroll = 0;
									counterN = 0;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								}
							}
							if (listScroll < 0) {
								listScroll = entryCount - 4;
							} else if (listScroll > entryCount - 4) {
								listScroll = 0;
								counterN = 0;
							}
							if (counterN < 0) {
								counterN = entryCount - 1;
							} else if (counterN >= entryCount) {
								counterN = 0;
							}
							updateScrollWindow(4, entryCount);
							for (int row = 0; row < 4; row++) {
								int rowY = 63 + row * 34;
								if (GetInput(20, rowY, 280, 26)) {
									counterN = row + listScroll;
									highlighted = true;
									contentDirty = true;
									repaintFrames = 2;
								} else {
									if (isReleasedIn(20, rowY, 280, 26)) {
										if (!isPlaying()) {
											playSong(14);
										}
										counterN = row + listScroll;
										highlighted = true;
										contentDirty = true;
										repaintFrames = 2;
										// A row tap applies the selection at once. The click is
										// skipped while music plays.
										applySelection(true);
										break;
									}
									contentDirty = false;
								}
							}
							break;
						}
					default:
						{
							if (screenId == 3) {
								if (GetInput(0, 215, 50, 25)) {
									bossDying = true;
								} else if (isReleasedIn(0, 215, 50, 25)) {
									if (isPlaying()) {
										try {
											stopSong();
										} catch (Exception e) {}
									} else {
										playSong(3);
									}
									setState(4);
									fadeIn = false;
								}
							}
							boolean mainMenu = screenId == 101;
							int count = mainMenu ? mainItemCount : itemCount;
							contentDirty = false;
							if (screenId == 129) {
								count = 2;
							}
							int itemX;
							if (screenId == 139) {
								itemX = menuX - itemWidth / 2;
							} else if (screenId != 110) {
								itemX = menuX - 10;
							} else {
								itemX = menuX;
							}
							if (screenId == 3) {
								itemX = menuX - 10;
								itemY += 12;
							}
							int width = itemWidth - 30;
							int height = itemHeight;
							// Title menu 3 without a resume entry gets one extra slot and starts
							// at index 1, so slot 0 is skipped. Menus 132 and 180 keep whatever
							// firstEntry was set before.
							if (screenId != 132 && screenId != 180) {
								if (!gamePaused && screenId == 3) {
									count++;
									firstEntry = 1;
								} else {
									firstEntry = 0;
								}
							}
							int index = firstEntry;
							while (index < count) {
								if (screenId == 3) {
									// the title menu lays its entries out in two columns
									if (gamePaused) {
										// Worked example with a resume entry: itemY starts at 12.
										// Index 0 lands at y 50 on the left, index 1 shares y 50
										// but sits 155 px to the right, and index 2 returns left
										// at y 88.
										itemY += index % 2 == 0 ? index == 1 ? 40 : 38 : 0;
									} else {
										itemY += index % 2 != 0 ? index == 1 ? 40 : 38 : 0;
									}
								} else {
									itemY = menuY + index * 35 - menuScroll;
								}
								highlighted = false;
								// Menus 132, 114 and 116 never highlight on press. Menus 132, 114,
								// 104 and 116 ignore taps.
								if (screenId == 132 || screenId == 114 || screenId == 116 || !GetInput(itemX, itemY, width, height)) {
									if (screenId != 132 && screenId != 114 && screenId != 104 && screenId != 116
											&& isReleasedIn(itemX, itemY, width, height)) {
										if (screenId != 129) {
											counterN = index + (mainMenu ? menuItemCount : 0);
										}
										keyPressed(-252);
										if (screenId != 121 && (bossHealth != 147 || screenId != 139)) {
											playSong(3);
										}
									}
									if (screenId == 137 || screenId == 131 || screenId == 129 || screenId == 146) {
										itemX -= 15;
									}
									if (screenId == 3) {
										if (gamePaused) {
											itemX += index % 2 == 0 ? 155 : -155;
										} else {
											itemX += index % 2 != 0 ? 155 : -155;
										}
									}
									index++;
									continue;
								}
								counterN = index + (mainMenu ? menuItemCount : 0);
								highlighted = true;
								contentDirty = true;
								repaintFrames = 2;
								// For menu 129 with extraOption 0, every selection after the first
								// is shifted up by one.
								if (screenId == 129 && clearBonus == 0 && counterN != 0) {
									counterN++;
								}
								break;
							}
							isPlayerCrouching = false;
							break;
						}
				}
				// Side and vertical taps become press-and-release pairs. Menu 103 outside keyboard
				// mode uses its own pair of codes. Each flag is cleared so it fires once, and up
				// wins over down in the same frame.
				if (leftTapped) {
					if (screenId == 103 && !drawActive) {
						keyPressed(-250);
						keyReleased(-250);
					} else {
						keyPressed(-255);
						keyReleased(-255);
					}
					leftTapped = false;
				}
				if (rightTapped) {
					if (screenId == 103 && !drawActive) {
						keyPressed(-249);
						keyReleased(-249);
					} else {
						keyPressed(-244);
						keyReleased(-244);
					}
					rightTapped = false;
				}
				if (upTapped) {
					keyPressed(-253);
					keyReleased(-253);
					upTapped = false;
				} else if (downTapped) {
					keyPressed(-254);
					keyReleased(-254);
					downTapped = false;
				}
				if (tapConsumed) {
					tapConsumed = false;
					break;
				}
				if (tapHandled) {
					tapHandled = false;
				}
				break;
			case 4:
				endTurnHighlighted = false;
				// In phases 5, 6 and 7, unless locked, the action mode is reset to its default on
				// every frame.
				if (!GameState.locked && (GameState.gameMode == 7 || GameState.gameMode == 5 || GameState.gameMode == 6)) {
					Unit.actionMode = Unit.defaultActionMode;
				}
				if (GetInput(205, 190, 115, 50)) {
					endTurnHighlighted = true;
				}
				if (GameState.gameMode == 11 || GameState.gameMode == 12 || GameState.gameMode == 13) {
					highlighted = false;
					if (GetInput(230, 2, 89, 30)) {
						highlighted = true;
						break;
					}
					// A tap on the top-right button restarts the battle. Music is stopped first,
					// and any exception from that is ignored.
					if (isReleasedIn(230, 2, 89, 30)) {
						highlighted = true;
						GameState.reset();
						try {
							stopSong();
						} catch (Exception e) {}
						GameState.restart(2, GameState.restartSide, 0, 1536);
						break;
					}
				}
				if (containsPoint(releaseX, releaseY, 0, 0, 320, 240)
						&& (GameState.gameMode == 11 || GameState.gameMode == 12 || GameState.gameMode == 13
						|| GameState.gameMode == 9 && (GameState.gameMode != 1 || GameState.subMode != 0))
						&& !handleTouchInput() && GameState.subMode != 1) {
					if (GameState.gameMode != 1) {
						keyPressed(-252);
					}
					keyReleased(-252);
					// The phase 9 click plays only after level 1, once the counter passes 63, and
					// while no music is playing.
					if (GameState.gameMode == 9 && gameMode3 > 1 && !isPlaying() && GameState.counter > 63) {
						playSong(14);
					}
					// Because && binds tighter than ||, the music check applies only to phase 13.
					// Phases 11 and 12 always play the click.
					if (GameState.gameMode == 11 || GameState.gameMode == 12 || GameState.gameMode == 13 && !isPlaying()) {
						playSong(14);
					}
				}
				// A unit's hit box extends 45 px to each side of its foot point and 65 px above
				// it.
				hitWidth = 45;
				savedOptionsCol = 0;
				hitHeight = 65;
				actionTriggered = false;
				// Unit slots 1 to 10 are scanned, and slot 0 never is. A press selects the unit in
				// phase 4 and focuses it otherwise.
				for (int i = 1; i < 11; i++) {
					if (GameState.currentPlayer.units[i] != null && GameState.currentPlayer.controller == -1 && Unit.playerRef != null
							|| GameState.gameMode == 4) {
						projectCoords(GameState.currentPlayer.units[i].x, GameState.currentPlayer.units[i].y,
								GameState.currentPlayer.units[i].z);
						if (containsPoint(pressX, pressY, targetX - viewX - hitWidth, targetY - viewY - hitHeight, 2 * hitWidth, hitHeight)) {
							if (GameState.gameMode == 4) {
								GameState.selectedUnit = GameState.currentPlayer.units[i];
							} else {
								GameState.currentPlayer.units[i].focus();
							}
						}
					}
				}
				unitScreenX = cursorScreenX;
				unitScreenY = cursorScreenY + 8;
				// In phase 0, a press outside the top-left soft key counts one drag frame and
				// requests a move. A press inside that corner cancels the request.
				if (Unit.playerRef != null && GameState.gameMode == 0 && containsPoint(pressX, pressY, 0, 0, 320, 240) && !GameState.inputBusy) {
					if (containsPoint(pressX, pressY, 0, 0, keyWidth, keyHeight)) {
						dragFrames = 0;
						moveRequested = false;
					} else {
						dragFrames++;
						moveRequested = true;
					}
				}
				if (exitRequested3
						&& containsPoint(lastLeft, lastRight, menuButtonX - hitWidth, menuButtonY - (hitWidth >> 1), hitWidth << 1, hitWidth)
						&& !dragging && GameState.gameMode != 6 && GameState.gameMode != 7 && GameState.gameMode != 5 && dragFrames <= 1) {
					dragFrames = 0;
					keyPressed(-245);
					moveRequested = false;
				}
				// A move request is dropped while busy, in demo mode, for a controller -1 player,
				// during a long press, or when the target tile is the unit's own tile outside
				// phase 0.
				if (Unit.playerRef != null && GameState.gameMode != 0 && targetTileX == Unit.playerRef.worldX && targetTileY == Unit.playerRef.worldY
						|| GameState.inputBusy || trainingMatch || GameState.currentPlayer.controller == -1 || handleTouchInput()) {
					moveRequested = false;
				}
				// In these phases the aim point follows the focus 15 px below it, instead of the
				// cursor 8 px below.
				if (GameState.gameMode == 5 || GameState.gameMode == 4 || GameState.gameMode == 7 && GameState.subMode > 5 || GameState.gameMode == 6) {
					projectCoords(barX, maxStages, 0);
					cursorScreenX = targetX - viewX;
					cursorScreenY = targetY - viewY;
					unitScreenX = cursorScreenX;
					unitScreenY = cursorScreenY + 15;
				}
				if (dragFrames < 2 && containsPoint(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)) {
					dragFrames = 0;
					moveRequested = false;
				}
				// Actions open only after the relevant unit has finished moving; the target is
				// checked before the active unit. The trigger is either a drag on that unit or a
				// press on one of the three bottom-right buttons.
				if ((Unit.target != null || Unit.playerRef != null)
						&& (Unit.target != null ? Unit.target.motion.remaining == 0 : Unit.playerRef.motion.remaining == 0)
						&& (containsPoint(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight) && dragging
						|| containsPoint(pressX, pressY, 287, 191, 327, 48)
						|| containsPoint(pressX, pressY, 247, 191, 287, 48) || containsPoint(pressX, pressY, 207, 191, 247, 48))
						&& GameState.currentPlayer != null) {
					if (GameState.gameMode != 5 && GameState.gameMode != 6) {
						// In phase 7, the press toggles subPhase between 6 and 9, opening or
						// closing the action menu.
						if (GameState.gameMode == 7) {
							if (!containsPoint(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)
									|| !dragging || dragFrames > 1) {
								if (GameState.canToggleMenu()) {
									if (GameState.subMode == 6) {
										GameState.setSubMode(9);
										keyPressed(-251);
										actionMenuOpen = true;
									} else if (GameState.subMode == 9) {
										keyPressed(-245);
										GameState.setSubMode(6);
										actionMenuOpen = false;
									}
								}
							} else {
								dragFrames = 0;
								keyPressed(-245);
								moveRequested = false;
								actionTriggered = true;
							}
						} else if (barRising && !isBusy()) {
							if (dragFrames <= 1) {
								dragFrames = 0;
								if (!containsPoint(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)
										|| !dragging || !trainingMatch) {
									keyPressed(-251);
								}
								moveRequested = false;
								actionTriggered = true;
							}
						} else if (isInteractionReady() && GameState.gameMode != 7 && GameState.gameMode != 5 && GameState.gameMode != 6) {
							if (dragFrames <= 1) {
								dragFrames = 0;
								keyPressed(-251);
								moveRequested = false;
								actionTriggered = true;
							}
						} else if (GameState.currentPlayer.controller == 1) {
							dragFrames = 0;
							if (Unit.target == null && Unit.playerRef != null) {
								keyPressed(-251);
							} else {
								keyPressed(-245);
							}
							moveRequested = false;
							actionTriggered = true;
						}
					} else if (containsPoint(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)
							&& dragging && dragFrames <= 1) {
						dragFrames = 0;
						keyPressed(-245);
						moveRequested = false;
						actionTriggered = true;
					}
				}
				if (Unit.target != null && Unit.target.motion.remaining == 0
						&& containsPoint(releaseX, releaseY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)
						&& !dragging && dragFrames <= 1) {
					dragFrames = 0;
					keyPressed(-252);
					keyReleased(-252);
					moveRequested = false;
				}
				if (GameState.gameMode == 4) {
					if (containsPoint(lastLeft, lastRight, selectedScreenX - hitWidth, selectedScreenY - hitHeight, 2 * hitWidth, hitHeight)
							&& !dragging || containsPoint(pressX, pressY, 207, 191, 113, 48)) {
						if (Unit.playerRef != null && Unit.playerRef.actionPoints == 0) {
							keyPressed(-251);
						} else {
							keyPressed(-252);
						}
						moveRequested = false;
					}
				} else {
					if ((barProgress == 1 || GameState.gameMode != 0) && !bossEntering) {
						// At step 0 of phase 2, a tap requests a skip and returns at once. In
						// two-player mode it also sets skipDelay to 75.
						if (GameState.gameMode == 2 && GameState.step == 0 && isReleasedIn(0, 0, 320, 240)) {
							advanceHeld = false;
							showDirection = true;
							if (animating2) {
								animFrame2 = 75;
							}
							keyPressed(-252);
							return;
						}
						// At step 0 of phase 1, holding resends the key on every frame. Only the
						// first frame of a hold clicks.
						if (GameState.gameMode == 1 && GameState.step == 0 && GetInput(0, 0, 320, 240)) {
							if (!advanceHeld) {
								playSong(14);
							}
							keyPressed(-252);
							advanceHeld = true;
							break;
						}
					}
					if (Unit.target != null
							&& containsPoint(pressX, pressY, selectedScreenX - hitWidth, selectedScreenY - hitHeight, 2 * hitWidth, hitHeight)
							&& !dragging) {
						// In phases 1 and 2, a confirm starts a 6-call cooldown during which
						// further confirms are not sent.
						if (tapCooldown <= 0) {
							keyPressed(-252);
						}
						if (GameState.gameMode == 2 || GameState.gameMode == 1) {
							tapCooldown = 6;
						}
						moveRequested = false;
					}
				}
				// Targeting runs only in phase 0 and in phases from 9 up.
				if (GameState.gameMode != 3 && GameState.gameMode != 1 && GameState.gameMode != 2 && GameState.gameMode != 5 && GameState.gameMode != 4
						&& GameState.gameMode != 8 && GameState.gameMode != 6 && GameState.gameMode != 7) {
					if (Unit.target != null || Unit.hovered != null) {
						if (Unit.target != null) {
							projectCoords(Unit.target.worldX, Unit.target.worldY, Unit.target.worldZ);
							targetScreenX = targetX - viewX;
							targetScreenY = targetY - viewY;
						} else if (Unit.hovered != null) {
							projectCoords(Unit.hovered.worldX, Unit.hovered.worldY, Unit.hovered.worldZ);
							targetScreenX = targetX - viewX;
							targetScreenY = targetY - viewY;
						}
					}
					if ((Unit.target != null || Unit.hovered != null)
							&& (containsPoint(releaseX, releaseY, targetScreenX - hitWidth, targetScreenY - hitHeight, 2 * hitWidth, hitHeight)
							|| containsPoint(pressX, pressY, 207, 191, 113, 48)) && !dragging
							&& !GameState.animating && (dragFrames <= 1 || Unit.target == null && Unit.hovered != null)) {
						dragFrames = 0;
						// In attack mode or for a controller 1 player, no key is sent, but the
						// target still counts as confirmed.
						if (!barRising && GameState.currentPlayer.controller != 1) {
							keyPressed(-252);
							keyReleased(-252);
						}
						targetConfirmed = true;
						moveRequested = false;
						actionTriggered = true;
					}
					// Health is compared after dropping its low 8 bits. For example, 10240 >> 8
					// gives 40, which does not pass the test.
					if (targetConfirmed && containsPoint(pressX, pressY, 207, 191, 113, 48) && Unit.playerRef != null
							&& Unit.playerRef.health >> 8 < 40) {
						Unit.playerRef.state = 5;
						Unit.playerRef.updateState();
					}
					if (targetConfirmed
							&& containsPoint(pressX, pressY, targetScreenX - hitWidth, targetScreenY - hitHeight, 2 * hitWidth, hitHeight)
							&& (Unit.target != null || Unit.hovered != null) && GameState.currentPlayer.controller == -1) {
						keyPressed(-251);
						moveRequested = false;
					}
				}
				// Sprite screen positions are refreshed before the sprite hit tests use them.
				Actor.gateLeft.checkVisible(viewX, viewY);
				Actor.gateRight.checkVisible(viewX, viewY);
				if ((containsPoint(pressX, pressY, Actor.gateLeft.screenX - viewX, Actor.gateLeft.screenY - viewY - 135, 200, 190)
						|| containsPoint(pressX, pressY, Actor.gateRight.screenX - viewX - 200, Actor.gateRight.screenY - viewY - 134, 200, 174))
						&& GameState.currentPlayer != null && barRising && GameState.gameMode != 8) {
					keyPressed(-251);
					moveRequested = false;
				}
				// The ternary binds last. When mirrored outside level 99, only the area left of
				// the right sprite counts. Otherwise either of the two 75x87 areas does.
				if (GameState.gameMode == 8) {
					if (gameMode3 != 99 && GameState.mirrorView
							? containsPoint(pressX, pressY, Actor.gateRight.screenX - viewX - 150, Actor.gateRight.screenY - viewY, 75, 87)
							: containsPoint(pressX, pressY, Actor.gateLeft.screenX - viewX + 75, Actor.gateLeft.screenY - viewY - 43, 75, 87)
							|| containsPoint(pressX, pressY, Actor.gateRight.screenX - viewX - 75, Actor.gateRight.screenY - viewY - 87, 75, 87)) {
						keyPressed(-244);
					}
					if (containsPoint(pressX, pressY, Actor.gateLeft.screenX - viewX, Actor.gateLeft.screenY - viewY - 43, 75, 87)
							|| containsPoint(pressX, pressY, Actor.gateRight.screenX - viewX - 75, Actor.gateRight.screenY - viewY - 87, 75, 87)) {
						keyPressed(-255);
					}
				}
				// States 5 and 6 always load their text. The other states do so only when hints
				// are shown.
				if (Unit.playerRef != null) {
					switch (Unit.playerRef.state) {
						case 2:
							if (Unit.actionMode < 3) {
								if (Unit.playerRef.showHints) {
									loadText(519);
								}
							} else if (Unit.playerRef.showHints) {
								loadText(523);
							}
							moveRequested = false;
							break;
						case 3:
							if (Unit.playerRef.showHints) {
								loadText(520);
								if (GameState.gameMode == 8) {
									loadText(521);
								}
								moveRequested = false;
							}
							break;
						case 4:
							if (Unit.playerRef.showHints) {
								loadText(521);
								moveRequested = false;
							}
							break;
						case 5:
							{
								loadText(525);
								moveRequested = false;
								break;
							}
						case 6:
							{
								loadText(522);
								moveRequested = false;
								break;
							}
						default:
							break;
					}
				}
				if (GameState.subMode != 10 && GameState.subMode != 9 && (GameState.gameMode == 5 || GameState.gameMode == 7 || GameState.gameMode == 6)) {
					// Zones are tested in order and the first match wins. Each zone is measured
					// from the edges of the unit's hit box.
					if (dragX > 0 && dragY > 0) {
						pressX = dragX;
						pressY = dragY;
					}
					// the screen around the unit is split into eight direction zones
					if (containsPoint(pressX, pressY, 0, 0, unitScreenX - hitWidth, unitScreenY - hitHeight)) {
						keyPressed(-250);
					} else if (containsPoint(pressX, pressY, unitScreenX + hitWidth, unitScreenY, 320 - unitScreenX - hitWidth, 240 - hitHeight)) {
						keyPressed(-247);
					} else if (containsPoint(pressX, pressY, 0, unitScreenY - hitHeight, unitScreenX - hitWidth, hitHeight)) {
						keyPressed(-255);
					} else if (containsPoint(pressX, pressY, unitScreenX + hitWidth, unitScreenY - hitHeight, 320 - unitScreenX - hitWidth, hitHeight)) {
						keyPressed(-244);
					} else if (containsPoint(pressX, pressY, 0, unitScreenY, unitScreenX - hitWidth, 240 - unitScreenY)) {
						keyPressed(-248);
					} else if (containsPoint(pressX, pressY, unitScreenX - hitWidth, unitScreenY, 2 * hitWidth, 240 - hitHeight)) {
						keyPressed(-254);
					} else if (containsPoint(pressX, pressY, unitScreenX - hitWidth, 0, 2 * hitWidth, unitScreenY - hitHeight)) {
						keyPressed(-253);
					} else if (containsPoint(pressX, pressY, unitScreenX + hitWidth, 0, 320 - unitScreenX - hitWidth, unitScreenY - hitHeight)) {
						keyPressed(-249);
					}
				}
				if (Unit.playerRef != null && isMoveAllowed()
						&& !containsPoint(pressX, pressY, unitScreenX - hitWidth, unitScreenY - hitHeight, 2 * hitWidth, hitHeight)
						&& GameState.gameMode != 3 && GameState.gameMode != 1 && GameState.gameMode != 2 && GameState.gameMode != 5 && GameState.gameMode != 4
						&& GameState.gameMode != 8 && GameState.gameMode != 6 && GameState.gameMode != 7) {
					// A quick move needs a press shorter than 400, no drag point, and a unit that
					// has reached the end of its path.
					if (dragDuration < 400L && dragX < 0 && Unit.playerRef.pathIndex == Unit.playerRef.pathLength) {
						highlightDirection = true;
					} else {
						highlightDirection = false;
					}
				}
				// A drag coordinate of -1000 is treated as absent, and the press point is used
				// instead. Both points are turned into world coordinates by adding the view offset
				// before the tile lookup.
				if (screenState == 4 && Unit.playerRef != null && dragX != -1000) {
					computeScaled(viewX + dragX, viewY + dragY);
					targetTileX = tileX;
					targetTileY = tileY;
					targetWorldX = dragX + viewX;
					targetWorldY = dragY + viewY;
				} else if (screenState == 4 && Unit.playerRef != null && pressX != -1000) {
					computeScaled(viewX + pressX, viewY + pressY);
					targetTileX = tileX;
					targetTileY = tileY;
					targetWorldX = pressX + viewX;
					targetWorldY = pressY + viewY;
				}
				if (Unit.playerRef != null && !Unit.playerRef.moving && (Unit.target == Unit.playerRef || Unit.hovered != Unit.playerRef)) {
					if (Unit.target != null && Unit.target.motion.remaining != 0 && GameState.gameMode == 0) {
						// On level 99, the unit waits until turnStartTime has passed and the
						// cursor is still.
						if (gameMode3 == 99 && (startTime <= GameState.turnStartTime || Actor.player.velX != 0 || Actor.player.velY != 0)) {
							break;
						}
						Unit.playerRef.moveToSmart(Actor.player.worldX + Actor.player.velX, Actor.player.worldY + Actor.player.velY, highlightDirection);
						break;
					}
					if (moveRequested && !handleTouchInput()) {
						Unit.playerRef.moveToSmart(targetTileX, targetTileY, highlightDirection);
						break;
					}
					if (Unit.target == null && GameState.gameMode == 0
							&& (gameMode3 != 99 || startTime > GameState.turnStartTime && Actor.player.velX == 0 && Actor.player.velY == 0)) {
						Unit.playerRef.moveToSmart(Actor.player.worldX, Actor.player.worldY, highlightDirection);
					}
					break;
				}
				if (Unit.target == null || Unit.playerRef == null || Unit.target == Unit.playerRef || Unit.hovered != Unit.playerRef) {
					if (Unit.target != null || Unit.playerRef == null || GameState.gameMode == 3 || GameState.gameMode == 1 || GameState.gameMode == 2
							|| GameState.gameMode == 5 || GameState.gameMode == 4 || GameState.gameMode == 8 || GameState.gameMode == 6 || GameState.gameMode == 7
							|| Actor.player.velX == 0 && Actor.player.velY == 0 && Actor.player.velY == 0) {
						break;
					}
				}
				Unit.playerRef.moveToSmart(Actor.player.worldX, Actor.player.worldY, highlightDirection);
				break;
			case 8:
			case 10:
				// In states 8 and 10, any tap clicks and confirms.
				if (isReleasedInScreen()) {
					playSong(14);
					keyPressed(-252);
				}
				break;
			default:
				break;
		}
		if (tapCooldown > 0) {
			tapCooldown--;
		}
		// Post-decrement keeps the repaint flag alive for exactly repaintFrames more calls. A
		// value of 2 repaints on the next two calls; on the third call the test fails, the counter
		// drops to -1 and is reset to 0.
		if (repaintFrames-- > 0) {
			contentDirty = true;
		} else {
			repaintFrames = 0;
		}
		// This counts calls that reach the end. Early returns are not counted.
		headerY++;
	}
}
