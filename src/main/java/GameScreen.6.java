import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

final public class GameScreen extends GameCanvas
    implements Runnable
{

    private static final String RECORD_PREFIX = "420";

    private static int[] intTable;
    private static int stateValue;
    private static int stateIndex;
    private static byte[] workBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[30702];
    private static int auxValue;
    private static int auxCount;
    private static boolean optionFlag = false;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int tick;
    private static int elapsed = 0;
    private static int frameCount = 0;
    private static Graphics3D graphics3D;
    private static Texture2D[] textures;
    private static int time;
    private static int timer;
    private static int scrollX;
    private static int scrollY;
    private static byte[] options;
    private static World world;
    private static boolean textBusy;
    private static DataInputStream resourceIn;
        private static boolean[] keys = new boolean[111];
    private static Graphics graphics;
    private static ByteArrayOutputStream bOut;
    private static DataOutputStream dOut;
    private static ByteArrayInputStream bIn;
    private static DataInputStream dIn;
    private static boolean shown;
    private static boolean painted;
    private static int rstype;
    private static int[] records;
    private static String[] names;
    private static int tx_maxlines;
    private static int tx_lines;
    private static int tx_pages;
    private static int tx_maxscroll;
    private static int[] tx_mode = new int[160];
    private static String[] tx_text = new String[160];
    private static String[] tx_value = new String[160];
    private static boolean tx_ready;
    private static int tx_maxwidth;
    private static int tx_linespos;
    private static int tx_w;
    private static int tx_font;
    private static int tx_savedWidth;
    private static int tx_savedHeight;
    private static String tx_message;
    private static int dateSeconds;
    private static int dateDay;
    private static int dateMonth;
    private static int dateYear;
    private static String message;
    private static int[] sinTable;
    private static int[] cosTable;
    private static int[] shapesTop;
    private static int[] shapesMiddle;
    private static int[] shapesBottom;
    private static int waveX;
    private static int waveY;
    private static short[] shortTable;
    private static byte[] firstByteTable;
    private static byte[] secondByteTable;
    private static int projDepth;
    private static int projShift;
    private static int clearColor;
    private static boolean useGradient;
    private static int skyLowColor;
    private static int skyHighColor;
    private static int groundHighColor;
    private static int groundLowColor;
    private static int[] layerSprites;
    private static int layerIndex;
    private static Actor[] actors = new Actor[5];
    private static int[] projected;

    private static void changeOption(int option, int step) {
        if (option == 0) {
            if (step == 100) {
                if (options[2] > 0) {
                    options[2] = 0;
                } else {
                    options[2] = 64;
                }
            } else if (step > 0) {
                if ((options[2] += 8) > 64) {
                    options[2] = 0;
                }
            } else if ((options[2] -= 8) < 0) {
                options[2] = 64;
            }
            if (options[2] == 0) {
                options[0] = 0;
            } else {
                options[0] = 1;
            }
            applyVolume(options[2]);
            return;
        }
    }

    private static void drawHPbar(int x, int y, int w, int h, int c)
    {
        int num_bars = 8;
        w = (w << 8) / num_bars;
        for( int i = 0; i < num_bars; i++ ) {
            if( ((c << 3) >> 6) > i )
                graphics.setColor(0xffffff);
            else
                graphics.setColor(0x444444);
            int hgt2 = ((i + 1) * (h - 2)) / (num_bars + 1);
            if( hgt2 <= 0 )
                hgt2 = 1;
            graphics.fillRect(x + i * (w >> 8), y + 1 + (h - 2) - hgt2, (w >> 8) - 1, hgt2);
        }
    }

    private static boolean loadRecords(int type) {
        // initialize arrays on first use
        if( records == null ) {
            records = new int[5];
            names = new String[2];
        }
        rstype = type;
        byte[] buffer = readRecord(RECORD_PREFIX + rstype);
        if (buffer != null) {
            try {
                bIn = new ByteArrayInputStream(buffer);
                dIn = new DataInputStream(bIn);
                // read records
                for( int i = 0; i < records.length; i++ )
                    records[i] = dIn.readInt();
                // read names
                for( int i = 0; i < names.length; i++ )
                    names[i] = dIn.readUTF();
                bIn = null;
                dIn = null;
                return true;
            } catch (Exception E) {
            }
            return true;
        }
        resetRecords(type);
        return false;
    }

    private static boolean saveRecords() {
        if (rstype < 0) {
            return false;
        }
        boolean access = false;
        try {
            bOut = new ByteArrayOutputStream();
            dOut = new DataOutputStream(bOut);
            // write records
            for (int i = 0; i < records.length; i++) {
                dOut.writeInt(records[i]);
            }
            // write names
            for (int i = 0; i < names.length; i++) {
                dOut.writeUTF(names[i]);
            }
            byte[] buffer = bOut.toByteArray();
            bOut = null;
            dOut = null;
            return writeRecord(RECORD_PREFIX + rstype, buffer);
        } catch (Exception E) {
        }
        return access;
    }

    private static void resetRecords(int type) {
        // initialize arrays on first use
        if (records == null) {
            records = new int[5];
            names = new String[2];
        }
        rstype = type;

        for (int i = 0; i < 1; i++) {
            records[1] = 1;
            records[0] = 0;
            records[2] = 0;
            names[0] = "";
            records[4] = 0;
            records[3] = 
		(int)(System.currentTimeMillis()/1000);
            names[1] = "";
        }

        saveRecords();
    }

    private static String recordStats(int type) {
        // Load info only if another record set is active
        if (rstype != type) {
            loadRecords(type);
        }

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 1; i++) {
            buffer.append('\u0014');
            buffer.append(records[1]);
            buffer.append(' ');
            buffer.append(names[0]);
            buffer.append('\u0015');
            buffer.append(records[0]);
        }
        return buffer.toString();
    }

    // Splits text into lines that fit the given width. '\u0014', '\u0016' and '\u0015'
    // switch the alignment of the following lines; inside a left-aligned line a
    // '\u0015' separates a label from a value drawn on the right.
    private static void layoutText(int font, String text, int width, int height, boolean remember) {
        if (remember) {
            tx_font = font;
            tx_message = text;
            tx_savedWidth = width;
            tx_savedHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int mode = 17;
        for (int i = 0; i < 160; i++) {
            tx_text[i] = null;
            tx_value[i] = null;
        }
        System.gc();
        tx_w = width;
        if ((tx_maxlines = height / fontHeight(font)) < 1) {
            tx_maxlines = 1;
        }
        tx_lines = 0;
        String label = null;
        int valuePos = -1;
        boolean inWord = false;
        int lastRefresh = (int) System.currentTimeMillis();
        tx_ready = false;
        for (; pos < text.length(); pos++) {
            if ((!shown || !painted && shown) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
                textBusy = true;
                refreshScreen();
                lastRefresh = (int) System.currentTimeMillis();
            }
            boolean breakLine = true;
            boolean cutWord = false;
            int lineEnd = pos;
            int nextMode = -1;
            char ch;
            if ((ch = text.charAt(pos)) != '\n') {
                if (ch == '\u0014') {
                    nextMode = 20;
                } else if (ch == '\u0016') {
                    nextMode = 17;
                } else if (ch == '\u0015') {
                    if (mode == 20 && valuePos < 0) {
                        label = text.substring(lineStart + 1, pos);
                        valuePos = pos;
                        breakLine = false;
                        ch = ' ';
                    } else {
                        nextMode = 24;
                    }
                } else {
                    inWord = true;
                    breakLine = false;
                }
            }
            if (!inWord && nextMode != -1) {
                mode = nextMode;
                breakLine = false;
                nextMode = -1;
                lineStart++;
            } else if (!breakLine && textWidth(font, text.substring(lineStart + 1, pos + 1)) >= tx_w) {
                breakLine = true;
                if (valuePos >= 0) {
                    lineEnd = valuePos;
                    valuePos = -1;
                    nextMode = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    lineEnd = pos - 1;
                    cutWord = true;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            if (!breakLine && pos == text.length() - 1) {
                breakLine = true;
                lineEnd = text.length();
            }
            if (breakLine) {
                if (valuePos >= 0) {
                    tx_text[tx_lines] = label;
                    tx_value[tx_lines] = text.substring(valuePos + 1, lineEnd);
                    tx_mode[tx_lines] = -65535;
                    valuePos = -1;
                } else {
                    tx_text[tx_lines] = text.substring(lineStart + 1, lineEnd);
                    tx_mode[tx_lines] = mode;
                }
                lineStart = lineEnd;
                pos = lineEnd;
                if (cutWord) {
                    lineStart--;
                }
                tx_lines++;
                lastSpace = -1;
                inWord = false;
                if (nextMode != -1) {
                    mode = nextMode;
                }
                int lineWidth;
                if ((lineWidth = textWidth(font, tx_text[tx_lines - 1])) > tx_maxwidth) {
                    tx_maxwidth = lineWidth;
                }
            }
        }
        tx_pages = 0;
        while (tx_pages * tx_maxlines < tx_lines) {
            tx_pages++;
        }
        tx_maxscroll = tx_lines - tx_maxlines;
        tx_ready = true;
        textBusy = false;
        System.gc();
    }

    private static void drawText(int font, int x, int y, int firstLine) {
        if (!tx_ready) {
            return;
        }
        int line = firstLine;
        while (line < firstLine + tx_maxlines && line < tx_lines) {
            if (line >= 0 && line < 160) {
                int mode = tx_mode[line];
                int lineX = x;
                boolean withValue = false;
                // -65535 marks a label line with a right-aligned value
                if (mode == -65535) {
                    mode = 20;
                    withValue = true;
                }
                if ((mode & 1) != 0) {
                    lineX = x + (tx_w >> 1);
                }
                if ((mode & 8) != 0) {
                    lineX = x + tx_w;
                }
                drawString(font, tx_text[line], lineX, y, mode);
                if (withValue) {
                    drawString(font, tx_value[line], lineX + tx_w, y, 24);
                }
                y += fontHeight(font);
                line++;
                continue;
            }
            line++;
        }
    }

    private static boolean scrollText(int direction) {
        if (direction == 2 && ++tx_linespos > tx_maxscroll) {
            tx_linespos = tx_maxscroll;
            return false;
        }
        if (direction == 4 && --tx_linespos < 0) {
            tx_linespos = 0;
            return false;
        }
        return true;
    }

    // Splits a time in seconds into the time of day and a day, month and year.
    private static void splitTime(int seconds) {
        dateDay = seconds / 86400 + 718812 + 730 - 28 - 31;
        dateSeconds = seconds % 86400;
        dateYear = ((dateDay << 2) + 3) / 1461;
        dateMonth = ((dateDay -= dateYear * 1461 / 4) * 5 + 2) / 153;
        dateDay += 1 - (dateMonth * 153 + 2) / 5;
        int carry = dateMonth / 10;
        dateMonth += 3 - carry * 12;
        dateYear += carry;
    }

    private static void insertNumber(int index, int value) {
        String number = new StringBuffer().append(value).toString();
        message = replaceParam(message, number, index);
    }

    // Builds 16.16 fixed point sine and cosine tables with one entry per degree.
    private static void initTrigTables() {
        if (sinTable != null) {
            return;
        }
        sinTable = new int[360];
        cosTable = new int[360];
        long previous = 1073741824L;
        long current = 1073578287L;
        cosTable[0] = (int) (previous >> 14);
        cosTable[1] = (int) (current >> 14);
        for (int i = 2; i < 90; i++) {
            long next = (current * 2147156574L >> 30) - previous;
            cosTable[i] = (int) (next >> 14);
            previous = current;
            current = next;
        }
        cosTable[90] = 0;
        for (int i = 89; i > 0; i--) {
            cosTable[i + 90] = -cosTable[90 - i];
        }
        cosTable[180] = -65536;
        for (int i = 179; i > 0; i--) {
            cosTable[i + 180] = cosTable[180 - i];
        }
        for (int i = 359; i >= 0; i--) {
            sinTable[i] = cosTable[(i + 270) % 360];
        }
    }

    private static Vector3 setVector(Vector3 out, float x, float y, float z) {
        out.x = x;
        out.y = y;
        out.z = z;
        return out;
    }

    private static Vector3 normalize(Vector3 out, Vector3 v) {
        float lengthSq;
        float tolerance = (lengthSq = v.x * v.x + v.y * v.y + v.z * v.z) / 1000.0F;
        float root = 0.0F;
        boolean done = false;
        float high;
        float low;
        if (lengthSq > 1.0F) {
            high = lengthSq;
            low = 0.0F;
        } else {
            high = 1.0F;
            low = lengthSq;
        }
        // bisection search for the length
        while (!done) {
            float square = (root = (high + low) / 2.0F) * root;
            float error;
            if ((error = lengthSq - square) < 0.0F) {
                error = -error;
            }
            if (error <= tolerance) {
                done = true;
                continue;
            }
            if (square >= lengthSq) {
                high = root;
                continue;
            }
            low = root;
        }
        float scale = root;
        if (root != 0.0F) {
            scale = 1.0F / scale;
        }
        out.x = v.x * scale;
        out.y = v.y * scale;
        out.z = v.z * scale;
        return out;
    }

    private static Vector3 cross(Vector3 out, Vector3 u, Vector3 v) {
        out.x = u.y * v.z - u.z * v.y;
        out.y = u.z * v.x - u.x * v.z;
        out.z = u.x * v.y - u.y * v.x;
        return out;
    }

    private static Vector3 lerp(Vector3 out, Vector3 from, Vector3 to, float t) {
        out.x = (1.0F - t) * from.x + t * to.x;
        out.y = (1.0F - t) * from.y + t * to.y;
        out.z = (1.0F - t) * from.z + t * to.z;
        return out;
    }

    // Catmull-Rom interpolation between p1 and p2.
    private static Vector3 catmullRom(Vector3 out, Vector3 p0, Vector3 p1, Vector3 p2, Vector3 p3, float t) {
        float t3 = t * t * t;
        float t2 = t * t;
        float w0 = -t3 + t2 * 2.0F - t;
        float w1 = 3 * t3 + -5.0F * t2 + 2.0F;
        float w2 = -3.0F * t3 + 4 * t2 + t;
        float w3 = t3 - t2;
        out.x = 0.5F * (w0 * p0.x + w1 * p1.x + w2 * p2.x + w3 * p3.x);
        out.y = 0.5F * (w0 * p0.y + w1 * p1.y + w2 * p2.y + w3 * p3.y);
        out.z = 0.5F * (w0 * p0.z + w1 * p1.z + w2 * p2.z + w3 * p3.z);
        return out;
    }

    private static void fillGradient(int x, int y, int w, int h, int fromColor, int toColor, int steps, boolean flag) {
        int stepHeight = (h << 8) / steps;
        int rowY = y << 8;
        for (int i = 0; i < steps; i++) {
            int weight = i * 256 / steps;
            int inverse = 256 - weight;
            graphics.setColor(((fromColor & 0xff) * inverse + (toColor & 0xff) * weight >> 8)
                    + ((fromColor >> 8 & 0xff) * inverse + (toColor >> 8 & 0xff) * weight >> 8 << 8)
                    + ((fromColor >> 16 & 0xff) * inverse + (toColor >> 16 & 0xff) * weight >> 8 << 16));
            graphics.fillRect(0, rowY >> 8, 128, stepHeight + 255 >> 8);
            rowY += stepHeight;
        }
    }

    // Each shape is six ints: start point, tip point and end point of a triangle.
    private static void drawShapes(int[] shapes, int color, int x, int y, int bendX, int bendY, int scale,
            boolean alternate) {
        if (shapes == null) {
            return;
        }
        graphics.setColor(color);
        for (int i = 0; i < shapes.length / 6; i++) {
            int endX = shapes[i * 6 + 4];
            int endY = shapes[i * 6 + 5];
            int startX = shapes[i * 6];
            int startY = shapes[i * 6 + 1];
            int midX = startX + endX >> 1;
            int midY = startY + endY >> 1;
            int tipX = shapes[i * 6 + 2] - midX;
            int tipY = shapes[i * 6 + 3] - midY;
            int swayX = bendX;
            int swayY = bendY;
            if (alternate) {
                if (i == 0) {
                    swayY = 0;
                    swayX = 0;
                } else if ((i & 1) == 0) {
                    int swap = swayX;
                    swayX = swayY;
                    swayY = swap;
                }
                swayX >>= 1;
                swayY >>= 1;
            }
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(x + (startX << 7 >> 7), y + (startY << 7 >> 7),
                    x + ((tipX + midX << 7 >> 7) + (tipX * swayX << 7 >> 17)),
                    y + ((tipY + midY << 7 >> 7) + (tipY * swayY << 7 >> 17)), x + (endX << 7 >> 7), y + (endY << 7 >> 7),
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    private static void drawWaves(int color, int x, int y, int x2, int bottom) {
        int bendX = waveX;
        int bendY = waveY;
        drawShapes(shapesTop, color, x, y, bendX, bendY, 128, false);
        drawShapes(shapesMiddle, color, x2, y + 80, bendX, bendY, 128, false);
        drawShapes(shapesBottom, color, 4, bottom - 160 + 130, bendX, bendY, 128, true);
    }

    private static void drawFrame(int x, int y, int w, int h, int backColor, int innerColor, int outerShapeColor,
            int innerShapeColor, int borderColor, boolean withShapes, boolean flag) {
        drawFrame(x, y, w, h, backColor, innerColor, outerShapeColor, innerShapeColor, borderColor, true, 0, 0, 128, 160);
    }

    private static void drawFrame(int x, int y, int w, int h, int backColor, int innerColor, int outerShapeColor,
            int innerShapeColor, int borderColor, boolean withShapes, int shapesX, int offsetY, int shapesX2,
            int screenHeight) {
        if (sinTable == null) {
            initTrigTables();
        }
        waveX = sinTable[(time * 19 >> 8) % 360] >> 8;
        waveY = sinTable[(time * 23 >> 8) % 360] >> 8;
        setClip(0, 0, 128, 160);
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, 128, 130);
        if (withShapes) {
            drawWaves(outerShapeColor, shapesX, 0, shapesX2, screenHeight);
        }
        setClip(x, y, w, h);
        graphics.setColor(innerColor);
        graphics.fillRect(x, y, w, h);
        if (withShapes) {
            drawWaves(innerShapeColor, shapesX, 0, shapesX2, screenHeight);
        }
        setClip(0, 0, 128, 160);
        graphics.setColor(outerShapeColor);
        graphics.fillRect(0, 130 + (screenHeight - 160), 128, 30);
        setClip(x, y, w, h);
        graphics.setColor(innerShapeColor);
        graphics.fillRect(0, 130 + (screenHeight - 160), 128, 30);
        graphics.setColor(borderColor);
        setClip(0, 0, 128, 160);
        graphics.drawRect(x, y, w, h);
    }

    private static void loadTables() {
        try {
            openResource("b0", 0L);
            firstByteTable = new byte[256];
            for (int i = 0; i < 256; i++) {
                firstByteTable[i] = resourceIn.readByte();
            }
            secondByteTable = new byte[256];
            for (int i = 0; i < 256; i++) {
                secondByteTable[i] = resourceIn.readByte();
            }
            shortTable = new short[256];
            for (int i = 0; i < 256; i++) {
                shortTable[i] = resourceIn.readShort();
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Length of a 16.16 fixed point vector, using Newton iterations for the root.
    private static int vectorLength(int x, int y, int z) {
        int squared;
        int root = (squared = fixedMul(x, x) + fixedMul(y, y) + fixedMul(z, z)) + 65536 >> 1;
        for (int i = 0; i < 8; i++) {
            int previous = root;
            root = root + ((squared << 14) / previous << 2) >> 1;
        }
        return root;
    }

    private static int fixedMul(int x, int y) {
        return (x >> 8) * (y >> 8);
    }

    private static void drawScenery() {
        project(0, 6400, -153600, projected, 0);
        int sprite = layerSprites[layerIndex];
        int x = projected[0];
        int y = projected[1];
        if (useGradient) {
            int top;
            int skyTop;
            if ((skyTop = (top = y - spriteHeight(sprite)) - 40) > 0) {
                graphics.setColor(skyHighColor);
                graphics.fillRect(0, 0, 128, skyTop);
            }
            fillGradient(0, skyTop, 128, 40, skyHighColor, skyLowColor, 40, false);
            fillGradient(0, y, 128, 40, groundHighColor, groundLowColor, 40, false);
        } else {
            graphics.setColor(clearColor);
            graphics.fillRect(0, 0, 128, 160);
        }
        // tile the layer sprite across the screen width
        int tileWidth = spriteWidth(sprite);
        for (; x > 0; x -= tileWidth) {}
        for (; x < 128; x += tileWidth) {
            drawSprite(sprite, x, y, 36, 0);
        }
    }

    private static void drawTarget(int index, int depthX, boolean withLightning) {
        Actor actor = actors[index];
        projDepth = 10240;
        projShift = 0;
        project(depthX, projDepth, 0, projected, 0);
        int x = projected[0];
        int y = projected[1];
        if (withLightning) {
            int stepX = ((actor.screenX << 8) - (x << 8)) / 20;
            int stepY = ((actor.screenY << 8) - (y << 8)) / 20;
            for (int bolt = 0; bolt < 8; bolt++) {
                if (bolt < 4) {
                    graphics.setColor(10526880 + (nextRandom() & 0x3f3f3f));
                } else {
                    graphics.setColor(16777215);
                }
                int fromX = x << 8;
                int fromY = y << 8;
                for (int segment = 0; segment < 20; segment++) {
                    int toX = fromX + stepX + (nextRandom() % 10 * 256 - 1280);
                    int toY = fromY + stepY + (nextRandom() % 10 * 256 - 1280);
                    graphics.drawLine(fromX >> 8, fromY >> 8, toX >> 8, toY >> 8);
                    fromX = toX;
                    fromY = toY;
                }
            }
        }
        drawSprite(35, x, y, 3, 0);
    }
}
