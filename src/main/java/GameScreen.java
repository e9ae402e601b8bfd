import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    // CRC-32 lookup table, built on first use
    private static int[] palette;
    // running CRC-32 of the current chunk
    private static int frameCounter;
    // write position in output
    private static int frameCounter2;
    // length of the last PNG built in output
    private static int clipHeight;
    // true when the current frame is RGBA, false when it is palette-indexed
    private static boolean paused;

    private static byte[] CHN_IHDR = "IHDR".getBytes();
    private static byte[] CHN_PLTE = "PLTE".getBytes();
    private static byte[] CHN_TRNS = "tRNS".getBytes();
    private static byte[] CHN_IEND = "IEND".getBytes();
    private static byte[] CHN_IDAT = "IDAT".getBytes();

    private static short[][] spriteTable;
    private static boolean modelsLoaded = false;
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] output = new byte[30702];
    private static int fadeLevel;
    // true when width and height are swapped for a rotated copy
    private static boolean soundOn;
    private static int dataOffset;
    private static int frameIndex;
    private static byte[] txtBuffer = new byte[30702];
    private static int offset2;
    private static Image[] glyphImages = new Image[96];
    private static int[] spriteSizes = new int[96];
    private static int headerLength;
    private static boolean[] soundLoaded;
    private static Player[] players;
    private static PlayerListener playerListener;
    private static boolean soundMuted = false;
    private static VolumeControl volumeControl;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font textFont = Font.getFont(0, 0, 8);
    private static int currentSound;
    private static int queuedSound = -1;
    private static int playingSound = -1;
    private static Graphics screenGraphics = null;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int viewWidth = 128;
    private static int viewHeight = 160;
    private static Graphics3D graphics3d;
    private static int[] textureIds;
    private static Texture2D[] textures;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static int cameraAngle;
    private static boolean renderEnabled;
    private static int renderMode;
    private static boolean sceneReady;
    private static int sceneWidth;
    private static int sceneHeight;
    private static int sceneDepth;
    private static int sceneOffsetX;
    private static int sceneOffsetY;
    private static int[] viewport = new int[4];
    private static byte[] mapData;
    private static byte[] mapFlags;
    private static short[] frameInfo;
    private static int[] tileOffsets;
    private static Transform transform;
    private static World world;
    private static Camera camera;
    private static SceneObject[] models;
    private static boolean sceneLoaded;
    private static boolean sceneVisible;
    private static byte sceneState;
    private static boolean resourceOpen;
    private static int resourceIndex;
    private static DataInputStream dataStream;
    private static String[] texts = new String[182];
    private static int[] settings = new int[20];
    private static boolean[] flags = new boolean[111];
    private static boolean[] unlocked = new boolean[20];
    private static int textPage = 0;
    private static boolean textChanged;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Graphics graphics2;
    private static boolean saveLoaded = false;
    private static boolean saveDirty;
    private static ByteArrayOutputStream saveBytesOut;
    private static DataOutputStream saveOut;
    private static ByteArrayInputStream saveBytesIn;
    private static DataInputStream saveIn;
    private static boolean suspended;
    private static boolean resumed;
    private static boolean repaintNeeded;
    public static boolean running;
    private static boolean quitRequested;
    private static S midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int frameTime;
    private static Object lock = new Object();
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyFire;
    private static boolean keySoft;
    private static int lastKey;
    private static String message;
    private static int[] menuItems = new int[5];
    private static int[] menuValues = new int[5];
    private static int[] optionValues = new int[11];
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTop;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuTimer;
    private static int menuState;
    private static int menuNext;
    private static int menuPrev;
    private static int[] lineWidths;
    private static String[] lines;
    private static int textX;
    private static int textY;
    private static int textLineCount;
    private static int textScroll;
    private static int[] entryIds = new int[160];
    private static String[] entryNames = new String[160];
    private static String[] entryValues = new String[160];
    private static boolean dialogVisible;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogTimer;
    private static int dialogResult;
    private static String dialogText;
    private static int titleX;
    private static int titleY;
    private static int titleTimer;
    private static int titleState;
    private static String title;
    private static int titleIndex;
    private static int[] vertexData;
    private static int[] indexData;
    private static float[] matrix;
    private static ModelPart headPart;
    private static ModelPart bodyPart;
    private static ModelPart leftPart;
    private static ModelPart rightPart;
    private static int partCount;
    private static int partIndex;
    private static int[] partX;
    private static int[] partY;
    private static int[] partZ;
    private static int vertexCount;
    private static int indexCount;
    private static short[] vertices;
    private static byte[] normals;
    private static byte[] colors;
    private static int[] stripLengths;
    private static int[] triangleIndices;
    private static int trackX;
    private static int trackY;
    private static int trackZ;
    private static int trackAngle;
    private static int trackSpeed;
    private static int trackLength;
    private static int trackSegment;
    private static int trackLap;
    private static int trackTime;
    private static SceneObject[] trackObjects;
    private static World trackWorld;
    private static Camera trackCamera;
    private static Transform trackTransform;
    private static Group[] trackGroups;
    private static boolean trackLoaded;
    private static int trackIndex;
    private static boolean trackVisible;
    private static int trackStartX;
    private static int trackStartY;
    private static int trackEndX;
    private static int trackEndY;
    private static ModelPart wheelFrontLeft;
    private static ModelPart wheelFrontRight;
    private static ModelPart wheelRearLeft;
    private static ModelPart wheelRearRight;
    private static ModelPart bodyModel;
    private static ModelPart shadowModel;
    private static ModelPart driverModel;
    private static ModelPart steeringModel;
    private static Transform carTransform;
    private static Transform wheelTransform;
    private static ModelPart[] carParts;
    private static int[] carPartIds;
    private static float posX;
    private static float posY;
    private static float posZ;
    private static float velX;
    private static float velY;
    private static float velZ;
    private static int heading;
    private static int speed;
    private static int gear;
    private static float steering;
    private static int raceTime;
    private static SceneObject playerObject;
    private static Transform menuTransform;
    private static World menuWorld;
    private static Camera menuCamera;
    private static int[] menuModelIds;
    private static int[] menuModelAngles;
    private static float menuRotation;
    private static float menuZoom;
    private static Random random;
    private static boolean randomSeeded;
    private static byte[] levelData;
    private static int[] levelOffsets;
    private static byte[] objectData;
    private static int[] objectX;
    private static int[] objectY;
    private static int levelWidth;
    private static int levelHeight;
    private static int levelIndex;
    private static int objectCount;
    private static int startX;
    private static int startY;
    private static int finishLine;
    private static boolean levelLoaded;
    private static boolean levelComplete;
    private static boolean levelFailed;
    private static int[] scores;
    private static int score;
    private static int bestScore;
    private static int lives;
    private static int bonus;
    private static int cursorX;
    private static int cursorY;
    private static boolean gameOver;
    private static int gameOverTimer;
    private static boolean gamePaused;
    private static boolean gameWon;
    private static int countdown;
    private static int countdownTimer;
    private static int[] opponentX;
    private static int[] opponentY;
    private static int opponentCount;
    private static int[] opponentSpeed;
    private static int[] opponentLane;
    private static int effectX;
    private static int effectY;
    private static int effectTimer;
    private static int effectType;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int flashTimer;
    private static byte[] particleTypes;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVX;
    private static int[] particleVY;
    private static byte[] particleLife;
    private static byte[] particleColor;
    private static byte[] particleSize;
    private static byte[] particleState;
    private static int[] particleTimes;
    private static int particleCount;
    private static int particleIndex;
    private static int particleSpawn;
    private static int[] particleSeeds;
    private static Entity[] entities = new Entity[5];
    private static int entityCount;
    private static int entityIndex;
    private static byte entityState;
    private static int entityTimer;
    private static boolean entitiesActive;
    private static int[] entityIds;
    private static int entityX;
    private static int entityY;
    private static boolean entityHit;
    private static int statDistance;
    private static int statTime;
    private static int statCrashes;
    private static int statJumps;
    private static int statBonus;
    private static int statCoins;
    private static int statTopSpeed;
    private static int statLaps;
    private static int statRank;
    private static int statPoints;
    private static int statTotal;
    private static int statRecord;
    private static int statLevel;
    private static int statStars;
    private static int statMedal;
    private static int statUnlocks;
    private static boolean statsShown;
    private static boolean recordBeaten;
    private static int resultX;
    private static int resultY;
    private static int resultTimer;
    private static int resultPage;
    private static int resultIndex;
    private static boolean resultDone;
    private static int[] highScores;
    private static int[] highScoreLevels;
    private static int highScoreIndex;
    private static int highScoreCount;
    private static int highScoreTimer;
    private static ModelPart[] ghostParts;
    private static int[] ghostData;

    // CRC-32 over the first length bytes of data
    private static void updateCrc(byte[] data, int length) {
        if (palette == null) {
            palette = new int[256];
            for (int index = 0; index < 256; index++) {
                int value = index;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0)
                        value = 0xedb88320 ^ (value >>> 1);
                    else
                        value >>>= 1;
                }
                palette[index] = value;
            }
        }
        for (int i = 0; i < length; i++)
            frameCounter = (palette[(frameCounter ^ data[i]) & 0xff] ^ (frameCounter >>> 8));
    }

    private static void putInt(int offset, int value) {
        inflateBuffer[offset] = (byte) (value >> 24);
        inflateBuffer[offset + 1] = (byte) (value >>> 16);
        inflateBuffer[offset + 2] = (byte) (value >>> 8);
        inflateBuffer[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++)
            output[frameCounter2++] = data[i];
    }

    private static void appendInt(int value) {
        output[frameCounter2++] = (byte) (value >> 24);
        output[frameCounter2++] = (byte) (value >>> 16);
        output[frameCounter2++] = (byte) (value >>> 8);
        output[frameCounter2++] = (byte) value;
    }

    // writes a PNG chunk (length, type, data from inflateBuffer, CRC) to output
    private static void writeChunk(byte[] type, int length) {
        frameCounter = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(inflateBuffer, length);
        updateCrc(type, 4);
        updateCrc(inflateBuffer, length);
        appendInt(~frameCounter);
    }

    // builds a PNG at the start of output from the raw pixels at sourceOffset,
    // using stored (uncompressed) deflate blocks
    private static int encodeImageData(int sourceOffset) {
        frameCounter2 = 0;
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        int width = soundOn ? frameIndex : dataOffset;
        int height = soundOn ? dataOffset : frameIndex;
        int colorMode = fadeLevel;
        putInt(0, width);
        putInt(4, height);
        inflateBuffer[8] = 8;
        boolean truecolor = false;
        if (colorMode == 255)
            truecolor = true;
        paused = truecolor;
        if (truecolor) {
            inflateBuffer[9] = 6;
        } else {
            inflateBuffer[9] = 3;
        }
        inflateBuffer[10] = 0;
        inflateBuffer[11] = 0;
        inflateBuffer[12] = 0;
        writeChunk(CHN_IHDR, 13);
        if (colorMode != 255) {
            // RGB565 palette entries expanded to 8 bits per channel
            for (int entry = 1; entry < spriteTable[colorMode].length; entry++) {
                short color;
                int red5 = ((color = spriteTable[colorMode][entry]) >> 11) & 0x1f;
                inflateBuffer[entry * 3] = (byte) ((red5 << 3) + (red5 >> 2));
                int green6 = (color >> 5) & 0x3f;
                inflateBuffer[entry * 3 + 1] = (byte) ((green6 << 2) + (green6 >> 4));
                int blue5 = color & 0x1f;
                inflateBuffer[entry * 3 + 2] = (byte) ((blue5 << 3) + (blue5 >> 2));
            }
            writeChunk(CHN_PLTE, spriteTable[colorMode].length * 3 + 3);
            writeChunk(CHN_TRNS, 1);
        }
        headerLength = sourceOffset - frameCounter2;
        inflateBuffer[0] = 120;
        inflateBuffer[1] = -38;
        writeChunk(CHN_IDAT, 2);
        int adlerA = 1;
        int adlerB = 0;
        int totalBytes;
        int remaining = totalBytes = (width + 1) * height;
        int rowCounter = 0;
        do {
            int blockLength = remaining;
            if (colorMode == 255 && blockLength > 1015) {
                blockLength = 1015;
            } else if (blockLength > 4087) {
                blockLength = 4087;
            }
            remaining -= blockLength;
            if (colorMode == 255) {
                int outPos = 0;
                int inBlock = 0;
                while (inBlock < blockLength) {
                    int value = 0;
                    if (rowCounter % (width + 1) != 0) {
                        int red = output[sourceOffset];
                        sourceOffset++;
                        int green = output[sourceOffset];
                        sourceOffset++;
                        int blue = output[sourceOffset];
                        sourceOffset++;
                        int alphaByte = output[sourceOffset];
                        sourceOffset++;
                        if (alphaByte < 0)
                            alphaByte += 256;
                        if (blue < 0)
                            blue += 256;
                        if (green < 0)
                            green += 256;
                        if (red < 0)
                            red += 256;
                        inflateBuffer[outPos + 5] = (byte) blue;
                        int sumA1 = adlerA + blue;
                        int sumB1 = adlerB + sumA1;
                        int modA1 = sumA1 % 65521;
                        int modB1 = sumB1 % 65521;
                        outPos++;
                        inflateBuffer[outPos + 5] = (byte) green;
                        int sumA2 = modA1 + green;
                        int sumB2 = modB1 + sumA2;
                        int modA2 = sumA2 % 65521;
                        int modB2 = sumB2 % 65521;
                        outPos++;
                        inflateBuffer[outPos + 5] = (byte) red;
                        int sumA3 = modA2 + red;
                        int sumB3 = modB2 + sumA3;
                        adlerA = sumA3 % 65521;
                        adlerB = sumB3 % 65521;
                        outPos++;
                        value = alphaByte;
                    }
                    rowCounter++;
                    inflateBuffer[outPos + 5] = (byte) value;
                    if (value < 0)
                        value += 256;
                    int sumA4 = adlerA + value;
                    int sumB4 = adlerB + sumA4;
                    adlerA = (int) sumA4 % 65521;
                    adlerB = (int) sumB4 % 65521;
                    inBlock++;
                    outPos++;
                }
                blockLength = outPos;
            } else {
                for (int outPos = 0; outPos < blockLength; outPos++) {
                    int value = 0;
                    if (rowCounter % (width + 1) != 0) {
                        value = output[sourceOffset];
                        sourceOffset++;
                    }
                    rowCounter++;
                    inflateBuffer[outPos + 5] = (byte) value;
                    if (value < 0)
                        value += 256;
                    int sumA = adlerA + value;
                    int sumB = adlerB + sumA;
                    adlerA = (int) sumA % 65521;
                    adlerB = (int) sumB % 65521;
                }
            }
            if (remaining == 0) {
                inflateBuffer[0] = 1;
            } else {
                inflateBuffer[0] = 0;
            }
            inflateBuffer[1] = (byte) blockLength;
            inflateBuffer[2] = (byte) (blockLength >>> 8);
            inflateBuffer[3] = (byte) ((char) 0xFFFF - blockLength);
            inflateBuffer[4] = (byte) (((char) 0xFFFF - blockLength) >>> 8);
            writeChunk(CHN_IDAT, blockLength + 5);
        } while (remaining > 0);
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(CHN_IDAT, 4);
        writeChunk(CHN_IEND, 0);
        clipHeight = frameCounter2;
        return sourceOffset;
    }

    private static Image decodeImage(byte[] data, int offset, int length) {
        Image image = null;
        image = Image.createImage(data, 0, length);
        return image;
    }

    // copies the saved pixels back into output, mirrored horizontally and/or vertically
    private static void copyFlipped(boolean flipX, boolean flipY) {
        soundOn = false;
        int step = 1;
        int skip = 0;
        int dst = offset2 + headerLength;
        int src = headerLength;
        if (flipX) {
            step = -1;
            dst += paused ? (dataOffset - 1) << 2 : dataOffset - 1;
            if (!flipY)
                skip = dataOffset << 1;
        }
        if (flipY) {
            dst += paused ? (dataOffset * (frameIndex - 1)) << 2 : dataOffset * (frameIndex - 1);
            if (!flipX)
                skip = -dataOffset << 1;
        }
        for (int row = 0; row < frameIndex; row++) {
            for (int col = 0; col < dataOffset; col++) {
                output[dst] = txtBuffer[src];
                if (paused) {
                    output[dst + 1] = txtBuffer[(src + 1)];
                    output[dst + 2] = txtBuffer[(src + 2)];
                    output[dst + 3] = txtBuffer[(src + 3)];
                    dst += step << 2;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += paused ? skip << 2 : skip;
        }
    }

    // copies the saved pixels back into output transposed, then mirrored as requested
    private static void copyFlippedRotated(boolean flipX, boolean flipY) {
        soundOn = true;
        int step = frameIndex;
        int skip = -dataOffset * frameIndex + 1;
        int dst = offset2 + headerLength;
        int src = headerLength;
        if (flipX && flipY) {
            step = -frameIndex;
            skip = frameIndex * dataOffset - 1;
            dst += paused ? ((dataOffset * frameIndex - 1) << 2) : (dataOffset * frameIndex - 1);
        } else if (flipX) {
            skip = -frameIndex * dataOffset - 1;
            dst += paused ? (frameIndex - 1) << 2 : frameIndex - 1;
        } else if (flipY) {
            skip = frameIndex * dataOffset + 1;
            step = -frameIndex;
            dst += paused ? (frameIndex * (dataOffset - 1)) << 2 : frameIndex * (dataOffset - 1);
        }
        for (int row = 0; row < frameIndex; row++) {
            for (int col = 0; col < dataOffset; col++) {
                output[dst] = txtBuffer[src];
                if (paused) {
                    output[dst + 1] = txtBuffer[(src + 1)];
                    output[dst + 2] = txtBuffer[(src + 2)];
                    output[dst + 3] = txtBuffer[(src + 3)];
                    dst += step << 2;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += paused ? skip << 2 : skip;
        }
    }

    // finds the image slot of a frame variant; 15 marks the end of the variant list
    private static int findFrameIndex(int frame, int kind) {
        int index = frameInfo[frame + 40];
        if (kind != 0) {
            int code;
            do {
                if ((code = spriteSizes[index]) == 15)
                    return index;
                index++;
            } while (code != kind);
            return index;
        } else {
            return index;
        }
    }

    private static int getImageHeight(int frame) {
        int imageIndex = findFrameIndex(frame, 0);
        return glyphImages[imageIndex].getHeight();
    }

    private static int getImageWidth(int frame) {
        int imageIndex = findFrameIndex(frame, 0);
        return glyphImages[imageIndex].getWidth();
    }

    private static void loadFrames(int frame) {
        int first = frameInfo[frame + 25];
        if (!modelsLoaded) {
            try {
                openResource("p", 0L);
                int count;
                if ((count = (dataStream.readByte())) < 0)
                    count += 256;
                spriteTable = new short[count][];
                for (int group = 0; group < count; group++) {
                    int length;
                    if ((length = (dataStream.readByte())) < 0)
                        length += 256;
                    spriteTable[group] = new short[length];
                    for (int k = 1; k < length; k++)
                        spriteTable[group][k] = dataStream.readShort();
                }
                modelsLoaded = true;
            } catch (Exception ignored) {
            }
        }
        if (glyphImages[first] != null)
            return;
        try {
            openResource(new StringBuffer("g").append(frame).toString(), 0L);
            while (first < frameInfo[25 + (frame + 1)]) {
                reportProgress(2, first);
                first = loadFrame(first);
            }
            closeResourceStream();
        } catch (Exception ignored) {
        }
    }

    private static void unloadFrames(int frame) {
        for (int i = frameInfo[frame + 25]; i < frameInfo[25 + (frame + 1)]; i++) {
            glyphImages[i] = null;
        }
    }

    // reads one frame and its mirrored/rotated variants into consecutive image slots
    private static int loadFrame(int index) {
        try {
            dataOffset = dataStream.readUnsignedShort();
            frameIndex = dataStream.readUnsignedShort();
            int size = (fadeLevel = dataStream.readUnsignedByte()) == 255 ? dataOffset << 2 : dataOffset;
            size *= frameIndex;
            int start;
            readBytes(start = 30702 - size - 1, size, output);
            soundOn = false;
            int count;
            int src;
            count = size;
            src = start;
            offset2 = start;
            for (int k = 0; k < count; k++) {
                txtBuffer[k] = output[k + src];
            }
            encodeImageData(start);
            glyphImages[index] = decodeImage(output, 0, clipHeight);
            byte flagByte;
            int flipCount;
            if ((flipCount = (flagByte = dataStream.readByte()) & 0xf) > 0) {
                int[] array = new int[flipCount];
                for (int i = 0; i < flipCount; ++i)
                    array[i] = dataStream.readByte();
                int op = 0;
                while (op < flipCount) {
                    int code = array[op];
                    int t = 0;
                    while (true) {
                        if (t >= headerLength) {
                            switch (code) {
                                case 1: {
                                    copyFlippedRotated(true, false);
                                    break;
                                }
                                case 2: {
                                    copyFlipped(true, true);
                                    break;
                                }
                                case 3: {
                                    copyFlippedRotated(false, true);
                                    break;
                                }
                                case 4: {
                                    copyFlipped(true, false);
                                    break;
                                }
                                case 5: {
                                    copyFlipped(false, true);
                                    break;
                                }
                                case 6: {
                                    copyFlippedRotated(false, false);
                                    break;
                                }
                                case 7: {
                                    copyFlippedRotated(true, true);
                                    break;
                                }
                            }
                            encodeImageData(offset2);
                            glyphImages[index + 1] = decodeImage(output, 0, clipHeight);
                            spriteSizes[index] = array[op];
                            ++index;
                            ++op;
                            break;
                        }
                        output[t + offset2] = txtBuffer[t];
                        ++t;
                    }
                }
                spriteSizes[index] = 15;
            }
        } catch (Exception ignored) {
        }
        return ++index;
    }

    private static void drawPartClipped(int partIndex, int x, int y, int frame, int width, int height, int originX, int originY) {
        int left = x - anchorX(frame, width);
        int top = y - anchorY(frame, height);
        if (left < 128 && top < 160 && left + width >= 0 && top + height >= 0) {
            int x0 = left;
            int y0 = top;
            int x1 = left + width;
            int y1 = top + height;
            if (x0 < clipX)
                x0 = clipX;
            if (y0 < clipY)
                y0 = clipY;
            if (x1 > viewWidth + clipX)
                x1 = viewWidth + clipX;
            if (y1 > viewHeight + clipY)
                y1 = viewHeight + clipY;
            graphics2.setClip(x0, y0, x1 - x0, y1 - y0);
            drawPart(partIndex, left - originX, top - originY, 0, 0);
            applyClip();
        }
    }

}
