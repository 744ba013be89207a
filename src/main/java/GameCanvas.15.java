import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static String statusText;
	private static int gridMargin = 30;
	private static int borderSize = 3;
	private static int gridTop = 25;
	private static int menuLeft = 30;
	private static int optionLeft = 12;
	private static int originX = 0;
	private static int originY = 0;
	private static int originZ = 0;
	private static int cellHeight;
	private static int softKeyHeight;
	private static int offsetX;
	private static int offsetY;
	private static int optionTop;
	private static int optionHeight;
	private static int menuRowHeight;
	public static int screenX;
	public static int screenY;
	private static int tileX;
	private static int tileY;
	public static long currentTime;
	public static long lastFrameTime;
	private static long startTime;
	private static long pauseTime;
	public static int gameState;
	private static int controlScheme;
	public static boolean running;
	private static Graphics screenGraphics;
	private static boolean initialized;
	private static boolean showExtraEntry;
	private static boolean hasResume;
	static int stateTimer;
	private static String[] textLines;
	public static boolean paused;
	private static boolean loaded;
	private static int[][] tileMap;
	private static int[] palette;
	private static byte[][] inventoryGrid;
	private static final short[] lookupTable;
	private static int gridRow;
	private static int gridColumn;
	private static int[] counters;
	private static byte[] byteBuffer;
	private static final byte[] dataTable;
	public static boolean twoPlayerMode;
	public static int menuId;
	public static int menuParam;
	private static boolean menuChanged;
	private static int extraOption;
	private static int firstVisible;
	private static App app;
	private static Image backImage;
	private static Image overlayImage;
	private static Image panelImage;
	private static Image iconImage;
	private static Graphics backGraphics;
	private static Graphics overlayGraphics;
	private static boolean editing;
	private static int previousMenuId;
	private static int creditsSpeed;
	private static int[] layoutValues;
	public static byte[] saveBuffer;
	public static byte[] loadBuffer;
	private static String titleText;
	private static int skipDelay;
	public static int selectedLevel;
	private static String messageText;
	private static boolean messageVisible;
	private static boolean inputLocked;
	private static int gold;
	private static int selection;
	private static int lastSelection;
	private static int keyboardRow;
	private static int keyboardOffset;
	private static int currentSlot;
	private static int[] equippedItems;
	private static boolean confirmShown;
	private static int scrollOffset;
	static boolean demoMode;
	private static int activeSlot;
	private static boolean shortList;
	public static int score;
	private static boolean redraw;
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
	public static boolean skipRequested;
	public static boolean moveRequested;
	private static int targetWorldX;
	private static int targetWorldY;
	private static int targetTileY;
	private static int targetTileX;
	public static boolean quickMove;
	private static int pressX;
	private static int pressY;
	private static int releaseX;
	private static int releaseY;
	private static boolean highlighted;
	private static int touchStartX;
	private static int touchStartY;
	private static int dragX;
	private static int dragY;
	private static int frameCount;
	private static boolean dragging;
	private static boolean tripleTapped;
	private static int tapCount;
	private static int softKeyWidth;
	private static int backButtonSize;
	private static int menuScroll;
	private static int arrowPadding;
	private static int firstEntry;
	private static boolean backPressed;
	private static boolean softKeyPressed;
	private static boolean backHighlighted;
	private static int hitWidth;
	private static int hitDepth;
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
	private static long pressDuration;
	public static int menuButtonX;
	public static int menuButtonY;
	private static int entryCount;
	public static boolean actionMenuOpen;
	public static boolean targetConfirmed;
	private static boolean upArrowPressed;
	private static boolean downArrowPressed;
	private static boolean leftButtonDown;
	private static boolean rightButtonDown;
	private static boolean menuPressed;
	private static int listScroll;
	private static int previousSelection;
	private static int dragFrames;
	private static boolean actionTriggered;
	public static boolean showMenuButton;
	private static boolean needsRepaint;
	private static int repaintFrames;
	private static int tapCooldown;
	public static int level;
	protected static int viewX;
	protected static int viewY;
	public static int roundNumber;
	public static int roundLimit;
	private static boolean attackMode;
	public static int focusX;
	public static int focusY;
	public static int unitCount;
	public static int enemyCount;
	public static int pageCount;
	private static int pageIndex;
	public static int gameMode;
	private static byte[] slotOwners;
	private static boolean soundMuted;
	private static int pageCurrent;
	private static int pageTotal;
	private static int textLineCount;
	public static int layout;
	private static boolean keyboardMode;
	private static boolean tripleTapEnabled;
	private static boolean popupShown;
	private static int textStyle;
	private static boolean hasMorePages;

	/** Translates the pointer state of this frame into menu selections and key events. */
	private void handlePointer() {
		if (gameState != 6) {
			updateLongPress();
		}
		// While a drag is under way (both coordinates positive), the drag point replaces the press
		// point. Every hit test below then follows the finger rather than where the touch began.
		if (dragX > 0 && dragY > 0) {
			pressX = dragX;
			pressY = dragY;
		}
		int itemY = 0;
		int softKeyLeft = 320 - softKeyWidth;
		int softKeyTop = 240 - softKeyHeight;
		int keyWidth = softKeyWidth;
		int keyHeight = softKeyHeight;
		switch (gameState) {
			case 2:
				switch (menuId) {
					case 50:
						if (isInRect(pressX, pressY, 30, 0, 45, 35)) {
							keyPressed(-255);
						} else if (isInRect(pressX, pressY, 115, 0, 35, 35)) {
							keyPressed(-244);
						} else if (isInRect(pressX, pressY, 150, 0, 35, 55) && pageIndex != pageCount) {
							keyPressed(-252);
						}
						if (isTapped(30, 0, 45, 35)) {
							playSound(14);
						}
						if (isTapped(115, 0, 35, 35)) {
							playSound(14);
						}
						if (isTapped(150, 0, 35, 55) && pageIndex != pageCount) {
							playSound(14);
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
							editing = false;
							// The 12 boundaries describe 11 rows, where row i runs from rowTops[i]
							// to rowTops[i + 1]. With listTop 40 and rowHeight 20, row 2 spans y
							// 80 to 100.
							int[] rowTops = {listTop, listTop + rowHeight, listTop + 2 * rowHeight, listTop + 3 * rowHeight,
									listTop + 4 * rowHeight, listTop + 5 * rowHeight, listTop + 6 * rowHeight,
									listTop + 7 * rowHeight, listTop + 8 * rowHeight, listTop + 9 * rowHeight,
									listTop + 10 * rowHeight, listTop + 11 * rowHeight};
							int visibleIndex;
							if ((visibleIndex = selection - scrollOffset) > rowTops.length) {
								return;
							}
							// A release inside the already selected row confirms it. A release on
							// another row only moves the selection.
							if (releaseY > rowTops[visibleIndex] && releaseY < rowTops[visibleIndex + 1]
									&& releaseX > listLeft && releaseX < listRight) {
								if (!editing && !popupShown) {
									keyPressed(-252);
								}
								return;
							}
							if (releaseX > listLeft && releaseX < listRight) {
								// Only the first six visible rows react to taps. Adding
								// scrollOffset turns the row into an absolute selection.
								for (int row = 0; row < 6; row++) {
									if (releaseY > rowTops[row] && releaseY < rowTops[row + 1]) {
										if (editing) {
											keyPressed(-254);
										} else {
											playSound(14);
											selection = row + scrollOffset;
											redraw = true;
										}
									}
								}
							}
							if (releaseY > rowTops[visibleIndex] && releaseY < rowTops[visibleIndex + 1]
									&& releaseX > listLeft && releaseX < listRight) {
								if (!editing && !popupShown) {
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
							if (showExtraEntry) {
								count++;
							}
							int index = 0;
							while (index < count) {
								// Rows are 35 px apart and shifted by menuScroll. Each row sits 15
								// px further left than the one above.
								int rowY = menuY + index * 35 - menuScroll;
								highlighted = false;
								if (!isPressedIn(itemX, rowY, width, height)) {
									if (isTapped(itemX, rowY, width, height)) {
										lastSelection = selection = index + firstVisible;
									} else {
										needsRepaint = false;
									}
									itemX -= 15;
									index++;
									continue;
								}
								needsRepaint = true;
								repaintFrames = 2;
								lastSelection = selection = index + firstVisible;
								int pressedSelection = selection;
								Progress.hasSavedGame();
								// without a saved game the entries from the fourth on are shifted by one
								if (pressedSelection >= 3 && !Progress.hasSavedGame()) {
									selection++;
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
							while (tapIndex < (Progress.hasBonusContent() ? 5 : Progress.hasSavedGame() ? 4 : 3)) {
								if (!isTapped(tapX, menuY + tapIndex * 35 - menuScroll, tapWidth, tapHeight)) {
									tapX -= 15;
									tapIndex++;
									continue;
								}
								if (showExtraEntry) {
									playSound(3);
								} else if (selection < 4) {
									playSound(3);
								}
								keyPressed(-252);
								break;
							}
							backPressed = false;
							// The back button is the bottom-right square minus its top 15 px. With
							// backButtonSize 50 it spans (270, 205) at 50x35. A tap there forces
							// selection 6 and confirms.
							if (isPressedIn(320 - backButtonSize, 240 - backButtonSize + 15, backButtonSize, backButtonSize - 15)) {
								backPressed = true;
							}
							if (isTapped(320 - backButtonSize, 240 - backButtonSize + 15, backButtonSize, backButtonSize - 15)) {
								selection = 6;
								highlighted = true;
								backPressed = true;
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
								previousSelection = selection;
								upArrowPressed = false;
								downArrowPressed = false;
								needsRepaint = false;
								// Pressing an arrow only lights it. The scroll happens on the tap
								// that follows.
								if (isPressedIn(138, 33, 44, 22)) {
									upArrowPressed = true;
								} else if (isTapped(138, 33, 44, 22)) {
									if (listScroll > 0) {
										playSound(14);
										listScroll--;
										redraw = true;
										highlighted = false;
										needsRepaint = true;
										repaintFrames = 2;
									}
								} else if (isPressedIn(138, 183, 44, 22)) {
									downArrowPressed = true;
								} else if (isTapped(138, 183, 44, 22) && listScroll < entryCount - 4) {
									playSound(14);
									listScroll++;
									redraw = true;
									highlighted = false;
									needsRepaint = true;
									repaintFrames = 2;
								}
							}
							// The first row's top depends on layout and the previous menu. Rows
							// are 29 px apart.
							int rowY = 91;
							if (layout == 0) {
								if (previousMenuId == 120) {
									rowY = 90;
								} else {
									rowY = 62;
								}
							}
							for (int row = 0; row < visible; row++) {
								if (isPressedIn(left, rowY, width, height)) {
									highlighted = true;
									needsRepaint = true;
									repaintFrames = 2;
									selection = row + listScroll;
									break;
								}
								if (isTapped(left, rowY, width, height)) {
									selection = row + listScroll;
									break;
								}
								rowY += 29;
							}
							break;
						}
					case 103:
						{
							if (!rightButtonDown && !leftButtonDown) {
								needsRepaint = false;
							} else {
								needsRepaint = true;
								repaintFrames = 2;
							}
							// The keyboard has four 20 px rows starting at y 87. A release on a
							// row confirms it. The third consecutive release on the same row sets
							// tripleTapped when that feature is enabled.
							if (keyboardMode) {
								for (int row = 0; row < 4; row++) {
									if (isTapped(23, 86, 274, 80)) {
										playSound(14);
									}
									if (isInRect(releaseX, releaseY, 23, 87 + row * 20, 274, 20)) {
										if (++tapCount == 3 && tripleTapEnabled) {
											tripleTapped = true;
											tapCount = 0;
										}
										redraw = true;
										keyPressed(-252);
										keyReleased(-252);
										confirmEntry();
										return;
									}
									// In layout 2 the row index wraps modulo 16 after adding
									// keyboardOffset. In other layouts, the first press on a new
									// row restarts the tap count at 1.
									if (isInRect(pressX, pressY, 20, 87 + row * 20, 280, 20)) {
										if (layout == 2) {
											keyboardRow = (row + keyboardOffset) % 16;
											redraw = true;
											return;
										}
										if (keyboardRow != row) {
											tapCount = 1;
											keyboardRow = row;
											redraw = true;
											repaintFrames = 2;
											return;
										}
									}
								}
								if (isTapped(0, softKeyTop, keyWidth, keyHeight)) {
									keyPressed(-246);
								}
								break;
							}
							// The grid shows 8 columns per page, so the page is gridColumn / 8.
							// For example, gridColumn 13 is on page 1, and that page covers
							// absolute columns 8 to 15.
							int page = gridColumn >> 3;
							softKeyPressed = false;
							// The right soft key lights while pressed. A tap on it confirms and
							// leaves before any cell is hit-tested.
							if (isPressedIn(softKeyLeft, softKeyTop, keyWidth, keyHeight)) {
								softKeyPressed = true;
							} else if (isTapped(softKeyLeft, softKeyTop, keyWidth, keyHeight)) {
								playSound(3);
								keyPressed(-252);
								break;
							}
							for (int row = 0; row < 4; row++) {
								for (int column = 0; column < 8; column++) {
									byte item = inventoryGrid[row][(page << 3) + column];
									boolean hidden;
									// Outside layout 0, items 43 through 51 are hidden and cannot
									// be picked. An item of -1 marks an empty cell.
									if (layout != 0) {
										hidden = item >= 43 && item < 52;
									} else {
										hidden = false;
									}
									if (item != -1 && !hidden) {
										// Cells are 36 px wide on a 38 px pitch starting at x 8.
										// Rows are cellHeight + 2 apart. With the default gridTop
										// 25 and gridMargin 30, the first row starts at y 146.
										int cellX = 8 + column * 38;
										int cellY = gridTop + gridMargin + row * (cellHeight + 2) + 91;
										if (isPressedIn(cellX, cellY, 36, cellHeight)) {
											if (isTapped(cellX, cellY, 36, cellHeight)) {
												playSound(14);
											}
											redraw = true;
											repaintFrames = 2;
											if (gridColumn != column || gridRow != row) {
												gridColumn = column + (page << 3);
												gridRow = row;
												// In two-player mode the item always goes to slot 0
												// and the turn passes to slot 1. If both slots share
												// an owner, activeSlot stays 0 and slot 1 re-equips
												// its current item. The break leaves only the column
												// loop, so later rows are still tested.
												if (twoPlayerMode) {
													equipItem(0, inventoryGrid[gridRow][gridColumn], currentSlot);
													equippedItems[0] = inventoryGrid[gridRow][gridColumn];
													activeSlot = 1;
													if (slotOwners[0] == slotOwners[1]) {
														activeSlot = 0;
														equipItem(1, equippedItems[1], 0);
													}
													break;
												}
												equipItem(currentSlot, inventoryGrid[gridRow][gridColumn], currentSlot);
												equippedItems[currentSlot] = inventoryGrid[gridRow][gridColumn];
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
								if (isPressedIn(optionLeft, optionY, optionWidth, menuRowHeight)) {
									needsRepaint = true;
									repaintFrames = 2;
									selection = option;
									break;
								}
								needsRepaint = false;
							}
							break;
						}
					case 106:
						// Without a popup, a tap anywhere dismisses. The click is silent in demo
						// mode or on level 1. With a popup, the button at (265, 50) is tested
						// first, so a tap on it is not also counted as a full-screen tap.
						if (!popupShown) {
							if (isTapped(0, 0, 320, 240)) {
								keyPressed(-246);
								if (!demoMode && level != 1) {
									playSound(14);
								}
							}
							break;
						}
						rightButtonDown = false;
						if (isPressedIn(265, 50, 45, 35)) {
							rightButtonDown = true;
							break;
						}
						if (isTapped(265, 50, 45, 35)) {
							playSound(14);
							keyPressed(-244);
							break;
						}
						if (isTapped(0, 0, 320, 240)) {
							keyPressed(-246);
							if (!demoMode) {
								playSound(14);
							}
						}
						break;
					case 112:
					case 115:
					case 123:
						break;
					case 113:
						if (isTapped(0, 0, 320, 240)) {
							keyPressed(-252);
						}
						break;
					case 114:
					case 126:
						{
							// Layout 1 always uses 4 lines. Otherwise half of textLineCount is
							// used. The text scrolls when it has more than 8 lines or when
							// textStyle is 4.
							int lines = layout == 1 ? 4 : textLineCount >> 1;
							boolean scrollable = lines > 8 || textStyle == 4;
							boolean paged = pageTotal > 0 && (pageCurrent > 0 || hasMorePages);
							upArrowPressed = false;
							downArrowPressed = false;
							// Unpaged text is dismissed by a full-screen tap, unless an arrow,
							// side tap or held button already claimed this frame. Menu 114
							// dismisses without a click.
							if (!paged) {
								if (scrollable && (upTapped || downTapped) || rightButtonDown || leftButtonDown || rightTapped
										|| leftTapped || tapHandled || tapConsumed || !isTapped(0, 0, 320, 240)) {
									break;
								}
								if (menuId != 114) {
									playSound(14);
								}
								keyPressed(-246);
								break;
							}
							// Arrow taps are tested before the full-screen tap, so they turn the
							// page instead of dismissing.
							if (isPressedIn(160, 191, 60, 25)) {
								downArrowPressed = true;
							} else if (isPressedIn(160, 51, 60, 25)) {
								upArrowPressed = true;
							}
							if (isTapped(160, 191, 60, 25)) {
								playSound(14);
								highlighted = false;
								keyPressed(-254);
								needsRepaint = true;
								repaintFrames = 2;
								break;
							}
							if (isTapped(160, 51, 60, 25)) {
								playSound(14);
								highlighted = false;
								keyPressed(-253);
								needsRepaint = true;
								repaintFrames = 2;
								break;
							}
							if (isTapped(0, 0, 320, 240)) {
								playSound(14);
								keyPressed(-246);
							}
							break;
						}
					case 119:
						// Holding anywhere between y 10 and 220 doubles the credits speed from 2
						// to 4.
						if (isInRect(pressX, pressY, 0, 10, 320, 210)) {
							creditsSpeed = 4;
							break;
						}
						creditsSpeed = 2;
						break;
					case 120:
						{
							int left = menuLeft;
							int width = menuRight - menuLeft;
							int height = menuRowHeight + 5;
							boolean compact = gameMode == 2 || gameMode == 6 || demoMode;
							int total = 9;
							int visible = 4;
							if (compact) {
								total = 2;
								visible = 2;
								leftToggleHighlighted = false;
								rightToggleHighlighted = false;
								if (isPressedIn(175, 50, 45, 30)) {
									leftToggleHighlighted = true;
								} else if (isPressedIn(252, 50, 45, 30)) {
									rightToggleHighlighted = true;
								}
								if (isTapped(147, 50, 45, 30)) {
									// The toggle flips soundMuted. Muting stops the music, and any
									// exception from that is ignored. The click plays in both
									// directions.
									if (soundMuted = !soundMuted) {
										try {
											stopMusic();
										} catch (Exception e) {}
									}
									playSound(3);
								} else if (isTapped(252, 50, 45, 30)) {
									if (soundMuted = !soundMuted) {
										try {
											stopMusic();
										} catch (Exception e) {}
									}
									playSound(3);
								}
							} else if (previousMenuId == 3) {
								total = 6;
							}
							if (visible < total) {
								previousSelection = selection;
								upArrowPressed = false;
								downArrowPressed = false;
								if (!rightButtonDown && !leftButtonDown) {
									needsRepaint = false;
								} else {
									needsRepaint = true;
									repaintFrames = 2;
								}
								// The up arrow's box grows upward by arrowPadding while its bottom
								// edge stays at y 60. The down arrow at y 186 grows downward by
								// the same amount.
								int arrowY = 38 - arrowPadding;
								int arrowHeight = 22 + arrowPadding;
								if (isPressedIn(138, arrowY, 44, arrowHeight)) {
									upArrowPressed = true;
									highlighted = false;
									redraw = true;
									repaintFrames = 2;
								} else if (isTapped(138, arrowY, 44, arrowHeight)) {
									if (listScroll != 0) {
										playSound(14);
										selection = --listScroll;
										highlighted = false;
										redraw = true;
										repaintFrames = 2;
									} else {
										playSound(14);
										selection = listScroll = shortList ? 2 : 5;
										highlighted = false;
										redraw = true;
										repaintFrames = 2;
									}
								} else if (isPressedIn(138, 186, 44, arrowHeight)) {
									downArrowPressed = true;
									highlighted = false;
									redraw = true;
									repaintFrames = 2;
								} else if (isTapped(138, 186, 44, arrowHeight)) {
									if (listScroll < (shortList ? 2 : 5)) {
										playSound(14);
										selection = ++listScroll;
										highlighted = false;
										redraw = true;
										repaintFrames = 2;
									} else {
										playSound(14);
										listScroll = 0;
										selection = 0;
										highlighted = false;
										redraw = true;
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
									selection = 0;
								}
								if (selection < 0) {
									selection = entryCount - 1;
								} else if (selection >= entryCount) {
									selection = 0;
								}
								updateScrollBounds(4, entryCount);
							}
							highlighted = false;
							for (int row = 0; row < visible; row++) {
								int rowY = menuTop + row * (height + 1);
								if (isPressedIn(left, rowY, width, height)) {
									highlighted = true;
									selection = row + listScroll;
									needsRepaint = true;
									repaintFrames = 2;
									break;
								}
								// A row tap confirms unless a side tap arrived in the same frame.
								if (isTapped(left, rowY, width, height) && !rightTapped && !leftTapped) {
									keyPressed(-252);
									break;
								}
							}
							break;
						}
					case 147:
						{
							previousSelection = selection;
							upArrowPressed = false;
							downArrowPressed = false;
							int arrowY = 38 - arrowPadding;
							int arrowHeight = 22 + arrowPadding;
							if (isPressedIn(138, arrowY, 44, arrowHeight) && !confirmShown) {
								upArrowPressed = true;
								highlighted = false;
								redraw = true;
								repaintFrames = 2;
							} else if (isTapped(138, arrowY, 44, arrowHeight) && !confirmShown) {
								if (listScroll != 0) {
									playSound(14);
									selection = --listScroll;
									highlighted = false;
									redraw = true;
									repaintFrames = 2;
								} else {
									playSound(14);
									listScroll = 5;
									selection = 5;
									highlighted = false;
									redraw = true;
									repaintFrames = 2;
								}
							} else if (isPressedIn(138, 186, 44, arrowHeight) && !confirmShown) {
								downArrowPressed = true;
								highlighted = false;
								redraw = true;
								repaintFrames = 2;
							} else if (isTapped(138, 186, 44, arrowHeight) && !confirmShown) {
								if (listScroll < (shortList ? 2 : 5)) {
									playSound(14);
									selection = ++listScroll;
									highlighted = false;
									redraw = true;
									repaintFrames = 2;
								} else {
									playSound(14);
									listScroll = 0;
									selection = 0;
									highlighted = false;
									redraw = true;
									repaintFrames = 2;
								}
							}
							if (listScroll < 0) {
								listScroll = entryCount - 4;
							} else if (listScroll > entryCount - 4) {
								listScroll = 0;
								selection = 0;
							}
							if (selection < 0) {
								selection = entryCount - 1;
							} else if (selection >= entryCount) {
								selection = 0;
							}
							updateScrollBounds(4, entryCount);
							highlighted = false;
							for (int row = 0; row < 4; row++) {
								int rowY = 63 + row * 34;
								if (isPressedIn(205, rowY, 90, 24)) {
									selection = row + listScroll;
									// Rows map to item ids starting at 43. An unavailable item
									// ignores both presses and taps.
									if (isItemAvailable(43 + selection)) {
										if (!confirmShown) {
											highlighted = true;
										}
										needsRepaint = true;
										repaintFrames = 2;
									}
								} else if (isTapped(205, rowY, 90, 24)) {
									if (confirmShown) {
										confirmShown = false;
										redraw = true;
									}
									selection = row + listScroll;
									if (isItemAvailable(43 + selection)) {
										playSound(3);
										// With less than 3000 gold, the confirm box is raised
										// after the key is sent. A tap at (115, 148) closes it
										// again.
										if (gold >= 3000) {
											keyPressed(-252);
										} else {
											keyPressed(-252);
											confirmShown = true;
										}
									}
								} else if (confirmShown && isPressedIn(115, 148, 90, 24)) {
									highlighted = true;
									redraw = true;
								} else if (confirmShown && isTapped(115, 148, 90, 24)) {
									playSound(3);
									confirmShown = false;
									redraw = true;
								} else {
									needsRepaint = false;
								}
							}
							break;
						}
					case 148:
						highlighted = false;
						for (int row = 0; row < 2; row++) {
							int rowY = 50 + row * 40;
							if (isPressedIn(98, rowY, 140, 25)) {
								selection = row;
								highlighted = true;
							} else if (isTapped(98, rowY, 140, 25)) {
								selection = row;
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
							previousSelection = selection;
							upArrowPressed = false;
							downArrowPressed = false;
							int arrowY = 38 - arrowPadding;
							int arrowHeight = 22 + arrowPadding;
							if (isPressedIn(138, arrowY, 44, arrowHeight)) {
								upArrowPressed = true;
								highlighted = false;
								redraw = true;
								repaintFrames = 2;
							} else if (isTapped(138, arrowY, 44, arrowHeight)) {
								if (listScroll != 0) {
									playSound(14);
									selection = --listScroll;
									highlighted = false;
									redraw = true;
									repaintFrames = 2;
								} else {
									playSound(14);
									listScroll = 5;
									selection = 5;
									highlighted = false;
									redraw = true;
									repaintFrames = 2;
								}
							} else if (isPressedIn(138, 186, 44, arrowHeight)) {
								downArrowPressed = true;
								highlighted = false;
								redraw = true;
								repaintFrames = 2;
							} else if (isTapped(138, 186, 44, arrowHeight)) {
								if (listScroll < (shortList ? 2 : 6)) {
									playSound(14);
									selection = ++listScroll;
									highlighted = false;
									redraw = true;
									repaintFrames = 2;
								} else {
									playSound(14);
									listScroll = 0;
									selection = 0;
									highlighted = false;
									redraw = true;
									repaintFrames = 2;
								}
							}
							if (listScroll < 0) {
								listScroll = entryCount - 4;
							} else if (listScroll > entryCount - 4) {
								listScroll = 0;
								selection = 0;
							}
							if (selection < 0) {
								selection = entryCount - 1;
							} else if (selection >= entryCount) {
								selection = 0;
							}
							updateScrollBounds(4, entryCount);
							for (int row = 0; row < 4; row++) {
								int rowY = 63 + row * 34;
								if (isPressedIn(20, rowY, 280, 26)) {
									selection = row + listScroll;
									highlighted = true;
									needsRepaint = true;
									repaintFrames = 2;
								} else {
									if (isTapped(20, rowY, 280, 26)) {
										if (!isMusicPlaying()) {
											playSound(14);
										}
										selection = row + listScroll;
										highlighted = true;
										needsRepaint = true;
										repaintFrames = 2;
										// A row tap applies the selection at once. The click is
										// skipped while music plays.
										applySelection(true);
										break;
									}
									needsRepaint = false;
								}
							}
							break;
						}
					default:
						{
							if (menuId == 3) {
								if (isPressedIn(0, 215, 50, 25)) {
									backHighlighted = true;
								} else if (isTapped(0, 215, 50, 25)) {
									if (isMusicPlaying()) {
										try {
											stopMusic();
										} catch (Exception e) {}
									} else {
										playSound(3);
									}
									changeState(4);
									shortList = false;
								}
							}
							boolean mainMenu = menuId == 101;
							int count = mainMenu ? mainItemCount : itemCount;
							needsRepaint = false;
							if (menuId == 129) {
								count = 2;
							}
							int itemX;
							if (menuId == 139) {
								itemX = menuX - itemWidth / 2;
							} else if (menuId != 110) {
								itemX = menuX - 10;
							} else {
								itemX = menuX;
							}
							if (menuId == 3) {
								itemX = menuX - 10;
								itemY += 12;
							}
							int width = itemWidth - 30;
							int height = itemHeight;
							// Title menu 3 without a resume entry gets one extra slot and starts
							// at index 1, so slot 0 is skipped. Menus 132 and 180 keep whatever
							// firstEntry was set before.
							if (menuId != 132 && menuId != 180) {
								if (!hasResume && menuId == 3) {
									count++;
									firstEntry = 1;
								} else {
									firstEntry = 0;
								}
							}
							int index = firstEntry;
							while (index < count) {
								if (menuId == 3) {
									// the title menu lays its entries out in two columns
									if (hasResume) {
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
								if (menuId == 132 || menuId == 114 || menuId == 116 || !isPressedIn(itemX, itemY, width, height)) {
									if (menuId != 132 && menuId != 114 && menuId != 104 && menuId != 116
											&& isTapped(itemX, itemY, width, height)) {
										if (menuId != 129) {
											selection = index + (mainMenu ? firstVisible : 0);
										}
										keyPressed(-252);
										if (menuId != 121 && (previousMenuId != 147 || menuId != 139)) {
											playSound(3);
										}
									}
									if (menuId == 137 || menuId == 131 || menuId == 129 || menuId == 146) {
										itemX -= 15;
									}
									if (menuId == 3) {
										if (hasResume) {
											itemX += index % 2 == 0 ? 155 : -155;
										} else {
											itemX += index % 2 != 0 ? 155 : -155;
										}
									}
									index++;
									continue;
								}
								selection = index + (mainMenu ? firstVisible : 0);
								highlighted = true;
								needsRepaint = true;
								repaintFrames = 2;
								// For menu 129 with extraOption 0, every selection after the first
								// is shifted up by one.
								if (menuId == 129 && extraOption == 0 && selection != 0) {
									selection++;
								}
								break;
							}
							menuPressed = false;
							break;
						}
				}
				// Side and vertical taps become press-and-release pairs. Menu 103 outside keyboard
				// mode uses its own pair of codes. Each flag is cleared so it fires once, and up
				// wins over down in the same frame.
				if (leftTapped) {
					if (menuId == 103 && !keyboardMode) {
						keyPressed(-250);
						keyReleased(-250);
					} else {
						keyPressed(-255);
						keyReleased(-255);
					}
					leftTapped = false;
				}
				if (rightTapped) {
					if (menuId == 103 && !keyboardMode) {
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
				if (!Battle.locked && (Battle.phase == 7 || Battle.phase == 5 || Battle.phase == 6)) {
					Units.actionMode = Units.defaultActionMode;
				}
				if (isPressedIn(205, 190, 115, 50)) {
					endTurnHighlighted = true;
				}
				if (Battle.phase == 11 || Battle.phase == 12 || Battle.phase == 13) {
					highlighted = false;
					if (isPressedIn(230, 2, 89, 30)) {
						highlighted = true;
						break;
					}
					// A tap on the top-right button restarts the battle. Music is stopped first,
					// and any exception from that is ignored.
					if (isTapped(230, 2, 89, 30)) {
						highlighted = true;
						Battle.reset();
						try {
							stopMusic();
						} catch (Exception e) {}
						Battle.start(2, Battle.mapData, 0, 1536);
						break;
					}
				}
				if (isInRect(releaseX, releaseY, 0, 0, 320, 240)
						&& (Battle.phase == 11 || Battle.phase == 12 || Battle.phase == 13
						|| Battle.phase == 9 && (Battle.phase != 1 || Battle.subPhase != 0))
						&& !updateLongPress() && Battle.subPhase != 1) {
					if (Battle.phase != 1) {
						keyPressed(-252);
					}
					keyReleased(-252);
					// The phase 9 click plays only after level 1, once the counter passes 63, and
					// while no music is playing.
					if (Battle.phase == 9 && level > 1 && !isMusicPlaying() && Battle.counter > 63) {
						playSound(14);
					}
					// Because && binds tighter than ||, the music check applies only to phase 13.
					// Phases 11 and 12 always play the click.
					if (Battle.phase == 11 || Battle.phase == 12 || Battle.phase == 13 && !isMusicPlaying()) {
						playSound(14);
					}
				}
				// A unit's hit box extends 45 px to each side of its foot point and 65 px above
				// it.
				hitWidth = 45;
				hitDepth = 0;
				hitHeight = 65;
				actionTriggered = false;
				// Unit slots 1 to 10 are scanned, and slot 0 never is. A press selects the unit in
				// phase 4 and focuses it otherwise.
				for (int i = 1; i < 11; i++) {
					if (Battle.currentPlayer.units[i] != null && Battle.currentPlayer.controller == -1 && Units.active != null
							|| Battle.phase == 4) {
						projectToScreen(Battle.currentPlayer.units[i].x, Battle.currentPlayer.units[i].y,
								Battle.currentPlayer.units[i].z);
						if (isInRect(pressX, pressY, screenX - viewX - hitWidth, screenY - viewY - hitHeight, 2 * hitWidth, hitHeight)) {
							if (Battle.phase == 4) {
								Battle.selectedUnit = Battle.currentPlayer.units[i];
							} else {
								Battle.currentPlayer.units[i].focus();
							}
						}
					}
				}
				unitScreenX = cursorScreenX;
				unitScreenY = cursorScreenY + 8;
				// In phase 0, a press outside the top-left soft key counts one drag frame and
				// requests a move. A press inside that corner cancels the request.
				if (Units.active != null && Battle.phase == 0 && isInRect(pressX, pressY, 0, 0, 320, 240) && !Battle.busy) {
					if (isInRect(pressX, pressY, 0, 0, keyWidth, keyHeight)) {
						dragFrames = 0;
						moveRequested = false;
					} else {
						dragFrames++;
						moveRequested = true;
					}
				}
				if (showMenuButton
						&& isInRect(touchStartX, touchStartY, menuButtonX - hitWidth, menuButtonY - (hitWidth >> 1), hitWidth << 1, hitWidth)
						&& !dragging && Battle.phase != 6 && Battle.phase != 7 && Battle.phase != 5 && dragFrames <= 1) {
					dragFrames = 0;
					keyPressed(-245);
					moveRequested = false;
				}
				// A move request is dropped while busy, in demo mode, for a controller -1 player,
				// during a long press, or when the target tile is the unit's own tile outside
				// phase 0.
				if (Units.active != null && Battle.phase != 0 && targetTileX == Units.active.x && targetTileY == Units.active.y
						|| Battle.busy || demoMode || Battle.currentPlayer.controller == -1 || updateLongPress()) {
					moveRequested = false;
				}
				// In these phases the aim point follows the focus 15 px below it, instead of the
				// cursor 8 px below.
				if (Battle.phase == 5 || Battle.phase == 4 || Battle.phase == 7 && Battle.subPhase > 5 || Battle.phase == 6) {
					projectToScreen(focusX, focusY, 0);
					cursorScreenX = screenX - viewX;
					cursorScreenY = screenY - viewY;
					unitScreenX = cursorScreenX;
					unitScreenY = cursorScreenY + 15;
				}
				if (dragFrames < 2 && isInRect(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)) {
					dragFrames = 0;
					moveRequested = false;
				}
				// Actions open only after the relevant unit has finished moving; the target is
				// checked before the active unit. The trigger is either a drag on that unit or a
				// press on one of the three bottom-right buttons.
				if ((Units.target != null || Units.active != null)
						&& (Units.target != null ? Units.target.motion.remaining == 0 : Units.active.motion.remaining == 0)
						&& (isInRect(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight) && dragging
						|| isInRect(pressX, pressY, 287, 191, 327, 48)
						|| isInRect(pressX, pressY, 247, 191, 287, 48) || isInRect(pressX, pressY, 207, 191, 247, 48))
						&& Battle.currentPlayer != null) {
					if (Battle.phase != 5 && Battle.phase != 6) {
						// In phase 7, the press toggles subPhase between 6 and 9, opening or
						// closing the action menu.
						if (Battle.phase == 7) {
							if (!isInRect(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)
									|| !dragging || dragFrames > 1) {
								if (Battle.canToggleMenu()) {
									if (Battle.subPhase == 6) {
										Battle.setSubPhase(9);
										keyPressed(-251);
										actionMenuOpen = true;
									} else if (Battle.subPhase == 9) {
										keyPressed(-245);
										Battle.setSubPhase(6);
										actionMenuOpen = false;
									}
								}
							} else {
								dragFrames = 0;
								keyPressed(-245);
								moveRequested = false;
								actionTriggered = true;
							}
						} else if (attackMode && !isBusy()) {
							if (dragFrames <= 1) {
								dragFrames = 0;
								if (!isInRect(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)
										|| !dragging || !demoMode) {
									keyPressed(-251);
								}
								moveRequested = false;
								actionTriggered = true;
							}
						} else if (isInteractionReady() && Battle.phase != 7 && Battle.phase != 5 && Battle.phase != 6) {
							if (dragFrames <= 1) {
								dragFrames = 0;
								keyPressed(-251);
								moveRequested = false;
								actionTriggered = true;
							}
						} else if (Battle.currentPlayer.controller == 1) {
							dragFrames = 0;
							if (Units.target == null && Units.active != null) {
								keyPressed(-251);
							} else {
								keyPressed(-245);
							}
							moveRequested = false;
							actionTriggered = true;
						}
					} else if (isInRect(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)
							&& dragging && dragFrames <= 1) {
						dragFrames = 0;
						keyPressed(-245);
						moveRequested = false;
						actionTriggered = true;
					}
				}
				if (Units.target != null && Units.target.motion.remaining == 0
						&& isInRect(releaseX, releaseY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)
						&& !dragging && dragFrames <= 1) {
					dragFrames = 0;
					keyPressed(-252);
					keyReleased(-252);
					moveRequested = false;
				}
				if (Battle.phase == 4) {
					if (isInRect(touchStartX, touchStartY, selectedScreenX - hitWidth, selectedScreenY - hitHeight, 2 * hitWidth, hitHeight)
							&& !dragging || isInRect(pressX, pressY, 207, 191, 113, 48)) {
						if (Units.active != null && Units.active.actionPoints == 0) {
							keyPressed(-251);
						} else {
							keyPressed(-252);
						}
						moveRequested = false;
					}
				} else {
					if ((controlScheme == 1 || Battle.phase != 0) && !softKeyPressed) {
						// At step 0 of phase 2, a tap requests a skip and returns at once. In
						// two-player mode it also sets skipDelay to 75.
						if (Battle.phase == 2 && Battle.step == 0 && isTapped(0, 0, 320, 240)) {
							advanceHeld = false;
							skipRequested = true;
							if (twoPlayerMode) {
								skipDelay = 75;
							}
							keyPressed(-252);
							return;
						}
						// At step 0 of phase 1, holding resends the key on every frame. Only the
						// first frame of a hold clicks.
						if (Battle.phase == 1 && Battle.step == 0 && isPressedIn(0, 0, 320, 240)) {
							if (!advanceHeld) {
								playSound(14);
							}
							keyPressed(-252);
							advanceHeld = true;
							break;
						}
					}
					if (Units.target != null
							&& isInRect(pressX, pressY, selectedScreenX - hitWidth, selectedScreenY - hitHeight, 2 * hitWidth, hitHeight)
							&& !dragging) {
						// In phases 1 and 2, a confirm starts a 6-call cooldown during which
						// further confirms are not sent.
						if (tapCooldown <= 0) {
							keyPressed(-252);
						}
						if (Battle.phase == 2 || Battle.phase == 1) {
							tapCooldown = 6;
						}
						moveRequested = false;
					}
				}
				// Targeting runs only in phase 0 and in phases from 9 up.
				if (Battle.phase != 3 && Battle.phase != 1 && Battle.phase != 2 && Battle.phase != 5 && Battle.phase != 4
						&& Battle.phase != 8 && Battle.phase != 6 && Battle.phase != 7) {
					if (Units.target != null || Units.hovered != null) {
						if (Units.target != null) {
							projectToScreen(Units.target.x, Units.target.y, Units.target.z);
							targetScreenX = screenX - viewX;
							targetScreenY = screenY - viewY;
						} else if (Units.hovered != null) {
							projectToScreen(Units.hovered.x, Units.hovered.y, Units.hovered.z);
							targetScreenX = screenX - viewX;
							targetScreenY = screenY - viewY;
						}
					}
					if ((Units.target != null || Units.hovered != null)
							&& (isInRect(releaseX, releaseY, targetScreenX - hitWidth, targetScreenY - hitHeight, 2 * hitWidth, hitHeight)
							|| isInRect(pressX, pressY, 207, 191, 113, 48)) && !dragging
							&& !Battle.animating && (dragFrames <= 1 || Units.target == null && Units.hovered != null)) {
						dragFrames = 0;
						// In attack mode or for a controller 1 player, no key is sent, but the
						// target still counts as confirmed.
						if (!attackMode && Battle.currentPlayer.controller != 1) {
							keyPressed(-252);
							keyReleased(-252);
						}
						targetConfirmed = true;
						moveRequested = false;
						actionTriggered = true;
					}
					// Health is compared after dropping its low 8 bits. For example, 10240 >> 8
					// gives 40, which does not pass the test.
					if (targetConfirmed && isInRect(pressX, pressY, 207, 191, 113, 48) && Units.active != null
							&& Units.active.health >> 8 < 40) {
						Units.active.state = 5;
						Units.active.updateState();
					}
					if (targetConfirmed
							&& isInRect(pressX, pressY, targetScreenX - hitWidth, targetScreenY - hitHeight, 2 * hitWidth, hitHeight)
							&& (Units.target != null || Units.hovered != null) && Battle.currentPlayer.controller == -1) {
						keyPressed(-251);
						moveRequested = false;
					}
				}
				// Sprite screen positions are refreshed before the sprite hit tests use them.
				Sprites.leftSprite.updateScreenPosition(viewX, viewY);
				Sprites.rightSprite.updateScreenPosition(viewX, viewY);
				if ((isInRect(pressX, pressY, Sprites.leftSprite.x - viewX, Sprites.leftSprite.y - viewY - 135, 200, 190)
						|| isInRect(pressX, pressY, Sprites.rightSprite.x - viewX - 200, Sprites.rightSprite.y - viewY - 134, 200, 174))
						&& Battle.currentPlayer != null && attackMode && Battle.phase != 8) {
					keyPressed(-251);
					moveRequested = false;
				}
				// The ternary binds last. When mirrored outside level 99, only the area left of
				// the right sprite counts. Otherwise either of the two 75x87 areas does.
				if (Battle.phase == 8) {
					if (level != 99 && Battle.mirrored
							? isInRect(pressX, pressY, Sprites.rightSprite.x - viewX - 150, Sprites.rightSprite.y - viewY, 75, 87)
							: isInRect(pressX, pressY, Sprites.leftSprite.x - viewX + 75, Sprites.leftSprite.y - viewY - 43, 75, 87)
							|| isInRect(pressX, pressY, Sprites.rightSprite.x - viewX - 75, Sprites.rightSprite.y - viewY - 87, 75, 87)) {
						keyPressed(-244);
					}
					if (isInRect(pressX, pressY, Sprites.leftSprite.x - viewX, Sprites.leftSprite.y - viewY - 43, 75, 87)
							|| isInRect(pressX, pressY, Sprites.rightSprite.x - viewX - 75, Sprites.rightSprite.y - viewY - 87, 75, 87)) {
						keyPressed(-255);
					}
				}
				// States 5 and 6 always load their text. The other states do so only when hints
				// are shown.
				if (Units.active != null) {
					switch (Units.active.state) {
						case 2:
							if (Units.actionMode < 3) {
								if (Units.active.showHints) {
									loadText(519);
								}
							} else if (Units.active.showHints) {
								loadText(523);
							}
							moveRequested = false;
							break;
						case 3:
							if (Units.active.showHints) {
								loadText(520);
								if (Battle.phase == 8) {
									loadText(521);
								}
								moveRequested = false;
							}
							break;
						case 4:
							if (Units.active.showHints) {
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
				if (Battle.subPhase != 10 && Battle.subPhase != 9 && (Battle.phase == 5 || Battle.phase == 7 || Battle.phase == 6)) {
					// Zones are tested in order and the first match wins. Each zone is measured
					// from the edges of the unit's hit box.
					if (dragX > 0 && dragY > 0) {
						pressX = dragX;
						pressY = dragY;
					}
					// the screen around the unit is split into eight direction zones
					if (isInRect(pressX, pressY, 0, 0, unitScreenX - hitWidth, unitScreenY - hitHeight)) {
						keyPressed(-250);
					} else if (isInRect(pressX, pressY, unitScreenX + hitWidth, unitScreenY, 320 - unitScreenX - hitWidth, 240 - hitHeight)) {
						keyPressed(-247);
					} else if (isInRect(pressX, pressY, 0, unitScreenY - hitHeight, unitScreenX - hitWidth, hitHeight)) {
						keyPressed(-255);
					} else if (isInRect(pressX, pressY, unitScreenX + hitWidth, unitScreenY - hitHeight, 320 - unitScreenX - hitWidth, hitHeight)) {
						keyPressed(-244);
					} else if (isInRect(pressX, pressY, 0, unitScreenY, unitScreenX - hitWidth, 240 - unitScreenY)) {
						keyPressed(-248);
					} else if (isInRect(pressX, pressY, unitScreenX - hitWidth, unitScreenY, 2 * hitWidth, 240 - hitHeight)) {
						keyPressed(-254);
					} else if (isInRect(pressX, pressY, unitScreenX - hitWidth, 0, 2 * hitWidth, unitScreenY - hitHeight)) {
						keyPressed(-253);
					} else if (isInRect(pressX, pressY, unitScreenX + hitWidth, 0, 320 - unitScreenX - hitWidth, unitScreenY - hitHeight)) {
						keyPressed(-249);
					}
				}
				if (Units.active != null && isMoveAllowed()
						&& !isInRect(pressX, pressY, unitScreenX - hitWidth, unitScreenY - hitHeight, 2 * hitWidth, hitHeight)
						&& Battle.phase != 3 && Battle.phase != 1 && Battle.phase != 2 && Battle.phase != 5 && Battle.phase != 4
						&& Battle.phase != 8 && Battle.phase != 6 && Battle.phase != 7) {
					// A quick move needs a press shorter than 400, no drag point, and a unit that
					// has reached the end of its path.
					if (pressDuration < 400L && dragX < 0 && Units.active.pathIndex == Units.active.pathLength) {
						quickMove = true;
					} else {
						quickMove = false;
					}
				}
				// A drag coordinate of -1000 is treated as absent, and the press point is used
				// instead. Both points are turned into world coordinates by adding the view offset
				// before the tile lookup.
				if (gameState == 4 && Units.active != null && dragX != -1000) {
					screenToTile(viewX + dragX, viewY + dragY);
					targetTileX = tileX;
					targetTileY = tileY;
					targetWorldX = dragX + viewX;
					targetWorldY = dragY + viewY;
				} else if (gameState == 4 && Units.active != null && pressX != -1000) {
					screenToTile(viewX + pressX, viewY + pressY);
					targetTileX = tileX;
					targetTileY = tileY;
					targetWorldX = pressX + viewX;
					targetWorldY = pressY + viewY;
				}
				if (Units.active != null && !Units.active.moving && (Units.target == Units.active || Units.hovered != Units.active)) {
					if (Units.target != null && Units.target.motion.remaining != 0 && Battle.phase == 0) {
						// On level 99, the unit waits until turnStartTime has passed and the
						// cursor is still.
						if (level == 99 && (currentTime <= Battle.turnStartTime || Sprites.cursor.dx != 0 || Sprites.cursor.dy != 0)) {
							break;
						}
						Units.active.moveTo(Sprites.cursor.x + Sprites.cursor.dx, Sprites.cursor.y + Sprites.cursor.dy, quickMove);
						break;
					}
					if (moveRequested && !updateLongPress()) {
						Units.active.moveTo(targetTileX, targetTileY, quickMove);
						break;
					}
					if (Units.target == null && Battle.phase == 0
							&& (level != 99 || currentTime > Battle.turnStartTime && Sprites.cursor.dx == 0 && Sprites.cursor.dy == 0)) {
						Units.active.moveTo(Sprites.cursor.x, Sprites.cursor.y, quickMove);
					}
					break;
				}
				if (Units.target == null || Units.active == null || Units.target == Units.active || Units.hovered != Units.active) {
					if (Units.target != null || Units.active == null || Battle.phase == 3 || Battle.phase == 1 || Battle.phase == 2
							|| Battle.phase == 5 || Battle.phase == 4 || Battle.phase == 8 || Battle.phase == 6 || Battle.phase == 7
							|| Sprites.cursor.dx == 0 && Sprites.cursor.dy == 0 && Sprites.cursor.dy == 0) {
						break;
					}
				}
				Units.active.moveTo(Sprites.cursor.x, Sprites.cursor.y, quickMove);
				break;
			case 8:
			case 10:
				// In states 8 and 10, any tap clicks and confirms.
				if (wasTapped()) {
					playSound(14);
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
			needsRepaint = true;
		} else {
			repaintFrames = 0;
		}
		// This counts calls that reach the end. Early returns are not counted.
		frameCount++;
	}
}
