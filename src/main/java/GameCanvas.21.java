import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Draws every screen from static state, picking the layout by module.
 */
public final class GameCanvas 
	extends Canvas
	implements Runnable, PlayerListener
{
	public static MIDlet midlet;
	public static GameCanvas instance;
	public static long lastTickTime;
	public static Painter painter;
	public static boolean paused;
	public static boolean busy;
	public static boolean musicOn = true;
	public static boolean soundOn;
	public static int[] glyphWidths = new int[8];
	public static boolean running = true;
	public static int frameDelay = 10;
	public static boolean loading;
	public static boolean ended = false;
	public static int[] bounds = new int[5];
	public static int[] upgradeLevels = new int[3];
	public static int[] timers = new int[3];
	/**
	 * Each entry is 65536 times the previous one multiplied by 1, 2, 3 up to 8. The last product
	 * exceeds the int range and has wrapped to a negative value.
	 */
	public static int[] levelThresholds = {65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};
	public static String[] labels;
	public static byte[] blob;
	public static String[] stringTable;
	public static String[][] menuItems;
	public static int[] hitCounts;
	public static int currentIndex;
	public static int[] lineHeights;
	public static int[] levelCounts;
	public static int lastKey;
	public static int playerLevel;
	public static int healthValue;
	public static int[][] gangs;
	public static int[] rates = new int[6];
	public static int[][] flagTable;
	public static int[] scratch;
	public static int corpseCount;
	public static int tier;
	public static boolean[][] passableA = {GameCanvas.defaultFlags[0], GameCanvas.defaultFlags[1]};
	public static int[][] links;
	public static int choice;
	public static int gameState = -1;
	public static boolean inputBlocked = false;
	public static boolean dialogOpen = false;
	public static int elapsed;
	public static int[] levels;
	public static int levelIndex;
	public static String message;
	public static Vector lines;
	public static int lineCount;
	public static int firstLine;
	public static int endLine;
	public static int linesPerPage;
	public static boolean editing;
	public static boolean caseToggle;
	public static StringBuffer inputBuffer;
	public static int inputCursor;
	public static char currentChar;
	public static int infoWidth;
	public static int infoHeight;
	public static int infoGap;
	public static RenderState[] effects;
	public static short mapOriginX;
	public static short lastCheckpoint;
	public static short tileShift;
	public static short tileWidth;
	public static short tileHeight;
	public static short gridWidth;
	public static short gridHeight;
	public static short[] cellValues;
	public static short animFrames;
	public static short overlayRow;
	public static short hitboxCount;
	public static short hotspotCount;
	public static short overlayW;
	public static short overlayH;
	public static short[] collisionMap;
	public static int frameCount;
	public static short[] frameTable;
	public static short mapCols;
	public static short mapHeight2;
	public static byte[] tileTypes;
	public static Gangster[] sprites;
	public static int[] drawOrder;
	public static Gangster player;
	public static int activeMode;
	public static boolean ready;
	public static Object[] currentMessage;
	public static Vector currentMessageArgs;
	public static int dialogTop;
	public static int dialogPage;
	public static Vector messages = new Vector();
	public static int msgTimer;
	public static boolean inMenu;
	public static boolean pendingPress;
	public static int hudX;
	public static int hudY;
	public static boolean redrawAll = true;
	public static int animTick;
	public static int bonusValue;
	public static boolean inputLocked2;
	public static int barHeight;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	/**
	 * Centre of the 240 by 320 screen, where the camera point is drawn.
	 */
	public static int centerX = 120;
	public static int centerY = 160;
	public static int[][] spriteGrid;
	public static int[][] enemyTable;
	public static boolean timerArmed;
	public static long deadline;
	public static int lastTick;
	public static long endingDeadline;
	public static int[][] beams = new int[128][5];
	public static boolean hintShown = false;
	public static int barFill = 0;
	public static boolean dirtyScreen;
	public static Vector itemsLeft;
	public static Vector itemsRight;
	public static int frameTime;
	public static int animTick2;
	public static String bodyText = "";
	public static boolean awaitingAction = false;
	public static boolean isWaitingInput;
	public static boolean actionPending = false;
	public static boolean demoEnabled = false;

	public final void paint(Graphics graphics) 
	{
		// Every screen is laid out for a fixed 240 by 320 area.
		graphics.setClip(0, 0, 240, 320);
		
		if (null != painter)
		{
			// The painter holds this Graphics only during the paint; it is set back to null at the
			// end.
			painter.graphics = graphics;
			Painter painter_on = painter;
			
			// The play screen skips this black fill.
			if (gameState != 9)
			{
				painter_on.setColor(0);
				painter_on.fillRect(0, 0, 240, 320);
			}
			
			switch (gameState)
			{
				/* Loading */
				case 0:
				case 1:
				{
					painter_on.setColor(0);
					painter_on.fillRect(0, 0, 240, 320);
					drawText(painter_on, stringTable[2], 0, 120, 160, 3);
					
					/* Progress bar */
					int barY = 160 + lineHeights[0];
					painter_on.setColor(16777215);
					painter_on.drawRect(60, barY, 119, 6);
					// frameTime runs from 0 to 1000. Example: 500 fills 58 of the 116 pixels.
					painter_on.fillRect(62, barY + 2, 116 * frameTime / 1000, 3);
					break;
				}
				
				/* Plain menu list */
				case 2:
				{
					if (null != menuItems && null != menuItems[0])
					{
						int clipX = painter_on.graphics.getClipX();
						int clipY = painter_on.graphics.getClipY();
						int clipWidth = painter_on.graphics.getClipWidth();
						int clipHeight = painter_on.graphics.getClipHeight();
						painter_on.setColor(0);
						painter_on.fillRect(clipX, clipY, clipWidth, clipHeight);
						
						int rowHeight = lineHeights[0] + 4;
						// Centres the list vertically in the clip. Example: 3 rows of 14 in a
						// height of 320 start at 139.
						int top = clipHeight / 2 - menuItems.length * rowHeight / 2;
						for (int i = 0; i < menuItems.length; i++)
						{
							/* Highlight the selected entry */
							if (i == currentIndex)
							{
								painter_on.setColor(16777215);
								painter_on.fillRect(clipX + (clipWidth - 80) / 2, clipY + top + i * rowHeight, 80, rowHeight);
							}
							lastKey = hitCounts[i];
							drawText(painter_on, menuItems[i][1], 0, clipX + clipWidth / 2, clipY + top + i * rowHeight + rowHeight / 2, 3);
						}
					}
					break;
				}
				
				/* Intro */
				case 3:
				{
					// Each intro image lasts 3000 of elapsed. From 9000 on, the first paint
					// after that switches to the main menu.
					switch (elapsed / 3000)
					{
						case 0:
							painter_on.setColor(0);
							painter_on.fillRect(0, 0, 240, 320);
							drawFrame(painter_on, 1372, 120, 160);
							break;
						
						case 1:
							painter_on.setColor(0);
							painter_on.fillRect(0, 0, 240, 320);
							drawFrame(painter_on, 1373, 120, 160);
							break;
						
						case 2:
							painter_on.setColor(0);
							painter_on.fillRect(0, 0, 240, 320);
							drawFrame(painter_on, 1374, 120, 160);
							break;
						
						default:
							changeScreen(4, false);
							break;
					}
					break;
				}
				
				/* Main menu */
				case 4:
				{
					drawMenuFrame(painter_on);
					drawMenu(painter_on, 25, 36, 190, 273);
					drawSoftkeys(painter_on, stringTable[15], null, false);
					break;
				}
				
				/* Message */
				case 5:
				{
					drawMenuFrame(painter_on);
					drawTextLines(painter_on, 26, message == null ? 81 : 100);
					
					/* Lines are more than one screen? */
					if (endLine - firstLine != lineCount)
					{
						int scroll_x = 229;
						int scroll_y = 100;
						int scroll_w = 4;
						int scroll_h = 160;
						
						painter_on.setColor(blendColor(0, 16777215, 0, 255, 128));
						painter_on.fillRect(scroll_x, scroll_y, scroll_w, scroll_h);
						
						// Page of the first visible line, and a page count rounded up. Example: 25
						// lines at 10 per page gives 3 pages. firstLine 10 is page 1, with the
						// thumb at y 153 and 53 high.
						int page = firstLine / linesPerPage;
						int pages = (lineCount - 1) / linesPerPage + 1;
						painter_on.setColor(16777215);
						painter_on.fillRect(scroll_x, scroll_y + page * scroll_h / pages, scroll_w, scroll_h / pages);
					}
					drawSoftkeys(painter_on, null, stringTable[10], false);
					break;
				}
				
				/* Sub menu */
				case 6:
				{
					drawMenuFrame(painter_on);
					drawMenu(painter_on, 25, 36, 190, 273);
					drawSoftkeys(painter_on, stringTable[59 == levels[levelIndex] ? 15 : 24], stringTable[10], false);
					break;
				}
				
				/* Option toggle or text input */
				case 7:
				{
					drawMenuFrame(painter_on);
					drawText(painter_on, stringTable[46], 4, 120, 87, 3);
					
					if (editing)
					{
						painter_on.setColor(12563456);
						painter_on.fillRect(60, 99, 121, 11);
						// The arrows sit just outside the 121-pixel bar, right of x 181 and left
						// of x 60.
						drawFrame(painter_on, 999, 181 + getOpWidth(999), 104);
						drawFrame(painter_on, 1001, 60 - getOpWidth(1001), 104);
						drawText(painter_on, stringTable[caseToggle ? 448 : 449], 1, 120, 104, 3);
						drawFrame(painter_on, caseToggle ? 1284 : 1285, 120, 196);
					}
					else
					{
						painter_on.setColor(12563456);
						painter_on.fillRect(60, 212, 121, 11);
						drawText(painter_on, stringTable[47], 1, 120, 217, 3);
						
						/* Box for the text input */
						painter_on.setColor(4866895);
						painter_on.fillRect(28, 225, 185, 15);
						painter_on.setColor(0);
						painter_on.drawRect(28, 225, 185, 15);
						
						String text = inputBuffer.toString();
						int text_w = measureText(2, text);
						int font = 2;
						String cursor = "";
						
						/* Pending character, blinking cursor or full input */
						if ('\0' != currentChar)
						{
							cursor = String.valueOf(currentChar);
						}
						else if (inputBuffer.length() < inputCursor)
						{
							if (lastTickTime % 1000L < 500L)
							{
								cursor = "_";
							}
						}
						else
						{
							font = 1;
						}
						drawText(painter_on, text, font, 120, 232, 3);
						// The cursor is placed at the right edge of the centred text.
						drawText(painter_on, cursor, font, 120 + text_w / 2, 232, 6);
					}
					
					drawTextLines(painter_on, wrapText(editing ? stringTable[57] : stringTable[58], 1, 178), 1, 124, 278, 3);
					// The left label is hidden while the input is not valid.
					drawSoftkeys(painter_on, isInputEmpty() ? null : stringTable[5], stringTable[10], false);
					break;
				}
				
				/* Text page */
				case 8:
				{
					// Background 68 is plain black, 91 is the menu background, and any other value
					// uses the login screen.
					if (infoWidth == 68)
					{
						painter_on.setColor(0);
						painter_on.fillRect(0, 0, 240, 320);
					}
					else if (infoWidth == 91)
					{
						drawFrame(painter_on);
					}
					else
					{
						drawMenuFrame(painter_on);
					}
					
					int lineHeight = lineHeights[1];
					// Without a title the block moves up 4 pixels. Lines start half the total
					// height above centreY.
					int centerY = 190 - (message == null ? 4 : 0);
					for (int i = firstLine; i < endLine; i++)
					{
						drawText(painter_on, (String) lines.elementAt(i), 1, 120, centerY - lineCount * lineHeight / 2 + (i - firstLine) * lineHeight, 17);
					}
					drawSoftkeys(painter_on, infoHeight != -1 ? getText(infoHeight) : null, infoGap != -1 ? getText(infoGap) : null, false);
					break;
				}
				
				/* Play the game */
				case 9:
				{
					if (!inMenu)
					{
						if (ready)
						{
							_draw(painter_on);
						}
						else
						{
							/* Move around the map */
							painter_on.translate(centerX - cameraOffsetX - painter_on.graphics.getTranslateX(), 
									centerY - cameraOffsetY - painter_on.graphics.getTranslateY());
							
							drawTileGrid(painter_on, mapOriginX, lastCheckpoint, tileWidth, tileHeight, gridWidth, gridHeight, cellValues);
							
							/* Visible range of map cells, each cell being three tiles */
							int startCol = Math.max(0, (painter_on.graphics.getClipX() >> tileShift) / 3);
							// Starts at row 1, not 0, because every cell checked below reads the
							// cell one row up at cell - mapCols; a row-0 start would index before
							// the array.
							int startRow = Math.max(1, (painter_on.graphics.getClipY() >> tileShift) / 3);
							// Capped at mapCols - 1 because each cell also reads its right
							// neighbour at cell + 1.
							int endCol = Math.min(mapCols - 1, startCol + ((painter_on.graphics.getClipWidth() + (tileWidth - 1)) >> tileShift) / 3 + 1);
							int endRow = Math.min(mapHeight2, startRow + ((painter_on.graphics.getClipHeight() + (tileHeight - 1)) >> tileShift) / 3 + 1);
							int halfWidth = tileWidth >> 1;
							int halfHeight = tileHeight >> 1;
							
							/* Edges drawn next to cells of type 4 */
							for (int row = startRow; row < endRow; row++)
							{
								int cell = row * mapCols + startCol;
								int cellX = halfWidth + tileWidth * startCol;
								int cellY = halfHeight + tileHeight * row;
								int col = startCol;
								while (col < endCol)
								{
									// The edge frame is chosen from three neighbours of a cell
									// that is not type 4: above, above-right and right. Which of
									// 1356 to 1361 is drawn depends on which of them are type 4.
									if (4 != tileTypes[cell])
									{
										if (4 == tileTypes[cell - mapCols])
										{
											if (4 == tileTypes[cell - mapCols + 1])
											{
												if (4 == tileTypes[cell + 1])
												{
													drawFrame(painter_on, 1361, cellX, cellY);
												}
												else
												{
													drawFrame(painter_on, 1359, cellX, cellY);
												}
											}
											else
											{
												drawFrame(painter_on, 1360, cellX, cellY);
											}
										}
										else if (4 == tileTypes[cell + 1])
										{
											if (4 == tileTypes[cell - mapCols + 1])
											{
												drawFrame(painter_on, 1357, cellX, cellY);
											}
											else
											{
												drawFrame(painter_on, 1356, cellX, cellY);
											}
										}
										else if (4 == tileTypes[cell - mapCols + 1])
										{
											drawFrame(painter_on, 1358, cellX, cellY);
										}
									}
									col++;
									cell++;
									cellX += tileWidth;
								}
							}
							
							/* Trails: color, x1, y1, x2, y2 drawn three pixels thick */
							for (int i = 0; i < beams.length; i++)
							{
								int[] trail = beams[i];
								painter_on.setColor(trail[0]);
								painter_on.drawLine(trail[1], trail[2], trail[3], trail[4]);
								painter_on.drawLine(trail[1] + 1, trail[2], trail[3] + 1, trail[4]);
								painter_on.drawLine(trail[1], trail[2] + 1, trail[3], trail[4] + 1);
							}
							
							/* Shadows */
							int count = sprites.length;
							// Shadows come before any actor, so actors cover them. Only actors
							// with flag bit 0 clear and type 1 to 7 get one, and type 2 gets an
							// extra frame.
							for (int i = 0; i < count - 1; i++)
							{
								Gangster actor = sprites[drawOrder[i]];
								if (0 == (actor.flags & 1))
								{
									boolean hasShadow;
									if (null != actor)
									{
										switch (actor.kind)
										{
											case 1:
											case 2:
											case 3:
											case 4:
											case 5:
											case 6:
											case 7:
												hasShadow = true;
												break;
											default:
												hasShadow = false;
												break;
										}
									}
									else
									{
										hasShadow = false;
									}
									
									if (hasShadow)
									{
										drawFrame(painter_on, 1362, actor.posX, actor.posY);
										if (2 == actor.kind)
										{
											drawFrame(painter_on, 1104, actor.posX, actor.posY);
										}
									}
								}
							}
							
							/* Sort the actors by depth */
							boolean swapped;
							// Bubble sort of the indices in drawOrder; the actors array itself
							// never moves. drawOrder is static and sorted in place, so each frame
							// starts from the previous order and usually needs few passes.
							do
							{
								swapped = false;
								for (int i = 0; i < count - 1; i++)
								{
									if (sprites[drawOrder[i]].sortY > sprites[drawOrder[i + 1]].sortY)
									{
										int swap = drawOrder[i];
										drawOrder[i] = drawOrder[i + 1];
										drawOrder[i + 1] = swap;
										swapped = true;
									}
								}
							}
							while (swapped);
							
							/* Decorations (frame, x, y) interleaved with the actors by depth */
							int next = 0;
							int index = 0;
							int end = frameCount * 3;
							// Reads drawOrder[0], so there must be at least one actor.
							int depth = sprites[drawOrder[0]].sortY;
							while (index < end)
							{
								// A frame of -1 marks an empty decoration slot; it skips all three
								// values.
								if (-1 == frameTable[index])
								{
									index += 3;
									continue;
								}
								if (next < count)
								{
									short decorationDepth = frameTable[index + 2];
									// The loop update reads actors[drawOrder[next]], so the break
									// on next >= count must come first or that read would go past
									// the array.
									for (; depth < decorationDepth; depth = sprites[drawOrder[next]].sortY)
									{
										sprites[drawOrder[next++]].draw(painter_on);
										if (next >= count)
										{
											break;
										}
									}
								}
								drawFrame(painter_on, frameTable[index++], frameTable[index++], frameTable[index++]);
							}
							while (next < count)
							{
								sprites[drawOrder[next++]].draw(painter_on);
							}
							
							// Always walks exactly 64 slots, so effects must hold at least 64
							// entries.
							for (int i = 0; i < 64; i++)
							{
								RenderState effect = effects[i];
								if (null != effect.track)
								{
									effect.track.render(effect, painter_on, 2);
								}
							}
							
							drawTileGrid(painter_on, animFrames, overlayRow, hitboxCount, hotspotCount, overlayW, overlayH, collisionMap);
							
							/* Target marker */
							if (null != player.targetUnit)
							{
								drawFrame(painter_on, 1118, player.targetUnit.posX, player.targetUnit.posY - 10);
							}
							
							/* Remove translation effect */
							painter_on.translate(-painter_on.graphics.getTranslateX(), -painter_on.graphics.getTranslateY());
							
							if (timerArmed)
							{
								drawRain(painter_on, lastTick, enemyTable, -1, 3, 262144, 131072, 1966080);
								drawRain(painter_on, lastTick, spriteGrid, -1, 3, 458752, 196608, 3276800);
								
								/* Lightning flashes */
								if (lastTickTime >= endingDeadline && !dirtyScreen)
								{
									if (randomInt(100) < 13)
									{
										painter_on.setColor(-1);
										painter_on.fillRect(0, 0, 240, 320);
									}
									// Once the window ends, the next strike is picked at random
									// within 15 s while still within 15 s of deadline. Otherwise
									// it waits until deadline + 30000.
									long flashEnd = endingDeadline + 2000L;
									if (lastTickTime > flashEnd)
									{
										if (flashEnd - deadline < 15000L)
										{
											endingDeadline = flashEnd + randomInt(15000);
										}
										else
										{
											endingDeadline = deadline + 30000L;
										}
									}
								}
							}
							
							hud:
							{
								if (!inputLocked2)
								{
									_draw(painter_on);
									if (tier != 5)
									{
										Gangster game_player = getPlayerTarget();
										// Offsets the radar map so the player's position lands on
										// the circle centre.
										hudX = 43 - toRadar(game_player.upgradeLevels[0]);
										hudY = 275 - toRadar(game_player.upgradeLevels[1]);
										
										if (redrawAll)
										{
											/* Radar map clipped to a circle of radius 27, in strips of 3 pixels */
											int radarFrame = 1217 + tier;
											for (int dy = 0; dy <= 27; dy += 3)
											{
												// 729 is 27 squared. dx steps down by 3 until dx²
												// fits under 729 - dy². Example: dy 15 gives limit
												// 504. 27² and 24² are too big, so dx is 21 and the
												// strip spans 42 pixels from x 23. At dy 27 the
												// limit is 0, dx stops at 0 and the strip is empty.
												int limit = 729 - dy * dy;
												int dx;
												for (dx = 27; dx >= 0 && dx * dx > limit; dx -= 3) {}
												// The upper and lower strips mirror each other
												// around the radar centre at 43, 275.
												painter_on.setClip(43 - dx + 1, 275 - dy - 2, dx << 1, 3);
												drawFrame(painter_on, radarFrame, hudX, hudY);
												painter_on.setClip(43 - dx + 1, dy + 275 - 2, dx << 1, 3);
												drawFrame(painter_on, radarFrame, hudX, hudY);
											}
											// Restores the full-screen clip that the strips
											// narrowed.
											painter_on.setClip(0, 0, 240, 320);
											drawFrame(painter_on, 1007, 43, 275);
											
											if (0 != getGangLevel(5))
											{
												drawItemIcon(painter_on, gangs[5][1], 11, 272, 1009, gangs[5][2], getGangLevel(5));
											}
											
											int item;
											if ((item = getTileType(game_player.posX, game_player.posY)) > 0)
											{
												drawItemIcon(painter_on, gangs[item][1], 16, 300, 1010, gangs[item][2], getGangLevel(item));
											}
											drawRadarMarkers(painter_on);
										}
										
										/* Health bar */
										drawFrame(painter_on, 1071, 162, 7);
										// The clip width scales the 54-pixel bar. Example: health
										// 50 of stats[2] 100 gives 27 pixels. stats[2] must not be
										// zero.
										painter_on.setClip(163, 5, 54 * game_player.health / game_player.stats[2], 5);
										drawFrame(painter_on, 1072, 163, 7);
										painter_on.setClip(0, 0, 240, 320);
										
										drawText(painter_on, new StringBuffer().append("$").append(playerLevel).toString(), 2, 166, 14, 6);
										
										/* Weapon icon */
										drawFrame(painter_on, 1005, 224, 15);
										if (choice >= 0)
										{
											drawFrame(painter_on, 1026, 224, 15);
										}
										if (player.mode == 8)
										{
											drawFrame(painter_on, 1020, 224, 15);
										}
										else
										{
											int slot = Gangster.currentRoute;
											int weapon = links[slot][0];
											drawFrame(painter_on, flagTable[weapon][6], 224, 15);
											if (9 == activeMode)
											{
												// In game state 9 the ammo and meter are skipped;
												// only the weapon icon is shown.
												break hud;
											}
											
											/* Ammo: loaded / remaining */
											if (!isBulletWeapon(slot))
											{
												int loaded;
												// A remainder of 0 with ammo left counts as a full
												// clip. Example with a clip of 6: ammo 14 shows
												// 2/12, ammo 12 shows 6/6, and ammo 0 shows 0/0.
												// links[slot][5] must not be zero.
												if ((loaded = scratch[weapon] % links[slot][5]) == 0 && scratch[weapon] > 0)
												{
													loaded = links[slot][5];
												}
												drawText(painter_on, new StringBuffer().append("").append(loaded).append("/")
														.append(scratch[weapon] - loaded).toString(), 1, 236, 30, 10);
											}
										}
										
										if (animTick >= 0)
										{
											drawFrame(painter_on, 1119, 4, 5);
											drawProgressBar(painter_on, 1120, 1121, 43, 5, animTick, bonusValue);
										}
									}
								}
							}
							
							/* Cutscene bars */
							if (inputLocked2)
							{
								painter_on.setColor(0);
								int clipX = painter_on.graphics.getClipX();
								int clipY = painter_on.graphics.getClipY();
								painter_on.fillRect(clipX, clipY, painter_on.graphics.getClipWidth(), barHeight);
								// The bottom bar is left out when only the top bar is wanted.
								if (!isTopBarOnly())
								{
									int clipX1 = painter_on.graphics.getClipX();
									int clipY1 = painter_on.graphics.getClipY();
									int bottom = clipY1 + painter_on.graphics.getClipHeight() - barHeight;
									painter_on.fillRect(clipX1, bottom, painter_on.graphics.getClipWidth(), barHeight);
								}
							}
						}
						
						/* Dialog */
						if (null != currentMessage)
						{
							if (hasMessageTitle())
							{
								Object[] data = currentMessage;
								int scroll = dialogTop;
								int portrait = ((Integer) data[1]).intValue();
								int text_x = 46;
								int wrap_w = 180;
								if (portrait == -1)
								{
									text_x = 4;
									wrap_w = 222;
								}
								
								/* Wrapped lines are cached in the dialog data */
								Vector lines = (Vector) data[3];
								// The dialog array holds the name at [0], the portrait frame as an
								// Integer or -1 at [1], the text at [2] and the cached wrap at
								// [3]. The text is wrapped only once per dialog.
								if (null == lines)
								{
									data[3] = lines = wrapText((String) data[2], 1, wrap_w);
								}
								int size = lines.size();
								int lineHeight = lineHeights[1];
								// Lines that fit the 47-pixel text box. Example: a line height of
								// 12 gives 3 lines.
								dialogPage = 47 / lineHeight;
								
								painter_on.setColor(0);
								painter_on.fillRect(0, 240, 240, 80);
								painter_on.setColor(4604746);
								painter_on.fillRect(0, 250, 240, 11);
								painter_on.setColor(5125985);
								painter_on.fillRect(3, 262, 234, 41);
								drawFrame(painter_on, 988, 120, 240);
								if (portrait != -1)
								{
									drawFrame(painter_on, portrait, 21, 279);
								}
								drawText(painter_on, (String) data[0], 2, text_x, 255, 6);
								
								int last = Math.min(scroll + dialogPage, size);
								for (int i = scroll; i < last; i++)
								{
									drawText(painter_on, (String) lines.elementAt(i), 1, text_x, 262 + (i - scroll) * lineHeight, 20);
								}
								
								if (size > dialogPage)
								{
									painter_on.setColor(blendColor(0, 16777215, 0, 255, 128));
									painter_on.fillRect(231, 263, 4, 38);
									painter_on.setColor(16777215);
									// Thumb position and size are proportional to the line count.
									// Example: 9 lines, 3 visible and scroll 3 give y 275 and
									// height 13.
									painter_on.fillRect(231, 263 + scroll * 38 / size, 4, dialogPage * 38 / size + 1);
									// The left label changes once the last page is reached.
									if (dialogTop + dialogPage < size)
									{
										drawSoftkeys(painter_on, stringTable[6], stringTable[19], false);
									}
									else
									{
										drawSoftkeys(painter_on, stringTable[5], null, false);
									}
								}
								else
								{
									drawSoftkeys(painter_on, stringTable[5], null, false);
								}
								// Keeps the wrapped lines of the dialog being shown.
								currentMessageArgs = lines;
							}
							else
							{
								currentMessageArgs = drawMessageList(painter_on, currentMessage);
							}
						}
						
						/* Notification */
						if (msgTimer > 0)
						{
							// Multiplying by 0 makes the offset always 25, so the text always sits
							// at y 135.
							int offset = 25 - 0 * msgTimer / 1000;
							String text = (String) messages.firstElement();
							// != compares references, so font 3 is used only for that exact String
							// object from strings[155] or for text starting with strings[160].
							drawText(painter_on, text, text != stringTable[155] && !text.startsWith(stringTable[160]) ? 1 : 3, 120, 160 - offset, 3);
						}
					}
					
					// Drawn even when the game view is hidden.
					drawGameOverlay(painter_on);
					
					/* Help screen */
					if (pendingPress)
					{
						painter_on.setColor(7360138);
						painter_on.fillRect(0, 0, 240, 320);
						painter_on.setColor(5585770);
						painter_on.drawRect(7, 52, 226, 234);
						painter_on.setColor(0);
						painter_on.fillRect(0, 0, 240, 33);
						painter_on.fillRect(0, 295, 240, 25);
						drawFrame(painter_on, 988, 120, 22);
						drawFrame(painter_on, 991, 120, 305);
						drawText(painter_on, stringTable[3], 4, 120, 42, 3);
						drawTextLines(painter_on, 21, 73);
						
						/* Arrow? */
						if (lineCount - linesPerPage > 0)
						{
							drawFrame(painter_on, 1110, 225, 166);
							// The line count is padded up to whole pages. Example: 25 lines at 10
							// per page gives rest 5, padded 30 and range 20. firstLine 10 then
							// puts the marker at y 166.
							int rest = lineCount % linesPerPage;
							int padded = lineCount + (rest > 0 ? linesPerPage - rest : 0);
							int scrollRange = padded - linesPerPage;
							if (scrollRange > 0)
							{
								drawFrame(painter_on, 1108, 225, 75 + 182 * firstLine / scrollRange);
							}
						}
						drawSoftkeys(painter_on, stringTable[29], null, false);
					}
					
					/* Fade bars closing from top and bottom */
					if (hintShown)
					{
						painter_on.setColor(0);
						int clipX = painter_on.graphics.getClipX();
						int clipY = painter_on.graphics.getClipY();
						painter_on.fillRect(clipX, clipY, painter_on.graphics.getClipWidth(), barFill);
						int clipX1 = painter_on.graphics.getClipX();
						int clipY1 = painter_on.graphics.getClipY();
						int bottom = clipY1 + painter_on.graphics.getClipHeight() - barFill;
						painter_on.fillRect(clipX1, bottom, painter_on.graphics.getClipWidth(), barFill);
						// At 160 the two bars meet and cover all 320 rows, so the text is shown on
						// black.
						if (barFill == 160)
						{
							drawText(painter_on, stringTable[90], 3, 120, 160, 3);
						}
					}
					
					if (demoEnabled)
					{
						if (!inMenu)
						{
							drawText(painter_on, CountdownTimer.formatTime(), 3, 120, 0, 17);
						}
					}
					break;
				}
				
				/* Scoreboard */
				case 10:
				{
					drawFrame(painter_on);
					drawText(painter_on, stringTable[92], 4, 120, 42, 3);
					drawTextLines(painter_on, itemsLeft, 1, 17, 169, 6);
					drawTextLines(painter_on, itemsRight, 1, 137, 169, 6);
					drawSoftkeys(painter_on, stringTable[5], null, false);
					break;
				}
				
				default:
					break;
			}
			
			/* Question? */
			if (dialogOpen)
			{
				drawDialogBackground(painter_on);
				drawTextLines(painter_on, wrapText(stringTable[73], 1, 190), 1, 120, 186 - lineHeights[1] / 2, 17);
				drawSoftkeys(painter_on, stringTable[5], null, false);
			}
			
			/* Loading screen */
			else if (inputBlocked)
			{
				painter_on.setColor(0);
				painter_on.fillRect(0, 0, 240, 320);
				painter_on.setColor(7360138);
				painter_on.fillRect(0, 70, 240, 180);
				painter_on.setColor(5585770);
				painter_on.drawRect(8, 83, 225, 157);
				drawFrame(painter_on, 988, 120, 249);
				drawFrame(painter_on, 1080, 120, 0);
				
				if (isWaitingInput)
				{
					drawText(painter_on, stringTable[415], 4, 120, 76, 3);
				}
				drawTextLines(painter_on, wrapText(stringTable[animTick2], 1, 205), 1, 18, 161, 6);
				if (!awaitingAction)
				{
					drawText(painter_on, stringTable[2], 1, 120, 283, 3);
				}
				drawText(painter_on, bodyText, 4, 120, 272, 3);
				
				/* Progress bar */
				drawFrame(painter_on, 1077, 120, 296);
				// Same 0 to 1000 scale. Example: 400 reveals 90 of the 227 pixels.
				painter_on.setClip(7, 283, 227 * frameTime / 1000, 26);
				drawFrame(painter_on, 1078, 120, 296);
				painter_on.setClip(0, 0, 240, 320);
				
				// No left label while loading. When done, strings[5] is shown if continuing is
				// possible, otherwise strings[29].
				drawSoftkeys(painter_on, awaitingAction ? actionPending ? stringTable[5] : stringTable[29] : null, null, false);
			}
			
			/* Remove the graphics */
			painter.graphics = null;
		}
	}

	/**
	 * Moves each rain drop {x, y, length, colour, width} down by speed (16.16 pixels per second)
	 * over dt ms and draws it as a streak of its length, width pixels across. A drop whose streak has
	 * left the bottom is placed again above the top by spawnWave with the same colour, width and
	 * length range.
	 */
	private static void drawRain(Painter painter, int dt, int[][] drops, int colour, int width, int baseLength, int lengthSpread, int speed)
	{
		for (int i = 0; i < drops.length; i++)
		{
			int[] drop = drops[i];
			drop[1] += speed / 1000 * dt;
			if (drop[1] - drop[2] >> 16 >= 320)
			{
				spawnWave(drop, colour, width, baseLength, lengthSpread, true);
			}
			int x = drop[0] >> 16;
			int y = drop[1] >> 16;
			painter.setColor(drop[3]);
			painter.drawLine(x, y, x + drop[4], y - (drop[2] >> 16));
		}
	}
	
	/**
	 * Radar pixels for a 16.16 map coordinate: one pixel per map cell, the cell maths of
	 * getTileType.
	 */
	private static int toRadar(int value)
	{
		return (value >> 16 >> tileShift) / 3;
	}
	
	/**
	 * Gang badge beside the radar: the background frame and the gang's icon at x, y, then one pip
	 * frame per gang level in a row to the right.
	 */
	private static void drawItemIcon(Painter painter, int icon, int x, int y, int background, int pip, int level)
	{
		drawFrame(painter, background, x, y);
		drawFrame(painter, icon, x, y);
		for (int i = 1; i <= level; i++)
		{
			drawFrame(painter, pip, x + i * getOpWidth(pip), y);
		}
	}
	
	/**
	 * Marks the actors that wait to be talked to (flag 8 without 1 or 2, as updateFrame opens
	 * activity 2 for them) as dots inside the radar circle of radius 27 at 43, 275.
	 */
	private static void drawRadarMarkers(Painter painter)
	{
		painter.setColor(16777215);
		for (int i = 0; i < sprites.length; i++)
		{
			Gangster actor = sprites[i];
			int dx = hudX + toRadar(actor.upgradeLevels[0]) - 43;
			int dy = hudY + toRadar(actor.upgradeLevels[1]) - 275;
			if (8 == (actor.flags & 11) && dx * dx + dy * dy <= 729)
			{
				painter.fillRect(42 + dx, 274 + dy, 3, 3);
			}
		}
	}
	
	/**
	 * The portrait dialog covers the bottom of the screen, so only the top cutscene bar is drawn
	 * while one is shown.
	 */
	private static boolean isTopBarOnly()
	{
		return hasMessageTitle();
	}
	
	/**
	 * The in-game menu, drawn over the hidden game view while it is open: the main menu's frame and
	 * list, with back on the right.
	 */
	private static void drawGameOverlay(Painter painter)
	{
		if (inMenu)
		{
			drawMenuFrame(painter);
			drawMenu(painter, 25, 36, 190, 273);
			drawSoftkeys(painter, stringTable[15], stringTable[10], false);
		}
	}
	
	/**
	 * Box in the panel colours behind the question text centred at 120, 186.
	 */
	private static void drawDialogBackground(Painter painter)
	{
		painter.setColor(7360138);
		painter.fillRect(20, 150, 200, 72);
		painter.setColor(5585770);
		painter.drawRect(20, 150, 200, 72);
	}
}
