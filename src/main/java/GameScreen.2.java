import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int frameCounter;
    private static int frameCounter2;
    private static int clipHeight;
    private static byte[] ihdrChunk = "IHDR".getBytes();
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static short[][] spriteTable;
    private static boolean modelsLoaded = false;
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] dataA = new byte[30702];
    private static int fadeLevel;
    private static int dataOffset;
    private static byte[] dataB = new byte[30702];
    private static Image[] glyphImages = new Image[96];
    private static int[] spriteSizes = new int[96];
    private static boolean[] keyStates;
    private static Player[] players;
    private static PlayerListener playerListener;
    private static boolean paused2 = false;
    private static VolumeControl volumeControl;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont2 = Font.getFont(0, 0, 8);
    private static int tick;
    private static int focusIndex2 = -1;
    private static int focusSubIndex = -1;
    private static Graphics graphics = null;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int viewWidth = 128;
    private static int viewHeight = 160;
    private static Graphics3D graphics3D;
    private static int[] textureIds;
    private static Texture2D[] textures;
    private static int cameraX;
    private static int score;
    private static int currentTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int animTick;
    private static boolean gameOver2;
    private static int cameraY;
    private static int cameraX2;
    private static int ammo;
    private static int averageDelta;
    private static int combo;
    private static int[] timeSamples = new int[4];
    private static byte[] saveData;
    private static byte[] menuLayout;
    private static short[] dataTable;
    private static int[] chunkSizes;
    private static Transform worldTransform;
    private static World world;
    private static Camera camera;
    private static MeshAppearance[] actors;
    private static boolean frameTimerEnabled;
    private static DataInputStream dataStream;
    private static Graphics graphics2;
    private static boolean inRace;
    public static boolean isHidden;
    private static boolean loadDone;
    private static GameScreen instance;
    private static boolean gameStarted;
    private static boolean dialogOpen;
    private static int lastCheckTime;
    private static int animFrame;

    private static void drawPart(int spriteCode, int x, int y, int anchor, int orientation) {
        int height = spriteHeight(spriteCode);
        int width = spriteWidth(spriteCode);

        if (orientation == 1 || orientation == 3 || orientation == 6 || orientation == 7) {
            int tmp = height;
            height = width;
            width = tmp;
        }

        x -= anchorX(anchor, height);
        y -= anchorY(anchor, width);

        int frameIndex = spriteFrameIndex(spriteCode, orientation);
        graphics2.drawImage(glyphImages[frameIndex], x, y, 0);
    }

    private static void setVolume(int volume) {
        if (players != null) {
            volume = volume * 100 >> 6;
            volume = volume * 256 >> 8;

            if (volume > 99) {
                volume = 99;
            } else if (volume < 0) {
                volume = 0;
            }

            for (int i = 0; i < 11; i++) {
                if (players[i] != null) {
                    volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
                    volumeControl.setLevel(volume);
                }
            }
        }
    }

    private static void loadSounds(int mode) {
        String mimeType2 = null;

        if (!paused2) {
            keyStates = new boolean[1];
            playerListener = new SoundPlayerListener();
            players = new Player[11];

            for (int i = 0; i < 1; i++) {
                keyStates[0] = false;
            }

            paused2 = true;
        }

        if (keyStates[0] == true) {
            return;
        }

        short soundIndex = dataTable[134];
        short soundCount = dataTable[133];
        int soundOffset = chunkSizes[soundIndex + 5];

        try {
            openSoundRecord("s", soundOffset);

            for (int index = soundIndex; index < soundIndex + soundCount; index++) {
                byte soundType = menuLayout[index];
                int soundSize = chunkSizes[index + 16];

                switch (soundType) {
                    case 1: // MIDI
                        mimeType2 = "audio/midi";
                        short midiId = dataTable[index + 135];
                        byte[] midiData = new byte[soundSize];
                        readBytes(0, soundSize, midiData);
                        players[midiId] = Manager.createPlayer(new ByteArrayInputStream(midiData, 0, soundSize), mimeType2);
                        players[midiId].prefetch();
                        players[midiId].addPlayerListener(playerListener);
                        break;

                    case 11: // Tone
                        short toneId = dataTable[index + 135];
                        byte[] toneData = new byte[soundSize];
                        readBytes(0, soundSize, toneData);
                        players[toneId] = Manager.createPlayer("device://tone");
                        players[toneId].realize();
                        ToneControl toneControl = (ToneControl) players[toneId].getControl("ToneControl");
                        toneControl.setSequence(toneData);
                        break;

                    default:
                        long remaining = soundSize;
                        while (remaining > 0L) {
                            remaining -= dataStream.skip(remaining);
                        }
                        break;
                }
            }

            keyStates[0] = true;
            setVolume(saveData[2]);
        } catch (Exception e) {
        }
    }

    private static void playSound(int index, int arg2) {
        byte soundType = menuLayout[index];

        if (saveData[0] == 0 || soundType == 0) {
            return;
        }

        stopSounds();

        switch (soundType) {
            case 1: // MIDI
                short midiId = dataTable[index + 135];
                int loopCount = 1;
                try {
                    if (loopCount != 1) {
                        if (loopCount == 0) {
                            loopCount = -1;
                        }
                        players[midiId].setLoopCount(loopCount);
                    }
                    players[midiId].start();
                } catch (Exception e) {
                }
                break;

            case 11: // Tone
                short toneId = dataTable[index + 135];
                try {
                    players[toneId].start();
                } catch (Exception e) {
                }
                break;
        }
    }

    private static void stopSounds() {
        if (paused2) {
            for (int i = 0; i < 1; i++) {
                boolean hasSound = false;
                if (keyStates[0] == true) {
                    short soundIndex = dataTable[134];
                    short soundCount = dataTable[133];

                    for (int index = soundIndex; index < soundIndex + soundCount; index++) {
                        short soundId = dataTable[index + 135];

                        switch (menuLayout[index]) {
                            case 1: // MIDI
                                try {
                                    players[soundId].stop();
                                } catch (Exception e) {
                                }
                                break;

                            case 11: // Tone
                                try {
                                    players[soundId].stop();
                                } catch (Exception e) {
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    private static int anchorX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        } else if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        } else if ((anchor & 32) != 0) {
            return height;
        }
        return 0;
    }

    private static void drawText(int flags, String text, int x, int y, int anchor) {
        int fontCode = flags & 127;

        // Only switch fonts when the target, frame or font changed since the last call
        if (graphics != graphics2 || focusSubIndex != cameraX || focusIndex2 != fontCode) {
            graphics = graphics2;
            focusSubIndex = cameraX;
            focusIndex2 = fontCode;
            graphics2.setFont(lookupFont(fontCode));
        }

        int originalColor = graphics2.getColor();

        if ((flags & 512) != 0) {
            graphics2.setColor(0);
            graphics2.drawString(text, x - 1, y + 1, anchor);
        }

        graphics2.setColor(originalColor);
        graphics2.drawString(text, x, y, anchor);
    }

    private static int getTextWidth(int fontCode, String text) {
        Font font = lookupFont(fontCode);
        return font.stringWidth(text);
    }

    private static Font lookupFont(int fontCode) {
        int code = fontCode & 127;

        switch (code) {
            case 0:
                return smallFont;
            case 1:
                return boldFont;
            case 2:
                return titleFont;
            case 16:
                return smallFont2;
            default:
                return null;
        }
    }

    private static int getFontHeight(int fontCode) {
        int code = fontCode & 127;

        switch (code) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return boldFont.getHeight();
            case 2:
                return titleFont.getHeight();
            case 16:
                return smallFont2.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        viewWidth = width;
        viewHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics2.setClip(clipX, clipY, viewWidth, viewHeight);
    }

    private static void setupViewport(int x, int y, int width, int height) {
        graphics3D.bindTarget(graphics2);
        graphics3D.setViewport(0, 0, 128, 160);
    }

    private static Transform swapTransform(Transform newTransform) {
        Transform oldTransform = worldTransform;
        worldTransform = newTransform;
        return oldTransform;
    }

    private static void translateTransform(float tx, float ty, float tz) {
        worldTransform.postTranslate(tx, ty, tz);
    }

    private static void rotateTransform(float angle, float ax, float ay, float az) {
        worldTransform.postRotate(angle, ax, ay, az);
    }

    private static void scaleTransform(float sx, float sy, float sz) {
        worldTransform.postScale(sx, sy, sz);
    }

    private static void loadTransform(MeshAppearance mesh) {
        mesh.mesh.getTransform(worldTransform);
    }

    private static Camera createCamera() {
        Camera newCamera = new Camera();
        world.addChild(newCamera);
        return newCamera;
    }

    private static Camera swapCamera(Camera newCamera) {
        Camera oldCamera = camera;
        camera = newCamera;
        world.setActiveCamera(camera);
        return oldCamera;
    }

    private static void setCameraPerspective(float fovy, float aspect, float near, float far) {
        camera.setPerspective(fovy, aspect, near, far);
    }

    private static void applyCameraTransform() {
        camera.setTransform(worldTransform);
    }

    private static World swapWorld(World newWorld) {
        Light light = new Light();
        light.setMode(128);
        light.setIntensity(1.0F);
        light.setColor(0xFFFFFF);
        light.translate(0.0F, 10.0F, 15.0F);
        light.setRenderingEnable(true);
        newWorld.addChild(light);
        newWorld.setBackground(new Background());

        World oldWorld = world;
        world = newWorld;
        return oldWorld;
    }

    private static void setWorldBackground(World newWorld, boolean colorClearEnable, int color) {
        Background background = newWorld.getBackground();
        background.setColor(color);
        background.setColorClearEnable(colorClearEnable);
    }

    private static void applyTransform(MeshAppearance mesh) {
        mesh.mesh.setTransform(worldTransform);
    }

    private static void setNodeColor(MeshAppearance mesh, int color) {
        Material material = mesh.material;

        if (material == null) {
            material = new Material();
            mesh.mesh.getAppearance(0).setMaterial(material);
            mesh.material = material;
        }

        material.setColor(4096, color);
        material.setColor(2048, color);
        material.setColor(8192, color);
    }

    private static void initTextureCache() {
        textureIds = null;
        textures = null;
        textureIds = new int[128];
        textures = new Texture2D[128];

        for (int i = 0; i < 128; i++) {
            textureIds[i] = -1;
        }
    }

    private static void bindTexture(MeshAppearance mesh, int textureId) {
        int emptySlot = -1;
        Texture2D texture = null;

        for (int i = 0; i < 128; i++) {
            if (textureIds[i] == textureId) {
                texture = textures[i];
                break;
            } else if (emptySlot < 0 && textureIds[i] < 0) {
                emptySlot = i;
            }
        }

        if (texture == null) {
            Image image = glyphImages[dataTable[textureId + 40]];
            Image2D image2d = new Image2D(99, image);
            texture = new Texture2D(image2d);
            mesh.appearance.setTexture(0, texture);
            textureIds[emptySlot] = textureId;
            textures[emptySlot] = texture;
        } else {
            mesh.appearance.setTexture(0, texture);
        }
    }

    private static MeshAppearance cloneModel(int modelIndex) {
        MeshAppearance source = new MeshAppearance();
        source = actors[modelIndex];

        MeshAppearance clone = new MeshAppearance();
        clone.mesh = (Mesh) source.mesh.duplicate();
        clone.appearance = clone.mesh.getAppearance(0);
        clone.material = clone.appearance.getMaterial();
        clone.appearance.getTexture(0);

        clone.mesh.setRenderingEnable(true);
        return clone;
    }

    private static Group createGroup() {
        Group group = new Group();
        ((Node) group).setRenderingEnable(true);
        return group;
    }

    private static void showNode(MeshAppearance node, boolean enable) {
        node.mesh.setRenderingEnable(true);
    }

    private static void setNodeVisible(MeshAppearance node, boolean enable) {
        node.mesh.setRenderingEnable(enable);
    }

    private static void disableCulling(MeshAppearance mesh) {
        PolygonMode polygonMode = mesh.appearance.getPolygonMode();
        polygonMode.setCulling(162);
        mesh.appearance.setPolygonMode(polygonMode);
    }

    private static void resetTimer() {
        cameraX = 0;
        ammo = 0;
        frameDelta = 0;
        currentTime = 0;
        gameOver2 = false;
        score = (int) System.currentTimeMillis() - combo;

        for (int i = 0; i < 4; i++) {
            timeSamples[i] = 0;
        }

        blinkOn = true;
        animTick = 0;
    }

    private static void updateTimer() {
        cameraX++;
        cameraX2 = score;
        cameraY = (int) System.currentTimeMillis() - combo;
        int drift = cameraY - cameraX2;

        for (int i = 0; i < 3; i++) {
            timeSamples[i] = timeSamples[i + 1];
        }

        timeSamples[3] = cameraY;

        if (ammo < 4) {
            ammo++;
        }

        // Advance the smoothed clock by the average step, then pull it a quarter of the way towards real time
        averageDelta = (cameraY - timeSamples[4 - ammo]) / ammo;
        frameDelta = score;
        score += averageDelta;
        score += cameraY - score >> 2;
        frameDelta = score - frameDelta;

        if (drift < -1000 || drift > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        if (inRace) {
            currentTime += frameDelta;
        }

        if (score - animTick > 400) {
            blinkOn = !blinkOn;
            animTick = score;
        }
    }

    private static void loadOptions() {
        writeRecord("ropt", saveData);
    }

    private static void prepareModels(int stateIndex) {
        short firstModel = dataTable[stateIndex + 146];
        int endModel = firstModel + dataTable[stateIndex + 153];

        for (int i = firstModel; i < endModel; i++) {
            throttleFrame(7, i);

            if (actors[i] == null) {
                actors[i] = loadModel(i);
            }
        }
    }

    private static void releaseModels(int stateIndex) {
        short firstModel = dataTable[stateIndex + 146];
        int endModel = firstModel + dataTable[stateIndex + 153];

        for (int i = firstModel; i < endModel; i++) {
            actors[i] = null;
        }
    }

    private static MeshAppearance loadModel(int modelIndex) {
        try {
            int bufferSize = 0;

            openResource(new StringBuffer("m").append(modelIndex).toString(), 0L);
            byte flags = dataStream.readByte();

            boolean hasNormals = (flags & 1) != 0;
            boolean hasTexCoords = (flags & 8) != 0;
            boolean hasColors = (flags & 2) != 0;
            boolean hasAlpha = (flags & 4) != 0;

            int vertexScale = dataStream.readInt();
            int texScale = 1;

            if (hasTexCoords) {
                texScale = dataStream.readInt();
            }

            int vertexCount = dataStream.readInt();
            short[] vertices = new short[vertexCount * 3];
            byte[] normals = null;

            if (hasNormals) {
                normals = new byte[vertexCount * 3];
            }

            short[] texCoords = null;

            if (hasTexCoords) {
                texCoords = new short[vertexCount << 1];
            }

            byte[] colors = null;

            if (hasColors) {
                bufferSize = hasAlpha ? 4 : 3;
                colors = new byte[vertexCount * bufferSize];
            }

            for (int i = 0; i < vertexCount; i++) {
                vertices[i * 3] = dataStream.readShort();
                vertices[i * 3 + 1] = dataStream.readShort();
                vertices[i * 3 + 2] = dataStream.readShort();

                if (hasTexCoords) {
                    texCoords[i << 1] = dataStream.readShort();
                    texCoords[(i << 1) + 1] = dataStream.readShort();
                }

                if (hasNormals) {
                    normals[i * 3] = dataStream.readByte();
                    normals[i * 3 + 1] = dataStream.readByte();
                    normals[i * 3 + 2] = dataStream.readByte();
                }

                if (hasColors) {
                    colors[i * bufferSize] = (byte) dataStream.readUnsignedByte();
                    colors[i * bufferSize + 1] = (byte) dataStream.readUnsignedByte();
                    colors[i * bufferSize + 2] = (byte) dataStream.readUnsignedByte();

                    if (hasAlpha) {
                        colors[i * bufferSize + 3] = (byte) dataStream.readUnsignedByte();
                    }
                }
            }

            int stripIndexCount = dataStream.readInt();
            int stripCount = dataStream.readInt();
            int[] stripLengths = new int[stripCount];
            int[] stripIndices = new int[stripIndexCount];
            int stripIndex = 0;

            for (int i = 0; i < stripCount; i++) {
                stripLengths[i] = dataStream.readInt();

                for (int j = 0; j < stripLengths[i]; j++) {
                    stripIndices[stripIndex] = dataStream.readInt();
                    stripIndex++;
                }
            }

            MeshAppearance mesh = new MeshAppearance();
            VertexBuffer vertexBuffer = new VertexBuffer();
            PolygonMode polygonMode = new PolygonMode();
            polygonMode.setShading(165);
            polygonMode.setLocalCameraLightingEnable(false);
            polygonMode.setTwoSidedLightingEnable(false);
            CompositingMode compositingMode = new CompositingMode();
            compositingMode.setDepthTestEnable(true);
            Appearance appearance = new Appearance();
            appearance.setPolygonMode(polygonMode);
            appearance.setCompositingMode(compositingMode);
            TriangleStripArray triangles = new TriangleStripArray(stripIndices, stripLengths);
            mesh.mesh = new Mesh(vertexBuffer, triangles, appearance);
            mesh.material = null;
            mesh.appearance = appearance;
            setNodeColor(mesh, 0);

            float scale = (float) vertexScale / 65536.0F;
            MeshAppearance meshRef = mesh;
            VertexArray verticesArray;

            if ((verticesArray = mesh.mesh.getVertexBuffer().getPositions(null)) == null) {
                verticesArray = new VertexArray(vertices.length / 3, 3, 2);
            }

            verticesArray.set(0, vertices.length / 3, vertices);
            meshRef.mesh.getVertexBuffer().setPositions(verticesArray, scale, null);

            if (hasColors) {
                VertexArray colorsArray;

                if ((colorsArray = mesh.mesh.getVertexBuffer().getColors()) == null) {
                    colorsArray = new VertexArray(colors.length / bufferSize, bufferSize, 1);
                }

                colorsArray.set(0, colors.length / bufferSize, colors);
                mesh.mesh.getVertexBuffer().setColors(colorsArray);
                mesh.material.setVertexColorTrackingEnable(true);
            }

            if (hasTexCoords) {
                float texScaleFloat = (float) texScale / 65536.0F;
                VertexArray texCoordsArray;

                if ((texCoordsArray = mesh.mesh.getVertexBuffer().getTexCoords(0, null)) == null) {
                    texCoordsArray = new VertexArray(texCoords.length / 2, 2, 2);
                }

                texCoordsArray.set(0, texCoords.length / 2, texCoords);
                mesh.mesh.getVertexBuffer().setTexCoords(0, texCoordsArray, texScaleFloat, null);
            }

            if (hasNormals) {
                VertexArray normalsArray;

                if ((normalsArray = mesh.mesh.getVertexBuffer().getNormals()) == null) {
                    normalsArray = new VertexArray(normals.length / 3, 3, 1);
                }

                normalsArray.set(0, normals.length / 3, normals);
                mesh.mesh.getVertexBuffer().setNormals(normalsArray);
            }

            closeResourceStream();
            return mesh;
        } catch (Exception e) {
            return null;
        }
    }

    private static void throttleFrame(int marker, int modelIndex) {
        if (!frameTimerEnabled) {
            return;
        }

        updateTimer();

        if (lastCheckTime > score) {
            lastCheckTime = 0;
        }

        if (score - lastCheckTime > 100) {
            waitForFrame();
            lastCheckTime = score;
            animFrame++;
        }
    }

    public final void hideNotify() {
        if (gameStarted && !dialogOpen) {
            instance.keyPressed(dataTable[4] - 50);
        }
        stopSounds();
        if (inRace) {
            restartLevel();
        }
        isHidden = true;
    }

    public final void showNotify() {
        resetKeys();
        loadDone = true;
        if (gameStarted && !dialogOpen) {
            instance.keyPressed(dataTable[4] - 50);
        }
        isHidden = false;
    }
}
