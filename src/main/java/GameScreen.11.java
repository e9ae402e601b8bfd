import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intBuffer;
    private static int pngReadPos;
    private static int pngChunkLength;
    private static int pngCrc;
    private static boolean pngHasTransparency;
    private static byte[] trnsChunkName = "tRNS".getBytes();
    private static byte[] iendChunkName = "IEND".getBytes();
    private static byte[] idatChunkName = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageDataBuffer = new byte[30702];
    private static byte[] decodedImageBuffer = new byte[30702];
    private static Image[] images = new Image[96];
    private static int imageIndex;
    private static boolean[] keyStates;
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int stateCounter;
    private static int selectedIndex = -1;
    private static int currentTime;
    private static boolean showIndicator;
    private static int viewWidth;
    private static int viewHeight;
    private static byte[] saveData;
    private static int[] resourceTable;
    private static World world;
    private static Model[] models;
    private static byte mode;
    private static int menuIndex;
    private static String[] texts = new String[182];
    private static Graphics graphics;
    private static Graphics bufferGraphics;
    private static int gameState;
    private static int nextState;
    private static int keyCode;
    private static int keyHeld;
    private static int scrollOffset;
    private static int menuSelection;
    private static int lineHeight;
    private static int lineCount;
    private static int sceneScale;
    private static int sceneId;
    private static Model[] sceneModels;
    private static World sceneWorld;
    private static Camera sceneCamera;
    private static Transform cameraTransform;
    private static Group[] sceneGroups;
    private static boolean lightingEnabled;
    private static int clearColor;
    private static boolean hasRoad;
    private static int roadNear;
    private static int roadFar;
    private static int roadLeft;
    private static int roadRight;
    private static Vector3 sceneScaleVector;
    private static Vector3 cameraPosition;
    private static Vector3 cameraRotation;
    private static Vector3 cameraVelocity;
    private static Vector3 lookAt;
    private static Vector3 lookFrom;
    private static Vector3 upVector;
    private static Vector3 cameraOffset;
    private static Transform tempTransform;
    private static Transform modelTransform;
    private static int[] pathData;
    private static float cameraDistance;
    private static float cameraHeight;
    private static float cameraAngle;
    private static int sceneModelCount;
    private static int markerModelIndex;
    private static int sceneLoadedMarker;
    private static float cameraYaw;
    private static byte[] levelResourceIds;
    private static int levelNumber;
    private static int levelCount;
    private static int difficulty;
    private static boolean phaseDone;
    private static boolean roundActive;
    private static int[] arcPoints;
    private static int[] arcTimes;
    private static int competitorCount;
    private static int[] order;
    private static int[] screenPositions;
    private static int hitCount;
    private static int missCount;
    private static int levelIndex;
    private static int phase;
    private static int[] competitorStats;
    private static int progress;
    private static int speed;
    private static int baseSpeed;
    private static int[] trails;
    private static Competitor[] competitors = new Competitor[5];
    private static boolean practiceMode;
    private static int hudState;
    private static int raceTime;
    private static int messageScroll;
    private static int lastScoreTime;
    private static int nextBlinkTime;
    private static int blinkFrame;
    private static int blinkEndTime;
    private static int messageStartTime;
    private static int roundStartTime;
    private static int lastEvent;
    private static int lastEventTime;
    private static int points;
    private static int combo;
    private static int perfectCount;
    private static int awardIndex;
    private static boolean finished;

    private static void updateScreenPositions() {
        for (int i = 0; i < competitorCount; i++) {
            projectToScreen(competitors[i].posX, competitors[i].posY, competitors[i].posZ, screenPositions, i << 1);
            competitors[i].screenX = screenPositions[i << 1];
            competitors[i].screenY = screenPositions[(i << 1) + 1] + 5;
        }
    }

    private static boolean canAct(int index, int chance) {
        int period = competitorStats[competitors[index].statsIndex * 11 + 1];
        if (phase != 0) {
            period = competitorStats[competitors[index].statsIndex * 11 + 5] & 0xFFFF;
        }
        return canActWithPeriod(index, chance, period);
    }

    private static boolean canActWithPeriod(int index, int chance, int period) {
        int sinceReady = raceTime - arcTimes[competitors[0].arcSlot << 1] - 600;
        if (sinceReady < 0) {
            return false;
        }
        if (phase != 0 && sinceReady < competitorStats[competitors[index].statsIndex * 11 + 9]) {
            return false;
        }
        boolean lucky = false;
        if (nextRandom() % period < chance) {
            lucky = true;
        }
        boolean result = lucky;
        if (sinceReady > period) {
            result = true;
        }
        return result;
    }

    private static int computeJumpDuration(int index) {
        int offset;
        if ((offset = (arcTimes[(competitors[index].arcSlot << 1) + 1] - arcTimes[competitors[index].arcSlot << 1] >> 1)
                - (raceTime - arcTimes[competitors[index].arcSlot << 1])) < 0) {
            offset = -offset;
        }
        int duration;
        if ((duration = 600 + (offset << 1)) < 600) {
            duration = 600;
        }
        return duration;
    }

    private static void advancePhase() {
        if (phase == 2 && phaseDone) {
            phase = 0;
            phaseDone = false;
            return;
        }
        if (phase == 0 || competitors[0].posX < 0) {
            if (arcPoints[competitors[0].arcSlot * 3 * 3 + 6 + 2] > 0) {
                changeState(1, 3);
                return;
            }
            changeState(2, 3);
        }
    }

    // Each arc slot holds 9 ints: start x/y/z, control x/y and end x/y/z; arcTimes holds start and end time.
    private static void startArc(int index, int peakY, int endX, int endZ, int duration) {
        if (competitors[index].side == 1) {
            competitors[0].arcSlot = 5 - (competitors[0].arcSlot - 4);
            if (competitors[0].arcSlot == competitors[0].pendingSlot) {
                competitors[0].pendingSlot = -1;
            }
        }
        arcPoints[competitors[index].arcSlot * 3 * 3] = competitors[index].posX;
        arcPoints[competitors[index].arcSlot * 3 * 3 + 1] = competitors[index].posY;
        arcPoints[competitors[index].arcSlot * 3 * 3 + 2] = competitors[index].posZ;
        arcPoints[competitors[index].arcSlot * 3 * 3 + 6] = endX;
        arcPoints[competitors[index].arcSlot * 3 * 3 + 6 + 1] = 0;
        arcPoints[competitors[index].arcSlot * 3 * 3 + 6 + 2] = endZ;
        arcPoints[competitors[index].arcSlot * 3 * 3 + 3] = competitors[index].posX + (endX - competitors[index].posX >> 1);
        arcPoints[competitors[index].arcSlot * 3 * 3 + 3 + 1] = peakY;
        arcTimes[competitors[index].arcSlot << 1] = raceTime;
        arcTimes[(competitors[index].arcSlot << 1) + 1] = arcTimes[competitors[index].arcSlot << 1] + duration;
    }

    private static int[] arcPosition(int index, int time) {
        return arcPosition(index, time, competitors[index].arcSlot, false);
    }

    // Quadratic Bezier in x/y and linear in z, using 8-bit fixed point for the curve parameter.
    private static int[] arcPosition(int index, int time, int slot, boolean noFinal) {
        int duration = arcTimes[(slot << 1) + 1] - arcTimes[slot << 1];
        int elapsed;
        if ((elapsed = time - arcTimes[slot << 1]) <= 0) {
            return null;
        }
        int startX = arcPoints[slot * 3 * 3];
        int startY = arcPoints[slot * 3 * 3 + 1];
        int startZ = arcPoints[slot * 3 * 3 + 2];
        int controlX = arcPoints[slot * 3 * 3 + 3];
        int controlY = arcPoints[slot * 3 * 3 + 3 + 1];
        int endX = arcPoints[slot * 3 * 3 + 6];
        int endY = arcPoints[slot * 3 * 3 + 6 + 1];
        int endZ = arcPoints[slot * 3 * 3 + 6 + 2];
        if (elapsed > duration) {
            if (noFinal) {
                return null;
            }
            if (competitors[index].targetX != endX && competitors[index].targetY != endY && competitors[index].targetZ != endZ) {
                return new int[]{endX, endY, endZ};
            }
            return null;
        }
        int step = (elapsed << 8) / duration;
        int startWeight = (256 - step) * (256 - step);
        int controlWeight = 2 * (256 - step) * step;
        int endWeight = step * step;
        int x = startWeight * startX + controlWeight * controlX + endWeight * endX >> 16;
        int y = startWeight * startY + controlWeight * controlY + endWeight * endY >> 16;
        int z = startZ + (endZ - startZ) * elapsed / duration;
        return new int[]{x, y, z};
    }

    private static void addTrail(int index, int kind, int offsetX, int offsetY, int unused) {
        if (++competitors[index].trailIndex >= 10) {
            competitors[index].trailIndex = 0;
        }
        int base = index * 10 * 6 + competitors[index].trailIndex * 6;
        trails[base] = kind;
        trails[base + 1] = competitors[index].posX + offsetX;
        trails[base + 2] = competitors[index].posY + offsetY;
        trails[base + 3] = competitors[index].posZ;
    }

    private static void unloadLevel() {
        unloadResource(levelResourceIds[levelIndex]);
        unloadResource(9);
        unloadResource(10);
        unloadResource(11);
        freeImageSet(3);
        screenPositions = null;
        order = null;
        trails = null;
        if (sceneLoadedMarker != 0) {
            for (int i = 0; i < sceneModelCount; i++) {
                sceneModels[i] = null;
            }
            sceneModelCount = 0;
            if (sceneId == 2) {
                freeSceneExtras(3);
            }
            if (sceneId == 4) {
                freeSceneExtras(4);
            }
            if (sceneId == 5) {
                freeSceneExtras(5);
            }
            if (sceneId == 6) {
                freeSceneExtras(6);
            }
            resetRenderer();
            sceneWorld = null;
            sceneCamera = null;
            cameraTransform = null;
            tempTransform = null;
            modelTransform = null;
            if (sceneGroups != null) {
                sceneGroups[0] = null;
                sceneGroups[1] = null;
                sceneGroups[2] = null;
            }
            sceneGroups = null;
            sceneModels = null;
            pathData = null;
            sceneScaleVector = null;
            cameraOffset = null;
            cameraPosition = null;
            cameraRotation = null;
            cameraVelocity = null;
            lookAt = null;
            lookFrom = null;
            upVector = null;
            sceneLoadedMarker = 0;
        }
    }

    private static void loadLevel() {
        levelIndex = levelNumber % levelCount;
        saveData[21] = (byte) (levelIndex % 7);
        saveSettings();
        freeImageSet(4);
        unloadResource(12);
        loadResource(levelResourceIds[levelIndex]);
        loadResource(9);
        loadResource(10);
        loadResource(11);
        loadImageSet(3);
        progress = 0;
        speed = 0;
        order = new int[5];
        screenPositions = new int[10];
        for (int i = 0; i < competitorCount; i++) {
            order[i] = i;
        }
        trails = new int[competitorCount * 10 * 6];
        resetCompetitors();
        roundActive = true;
        perfectCount = 0;
        combo = 0;
        points = 0;
        lastEventTime = -100000;
        lastScoreTime = -100000;
        int level = levelIndex;
        sceneLoadedMarker = 1111638595;
        resetRenderer();
        resetCamera();
        cameraDistance = 80.0F;
        cameraHeight = 175.0F;
        cameraAngle = 0.0F;
        bindWorld(sceneWorld = new World());
        lightingEnabled = true;
        clearColor = 16711680;
        bindCamera(sceneCamera = createCamera());
        bindTransform(cameraTransform = new Transform());
        new Transform();
        (sceneScaleVector = new Vector3()).x = 0.0F;
        sceneScaleVector.y = 0.0F;
        sceneScaleVector.z = 0.0F;
        setVector(sceneScaleVector, 0.2F, 0.2F, 0.2F);
        (cameraPosition = new Vector3()).x = 0.0F;
        cameraPosition.y = 0.0F;
        cameraPosition.z = 0.0F;
        (cameraRotation = new Vector3()).x = 0.0F;
        cameraRotation.y = 0.0F;
        cameraRotation.z = 0.0F;
        (cameraVelocity = new Vector3()).x = 0.0F;
        cameraVelocity.y = 0.0F;
        cameraVelocity.z = 0.0F;
        (cameraOffset = new Vector3()).x = 0.0F;
        cameraOffset.y = 0.0F;
        cameraOffset.z = 0.0F;
        (lookAt = new Vector3()).x = 0.0F;
        lookAt.y = 0.0F;
        lookAt.z = 0.0F;
        (lookFrom = new Vector3()).x = 0.0F;
        lookFrom.y = 0.0F;
        lookFrom.z = 0.0F;
        (upVector = new Vector3()).x = 0.0F;
        upVector.y = 0.0F;
        upVector.z = 0.0F;
        tempTransform = new Transform();
        new Transform();
        modelTransform = new Transform();
        (sceneGroups = new Group[3])[0] = createGroup();
        sceneGroups[1] = createGroup();
        sceneGroups[2] = createGroup();
        sceneWorld.addChild(sceneGroups[0]);
        sceneWorld.addChild(sceneGroups[1]);
        sceneWorld.addChild(sceneGroups[2]);
        sceneModels = new Model[100];
        sceneId = level;
        lightingEnabled = false;
        clearColor = -1;
        hasRoad = false;
        sceneModelCount = 0;
        sceneScale = 65536;
        loading: {
            int[] commands;
            try {
                if (level == 2) {
                    loadSceneExtras(3);
                }
                if (level == 4) {
                    loadSceneExtras(4);
                }
                if (level == 5) {
                    loadSceneExtras(5);
                }
                if (level == 6) {
                    loadSceneExtras(6);
                }
                commands = loadIntArray(resourceTable[27 + (level + 25) * 3], resourceTable[27 + ((level + 25) * 3 + 1)],
                        resourceTable[27 + ((level + 25) * 3 + 2)], null);
            } catch (Exception ex) {
                break loading;
            }
            Vector3 pivot;
            (pivot = new Vector3()).x = 0.0F;
            pivot.y = 0.0F;
            pivot.z = 0.0F;
            Vector3 translation;
            (translation = new Vector3()).x = 0.0F;
            translation.y = 0.0F;
            translation.z = 0.0F;
            Vector3 rotation;
            (rotation = new Vector3()).x = 0.0F;
            rotation.y = 0.0F;
            rotation.z = 0.0F;
            Vector3 scaleFactor;
            (scaleFactor = new Vector3()).x = 0.0F;
            scaleFactor.y = 0.0F;
            scaleFactor.z = 0.0F;
            int modelCount = 0;
            int pos = 0;
            // Scene script: each entry starts with a header word holding the command in the low byte and the argument count above it.
            while (true) {
                int header;
                int command = (header = commands[pos++]) & 0xff;
                int length = header >> 8;
                int arg = pos;
                pos += length;
                if (command == 255) {
                    break;
                }
                if (command == 1) {
                    lightingEnabled = commands[arg] != 0;
                    clearColor = commands[arg + 1];
                }
                if (command == 128) {
                    hasRoad = true;
                    roadNear = commands[arg];
                    roadFar = commands[arg + 1];
                }
                if (command == 129) {
                    roadLeft = commands[arg];
                    roadRight = commands[arg + 1];
                }
                if (command == 2) {
                    readVector(sceneScaleVector, commands, arg);
                }
                if (command == 3) {
                    sceneScale = commands[arg];
                }
                if (command == 26) {
                    setVector(translation, 0.0F, 0.0F, 0.0F);
                    setVector(rotation, 0.0F, 0.0F, 0.0F);
                    setVector(scaleFactor, 1.0F, 1.0F, 1.0F);
                }
                if (command == 16) {
                    int groupIndex = commands[arg++];
                    int modelId = commands[arg++];
                    Group group = sceneGroups[groupIndex];
                    Model model;
                    setModelEnabled(model = createModel(modelId), true);
                    PolygonMode polygonMode = model.appearance.getPolygonMode();
                    polygonMode.setWinding(PolygonMode.WINDING_CW);
                    group.addChild(model.mesh);
                    sceneModels[modelCount] = model;
                }
                if (command == 32) {
                    setModelTexture(sceneModels[modelCount], commands[arg++]);
                }
                if (command == 33) {
                    sceneModels[modelCount].appearance.setLayer(commands[arg++]);
                }
                if (command == 34) {
                    setModelColor(sceneModels[modelCount], commands[arg++]);
                }
                if (command == 35) {
                    boolean depthTest = commands[arg++] != 0;
                    boolean depthWrite = commands[arg++] != 0;
                    sceneModels[modelCount].appearance.getCompositingMode().setDepthTestEnable(depthTest);
                    sceneModels[modelCount].appearance.getCompositingMode().setDepthWriteEnable(depthWrite);
                }
                if (command == 36) {
                    arg++;
                    configureModel(sceneModels[modelCount]);
                }
                if (command == 48) {
                    readVector(translation, commands, arg);
                }
                if (command == 49) {
                    readVector(rotation, commands, arg);
                }
                if (command == 52) {
                    readVector(scaleFactor, commands, arg);
                }
                if (command == 27) {
                    resetModelTransform(sceneModels[modelCount]);
                    translate(translation.x, translation.y, translation.z);
                    rotate(rotation.x, 1.0F, 0.0F, 0.0F);
                    rotate(rotation.y, 0.0F, 1.0F, 0.0F);
                    rotate(rotation.z, 0.0F, 0.0F, 1.0F);
                    scale(scaleFactor.x, scaleFactor.y, scaleFactor.z);
                    applyModelTransform(sceneModels[modelCount]);
                    modelCount++;
                }
                if (command == 80) {
                    markerModelIndex = modelCount;
                }
            }
            finishSceneLoad();
            sceneModelCount = modelCount;
        }
        for (int i = 0; i < sceneModelCount; i++) {
            scaleModel(sceneModels[i], sceneScaleVector.x, sceneScaleVector.y, sceneScaleVector.z);
        }
        pathData = loadIntArray(0, 3119, 216, pathData);
        cameraYaw = 0.0F;
        hudState = 11;
        baseSpeed = speed = 1 + (levelIndex - 1 << 2) + difficulty;
        resetCompetitors();
        hitCount = 0;
        missCount = 0;
        awardIndex = 0;
        finished = false;
        String intro = texts[83];
        String firstName = texts[43];
        String secondName = texts[43];
        if (levelNumber % levelCount != 0) {
            firstName = texts[43 + competitors[4].nameIndex];
            secondName = texts[43 + competitors[3].nameIndex];
        }
        String[] names = {firstName, secondName};
        showMessage(0, new StringBuffer().append(formatText(intro, names)).toString(), 89, 127, true);
        clearInput();
        setSoftKeys(5, 1);
        blinkEndTime = currentTime + 3000 + 2000;
        nextBlinkTime = currentTime + 3000 + 2000;
        roundStartTime = currentTime;
        messageStartTime = currentTime + 1000;
        messageScroll = 0;
        if (levelIndex == 0) {
            showMessage(0, texts[118], 89, 127, true);
        }
        if (practiceMode) {
            for (int i = 0; i < competitorCount; i++) {
                competitors[i].active = false;
                competitors[i].posX = 0;
            }
        }
        startRound();
    }

    // Draws digits and the characters '-', '+' and 'x' from the number strip; anchors 0x18 draw right to left.
    private static void drawNumber(String text, int x, int y, int anchor) {
        int offset = 0;
        if ((anchor & 4) != 0) {
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                int glyph = -1;
                if (ch == '-') {
                    glyph = 10;
                } else if (ch == '+') {
                    glyph = 11;
                } else if (ch == 'x') {
                    glyph = 12;
                } else if (ch != ' ') {
                    glyph = ch - 48;
                }
                if (glyph != -1) {
                    drawRegion(74, x + offset, y, anchor, 8, 11, glyph << 3, 0);
                    offset += 7;
                } else {
                    offset += 3;
                }
            }
            return;
        }
        if ((anchor & 0x18) != 0) {
            for (int i = text.length() - 1; i >= 0; i--) {
                char ch = text.charAt(i);
                int glyph = -1;
                if (ch == '-') {
                    glyph = 10;
                } else if (ch == '+') {
                    glyph = 11;
                } else if (ch == 'x') {
                    glyph = 12;
                } else if (ch != ' ') {
                    glyph = ch - 48;
                }
                if (glyph != -1) {
                    drawRegion(74, x + offset, y, anchor, 8, 11, glyph << 3, 0);
                    offset -= 7;
                } else {
                    offset -= 3;
                }
            }
            return;
        }
    }

    private static void drawIndicator() {
        if (showIndicator) {
            drawImage(12, 0, 160, 36, 0);
        }
    }

    private static void registerEvent(int event) {
        if (event == 500) {
            perfectCount++;
        }
        lastEvent = event;
        lastEventTime = currentTime;
    }

    private static void drawMessageBox(int slide) {
        if (hudState == 11 && currentTime - messageStartTime < 5000) {
            return;
        }
        int height = 8 + smallFont.getHeight() * lineCount;
        int slideProgress = slide + 750;
        int maxHeight = height;
        if (height > 135) {
            maxHeight = 135;
        }
        if (slide != 0) {
            height = ((maxHeight - 28) * (500 - slideProgress) / 500 + 28) * 500 >> 8;
        }
        if (height > maxHeight) {
            height = maxHeight;
        }
        int top = 155 - height;
        if (height > 14 || slide == 0) {
            bufferGraphics.setColor(16777215);
            bufferGraphics.fillRect(18, top, 69, height);
            bufferGraphics.fillRect(4, top + 14, 97, height - 28);
            drawImage(77, 4, top, 20, 0);
            drawImage(77, 101, top, 24, 1);
            drawImage(77, 4, top + height, 36, 3);
            drawImage(77, 101, top + height, 40, 2);
            bufferGraphics.setColor(1415166);
            bufferGraphics.drawLine(18, top + 1, 87, top + 1);
            bufferGraphics.drawLine(5, top + 14, 5, top + height - 14);
            bufferGraphics.drawLine(18, top + height - 2, 87, top + height - 2);
            bufferGraphics.drawLine(99, top + 14, 99, top + height - 14);
            if (height == maxHeight) {
                bufferGraphics.setColor(0);
                drawTextLines(0, 8, top + 4, messageScroll * lineHeight);
            }
        }
        int iconOffset;
        if ((iconOffset = slide * 36 / 500) < 0) {
            iconOffset = 0;
        }
        drawImage(70, iconOffset + 128, 160, 40, 0);
        if (currentTime - nextBlinkTime > 0) {
            if (currentTime < blinkEndTime + 600 * lineCount) {
                nextBlinkTime += 64 + (nextRandom() & 0x7f);
                blinkFrame = nextRandom() & 3;
            } else {
                blinkFrame = 3;
            }
        }
        if (blinkFrame != 3) {
            drawImage(71 + blinkFrame, iconOffset + 128, 160, 40, 0);
        }
        drawIndicator();
    }
}
