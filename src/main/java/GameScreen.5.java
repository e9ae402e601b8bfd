import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{

	private static int[] crcTable;
	private static int pngPosition;
	private static int pngLength;
	private static boolean pngReady;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] chunkBuffer = new byte[4096];
	private static int chunkLength;
	private static boolean inflateDone;
	private static int inflatePos;
	private static byte[] resourceData = new byte[30702];
	private static Image[] images = new Image[96];
	private static VolumeControl volumeControl;
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static Font largeFont = Font.getFont(64, 1, 0);
	private static int textEffect;
	private static int currentSound = -1;
	private static int nextSound = -1;
	private static Graphics savedGraphics = null;
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipWidth = 128;
	private static int clipHeight = 160;
	private static Graphics3D graphics3D;
	private static int frameTime;
	private static int currentTime;
	private static int lastTime;
	private static int deltaTime;
	private static boolean blinkOn;
	private static int frameCount;
	private static byte[] saveData;
	private static short[] dataTable;
	private static Transform transform;
	private static World world;
	private static byte defaultVolume;
	private static boolean skipOverlay;
	private static String[] strS = new String[182];
	private static int loadStep = 0;
	private static Graphics g;
	private static boolean inGame;
	private static boolean menuRequested;
	private static boolean sceneReady;
	private static GameMidlet midlet;
	public static Thread gameThread;
	private static GameScreen instance;
	private static int lastKey;
	private static boolean menuDrawn;
	private static boolean exiting;
	private static boolean introActive;
	private static boolean dialogOpen;
	private static boolean introLoaded;
	private static boolean menuInitialized;
	private static int dialogItem;
	private static String dialogText;
	private static int[] menuStack = new int[5];
	private static int[] selectionStack = new int[5];
	private static int[] menuItems = new int[11];
	private static int menuDepth;
	private static int selection;
	private static int itemCount;
	private static int menuType;
	private static int menuParam;
	private static int scrollTop;
	private static int pendingMenu;
	private static int resumeMenu;
	private static int textScroll;
	private static int visibleLines;
	private static int dialogScroll;
	private static int recordIndex;
	private static int dialogLineHeight;
	private static int dialogLines;
	private static int textMaxScroll;
	private static int[] sinTable;
	private static float[] orientation;
	private static Vector3 cameraPos;
	private static Vector3 cameraTarget;
	private static Vector3 cameraUp;
	private static Vector3 lightDir;
	private static Vector3[] boneVectors;
	private static int introStartTime;
	private static MeshAppearance introModel;
	private static Transform introTransform;
	private static World introWorld;
	private static Camera introCamera;
	private static int[] pathPoints;
	private static int[] pathAngles;
	private static float cameraYaw;
	private static float angleProgress;
	private static boolean menuReady;
	private static int currentSlot;
	private static int currentLevel;
	private static int levelProgress;
	private static int gameState;
	private static boolean startNewGame;

	public static void stopGame()
	{
		gameThread = null;
		stopSounds();
		saveSettings();
	}

	private static void exitGame()
	{
		GameMidlet app;
		(app = midlet).destroyApp(false);
	}

	private static void enterMenu()
	{
		int step = 1;
		stopSounds();
		menuRequested = false;
		initMenu();
	}

	private static void setContinueAction(int first, int second, int target)
	{
		dataTable[317] = 3;
		dataTable[318] = (short) target;
	}

	private static void initMenu()
	{
		if (introActive)
		{
			loadImages(1);
			loadTexts(1);
			saveData[0] = 0;
			confirmItem(9);
			return;
		}
		visibleLines = 94 / getFontHeight(512);
		exiting = false;
		menuDepth = -1;
		if (inGame)
		{
			if (resumeMenu != -1)
			{
				pushMenu(resumeMenu);
				resumeMenu = -1;
			}
			else
			{
				pushMenu(2);
			}
			stopSounds();
			return;
		}
		loadImages(2);
		loadTexts(2);
		if (!menuInitialized)
		{
			try
			{
				String appProperty;
				if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null
						|| appProperty.equals(""))
				{
					dataTable[379] = 2;
				}
			}
			catch (Exception ex)
			{
				dataTable[379] = 2;
			}
			int entryId = 3;
			int newEntry = 16;
			int menuId = 0;
			int index = findMenuEntry(0, 3);
			short base = dataTable[286];
			insertMenuEntry(0, 16, dataTable[160 + (base + 4 + index)]);
			if (!menuInitialized)
			{
				// remove entry 3 from the main menu
				int removedEntry = 3;
				int mainMenu = 0;
				int removeIndex = findMenuEntry(0, 3);
				short mainBase = dataTable[286];
				short count = dataTable[160 + (mainBase + 2)];
				for (int i = removeIndex; i < count - 1; i++)
				{
					dataTable[160 + (mainBase + i + 3)] = dataTable[160 + (mainBase + i + 4)];
				}
				dataTable[160 + (mainBase + count + 2)] = -1;
				insertMenuEntry(0, 21, 4);
				saveProgress();
				saveRecords();
				menuReady = true;
				menuInitialized = true;
			}
		}
		pushMenu(0);
		if (pendingMenu != -1)
		{
			pushMenu(pendingMenu);
			pendingMenu = -1;
		}
	}

	private static boolean updateMenu()
	{
		if (introActive)
		{
			if (!introLoaded && !dialogOpen)
			{
				introStartTime = -1;
				buildSinTable();
				stopSound(0);
				loadTexts(2);
				loadImages(2);
				prepareModels(1);

				cameraPos = new Vector3();
				cameraPos.x = 0.0f;
				cameraPos.y = 0.0f;
				cameraPos.z = 0.0f;

				cameraTarget = new Vector3();
				cameraTarget.x = 0.0f;
				cameraTarget.y = 0.0f;
				cameraTarget.z = 0.0f;

				cameraUp = new Vector3();
				cameraUp.x = 0.0f;
				cameraUp.y = 0.0f;
				cameraUp.z = 0.0f;

				lightDir = new Vector3();
				lightDir.x = 0.0f;
				lightDir.y = 0.0f;
				lightDir.z = 0.0f;
				orientation = new float[4];

				new Transform();
				new Transform();
				boneVectors = new Vector3[8];
				for (int i = 0; i < 8; i++)
				{
					boneVectors[i] = new Vector3();
					boneVectors[i].x = 0.0f;
					boneVectors[i].y = 0.0f;
					boneVectors[i].z = 0.0f;
				}

				introTransform = new Transform();

				swapWorld(introWorld = new World());

				introCamera = createCamera();

				introModel = cloneModel(0);
				showNode(introModel, true);
				disableCulling(introModel);
				setNodeColor(introModel, -1);
				initTextureCache();
				bindTexture(introModel, 28);
				MeshAppearance ma = introModel;

				world.addChild(ma.mesh);
				ma.mesh.setRenderingEnable(true);

				pathPoints = null;
				pathPoints = readIntChunk(0, 2771, 288, pathPoints);

				pathAngles = null;
				pathAngles = readIntChunk(0, 3059, 60, pathAngles);

				cameraYaw = 0.0f;
				angleProgress = 0.0f;

				prepareModels(2);

				loadImages(13);

				initTextureCache();

				playSound(0, 1);

				introStartTime = currentTime;

				introLoaded = true;
			}
			sceneReady = true;
			return true;
		}
		if (exiting)
		{
			return false;
		}
		// keep the selection inside the visible window
		while (scrollTop > selection)
		{
			scrollTop--;
		}
		while (scrollTop + visibleLines <= selection)
		{
			scrollTop++;
		}
		if (menuType == 0)
		{
			getFontHeight(512);
		}
		sceneReady = true;
		return true;
	}

	private static boolean confirmItem(int item)
	{
		short confirm = dataTable[313 + ((item << 2) + 1)];
		if (!dialogOpen && confirm == 1)
		{
			dialogOpen = true;
			dialogItem = item;
			int id = item;

			if ((dialogText = item == 1 ? strS[26] : null) == null)
				dialogText = replaceNum(strS[5], strS[dataTable[313 + ((item << 2) + 3)]], 1);

			layoutText(512, dialogText, 96, 94, false);

			dialogScroll = 0;
			return false;
		}
		return true;
	}

	private static void handleItem(int item, int action)
	{
		short type = dataTable[313 + (item << 2)];
		short value = dataTable[313 + ((item << 2) + 1)];

		if (action == 1 && item == 16)
		{
			openLink();
		}
		if (type == 1 && action == 1)
		{
			pushMenu(value);
		}
		if (type == 4 && action == 1)
		{
			saveData[value] = (byte) (1 - saveData[value]);
			saveSettings();
			if (value == 0) stopSounds();
			if (value == 1 && saveData[1] != 0) vibrate(500);
		}
		if (type == 5)
		{
			if (action == 1)
				stepOption(value, 100);
			if (action == 2)
				stepOption(value, 1);
			if (action == 3)
				stepOption(value, -1);
			if (value == 0 && saveData[value] == 0)
				stopSounds();
			saveSettings();
		}
		if (type == 2 && action == 1 && confirmItem(item))
		{
			int id = item;
			if (item == 11) exiting = true;
			if (id == 5) exitGame();
			if (id == 13) popMenu();
			if (id == 14)
			{
				handleItem(dialogItem, 1);
				dialogOpen = false;
			}
			if (id == 15) dialogOpen = false;
			if (id == 7)
			{
				int saved = recordIndex;
				for (int i = 0; i < 7; i++)
					resetRecord(i);
				recordIndex = saved;
			}
			if (id == 9)
			{
				saveData[2] = defaultVolume;

				if (saveData[2] == 0)
				{
					saveData[2] = 32;
				}
				saveData[0] = 1;
				setVolume(saveData[2]);
			}
		}
		if (type == 3 && action == 1 && confirmItem(item))
		{
			int id = item;

			if (item == 1)
			{
				pushMenu(8);
				saveData[22] = 0;
				saveProgress();
				currentLevel = 0;
			}
			if (id == 0)
			{
				currentSlot = saveData[21];
				currentLevel = saveData[22];

				saveData[4 + (currentSlot - 1 << 1)] = (byte) (((saveData[23] + 127 << 8 | saveData[24] + 127) >> 8) - 127);
				saveData[4 + (currentSlot - 1 << 1) + 1] = (byte) ((saveData[23] + 127 << 8 | saveData[24] + 127) - 127);
				levelProgress = 0;
				pushMenu(9);
				gameState = 3;
			}
			if (id == 12)
			{
				exiting = true;
				startNewGame = true;
				saveProgress();
				saveRecords();
			}
			resetKeys();
		}
	}

	private static void buildMenu()
	{
		int menuId = menuStack[menuDepth];
		short base = dataTable[menuId + 286];

		menuType = dataTable[base + 160];
		menuParam = dataTable[160 + (base + 1)];

		itemCount = 0;
		scrollTop = 0;

		if (menuType == 0)
		{
			int firstEnabled = -1;
			for (int i = 3; i < dataTable[160 + (base + 2)] + 3; i++)
			{
				short entry;
				if ((entry = dataTable[160 + (base + i)]) != -1
						&& dataTable[313 + ((entry << 2) + 2)] != 2)
				{
					menuItems[itemCount] = entry;

					if (firstEnabled == -1 && dataTable[313 + ((entry << 2) + 2)] == 0)
					{
						firstEnabled = itemCount;
					}

					itemCount++;
				}
			}

			if (dataTable[313 + ((selection << 2) + 2)] != 0 && firstEnabled > -1)
			{
				selection = firstEnabled;
			}
			return;
		}
		if (menuType == 1)
		{
			String txt = "";
			short source = dataTable[160 + (base + 2)];
			short textId = dataTable[160 + (base + 3)];
			switch (source)
			{
			case 1:
				txt = strS[textId];
				if (menuId == 3) txt = new StringBuffer().append(txt).append("\n\n").append(strS[60]).toString();
				break;
			case 2:
				if (textId < 256) txt = scoreText(textId);
				break;
			case 3:
				if (textId < 256) txt = totalScoreText();
				break;
			default:
				break;
			}

			layoutText(512, txt, 96, 94, false);
			textScroll = 0;
			itemCount++;
			return;
		}
		if (menuType == 2)
		{
			openScreen(menuId);
		}
	}

	private static void pushMenu(int id)
	{
		if (menuDepth >= 0) selectionStack[menuDepth] = selection;
		menuDepth++;

		menuStack[menuDepth] = id;

		selection = 0;
		buildMenu();
	}

	private static void popMenu()
	{
		menuDepth--;
		selection = selectionStack[menuDepth];

		buildMenu();
	}

	private static int findMenuEntry(int menu, int entry)
	{
		short base = dataTable[menu + 286];
		for (int i = 0; i < dataTable[160 + (base + 2)]; i++)
		{
			if (dataTable[160 + (base + 3 + i)] == entry)
			{
				return i;
			}
		}
		return -1;
	}

	private static void insertMenuEntry(int menu, int entry, int before)
	{
		int index = findMenuEntry(menu, before);
		int value = entry;
		short base = dataTable[menu + 286];
		for (int i = dataTable[160 + (base + 2)] - 1; i > index; i--)
		{
			dataTable[160 + (base + i + 3)] = dataTable[160 + (base + i + 2)];
		}
		dataTable[160 + (base + index + 3)] = (short) value;
	}

	private static void openLink()
	{
		int unused = 0;
		boolean opened;
		if (opened = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL")))
		{
			exitGame();
		}
	}

	// scroll arrows with a black shadow below white triangles
	private static void drawSmallArrows(boolean up, boolean down)
	{
		if (skipOverlay)
		{
			return;
		}
		int size = 160 - (159 - getFontHeight(512)) >> 1;
		int y = 160 - size;
		int half = size;
		g.setColor(0);
		if (up)
		{
			DirectUtils.getDirectGraphics(g)
					.fillTriangle(64 - half, y - 1, 64, y - size - 1, half + 64, y - 1,
							g.getColor() & 0xffffff | 0xff000000);
		}
		if (down)
		{
			DirectUtils.getDirectGraphics(g)
					.fillTriangle(64 - half, y + 1, 64, y + size + 1, half + 64, y + 1,
							g.getColor() & 0xffffff | 0xff000000);
		}
		y--;
		g.setColor(16777215);
		if (up)
		{
			DirectUtils.getDirectGraphics(g)
					.fillTriangle(65 - half, y - 1, 65, y - size - 1, half + 65, y - 1,
							g.getColor() & 0xffffff | 0xff000000);
		}
		if (down)
		{
			DirectUtils.getDirectGraphics(g)
					.fillTriangle(65 - half, y + 1, 65, y + size + 1, half + 65, y + 1,
							g.getColor() & 0xffffff | 0xff000000);
		}
	}

	private static void drawSoftKeys(int left, int right)
	{
		if (skipOverlay)
		{
			return;
		}
		textEffect = 0;
		g.setColor(7385061);
		if (left != -1)
		{
			drawText(512, strS[left], 2, 159 - getFontHeight(512), 20);
		}
		if (right != -1)
		{
			drawText(512, strS[right], 126, 159 - getFontHeight(512), 24);
		}
	}

	private static void paint2()
	{
		setClipRect(0, 0, 128, 160);

		if (dialogOpen)
		{
			drawHud();
			int unused = 0;

			g.setColor(7385061);

			drawTextLines(512, 16, 36, dialogScroll * dialogLineHeight);
			boolean up = false;
			if (dialogScroll > 0) up = true;
			boolean down = false;
			if (dialogScroll < dialogLines - 1) down = true;

			drawSmallArrows(up, down);

			drawSoftKeys(3, 4);
			return;
		}

		if (introActive)
		{
			int skyColor = 7935189;
			int seaColor = 16758091;
			int finished = 0;
			g.setColor(seaColor);
			g.fillRect(0, 0, 128, 160);

			int elapsed;
			int rise = (elapsed = currentTime - introStartTime) * 160 >> 13;
			int horizon = 100;
			int shift = 0;

			if (elapsed >> 6 >= 150)
			{
				shift = -((elapsed >> 5) - 300);
			}
			if (rise > 80)
			{
				rise = 80;
				if (elapsed * 160 >> 13 > 96 && (horizon = 100 + (elapsed * 160 >> 13) - 96) > 160)
				{
					horizon = 160;
				}
			}

			int offsetY;
			int depth;
			if ((depth = (offsetY = shift * 160 >> 7) + horizon - 160 + 40) < 0)
			{
				int bottom;
				if ((bottom = 224 + (depth >> 1)) < 160)
				{
					bottom = 160;
				}
				int left;
				if ((left = -64 - (depth >> 1)) > 0)
				{
					left = 0;
				}
				int right;
				if ((right = 192 + (depth >> 1)) < 128)
				{
					right = 128;
				}
				int frameTop = 80 + (depth + 320 << 1);
				int frameX = -1;
				int frameY = -1;
				if (frameTop + 37 < 0 && depth < -320)
				{
					frameX = -frameTop - 37 >> 1;
					frameY = -frameTop - 37;
				}
				if (frameX > 8)
				{
					frameX = 8;
				}
				if (frameY > 26)
				{
					frameY = 26;
					instance.keyPressed(dataTable[4] - 50);
				}
				int frameW = 128 - (frameX << 1);
				int frameH = 160 - (frameY << 1);
				if (frameX + frameW < 120)
				{
					frameW = 120 - frameX;
				}
				if (frameY + frameH < 140)
				{
					frameH = 140 - frameY;
				}
				drawPanel(frameX, frameY, frameW, frameH, 45527, 16758091, 31931, 16745238, 31931, true,
						left, 0, right, bottom);
				if (depth < -80)
				{
					finished = 1;
				}
			}

			drawColorBands(0, offsetY, 128, horizon, skyColor, seaColor, 20, false);

			drawPart(27, 64, 160 - rise + offsetY, 3, 0);

			if (horizon < 160)
			{
				drawColorBands(0, horizon + offsetY, 128, 160 - horizon, seaColor, skyColor, 12, false);
				// mirrored rows below the horizon, shifted by the sine wave
				for (int row = 0; row < 100; row++)
				{
					int top = offsetY + horizon;
					int wave = (100 - row << 8) / (row + 1);
					int frame;
					if ((frame = 100 - row - (160 - rise + offsetY - top) - 50
							+ (sinTable[(row + wave + (currentTime >> 2)) % 360] << 2 >> 16)) >= 0
							&& frame < 100)
					{
						drawSprite(27, 64, top + row, 17, 73, 1, 0, frame);
					}
				}
			}

			setClipRect(0, 0, 128, 160);

			if (finished != 0) drawIntroOverlay();

			drawSoftKeys(57, -1);
			return;
		}

		menuDrawn = true;

		drawHud();
		int y = 36;
		int leftKey = -1;
		int unusedIndex = 0;
		boolean up = false;
		boolean down = false;
		int rightKey;

		if (menuDepth > 0)
			rightKey = 7;
		else if (inGame)
			rightKey = 10;
		else
			rightKey = 9;

		switch (menuType)
		{
		case 0:
			for (int i = scrollTop; i < itemCount && i - scrollTop < visibleLines; i++)
			{
				int offset = menuItems[i] << 2;
				short type = dataTable[offset + 313];
				short value = dataTable[313 + (offset + 1)];
				short state = dataTable[313 + (offset + 2)];
				short textId = dataTable[313 + (offset + 3)];
				String text = strS[textId];
				int color = 7385061;

				if (type == 4)
				{
					String label = new StringBuffer().append(text).append(" : ").toString();
					if (saveData[value] == 1)
						text = new StringBuffer().append(label).append(strS[11]).toString();
					else
						text = new StringBuffer().append(label).append(strS[12]).toString();
				}

				int x = 64;

				if (type == 5)
				{
					text = new StringBuffer().append(text).append(" : ").toString();
					int width;
					int barX;
					x = (barX = 64 - ((width = getTextWidth(512, text)) + 32 >> 1) + width) - (width >> 1);

					if (value == 0)
						drawBar(barX, y, 32, getFontHeight(512), saveData[2]);
					else
						drawBar(barX, y, 32, getFontHeight(512), saveData[value]);
				}

				if (state == 1)
				{
					color = 5592405;
				}
				else if (i == selection)
				{
					color = 16777215;

					if (type == 4)
						leftKey = 8;
					else if (type == 5)
					{
						if (value == 0)
						{
							int on = 0;
							if (saveData[2] != 0) on = 1;
							leftKey = on + 11;
						}
						else
						{
							int on = 0;
							if (saveData[value] != 0) on = 1;
							leftKey = on + 11;
						}
					}
					else
						leftKey = 6;
				}

				textEffect = 0;
				g.setColor(color);

				drawText(512, text, x, y, 17);

				if ((type == 5 || type == 6) && i == selection)
				{
					int width = getTextWidth(
							512,
							new StringBuffer()
									.append(strS[dataTable[313 + ((offset >> 2 << 2) + 3)]])
									.append(type == 5 ? " : " : "")
									.toString());
					int extra = 1;
					if (type == 5) extra = 32;
					int rowY = y;
					int total = width + extra + 2 + 2;
					int gap = 1;
					int gapY = 1;

					if (!skipOverlay)
					{
						int centerY = rowY + (getFontHeight(512) >> 1);
						int halfHeight = getFontHeight(512) >> 1;
						int half = total >> 1;
						int left = 64 - half;
						int right = half + 64;
						int arrowW = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
						int clamped = 0;

						if (left - arrowW < 0)
						{
							left = arrowW;
							clamped = 1;
						}

						if (right + arrowW >= 128)
						{
							right = 128 - arrowW;
							clamped = 1;
						}

						// arrows that hit the screen edge only show while blinking
						if (clamped == 0 || blinkOn)
						{
							g.setColor(16777215);

							DirectUtils.getDirectGraphics(g)
									.fillTriangle(
											left - 1,
											centerY - halfHeight,
											left - arrowW,
											centerY,
											left - 1,
											centerY + halfHeight,
											g.getColor() & 0xffffff
													| 0xff000000);

							DirectUtils.getDirectGraphics(g)
									.fillTriangle(
											right + 1,
											centerY - halfHeight,
											right + arrowW,
											centerY,
											right + 1,
											centerY + halfHeight,
											g.getColor() & 0xffffff
													| 0xff000000);
						}
					}
				}
				y += getFontHeight(512);
			}

			if (scrollTop > 0) up = true;
			if (scrollTop < itemCount - visibleLines) down = true;

			drawSmallArrows(up, down);

			drawSoftKeys(leftKey, rightKey);
			return;
		case 1:
			g.setColor(7385061);

			drawTextLines(512, 16, 36, textScroll);
			if (textScroll > 0) up = true;
			if (textScroll < textMaxScroll) down = true;
			drawSmallArrows(up, down);

			drawSoftKeys(-1, rightKey);
			return;
		case 2:
			{
				int menuId;
				updateScreen(menuId = menuStack[menuDepth]);
				drawScreen(menuId);
				break;
			}
		default:
			break;
		}
	}

}
