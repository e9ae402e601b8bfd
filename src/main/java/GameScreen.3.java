import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] intData;
    private static int frameDelta;
    private static boolean loadedOnce = false;
    private static byte[] dataB = new byte[30702];
    private static Player[] players;
    private static PlayerListener playerListener;
    private static VolumeControl volumeControl;
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int tick;
    private static int focusIndex2 = -1, focusSubIndex = -1;
    private static int clipX = 0, clipY = 0;
    private static int animCounter;
    private static byte[] saveData;
    private static short[] dataTable;
    private static int[] chunkSizes;
    private static boolean resourcesLoaded;
    private static boolean hasResult;
    private static int distance;

    private static DataInputStream dataStream;

    private static String[] strings = new String[182];

    private static int[] keyCodes = new int[20];
    private static boolean[] keyHeld = new boolean[111];
    private static boolean[] keyEvents = new boolean[20];
    private static int keyCount = 0;
    private static boolean inputReceived;
    private static Image backBuffer;
    private static Graphics backBuffer2;
    private static Graphics graphics2;
    private static boolean paintRequested = false;
    private static boolean frameReady;
    private static boolean inRace, inResults, inputEnabled;
    private static GameMidlet midlet;
    private static GameScreen instance;
    private static int bonusScore;
    private static Object inputLock = new Object();
    private static int frameCounter2;
    private static int animFrame;

    private static byte[] readRecord(String recordStoreName) {
        // reads a single record from a record store and returns its data as a byte array.
        byte[] data = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            data = rs.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    private static boolean writeRecord(String recordStoreName, byte[] data) {
        // writes data to the first record of the specified record store and returns true if successful.
        boolean success = true;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(data, 0, data.length);
            data = output.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            success = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return success;
    }

    private static void closeResourceStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
    }

    private static void openResource(String name, long skipBytes) {
        try {
            throttleFrame(4, (int) skipBytes);
            closeResourceStream();
            InputStream is = instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            DataInputStream dis = new DataInputStream(is);
            while (skipBytes > 0) {
                skipBytes -= dis.skip(skipBytes);
            }
            dataStream = dis;
        } catch (Exception e) {
        }
    }

    // reads until the buffer range is filled; any exception is rethrown unchecked via 'sneakyRethrow'
    private static void readBytes(int offset, int length, byte[] buffer) {
        try {
            for (int bytesRead; length > 0; length -= bytesRead) {
                bytesRead = dataStream.read(buffer, offset, length);
                offset += bytesRead;
            }
        } catch (Throwable unavoidableThrow) {
            throw sneakyRethrow(unavoidableThrow);
        }
    }

    private static byte[] readByteChunk(int index, int skipBytes, int length, byte[] buffer) {
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        try {
            // lets the compiler accept the catch below; readBytes rethrows IOExceptions unchecked
            if (false) {
                throw (IOException) null;
            }
            openResource(new StringBuffer().append("b").append(0).toString(), skipBytes);
            readBytes(0, length, buffer);
            closeResourceStream();
        } catch (IOException eh) {
        }
        return buffer;
    }

    private static int[] readIntChunk(int index, int skipBytes, int length, int[] buffer) {
        if (buffer == null || buffer.length < length >> 2) {
            buffer = new int[length >> 2];
        }
        // reads a sequence of four-byte integers from the resource file
        try {
            openResource(new StringBuffer().append("b").append(index).toString(), skipBytes);
            for (int i = 0; i < length >> 2; i++) {
                buffer[i] = dataStream.readInt();
            }
            closeResourceStream();
        } catch (IOException eh) {
        }
        return buffer;
    }

    private static void vibrate(int duration) {
        if (saveData[1] == 0) {
            return;
        }
        if (duration > 0 && duration < 300) {
            duration = 300;
        }
        try {
            DeviceControl.stopVibra();
            DeviceControl.startVibra(50, duration);
        } catch (Exception e) {
        }
    }

    private static void clearStrings(int index) {
        for (int i = dataTable[19 + index]; i < dataTable[19 + (index + 1)]; i++) {
            strings[i] = null;
        }
    }

    private static void loadStrings(int i) {
        if (strings[dataTable[i + 19]] != null) {
            return;
        }
        try {
            openResource("l", chunkSizes[i]);
            for (int j = dataTable[i + 19]; j < dataTable[19 + (i + 1)]; j++) {
                strings[j] = dataStream.readUTF();
            }
            closeResourceStream();
        } catch (Exception e) {
        }
    }

    // string formatting code for replacing placeholders

    private static String replacePlaceholder(String s, String s1, int i) {
        int j = s.indexOf(new StringBuffer().append("%").append(i).toString());
        if (j == -1) {
            return s;
        }
        String s2 = new StringBuffer().append(s.substring(0, j)).append(s1).append(s.substring(j + 2, s.length())).toString();
        return s2;
    }

    private static String formatString(String s, String as[]) {
        for (int i = 0; i < as.length; i++) {
            s = replacePlaceholder(s, as[i], i + 1);
        }
        return s;
    }

    private static void resetKeys() {
        keyCount = 0;
        for (int i = 0; i < 111; i++) {
            keyHeld[i] = false;
        }
    }

    // key codes are shifted by 50 so they can index the key tables

    public final void keyPressed(int keyCode) {
        bonusScore = (int) System.currentTimeMillis();
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
        if (keyCode + 50 >= 111 | keyCode < -50) {
            return;
        }
        inputReceived = true;
        if (keyCount >= 19) {
            resetKeys();
        }
        int newKeyCode = keyCode + 50;
        keyCodes[keyCount] = newKeyCode;
        keyEvents[keyCount] = true;
        keyCount++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 111 | keyCode < -50) {
            return;
        }
        inputReceived = true;
        if (keyCount >= 19) {
            resetKeys();
        }
        int newKeyCode = keyCode + 50;
        keyCodes[keyCount] = newKeyCode;
        keyEvents[keyCount] = false;
        keyCount++;
    }

    private static boolean isKeyDown(int keyCode) {
        if (keyCode < 65536) {
            if (keyCode < 111) {
                return keyHeld[keyCode];
            }
            return false;
        }
        for (int i = 0; i < keyCode >> 16; i++) {
            int j;
            if ((j = dataTable[(keyCode & 0xffff) + i]) < 111 && keyHeld[j]) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKeyMatch(int keyCode, int expected) {
        if (expected < 65536) {
            boolean result = false;
            if (keyCode == expected) {
                result = true;
            }
            return result;
        }
        for (int i = 0; i < expected >> 16; i++) {
            if (dataTable[(expected & 0xffff) + i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    private void prepareFrame() {
        if (backBuffer == null || backBuffer2 == null) {
            backBuffer = Image.createImage(128, 160);
            backBuffer2 = backBuffer.getGraphics();
        }
        frameReady = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics1) {
        focusIndex2 = -1;
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        DirectUtils.getDirectGraphics(backBuffer2);
        // sets the current graphics context for the game to the offscreen buffer
        graphics2 = backBuffer2;
        if (inResults) {
            if (hasResult) {
                String s = strings[20];
                for (int i = 0; i < 1 + (distance % 3); i++) {
                    s = new StringBuffer().append(s).append('.').toString();
                }
                distance++;
                String s1 = new StringBuffer().append(strings[20]).append("...").toString();
                int i1 = getTextWidth(0, s1);
                int k = i1 + (i1 >> 2);
                int l = smallFont.getHeight();
                int i2 = 80 - (l >> 1) - l;
                graphics2.setColor(0);
                graphics2.fillRect(64 - (k >> 1) - 1, i2 + 2, k, l << 1);
                graphics2.setColor(45527);
                graphics2.fillRect(64 - (k >> 1), i2, k, l << 1);
                graphics2.setColor(0xffffff);
                graphics2.drawRect(64 - (k >> 1), i2, k, l << 1);
                drawText(0, s, 64 - (getTextWidth(0, new StringBuffer().append(strings[20]).append("...").toString()) >> 1), 80, 36);
                hasResult = false;
            } else {
                drawPanel(-2, -2, 0, 0, 45527, 16758091, 31931, 16745238, 31931, true, false);
                if (resourcesLoaded) {
                    drawPart((animFrame * 10) % 6, (animFrame << 2) % 128, 145, 3, 0);
                    String s2;
                    if ((s2 = strings[20]) != null) {
                        tick = 0;
                        graphics2.setColor(16758091);
                        drawText(513, s2, 64, 80, 33);
                    }
                }
            }
        } else if (!inRace) {
            paint2();
        } else {
            renderFrame();
        }
        graphics1.drawImage(backBuffer, 0, 0, 20);
        frameReady = true;
    }

    private static void waitForFrame() {
        if (!frameReady) {
            return;
        }
        inputEnabled = false;
        inResults = true;
        instance.prepareFrame();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!frameReady);
        inResults = false;
    }

    private static boolean requestUrl(String s) {
        try {
            if (midlet.platformRequest(s)) {
                exitMidlet();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
