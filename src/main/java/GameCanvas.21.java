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
	public static long last_tick_ms;
	public static Painter painter;
	public static boolean paused;
	public static boolean running;
	public static boolean firstRun = true;
	public static boolean exiting;
	public static int[] keyStates = new int[8];
	public static boolean music_on = true;
	public static int RPT_TIMER_FRAME = 10;
	public static boolean soundOn;
	public static boolean menuShown = false;
	public static int[] counters = new int[5];
	public static int[] settings = new int[3];
	public static int[] records = new int[3];
	/**
	 * Each entry is 65536 times the previous one multiplied by 1, 2, 3 up to 8. The last product
	 * exceeds the int range and has wrapped to a negative value.
	 */
	public static int[] fixedScales = {65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};
	public static String[] resourceNames;
	public static byte[] saveData;
	public static String[] strings;
	public static String[][] menuEntries;
	public static int[] menuEntryColors;
	public static int selectedEntry;
	public static int[] lineHeights;
	public static int[] charWidths;
	public static int currentTextColor;
	public static int money;
	public static int score;
	public static int[][] itemInfo;
	public static int[] hudValues = new int[6];
	public static int[][] weaponInfo;
	public static int[] ammo;
	public static int level;
	public static int mapMode;
	public static boolean[][] flags = {GameCanvas.defaultFlags[0], GameCanvas.defaultFlags[1]};
	public static int[][] weaponSlots;
	public static int alertTimer;
	public static int module = -1;
	public static boolean loadingScreen = false;
	public static boolean confirmShown = false;
	public static int introTimer;
	public static int[] menuIds;
	public static int menuIndex;
	public static String messageTitle;
	public static Vector textLines;
	public static int lineCount;
	public static int firstLine;
	public static int lastLine;
	public static int linesPerPage;
	public static boolean optionMode;
	public static boolean optionValue;
	public static StringBuffer inputText;
	public static int maxInputLength;
	public static char pendingChar;
	public static int messageBackground;
	public static int leftSoftKey;
	public static int rightSoftKey;
	public static RenderState[] effects;
	public static short groundColumns;
	public static short groundRows;
	public static short tileShift;
	public static short tileWidth;
	public static short tileHeight;
	public static short groundTileBase;
	public static short groundTileCount;
	public static short[] groundTiles;
	public static short overlayColumns;
	public static short overlayRows;
	public static short overlayTileWidth;
	public static short overlayTileHeight;
	public static short overlayTileBase;
	public static short overlayTileCount;
	public static short[] overlayTiles;
	public static int decorationCount;
	public static short[] decorations;
	public static short mapWidth;
	public static short mapHeight;
	public static byte[] mapCells;
	public static Gangster[] actors;
	public static int[] drawOrder;
	public static Gangster controlledUnit;
	public static int gameState;
	public static boolean overlayActive;
	public static Object[] dialog;
	public static Vector dialogLines;
	public static int dialogScroll;
	public static int dialogLinesVisible;
	public static Vector notifications = new Vector();
	public static int notificationTimer;
	public static boolean gameHidden;
	public static boolean helpShown;
	public static int radarOffsetX;
	public static int radarOffsetY;
	public static boolean radarVisible = true;
	public static int meterValue;
	public static int meterMax;
	public static boolean cutsceneMode;
	public static int letterboxHeight;
	public static int cameraX;
	public static int cameraY;
	/**
	 * Centre of the 240 by 320 screen, where the camera point is drawn.
	 */
	public static int viewCenterX = 120;
	public static int viewCenterY = 160;
	public static int[][] rainNear;
	public static int[][] rainFar;
	public static boolean raining;
	public static long stormStart;
	public static int rainDropCount;
	public static long nextLightning;
	public static int[][] trails = new int[128][5];
	public static boolean fadeActive = false;
	public static int fadeHeight = 0;
	public static boolean lightningDisabled;
	public static Vector scoreNames;
	public static Vector scoreValues;
	public static int loadProgress;
	public static int loadingTip;
	public static String loadingStatus = "";
	public static boolean loadingDone = false;
	public static boolean showLoadingTitle;
	public static boolean continueAvailable = false;
	public static boolean demo_mode = false;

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
			if (module != 9)
			{
				painter_on.setColor(0);
				painter_on.fillRect(0, 0, 240, 320);
			}
			
			switch (module)
			{
				/* Loading */
				case 0:
				case 1:
				{
					painter_on.setColor(0);
					painter_on.fillRect(0, 0, 240, 320);
					drawText(painter_on, strings[2], 0, 120, 160, 3);
					
					/* Progress bar */
					int barY = 160 + lineHeights[0];
					painter_on.setColor(16777215);
					painter_on.drawRect(60, barY, 119, 6);
					// loadProgress runs from 0 to 1000. Example: 500 fills 58 of the 116 pixels.
					painter_on.fillRect(62, barY + 2, 116 * loadProgress / 1000, 3);
					break;
				}
				
				/* Plain menu list */
				case 2:
				{
					if (null != menuEntries && null != menuEntries[0])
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
						int top = clipHeight / 2 - menuEntries.length * rowHeight / 2;
						for (int i = 0; i < menuEntries.length; i++)
						{
							/* Highlight the selected entry */
							if (i == selectedEntry)
							{
								painter_on.setColor(16777215);
								painter_on.fillRect(clipX + (clipWidth - 80) / 2, clipY + top + i * rowHeight, 80, rowHeight);
							}
							currentTextColor = menuEntryColors[i];
							drawText(painter_on, menuEntries[i][1], 0, clipX + clipWidth / 2, clipY + top + i * rowHeight + rowHeight / 2, 3);
						}
					}
					break;
				}
				
				/* Intro */
				case 3:
				{
					// Each intro image lasts 3000 of introTimer. From 9000 on, the first paint
					// after that switches to the main menu.
					switch (introTimer / 3000)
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
					paintLogin(painter_on);
					paintMenuItems(painter_on, 25, 36, 190, 273);
					paintTitle(painter_on, strings[15], null, false);
					break;
				}
				
				/* Message */
				case 5:
				{
					paintLogin(painter_on);
					paintTextLines(painter_on, 26, messageTitle == null ? 81 : 100);
					
					/* Lines are more than one screen? */
					if (lastLine - firstLine != lineCount)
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
					paintTitle(painter_on, null, strings[10], false);
					break;
				}
				
				/* Sub menu */
				case 6:
				{
					paintLogin(painter_on);
					paintMenuItems(painter_on, 25, 36, 190, 273);
					paintTitle(painter_on, strings[59 == menuIds[menuIndex] ? 15 : 24], strings[10], false);
					break;
				}
				
				/* Option toggle or text input */
				case 7:
				{
					paintLogin(painter_on);
					drawText(painter_on, strings[46], 4, 120, 87, 3);
					
					if (optionMode)
					{
						painter_on.setColor(12563456);
						painter_on.fillRect(60, 99, 121, 11);
						// The arrows sit just outside the 121-pixel bar, right of x 181 and left
						// of x 60.
						drawFrame(painter_on, 999, 181 + frameWidth(999), 104);
						drawFrame(painter_on, 1001, 60 - frameWidth(1001), 104);
						drawText(painter_on, strings[optionValue ? 448 : 449], 1, 120, 104, 3);
						drawFrame(painter_on, optionValue ? 1284 : 1285, 120, 196);
					}
					else
					{
						painter_on.setColor(12563456);
						painter_on.fillRect(60, 212, 121, 11);
						drawText(painter_on, strings[47], 1, 120, 217, 3);
						
						/* Box for the text input */
						painter_on.setColor(4866895);
						painter_on.fillRect(28, 225, 185, 15);
						painter_on.setColor(0);
						painter_on.drawRect(28, 225, 185, 15);
						
						String text = inputText.toString();
						int text_w = textWidth(2, text);
						int font = 2;
						String cursor = "";
						
						/* Pending character, blinking cursor or full input */
						if ('\0' != pendingChar)
						{
							cursor = String.valueOf(pendingChar);
						}
						else if (inputText.length() < maxInputLength)
						{
							if (last_tick_ms % 1000L < 500L)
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
					
					drawTextLines(painter_on, wrapText(optionMode ? strings[57] : strings[58], 1, 178), 1, 124, 278, 3);
					// The left label is hidden while the input is not valid.
					paintTitle(painter_on, isInputInvalid() ? null : strings[5], strings[10], false);
					break;
				}
				
				/* Text page */
				case 8:
				{
					// Background 68 is plain black, 91 is the menu background, and any other value
					// uses the login screen.
					if (messageBackground == 68)
					{
						painter_on.setColor(0);
						painter_on.fillRect(0, 0, 240, 320);
					}
					else if (messageBackground == 91)
					{
						drawMenuBackground(painter_on);
					}
					else
					{
						paintLogin(painter_on);
					}
					
					int lineHeight = lineHeights[1];
					// Without a title the block moves up 4 pixels. Lines start half the total
					// height above centreY.
					int centerY = 190 - (messageTitle == null ? 4 : 0);
					for (int i = firstLine; i < lastLine; i++)
					{
						drawText(painter_on, (String) textLines.elementAt(i), 1, 120, centerY - lineCount * lineHeight / 2 + (i - firstLine) * lineHeight, 17);
					}
					paintTitle(painter_on, leftSoftKey != -1 ? softKeyLabel(leftSoftKey) : null, rightSoftKey != -1 ? softKeyLabel(rightSoftKey) : null, false);
					break;
				}
				
				/* Play the game */
				case 9:
				{
					if (!gameHidden)
					{
						if (overlayActive)
						{
							drawScreenEffects(painter_on);
						}
						else
						{
							/* Move around the map */
							painter_on.translate(viewCenterX - cameraX - painter_on.graphics.getTranslateX(), 
									viewCenterY - cameraY - painter_on.graphics.getTranslateY());
							
							drawTileLayer(painter_on, groundColumns, groundRows, tileWidth, tileHeight, groundTileBase, groundTileCount, groundTiles);
							
							/* Visible range of map cells, each cell being three tiles */
							int startCol = Math.max(0, (painter_on.graphics.getClipX() >> tileShift) / 3);
							// Starts at row 1, not 0, because every cell checked below reads the
							// cell one row up at cell - mapWidth; a row-0 start would index before
							// the array.
							int startRow = Math.max(1, (painter_on.graphics.getClipY() >> tileShift) / 3);
							// Capped at mapWidth - 1 because each cell also reads its right
							// neighbour at cell + 1.
							int endCol = Math.min(mapWidth - 1, startCol + ((painter_on.graphics.getClipWidth() + (tileWidth - 1)) >> tileShift) / 3 + 1);
							int endRow = Math.min(mapHeight, startRow + ((painter_on.graphics.getClipHeight() + (tileHeight - 1)) >> tileShift) / 3 + 1);
							int halfWidth = tileWidth >> 1;
							int halfHeight = tileHeight >> 1;
							
							/* Edges drawn next to cells of type 4 */
							for (int row = startRow; row < endRow; row++)
							{
								int cell = row * mapWidth + startCol;
								int cellX = halfWidth + tileWidth * startCol;
								int cellY = halfHeight + tileHeight * row;
								int col = startCol;
								while (col < endCol)
								{
									// The edge frame is chosen from three neighbours of a cell
									// that is not type 4: above, above-right and right. Which of
									// 1356 to 1361 is drawn depends on which of them are type 4.
									if (4 != mapCells[cell])
									{
										if (4 == mapCells[cell - mapWidth])
										{
											if (4 == mapCells[cell - mapWidth + 1])
											{
												if (4 == mapCells[cell + 1])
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
										else if (4 == mapCells[cell + 1])
										{
											if (4 == mapCells[cell - mapWidth + 1])
											{
												drawFrame(painter_on, 1357, cellX, cellY);
											}
											else
											{
												drawFrame(painter_on, 1356, cellX, cellY);
											}
										}
										else if (4 == mapCells[cell - mapWidth + 1])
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
							for (int i = 0; i < trails.length; i++)
							{
								int[] trail = trails[i];
								painter_on.setColor(trail[0]);
								painter_on.drawLine(trail[1], trail[2], trail[3], trail[4]);
								painter_on.drawLine(trail[1] + 1, trail[2], trail[3] + 1, trail[4]);
								painter_on.drawLine(trail[1], trail[2] + 1, trail[3], trail[4] + 1);
							}
							
							/* Shadows */
							int count = actors.length;
							// Shadows come before any actor, so actors cover them. Only actors
							// with flag bit 0 clear and type 1 to 7 get one, and type 2 gets an
							// extra frame.
							for (int i = 0; i < count - 1; i++)
							{
								Gangster actor = actors[drawOrder[i]];
								if (0 == (actor.flags & 1))
								{
									boolean hasShadow;
									if (null != actor)
									{
										switch (actor.type)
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
										if (2 == actor.type)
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
									if (actors[drawOrder[i]].depth > actors[drawOrder[i + 1]].depth)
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
							int end = decorationCount * 3;
							// Reads drawOrder[0], so there must be at least one actor.
							int depth = actors[drawOrder[0]].depth;
							while (index < end)
							{
								// A frame of -1 marks an empty decoration slot; it skips all three
								// values.
								if (-1 == decorations[index])
								{
									index += 3;
									continue;
								}
								if (next < count)
								{
									short decorationDepth = decorations[index + 2];
									// The loop update reads actors[drawOrder[next]], so the break
									// on next >= count must come first or that read would go past
									// the array.
									for (; depth < decorationDepth; depth = actors[drawOrder[next]].depth)
									{
										actors[drawOrder[next++]].draw(painter_on);
										if (next >= count)
										{
											break;
										}
									}
								}
								drawFrame(painter_on, decorations[index++], decorations[index++], decorations[index++]);
							}
							while (next < count)
							{
								actors[drawOrder[next++]].draw(painter_on);
							}
							
							// Always walks exactly 64 slots, so effects must hold at least 64
							// entries.
							for (int i = 0; i < 64; i++)
							{
								RenderState effect = effects[i];
								if (null != effect.animation)
								{
									effect.animation.draw(effect, painter_on, 2);
								}
							}
							
							drawTileLayer(painter_on, overlayColumns, overlayRows, overlayTileWidth, overlayTileHeight, overlayTileBase, overlayTileCount, overlayTiles);
							
							/* Target marker */
							if (null != controlledUnit.targetUnit)
							{
								drawFrame(painter_on, 1118, controlledUnit.targetUnit.posX, controlledUnit.targetUnit.posY - 10);
							}
							
							/* Remove translation effect */
							painter_on.translate(-painter_on.graphics.getTranslateX(), -painter_on.graphics.getTranslateY());
							
							if (raining)
							{
								drawRain(painter_on, rainDropCount, rainFar, -1, 3, 262144, 131072, 1966080);
								drawRain(painter_on, rainDropCount, rainNear, -1, 3, 458752, 196608, 3276800);
								
								/* Lightning flashes */
								if (last_tick_ms >= nextLightning && !lightningDisabled)
								{
									if (random(100) < 13)
									{
										painter_on.setColor(-1);
										painter_on.fillRect(0, 0, 240, 320);
									}
									// Once the window ends, the next strike is picked at random
									// within 15 s while still within 15 s of stormStart. Otherwise
									// it waits until stormStart + 30000.
									long flashEnd = nextLightning + 2000L;
									if (last_tick_ms > flashEnd)
									{
										if (flashEnd - stormStart < 15000L)
										{
											nextLightning = flashEnd + random(15000);
										}
										else
										{
											nextLightning = stormStart + 30000L;
										}
									}
								}
							}
							
							hud:
							{
								if (!cutsceneMode)
								{
									drawScreenEffects(painter_on);
									if (mapMode != 5)
									{
										Gangster game_player = getPlayer();
										// Offsets the radar map so the player's position lands on
										// the circle centre.
										radarOffsetX = 43 - toRadar(game_player.mapPos[0]);
										radarOffsetY = 275 - toRadar(game_player.mapPos[1]);
										
										if (radarVisible)
										{
											/* Radar map clipped to a circle of radius 27, in strips of 3 pixels */
											int radarFrame = 1217 + mapMode;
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
												drawFrame(painter_on, radarFrame, radarOffsetX, radarOffsetY);
												painter_on.setClip(43 - dx + 1, dy + 275 - 2, dx << 1, 3);
												drawFrame(painter_on, radarFrame, radarOffsetX, radarOffsetY);
											}
											// Restores the full-screen clip that the strips
											// narrowed.
											painter_on.setClip(0, 0, 240, 320);
											drawFrame(painter_on, 1007, 43, 275);
											
											if (0 != itemCount(5))
											{
												drawItemIcon(painter_on, itemInfo[5][1], 11, 272, 1009, itemInfo[5][2], itemCount(5));
											}
											
											int item;
											if ((item = itemAt(game_player.posX, game_player.posY)) > 0)
											{
												drawItemIcon(painter_on, itemInfo[item][1], 16, 300, 1010, itemInfo[item][2], itemCount(item));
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
										
										drawText(painter_on, new StringBuffer().append("$").append(money).toString(), 2, 166, 14, 6);
										
										/* Weapon icon */
										drawFrame(painter_on, 1005, 224, 15);
										if (alertTimer >= 0)
										{
											drawFrame(painter_on, 1026, 224, 15);
										}
										if (controlledUnit.state == 8)
										{
											drawFrame(painter_on, 1020, 224, 15);
										}
										else
										{
											int slot = Gangster.currentWeapon;
											int weapon = weaponSlots[slot][0];
											drawFrame(painter_on, weaponInfo[weapon][6], 224, 15);
											if (9 == gameState)
											{
												// In game state 9 the ammo and meter are skipped;
												// only the weapon icon is shown.
												break hud;
											}
											
											/* Ammo: loaded / remaining */
											if (!hasUnlimitedAmmo(slot))
											{
												int loaded;
												// A remainder of 0 with ammo left counts as a full
												// clip. Example with a clip of 6: ammo 14 shows
												// 2/12, ammo 12 shows 6/6, and ammo 0 shows 0/0.
												// weaponSlots[slot][5] must not be zero.
												if ((loaded = ammo[weapon] % weaponSlots[slot][5]) == 0 && ammo[weapon] > 0)
												{
													loaded = weaponSlots[slot][5];
												}
												drawText(painter_on, new StringBuffer().append("").append(loaded).append("/")
														.append(ammo[weapon] - loaded).toString(), 1, 236, 30, 10);
											}
										}
										
										if (meterValue >= 0)
										{
											drawFrame(painter_on, 1119, 4, 5);
											drawMeter(painter_on, 1120, 1121, 43, 5, meterValue, meterMax);
										}
									}
								}
							}
							
							/* Cutscene bars */
							if (cutsceneMode)
							{
								painter_on.setColor(0);
								int clipX = painter_on.graphics.getClipX();
								int clipY = painter_on.graphics.getClipY();
								painter_on.fillRect(clipX, clipY, painter_on.graphics.getClipWidth(), letterboxHeight);
								// The bottom bar is left out when only the top bar is wanted.
								if (!isTopBarOnly())
								{
									int clipX1 = painter_on.graphics.getClipX();
									int clipY1 = painter_on.graphics.getClipY();
									int bottom = clipY1 + painter_on.graphics.getClipHeight() - letterboxHeight;
									painter_on.fillRect(clipX1, bottom, painter_on.graphics.getClipWidth(), letterboxHeight);
								}
							}
						}
						
						/* Dialog */
						if (null != dialog)
						{
							if (isPortraitDialog())
							{
								Object[] data = dialog;
								int scroll = dialogScroll;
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
								dialogLinesVisible = 47 / lineHeight;
								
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
								
								int last = Math.min(scroll + dialogLinesVisible, size);
								for (int i = scroll; i < last; i++)
								{
									drawText(painter_on, (String) lines.elementAt(i), 1, text_x, 262 + (i - scroll) * lineHeight, 20);
								}
								
								if (size > dialogLinesVisible)
								{
									painter_on.setColor(blendColor(0, 16777215, 0, 255, 128));
									painter_on.fillRect(231, 263, 4, 38);
									painter_on.setColor(16777215);
									// Thumb position and size are proportional to the line count.
									// Example: 9 lines, 3 visible and scroll 3 give y 275 and
									// height 13.
									painter_on.fillRect(231, 263 + scroll * 38 / size, 4, dialogLinesVisible * 38 / size + 1);
									// The left label changes once the last page is reached.
									if (dialogScroll + dialogLinesVisible < size)
									{
										paintTitle(painter_on, strings[6], strings[19], false);
									}
									else
									{
										paintTitle(painter_on, strings[5], null, false);
									}
								}
								else
								{
									paintTitle(painter_on, strings[5], null, false);
								}
								// Keeps the wrapped lines of the dialog being shown.
								dialogLines = lines;
							}
							else
							{
								dialogLines = drawDialog(painter_on, dialog);
							}
						}
						
						/* Notification */
						if (notificationTimer > 0)
						{
							// Multiplying by 0 makes the offset always 25, so the text always sits
							// at y 135.
							int offset = 25 - 0 * notificationTimer / 1000;
							String text = (String) notifications.firstElement();
							// != compares references, so font 3 is used only for that exact String
							// object from strings[155] or for text starting with strings[160].
							drawText(painter_on, text, text != strings[155] && !text.startsWith(strings[160]) ? 1 : 3, 120, 160 - offset, 3);
						}
					}
					
					// Drawn even when the game view is hidden.
					drawGameOverlay(painter_on);
					
					/* Help screen */
					if (helpShown)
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
						drawText(painter_on, strings[3], 4, 120, 42, 3);
						paintTextLines(painter_on, 21, 73);
						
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
						paintTitle(painter_on, strings[29], null, false);
					}
					
					/* Fade bars closing from top and bottom */
					if (fadeActive)
					{
						painter_on.setColor(0);
						int clipX = painter_on.graphics.getClipX();
						int clipY = painter_on.graphics.getClipY();
						painter_on.fillRect(clipX, clipY, painter_on.graphics.getClipWidth(), fadeHeight);
						int clipX1 = painter_on.graphics.getClipX();
						int clipY1 = painter_on.graphics.getClipY();
						int bottom = clipY1 + painter_on.graphics.getClipHeight() - fadeHeight;
						painter_on.fillRect(clipX1, bottom, painter_on.graphics.getClipWidth(), fadeHeight);
						// At 160 the two bars meet and cover all 320 rows, so the text is shown on
						// black.
						if (fadeHeight == 160)
						{
							drawText(painter_on, strings[90], 3, 120, 160, 3);
						}
					}
					
					if (demo_mode)
					{
						if (!gameHidden)
						{
							drawText(painter_on, CountdownTimer.formatTime(), 3, 120, 0, 17);
						}
					}
					break;
				}
				
				/* Scoreboard */
				case 10:
				{
					drawMenuBackground(painter_on);
					drawText(painter_on, strings[92], 4, 120, 42, 3);
					drawTextLines(painter_on, scoreNames, 1, 17, 169, 6);
					drawTextLines(painter_on, scoreValues, 1, 137, 169, 6);
					paintTitle(painter_on, strings[5], null, false);
					break;
				}
				
				default:
					break;
			}
			
			/* Question? */
			if (confirmShown)
			{
				drawDialogBackground(painter_on);
				drawTextLines(painter_on, wrapText(strings[73], 1, 190), 1, 120, 186 - lineHeights[1] / 2, 17);
				paintTitle(painter_on, strings[5], null, false);
			}
			
			/* Loading screen */
			else if (loadingScreen)
			{
				painter_on.setColor(0);
				painter_on.fillRect(0, 0, 240, 320);
				painter_on.setColor(7360138);
				painter_on.fillRect(0, 70, 240, 180);
				painter_on.setColor(5585770);
				painter_on.drawRect(8, 83, 225, 157);
				drawFrame(painter_on, 988, 120, 249);
				drawFrame(painter_on, 1080, 120, 0);
				
				if (showLoadingTitle)
				{
					drawText(painter_on, strings[415], 4, 120, 76, 3);
				}
				drawTextLines(painter_on, wrapText(strings[loadingTip], 1, 205), 1, 18, 161, 6);
				if (!loadingDone)
				{
					drawText(painter_on, strings[2], 1, 120, 283, 3);
				}
				drawText(painter_on, loadingStatus, 4, 120, 272, 3);
				
				/* Progress bar */
				drawFrame(painter_on, 1077, 120, 296);
				// Same 0 to 1000 scale. Example: 400 reveals 90 of the 227 pixels.
				painter_on.setClip(7, 283, 227 * loadProgress / 1000, 26);
				drawFrame(painter_on, 1078, 120, 296);
				painter_on.setClip(0, 0, 240, 320);
				
				// No left label while loading. When done, strings[5] is shown if continuing is
				// possible, otherwise strings[29].
				paintTitle(painter_on, loadingDone ? continueAvailable ? strings[5] : strings[29] : null, null, false);
			}
			
			/* Remove the graphics */
			painter.graphics = null;
		}
	}
}
