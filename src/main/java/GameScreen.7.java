import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static byte[] saveData;

    private static int screenState;

    private static boolean inputLocked;

    private static int scrollOffset;

    private static int fadeTarget;

    private static int keyCount;

    private static int focusIndex2 = -1;

    private static boolean canScrollUp;

    private static boolean canScrollDown;

    private static boolean finished;

    private static boolean gameOver3;

    private static boolean blinkOn;

    private static boolean exiting;

    private static Graphics graphics2;

    private static byte[] scratchBuffer = new byte[30702];

    private static int dataOffset;

    private static int[] levelCounts = new int[5];

    private static byte[] iendChunk = "IEND".getBytes();

    private static int[] chunkSizes;

    private static short[] dataTable;

    private static int frameIndex;

    private static byte[] columnHeights;

    private static int blinkTimer;

    private static int focusIndex = -1;

    private static int frameCounter;

    private static int frameCounter2;

    private static String[] strings = new String[182];

    private static int score;

    private static int frameDelta;

    private static int bonusScore;

    private static int levelIndex;

    private static int backupIndex;

    private static int maxRow;

    private static int currentRow;

    private static int messageIndex;

    private static int lastInputTime;

    private static int difficulty;

    private static int levelCount;

    private static int distance;

    private static int[] levelScores;

    private static int[] recordInts;

    private static byte[] slotPairs;

    private static int lastY;
    private static int gameState;
    private static int fixedScale;
    private static Vector3 fogColor;
    private static Vector3 cameraTarget2;
    private static Vector3 cameraPos2;
    private static Vector3 upVector;
    private static Transform projectionTransform;
    private static Transform cameraTransform2;
    private static MeshAppearance modelPose;
    private static World modelScene;
    private static Camera camera;
    private static Camera camera3;
    private static Vector3[] boneVectors;
    private static float angleProgress;
    private static float rotationX;
    private static float rotationY;
    private static float rotationZ;
    private static float cameraYaw;
    private static int[] pathPoints;
    private static int[] pathAngles;
    private static Random random;
    private static World world;
    private static Transform worldTransform;
    private static Graphics3D graphics3D;
    private static int clipHeight;
    private static int slideOffset = 0;

    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE);

    private static Player[] players;
    private static PlayerListener playerListener;
    private static int viewHeight = 160;
    private static boolean paused;
    private static int viewWidth = 128;
    private static Camera camera2;
    private static int fontIndex;
    private static int[] keyCodes;
    private static Group[] groups;
    private static World mainWorld;
    private static boolean lightingEnabled;
    private static int clearColor;
    private static Vector3 cameraPos;
    private static Vector3 cameraTarget;
    private static Vector3 cameraUp;
    private static float[] matrixValues;
    private static Transform modelTransformBase;

    private static boolean canAdvance(int speed) {
        int steps = (int) (cameraPos2.x * 10.0f);
        return steps * (speed >> 8) > 0;
    }

    private static void updateCursorState() {
        if (saveData[22] != 0) {
            dataTable[315] = 0;
            setSlotValue(1, 3, 1);
        } else {
            dataTable[315] = 2;
            setSlotValue(1, 3, 0);
        }
    }

    private static void updateSlotFlags() {
        if (!hasFlag(1)) {
            dataTable[399] = 1;
            return;
        }
        dataTable[399] = 0;
        int flagsSet = 0;
        int slots = -4 + saveData[22];
        int i;
        for (i = 1; i < 7; ++i)
            if (hasFlag(i))
                slots += 4;
        if (saveData[22] == 0)
            slots += 1;
        if (slots > slotPairs.length)
            slots = slotPairs.length;
        i = 0;
        while (i < slots) {
            final int slotIndex = (22 + slotPairs[1 + i << 1] << 2) + 2;
            dataTable[313 + slotIndex] = 0;
            final int slotIndex2 = (22 + slotPairs[(1 + i << 1) + 1] << 2) + 2;
            dataTable[313 + slotIndex2] = 0;
            ++i;
        }
    }

    /**
     * Builds the score text from the record values of levels 1 to 6 and their total.
     */
    private static String buildScoreText() {
        String[] parts = new String[7];

        int current = 0;
        int total = 0;
        for (int i = 1; i < 7; i++) {
            loadRecords(i);
            parts[current] = new StringBuffer().append(recordInts[0]).toString();
            total += recordInts[0];
            current++;
        }

        parts[6] = new StringBuffer().append(total).toString();
        return formatString(strings[27], parts);
    }

    private static void drawHud() {
        drawPanel(8, 26, 112, 114, 0xB1D7, 0xFFB54B, 0x7CBB, 0xFF8316, 0x7CBB, true, !gameOver3);
        int hudLevel;
        if ((hudLevel = levelCounts[levelIndex] - 11) >= 0 && hudLevel < 10) {
            drawPart(hudLevel + 15, 112, 24, 40, 0);
            drawColumn(16, 15, hudLevel);
        } else {
            boolean renderShip = false;
            if (gameOver3) {
                graphics2.setColor(16777215);
                drawText(513, strings[messageIndex], 64, 10, 17);
            } else if (!gameOver3 && finished)
                renderShip = true;
            if (renderShip) {
                cameraYaw = 8.0f;
                renderRotatingModel();
            }
        }
    }

    private static void fillPatchControlsScaled(Vector3 dest, int[] data, int count, int sampleStart, float t, int offset, int stride, float scale) {
        for (int i = 0; i < 4; ++i) {
            int index = offset + (sampleStart + i) * stride % (count * stride);
            boneVectors[i].x = data[index] * scale;
            boneVectors[i].y = data[index + 1] * scale;
            boneVectors[i].z = data[index + 2] * scale;
        }

        splineVector(dest, boneVectors[0], boneVectors[1], boneVectors[2], boneVectors[3], t);
    }

    /**
     * Renders the model scene: the model is moved and rotated along its spline paths until the
     * path position reaches 8, then drawn from a fixed camera.
     */
    private static void renderRotatingModel() {
        setupViewport(0, 0, 128, 160);
        setWorldBackground(modelScene, false, 0);

        Vector3 curve = new Vector3();
        curve.x = 0;
        curve.y = 0.0f;
        curve.z = 0.0f;

        Vector3 bend = new Vector3();
        bend.x = 0;
        bend.y = 0.0f;
        bend.z = 0.0f;

        int spline = (int) cameraYaw;
        float splineFrac = cameraYaw - spline;
        int count = pathPoints.length / 6;
        fillPatchControlsScaled(curve, pathPoints, count, spline, splineFrac, 0, 6, 0.001f);

        swapTransform(cameraTransform2);
        worldTransform.setIdentity();
        translateTransform(curve.x, curve.y, curve.z);

        fillPatchControlsScaled(curve, pathPoints, count, spline, splineFrac, 3, 6, 1.0f);

        final float dt = 0.001f * frameDelta;
        cameraYaw += 0.52f * dt;
        int boneCount = pathAngles.length / 3;
        int boneIndex = (int) angleProgress;
        float bendFrac = angleProgress - boneIndex;
        fillPatchControlsScaled(bend, pathAngles, boneCount, boneIndex, bendFrac, 0, 3, 1.0f);

        rotateTransform(-90.0f + curve.x + bend.x, 1.0f, 0.0f, 0.0f);
        rotateTransform(0.0f + curve.y + bend.y, 0.0f, 1.0f, 0.0f);
        rotateTransform(180.0f + curve.z + bend.z, 0.0f, 0.0f, 1.0f);
        angleProgress += 0.3f * dt;

        if (!(cameraYaw < 8.0f)) {
            cameraYaw = 8.0f;
        }

        scaleTransform(-1.0f, 1.0f, 1.0f);
        applyTransform(modelPose);

        swapTransform(cameraTransform2);
        worldTransform.setIdentity();
        Vector3 eye = new Vector3();
        eye.x = 0.0f;
        eye.y = 0.0f;
        eye.z = 0.0f;
        Vector3 center = new Vector3();
        center.x = 0.0f;
        center.y = 0.0f;
        center.z = 0.0f;
        Vector3 up = new Vector3();
        up.x = 0.0f;
        up.y = 0.0f;
        up.z = 0.0f;

        setVector(eye, 0.0f, 0.0f, 10.0f);
        setVector(center, 0.0f, 0.0f, 0.0f);
        setVector(up, 0.0f, 1.0f, 0.0f);
        buildViewMatrix(eye, center, up);

        swapCamera(camera3);
        applyCameraTransform();
        setCameraPerspective(45.0f, 0.8f, 0.5f, 10000.0f);

        World w = modelScene;
        graphics3D.render(w);
        graphics3D.releaseTarget();
    }

    /**
     * Projects a 3D point into screen space and stores it into the output array.
     *
     * @param x the x-coordinate of the point, in 1/256 units
     * @param y the y-coordinate of the point, in 1/256 units
     * @param z the z-coordinate of the point, in 1/256 units
     * @param outArr the output array to store the projected 2D coordinates
     * @param outIdx the starting index in the output array
     */
    private static void projectPoint(int x, int y, int z, int[] outArr, int outIdx) {
        fogColor.x = -x * 0.00390625f;
        fogColor.y = y * 0.00390625f;
        fogColor.z = z * 0.00390625f;

        Vector3 out = fogColor;
        Vector3 in = fogColor;
        Transform mix = modelTransformBase;
        Vector3 src = in;
        Vector3 dst = out;
        float[] values = matrixValues;
        values[0] = src.x;
        values[1] = src.y;
        values[2] = src.z;
        values[3] = 1.0f;
        Transform prevTransform = swapTransform(mix);
        worldTransform.transform(values);
        swapTransform(prevTransform);
        float invW = 1.0f / matrixValues[3];
        dst.x = 64.0f + 64.0f * (matrixValues[0] * invW);
        dst.y = 80.0f + -80.0f * (matrixValues[1] * invW);
        dst.z = 0.0f;

        outArr[outIdx] = (int) fogColor.x;
        outArr[outIdx + 1] = (int) fogColor.y;
    }

    /**
     * Loads three consecutive components into the provided vector from the value array.
     *
     * @param dst the destination vector to store the result
     * @param values the source array containing the component values
     * @param offset the starting index of the components in the array
     */
    private static Vector3 readVector(Vector3 dst, int[] values, int offset) {
        int x = values[offset++];
        int y = values[offset++];
        int z = values[offset];

        dst.x = x / (float) fixedScale;
        dst.y = y / (float) fixedScale;
        dst.z = z / (float) fixedScale;
        return dst;
    }

    private static void transformBy(MeshAppearance transform, float angle1, float x1y1z1, float x2y2z2) {
        loadTransform(transform);
        scaleTransform(angle1, x1y1z1, x2y2z2);
        applyTransform(transform);
    }

    private static void buildViewMatrix(Vector3 pos, Vector3 target, Vector3 up) {
        cameraPos.x = pos.x - target.x;
        cameraPos.y = pos.y - target.y;
        cameraPos.z = pos.z - target.z;
        normalizeVector(cameraPos, cameraPos);
        crossVector(cameraTarget, cameraPos, up);
        normalizeVector(cameraTarget, cameraTarget);
        crossVector(cameraUp, cameraTarget, cameraPos);
        normalizeVector(cameraUp, cameraUp);
        float[] m = new float[16];
        m[0] = cameraTarget.x;
        m[1] = cameraUp.x;
        m[2] = cameraPos.x;
        m[3] = pos.x;
        m[4] = cameraTarget.y;
        m[5] = cameraUp.y;
        m[6] = cameraPos.y;
        m[7] = pos.y;
        m[8] = cameraTarget.z;
        m[9] = cameraUp.z;
        m[10] = cameraPos.z;
        m[11] = pos.z;
        m[15] = 1.0f;
        worldTransform.set(m);
    }

    private static void renderMenuScene() {
        setupViewport(0, 0, 128, 160);
        setWorldBackground(mainWorld, lightingEnabled, clearColor);
        groups[0].setRenderingEnable(true);
        groups[1].setRenderingEnable(false);
        groups[2].setRenderingEnable(false);

        swapTransform(projectionTransform);
        buildViewMatrix(cameraPos2, cameraTarget2, upVector);
        applyCameraTransform();
        Camera prevCam = swapCamera(camera2);
        setCameraPerspective(45.0f, 0.8f, 0.5f, 10000.0f);
        swapCamera(prevCam);

        Transform projection = new Transform();
        camera.getProjection(projection);
        float scale = 125.0f / 144;
        projection.postScale(scale, scale, 1.0f);
        camera.setGeneric(projection);

        // modelTransformBase becomes the camera projection times the inverse camera transform
        Transform savedTransform = modelTransformBase;
        Camera savedCam = camera2;

        Transform tempModel = new Transform();
        Transform tempWorld = swapTransform(tempModel);
        prevCam = swapCamera(savedCam);

        camera.getTransform(worldTransform);
        worldTransform.invert();

        swapTransform(savedTransform);
        camera.getProjection(worldTransform);
        worldTransform.postMultiply(tempModel);

        swapTransform(tempWorld);
        swapCamera(prevCam);

        World w = mainWorld;
        graphics3D.render(w);
        graphics3D.releaseTarget();
    }

    private static void renderSecondScene() {
        setupViewport(0, 0, 128, 160);
        setWorldBackground(mainWorld, false, 0);
        groups[0].setRenderingEnable(false);
        groups[1].setRenderingEnable(true);
        groups[2].setRenderingEnable(false);
        World w = mainWorld;
        graphics3D.render(w);
        graphics3D.releaseTarget();
    }

    private static void renderThirdScene() {
        setupViewport(0, 0, 128, 160);
        setWorldBackground(mainWorld, false, 0);
        groups[0].setRenderingEnable(false);
        groups[1].setRenderingEnable(false);
        groups[2].setRenderingEnable(true);
        World w = mainWorld;
        graphics3D.render(w);
        graphics3D.releaseTarget();
    }

    private static void fillPatchControls(Vector3 vector, int[] table, int rowCount, int row, float t, int rowOffset, int valuesPerPatch) {
        // rows are always six values wide here, whatever valuesPerPatch says
        for (int i = 0; i < 4; ++i) {
            int index = rowOffset + (row + i) * 6 % (rowCount * 6);
            boneVectors[i].x = table[index] * 0.00390625f;
            boneVectors[i].y = table[index + 1] * 0.00390625f;
            boneVectors[i].z = table[index + 2] * 0.00390625f;
        }

        splineVector(vector, boneVectors[0], boneVectors[1], boneVectors[2], boneVectors[3], t);
    }

    private static void resetOffsets() {
        rotationY = 0.0f;
        rotationX = 0.0f;
        rotationZ = 0.0f;
    }

    private static int absoluteValue(final int n) {
        return n < 0 ? -n : n;
    }

    private static int nextRandomNonNegative() {

        if (null == random) {
            random = new Random();
        }

        return absoluteValue(random.nextInt());

    }

    private static int blendColor(int color1, int color2, int t, int dt) {
        if (t > 500)
            t = 500;
        int r1 = color1 >> 16 & 0xFF;
        int g1 = color1 >> 8 & 0xFF;
        int b1 = color1 & 0xFF;
        return r1 + ((color2 >> 16 & 0xFF) - r1) * t / 500 << 16 | g1
                + ((color2 >> 8 & 0xFF) - g1) * t / 500 << 8 | b1
                + ((color2 & 0xFF) - b1) * t / 500;
    }

    private static boolean hasFlag(final int n) {

        boolean b = false;

        if (0 == n) {
            b = true;
        } else {

            if (0 != (saveData[16] & 1 << n)) {
                b = true;
            }

        }

        return b;
    }

    /**
     * Resets the inputs and reloads the level scores; state 8 also clears the progress slots
     * of the save data.
     *
     * @param levelIndex the screen state being entered
     */
    private static void startLevel(int levelIndex) {
        resetInputs();

        if (levelIndex == 8) {
            currentRow = saveData[21];

            for (int i = 0; i < 4; i++) {
                saveData[17 + i] = 0;
            }

            for (int i = 1; i < 7; i++) {
                saveData[4 + ((i - 1) << 1)] = (byte) 0x81;
                saveData[4 + ((i - 1) << 1) + 1] = (byte) 0x81;
            }

            saveData[22] = 0;
            saveData[23] = (byte) 0x81;
            saveData[24] = (byte) 0x81;
            difficulty = 0;
            loadOptions();
            stopSounds();
            playSound(1, 1);
        }

        for (int i = 0; i < 6 + 1; i++) {
            loadRecords(i);
            levelScores[i] = recordInts[0];
        }

        levelCount = 6 + (hasFlag(6) ? 1 : 0);
        lastInputTime = score;
    }

    private static void resetInputs() {
        loadStrings(4);
        clearFlag(12);
        clearFlag(11);
        inputLocked = false;
    }

    private static void handleKeyPress(int keyCode, int state) {
        if (state == 8) {
            int[] easterEgg = new int[]{92, 85, 104, 105, 102, 85};

            if (hasFlag(1) && isKeyMatch(keyCode, easterEgg[keyCount++])) {
                if (keyCount == easterEgg.length) {
                    saveData[16] = -1;
                    levelCount = 7;
                    keyCount = 0;
                }
            } else {
                keyCount = 0;
            }

            if (isKeyMatch(keyCode, 196612) && hasFlag(currentRow % levelCount)) {
                if (currentRow % levelCount != 0) {
                    pushMenu(9);
                    screenState = 3;
                } else {
                    screenState = 4;
                    exiting = true;
                    loadLevel();
                }
            } else if (isKeyMatch(keyCode, 43)) {
                handleAction(13, 1);
                screenState = -1;
            } else if (isKeyMatch(keyCode, 131087)) {
                if (currentRow == maxRow) {
                    --currentRow;
                    lastInputTime = score;
                }
            } else if (isKeyMatch(keyCode, 131085) && currentRow == maxRow) {
                ++currentRow;
                lastInputTime = score;
            }
        } else if (state == 9) {
            if (isKeyMatch(keyCode, 196612)) {
                screenState = 4;
                exiting = true;
            } else if (isKeyMatch(keyCode, 131072)
                    || isKeyMatch(keyCode, 131074)) {
                inputLocked = true;
            } else if (!gameOver3 && isKeyMatch(keyCode, 43)) {
                handleAction(13, 1);
                screenState = 2;
            } else if (gameOver3 && isKeyMatch(keyCode, 131079)) {
                restartLevel();
            }
        }
    }

    private static void updateMovement(int state) {
        if (state == 8 || screenState == 2) {
            for (; currentRow < 0 || maxRow < 0; maxRow += levelCount) {
                currentRow += levelCount;
            }
            if (score - lastInputTime > 500) {
                maxRow = currentRow;
            }
        } else if (state == 9 || screenState == 3) {
            canScrollUp = true;
            canScrollDown = true;
            if (isKeyDown(131072)) {
                fadeTarget = 1;
            } else if (isKeyDown(131074)) {
                fadeTarget = -1;
            } else {
                fadeTarget = 0;
            }
            if (!inputLocked) {
                if (scrollOffset >> 8 < -(getFontHeight(0) * 3) * difficulty) {
                    fadeTarget = 1;
                } else if (scrollOffset >> 8 > -(getFontHeight(0) * 3) * difficulty) {
                    fadeTarget = -1;
                }
            }
            scrollOffset += fadeTarget * (frameDelta << 4);
            if (!inputLocked) {
                if (fadeTarget == 1) {
                    if (scrollOffset >> 8 > -(getFontHeight(0) * 3) * difficulty) {
                        scrollOffset = -(getFontHeight(0) * 3) * difficulty << 8;
                        fadeTarget = 0;
                        inputLocked = true;
                    }
                } else if (fadeTarget == -1) {
                    if (scrollOffset >> 8 < -(getFontHeight(0) * 3) * difficulty) {
                        scrollOffset = -(getFontHeight(0) * 3) * difficulty << 8;
                        fadeTarget = 0;
                        inputLocked = true;
                    }
                }
            }
            int n = -((getFontHeight(0) * 3 << 2) - 104) << 8;
            int bottomLimit = n - 6912;
            if (bottomLimit >= 0) {
                bottomLimit = 0;
                canScrollUp = false;
            }
            if (scrollOffset <= bottomLimit) {
                scrollOffset = bottomLimit;
                canScrollUp = false;
            }
            if (scrollOffset >= 0) {
                scrollOffset = 0;
                canScrollDown = false;
            }
        }
    }

    private static void drawColumn(int dstX, int dstY, final int centerX) {
        final int col = columnHeights[centerX];

        for (int i = 0; i < 5; ++i) {
            int frame = 13;
            if (col > i)
                ++frame;

            drawPart(frame, dstX, dstY, 6, 0);
            dstX += 6;
        }
    }
}
