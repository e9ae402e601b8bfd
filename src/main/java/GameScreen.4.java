import java.io.DataInputStream;
import java.io.IOException;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.PlayerListener;

public final class GameScreen
        extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int frameCounter2;
    private static int clipHeight;
    private static boolean paused;
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[]         dataA = new byte[30702];
    private static int dataOffset;
    private static byte[]         dataB = new byte[30702];
    private static PlayerListener playerListener;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont2 = Font.getFont(0, 0, 8);
    private static int tick;
    private static int focusIndex2 = -1;
    private static int subMode = -1;
    private static Graphics graphics = null;
    private static int clipY = 0;
    private static int viewWidth = 128;
    private static int viewHeight = 160;
    private static Graphics3D graphics3D;
    private static int score;
    private static int currentTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int animTick;
    private static int cameraY;
    private static int cameraX2;
    private static int ammo;
    private static int averageDelta;
    private static int combo;
    private static byte[] saveData;
    private static byte[] menuLayout;
    private static short[] dataTable;
    private static int[] chunkSizes;
    private static Transform worldTransform;
    private static World world;
    private static MeshAppearance[] actors;
    private static boolean frameTimerEnabled;
    private static boolean resourcesLoaded;
    private static byte laneIndex;
    private static boolean stateChanged;
    private static int distance;
    private static DataInputStream dataStream;
    private static String[] strings = new String[182];
    private static int[] keyCodes = new int[20];
    private static boolean[] keyHeld = new boolean[111];
    private static boolean[] keyEvents = new boolean[20];
    private static int keyCount = 0;
    private static boolean inputReceived;
    private static boolean frameReady;
    private static boolean gameOver3;
    private static boolean inRace;
    private static boolean inResults;
    public static boolean isHidden;
    private static boolean loadDone;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int bonusScore;
    private static Object inputLock = new Object();
    private static boolean drawing;
    private static boolean gameStarted;
    private static boolean dialogOpen;
    private static boolean nextLevel;
    private static boolean configLoaded;
    private static int cameraTilt;
    private static String dialogText;
    private static int[] levelCounts = new int[5];
    private static int[] unlockFlags = new int[11];
    private static int         levelIndex;
    private static int lastY;
    private static int selectedTrack;
    private static int nodeType;
    private static int messageIndex;
    private static int hudFrame;
    private static int countdown;
    private static int nextLevel3;
    private static int playerLane;
    private static int hits;
    private static int bonus;
    private static int animCounter;
    private static int[] recordInts;
    private static String[] rankNames;
    private static int rowCount;
    private static int maxScroll;
    private static int pageNo;
    private static int layoutFont;
    private static int layoutX;
    private static int layoutY;
    private static String messageText;
    private static int elapsedSeconds;
    private static int dayNumber;
    private static int monthNum;
    private static int raceDay;
    private static String numberText;
    private static int timeZoneOffset;
    private static int lastCheckTime;
    private static int[] backX;
    private static int[] backY;
    private static int[] menuTableC;
    private static int[] scaleTable;
    private static int[] particleData;
    private static int angleTick;
    private static int crashTime;
    private static int lastCheckTime2;
    private static int boostCount;
    private static int boostTimer;
    private static MeshAppearance[] modelNodes;
    private static Vector3          ambientColor;
    private static Vector3          cameraPos2;
    private static Vector3          cameraTarget2;
    private static Vector3 upVector;
    private static Vector3 cameraVec;
    private static Vector3 cameraUpVec;
    private static Vector3 cameraLookVec;
    private static int[] hudData;
    private static float camOffsetX;
    private static float camOffsetZ;
    private static float camZ;
    private static int focusIndex;
    private static int animPhase;
    private static float sceneTime;
    private static int lastCar;
    private static boolean finished;
    private static byte[] columnHeights;
    private static int[] colorTable;
    private static byte[] roadTable;
    private static int[] hillHeights;
    private static int[] scoreWeights;
    private static int currentRow;
    private static int levelCount;
    private static int difficulty;
    private static int lastInputTime;
    private static int scrollOffset;
    private static int fadeTarget;
    private static boolean trackPlaying;
    private static boolean trackMuted;
    private static int[] levelScores;
    private static int pageIndex;
    private static int cursorX;
    private static int angleAccum;
    private static int flashTimer;
    private static int eventCode;
    private static int eventArg;
    private static boolean eventFired;
    private static int lastResultTime;
    private static boolean chaseActive;
    private static boolean aiEnabled;
    private static int laneLeft;
    private static int laneRight;
    private static int[] actorStates;
    private static int[] actorTimes;
    private static int actorCount;
    private static int playerIndex;
    private static int hudX;
    private static int failCount;
    private static int currentLevel;
    private static int mode;
    private static int heading;
    private static int chaseStart;
    private static int chaseLength;
    private static byte[] controlMap;
    private static int[] soundTableA;
    private static int[] soundTableB;
    private static int[] soundTableC;
    private static int[] soundTableD;
    private static byte[] frameTable;
    private static byte[] frameOffsets;
    private static byte[] frameAtlas;
    private static byte[] paletteD;
    private static int[] stateTable;
    private static int trackCount;
    private static int trackStep;
    private static int startSide;
    private static Sprite[] sprites = new Sprite[5];
    private static int spriteCount2;
    private static int spriteAnim;
    private static byte dropPhase;
    private static int spriteAlpha;
    private static boolean introMode;
    private static int[] gearTable;
    private static int allowedDirs;
    private static int screenState;
    private static boolean gameOver;
    private static int gameClock;
    private static int clockDelta;
    private static int clockBase;
    private static int progressValue;
    private static int lineIndex;
    private static int lastEventTime;
    private static int lastEventTime2;
    private static int lastHintTime;
    private static int lastTipTime;
    private static int lastMenuTime;
    private static int sparkTimer;
    private static int debrisCount;
    private static int scoreAccum;
    private static boolean wonRace;
    private static boolean lostRace;
    private static int pendingX;
    private static int lossStreak;

    public final void run() {
        frameTimerEnabled = false;
        animCounter = -1;
        frameReady = true;
        try {
            openResource("i", 0L);
            menuLayout = new byte[11];
            readBytes(0, 11, menuLayout);
            dataTable = new short[441];
            for (int i = 0; i < 441; ++i) {
                dataTable[i] = dataStream.readShort();
            }
            chunkSizes = new int[123];
            for (int i = 0; i < 123; ++i) {
                chunkSizes[i] = dataStream.readInt();
            }
            closeResourceStream();
        } catch (IOException _ex) {
        }
        if (graphics3D == null) {
            graphics3D = Graphics3D.getInstance();
        }
        worldTransform = null;
        world = null;
        actors = new MeshAppearance[12];
        for (int i = 0; i < 12; ++i) {
            actors[i] = null;
        }
        prepareModels(0);
        if (!frameTimerEnabled) {
            combo = (int) System.currentTimeMillis();
            score = 0;
            cameraY = 0;
            cameraX2 = 0;
            resetTimer();
            if ((saveData = readRecord("ropt")) == null || saveData.length != 25) {
                saveData = new byte[25];
                for (int i = 0; i < 25; ++i) {
                    saveData[i] = 0;
                }
                saveData[0] = 1;
                saveData[1] = 1;
                saveData[2] = 0;
            }
            laneIndex = saveData[2];
            saveData[2] = 0;
            timeZoneOffset = -1;
            gameStarted = true;
            countdown = -1;
            nextLevel = false;
            configLoaded = false;
            messageIndex = -1;
            nextLevel3 = -1;
            dialogOpen = false;
            backX = readIntChunk(0, 2339, 96, backX);
            backY = readIntChunk(0, 2435, 144, backY);
            menuTableC = readIntChunk(0, 2579, 192, menuTableC);
            introMode = false;
            gearTable = new int[9];
            gearTable[0] = -1;
            gearTable[2] = 9;
            gearTable[3] = -2;
            gearTable[4] = 4;
            gearTable[5] = 8;
            gearTable[6] = 2;
            gearTable[7] = 0;
            allowedDirs = 255;
            progressValue = 256;
            lineIndex = 0;
            lastCar = -1;
            keySequenceIndex = 0;
            nextHintTime = -5000;
            loadSlot = 0;
            finished = false;
            currentRow = -1;
            scrollOffset = 0;
            fadeTarget = 0;
            trackPlaying = false;
            trackMuted = false;
            cursorX = 0;
            angleAccum = 0;
            flashTimer = 0;
            lastCheckTime = 0;
            angleTick = 0;
            crashTime = -10000;
            lastCheckTime2 = -10000;
            boostCount = 0;
            boostTimer = 0;
            eventCode = -1;
            eventArg = 0;
            lastResultTime = 0;
            laneLeft = 1;
            laneRight = 2;
            actorCount = 5;
            currentLevel = 0;
            mode = 0;
            heading = 0;
            trackCount = 0;
            trackStep = 1;
            startSide = 0;
            for (int i = 0; i < 5; ++i) {
                sprites[i] = new Sprite();
                sprites[i].mapY = 0;
                sprites[i].mapW = 0;
                sprites[i].mapH = 0;
                sprites[i].scrollX = -1;
                sprites[i].scrollY = 0;
                sprites[i].timer = 0;
                sprites[i].menuIndex = 0;
                sprites[i].score = 0;
                sprites[i].ammo = 0;
                sprites[i].health = 0;
            }
            stateTable = readIntChunk(0, 1843, 440, stateTable);
            tempPoints = new int[2];
            buttonPoints = new int[8];
            projected = new int[2];
            scaleTable = new int[8];
            scaleTable[0] = -131072;
            scaleTable[1] = -46080;
            scaleTable[2] = -24576;
            scaleTable[3] = -12288;
            scaleTable[4] = 512;
            scaleTable[5] = 12288;
            scaleTable[6] = 24576;
            scaleTable[7] = 36864;
            actorStates = new int[54];
            actorTimes = new int[12];
            soundTableA = readIntChunk(0, 1091, 136, soundTableA);
            soundTableB = readIntChunk(0, 1227, 104, soundTableB);
            soundTableC = readIntChunk(0, 1331, 68, soundTableC);
            soundTableD = readIntChunk(0, 1399, 52, soundTableD);
            frameTable = readByteChunk(0, 1074, 17, frameTable);
            paletteD = readByteChunk(0, 1024, 50, paletteD);
            controlMap = readByteChunk(0, 1451, 5, controlMap);
            frameOffsets = readByteChunk(0, 1456, 20, frameOffsets);
            frameAtlas = readByteChunk(0, 1476, 36, frameAtlas);
            columnHeights = new byte[10];
            columnHeights[0] = 1;
            columnHeights[1] = 1;
            columnHeights[2] = 1;
            columnHeights[3] = 2;
            columnHeights[4] = 2;
            columnHeights[5] = 3;
            columnHeights[6] = 4;
            columnHeights[7] = 4;
            columnHeights[8] = 5;
            columnHeights[9] = 5;
            colorTable = readIntChunk(0, 1512, 128, colorTable);
            roadTable = readByteChunk(0, 1640, 7, roadTable);
            hillHeights = readIntChunk(0, 1647, 28, hillHeights);
            scoreWeights = readIntChunk(0, 1675, 20, scoreWeights);
            levelScores = new int[7];
            particleData = new int[300];
            for (int i = 0; i < 100; ++i) {
                particleData[i * 3] = (nextRandomNonNegative() % 256) << 8;
                particleData[i * 3 + 1] = (nextRandomNonNegative() % 160) << 8;
                particleData[i * 3 + 2] = nextRandomNonNegative() & 7;
            }
            loadTables();
            splinePoints = new Vector3[75];
            for (int i = 0; i < 69; ++i) {
                splinePoints[i] = new Vector3();
                splinePoints[i].x = 0.0f;
                splinePoints[i].y = 0.0f;
                splinePoints[i].z = 0.0f;
            }
            loadStrings(0);
            frameTimerEnabled = true;
            enterState(0);
            resourcesLoaded = true;
        }
        gameOver3 = false;
        inRace = false;
        inResults = false;
        loadDone = false;
        stateChanged = false;
        isHidden = false;
        loadMenu();
        resetKeys();
        mainLoop:
        while (true) {
            if (gameThread == null) {
                return;
            }
            drawing = false;
            do {
                if (!isHidden) {
                    updateTimer();
                    for (int i = 0; i < keyCount; ++i) {
                        final int set = keyCodes[i];
                        if (keyEvents[i]) {
                            keyHeld[set] = true;
                            if (!inRace) {
                                if (dialogOpen) {
                                    if (isKeyMatch(set, 196612)) {
                                        handleAction(14, 1);
                                    }
                                    if (isKeyMatch(set, 43)) {
                                        handleAction(15, 1);
                                    }
                                    if (isKeyMatch(set, 131072)) {
                                        --bonus;
                                        if (bonus < 0) {
                                            bonus = 0;
                                        }
                                    }
                                    if (isKeyMatch(set, 131074)) {
                                        ++bonus;
                                        if (bonus >= rowCount - 1) {
                                            bonus = rowCount - 1;
                                        }
                                    }
                                } else if (gameStarted) {
                                    if (nextLevel && isKeyMatch(set, 262153)) {
                                        gameStarted = false;
                                        prepareStage(1);
                                        clearStrings(1);
                                        loadMenu();
                                        resetKeys();
                                    }
                                } else {
                                    switch (nodeType) {
                                        case 0: {
                                            int delta = 0;
                                            if (isKeyMatch(set, 131072)) {
                                                delta = -1;
                                            }
                                            if (isKeyMatch(set, 131074)) {
                                                delta = 1;
                                            }
                                            // skip entries whose table flag is non-zero
                                            while (delta != 0) {
                                                blinkOn = true;
                                                animTick = score;
                                                lastY += delta;
                                                if (lastY < 0) {
                                                    lastY = selectedTrack - 1;
                                                }
                                                if (lastY >= selectedTrack) {
                                                    lastY = 0;
                                                }
                                                final short entry = dataTable[313 + ((unlockFlags[lastY] << 2) + 2)];
                                                if (entry == 0) {
                                                    delta = 0;
                                                }
                                            }
                                            final int action = unlockFlags[lastY];
                                            if (!isKeyMatch(set, 196612) && !isKeyMatch(set, 131085)
                                                    && !isKeyMatch(set, 131087)) {
                                                break;
                                            }
                                            int actionMode = 1;
                                            if (!isKeyMatch(set, 196612)) {
                                                if (isKeyMatch(set, 131085)) {
                                                    actionMode = 2;
                                                } else if (isKeyMatch(set, 131087)) {
                                                    actionMode = 3;
                                                }
                                            }
                                            handleAction(action, actionMode);
                                            break;
                                        }
                                        case 1: {
                                            final int mydata_count = levelCounts[levelIndex];
                                            if (mydata_count == 6) {
                                                if (isKeyMatch(set, 131074)) {
                                                    if (pageNo < maxScroll) {
                                                        clampScroll(2);
                                                    }
                                                } else if (isKeyMatch(set, 131072)) {
                                                    if (pageNo > 0) {
                                                        clampScroll(4);
                                                    }
                                                } else if (isKeyMatch(set, 43)) {
                                                    popMenu();
                                                } else if (isKeyMatch(set, 196612)) {
                                                    if (levelCounts[levelIndex] == 6) {
                                                        checkUpdate();
                                                    } else {
                                                        exitMidlet();
                                                    }
                                                }
                                                continue;
                                            }
                                            if (isKeyMatch(set, 131074)) {
                                                ++playerLane;
                                            }
                                            if (isKeyMatch(set, 131072)) {
                                                --playerLane;
                                            }
                                            if (playerLane > maxScroll) {
                                                playerLane = maxScroll;
                                            }
                                            if (playerLane < 0) {
                                                playerLane = 0;
                                            }
                                            break;
                                        }
                                        case 2:
                                            handleKeyPress(set, levelCounts[levelIndex]);
                                            if (isKeyMatch(set, 131072) || isKeyMatch(set, 131074)) {
                                                blinkOn = true;
                                                animTick = score;
                                            }
                                            continue;
                                        default:
                                            break;
                                    }
                                    if (isKeyMatch(set, 43)) {
                                        if (levelIndex == 0) {
                                            if (gameOver3) {
                                                handleAction(11, 1);
                                            } else {
                                                handleAction(5, 1);
                                            }
                                        } else {
                                            handleAction(13, 1);
                                        }
                                    }
                                }
                            } else if (screenState == 5) {
                                if (isKeyMatch(set, 196612)) {
                                    if (sparkTimer == 5 && debrisCount == 0 && currentTime - lastEventTime >= 2000) {
                                        menuSelected = 0;
                                        roundPoints = 0;
                                        final boolean win = (hudX >= 5);
                                        if (win) {
                                            saveData[17 + difficulty] = (byte) (hudX << 4 | failCount & 0xf);
                                            difficulty++;
                                            saveData[22] = (byte) difficulty;
                                            if (difficulty >= 4) {
                                                final int level = currentRow % levelCount;
                                                final int levelScore = saveData[4 + (currentRow % levelCount - 1 << 1)] + 127 << 8
                                                        | saveData[4 + (currentRow % levelCount - 1 << 1) + 1] + 127;
                                                if (animCounter != level || recordInts == null) {
                                                    loadRecords(level);
                                                }
                                                int rank = -1;
                                                if (levelScore > recordInts[0]) {
                                                    final int now = (int) (System.currentTimeMillis() / 1000L);
                                                    splitTime(now);
                                                    if (timeZoneOffset == -1) {
                                                        timeZoneOffset = TimeZone.getDefault().getOffset(1, raceDay, monthNum - 1,
                                                                dayNumber, 1, elapsedSeconds * 1000) / 1000;
                                                    }
                                                    splitTime(now + timeZoneOffset);
                                                    numberText = strings[2];
                                                    appendNumber(1, raceDay);
                                                    appendNumber(2, monthNum);
                                                    appendNumber(3, dayNumber);
                                                    appendNumber(4, elapsedSeconds / 3600);
                                                    appendNumber(5, elapsedSeconds / 60 % 60);
                                                    appendNumber(6, elapsedSeconds % 60);
                                                    final String dateText = numberText;
                                                    recordInts[0] = levelScore;
                                                    recordInts[1] = 0;
                                                    recordInts[2] = 0;
                                                    recordInts[3] = (int) (System.currentTimeMillis() / 1000L);
                                                    recordInts[4] = 0;
                                                    rankNames[0] = dateText;
                                                    rankNames[1] = "";
                                                    rank = 0;
                                                }
                                                int saveResult;
                                                if (rank >= 0) {
                                                    recordInts[1] = 1;
                                                    saveRecords();
                                                    saveResult = 0;
                                                } else {
                                                    saveResult = -1;
                                                }
                                                String buffer = replacePlaceholder(strings[162], strings[28 + currentRow % levelCount], 1);
                                                if (currentRow % levelCount < 6) {
                                                    saveData[16] = (byte) (saveData[16] | 1 << (currentRow + 1) % levelCount);
                                                    int nextName = 28 + currentRow % levelCount + 1;
                                                    if (nextName == 34) {
                                                        nextName = 165;
                                                    }
                                                    buffer = new StringBuffer().append(buffer)
                                                            .append(replacePlaceholder(strings[163], strings[nextName], 1)).toString();
                                                } else {
                                                    gameOver = false;
                                                    resetTimer();
                                                    introMode = true;
                                                }
                                                final String s2 = replacePlaceholder(strings[164],
                                                        new StringBuffer()
                                                        .append(saveData[4 + (currentRow % levelCount - 1 << 1)] + 127 << 8
                                                        | saveData[4 + (currentRow % levelCount - 1 << 1) + 1] + 127).toString(), 1);
                                                String s3 = new StringBuffer().append(buffer).append(s2).toString();
                                                if (saveResult == 0) {
                                                    s3 = new StringBuffer().append(s3).append(' ').append(strings[166]).toString();
                                                }
                                                layoutText(0, s3, 112, 106, true);
                                                dropPhase = 0;
                                                spriteAlpha = 0;
                                                spriteCount2 = nextRandomNonNegative() % 36;
                                                spriteAnim = nextRandomNonNegative() % 17 + 4;
                                                pageIndex = 0;
                                                difficulty = 0;
                                                saveData[22] = 0;
                                                screenState = 6;
                                                stopSounds();
                                                playSound(4, 1);
                                            } else {
                                                screenState = 3;
                                            }
                                        } else {
                                            difficulty = 0;
                                            saveData[22] = 0;
                                            saveData[23] = -127;
                                            saveData[24] = -127;
                                            screenState = 7;
                                            angleAccum = 0;
                                            lastInputTime = score;
                                        }
                                        updateCursorState();
                                        updateSlotFlags();
                                        loadOptions();
                                        resetKeys();
                                    } else {
                                        if ((roundPoints = (hudX - failCount) * scoreWeights[0]) < 0) {
                                            roundPoints = 0;
                                        }
                                        if (hudX >= 5 && failCount == 0) {
                                            roundPoints += scoreWeights[1];
                                        }
                                        roundPoints += pendingX * scoreWeights[2];
                                        roundPoints += lossStreak * scoreWeights[3];
                                        roundPoints += specialCount * scoreWeights[4];
                                        scoreAccum += roundPoints - menuSelected;
                                        final int total = (saveData[4 + (currentRow % levelCount - 1 << 1)] + 127 << 8
                                                | saveData[4 + (currentRow % levelCount - 1 << 1) + 1] + 127) + (roundPoints - menuSelected);
                                        saveData[4 + (currentRow % levelCount - 1 << 1)] = (byte) ((total >> 8) - 127);
                                        saveData[4 + (currentRow % levelCount - 1 << 1) + 1] = (byte) (total - 127);
                                        saveData[23] = (byte) ((total >> 8) - 127);
                                        saveData[24] = (byte) (total - 127);
                                        sparkTimer = 5;
                                        debrisCount = 0;
                                        lastEventTime = 0;
                                    }
                                }
                            } else if ((screenState == 12) && ((hudX >= 5) || (failCount >= 5))) {
                                if (isKeyMatch(set, 196612)) {
                                    if (lineIndex < rowCount - 1) {
                                        ++lineIndex;
                                    } else {
                                        lineIndex = 0;
                                        final boolean win = (hudX >= 5);
                                        unloadLevel();
                                        finishMatch();
                                        if (win) {
                                            playSound(2, 1);
                                        } else {
                                            playSound(3, 1);
                                        }
                                        layoutText(0, "", 112, getFontHeight(0) * 3 - 8, true);
                                        lastEventTime = currentTime;
                                        sparkTimer = 0;
                                        debrisCount = 0;
                                        scoreAccum = 0;
                                        screenState = 5;
                                        resetKeys();
                                    }
                                }
                            } else if (screenState == 6) {
                                if (isKeyMatch(set, 131072) && (pageIndex > 0)) {
                                    --pageIndex;
                                }
                                if (isKeyMatch(set, 131074) && (pageIndex < rowCount - 1)) {
                                    ++pageIndex;
                                }
                                if (isKeyMatch(set, 196612)) {
                                    if (introMode) {
                                        returnToMenu();
                                        resetKeys();
                                    } else {
                                        countdown = 8;
                                        gameOver = true;
                                        ++currentRow;
                                        saveData[21] = (byte) (currentRow % 7);
                                        if (currentRow == 6) {
                                            levelCount = 7;
                                        }
                                        saveData[16] = (byte) (saveData[16] | 1 << currentRow % levelCount);
                                        loadOptions();
                                        screenState = 2;
                                        lastInputTime = score;
                                        resetKeys();
                                    }
                                }
                            } else if (screenState == 4) {
                                if (isKeyMatch(set, 196612)) {
                                    returnToMenu();
                                } else if (isKeyMatch(set, 131079)) {
                                    restartLevel();
                                }
                            } else if (screenState == 7) {
                                if (isKeyMatch(set, 196612)) {
                                    screenState = 2;
                                    gameOver = true;
                                } else if (isKeyMatch(set, 131079)) {
                                    restartLevel();
                                }
                            } else if (screenState < 10) {
                                int offset = 0;
                                if (screenState == 2) {
                                    offset = 1;
                                }
                                handleKeyPress(set, 9 - offset);
                            } else if ((eventCode == -1) && !isKeyMatch(set, 196612) && isKeyMatch(set, 131079)) {
                                restartLevel();
                            } else if (screenState == 11) {
                                if (introMode) {
                                    if ((currentTime - lastMenuTime < 1000) || (currentTime - lastTipTime >= 3000)) {
                                        continue;
                                    }
                                    lastTipTime = currentTime - 3000 - 2000;
                                    lastHintTime = currentTime;
                                }
                                if (currentTime - lastMenuTime >= 1000) {
                                    if (currentTime - lastTipTime < 3000) {
                                        lastTipTime = currentTime - 3000 - 2000;
                                        lastHintTime = currentTime;
                                        lastEventTime2 = currentTime;
                                    } else if (isKeyMatch(set, 196612)) {
                                        if (lineIndex < rowCount - 1) {
                                            ++lineIndex;
                                        } else {
                                            screenState = 10;
                                            if (currentLevel == 0) {
                                                enterStage(0, 0);
                                            } else {
                                                eventCode = -1;
                                                eventFired = false;
                                                allowedDirs = 255;
                                            }
                                        }
                                    }
                                }
                            } else if (screenState == 12) {
                                if (isKeyMatch(set, 196612)) {
                                    if (lineIndex < rowCount - 1) {
                                        ++lineIndex;
                                    } else {
                                        lineIndex = 0;
                                        setupSprites();
                                        chaseActive = false;
                                        aiEnabled = true;
                                        positionRacers();
                                        chaseEnded = false;
                                        crashTime = -10000;
                                        lastCheckTime2 = -10000;
                                        screenState = 10;
                                    }
                                }
                            } else if (screenState == 10) {
                                if (introMode) {
                                    if (!isKeyMatch(set, 196612)) {
                                        continue;
                                    }
                                    loadOptions();
                                    gameOver = true;
                                    introMode = false;
                                }
                                // key sequences: the first sets the score to 5, the second cycles the clock speed
                                final int[] seq1 = {
                                        106, 102, 105, 105, 102, 106
                                };
                                final int[] seq2 = {
                                        92, 85, 98, 106, 98, 106, 85, 92
                                };
                                if (isKeyMatch(set, seq1[keySequenceIndex++])) {
                                    if (keySequenceIndex == 6) {
                                        hudX = 5;
                                        keySequenceIndex = 0;
                                    }
                                } else {
                                    keySequenceIndex = 0;
                                }
                                if (isKeyMatch(set, seq2[loadSlot++])) {
                                    if (loadSlot == 8) {
                                        nextHintTime = currentTime;
                                        progressValue += 32;
                                        if (progressValue > 512) {
                                            progressValue = 32;
                                        }
                                        loadSlot = 0;
                                    }
                                } else {
                                    loadSlot = 0;
                                }
                                if (isKeyMatch(set, 102) && ((allowedDirs & 1) != 0)) {
                                    updateAiSprite(1, laneLeft, false);
                                }
                                if (isKeyMatch(set, 104) && ((allowedDirs & 2) != 0)) {
                                    updateAiSprite(1, laneRight, true);
                                }
                                if (isKeyMatch(set, 99) && ((allowedDirs & 4) != 0)) {
                                    updateAiSprite(2, laneLeft, false);
                                }
                                if (isKeyMatch(set, 101) && ((allowedDirs & 8) != 0)) {
                                    updateAiSprite(2, laneRight, false);
                                }
                                if (isKeyMatch(set, 131089) && ((allowedDirs & 16) != 0)) {
                                    if ((mode == 1) && chaseActive) {
                                        startFinalPhase();
                                    } else if ((mode != 2) || (sprites[0].lateral < 0)) {
                                        chooseNextState();
                                    }
                                }
                                if (eventCode != -1) {
                                    if (isKeyMatch(set, 196612)) {
                                        if (lineIndex < rowCount - 1) {
                                            ++lineIndex;
                                        } else if (eventCode == 0) {
                                            enterStage(1, 1);
                                        } else if (eventCode == 2) {
                                            enterStage(3, 3);
                                        } else if (eventCode == 4) {
                                            enterStage(5, 5);
                                        } else if (eventCode == 6) {
                                            enterStage(7, 7);
                                        } else if (eventCode == 7) {
                                            enterStage(8, 8);
                                        } else if (eventCode == 9) {
                                            enterStage(10, 10);
                                        } else if (eventCode == 11) {
                                            enterStage(12, 12);
                                        } else if (eventCode == 12) {
                                            enterStage(13, 13);
                                        } else if (eventCode == 13) {
                                            enterStage(14, 14);
                                        } else if (eventCode == 15) {
                                            enterStage(14, 14);
                                        } else if (eventCode == 16) {
                                            countdown = 8;
                                            gameOver = true;
                                            ++currentRow;
                                            saveData[21] = (byte) (currentRow % 7);
                                            saveData[16] = (byte) (saveData[16] | 2);
                                            difficulty = 0;
                                            saveData[22] = (byte) difficulty;
                                            screenState = 2;
                                            lastInputTime = score;
                                            stopSounds();
                                            playSound(1, 1);
                                            updateSlotFlags();
                                            loadOptions();
                                        } else if (eventCode == 50) {
                                            enterStage(eventArg, 50);
                                        }
                                    } else if (isKeyMatch(set, 131079)) {
                                        restartLevel();
                                    }
                                }
                            }
                        } else if (keyHeld[set]) {
                            keyHeld[set] = false;
                            if (inRace) {
                                resetOffsets();
                            }
                        }
                    }
                    keyCount = 0;
                    if (gameThread == null) {
                        return;
                    }
                    if (inRace) {
                        clockBase = gameClock;
                        clockDelta = (frameDelta * progressValue >> 8);
                        gameClock += clockDelta;
                        if (animPhase == 1111638595) {
                            final float dt = frameDelta * 0.001f;
                            setNodeVisible(modelNodes[focusIndex], false);
                            if (screenState == 11) {
                                final int segment = (int) sceneTime;
                                final float fraction = sceneTime - segment;
                                final int pointCount = hudData.length / 6;
                                fillPatchControls(cameraPos2, hudData, pointCount, segment, fraction, 0, 6);
                                fillPatchControls(cameraTarget2, hudData, pointCount, segment, fraction, 3, 6);
                                upVector.x = 0.0f;
                                upVector.y = 1.0f;
                                upVector.z = 0.0f;
                                sceneTime += dt * 0.2f;
                            } else {
                                final boolean onRamp = (mode == 2) && chaseActive || (sprites[0].timer == 1);
                                float dir = -1.0f;
                                if (onRamp) {
                                    int turn = (heading >> 8) & 3;
                                    int side;
                                    if (playerIndex != 0) {
                                        side = ((sprites[playerIndex].lateral < 0) ? -1 : 1);
                                    } else {
                                        side = ((sprites[0].lateral < 0) ? -1 : 1);
                                    }
                                    if (side > 0) {
                                        dir = 1.0f;
                                        turn += 4;
                                    }
                                    final float[] rampX = {
                                            -46.0f, -138.0f, -138.0f, -46.0f, 138.0f, 46.0f, 46.0f, 138.0f
                                    };
                                    final float[] rampZ = {
                                            -44.0f, -44.0f, 44.0f, 44.0f, -44.0f, -44.0f, 44.0f, 44.0f
                                    };
                                    worldTransform.setIdentity();
                                    translateNode(modelNodes[focusIndex]);
                                    final float x = rampX[turn] * 0.5f;
                                    final float z = rampZ[turn] * 0.5f;
                                    loadTransform(modelNodes[focusIndex]);
                                    translateTransform(x, 0.0f, z);
                                    translateNode(modelNodes[focusIndex]);
                                    scaleNode(modelNodes[focusIndex], ambientColor.x, ambientColor.y, ambientColor.z);
                                    setNodeVisible(modelNodes[focusIndex], true);
                                }
                                float speedScale = 1.0f;
                                if (mode > 0) {
                                    speedScale = 1.8f;
                                }
                                cameraVec.x = -sprites[0].lateral * speedScale * 0.00390625f * 0.85f;
                                cameraVec.y = camOffsetX + sprites[0].forward * 0.00390625f * 0.25f;
                                cameraVec.z = camOffsetZ + sprites[0].steer * 0.00390625f * 0.0f;
                                cameraLookVec.x = 0.0f;
                                cameraLookVec.y = 1.0f;
                                cameraLookVec.z = 0.0f;
                                if (onRamp) {
                                    cameraVec.x = -sprites[0].lateral * 0.00390625f * 0.3f;
                                    cameraUpVec.x = 70.0f * dir;
                                    cameraUpVec.z = 0.0f;
                                } else {
                                    cameraUpVec.z = sprites[0].steer * 0.00390625f * 1.3f + -20.0f;
                                    final float spread = 0.0f + -sprites[0].lateral * 0.00390625f * 0.4f
                                            + -sprites[1].lateral * 0.00390625f * 0.2f
                                            + -sprites[2].lateral * 0.00390625f * 0.2f
                                            + -sprites[3].lateral * 0.00390625f * 0.1f
                                            + -sprites[4].lateral * 0.00390625f * 0.1f;
                                    cameraUpVec.x = spread * 0.35f;
                                    cameraUpVec.x *= 1.40625f * 1.25f;
                                }
                                cameraUpVec.y = sprites[0].forward * 0.00390625f * 0.55f;
                                cameraVec.y += 15.0f;
                                cameraUpVec.y += 10.0f;
                                lerpVector(cameraPos2, cameraPos2, cameraVec, 1.5f * dt);
                                lerpVector(cameraTarget2, cameraTarget2, cameraUpVec, 1.5f * dt);
                                lerpVector(upVector, upVector, cameraLookVec, 1.5f * dt);
                            }
                        }
                        angleTick += clockDelta;
                        if (gameClock - crashTime < 3500) {
                            int elapsed = gameClock - crashTime;
                            if (elapsed < 0) {
                                elapsed = 0;
                            }
                            angleTick -= clockDelta;
                            crashTime -= clockDelta;
                            if (elapsed < 200) {
                                clockDelta = clockDelta * (200 - elapsed) / 200;
                            } else if (elapsed > 1500) {
                                clockDelta = clockDelta * (elapsed - 3500 + 2000) / 2000;
                            } else {
                                clockDelta = 0;
                            }
                            if (clockDelta < 0) {
                                clockDelta = 0;
                            }
                            gameClock = clockBase + clockDelta;
                        }
                        if (screenState >= 10) {
                            if (screenState == 10) {
                                if (eventCode != -1) {
                                    if (eventCode == 1) {
                                        if (sprites[1].lateral >= -5120) {
                                            allowedDirs = 1;
                                        }
                                        if ((allowedDirs == 1) && (sprites[1].lateral <= -15360)) {
                                            enterStage(2, 2);
                                        }
                                    } else if (eventCode == 3) {
                                        if (sprites[2].lateral >= -5120) {
                                            allowedDirs = 4;
                                        }
                                        if ((allowedDirs == 4) && (sprites[2].lateral <= -15360)) {
                                            enterStage(4, 4);
                                        }
                                    } else if (eventCode == 5) {
                                        if (sprites[0].forward <= 0) {
                                            layoutText(0, strings[122], 89, 127, true);
                                            lineIndex = 0;
                                            enterStage(50, 4);
                                        } else if (sprites[0].timer == 7) {
                                            enterStage(6, 6);
                                        }
                                    } else if (eventCode == 8) {
                                        if (sprites[0].forward <= 0) {
                                            if (sprites[0].lives == 1) {
                                                enterStage(9, 9);
                                            } else {
                                                layoutText(0, strings[126], 89, 127, true);
                                                lineIndex = 0;
                                                enterStage(50, 8);
                                            }
                                        }
                                    } else if (eventCode == 10) {
                                        if (sprites[0].forward <= 0) {
                                            if (sprites[0].lives == 1) {
                                                enterStage(11, 11);
                                            } else {
                                                layoutText(0, strings[126], 89, 127, true);
                                                lineIndex = 0;
                                                enterStage(50, 10);
                                            }
                                        }
                                    } else if (eventCode == 14 && sprites[0].forward <= 0) {
                                        if (chaseEnded && ((sprites[0].lateral < 0) ? -1 : 1) < 0) {
                                            layoutText(0, strings[132], 89, 127, true);
                                            lineIndex = 0;
                                            enterStage(50, 15);
                                        } else if (sprites[0].timer == 0) {
                                            layoutText(0, strings[131], 89, 127, true);
                                            lineIndex = 0;
                                            enterStage(50, 14);
                                        } else {
                                            enterStage(16, 16);
                                        }
                                    }
                                } else if ((sprites[0].scrollY > 3) || (sprites[0].forward <= 0)) {
                                    playSound(9, 1);
                                    vibrate(125);
                                    aiEnabled = false;
                                    wonRace = false;
                                    lostRace = false;
                                    if (((sprites[0].lateral < 0) ? -1 : 1) > 0) {
                                        ++hudX;
                                        if (sprites[0].timer == 1) {
                                            setEvent(250);
                                            wonRace = true;
                                            ++pendingX;
                                        } else if (sprites[0].scrollX != -1) {
                                            setEvent(500);
                                            lostRace = true;
                                            ++lossStreak;
                                        }
                                    }
                                    if (((sprites[0].lateral < 0) ? -1 : 1) < 0) {
                                        ++failCount;
                                    }
                                    screenState = 12;
                                    String text;
                                    if (sprites[0].timer == 0) {
                                        text = !chaseEnded ? strings[84] : strings[85];
                                        if ((hudX < 5) && (failCount < 5)) {
                                            text = new StringBuffer().
                                                    append(text).
                                                    append(' ').
                                                    append(strings[86]).
                                                    toString();
                                        }
                                        if (((sprites[0].lateral < 0) ? -1 : 1) < 0) {
                                            text = replacePlaceholder(replacePlaceholder(text, strings[42], 1), strings[43 + sprites[3].mapX], 2);
                                        } else {
                                            text = replacePlaceholder(replacePlaceholder(text, strings[43 + sprites[3].mapX], 1), strings[42], 2);
                                        }
                                    } else if (sprites[0].scrollY == 4) {
                                        text = strings[113];
                                    } else {
                                        final int rng = nextRandomNonNegative() % 3;
                                        String nameAttacker = strings[42];
                                        String action;
                                        if ((rng < 2)
                                                && ((sprites[0].lateral < 0) && (sprites[playerIndex].mapX < 10) || ((sprites[0].lateral > 0) && (sprites[playerIndex].mapX >= 10)))) {
                                            if (sprites[0].lateral < 0) {
                                                nameAttacker = strings[43 + sprites[playerIndex].mapX];
                                            }
                                            action = strings[87 + (nextRandomNonNegative() % 13)];
                                        } else {
                                            if (sprites[0].lateral > 0) {
                                                if (sprites[0].steer < 0) {
                                                    nameAttacker = strings[43 + sprites[4].mapX];
                                                } else {
                                                    nameAttacker = strings[43 + sprites[3].mapX];
                                                }
                                            }
                                            action = strings[100 + (nextRandomNonNegative() % 7)];
                                        }
                                        text = replacePlaceholder(action, nameAttacker, 1);
                                    }
                                    text = new StringBuffer().
                                            append(text).
                                            append("\n\n").
                                            append(hudX).
                                            append(" - ").
                                            append(failCount).
                                            toString();
                                    if ((hudX < 5) && (failCount < 5)) {
                                        if (wonRace) {
                                            text = new StringBuffer().
                                                    append(strings[110]).
                                                    append(' ').
                                                    append(text).
                                                    toString();
                                        } else if (lostRace) {
                                            text = new StringBuffer().
                                                    append(strings[107 + (nextRandomNonNegative() % 3)]).
                                                    append(' ').
                                                    append(text).
                                                    toString();
                                        }
                                    } else {
                                        final boolean won = (hudX >= 5);
                                        text = new StringBuffer().
                                                append(text).
                                                append("\n\n").
                                                append(won ? strings[111] : strings[112]).
                                                toString();
                                    }
                                    layoutText(0, text, 89, 127, true);
                                    lastEventTime = (lastHintTime = (lastEventTime2 = currentTime));
                                    lineIndex = 0;
                                }
                            }
                            if ((mode == 2) && chaseActive) {
                                heading += clockDelta;
                                if (gameClock - chaseStart > chaseLength) {
                                    int target = 0;
                                    if (((sprites[0].lateral < 0) ? -1 : 1) > 0) {
                                        target = 2;
                                    }
                                    setSpriteState(target, 0);
                                    sprites[target + 1].forward = 0;
                                    sprites[0].forward = 0;
                                    mode = 0;
                                    chaseEnded = true;
                                }
                            }
                            updateActors(clockDelta);
                        } else {
                            updateMovement(-1);
                        }
                        final boolean keepRunning = !gameOver;
                        if (keepRunning) {
                            loadDone = true;
                        }
                        if (!keepRunning) {
                            if (gameThread == null) {
                                return;
                            }
                            unloadLevel();
                            resetTimer();
                            gameOver3 = false;
                            inRace = false;
                            loadDone = false;
                            loadMenu();
                            resetKeys();
                        }
                    } else if (!initScene()) {
                        if (gameThread == null) {
                            return;
                        }
                        loadDone = false;
                        inRace = true;
                        if (!gameOver3) {
                            prepareStage(2);
                            clearStrings(2);
                            dialogText = null;
                            resetTimer();
                            gameOver3 = true;
                            gameOver = false;
                            resetTimer();
                        } else if (messageText != null) {
                            layoutText(layoutFont, messageText, layoutX, layoutY, false);
                        }
                        resetKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (loadDone) {
                        instance.prepareFrame();
                        while (true) {
                            inputReceived = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {
                            }
                            if (frameReady && !inputReceived) {
                                break;
                            }
                        }
                        loadDone = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {
                        }
                    }
                    final boolean passedBonus = ((!inRace & drawing) && ((bonusScore + 10000) < (int) System.currentTimeMillis()));
                    if (passedBonus) {
                        synchronized (inputLock) {
                            try {
                                inputLock.wait(10000L);
                            } catch (Exception ex) {
                                bonusScore = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } while (gameThread != null);
            return;
        }
    }
}
