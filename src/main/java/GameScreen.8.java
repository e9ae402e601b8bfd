import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] workBuffer;
	private static int workValue;
	private static int workCount;
	private static byte[] idatChunk = "IDAT".getBytes();
	private static int workIndex;
	private static int align;
	private static int workState;
	private static int frameCounter;
	private static int currentTime;
	private static boolean blinkOn;
	private static byte[] saveData;

	/* --- 3D */
	private static World world;
	private static Camera camera;

	// TEXT MANAGEMENT
	private static String[] strings = new String[182];
	private static Graphics graphics2;
	private static boolean backDisabled;
	private static int lineHeight;
	private static int pageCount;
	private static int[] sinTable;
	private static int[] colorTable;
	private static int[] scoreWeights;

	// Level selection
	private static int selRow;
	private static int selMax;
	private static int levelCount;
	private static int phoneIndex;
	private static int transitionStart;
	private static int scrollOffset;
	private static boolean canScrollDown;
	private static boolean canScrollUp;
	private static int[] levelScores;
	private static int pageIndex;
	private static int animFrame;
	private static int flightProgress;
	private static int shownCount;
	private static int hitCount;
	private static int missCount;
	private static byte[] paletteD;
	private static int drawX;
	private static int drawY;
	private static byte dropPhase;
	private static int dropY;
	private static int screenState;
	private static int flightSpeed;
	private static int phaseStart;
	private static int eventState;
	private static int bonusCount;
	private static int scanlineData;
	private static int secondBonusCount;
	private static int thirdBonusCount;
	private static int fourthBonusCount;
	private static int totalScore;

	private static void renderScreen(int state) {
		// Level row number calculator
		while (selRow < 0) {
			selRow += levelCount;
			selMax += levelCount;
		}
		int currentRow = selRow % levelCount;
		int maxRow = selMax % levelCount;

		// Locked levels use the icon at index 7
		int iconRow = currentRow;
		if (!isUnlocked(currentRow)) {
			iconRow = 7;
		}
		int prevIconRow = maxRow;
		if (!isUnlocked(maxRow)) {
			prevIconRow = 7;
		}

		// Finding rank color
		int colorTL = colorTable[currentRow << 2];
		int colorTR = colorTable[(currentRow << 2) + 1];
		int colorBL = colorTable[(currentRow << 2) + 2];
		int colorBR = colorTable[(currentRow << 2) + 3];

		if (screenState == 5) { // RESULT SCREEN
			drawPanel(4, 1 + (getFontHeight(513) << 1) + 6, 120, getFontHeight(0) * 5, colorTL, colorTR, colorBL, colorBR, 0xffffff, true, false);

			// Host
			drawPart(iconRow + 78, 0, -3, 20, 0);
			String stageNumber = new StringBuffer().append(phoneIndex + 1).toString();
			String title = replacePlaceholder(strings[168], stageNumber, 1);

			// Title
			graphics2.setColor(0xffffff);
			align = 0;
			drawText(513, title, 40, 5, 20);

			drawTextLines(0, 8, 1 + (getFontHeight(513) << 1) + 6 + 4, 0);
			String rankMsg = strings[171 + eventState];
			if (eventState == 0) {
				String hits = new StringBuffer().append(hitCount).toString();
				String misses = new StringBuffer().append(missCount).toString();
				String[] args = {hits, misses};
				rankMsg = formatString(strings[171], args);
			}

			// Slide-in / slide-out of the current bonus line
			int slide = 0;
			if (currentTime - phaseStart < 500) {
				slide = 500 - (currentTime - phaseStart) >> 3;
			} else if (currentTime - phaseStart > 1500 && eventState < 5) {
				slide = currentTime - phaseStart - 1000 - 500 >> 3;
				if (currentTime - phaseStart > 2000 && eventState < 5) {
					if (++eventState == 1 && (hitCount < 5 || missCount != 0)) {
						eventState++;
					}
					bonusCount = 0;
					shownCount = 0;
					phaseStart = currentTime;
				}
			} else {
				int target = 0;
				if (eventState == 0) {
					target = hitCount - missCount;
				}
				if (eventState == 1) {
					target = 1;
				}
				if (eventState == 2) {
					target = secondBonusCount;
				}
				if (eventState == 3) {
					target = thirdBonusCount;
				}
				if (eventState == 4) {
					target = fourthBonusCount;
				}
				if (target < 0) {
					target = 0;
				}
				if ((bonusCount = (currentTime - phaseStart - 500) / 150) > target) {
					bonusCount = target;
				}
			}
			String resultMsg = null;
			if (eventState == 5) {
				if (hitCount >= 5) {
					rankMsg = strings[178];
					resultMsg = strings[179];
				} else {
					rankMsg = strings[180];
					resultMsg = strings[181];
				}
			}

			// Add the newly counted bonuses to the score and the stored best score
			if (bonusCount != shownCount && eventState < 5) {
				if (bonusCount != 0) {
					for (int counted = shownCount; counted < bonusCount; counted++) {
						scanlineData += scoreWeights[eventState];
						totalScore += scoreWeights[eventState];
						int best = (saveData[4 + (currentRow - 1 << 1)] + 127 << 8 | saveData[4 + (currentRow - 1 << 1) + 1] + 127) + scoreWeights[eventState];
						saveData[4 + (currentRow - 1 << 1)] = (byte) ((best >> 8) - 127);
						saveData[4 + (currentRow - 1 << 1) + 1] = (byte) (best - 127);
						saveData[23] = (byte) ((best >> 8) - 127);
						saveData[24] = (byte) (best - 127);
					}
				}
				shownCount = bonusCount;
			}

			// Contents box
			setClipArea(4, 1 + (getFontHeight(513) << 1) + 6, 120, getFontHeight(0) * 3);
			if (resultMsg == null) {
				drawText(0, rankMsg, 11 - slide, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3), 20);
				String countText = "";
				if (eventState != 1) {
					String withCount = new StringBuffer().append(countText).append(bonusCount).toString();
					countText = new StringBuffer().append(withCount).append('x').toString();
				}
				String points;
				drawDigits(points = new StringBuffer().append(countText).append(scoreWeights[eventState]).toString(), slide + 117,
						1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3), 24);
			} else { // Left, Right
				int halfSpace = getTextWidth(0, " ") >> 1;
				drawText(0, rankMsg, 64 - slide - halfSpace, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3), 24);
				drawText(0, resultMsg, slide + 64 + halfSpace, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3), 20);
			}
			setClipArea(0, 0, 128, 160);

			// Score
			drawText(0, strings[176], 11, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3) + (getFontHeight(0) << 1), 20);
			drawDigits(new StringBuffer().append(scanlineData).toString(), 117,
					1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3) + (getFontHeight(0) << 1), 24);

			// High-score
			drawText(0, strings[177], 11, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3) + getFontHeight(0) * 3, 20);
			drawDigits(new StringBuffer().append(saveData[4 + (currentRow - 1 << 1)] + 127 << 8 | saveData[4 + (currentRow - 1 << 1) + 1] + 127).toString(),
					117, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3) + getFontHeight(0) * 3, 24);

			// Cursor
			drawSoftKeys(55, -1);
			return;
		}
		if (screenState == 6) { // HOW TO PLAY SCREEN
			int found = 0;

			// Background panel
			drawPanel(4, 26, 120, 114, colorTL, colorTR, colorBL, colorBR, 0xffffff, true, false);
			drawTextLines(0, 8, 30, pageIndex * lineHeight);

			align = 0;
			graphics2.setColor(0xffffff);
			drawPart(86, 0, 0, 20, 0);
			if (dropY < 5) {
				drawPart(87 + (dropPhase >> 8), drawX, drawY, 3, 0);
				if (++dropPhase == 3) {
					dropPhase = 0;
					dropY++;
					drawX = nextRandomNonNegative() % 36;
					drawY = nextRandomNonNegative() % 17 + 4;
				}
			} else if (++dropY > 40) {
				dropPhase = 0;
				dropY = 0;
			}

			int qRow = 0;
			drawText(513, strings[36 + (currentRow - 1)], 41, 6, 20);
			getFontHeight(513);

			// Show direction
			boolean backWard = false;
			if (pageIndex != 0) {
				backWard = true;
			}
			boolean forWard = false;
			if (pageIndex < pageCount - 1) {
				forWard = true;
			}

			// Arrows and cursor
			drawScrollArrows(backWard, forWard);
			drawSoftKeys(55, -1);
			return;
		}
		if (state != 8 && screenState != 2) {
			if (state != 9 && screenState != 3) {
				if (screenState == 4) { // STAGE DETAIL SCREEN
					// Contents box
					drawPanel(4, 26, 120, getFontHeight(0) << 1, colorTL, colorTR, colorBL, colorBR, 0xffffff, true, false);

					drawPart(iconRow + 78, 0, -3, 20, 0);
					String stageNumber = new StringBuffer().append(phoneIndex + 1).toString();

					// Title
					align = 0;
					graphics2.setColor(0xffffff);
					drawText(513, new StringBuffer().append(replacePlaceholder(strings[168], stageNumber, 1)).toString(), 40, 5, 20);

					drawPart(26, 11, 26 + (getFontHeight(0) << 1 >> 1) - 7, 20, 0);
					drawPart(25, 2, 26 + (getFontHeight(0) << 1 >> 1) + 7, 36, 0);
					drawText(0, strings[42], 75, 26 + (getFontHeight(0) << 1 >> 1) - (getFontHeight(0) >> 1), 17);
					graphics2.setColor(0);
					drawText(0, strings[169], 64, 26 + (getFontHeight(0) << 1) + getFontHeight(0), 33);
					graphics2.setColor(colorTR);
					graphics2.fillRect(4, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2, 120, getFontHeight(0) * 3);
					graphics2.setColor(0);
					graphics2.drawRect(4, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2, 120, getFontHeight(0) * 3);

					// Pair of items of the selected stage
					byte firstItem = paletteD[(-3 + (currentRow << 2) + phoneIndex << 1) + 1];
					byte secondItem = paletteD[-3 + (currentRow << 2) + phoneIndex << 1];
					graphics2.setColor(0xffffff);
					drawItemMarker(8, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) - (getFontHeight(0) >> 1), firstItem);
					drawItemMarker(8, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) + (getFontHeight(0) >> 1), secondItem);
					drawText(0, strings[firstItem + 43], 44, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) - 1, 36);
					drawText(0, strings[secondItem + 43], 44, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) + 1, 20);
					drawPart(firstItem + 15, 117, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) + 7, 40, 0);
					drawPart(secondItem + 15, 127, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) - 7, 24, 0);

					// Cursor
					drawSoftKeys(55, -1);
					return;
				}
				if (screenState == 7) { // STAGE START ANIMATION
					int progress = frameCounter - transitionStart >> 2;
					int fadeTL = blendColor(colorTable[currentRow << 2], colorTable[28], progress, 500);
					int fadeTR = blendColor(colorTable[(currentRow << 2) + 1], colorTable[29], progress, 500);
					int fadeBL = blendColor(colorTable[(currentRow << 2) + 2], colorTable[30], progress, 500);
					int fadeBR = blendColor(colorTable[(currentRow << 2) + 3], colorTable[31], progress, 500);
					drawPanel(4, 80 - (getFontHeight(0) << 1 >> 1), 120, getFontHeight(0) << 1, fadeTL, fadeTR, fadeBL, fadeBR, 0xffffff, true, false);
					align = 0;
					graphics2.setColor(0xffffff);
					drawText(512, strings[170], 64, 80 - (getFontHeight(0) << 1 >> 1) + (getFontHeight(0) << 1 >> 1) - (getFontHeight(0) >> 1), 17);

					// Flight path with decaying bounces
					int distance;
					int bounce = (distance = (flightProgress += flightSpeed + (flightProgress >> 2) / 360 * 15) >> 2) / 360;
					int arc;
					for (arc = (distance >> 1) % 360; arc >= 180; arc -= 180) {}
					if (arc < 0) {
						arc = 0;
					}
					int tilt;
					if ((tilt = distance / 15 % 180) < 0) {
						tilt = 0;
					}
					if (distance / 15 >= 90) {
						tilt = 89;
					}
					int flyX = ((sinTable[tilt] >> 8) * 112 >> 8) - 7;
					int flyY = 80 - (getFontHeight(0) << 1 >> 1) - sinTable[arc] / (1024 + bounce * 512 * bounce);
					if (bounce >= 4) {
						flyY = 80 - (getFontHeight(0) << 1 >> 1);
					} else {
						animFrame = frameCounter >> 7;
					}
					int frame = animFrame % 6;
					if (distance < 2200) {
						drawPart(frame, flyX, flyY, 33, 0);
					}
					setClipArea(0, 0, 128, 80 - (getFontHeight(0) << 1 >> 1));

					// Dust puffs, horizontally jittered by an integer hash
					for (int puff = 0; puff < 8; puff++) {
						int startAt = 1800 + puff * 50;
						if (distance > startAt && distance < startAt + 400) {
							for (int layer = 0; layer < 3; layer++) {
								int puffY = 80 - (getFontHeight(0) << 1 >> 1) - (distance - startAt >> 3) + (nextRandomNonNegative() & 1) + 3;
								int seed;
								int hash;
								drawPart((distance - startAt) * 5 / 400 + 7,
										flyX - 3 + ((hash = (seed = puff + layer + 99999) << 13 ^ seed)
										* (hash * hash * 15731 + 789221) + 1376312589 & 0x7fffffff) % 7, puffY, 33, 0);
							}
						}
					}
					setClipArea(0, 0, 128, 160);
					drawSoftKeys(55, -1);
					return;
				}
				return;
			}

			// STAGE LIST SCREEN
			drawPanel(-2, -1, 0, 0, colorTL, colorTR, colorBL, colorBR, 0xffffff, true, false);

			int found = 0;
			int relocate = 0;

			setClipArea(0, 25, 128, 115);

			// Draw selection list
			for (int row = 0; row < 4; row++) {
				int qRow = 0;
				int rowY;
				if ((rowY = 26 + row * (getFontHeight(0) * 3) + (scrollOffset >> 8)) > 140) {
					break;
				}
				if (rowY + getFontHeight(0) * 3 >= 26) {
					if (phoneIndex == row) {
						graphics2.setColor(blinkOn ? (colorTR & 0xfefefe) >> 1 : colorTR);
					} else {
						graphics2.setColor(phoneIndex >= row ? colorTR : (colorTR & 0xfefefe) >> 1);
					}
					graphics2.fillRect(4, rowY, 120, getFontHeight(0) * 3);
					graphics2.setColor(0);
					graphics2.drawRect(4, rowY, 120, getFontHeight(0) * 3);

					// Result of a cleared stage
					if (phoneIndex > row) {
						if (selRow % levelCount != 6) {
							graphics2.setColor(0);
						} else {
							graphics2.setColor(0xffffff);
						}
						String firstCount = new StringBuffer().append(saveData[row + 17] >> 4).toString();
						String secondCount = new StringBuffer().append(saveData[row + 17] & 0xf).toString();
						String[] args = {firstCount, secondCount};
						drawText(0, new StringBuffer().append(formatString(strings[167], args)).toString(), 10, rowY + getFontHeight(0), 20);
					}
					graphics2.setColor(0xffffff);
					if (phoneIndex == row) {
						drawPart(5 - (frameCounter >> 7) % 6, 11, rowY + (getFontHeight(0) * 3 >> 1), 6, 0);
					}
					byte firstItem = paletteD[(-3 + (currentRow << 2) + row << 1) + 1];
					byte secondItem = paletteD[-3 + (currentRow << 2) + row << 1];
					if (phoneIndex < row) {
						graphics2.setColor(0x7f7f7f);
					} else {
						graphics2.setColor(0xffffff);
					}
					drawText(0, new StringBuffer().append(strings[firstItem + 43]).append(" &").toString(), 4 + (4 + getTextWidth(0, "5-5") + 6),
							rowY + (getFontHeight(0) * 3 >> 1) - 1, 36);
					drawText(0, new StringBuffer().append(strings[secondItem + 43]).toString(), 4 + (4 + getTextWidth(0, "5-5") + 6),
							rowY + (getFontHeight(0) * 3 >> 1) + 1, 20);
				}
			}

			// Cursor
			if (blinkOn) {
				int cursorY = 26 + phoneIndex * (getFontHeight(0) * 3) + (scrollOffset >> 8);
				graphics2.setColor(-1);
				graphics2.drawRect(3, cursorY - 1, 122, getFontHeight(0) * 3 + 2);
			}

			// Item icons of the reached stages
			for (int row = 0; row < 4; row++) {
				int qRow = 0;
				int rowY;
				if ((rowY = 26 + row * (getFontHeight(0) * 3) + (scrollOffset >> 8)) > 140) {
					break;
				}
				if (rowY + getFontHeight(0) * 3 >= 26) {
					byte firstItem = paletteD[(-3 + (currentRow << 2) + row << 1) + 1];
					byte secondItem = paletteD[-3 + (currentRow << 2) + row << 1];
					if (phoneIndex >= row) {
						drawPart(firstItem + 15, 117, rowY + (getFontHeight(0) * 3 >> 1) + 7, 40, 0);
						drawPart(secondItem + 15, 127, rowY + (getFontHeight(0) * 3 >> 1) - 7, 24, 0);
					}
				}
			}
			setClipArea(0, 0, 128, 160);
			drawPart(iconRow + 78, 0, -3, 20, 0);
			align = 0;
			graphics2.setColor(-1);
			drawText(513, strings[36 + (currentRow - 1)], 40, 5, 20);
			drawScrollArrows(canScrollUp, canScrollDown);

			// cursor
			drawSoftKeys(6, backDisabled ? -1 : 7);
			return;
		}

		// MAIN SCREEN
		int elapsed = frameCounter - transitionStart;
		if (selRow != selMax) {
			colorTL = blendColor(colorTable[maxRow << 2], colorTable[currentRow << 2], elapsed, 500);
			colorTR = blendColor(colorTable[(maxRow << 2) + 1], colorTable[(currentRow << 2) + 1], elapsed, 500);
			colorBL = blendColor(colorTable[(maxRow << 2) + 2], colorTable[(currentRow << 2) + 2], elapsed, 500);
			colorBR = blendColor(colorTable[(maxRow << 2) + 3], colorTable[(currentRow << 2) + 3], elapsed, 500);
		}

		// Background panel
		drawPanel(4, 1 + (getFontHeight(513) << 1) + 6 + 3, 120, getFontHeight(0) << 1, colorTL, colorTR, colorBL, colorBR, 0xffffff, true, false);

		String title;
		if (currentRow == 0) {
			title = strings[28];
		} else if (currentRow == 5 && !isUnlocked(currentRow)) {
			title = strings[35];
		} else {
			String number = new StringBuffer().append(currentRow).toString();
			title = new StringBuffer().append(replacePlaceholder(strings[161], number, 1)).append(' ').append(strings[currentRow + 28]).toString();
		}

		// Title bar
		drawText(0, title, 64, 1 + (getFontHeight(513) << 1) + 6 + 3 + (getFontHeight(0) << 1 >> 1) - (getFontHeight(0) >> 1), 17);
		int qRow = 0;
		align = 0;
		graphics2.setColor(0xffffff);

		// Draw menu title
		drawText(513, strings[158], 64, 1, 17);

		// Draw the level icon, sliding between levels while the selection changes
		int iconY = 1 + (getFontHeight(513) << 1);
		if (selRow != selMax) {
			int direction = selRow - selMax;
			int slideX = 64 - direction * 45 * elapsed / 500;
			setClipArea(42, 0, 45, 160);
			drawPart(iconRow + 78, slideX + direction * 45, iconY, 3, 0);
			drawPart(prevIconRow + 78, slideX, iconY, 3, 0);
			setClipArea(0, 0, 128, 160);
		} else {
			drawPart(iconRow + 78, 64, iconY, 3, 0);
		}

		// Left and right arrows with a black outline
		if (blinkOn) {
			int arrowOffset = 0;
			int arrowAngle = 0;
			int arrowSpanX = 0;
			int arrowSpanY = 0;
			int arrowGap = 0;
			int bottomY = iconY + 4;
			int topY = iconY - 4;
			int midY = iconY;
			for (int shadow = 1; shadow >= 0; shadow--) {
				graphics2.setColor(shadow == 1 ? 0 : 0xffffff);
				DirectUtils.getDirectGraphics(graphics2)
						.fillTriangle(90 - shadow, bottomY + shadow, 90 - shadow, topY + shadow, 98 - shadow, midY + shadow,
						graphics2.getColor() & 0xffffff | 0xff000000);
				DirectUtils.getDirectGraphics(graphics2)
						.fillTriangle(38 - shadow, bottomY + shadow, 38 - shadow, topY + shadow, 30 - shadow, midY + shadow,
						graphics2.getColor() & 0xffffff | 0xff000000);
			}
		}

		// bottom area
		if (currentRow != 0) {
			String label = strings[159];
			drawText(0, new StringBuffer().append(label).append(' ').append(levelScores[currentRow]).toString(), 64, 120, 33);
			if (!isUnlocked(currentRow)) {
				drawText(0, strings[160], 64, 120 - getFontHeight(0), 33);
			}
		}

		// Cursor
		drawSoftKeys(isUnlocked(currentRow) ? 6 : -1, 7);
	}
}
