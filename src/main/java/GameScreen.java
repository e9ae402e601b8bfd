import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.TimeZone;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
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
import javax.microedition.rms.RecordStore;

/**
 * The canvas, the game thread and all game state live in this one class. Everything is static, so
 * the single instance set by the owning constructor is only used for canvas calls such as repaint
 * and keyPressed. The screen size is fixed at 128 by 160 throughout.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // CRC-32 lookup table, built on first use
    private static int[] crcLookup;
    // running CRC-32 of the current chunk
    private static int runningCrc;
    // write position in output
    private static int pngWritePos;
    // length of the last PNG built in output
    private static int pngSize;
    // true when the current frame is RGBA, false when it is palette-indexed
    private static boolean frameIsRgba;

    /**
     * Chunk type names as bytes. writeChunk writes exactly four of them and runs them through the
     * CRC.
     */
    private static byte[] CHN_IHDR = "IHDR".getBytes();
    private static byte[] CHN_PLTE = "PLTE".getBytes();
    private static byte[] CHN_TRNS = "tRNS".getBytes();
    private static byte[] CHN_IEND = "IEND".getBytes();
    private static byte[] CHN_IDAT = "IDAT".getBytes();

    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    /**
     * Payload of one chunk. Stored deflate blocks use its first five bytes as the block header, so
     * a block can carry at most 4091 data bytes; the encoder stays at 4087.
     */
    private static byte[] chunkPayload = new byte[4096];
    /**
     * Shared buffer. Raw pixels are read into its tail and the PNG is built from its front (see
     * loadFrame), so both must fit in 30702 bytes together.
     */
    private static byte[] output = new byte[30702];
    private static int framePalette;
    // true when width and height are swapped for a rotated copy
    private static boolean frameRotated;
    private static int frameWidth;
    private static int frameHeight;
    /**
     * Copy of the current frame's raw pixels. Each flipped or transposed variant is rebuilt from
     * it into output.
     */
    private static byte[] savedPixels = new byte[30702];
    private static int rawPixelStart;
    /**
     * Image slots for all frame sets. A sprite code's base image is in slot dataTable[code + 40],
     * and its variants follow it.
     */
    private static Image[] frameImages = new Image[96];
    /**
     * frameVariants[i] holds the variant code of the image in slot i + 1. The value 15 marks the
     * slot of a frame's last variant.
     */
    private static int[] frameVariants = new int[96];
    private static int headerLength;
    private static Player[] players;
    private static PlayerListener playerListener;
    private static VolumeControl volumeControl;
    /**
     * Font arguments are face, style and size: face 0 system, 64 proportional; style 0 plain, 1
     * bold; size 8 small, 0 medium, 16 large.
     */
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    /**
     * Current clip rectangle. applyClip reapplies it after drawPartClipped narrows the clip.
     */
    private static int clipX = 0;
    private static int clipY = 0;
    private static int viewWidth = 128;
    private static int viewHeight = 160;
    private static int[] textureIds;
    private static Texture2D[] textures;
    private static int updateCount;
    private static int wallClock;
    private static Transform transform;
    private static World world;
    private static Camera camera;
    private static DataInputStream dataStream;
    private static boolean[] flags = new boolean[111];
    private static Image backBuffer;
    private static Graphics currentGraphics;
    public static boolean running;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static String[] lines;
    private static String dialogText;
    private static String title;
    private static int partIndex;
    private static int vertexCount;
    private static short[] vertices;
    private static byte[] normals;
    private static byte[] colors;
    private static int[] stripLengths;
    private static float posX;
    private static float posY;
    private static float posZ;
    private static int serveAimTime;
    private static int speed;
    private static Random random;
    private static int startX;
    private static int startY;
    private static int[] scores;
    private static int smoothClock;
    private static int dialogPage;
    private static int ballSpinTick;
    private static int cursorY;
    private static boolean gameOver;
    private static int queuedMenu;
    private static int bonusesTallied;

    // CRC-32 over the first length bytes of data
    private static void updateCrc(byte[] data, int length) {
        // Reflected CRC-32 with polynomial 0xedb88320, as PNG requires. The caller seeds
        // runningCrc with -1 and inverts the result. The table is built on the first call only.
        if (crcLookup == null) {
            crcLookup = new int[256];
            for (int index = 0; index < 256; index++) {
                int value = index;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0)
                        value = 0xedb88320 ^ (value >>> 1);
                    else
                        value >>>= 1;
                }
                crcLookup[index] = value;
            }
        }
        for (int i = 0; i < length; i++)
            runningCrc = (crcLookup[(runningCrc ^ data[i]) & 0xff] ^ (runningCrc >>> 8));
    }

    /**
     * Big-endian store into chunkPayload, the byte order PNG uses for integers.
     */
    private static void putInt(int offset, int value) {
        chunkPayload[offset] = (byte) (value >> 24);
        chunkPayload[offset + 1] = (byte) (value >>> 16);
        chunkPayload[offset + 2] = (byte) (value >>> 8);
        chunkPayload[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++)
            output[pngWritePos++] = data[i];
    }

    /**
     * Big-endian append at pngWritePos; there is no bounds check against the 30702-byte buffer.
     */
    private static void appendInt(int value) {
        output[pngWritePos++] = (byte) (value >> 24);
        output[pngWritePos++] = (byte) (value >>> 16);
        output[pngWritePos++] = (byte) (value >>> 8);
        output[pngWritePos++] = (byte) value;
    }

    // writes a PNG chunk (length, type, data from chunkPayload, CRC) to output
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers the type and the data but not the length field, so only those two are run
        // through updateCrc.
        runningCrc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkPayload, length);
        updateCrc(type, 4);
        updateCrc(chunkPayload, length);
        appendInt(~runningCrc);
    }

    // builds a PNG at the start of output from the raw pixels at sourceOffset,
    // using stored (uncompressed) deflate blocks
    private static int encodeImageData(int sourceOffset) {
        // Returns the source offset just past the consumed pixels. framePalette 255 means four
        // bytes per pixel (colour type 6); any other value is a palette index with one byte per
        // pixel (colour type 3). frameRotated swaps width and height. The PNG is written from the
        // start of output while pixels are read further on, so the encoded bytes must never catch
        // up with the unread source.
        pngWritePos = 0;
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        int width = frameRotated ? frameHeight : frameWidth;
        int height = frameRotated ? frameWidth : frameHeight;
        int colorMode = framePalette;
        putInt(0, width);
        putInt(4, height);
        // IHDR: bit depth 8. Bytes 10 to 12 are the compression, filter and interlace methods, all
        // 0.
        chunkPayload[8] = 8;
        boolean truecolor = false;
        if (colorMode == 255)
            truecolor = true;
        frameIsRgba = truecolor;
        if (truecolor) {
            // Colour type 6 is RGBA; colour type 3 is palette-indexed.
            chunkPayload[9] = 6;
        } else {
            chunkPayload[9] = 3;
        }
        chunkPayload[10] = 0;
        chunkPayload[11] = 0;
        chunkPayload[12] = 0;
        writeChunk(CHN_IHDR, 13);
        if (colorMode != 255) {
            // RGB565 palette entries expanded to 8 bits per channel
            for (int entry = 1; entry < palettes[colorMode].length; entry++) {
                short color;
                int red5 = ((color = palettes[colorMode][entry]) >> 11) & 0x1f;
                // Expands 5 bits to 8 by repeating the top bits at the bottom: 31 becomes 255 and
                // 16 becomes 132. Green does the same from 6 bits, so 63 becomes 255.
                chunkPayload[entry * 3] = (byte) ((red5 << 3) + (red5 >> 2));
                int green6 = (color >> 5) & 0x3f;
                chunkPayload[entry * 3 + 1] = (byte) ((green6 << 2) + (green6 >> 4));
                int blue5 = color & 0x1f;
                chunkPayload[entry * 3 + 2] = (byte) ((blue5 << 3) + (blue5 >> 2));
            }
            writeChunk(CHN_PLTE, palettes[colorMode].length * 3 + 3);
            // A tRNS chunk of a single byte sets the alpha of palette index 0 only; every other
            // index stays opaque.
            writeChunk(CHN_TRNS, 1);
        }
        headerLength = 0;
        // zlib header 0x78 0xDA, sent as its own 2-byte IDAT. A decoder joins all IDAT chunks into
        // one stream, so the header, each stored block and the Adler-32 trailer can each go in a
        // separate chunk.
        chunkPayload[0] = 120;
        chunkPayload[1] = -38;
        writeChunk(CHN_IDAT, 2);
        // Adler-32 of the uncompressed scanlines, including filter bytes, which zlib expects after
        // the last block.
        int adlerA = 1;
        int adlerB = 0;
        int totalBytes;
        // Each row is preceded by a filter-type byte, hence width + 1 per row. In RGBA mode this
        // counts pixels plus filter bytes, not output bytes. Example: a 10 by 4 palette frame
        // gives 44 bytes, while the same frame in RGBA gives 44 positions but 164 bytes.
        int remaining = totalBytes = (width + 1) * height;
        int rowCounter = 0;
        do {
            int blockLength = remaining;
            // The caps keep the header plus the data inside the 4096-byte payload. 1015 RGBA
            // positions expand to at most 4060 bytes, and 4087 palette bytes plus the 5-byte
            // header make 4092.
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
                    // Position 0 of every row is the filter byte, written as 0 (no filter) without
                    // consuming source bytes.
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
                        // The first and third source bytes swap places on output and alpha stays
                        // last, so the stored pixel order is the reverse of PNG's in those two
                        // channels. Adler is summed in the order the bytes are written.
                        chunkPayload[outPos + 5] = (byte) blue;
                        int sumA1 = adlerA + blue;
                        int sumB1 = adlerB + sumA1;
                        // Reducing modulo 65521 after every byte keeps both sums far from int
                        // overflow.
                        int modA1 = sumA1 % 65521;
                        int modB1 = sumB1 % 65521;
                        outPos++;
                        chunkPayload[outPos + 5] = (byte) green;
                        int sumA2 = modA1 + green;
                        int sumB2 = modB1 + sumA2;
                        int modA2 = sumA2 % 65521;
                        int modB2 = sumB2 % 65521;
                        outPos++;
                        chunkPayload[outPos + 5] = (byte) red;
                        int sumA3 = modA2 + red;
                        int sumB3 = modB2 + sumA3;
                        adlerA = sumA3 % 65521;
                        adlerB = sumB3 % 65521;
                        outPos++;
                        value = alphaByte;
                    }
                    rowCounter++;
                    chunkPayload[outPos + 5] = (byte) value;
                    if (value < 0)
                        value += 256;
                    int sumA4 = adlerA + value;
                    int sumB4 = adlerB + sumA4;
                    adlerA = sumA4 % 65521;
                    adlerB = sumB4 % 65521;
                    inBlock++;
                    outPos++;
                }
                // For RGBA the stored block length becomes the number of bytes actually written,
                // not the number of positions consumed.
                blockLength = outPos;
            } else {
                for (int outPos = 0; outPos < blockLength; outPos++) {
                    int value = 0;
                    if (rowCounter % (width + 1) != 0) {
                        value = output[sourceOffset];
                        sourceOffset++;
                    }
                    rowCounter++;
                    chunkPayload[outPos + 5] = (byte) value;
                    if (value < 0)
                        value += 256;
                    int sumA = adlerA + value;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 65521;
                    adlerB = sumB % 65521;
                }
            }
            if (remaining == 0) {
                // Stored block header: BFINAL is set only on the last block, BTYPE is 00, then
                // come LEN and its ones' complement NLEN, both little-endian.
                chunkPayload[0] = 1;
            } else {
                chunkPayload[0] = 0;
            }
            chunkPayload[1] = (byte) blockLength;
            chunkPayload[2] = (byte) (blockLength >>> 8);
            chunkPayload[3] = (byte) (0xFFFF - blockLength);
            chunkPayload[4] = (byte) ((0xFFFF - blockLength) >>> 8);
            writeChunk(CHN_IDAT, blockLength + 5);
        } while (remaining > 0);
        // Adler-32 is written big-endian with the B sum in the high half, as zlib expects.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(CHN_IDAT, 4);
        writeChunk(CHN_IEND, 0);
        pngSize = pngWritePos;
        return sourceOffset;
    }

    private static Image decodeImage(byte[] data, int offset, int length) {
        Image image = null;
        image = Image.createImage(data, 0, length);
        return image;
    }

    // copies the saved pixels back into output, mirrored horizontally and/or vertically
    private static void copyFlipped(boolean flipX, boolean flipY) {
        // Mirroring keeps the frame's own width and height, so the next PNG is not transposed.
        frameRotated = false;
        int step = 1;
        int skip = 0;
        int dst = rawPixelStart + headerLength;
        int src = headerLength;
        // flipX starts at the end of each destination row and walks backwards; flipY starts on the
        // last row. After each row the cursor moves by skip, counted in pixels and times 4 for
        // RGBA. Example, width 3, height 2, flipX only: it writes 2, 1, 0, lands on -1, adds 6 and
        // writes 5, 4, 3.
        if (flipX) {
            step = -1;
            dst += frameIsRgba ? (frameWidth - 1) << 2 : frameWidth - 1;
            if (!flipY)
                skip = frameWidth << 1;
        }
        if (flipY) {
            dst += frameIsRgba ? (frameWidth * (frameHeight - 1)) << 2 : frameWidth * (frameHeight - 1);
            if (!flipX)
                skip = -frameWidth << 1;
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                output[dst] = savedPixels[src];
                if (frameIsRgba) {
                    output[dst + 1] = savedPixels[(src + 1)];
                    output[dst + 2] = savedPixels[(src + 2)];
                    output[dst + 3] = savedPixels[(src + 3)];
                    dst += step << 2;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += frameIsRgba ? skip << 2 : skip;
        }
    }

    // copies the saved pixels back into output transposed, then mirrored as requested
    private static void copyFlippedRotated(boolean flipX, boolean flipY) {
        frameRotated = true;
        // Transpose: source pixel (row, col) goes to destination index col * frameHeight + row, so
        // destination rows are frameHeight wide. step moves one destination row down, and skip
        // returns to the top of the next column. Example, width 3, height 2, no flips: row 0
        // writes 0, 2, 4; the cursor reaches 6; skip -5 gives 1; row 1 writes 1, 3, 5.
        int step = frameHeight;
        int skip = -frameWidth * frameHeight + 1;
        int dst = rawPixelStart + headerLength;
        int src = headerLength;
        // Each flip starts at the opposite edge or corner and reverses step, skip, or both. flipX
        // mirrors within each destination row, and flipY reverses the order of the destination
        // rows.
        if (flipX && flipY) {
            step = -frameHeight;
            skip = frameHeight * frameWidth - 1;
            dst += frameIsRgba ? ((frameWidth * frameHeight - 1) << 2) : (frameWidth * frameHeight - 1);
        } else if (flipX) {
            skip = -frameHeight * frameWidth - 1;
            dst += frameIsRgba ? (frameHeight - 1) << 2 : frameHeight - 1;
        } else if (flipY) {
            skip = frameHeight * frameWidth + 1;
            step = -frameHeight;
            dst += frameIsRgba ? (frameHeight * (frameWidth - 1)) << 2 : frameHeight * (frameWidth - 1);
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                output[dst] = savedPixels[src];
                if (frameIsRgba) {
                    output[dst + 1] = savedPixels[(src + 1)];
                    output[dst + 2] = savedPixels[(src + 2)];
                    output[dst + 3] = savedPixels[(src + 3)];
                    dst += step << 2;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            dst += frameIsRgba ? skip << 2 : skip;
        }
    }

    // finds the image slot of a frame variant; 15 marks the end of the variant list
    private static int findFrameIndex(int frame, int kind) {
        int index = dataTable[frame + 40];
        // kind 0 asks for the base image. Otherwise the scan stops one past the entry whose code
        // equals kind. That is the variant's slot, because frameVariants[i] describes slot i + 1.
        // If kind is missing, the scan stops on the 15 entry, which is the last variant's slot.
        if (kind != 0) {
            int code;
            do {
                if ((code = frameVariants[index]) == 15)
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
        return frameImages[imageIndex].getHeight();
    }

    private static int getImageWidth(int frame) {
        int imageIndex = findFrameIndex(frame, 0);
        return frameImages[imageIndex].getWidth();
    }

    /**
     * Loads frame set imageSet from resource "g" + imageSet into slots dataTable[imageSet + 25] up
     * to dataTable[imageSet + 26]. The palettes in resource "p" are read once per run. A set whose
     * first slot is already filled counts as fully loaded. Read errors are swallowed and leave the
     * remaining slots null.
     */
    private static void loadFrames(int imageSet) {
        int first = dataTable[imageSet + 25];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int count;
                // Counts and lengths are unsigned bytes. Palette entries are RGB565 shorts read
                // from index 1, so entry 0 stays 0.
                if ((count = (dataStream.readByte())) < 0)
                    count += 256;
                palettes = new short[count][];
                for (int group = 0; group < count; group++) {
                    int length;
                    if ((length = (dataStream.readByte())) < 0)
                        length += 256;
                    palettes[group] = new short[length];
                    for (int k = 1; k < length; k++)
                        palettes[group][k] = dataStream.readShort();
                }
                palettesLoaded = true;
            } catch (Exception ignored) {
            }
        }
        if (frameImages[first] != null)
            return;
        try {
            openResource(new StringBuffer("g").append(imageSet).toString(), 0L);
            while (first < dataTable[25 + (imageSet + 1)]) {
                // Lets the loading screen animate between frames.
                throttleFrame(2, first);
                first = loadFrame(first);
            }
            closeResourceStream();
        } catch (Exception ignored) {
        }
    }

    /**
     * Frees the slots of one set. loadFrames reloads the set when it finds the first slot null.
     */
    private static void unloadFrames(int imageSet) {
        for (int i = dataTable[imageSet + 25]; i < dataTable[25 + (imageSet + 1)]; i++) {
            frameImages[i] = null;
        }
    }

    // reads one frame and its mirrored/rotated variants into consecutive image slots
    private static int loadFrame(int index) {
        // Each frame is read, encoded and decoded right away, so only one frame's raw pixels are
        // held at a time.
        try {
            frameWidth = dataStream.readUnsignedShort();
            frameHeight = dataStream.readUnsignedShort();
            // Frame header: width and height as unsigned shorts, then a palette index, where 255
            // means four bytes per pixel and no palette.
            int size = (framePalette = dataStream.readUnsignedByte()) == 255 ? frameWidth << 2 : frameWidth;
            size *= frameHeight;
            int start;
            // Pixels go to the tail of output, one byte short of the end, so encodeImageData can
            // build the PNG from the front while it reads them.
            readBytes(start = 30702 - size - 1, size, output);
            frameRotated = false;
            int count;
            int src;
            count = size;
            src = start;
            rawPixelStart = start;
            for (int k = 0; k < count; k++) {
                savedPixels[k] = output[k + src];
            }
            encodeImageData(start);
            frameImages[index] = decodeImage(output, 0, pngSize);
            byte flagByte;
            int flipCount;
            // The low nibble of the flag byte is the number of variant codes that follow. Each
            // code from 1 to 7 selects a flip or transpose, and its image goes in the next slot.
            if ((flipCount = (flagByte = dataStream.readByte()) & 0xf) > 0) {
                int[] variantCodes = new int[flipCount];
                for (int i = 0; i < flipCount; ++i)
                    variantCodes[i] = dataStream.readByte();
                int op = 0;
                while (op < flipCount) {
                    int code = variantCodes[op];
                    int t = 0;
                    while (true) {
                        if (t >= headerLength) {
                            // Codes 1, 3, 6 and 7 transpose the frame. drawPart swaps width and
                            // height for exactly these orientations.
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
                            encodeImageData(rawPixelStart);
                            frameImages[index + 1] = decodeImage(output, 0, pngSize);
                            // Recorded against the slot before the new image; see findFrameIndex.
                            frameVariants[index] = variantCodes[op];
                            ++index;
                            ++op;
                            break;
                        }
                        output[t + rawPixelStart] = savedPixels[t];
                        ++t;
                    }
                }
                frameVariants[index] = 15;
            }
        } catch (Exception ignored) {
        }
        // Returns the first slot after this frame and all its variants. After a read error the
        // index still advances by one, so the caller's loop keeps moving.
        return ++index;
    }

    /**
     * Shows only the window (originX, originY, width, height) of a part's image, placed as if that
     * window were the whole image. The clip is set to the window's screen rectangle, intersected
     * with the current clip, and the full image is drawn shifted by the origin. The clip is
     * restored afterwards. Nothing is drawn when the window lies wholly off the 128 by 160 screen.
     */
    private static void drawPartClipped(int partIndex, int x, int y, int anchor, int width, int height, int originX, int originY) {
        int left = x - anchorX(anchor, width);
        int top = y - anchorY(anchor, height);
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
            currentGraphics.setClip(x0, y0, x1 - x0, y1 - y0);
            drawPart(partIndex, left - originX, top - originY, 0, 0);
            applyClip();
        }
    }

    private static boolean[] soundBankLoaded;
    private static boolean audioInitialized = false;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont2 = Font.getFont(0, 0, 8);
    private static int tick;
    private static int currentFontCode = -1;
    private static int fontUpdateCount = -1;
    private static Graphics fontGraphics = null;
    private static Graphics3D graphics3D;
    private static int currentTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean gameOver2;
    private static int previousClock;
    private static int sampleCount;
    private static int averageDelta;
    private static int clockOrigin;
    private static int[] timeSamples = new int[4];
    private static byte[] saveData;
    private static byte[] soundTypes;
    private static short[] dataTable;
    private static int[] chunkSizes;
    private static Transform worldTransform;
    private static MeshAppearance[] baseModels;
    private static boolean loadingScreenEnabled;
    private static boolean matchPlaying;
    public static boolean isHidden;
    private static boolean needsRedraw;
    private static boolean introRunning;
    private static boolean dialogOpen;
    private static int lastLoadingFrameTime;
    private static int animFrame;

    /**
     * spriteCode is a sprite code, not a slot. orientation picks a variant, where 0 means as
     * loaded. The size used for anchoring comes from the base image and is swapped for transposed
     * variants.
     */
    private static void drawPart(int spriteCode, int x, int y, int anchor, int orientation) {
        int height = getImageHeight(spriteCode);
        int width = getImageWidth(spriteCode);

        // Orientations 1, 3, 6 and 7 are the transposed variants built by loadFrame.
        if (orientation == 1 || orientation == 3 || orientation == 6 || orientation == 7) {
            int tmp = height;
            height = width;
            width = tmp;
        }

        x -= anchorX(anchor, width);
        y -= anchorY(anchor, height);

        int frameIndex = findFrameIndex(spriteCode, orientation);
        // The anchor is already applied, so the image is drawn with anchor 0 (top left).
        currentGraphics.drawImage(frameImages[frameIndex], x, y, 0);
    }

    /**
     * volume runs from 0 to 64, the range of saveData[2]. It becomes a player level of 0 to 99: 32
     * gives 50, and 64 gives 100, which is clamped to 99. It applies to every player already
     * created, so it does nothing before loadSounds.
     */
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

    /**
     * Creates players for sounds dataTable[134] up to dataTable[134] + dataTable[133] from
     * resource "s", starting at byte chunkSizes[soundIndex + 5]. Each sound's size is
     * chunkSizes[index + 16] and its player slot is dataTable[index + 135]. The bank is marked
     * loaded only at the end, so after any failure a later call starts over.
     */
    private static void loadSounds(int mode) {
        String mimeType2 = null;

        if (!audioInitialized) {
            soundBankLoaded = new boolean[1];
            playerListener = new SoundPlayerListener();
            players = new Player[11];

            for (int i = 0; i < 1; i++) {
                soundBankLoaded[0] = false;
            }

            audioInitialized = true;
        }

        if (soundBankLoaded[0] == true) {
            return;
        }

        short soundIndex = dataTable[134];
        short soundCount = dataTable[133];
        int soundOffset = chunkSizes[soundIndex + 5];

        try {
            openResource("s", soundOffset);

            for (int index = soundIndex; index < soundIndex + soundCount; index++) {
                byte soundType = soundTypes[index];
                int soundSize = chunkSizes[index + 16];

                // Types other than MIDI (1) and tone sequence (11) are skipped byte for byte, so
                // the next sound's data stays aligned.
                switch (soundType) {
                    case 1: // MIDI
                        mimeType2 = "audio/midi";
                        short midiId = dataTable[index + 135];
                        byte[] midiData = new byte[soundSize];
                        readBytes(0, soundSize, midiData);
                        players[midiId] = Manager.createPlayer(new ByteArrayInputStream(midiData, 0, soundSize), mimeType2);
                        // MIDI players are prefetched here, which spares playSound the wait on
                        // start().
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
                        // A ToneControl sequence can only be set on a realized player, hence
                        // realize() first.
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

            soundBankLoaded[0] = true;
            // New players start at their default level, so the saved volume is applied to them.
            setVolume(saveData[2]);
        } catch (Exception e) {
        }
    }

    /**
     * index is a sound number from 0 to 10. Nothing plays when sound is off (saveData[0] == 0) or
     * the sound has type 0. All sounds stop first, so only one plays at a time. Errors from
     * start() are ignored.
     */
    private static void playSound(int index, int arg2) {
        byte soundType = soundTypes[index];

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

    /**
     * Stops every MIDI and tone player of the loaded bank. Does nothing until loadSounds has run
     * and loaded the bank.
     */
    private static void stopSounds() {
        if (audioInitialized) {
            for (int i = 0; i < 1; i++) {
                if (soundBankLoaded[0] == true) {
                    short soundIndex = dataTable[134];
                    short soundCount = dataTable[133];

                    for (int index = soundIndex; index < soundIndex + soundCount; index++) {
                        short soundId = dataTable[index + 135];

                        switch (soundTypes[index]) {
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

    /**
     * Offsets for MIDP anchors: HCENTER (1) gives half the width, RIGHT (8) the whole width,
     * anything else 0. HCENTER wins if both bits are set. Example: anchor 40 (BOTTOM | RIGHT) with
     * width 20 gives 20.
     */
    private static int anchorX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        } else if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    /**
     * VCENTER (2) gives half the height and BOTTOM (32) the whole height; TOP and BASELINE give 0.
     */
    private static int anchorY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        } else if ((anchor & 32) != 0) {
            return height;
        }
        return 0;
    }

    /**
     * The low 7 bits of flags pick the font (see lookupFont). Bit 512 adds a black shadow one
     * pixel left and one down, drawn first so the text covers it; 513 is therefore font 1 with a
     * shadow. The caller's colour is restored for the main text.
     */
    private static void drawText(int flags, String text, int x, int y, int anchor) {
        int fontCode = flags & 127;

        // Only switch fonts when the target, frame or font changed since the last call
        if (fontGraphics != currentGraphics || fontUpdateCount != updateCount || currentFontCode != fontCode) {
            fontGraphics = currentGraphics;
            fontUpdateCount = updateCount;
            currentFontCode = fontCode;
            currentGraphics.setFont(lookupFont(fontCode));
        }

        int originalColor = currentGraphics.getColor();

        if ((flags & 512) != 0) {
            currentGraphics.setColor(0);
            currentGraphics.drawString(text, x - 1, y + 1, anchor);
        }

        currentGraphics.setColor(originalColor);
        currentGraphics.drawString(text, x, y, anchor);
    }

    private static int getTextWidth(int fontCode, String text) {
        Font font = lookupFont(fontCode);
        return font.stringWidth(text);
    }

    /**
     * Font codes 0, 1, 2 and 16 exist; any other code yields null.
     */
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

    /**
     * Same codes as lookupFont, and -1 for any other code.
     */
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

    /**
     * Stores the rectangle so drawPartClipped can intersect with it and restore it.
     */
    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        viewWidth = width;
        viewHeight = height;
        applyClip();
    }

    private static void applyClip() {
        currentGraphics.setClip(clipX, clipY, viewWidth, viewHeight);
    }

    private static void setupViewport(int x, int y, int width, int height) {
        graphics3D.bindTarget(currentGraphics);
        graphics3D.setViewport(0, 0, 128, 160);
    }

    /**
     * All transform helpers work on worldTransform. Callers swap in their own Transform and keep
     * the returned one to restore it.
     */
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

    /**
     * Copies the mesh's current transform into worldTransform, so the following post-operations
     * apply on top of it.
     */
    private static void loadTransform(MeshAppearance mesh) {
        mesh.mesh.getTransform(worldTransform);
    }

    /**
     * The camera joins the current world, so swapWorld must come first.
     */
    private static Camera createCamera() {
        Camera newCamera = new Camera();
        world.addChild(newCamera);
        return newCamera;
    }

    /**
     * Also makes the camera the active one of the current world.
     */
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

    /**
     * Gives newWorld an ambient light (mode 128) and a new Background before making it current,
     * and returns the previous world. Each call on the same world adds another light.
     */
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

    /**
     * With colorClearEnable false the colour buffer is not cleared, so the 2D drawing underneath
     * stays visible.
     */
    private static void setWorldBackground(World newWorld, boolean colorClearEnable, int color) {
        Background background = newWorld.getBackground();
        background.setColor(color);
        background.setColorClearEnable(colorClearEnable);
    }

    private static void applyTransform(MeshAppearance mesh) {
        mesh.mesh.setTransform(worldTransform);
    }

    /**
     * Creates a Material on first use. Sets the emissive (4096), diffuse (2048) and specular
     * (8192) colours; the ambient colour (1024) is left alone.
     */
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

    /**
     * Forgets every cached texture; each id slot becomes -1, meaning free.
     */
    private static void initTextureCache() {
        textureIds = null;
        textures = null;
        textureIds = new int[128];
        textures = new Texture2D[128];

        for (int i = 0; i < 128; i++) {
            textureIds[i] = -1;
        }
    }

    /**
     * textureId is a sprite code. Its base frame image becomes an RGB (99) texture, so alpha is
     * dropped. Textures are cached by id in 128 slots until initTextureCache runs. A miss needs a
     * free slot; with all 128 used, the store goes to index -1 and throws.
     */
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
            Image image = frameImages[dataTable[textureId + 40]];
            Image2D image2d = new Image2D(99, image);
            texture = new Texture2D(image2d);
            mesh.appearance.setTexture(0, texture);
            textureIds[emptySlot] = textureId;
            textures[emptySlot] = texture;
        } else {
            mesh.appearance.setTexture(0, texture);
        }
    }

    /**
     * baseModels[modelIndex] must already be loaded by prepareModels. Returns a duplicated mesh
     * with its appearance and material kept in the wrapper, and with rendering enabled.
     */
    private static MeshAppearance cloneModel(int modelIndex) {
        MeshAppearance source = new MeshAppearance();
        source = baseModels[modelIndex];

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
        group.setRenderingEnable(true);
        return group;
    }

    private static void showNode(MeshAppearance node, boolean enable) {
        node.mesh.setRenderingEnable(true);
    }

    private static void setNodeVisible(MeshAppearance node, boolean enable) {
        node.mesh.setRenderingEnable(enable);
    }

    /**
     * Culling mode 162 is CULL_NONE, so both faces are drawn.
     */
    private static void disableCulling(MeshAppearance mesh) {
        PolygonMode polygonMode = mesh.appearance.getPolygonMode();
        polygonMode.setCulling(162);
        mesh.appearance.setPolygonMode(polygonMode);
    }

    /**
     * Restarts frame timing from the current wall clock: no samples, zero frame delta and zero
     * match time.
     */
    private static void resetTimer() {
        updateCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        currentTime = 0;
        gameOver2 = false;
        smoothClock = (int) System.currentTimeMillis() - clockOrigin;

        for (int i = 0; i < 4; i++) {
            timeSamples[i] = 0;
        }

        blinkOn = true;
        lastBlinkTime = 0;
    }

    /**
     * Called once per frame. smoothClock is a filtered copy of wallClock, both in ms since
     * clockOrigin, and frameDelta is how far smoothClock moved. currentTime advances only while a
     * match is playing.
     */
    private static void updateTimer() {
        updateCount++;
        previousClock = smoothClock;
        wallClock = (int) System.currentTimeMillis() - clockOrigin;
        int drift = wallClock - previousClock;

        // timeSamples keeps the last four wall-clock readings, oldest first.
        for (int i = 0; i < 3; i++) {
            timeSamples[i] = timeSamples[i + 1];
        }

        timeSamples[3] = wallClock;

        if (sampleCount < 4) {
            sampleCount++;
        }

        // Advance the smoothed clock by the average step, then pull it a quarter of the way towards real time
        averageDelta = (wallClock - timeSamples[4 - sampleCount]) / sampleCount;
        // Example with frames 40 ms apart and samples 0, 40, 80, 120: averageDelta is 30. From 80,
        // smoothClock goes to 110, then a quarter of the remaining 10 ms gap takes it to 112, so
        // frameDelta is 32.
        frameDelta = smoothClock;
        smoothClock += averageDelta;
        smoothClock += wallClock - smoothClock >> 2;
        frameDelta = smoothClock - frameDelta;

        // A jump of more than a second between readings, such as after a pause, is replaced by a
        // nominal 10 ms step.
        if (drift < -1000 || drift > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        if (matchPlaying) {
            currentTime += frameDelta;
        }

        // The blink phase flips every 400 ms of smoothed time; cursors and arrows read blinkOn.
        if (smoothClock - lastBlinkTime > 400) {
            blinkOn = !blinkOn;
            lastBlinkTime = smoothClock;
        }
    }

    /**
     * Writes all 25 bytes of saveData to record store "ropt".
     */
    private static void saveOptions() {
        writeRecord("ropt", saveData);
    }

    /**
     * Loads models dataTable[group + 146] up to that index plus dataTable[group + 153] into
     * baseModels, skipping those already present. A model that fails to load stays null and is
     * tried again on the next call.
     */
    private static void prepareModels(int modelGroup) {
        short firstModel = dataTable[modelGroup + 146];
        int endModel = firstModel + dataTable[modelGroup + 153];

        for (int i = firstModel; i < endModel; i++) {
            throttleFrame(7, i);

            if (baseModels[i] == null) {
                baseModels[i] = loadModel(i);
            }
        }
    }

    private static void releaseModels(int modelGroup) {
        short firstModel = dataTable[modelGroup + 146];
        int endModel = firstModel + dataTable[modelGroup + 153];

        for (int i = firstModel; i < endModel; i++) {
            baseModels[i] = null;
        }
    }

    /**
     * Resource "m" + index holds: a flag byte (1 normals, 2 colours, 4 alpha in the colours, 8
     * texture coordinates); a 16.16 vertex scale; an optional 16.16 texture scale; the vertex
     * count; the per-vertex records; then the triangle strips as total index count, strip count,
     * and each strip's length followed by its indices. Any read or M3G error returns null.
     */
    private static MeshAppearance loadModel(int modelIndex) {
        try {
            int colorComponents = 0;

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
                colorComponents = hasAlpha ? 4 : 3;
                colors = new byte[vertexCount * colorComponents];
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
                    colors[i * colorComponents] = (byte) dataStream.readUnsignedByte();
                    colors[i * colorComponents + 1] = (byte) dataStream.readUnsignedByte();
                    colors[i * colorComponents + 2] = (byte) dataStream.readUnsignedByte();

                    if (hasAlpha) {
                        colors[i * colorComponents + 3] = (byte) dataStream.readUnsignedByte();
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
            // 165 is SHADE_SMOOTH.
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
            // Creates the material now, so vertex colour tracking can be switched on for it below.
            setNodeColor(mesh, 0);

            // 16.16 fixed point to float: 65536 becomes 1.0.
            float scale = vertexScale / 65536.0F;
            MeshAppearance meshRef = mesh;
            VertexArray verticesArray;

            // A new VertexBuffer has no arrays, so these branches always create them. Positions
            // are shorts (2 bytes); colours and normals are bytes (1).
            if ((verticesArray = mesh.mesh.getVertexBuffer().getPositions(null)) == null) {
                verticesArray = new VertexArray(vertices.length / 3, 3, 2);
            }

            verticesArray.set(0, vertices.length / 3, vertices);
            meshRef.mesh.getVertexBuffer().setPositions(verticesArray, scale, null);

            if (hasColors) {
                VertexArray colorsArray;

                if ((colorsArray = mesh.mesh.getVertexBuffer().getColors()) == null) {
                    colorsArray = new VertexArray(colors.length / colorComponents, colorComponents, 1);
                }

                colorsArray.set(0, colors.length / colorComponents, colors);
                mesh.mesh.getVertexBuffer().setColors(colorsArray);
                // With tracking on, vertex colours take the place of the material's ambient and
                // diffuse colours.
                mesh.material.setVertexColorTrackingEnable(true);
            }

            if (hasTexCoords) {
                float texScaleFloat = texScale / 65536.0F;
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

    /**
     * During loading, repaints the loading screen at most every 100 ms of smoothed time and
     * advances its animation. Does nothing until run() enables the loading screen.
     */
    private static void throttleFrame(int marker, int loadItem) {
        if (!loadingScreenEnabled) {
            return;
        }

        updateTimer();

        // smoothClock restarts lower after resetTimer; without this reset the next repaint would
        // wait until the clock caught up.
        if (lastLoadingFrameTime > smoothClock) {
            lastLoadingFrameTime = 0;
        }

        if (smoothClock - lastLoadingFrameTime > 100) {
            paintLoadingScreen();
            lastLoadingFrameTime = smoothClock;
            animFrame++;
        }
    }

    /**
     * While the intro runs with no dialog open, hiding is delivered as a press of key dataTable[4]
     * (keyPressed adds the 50 back). A running match is paused, so it does not play on while
     * hidden.
     */
    public final void hideNotify() {
        if (introRunning && !dialogOpen) {
            instance.keyPressed(dataTable[4] - 50);
        }
        stopSounds();
        if (matchPlaying) {
            pauseMatch();
        }
        isHidden = true;
    }

    /**
     * Held keys are cleared because releases may have been missed while hidden, and a full redraw
     * is requested.
     */
    public final void showNotify() {
        resetKeys();
        needsRedraw = true;
        if (introRunning && !dialogOpen) {
            instance.keyPressed(dataTable[4] - 50);
        }
        isHidden = false;
    }


    private static int[] intData;
    private static boolean loadedOnce = false;
    private static int loadedRecordVenue;
    private static boolean resourcesLoaded;
    private static boolean hasResult;
    private static int loadingDotCount;


    /**
     * Strings of all groups. Group g occupies dataTable[19 + g] up to dataTable[20 + g].
     */
    private static String[] strings = new String[182];

    /**
     * Queue of key events from the UI thread, drained by run(). Codes are stored plus 50, and
     * keyEvents[i] is true for a press, false for a release.
     */
    private static int[] keyCodes = new int[20];
    /**
     * Held state for each shifted key code from 0 to 110.
     */
    private static boolean[] keyHeld = new boolean[111];
    private static boolean[] keyEvents = new boolean[20];
    private static int keyCount = 0;
    private static boolean inputReceived;
    private static Graphics backBufferGraphics;
    private static boolean paintRequested = false;
    private static boolean frameReady;
    private static boolean showingLoadingScreen, inputEnabled;
    private static int lastKeyTime;
    /**
     * Guards the key queue and wakes the idle wait in run().
     */
    private static Object inputLock = new Object();

    private static byte[] readRecord(String recordStoreName) {
        // reads a single record from a record store and returns its data as a byte array.
        byte[] data = null;
        RecordStore rs = null;
        try {
            // false: a missing store is not created, so its absence shows up as a null result.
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
            // The first add creates record id 1, which readRecord and later writes use.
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

    /**
     * Closes the previous stream, opens "/" + name from the application's resources, and skips
     * skipBytes. skip may return less than asked, hence the loop. On failure dataStream stays
     * null, and later reads fail inside the callers' try blocks.
     */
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

    /**
     * Reads length bytes at byte offset skipBytes of resource "b0", reusing buffer when it is
     * large enough.
     */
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

    /**
     * length is in bytes and should be a multiple of 4: 440 bytes give 110 ints.
     */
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

    /**
     * Off when saveData[1] is 0. Positive durations under 300 ms are raised to 300, and a running
     * vibration is stopped before the new one starts at intensity 50.
     */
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

    /**
     * Drops one string group. loadStrings reloads it when it finds the group's first entry null.
     */
    private static void clearStrings(int index) {
        for (int i = dataTable[19 + index]; i < dataTable[19 + (index + 1)]; i++) {
            strings[i] = null;
        }
    }

    /**
     * Group g is read from resource "l" starting at byte chunkSizes[g], one UTF string per slot. A
     * group whose first string is present counts as loaded.
     */
    private static void loadStrings(int group) {
        if (strings[dataTable[group + 19]] != null) {
            return;
        }
        try {
            openResource("l", chunkSizes[group]);
            for (int j = dataTable[group + 19]; j < dataTable[19 + (group + 1)]; j++) {
                strings[j] = dataStream.readUTF();
            }
            closeResourceStream();
        } catch (Exception e) {
        }
    }

    // string formatting code for replacing placeholders

    private static String replacePlaceholder(String text, String value, int number) {
        // Replaces only the first "%number", and number must be a single digit because exactly two
        // characters are cut. Text without the marker comes back unchanged. Example: ("Stage %1",
        // "3", 1) gives "Stage 3".
        int markPos = text.indexOf(new StringBuffer().append("%").append(number).toString());
        if (markPos == -1) {
            return text;
        }
        String replaced = new StringBuffer().append(text.substring(0, markPos)).append(value).append(text.substring(markPos + 2, text.length())).toString();
        return replaced;
    }

    /**
     * values[i] replaces the marker %(i + 1).
     */
    private static String formatString(String text, String values[]) {
        for (int i = 0; i < values.length; i++) {
            text = replacePlaceholder(text, values[i], i + 1);
        }
        return text;
    }

    /**
     * Empties the key queue and releases every held key. Used after screen changes so that a press
     * does not act on the next screen too.
     */
    private static void resetKeys() {
        keyCount = 0;
        for (int i = 0; i < 111; i++) {
            keyHeld[i] = false;
        }
    }

    // key codes are shifted by 50 so they can index the key tables

    public final void keyPressed(int keyCode) {
        // Every key, even one out of range, counts as activity and wakes the idle wait in run().
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
        // Codes below -50 or from 61 up do not fit the 111-entry tables and are dropped.
        if (keyCode + 50 >= 111 | keyCode < -50) {
            return;
        }
        inputReceived = true;
        synchronized (inputLock) {
            // A full queue (19 entries) is cleared together with all held keys, so a burst of keys
            // loses the older ones.
            if (keyCount >= 19) {
                resetKeys();
            }
            int newKeyCode = keyCode + 50;
            keyCodes[keyCount] = newKeyCode;
            keyEvents[keyCount] = true;
            keyCount++;
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 111 | keyCode < -50) {
            return;
        }
        inputReceived = true;
        synchronized (inputLock) {
            if (keyCount >= 19) {
                resetKeys();
            }
            int newKeyCode = keyCode + 50;
            keyCodes[keyCount] = newKeyCode;
            keyEvents[keyCount] = false;
            keyCount++;
        }
    }

    /**
     * A keyCode below 65536 is a single shifted code. Otherwise it names a key group: the high 16
     * bits give the count and the low 16 bits the dataTable index of the first code. Example:
     * 131072 is 2 << 16, the codes at dataTable[0] and dataTable[1].
     */
    private static boolean isKeyDown(int keyCode) {
        if (keyCode < 65536) {
            if (keyCode < 111) {
                return keyHeld[keyCode];
            }
            return false;
        }
        for (int i = 0; i < keyCode >> 16; i++) {
            int mappedKey;
            if ((mappedKey = dataTable[(keyCode & 0xffff) + i]) < 111 && keyHeld[mappedKey]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same group encoding as isKeyDown. Example: 196612 is 3 << 16 | 4, matching the codes at
     * dataTable[4] to dataTable[6].
     */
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

    /**
     * Requests a paint and blocks in serviceRepaints until paint() has drawn the frame into the
     * back buffer and copied it to the screen. paintRequested makes paint() ignore repaints the
     * system starts by itself.
     */
    private void prepareFrame() {
        if (backBuffer == null || backBufferGraphics == null) {
            // Off-screen buffer of the fixed 128 by 160 size.
            backBuffer = Image.createImage(128, 160);
            backBufferGraphics = backBuffer.getGraphics();
        }
        frameReady = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics canvasGraphics) {
        // Makes the first drawText of each paint set its font again.
        currentFontCode = -1;
        // System-initiated repaints draw nothing new; only prepareFrame's requests do.
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        DirectUtils.getDirectGraphics(backBufferGraphics);
        // sets the current graphics context for the game to the offscreen buffer
        currentGraphics = backBufferGraphics;
        if (showingLoadingScreen) {
            // textBusy means layoutText is running, so only a small box with one to three cycling
            // dots is drawn over the last frame.
            if (textBusy) {
                String loadingText = strings[20];
                for (int i = 0; i < 1 + (loadingDotCount % 3); i++) {
                    loadingText = new StringBuffer().append(loadingText).append('.').toString();
                }
                loadingDotCount++;
                String fullLoadingText = new StringBuffer().append(strings[20]).append("...").toString();
                int fullTextWidth = getTextWidth(0, fullLoadingText);
                // The box is 1.25 times the width of the text with all three dots, so it keeps its
                // size while the dots cycle.
                int boxWidth = fullTextWidth + (fullTextWidth >> 2);
                int rowHeight = smallFont.getHeight();
                int boxY = 80 - (rowHeight >> 1) - rowHeight;
                currentGraphics.setColor(0);
                currentGraphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, rowHeight << 1);
                currentGraphics.setColor(45527);
                currentGraphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, rowHeight << 1);
                currentGraphics.setColor(0xffffff);
                currentGraphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, rowHeight << 1);
                drawText(0, loadingText, 64 - (getTextWidth(0, new StringBuffer().append(strings[20]).append("...").toString()) >> 1), 80, 36);
                textBusy = false;
            } else {
                drawFrame(-2, -2, 0, 0, 45527, 16758091, 31931, 16745238, 31931, true, false);
                if (resourcesLoaded) {
                    // Sprite codes 0 to 5 are the ball's rotation frames, as in drawSprite. The
                    // ball moves 4 pixels per repaint and wraps at 128.
                    drawPart((animFrame * 10) % 6, (animFrame << 2) % 128, 145, 3, 0);
                    String loadingLabel;
                    if ((loadingLabel = strings[20]) != null) {
                        tick = 0;
                        currentGraphics.setColor(16758091);
                        drawText(513, loadingLabel, 64, 80, 33);
                    }
                }
            }
        } else if (!matchPlaying) {
            paintMenu();
        } else {
            drawGame();
        }
        // Anchor 20 is TOP | LEFT.
        canvasGraphics.drawImage(backBuffer, 0, 0, 20);
        // Tells the waits in paintLoadingScreen and run() that the frame is on screen.
        frameReady = true;
    }

    /**
     * Draws one loading frame synchronously, yielding until it is shown. Skipped while the
     * previous frame is still being drawn.
     */
    private static void paintLoadingScreen() {
        if (!frameReady) {
            return;
        }
        needsRedraw = false;
        showingLoadingScreen = true;
        instance.prepareFrame();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!frameReady);
        showingLoadingScreen = false;
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the request can be handled, so
     * the game exits in that case. Returns true whenever the request was accepted.
     */
    private static boolean requestUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                exitGame();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int subMode = -1;
    private static byte savedVolume;
    private static boolean hideMenuControls;
    private static boolean matchInProgress;
    private static boolean menuPainted;
    private static boolean introStarted;
    private static boolean mainMenuPatched;
    private static int cameraTilt;
    private static int[] menuIdStack = new int[5];
    private static int[] menuItemIds = new int[11];
    private static int menuCursor;
    private static int selectedTrack;
    private static int nodeType;
    private static int menuTitleId;
    private static int hudFrame;
    private static int pendingPauseMenu;
    private static int textTopLine;
    private static int hits;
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
    private static int[] topWaves;
    private static int[] middleWaves;
    private static int[] bottomWaves;
    private static int[] rainLayerDepths;
    private static int[] rainDropData;
    private static int cloudClock;
    private static int lightningStartTime;
    private static int lastLightningTime;
    private static MeshAppearance[] modelNodes;
    private static Vector3          sceneModelScale;
    private static Vector3          cameraEye;
    private static Vector3          cameraLookAt;
    private static Vector3 upVector;
    private static Vector3 cameraEyeGoal;
    private static Vector3 cameraLookAtGoal;
    private static Vector3 cameraUpGoal;
    private static int[] hudData;
    private static float cameraBaseY;
    private static float cameraBaseZ;
    private static float camZ;
    private static int focusIndex;
    private static int animPhase;
    private static float sceneTime;
    private static boolean showMenuLogo;
    private static byte[] skillRatings;
    private static int[] colorTable;
    private static byte[] venueImageGroups;
    private static int[] hillHeights;
    private static int[] scoreWeights;
    private static int selectedVenue;
    private static int venueCount;
    private static int ladderRound;
    private static int screenChangeTime;
    private static int scrollOffset;
    private static int ladderScrollDir;
    private static int[] venueBestScores;
    private static int pageIndex;
    private static int gameOverBallTravel;
    private static int tutorialStage;
    private static int retryStage;
    private static boolean tutorialBoxShown;
    private static int tutorialBoxTime;
    private static boolean serveHeld;
    private static boolean hitsEnabled;
    private static int backRow;
    private static int frontRow;
    private static int[] arcControls;
    private static int[] arcTimings;
    private static int actorCount;
    private static int lastHitterIndex;
    private static int playerPoints;
    private static int opponentPoints;
    private static int matchVenue;
    private static int servePhase;
    private static int chaseStart;
    private static int chaseLength;
    private static byte[] stateInterruptible;
    private static int[] headOffsets;
    private static int[] soundTableB;
    private static int[] soundTableC;
    private static int[] soundTableD;
    private static byte[] headBehind;
    private static byte[] frameOffsets;
    private static byte[] frameAtlas;
    private static byte[] teamPairs;
    private static int[] aiProfileTable;
    private static int opponentPair;
    private static int startSide;
    private static Sprite[] sprites = new Sprite[5];
    private static int sparkleX;
    private static int sparkleY;
    private static byte sparkleFrame;
    private static int sparkleCycle;
    private static boolean creditsMode;
    private static int[] gearTable;
    private static int allowedDirs;
    private static int screenState;
    private static int gameClock;
    private static int clockDelta;
    private static int clockBase;
    private static int clockSpeed;
    private static int messagePage;
    private static int lastEventTime;
    private static int talkFrameTime;
    private static int lastHintTime;
    private static int lastTipTime;
    private static int lastMenuTime;
    private static int resultLine;
    private static int resultLineCount;
    private static int scoreAccum;
    private static boolean pointWasAce;
    private static boolean pointWasSpikeKill;
    private static int aceCount;
    private static int spikeKillCount;

    /**
     * Game thread. Loads the index resource and the shared tables, then loops: drain the key
     * queue, update the menu or the match, draw a frame, and wait for input when idle in a menu.
     * Setting gameThread to null (stopGame) ends the loop at its next check.
     */
    public final void run() {
        loadingScreenEnabled = false;
        loadedRecordVenue = -1;
        frameReady = true;
        try {
            // Resource "i" holds 11 sound types, 441 table shorts (dataTable) and 123 chunk
            // offsets and sizes (chunkSizes), in that order.
            openResource("i", 0L);
            soundTypes = new byte[11];
            readBytes(0, 11, soundTypes);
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
        baseModels = new MeshAppearance[12];
        for (int i = 0; i < 12; ++i) {
            baseModels[i] = null;
        }
        // Model group 0 loads before the timer starts, while throttleFrame still does nothing.
        prepareModels(0);
        if (!loadingScreenEnabled) {
            clockOrigin = (int) System.currentTimeMillis();
            smoothClock = 0;
            wallClock = 0;
            previousClock = 0;
            resetTimer();
            // saveData layout as used here: [0] sound on, [1] vibration on, [2] volume 0 to 64,
            // [4..15] a two-byte score for each venue 1 to 6, [16] unlocked-venue bits, [17..20]
            // round results, [21] selected venue, [22] ladder round, [23..24] running score. A
            // missing or wrongly sized record starts with sound and vibration on and volume 0.
            if ((saveData = readRecord("ropt")) == null || saveData.length != 25) {
                saveData = new byte[25];
                for (int i = 0; i < 25; ++i) {
                    saveData[i] = 0;
                }
                saveData[0] = 1;
                saveData[1] = 1;
                saveData[2] = 0;
            }
            // The intro runs muted. The volume is set aside here and restored when item 9 is
            // confirmed (see handleItem).
            savedVolume = saveData[2];
            saveData[2] = 0;
            // -1 means the time zone offset is still to be read when a record date is first
            // formatted.
            timeZoneOffset = -1;
            introRunning = true;
            queuedMenu = -1;
            introStarted = false;
            mainMenuPatched = false;
            menuTitleId = -1;
            pendingPauseMenu = -1;
            dialogOpen = false;
            // The offsets here are byte positions in resource "b0", whose first 1024 bytes hold
            // the tables read by loadTables. Wave shapes are six ints each, so 96, 144 and 192
            // bytes give 4, 6 and 8 shapes.
            topWaves = readIntChunk(0, 2339, 96, topWaves);
            middleWaves = readIntChunk(0, 2435, 144, middleWaves);
            bottomWaves = readIntChunk(0, 2579, 192, bottomWaves);
            creditsMode = false;
            gearTable = new int[9];
            gearTable[0] = -1;
            gearTable[2] = 9;
            gearTable[3] = -2;
            gearTable[4] = 4;
            gearTable[5] = 8;
            gearTable[6] = 2;
            gearTable[7] = 0;
            allowedDirs = 255;
            clockSpeed = 256;
            messagePage = 0;
            scoreCheatStep = 0;
            speedChangeTime = -5000;
            speedCheatStep = 0;
            showMenuLogo = false;
            selectedVenue = -1;
            scrollOffset = 0;
            ladderScrollDir = 0;
            ballSpinTick = 0;
            gameOverBallTravel = 0;
            bonusesTallied = 0;
            lastLoadingFrameTime = 0;
            cloudClock = 0;
            lightningStartTime = -10000;
            lastLightningTime = -10000;
            tutorialStage = -1;
            retryStage = 0;
            tutorialBoxTime = 0;
            backRow = 1;
            frontRow = 2;
            actorCount = 5;
            matchVenue = 0;
            servePhase = 0;
            serveAimTime = 0;
            opponentPair = 1;
            startSide = 0;
            for (int i = 0; i < 5; ++i) {
                sprites[i] = new Sprite();
                sprites[i].spikePath = -1;
                sprites[i].sideHits = 0;
                sprites[i].totalHits = 0;
            }
            // 440 bytes are 110 ints: ten AI profiles of 11 ints each.
            aiProfileTable = readIntChunk(0, 1843, 440, aiProfileTable);
            trailPoint = new int[2];
            hintPoints = new int[8];
            projected = new int[2];
            rainLayerDepths = new int[8];
            rainLayerDepths[0] = -131072;
            rainLayerDepths[1] = -46080;
            rainLayerDepths[2] = -24576;
            rainLayerDepths[3] = -12288;
            rainLayerDepths[4] = 512;
            rainLayerDepths[5] = 12288;
            rainLayerDepths[6] = 24576;
            rainLayerDepths[7] = 36864;
            arcControls = new int[54];
            arcTimings = new int[12];
            // 136 bytes are 34 ints: an x, y head offset for each of 17 player frames, matching
            // the 17 bytes of headBehind.
            headOffsets = readIntChunk(0, 1091, 136, headOffsets);
            soundTableB = readIntChunk(0, 1227, 104, soundTableB);
            soundTableC = readIntChunk(0, 1331, 68, soundTableC);
            soundTableD = readIntChunk(0, 1399, 52, soundTableD);
            headBehind = readByteChunk(0, 1074, 17, headBehind);
            teamPairs = readByteChunk(0, 1024, 50, teamPairs);
            stateInterruptible = readByteChunk(0, 1451, 5, stateInterruptible);
            frameOffsets = readByteChunk(0, 1456, 20, frameOffsets);
            frameAtlas = readByteChunk(0, 1476, 36, frameAtlas);
            // Skill pips shown for opponents 0 to 9, out of five.
            skillRatings = new byte[10];
            skillRatings[0] = 1;
            skillRatings[1] = 1;
            skillRatings[2] = 1;
            skillRatings[3] = 2;
            skillRatings[4] = 2;
            skillRatings[5] = 3;
            skillRatings[6] = 4;
            skillRatings[7] = 4;
            skillRatings[8] = 5;
            skillRatings[9] = 5;
            // 32 colours: four per venue for rows 0 to 6, plus row 7 (entries 28 to 31) for the
            // lost-match screen.
            colorTable = readIntChunk(0, 1512, 128, colorTable);
            venueImageGroups = readByteChunk(0, 1640, 7, venueImageGroups);
            hillHeights = readIntChunk(0, 1647, 28, hillHeights);
            scoreWeights = readIntChunk(0, 1675, 20, scoreWeights);
            venueBestScores = new int[7];
            rainDropData = new int[300];
            // 100 rain drops of three ints each: x and y in 8.8 fixed point over 256 by 160
            // pixels, and a layer from 0 to 7.
            for (int i = 0; i < 100; ++i) {
                rainDropData[i * 3] = (nextRandomNonNegative() % 256) << 8;
                rainDropData[i * 3 + 1] = (nextRandomNonNegative() % 160) << 8;
                rainDropData[i * 3 + 2] = nextRandomNonNegative() & 7;
            }
            loadTables();
            // Credits camera spline; drawGame uses entries 0 to 49.
            splinePoints = new Vector3[75];
            for (int i = 0; i < 69; ++i) {
                splinePoints[i] = new Vector3();
                splinePoints[i].x = 0.0f;
                splinePoints[i].y = 0.0f;
                splinePoints[i].z = 0.0f;
            }
            loadStrings(0);
            loadingScreenEnabled = true;
            loadFrames(0);
            resourcesLoaded = true;
        }
        matchInProgress = false;
        matchPlaying = false;
        showingLoadingScreen = false;
        needsRedraw = false;
        hideMenuControls = false;
        isHidden = false;
        enterMenu();
        resetKeys();
        mainLoop:
        while (true) {
            // stopGame clears gameThread from another thread, so each long step below checks it
            // again before going on.
            if (gameThread == null) {
                return;
            }
            menuPainted = false;
            do {
                if (!isHidden) {
                    updateTimer();
                    int i = 0;
                    for (; i < keyCount; ++i) {
                        final int queuedKey = keyCodes[i];
                        // A press sets the held flag and is handled at once; a release only clears
                        // the flag.
                        if (keyEvents[i]) {
                            keyHeld[queuedKey] = true;
                            if (!matchPlaying) {
                                if (dialogOpen) {
                                    // In the confirmation dialog, the group at dataTable[4]
                                    // answers yes (item 14), code 43 answers no (item 15), and the
                                    // two up/down groups page through the text.
                                    if (isKeyMatch(queuedKey, 196612)) {
                                        handleItem(14, 1);
                                    }
                                    if (isKeyMatch(queuedKey, 43)) {
                                        handleItem(15, 1);
                                    }
                                    if (isKeyMatch(queuedKey, 131072)) {
                                        --dialogPage;
                                        if (dialogPage < 0) {
                                            dialogPage = 0;
                                        }
                                    }
                                    if (isKeyMatch(queuedKey, 131074)) {
                                        ++dialogPage;
                                        if (dialogPage >= tx_pages - 1) {
                                            dialogPage = tx_pages - 1;
                                        }
                                    }
                                } else if (introRunning) {
                                    // The intro can end only after updateMenu has set it up
                                    // (introStarted). Its frames and strings are dropped before
                                    // the main menu is built.
                                    if (introStarted && isKeyMatch(queuedKey, 262153)) {
                                        introRunning = false;
                                        unloadFrames(1);
                                        clearStrings(1);
                                        enterMenu();
                                        resetKeys();
                                    }
                                } else {
                                    // menuType 0 is a list, 1 is scrolling text, 2 is the venue
                                    // screens.
                                    switch (menuType) {
                                        case 0: {
                                            int delta = 0;
                                            if (isKeyMatch(queuedKey, 131072)) {
                                                delta = -1;
                                            }
                                            if (isKeyMatch(queuedKey, 131074)) {
                                                delta = 1;
                                            }
                                            // skip entries whose table flag is non-zero
                                            while (delta != 0) {
                                                blinkOn = true;
                                                lastBlinkTime = smoothClock;
                                                menuCursor += delta;
                                                if (menuCursor < 0) {
                                                    // The cursor wraps at both ends and keeps moving
                                                    // past items whose state is not 0. At least one item
                                                    // of the menu must have state 0, or this loop never
                                                    // ends.
                                                    menuCursor = itemCount - 1;
                                                }
                                                if (menuCursor >= itemCount) {
                                                    menuCursor = 0;
                                                }
                                                // Item records are four shorts from dataTable[313]:
                                                // type, value, state and text id. So 313 + id * 4 +
                                                // 2 is the item's state.
                                                final short entry = dataTable[313 + ((menuItemIds[menuCursor] << 2) + 2)];
                                                if (entry == 0) {
                                                    delta = 0;
                                                }
                                            }
                                            final int action = menuItemIds[menuCursor];
                                            if (!isKeyMatch(queuedKey, 196612) && !isKeyMatch(queuedKey, 131085)
                                                    && !isKeyMatch(queuedKey, 131087)) {
                                                break;
                                            }
                                            // actionMode 1 is confirm; 2 and 3 are the two side
                                            // groups, which sliders use to step up or down.
                                            int actionMode = 1;
                                            if (!isKeyMatch(queuedKey, 196612)) {
                                                if (isKeyMatch(queuedKey, 131085)) {
                                                    actionMode = 2;
                                                } else if (isKeyMatch(queuedKey, 131087)) {
                                                    actionMode = 3;
                                                }
                                            }
                                            handleItem(action, actionMode);
                                            break;
                                        }
                                        case 1: {
                                            final int currentMenuId = menuIdStack[menuDepth];
                                            // Menu 6 is a text page; its confirm opens the link.
                                            if (currentMenuId == 6) {
                                                if (isKeyMatch(queuedKey, 131074)) {
                                                    if (tx_linespos < tx_maxscroll) {
                                                        scrollText(2);
                                                    }
                                                } else if (isKeyMatch(queuedKey, 131072)) {
                                                    if (tx_linespos > 0) {
                                                        scrollText(4);
                                                    }
                                                } else if (isKeyMatch(queuedKey, 43)) {
                                                    popMenu();
                                                } else if (isKeyMatch(queuedKey, 196612)) {
                                                    if (menuIdStack[menuDepth] == 6) {
                                                        openLink();
                                                    } else {
                                                        exitGame();
                                                    }
                                                }
                                                // continue skips the back-key handling below, which
                                                // menu 6 does itself.
                                                continue;
                                            }
                                            if (isKeyMatch(queuedKey, 131074)) {
                                                ++textTopLine;
                                            }
                                            if (isKeyMatch(queuedKey, 131072)) {
                                                --textTopLine;
                                            }
                                            if (textTopLine > tx_maxscroll) {
                                                textTopLine = tx_maxscroll;
                                            }
                                            if (textTopLine < 0) {
                                                textTopLine = 0;
                                            }
                                            break;
                                        }
                                        case 2:
                                            handleVenueMenuKey(queuedKey, menuIdStack[menuDepth]);
                                            if (isKeyMatch(queuedKey, 131072) || isKeyMatch(queuedKey, 131074)) {
                                                blinkOn = true;
                                                lastBlinkTime = smoothClock;
                                            }
                                            continue;
                                        default:
                                            break;
                                    }
                                    // Back key 43: at the top level it resumes a paused match
                                    // (item 11) or leaves the game (item 5); deeper down it pops
                                    // one menu (item 13).
                                    if (isKeyMatch(queuedKey, 43)) {
                                        if (menuDepth == 0) {
                                            if (matchInProgress) {
                                                handleItem(11, 1);
                                            } else {
                                                handleItem(5, 1);
                                            }
                                        } else {
                                            handleItem(13, 1);
                                        }
                                    }
                                }
                            } else if (screenState == 5) {
                                // On the result screen, the first confirm finishes the tally at
                                // once. A confirm on the final line, at least 2 s after that line
                                // appeared, closes the round.
                                if (isKeyMatch(queuedKey, 196612)) {
                                    if (resultLine == 5 && resultLineCount == 0 && currentTime - lastEventTime >= 2000) {
                                        tallyPointsAdded = 0;
                                        roundPoints = 0;
                                        final boolean win = (playerPoints >= 5);
                                        if (win) {
                                            // Round result byte: player points in the high nibble,
                                            // opponent points in the low nibble. Example: 5 to 3
                                            // gives 0x53.
                                            saveData[17 + ladderRound] = (byte) (playerPoints << 4 | opponentPoints & 0xf);
                                            ladderRound++;
                                            saveData[22] = (byte) ladderRound;
                                            // Four won rounds complete the venue.
                                            if (ladderRound >= 4) {
                                                final int level = selectedVenue % venueCount;
                                                // Scores are two bytes, each biased by -127: value =
                                                // (hi + 127) << 8 | (lo + 127). Example: 300 is
                                                // stored as -126 and -83.
                                                final int levelScore = saveData[4 + (selectedVenue % venueCount - 1 << 1)] + 127 << 8
                                                        | saveData[4 + (selectedVenue % venueCount - 1 << 1) + 1] + 127;
                                                if (loadedRecordVenue != level || records == null) {
                                                    loadRecords(level);
                                                }
                                                int rank = -1;
                                                // Each venue keeps one record, which is replaced
                                                // when the new score beats it.
                                                if (levelScore > records[0]) {
                                                    final int now = (int) (System.currentTimeMillis() / 1000L);
                                                    splitTime(now);
                                                    if (timeZoneOffset == -1) {
                                                        // The local offset is read once, in seconds, and
                                                        // added before splitting, so the stored date shows
                                                        // local time.
                                                        timeZoneOffset = TimeZone.getDefault().getOffset(1, dateYear, dateMonth - 1,
                                                                dateDay, 1, dateSeconds * 1000) / 1000;
                                                    }
                                                    splitTime(now + timeZoneOffset);
                                                    numberText = strings[2];
                                                    insertNumber(1, dateYear);
                                                    insertNumber(2, dateMonth);
                                                    insertNumber(3, dateDay);
                                                    insertNumber(4, dateSeconds / 3600);
                                                    insertNumber(5, dateSeconds / 60 % 60);
                                                    insertNumber(6, dateSeconds % 60);
                                                    final String dateText = numberText;
                                                    records[0] = levelScore;
                                                    records[1] = 0;
                                                    records[2] = 0;
                                                    records[3] = (int) (System.currentTimeMillis() / 1000L);
                                                    records[4] = 0;
                                                    recordTexts[0] = dateText;
                                                    recordTexts[1] = "";
                                                    rank = 0;
                                                }
                                                int saveResult;
                                                if (rank >= 0) {
                                                    records[1] = 1;
                                                    saveRecords();
                                                    saveResult = 0;
                                                } else {
                                                    saveResult = -1;
                                                }
                                                String venueText = replacePlaceholder(strings[162], strings[28 + selectedVenue % venueCount], 1);
                                                if (selectedVenue % venueCount < 6) {
                                                    // Completing a venue below the last unlocks the next
                                                    // one (its bit in saveData[16]); the last venue
                                                    // starts the credits instead.
                                                    saveData[16] = (byte) (saveData[16] | 1 << (selectedVenue + 1) % venueCount);
                                                    int nextName = 28 + selectedVenue % venueCount + 1;
                                                    if (nextName == 34) {
                                                        nextName = 165;
                                                    }
                                                    venueText = new StringBuffer().append(venueText)
                                                            .append(replacePlaceholder(strings[163], strings[nextName], 1)).toString();
                                                } else {
                                                    gameOver = false;
                                                    resetTimer();
                                                    creditsMode = true;
                                                }
                                                final String s2 = replacePlaceholder(strings[164],
                                                        new StringBuffer()
                                                        .append(saveData[4 + (selectedVenue % venueCount - 1 << 1)] + 127 << 8
                                                        | saveData[4 + (selectedVenue % venueCount - 1 << 1) + 1] + 127).toString(), 1);
                                                String s3 = new StringBuffer().append(venueText).append(s2).toString();
                                                if (saveResult == 0) {
                                                    s3 = new StringBuffer().append(s3).append(' ').append(strings[166]).toString();
                                                }
                                                layoutText(0, s3, 112, 106, true);
                                                sparkleFrame = 0;
                                                sparkleCycle = 0;
                                                sparkleX = nextRandomNonNegative() % 36;
                                                sparkleY = nextRandomNonNegative() % 17 + 4;
                                                pageIndex = 0;
                                                ladderRound = 0;
                                                saveData[22] = 0;
                                                screenState = 6;
                                                stopSounds();
                                                playSound(4, 1);
                                            } else {
                                                screenState = 3;
                                            }
                                        } else {
                                            // A lost round ends the ladder. Progress is cleared,
                                            // and the running score bytes become -127, which
                                            // decodes to 0.
                                            ladderRound = 0;
                                            saveData[22] = 0;
                                            saveData[23] = -127;
                                            saveData[24] = -127;
                                            screenState = 7;
                                            gameOverBallTravel = 0;
                                            screenChangeTime = smoothClock;
                                        }
                                        updateContinueItem();
                                        updateOpponentItems();
                                        saveOptions();
                                        resetKeys();
                                    } else {
                                        // Round total: the point difference times weight 0 (never
                                        // negative), weight 1 for a 5-0 win, then aces, spike
                                        // kills and dive saves times weights 2 to 4. Only the part
                                        // not already counted by the tally animation
                                        // (tallyPointsAdded) is added.
                                        if ((roundPoints = (playerPoints - opponentPoints) * scoreWeights[0]) < 0) {
                                            roundPoints = 0;
                                        }
                                        if (playerPoints >= 5 && opponentPoints == 0) {
                                            roundPoints += scoreWeights[1];
                                        }
                                        roundPoints += aceCount * scoreWeights[2];
                                        roundPoints += spikeKillCount * scoreWeights[3];
                                        roundPoints += diveSaveCount * scoreWeights[4];
                                        scoreAccum += roundPoints - tallyPointsAdded;
                                        final int total = (saveData[4 + (selectedVenue % venueCount - 1 << 1)] + 127 << 8
                                                | saveData[4 + (selectedVenue % venueCount - 1 << 1) + 1] + 127) + (roundPoints - tallyPointsAdded);
                                        saveData[4 + (selectedVenue % venueCount - 1 << 1)] = (byte) ((total >> 8) - 127);
                                        saveData[4 + (selectedVenue % venueCount - 1 << 1) + 1] = (byte) (total - 127);
                                        saveData[23] = (byte) ((total >> 8) - 127);
                                        saveData[24] = (byte) (total - 127);
                                        resultLine = 5;
                                        resultLineCount = 0;
                                        lastEventTime = 0;
                                    }
                                }
                            } else if ((screenState == 12) && ((playerPoints >= 5) || (opponentPoints >= 5))) {
                                // Point message after a match point: confirm pages through the
                                // text, then sets up the result screen.
                                if (isKeyMatch(queuedKey, 196612)) {
                                    if (messagePage < tx_pages - 1) {
                                        ++messagePage;
                                    } else {
                                        messagePage = 0;
                                        final boolean win = (playerPoints >= 5);
                                        // Releases the match assets and loads the venue-screen
                                        // ones the result screen draws with.
                                        unloadVenue();
                                        loadVenueAssets();
                                        if (win) {
                                            playSound(2, 1);
                                        } else {
                                            playSound(3, 1);
                                        }
                                        layoutText(0, "", 112, getFontHeight(0) * 3 - 8, true);
                                        lastEventTime = currentTime;
                                        resultLine = 0;
                                        resultLineCount = 0;
                                        scoreAccum = 0;
                                        screenState = 5;
                                        resetKeys();
                                    }
                                }
                            } else if (screenState == 6) {
                                if (isKeyMatch(queuedKey, 131072) && (pageIndex > 0)) {
                                    --pageIndex;
                                }
                                if (isKeyMatch(queuedKey, 131074) && (pageIndex < tx_pages - 1)) {
                                    ++pageIndex;
                                }
                                if (isKeyMatch(queuedKey, 196612)) {
                                    if (creditsMode) {
                                        loadVenue();
                                        resetKeys();
                                    } else {
                                        // queuedMenu 8 makes initMenu open the venue menu once the
                                        // match loop has ended through gameOver.
                                        queuedMenu = 8;
                                        gameOver = true;
                                        ++selectedVenue;
                                        saveData[21] = (byte) (selectedVenue % 7);
                                        // Reaching venue 6 makes the seventh venue selectable.
                                        if (selectedVenue == 6) {
                                            venueCount = 7;
                                        }
                                        saveData[16] = (byte) (saveData[16] | 1 << selectedVenue % venueCount);
                                        saveOptions();
                                        screenState = 2;
                                        screenChangeTime = smoothClock;
                                        resetKeys();
                                    }
                                }
                            } else if (screenState == 4) {
                                if (isKeyMatch(queuedKey, 196612)) {
                                    loadVenue();
                                } else if (isKeyMatch(queuedKey, 131079)) {
                                    pauseMatch();
                                }
                            } else if (screenState == 7) {
                                if (isKeyMatch(queuedKey, 196612)) {
                                    screenState = 2;
                                    gameOver = true;
                                } else if (isKeyMatch(queuedKey, 131079)) {
                                    pauseMatch();
                                }
                            } else if (screenState < 10) {
                                // States 2 and 3 are the venue and ladder screens shown from
                                // inside the match loop; they take the keys of menus 8 and 9.
                                int offset = 0;
                                if (screenState == 2) {
                                    offset = 1;
                                }
                                handleVenueMenuKey(queuedKey, 9 - offset);
                            } else if ((tutorialStage == -1) && !isKeyMatch(queuedKey, 196612) && isKeyMatch(queuedKey, 131079)) {
                                // Outside the tutorial, the pause group pauses the rally, unless
                                // the same key also belongs to the confirm group.
                                pauseMatch();
                            } else if (screenState == 11) {
                                if (creditsMode) {
                                    if ((currentTime - roundStartTime < 1000) || (currentTime - lastTipTime >= 3000)) {
                                        continue;
                                    }
                                    lastTipTime = currentTime - 3000 - 2000;
                                    lastHintTime = currentTime;
                                }
                                // A key within 3 s of the tip appearing moves the tip's timers
                                // back 5 s, so it shows at once. After that, confirm pages through
                                // the tip and then starts play: the tutorial at venue 0, a normal
                                // rally elsewhere.
                                if (currentTime - roundStartTime >= 1000) {
                                    if (currentTime - lastTipTime < 3000) {
                                        lastTipTime = currentTime - 3000 - 2000;
                                        lastHintTime = currentTime;
                                        talkFrameTime = currentTime;
                                    } else if (isKeyMatch(queuedKey, 196612)) {
                                        if (messagePage < tx_pages - 1) {
                                            ++messagePage;
                                        } else {
                                            screenState = 10;
                                            if (matchVenue == 0) {
                                                enterTutorialStage(0, 0);
                                            } else {
                                                tutorialStage = -1;
                                                tutorialBoxShown = false;
                                                allowedDirs = 255;
                                            }
                                        }
                                    }
                                }
                            } else if (screenState == 12) {
                                // After a point that did not end the match: page through the
                                // message, then reset the players and serve again.
                                if (isKeyMatch(queuedKey, 196612)) {
                                    if (messagePage < tx_pages - 1) {
                                        ++messagePage;
                                    } else {
                                        messagePage = 0;
                                        setupSprites();
                                        serveHeld = false;
                                        hitsEnabled = true;
                                        positionServer();
                                        serveDone = false;
                                        lightningStartTime = -10000;
                                        lastLightningTime = -10000;
                                        screenState = 10;
                                    }
                                }
                            } else if (screenState == 10) {
                                // In the credits only confirm does anything, and it ends the match
                                // and the credits.
                                if (creditsMode) {
                                    if (!isKeyMatch(queuedKey, 196612)) {
                                        continue;
                                    }
                                    saveOptions();
                                    gameOver = true;
                                    creditsMode = false;
                                }
                                // key sequences: the first sets the score to 5, the second cycles the clock speed
                                final int[] winCheatKeys = {
                                        106, 102, 105, 105, 102, 106
                                };
                                final int[] speedCheatKeys = {
                                        92, 85, 98, 106, 98, 106, 85, 92
                                };
                                // The step counters advance on every key, matched or not, and a
                                // mismatch restarts the sequence from its beginning.
                                if (isKeyMatch(queuedKey, winCheatKeys[scoreCheatStep++])) {
                                    if (scoreCheatStep == 6) {
                                        playerPoints = 5;
                                        scoreCheatStep = 0;
                                    }
                                } else {
                                    scoreCheatStep = 0;
                                }
                                if (isKeyMatch(queuedKey, speedCheatKeys[speedCheatStep++])) {
                                    if (speedCheatStep == 8) {
                                        speedChangeTime = currentTime;
                                        clockSpeed += 32;
                                        // Clock speed runs from 32 to 512 (256 is normal) in steps
                                        // of 32, wrapping back to 32.
                                        if (clockSpeed > 512) {
                                            clockSpeed = 32;
                                        }
                                        speedCheatStep = 0;
                                    }
                                } else {
                                    speedCheatStep = 0;
                                }
                                // Four movement keys, each allowed by one bit of allowedDirs: bits
                                // 0 and 1 move player 1 back or forward, bits 2 and 3 player 2.
                                if (isKeyMatch(queuedKey, 102) && ((allowedDirs & 1) != 0)) {
                                    movePlayerToRow(1, backRow, false);
                                }
                                if (isKeyMatch(queuedKey, 104) && ((allowedDirs & 2) != 0)) {
                                    movePlayerToRow(1, frontRow, true);
                                }
                                if (isKeyMatch(queuedKey, 99) && ((allowedDirs & 4) != 0)) {
                                    movePlayerToRow(2, backRow, false);
                                }
                                if (isKeyMatch(queuedKey, 101) && ((allowedDirs & 8) != 0)) {
                                    movePlayerToRow(2, frontRow, false);
                                }
                                // The action key (bit 4) tosses the ball when it is held for a
                                // serve; otherwise it jumps or digs via playerAction.
                                if (isKeyMatch(queuedKey, 131089) && ((allowedDirs & 16) != 0)) {
                                    if ((servePhase == 1) && serveHeld) {
                                        startServeToss();
                                    } else if ((servePhase != 2) || (sprites[0].posX < 0)) {
                                        playerAction();
                                    }
                                }
                                // Tutorial: confirm pages through the hint, then moves to the
                                // stage after it. Stage 50 is a retry that returns to retryStage.
                                if (tutorialStage != -1) {
                                    if (isKeyMatch(queuedKey, 196612)) {
                                        if (messagePage < tx_pages - 1) {
                                            ++messagePage;
                                        } else if (tutorialStage == 0) {
                                            enterTutorialStage(1, 1);
                                        } else if (tutorialStage == 2) {
                                            enterTutorialStage(3, 3);
                                        } else if (tutorialStage == 4) {
                                            enterTutorialStage(5, 5);
                                        } else if (tutorialStage == 6) {
                                            enterTutorialStage(7, 7);
                                        } else if (tutorialStage == 7) {
                                            enterTutorialStage(8, 8);
                                        } else if (tutorialStage == 9) {
                                            enterTutorialStage(10, 10);
                                        } else if (tutorialStage == 11) {
                                            enterTutorialStage(12, 12);
                                        } else if (tutorialStage == 12) {
                                            enterTutorialStage(13, 13);
                                        } else if (tutorialStage == 13) {
                                            enterTutorialStage(14, 14);
                                        } else if (tutorialStage == 15) {
                                            enterTutorialStage(14, 14);
                                        } else if (tutorialStage == 16) {
                                            // Stage 16 ends the tutorial: venue 1 becomes
                                            // selectable (bit 1) and the venue menu opens.
                                            queuedMenu = 8;
                                            gameOver = true;
                                            ++selectedVenue;
                                            saveData[21] = (byte) (selectedVenue % 7);
                                            saveData[16] = (byte) (saveData[16] | 2);
                                            ladderRound = 0;
                                            saveData[22] = (byte) ladderRound;
                                            screenState = 2;
                                            screenChangeTime = smoothClock;
                                            stopSounds();
                                            playSound(1, 1);
                                            updateOpponentItems();
                                            saveOptions();
                                        } else if (tutorialStage == 50) {
                                            enterTutorialStage(retryStage, 50);
                                        }
                                    } else if (isKeyMatch(queuedKey, 131079)) {
                                        pauseMatch();
                                    }
                                }
                            }
                        } else if (keyHeld[queuedKey]) {
                            // Releasing a held key during a match also clears the rotation
                            // offsets.
                            keyHeld[queuedKey] = false;
                            if (matchPlaying) {
                                resetOffsets();
                            }
                        }
                    }
                    // keep the keys that came in after the last one was taken
                    synchronized (inputLock) {
                        keyCount = i < keyCount ? keyCount - i : 0;
                        System.arraycopy(keyCodes, i, keyCodes, 0, keyCount);
                        System.arraycopy(keyEvents, i, keyEvents, 0, keyCount);
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (matchPlaying) {
                        clockBase = gameClock;
                        // clockSpeed is 8.8 fixed point: 256 runs the game clock at real speed,
                        // 128 at half speed.
                        clockDelta = (frameDelta * clockSpeed >> 8);
                        gameClock += clockDelta;
                        // The 3D scene exists only while loadVenue's marker value is set.
                        if (sceneLoadedMarker == 1111638595) {
                            final float dt = frameDelta * 0.001f;
                            setNodeVisible(sceneModels[markerModelIndex], false);
                            if (screenState == 11) {
                                // Intro pan: the camera follows the spline in cameraPathData, the
                                // eye from columns 0 to 2 and the target from columns 3 to 5, at
                                // 0.2 segments per second.
                                final int segment = (int) sceneTime;
                                final float fraction = sceneTime - segment;
                                final int pointCount = cameraPathData.length / 6;
                                sampleSpline(cameraEye, cameraPathData, pointCount, segment, fraction, 0, 6);
                                sampleSpline(cameraLookAt, cameraPathData, pointCount, segment, fraction, 3, 6);
                                upVector.x = 0.0f;
                                upVector.y = 1.0f;
                                upVector.z = 0.0f;
                                sceneTime += dt * 0.2f;
                            } else {
                                final boolean serveView = (servePhase == 2) && serveHeld || (sprites[0].totalHits == 1);
                                float sideSign = -1.0f;
                                if (serveView) {
                                    // Serve aim: the quadrant changes every 256 ms of aim time.
                                    // Indices 4 to 7 are the positive-x half of the court.
                                    int markerIndex = (serveAimTime >> 8) & 3;
                                    int side;
                                    if (lastHitterIndex != 0) {
                                        side = ((sprites[lastHitterIndex].posX < 0) ? -1 : 1);
                                    } else {
                                        side = ((sprites[0].posX < 0) ? -1 : 1);
                                    }
                                    if (side > 0) {
                                        sideSign = 1.0f;
                                        markerIndex += 4;
                                    }
                                    final float[] markerX = {
                                            -46.0f, -138.0f, -138.0f, -46.0f, 138.0f, 46.0f, 46.0f, 138.0f
                                    };
                                    final float[] markerZ = {
                                            -44.0f, -44.0f, 44.0f, 44.0f, -44.0f, -44.0f, 44.0f, 44.0f
                                    };
                                    worldTransform.setIdentity();
                                    applyTransform(sceneModels[markerModelIndex]);
                                    final float x = markerX[markerIndex] * 0.5f;
                                    final float z = markerZ[markerIndex] * 0.5f;
                                    loadTransform(sceneModels[markerModelIndex]);
                                    translateTransform(x, 0.0f, z);
                                    applyTransform(sceneModels[markerModelIndex]);
                                    scaleModel(sceneModels[markerModelIndex], sceneModelScale.x, sceneModelScale.y, sceneModelScale.z);
                                    setNodeVisible(sceneModels[markerModelIndex], true);
                                }
                                float speedScale = 1.0f;
                                if (servePhase > 0) {
                                    speedScale = 1.8f;
                                }
                                // 0.00390625 is 1/256, converting 8.8 fixed-point world units to
                                // scene units.
                                cameraEyeGoal.x = -sprites[0].posX * speedScale * 0.00390625f * 0.85f;
                                cameraEyeGoal.y = cameraBaseY + sprites[0].posY * 0.00390625f * 0.25f;
                                cameraEyeGoal.z = cameraBaseZ + sprites[0].posZ * 0.00390625f * 0.0f;
                                cameraUpGoal.x = 0.0f;
                                cameraUpGoal.y = 1.0f;
                                cameraUpGoal.z = 0.0f;
                                if (serveView) {
                                    cameraEyeGoal.x = -sprites[0].posX * 0.00390625f * 0.3f;
                                    cameraLookAtGoal.x = 70.0f * sideSign;
                                    cameraLookAtGoal.z = 0.0f;
                                } else {
                                    cameraLookAtGoal.z = sprites[0].posZ * 0.00390625f * 1.3f + -20.0f;
                                    final float spread = 0.0f + -sprites[0].posX * 0.00390625f * 0.4f
                                            + -sprites[1].posX * 0.00390625f * 0.2f
                                            + -sprites[2].posX * 0.00390625f * 0.2f
                                            + -sprites[3].posX * 0.00390625f * 0.1f
                                            + -sprites[4].posX * 0.00390625f * 0.1f;
                                    cameraLookAtGoal.x = spread * 0.35f;
                                    cameraLookAtGoal.x *= 1.40625f * 1.25f;
                                }
                                cameraLookAtGoal.y = sprites[0].posY * 0.00390625f * 0.55f;
                                cameraEyeGoal.y += 15.0f;
                                cameraLookAtGoal.y += 10.0f;
                                // Each frame covers 1.5 * dt of the distance to the goal, so the
                                // camera eases in instead of jumping; at 40 ms that is 6 percent.
                                lerp(cameraEye, cameraEye, cameraEyeGoal, 1.5f * dt);
                                lerp(cameraLookAt, cameraLookAt, cameraLookAtGoal, 1.5f * dt);
                                lerp(upVector, upVector, cameraUpGoal, 1.5f * dt);
                            }
                        }
                        cloudClock += clockDelta;
                        // Lightning slow motion for 3.5 s after a strike starts: the clock step is
                        // scaled down to 0 over the first 200 ms, held at 0 until 1500 ms, and
                        // brought back to full by 3500 ms. Example: at 100 ms half the step is
                        // kept, and at 2500 ms half again.
                        if (gameClock - lightningStartTime < 3500) {
                            int elapsed = gameClock - lightningStartTime;
                            if (elapsed < 0) {
                                elapsed = 0;
                            }
                            // Clouds stop during a strike.
                            cloudClock -= clockDelta;
                            // The strike start moves back by the unscaled step, so its elapsed
                            // time keeps growing while the game clock stands still; otherwise the
                            // freeze would never end.
                            lightningStartTime -= clockDelta;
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
                                if (tutorialStage != -1) {
                                    // Tutorial stages 1 and 3 walk a player forward and back.
                                    // Reaching -5120 leaves only the back-row key allowed, and
                                    // reaching -15360 again ends the stage.
                                    if (tutorialStage == 1) {
                                        if (sprites[1].posX >= -5120) {
                                            allowedDirs = 1;
                                        }
                                        if ((allowedDirs == 1) && (sprites[1].posX <= -15360)) {
                                            enterTutorialStage(2, 2);
                                        }
                                    } else if (tutorialStage == 3) {
                                        if (sprites[2].posX >= -5120) {
                                            allowedDirs = 4;
                                        }
                                        if ((allowedDirs == 4) && (sprites[2].posX <= -15360)) {
                                            enterTutorialStage(4, 4);
                                        }
                                    } else if (tutorialStage == 5) {
                                        // Stage 5: a dropped ball goes back to stage 4 after hint
                                        // 122; seven touches pass the stage.
                                        if (sprites[0].posY <= 0) {
                                            layoutText(0, strings[122], 89, 127, true);
                                            messagePage = 0;
                                            enterTutorialStage(50, 4);
                                        } else if (sprites[0].totalHits == 7) {
                                            enterTutorialStage(6, 6);
                                        }
                                    } else if (tutorialStage == 8) {
                                        if (sprites[0].posY <= 0) {
                                            if (sprites[0].hitType == 1) {
                                                enterTutorialStage(9, 9);
                                            } else {
                                                layoutText(0, strings[126], 89, 127, true);
                                                messagePage = 0;
                                                enterTutorialStage(50, 8);
                                            }
                                        }
                                    } else if (tutorialStage == 10) {
                                        if (sprites[0].posY <= 0) {
                                            if (sprites[0].hitType == 1) {
                                                enterTutorialStage(11, 11);
                                            } else {
                                                layoutText(0, strings[126], 89, 127, true);
                                                messagePage = 0;
                                                enterTutorialStage(50, 10);
                                            }
                                        }
                                    } else if (tutorialStage == 14 && sprites[0].posY <= 0) {
                                        if (serveDone && ((sprites[0].posX < 0) ? -1 : 1) < 0) {
                                            layoutText(0, strings[132], 89, 127, true);
                                            messagePage = 0;
                                            enterTutorialStage(50, 15);
                                        } else if (sprites[0].totalHits == 0) {
                                            layoutText(0, strings[131], 89, 127, true);
                                            messagePage = 0;
                                            enterTutorialStage(50, 14);
                                        } else {
                                            enterTutorialStage(16, 16);
                                        }
                                    }
                                } else if ((sprites[0].sideHits > 3) || (sprites[0].posY <= 0)) {
                                    // A point ends when the ball lands or one side touches it a
                                    // fourth time. The point goes against the side the ball is on,
                                    // so a ball on positive x scores for the player.
                                    playSound(9, 1);
                                    vibrate(125);
                                    hitsEnabled = false;
                                    pointWasAce = false;
                                    pointWasSpikeKill = false;
                                    if (((sprites[0].posX < 0) ? -1 : 1) > 0) {
                                        ++playerPoints;
                                        // A single touch in total means the serve itself won the
                                        // point, an ace.
                                        if (sprites[0].totalHits == 1) {
                                            awardBonus(250);
                                            pointWasAce = true;
                                            ++aceCount;
                                        } else if (sprites[0].spikePath != -1) {
                                            awardBonus(500);
                                            pointWasSpikeKill = true;
                                            ++spikeKillCount;
                                        }
                                    }
                                    if (((sprites[0].posX < 0) ? -1 : 1) < 0) {
                                        ++opponentPoints;
                                    }
                                    screenState = 12;
                                    String text;
                                    if (sprites[0].totalHits == 0) {
                                        text = !serveDone ? strings[84] : strings[85];
                                        if ((playerPoints < 5) && (opponentPoints < 5)) {
                                            text = new StringBuffer().
                                                    append(text).
                                                    append(' ').
                                                    append(strings[86]).
                                                    toString();
                                        }
                                        if (((sprites[0].posX < 0) ? -1 : 1) < 0) {
                                            text = replacePlaceholder(replacePlaceholder(text, strings[42], 1), strings[43 + sprites[3].variant], 2);
                                        } else {
                                            text = replacePlaceholder(replacePlaceholder(text, strings[43 + sprites[3].variant], 1), strings[42], 2);
                                        }
                                    } else if (sprites[0].sideHits == 4) {
                                        text = strings[113];
                                    } else {
                                        final int rng = nextRandomNonNegative() % 3;
                                        String nameAttacker = strings[42];
                                        String action;
                                        if ((rng < 2)
                                                && ((sprites[0].posX < 0) && (sprites[lastHitterIndex].variant < 10) || ((sprites[0].posX > 0) && (sprites[lastHitterIndex].variant >= 10)))) {
                                            if (sprites[0].posX < 0) {
                                                nameAttacker = strings[43 + sprites[lastHitterIndex].variant];
                                            }
                                            action = strings[87 + (nextRandomNonNegative() % 13)];
                                        } else {
                                            if (sprites[0].posX > 0) {
                                                if (sprites[0].posZ < 0) {
                                                    nameAttacker = strings[43 + sprites[4].variant];
                                                } else {
                                                    nameAttacker = strings[43 + sprites[3].variant];
                                                }
                                            }
                                            action = strings[100 + (nextRandomNonNegative() % 7)];
                                        }
                                        text = replacePlaceholder(action, nameAttacker, 1);
                                    }
                                    text = new StringBuffer().
                                            append(text).
                                            append("\n\n").
                                            append(playerPoints).
                                            append(" - ").
                                            append(opponentPoints).
                                            toString();
                                    if ((playerPoints < 5) && (opponentPoints < 5)) {
                                        if (pointWasAce) {
                                            text = new StringBuffer().
                                                    append(strings[110]).
                                                    append(' ').
                                                    append(text).
                                                    toString();
                                        } else if (pointWasSpikeKill) {
                                            text = new StringBuffer().
                                                    append(strings[107 + (nextRandomNonNegative() % 3)]).
                                                    append(' ').
                                                    append(text).
                                                    toString();
                                        }
                                    } else {
                                        final boolean won = (playerPoints >= 5);
                                        text = new StringBuffer().
                                                append(text).
                                                append("\n\n").
                                                append(won ? strings[111] : strings[112]).
                                                toString();
                                    }
                                    layoutText(0, text, 89, 127, true);
                                    lastEventTime = (lastHintTime = (talkFrameTime = currentTime));
                                    messagePage = 0;
                                }
                            }
                            // While the server holds the ball, aim time runs. Once holdDuration
                            // has passed, the ball drops at the server and serveDone records the
                            // failed serve.
                            if ((servePhase == 2) && serveHeld) {
                                serveAimTime += clockDelta;
                                if (gameClock - holdStartTime > holdDuration) {
                                    int target = 0;
                                    if (((sprites[0].posX < 0) ? -1 : 1) > 0) {
                                        target = 2;
                                    }
                                    setSpriteState(target, 0);
                                    sprites[target + 1].posY = 0;
                                    sprites[0].posY = 0;
                                    servePhase = 0;
                                    serveDone = true;
                                }
                            }
                            updateActors(clockDelta);
                        } else {
                            updateVenueMenu(-1);
                        }
                        final boolean keepRunning = !gameOver;
                        if (keepRunning) {
                            needsRedraw = true;
                        }
                        if (!keepRunning) {
                            if (gameThread == null) {
                                return;
                            }
                            unloadVenue();
                            resetTimer();
                            matchInProgress = false;
                            matchPlaying = false;
                            needsRedraw = false;
                            enterMenu();
                            resetKeys();
                        }
                    } else if (!updateMenu()) {
                        // updateMenu returned false: the menu was left (exiting), so the match
                        // starts or resumes.
                        if (gameThread == null) {
                            return;
                        }
                        needsRedraw = false;
                        matchPlaying = true;
                        if (!matchInProgress) {
                            unloadFrames(2);
                            clearStrings(2);
                            dialogText = null;
                            resetTimer();
                            matchInProgress = true;
                            gameOver = false;
                            resetTimer();
                        } else if (tx_message != null) {
                            // On resume the paused message box is laid out again, because menus
                            // reuse the same layout buffers.
                            layoutText(tx_font, tx_message, tx_savedWidth, tx_savedHeight, false);
                        }
                        resetKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (needsRedraw) {
                        // Keeps yielding until the frame is on screen and a whole yield has passed
                        // without new input.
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
                        needsRedraw = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {
                        }
                    }
                    // After 10 s without a key in a painted menu, the thread waits on inputLock
                    // for up to 10 s; keyPressed wakes it at once.
                    final boolean idleTooLong = ((!matchPlaying & menuPainted) && ((lastKeyTime + 10000) < (int) System.currentTimeMillis()));
                    if (idleTooLong) {
                        synchronized (inputLock) {
                            try {
                                inputLock.wait(10000L);
                            } catch (Exception ex) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                // While hidden, the loop only sleeps.
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } while (gameThread != null);
            return;
        }
    }


	private static int[] crcTable;
	private static int pngPosition;
	private static int pngLength;
	private static boolean pngReady;
	private static int chunkLength;
	private static boolean inflateDone;
	private static int inflatePos;
	private static Font largeFont = Font.getFont(64, 1, 0);
	private static int textEffect;
	private static int nextSound = -1;
	private static Graphics savedGraphics = null;
	private static int clipWidth = 128;
	private static int lastTime;
	private static int deltaTime;
	private static int frameCount;
	private static byte defaultVolume;
	private static boolean skipOverlay;
	private static int loadStep = 0;
	private static Graphics g;
	private static boolean inGame;
	private static boolean menuRequested;
	private static boolean menuDrawn;
	private static boolean exiting;
	private static boolean introActive;
	private static boolean introLoaded;
	private static boolean menuInitialized;
	private static int dialogItem;
	private static int[] menuStack = new int[5];
	private static int[] selectionStack = new int[5];
	private static int menuDepth;
	private static int selection;
	private static int itemCount;
	private static int menuType;
	private static int menuParam;
	private static int scrollTop;
	private static int pendingMenu;
	private static int resumeMenu;
	private static int visibleLines;
	private static int dialogScroll;
	private static int recordIndex;
	private static int dialogLineHeight;
	private static int dialogLines;
	private static int textMaxScroll;
	private static int[] sinTable;
	private static float[] orientation;
	private static Vector3 viewAxisZ;
	private static Vector3 viewAxisX;
	private static Vector3 viewAxisY;
	private static Vector3 projectScratch;
	private static Vector3[] splineControls;
	private static int introStartTime;
	private static MeshAppearance introModel;
	private static Transform introTransform;
	private static World introWorld;
	private static Camera introCamera;
	private static int[] pathPoints;
	private static int[] pathAngles;
	private static float introPathPos;
	private static float angleProgress;
	private static boolean menuReady;
	private static int currentSlot;
	private static int levelProgress;
	private static int gameState;
	private static boolean startNewGame;

	/**
	 * Ends the game thread at its next check, stops sound and saves the options.
	 */
	public static void stopGame()
	{
		gameThread = null;
		stopSounds();
		saveOptions();
	}

	private static void exitGame()
	{
		GameMidlet app;
		(app = midlet).destroyApp(false);
	}

	private static void enterMenu()
	{
		stopSounds();
		menuRequested = false;
		initMenu();
	}

	/**
	 * Item 1's record starts at dataTable[313 + 4]. Here it becomes type 3 with needsConfirm as
	 * its value; a value of 1 makes confirmItem ask first.
	 */
	private static void setNewGameConfirm(int first, int second, int needsConfirm)
	{
		dataTable[317] = 3;
		dataTable[318] = (short) needsConfirm;
	}

	private static void initMenu()
	{
		// The intro loads its own assets, switches sound off and opens the confirmation for item 9
		// at once.
		if (introRunning)
		{
			loadFrames(1);
			loadStrings(1);
			saveData[0] = 0;
			confirmItem(9);
			return;
		}
		// Number of small-font lines that fit the 94-pixel text area.
		visibleLines = 94 / getFontHeight(512);
		exiting = false;
		menuDepth = -1;
		// During a match only the pause menu, or a pending one, is built.
		if (matchInProgress)
		{
			if (pendingPauseMenu != -1)
			{
				pushMenu(pendingPauseMenu);
				pendingPauseMenu = -1;
			}
			else
			{
				pushMenu(2);
			}
			stopSounds();
			return;
		}
		loadFrames(2);
		loadStrings(2);
		// The main menu in dataTable is edited once per run.
		if (!mainMenuPatched)
		{
			try
			{
				String appProperty;
				if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null
						|| appProperty.equals(""))
				{
					// Without the URL app property, item 16 is hidden: 379 is 313 + 16 * 4 + 2,
					// the state of item 16, and state 2 hides an item.
					dataTable[379] = 2;
				}
			}
			catch (Exception ex)
			{
				dataTable[379] = 2;
			}
			// Item 16 goes in front of the entry that follows item 3.
			int index = findMenuEntry(0, 3);
			short base = dataTable[286];
			insertMenuEntry(0, 16, dataTable[160 + (base + 4 + index)]);
			if (!mainMenuPatched)
			{
				// remove entry 3 from the main menu
				int removeIndex = findMenuEntry(0, 3);
				short mainBase = dataTable[286];
				short count = dataTable[160 + (mainBase + 2)];
				for (int i = removeIndex; i < count - 1; i++)
				{
					dataTable[160 + (mainBase + i + 3)] = dataTable[160 + (mainBase + i + 4)];
				}
				// The list keeps its length. The freed last slot is marked -1, which buildMenu
				// skips, and insertMenuEntry overwrites it when it shifts entries.
				dataTable[160 + (mainBase + count + 2)] = -1;
				// Item 21 goes in front of item 4.
				insertMenuEntry(0, 21, 4);
				updateContinueItem();
				saveRecords();
				updateOpponentItems();
				showMenuLogo = true;
				mainMenuPatched = true;
			}
		}
		pushMenu(0);
		if (queuedMenu != -1)
		{
			pushMenu(queuedMenu);
			queuedMenu = -1;
		}
	}

	/**
	 * Returns false once the menu has been left (exiting), so run() switches to the match;
	 * otherwise the menu keeps being drawn. The first intro call loads the intro's sound, strings,
	 * frames, models and paths.
	 */
	private static boolean updateMenu()
	{
		if (introRunning)
		{
			if (!introStarted && !dialogOpen)
			{
				introStartTime = -1;
				initTrigTables();
				loadSounds(0);
				loadStrings(2);
				loadFrames(2);
				prepareModels(1);

				viewAxisZ = new Vector3();
				viewAxisZ.x = 0.0f;
				viewAxisZ.y = 0.0f;
				viewAxisZ.z = 0.0f;

				viewAxisX = new Vector3();
				viewAxisX.x = 0.0f;
				viewAxisX.y = 0.0f;
				viewAxisX.z = 0.0f;

				viewAxisY = new Vector3();
				viewAxisY.x = 0.0f;
				viewAxisY.y = 0.0f;
				viewAxisY.z = 0.0f;

				projectScratch = new Vector3();
				projectScratch.x = 0.0f;
				projectScratch.y = 0.0f;
				projectScratch.z = 0.0f;
				homogeneousPoint = new float[4];

				viewProjection = new Transform();
				new Transform();
				splineControls = new Vector3[8];
				for (int i = 0; i < 8; i++)
				{
					splineControls[i] = new Vector3();
					splineControls[i].x = 0.0f;
					splineControls[i].y = 0.0f;
					splineControls[i].z = 0.0f;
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

				introPathPos = 0.0f;
				angleProgress = 0.0f;

				prepareModels(2);

				loadFrames(13);

				initTextureCache();

				playSound(0, 1);

				introStartTime = smoothClock;

				introStarted = true;
			}
			needsRedraw = true;
			return true;
		}
		if (exiting)
		{
			return false;
		}
		// keep the selected item inside the visible window
		while (scrollTop > menuCursor)
		{
			scrollTop--;
		}
		while (scrollTop + visibleLines <= menuCursor)
		{
			scrollTop++;
		}
		if (menuType == 0)
		{
			getFontHeight(512);
		}
		needsRedraw = true;
		return true;
	}

	/**
	 * Returns true when the item may run. For an item whose value field is 1 it opens the yes/no
	 * dialog instead and returns false. The dialog's yes (item 14) runs the item again while
	 * dialogOpen is still true, so this check lets it through.
	 */
	private static boolean confirmItem(int item)
	{
		short confirm = dataTable[313 + ((item << 2) + 1)];
		if (!dialogOpen && confirm == 1)
		{
			dialogOpen = true;
			dialogItem = item;
			int id = item;

			if ((dialogText = item == 1 ? strings[26] : null) == null)
				dialogText = replacePlaceholder(strings[5], strings[dataTable[313 + ((item << 2) + 3)]], 1);

			layoutText(512, dialogText, 96, 94, false);

			dialogPage = 0;
			return false;
		}
		return true;
	}

	/**
	 * Item types: 1 opens menu value; 2 and 3 run an action after confirmItem; 4 toggles
	 * saveData[value] between 0 and 1; 5 is a slider on option value. action 1 is confirm, and 2
	 * and 3 step a slider.
	 */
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
			// Switching sound (value 0) off also stops what is playing; switching vibration (value
			// 1) on gives a 500 ms sample.
			saveData[value] = (byte) (1 - saveData[value]);
			saveOptions();
			if (value == 0) stopSounds();
			if (value == 1 && saveData[1] != 0) vibrate(500);
		}
		if (type == 5)
		{
			if (action == 1)
				changeOption(value, 100);
			if (action == 2)
				changeOption(value, 1);
			if (action == 3)
				changeOption(value, -1);
			if (value == 0 && saveData[value] == 0)
				stopSounds();
			saveOptions();
		}
		if (type == 2 && action == 1 && confirmItem(item))
		{
			int id = item;
			if (item == 11) exiting = true;
			if (id == 5) exitGame();
			if (id == 13) popMenu();
			if (id == 14)
			{
				// Runs the item awaiting confirmation before dialogOpen is cleared; see
				// confirmItem.
				handleItem(dialogItem, 1);
				dialogOpen = false;
			}
			if (id == 15) dialogOpen = false;
			if (id == 7)
			{
				// Resetting every venue's record changes loadedRecordVenue, so it is put back
				// afterwards.
				int saved = loadedRecordVenue;
				for (int i = 0; i < 7; i++)
					resetRecords(i);
				loadedRecordVenue = saved;
			}
			if (id == 9)
			{
				saveData[2] = savedVolume;

				// A saved volume of 0 would keep the game silent after sound is enabled, so the
				// volume starts at 32, half of the range.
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
				updateContinueItem();
				ladderRound = 0;
			}
			if (id == 0)
			{
				selectedVenue = saveData[21];
				ladderRound = saveData[22];

				// Continue: the running score is copied back into the selected venue's score slot.
				saveData[4 + (selectedVenue - 1 << 1)] = (byte) (((saveData[23] + 127 << 8 | saveData[24] + 127) >> 8) - 127);
				saveData[4 + (selectedVenue - 1 << 1) + 1] = (byte) ((saveData[23] + 127 << 8 | saveData[24] + 127) - 127);
				levelProgress = 0;
				pushMenu(9);
				screenState = 3;
			}
			if (id == 12)
			{
				exiting = true;
				gameOver = true;
				updateContinueItem();
				saveRecords();
			}
			resetKeys();
		}
	}

	/**
	 * Menu records start at dataTable[160 + dataTable[286 + menuId]]: type, title text id, entry
	 * count, then the entries' item ids. Lists skip entries of -1 and items with state 2.
	 */
	private static void buildMenu()
	{
		int menuId = menuIdStack[menuDepth];
		short base = dataTable[menuId + 286];

		menuType = dataTable[base + 160];
		menuTitleId = dataTable[160 + (base + 1)];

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
					menuItemIds[itemCount] = entry;

					if (firstEnabled == -1 && dataTable[313 + ((entry << 2) + 2)] == 0)
					{
						firstEnabled = itemCount;
					}

					itemCount++;
				}
			}

			if (dataTable[313 + ((menuCursor << 2) + 2)] != 0 && firstEnabled > -1)
			{
				menuCursor = firstEnabled;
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
				txt = strings[textId];
				if (menuId == 3) txt = new StringBuffer().append(txt).append("\n\n").append(strings[60]).toString();
				break;
			case 2:
				if (textId < 256) txt = recordStats(textId);
				break;
			case 3:
				if (textId < 256) txt = buildScoreText();
				break;
			default:
				break;
			}

			layoutText(512, txt, 96, 94, false);
			textTopLine = 0;
			itemCount++;
			return;
		}
		if (menuType == 2)
		{
			enterVenueMenu(menuId);
		}
	}

	/**
	 * Saves the current cursor for popMenu and opens menu id one level deeper; the stacks hold
	 * five levels.
	 */
	private static void pushMenu(int id)
	{
		if (menuDepth >= 0) selectionStack[menuDepth] = menuCursor;
		menuDepth++;

		menuIdStack[menuDepth] = id;

		menuCursor = 0;
		buildMenu();
	}

	/**
	 * Returns to the parent menu with its saved cursor; the menu is rebuilt from dataTable.
	 */
	private static void popMenu()
	{
		menuDepth--;
		menuCursor = selectionStack[menuDepth];

		buildMenu();
	}

	/**
	 * Position of item entry within menu, or -1.
	 */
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

	/**
	 * Shifts the entries from the position of before one place towards the end and puts entry
	 * there. The count does not change, so the last entry is overwritten.
	 */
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
		boolean opened;
		if (opened = requestUrl(midlet.getAppProperty("X-Mrg-GMG-URL")))
		{
			exitGame();
		}
	}

	// scroll arrows with a black shadow below white triangles
	private static void drawSmallArrows(boolean up, boolean down)
	{
		// Both arrows are centred at x 64 near the bottom edge.
		if (hideMenuControls)
		{
			return;
		}
		// The arrow half-width is (font height + 1) / 2: 7 for a 14-pixel font, which puts y at
		// 153.
		int size = 160 - (159 - getFontHeight(512)) >> 1;
		int y = 160 - size;
		int half = size;
		currentGraphics.setColor(0);
		if (up)
		{
			DirectUtils.getDirectGraphics(currentGraphics)
					.fillTriangle(64 - half, y - 1, 64, y - size - 1, half + 64, y - 1,
							currentGraphics.getColor() & 0xffffff | 0xff000000);
		}
		if (down)
		{
			DirectUtils.getDirectGraphics(currentGraphics)
					.fillTriangle(64 - half, y + 1, 64, y + size + 1, half + 64, y + 1,
							currentGraphics.getColor() & 0xffffff | 0xff000000);
		}
		// The white arrows sit one pixel up and one to the right of the black ones, leaving a
		// shadow.
		y--;
		currentGraphics.setColor(16777215);
		if (up)
		{
			DirectUtils.getDirectGraphics(currentGraphics)
					.fillTriangle(65 - half, y - 1, 65, y - size - 1, half + 65, y - 1,
							currentGraphics.getColor() & 0xffffff | 0xff000000);
		}
		if (down)
		{
			DirectUtils.getDirectGraphics(currentGraphics)
					.fillTriangle(65 - half, y + 1, 65, y + size + 1, half + 65, y + 1,
							currentGraphics.getColor() & 0xffffff | 0xff000000);
		}
	}

	/**
	 * Text ids for the left and right soft key labels, -1 for none, drawn in the bottom row with
	 * the small font.
	 */
	private static void drawSoftKeys(int left, int right)
	{
		if (hideMenuControls)
		{
			return;
		}
		tick = 0;
		currentGraphics.setColor(7385061);
		if (left != -1)
		{
			drawText(512, strings[left], 2, 159 - getFontHeight(512), 20);
		}
		if (right != -1)
		{
			drawText(512, strings[right], 126, 159 - getFontHeight(512), 24);
		}
	}

	/**
	 * Draws the dialog, the intro or the current menu into the back buffer. Sets menuPainted for
	 * the idle wait in run().
	 */
	private static void paintMenu()
	{
		setClipRect(0, 0, 128, 160);

		if (dialogOpen)
		{
			drawMenuPanel();

			currentGraphics.setColor(7385061);

			drawTextLines(512, 16, 36, dialogPage * tx_maxlines);
			boolean up = false;
			if (dialogPage > 0) up = true;
			boolean down = false;
			if (dialogPage < tx_pages - 1) down = true;

			drawSmallArrows(up, down);

			drawSoftKeys(3, 4);
			return;
		}

		if (introRunning)
		{
			int skyColor = 7935189;
			int seaColor = 16758091;
			int showIntroModel = 0;
			currentGraphics.setColor(seaColor);
			currentGraphics.fillRect(0, 0, 128, 160);

			int elapsed;
			// rise grows by 160 pixels per 8192 ms up to 80; after that the horizon line moves
			// down.
			int rise = (elapsed = smoothClock - introStartTime) * 160 >> 13;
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
					// Once the frame reaches its final size, the intro ends itself with a
					// simulated key press.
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
				drawFrame(frameX, frameY, frameW, frameH, 45527, 16758091, 31931, 16745238, 31931, true,
						left, 0, right, bottom);
				if (depth < -80)
				{
					showIntroModel = 1;
				}
			}

			fillGradient(0, offsetY, 128, horizon, skyColor, seaColor, 20, false);

			drawPart(27, 64, 160 - rise + offsetY, 3, 0);

			if (horizon < 160)
			{
				fillGradient(0, horizon + offsetY, 128, 160 - horizon, seaColor, skyColor, 12, false);
				// mirrored rows below the horizon, shifted by the sine wave
				for (int row = 0; row < 100; row++)
				{
					int top = offsetY + horizon;
					int wave = (100 - row << 8) / (row + 1);
					int sourceRow;
					if ((sourceRow = 100 - row - (160 - rise + offsetY - top) - 50
							+ (sinTable[(row + wave + (smoothClock >> 2)) % 360] << 2 >> 16)) >= 0
							&& sourceRow < 100)
					{
						drawPartClipped(27, 64, top + row, 17, 73, 1, 0, sourceRow);
					}
				}
			}

			setClipRect(0, 0, 128, 160);

			if (showIntroModel != 0) renderRotatingModel();

			drawSoftKeys(57, -1);
			return;
		}

		menuPainted = true;

		drawMenuPanel();
		int y = 36;
		int leftKey = -1;
		boolean up = false;
		boolean down = false;
		int rightKey;

		if (menuDepth > 0)
			rightKey = 7;
		else if (matchInProgress)
			rightKey = 10;
		else
			rightKey = 9;

		switch (menuType)
		{
		case 0:
			// Only visibleLines rows from scrollTop are drawn.
			for (int i = scrollTop; i < itemCount && i - scrollTop < visibleLines; i++)
			{
				int offset = menuItemIds[i] << 2;
				short type = dataTable[offset + 313];
				short value = dataTable[313 + (offset + 1)];
				short state = dataTable[313 + (offset + 2)];
				short textId = dataTable[313 + (offset + 3)];
				String text = strings[textId];
				int color = 7385061;

				if (type == 4)
				{
					String label = new StringBuffer().append(text).append(" : ").toString();
					if (saveData[value] == 1)
						text = new StringBuffer().append(label).append(strings[11]).toString();
					else
						text = new StringBuffer().append(label).append(strings[12]).toString();
				}

				int x = 64;

				if (type == 5)
				{
					text = new StringBuffer().append(text).append(" : ").toString();
					int width;
					int barX;
					// On slider rows the label and the 32-pixel bar are centred as one unit, with
					// the bar right after the label.
					x = (barX = 64 - ((width = getTextWidth(512, text)) + 32 >> 1) + width) - (width >> 1);

					if (value == 0)
						drawVolumeBar(barX, y, 32, getFontHeight(512), saveData[2]);
					else
						drawVolumeBar(barX, y, 32, getFontHeight(512), saveData[value]);
				}

				// State 1 draws the item grey; the cursor never rests on it.
				if (state == 1)
				{
					color = 5592405;
				}
				else if (i == menuCursor)
				{
					color = 16777215;

					// Left soft key text by item type: 8 for toggles, 11 or 12 (off or on) for
					// sliders, 6 otherwise.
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

				tick = 0;
				currentGraphics.setColor(color);

				drawText(512, text, x, y, 17);

				if ((type == 5 || type == 6) && i == menuCursor)
				{
					int width = getTextWidth(
							512,
							new StringBuffer()
									.append(strings[dataTable[313 + ((offset >> 2 << 2) + 3)]])
									.append(type == 5 ? " : " : "")
									.toString());
					int extra = 1;
					if (type == 5) extra = 32;
					int rowY = y;
					int total = width + extra + 2 + 2;

					if (!hideMenuControls)
					{
						int centerY = rowY + (getFontHeight(512) >> 1);
						int halfHeight = getFontHeight(512) >> 1;
						int half = total >> 1;
						int left = 64 - half;
						int right = half + 64;
						// The arrow width is kept odd.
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
							currentGraphics.setColor(16777215);

							DirectUtils.getDirectGraphics(currentGraphics)
									.fillTriangle(
											left - 1,
											centerY - halfHeight,
											left - arrowW,
											centerY,
											left - 1,
											centerY + halfHeight,
											currentGraphics.getColor() & 0xffffff
													| 0xff000000);

							DirectUtils.getDirectGraphics(currentGraphics)
									.fillTriangle(
											right + 1,
											centerY - halfHeight,
											right + arrowW,
											centerY,
											right + 1,
											centerY + halfHeight,
											currentGraphics.getColor() & 0xffffff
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
			currentGraphics.setColor(7385061);

			drawTextLines(512, 16, 36, textTopLine);
			if (textTopLine > 0) up = true;
			if (textTopLine < tx_maxscroll) down = true;
			drawSmallArrows(up, down);

			drawSoftKeys(-1, rightKey);
			return;
		case 2:
			{
				int menuId;
				updateVenueMenu(menuId = menuIdStack[menuDepth]);
				drawVenueScreen(menuId);
				break;
			}
		default:
			break;
		}
	}


    /**
     * Record stores for venue records are named with this prefix plus the venue number.
     */
    private static final String RECORD_PREFIX = "420";

    private static int[] intTable;
    private static int stateValue;
    private static int stateIndex;
    private static int auxValue;
    private static int auxCount;
    private static boolean optionFlag = false;
    private static int elapsed = 0;
    private static int time;
    private static int timer;
    private static int scrollX;
    private static int scrollY;
    private static byte[] options;
    private static boolean textBusy;
    private static DataInputStream resourceIn;
        private static boolean[] keys = new boolean[111];
    private static ByteArrayOutputStream bOut;
    private static DataOutputStream dOut;
    private static ByteArrayInputStream bIn;
    private static DataInputStream dIn;
    private static boolean shown;
    private static boolean painted;
    private static int rstype;
    private static int[] records;
    private static String[] recordTexts;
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
    private static int[] cosTable;
    private static int[] shapesTop;
    private static int[] shapesMiddle;
    private static int[] shapesBottom;
    private static int waveX;
    private static int waveY;
    private static short[] shortTable;
    private static byte[] firstByteTable;
    private static byte[] secondByteTable;
    private static int targetHeight;
    private static int projShift;
    private static int clearColor;
    private static boolean useGradient;
    private static int skyLowColor;
    private static int skyHighColor;
    private static int groundHighColor;
    private static int groundLowColor;
    private static int[] layerSprites = {29, 29, 30, 31, 32, 33, 34}; // horizon strip per venue: image codes nothing else draws
    private static int layerIndex;
    private static int[] projected;

    /**
     * Only option 0, the volume, is handled. step 100 toggles between 0 and 64; other steps move
     * by 8 and wrap, so 64 + 8 gives 0 and 0 - 8 gives 64. Sound is on exactly when the volume is
     * not 0.
     */
    private static void changeOption(int option, int step) {
        if (option == 0) {
            if (step == 100) {
                if (saveData[2] > 0) {
                    saveData[2] = 0;
                } else {
                    saveData[2] = 64;
                }
            } else if (step > 0) {
                if ((saveData[2] += 8) > 64) {
                    saveData[2] = 0;
                }
            } else if ((saveData[2] -= 8) < 0) {
                saveData[2] = 64;
            }
            if (saveData[2] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
            }
            setVolume(saveData[2]);
            return;
        }
    }

    /**
     * Eight bars of rising height. Bar i is lit when volume * 8 / 64 > i, so volume 32 lights
     * four. Spacing is kept in 8.8 fixed point: 32 pixels give 4 per bar, 3 drawn and 1 left as a
     * gap.
     */
    private static void drawVolumeBar(int x, int y, int w, int h, int volume)
    {
        int barCount = 8;
        w = (w << 8) / barCount;
        for( int i = 0; i < barCount; i++ ) {
            if( ((volume << 3) >> 6) > i )
                currentGraphics.setColor(0xffffff);
            else
                currentGraphics.setColor(0x444444);
            int barHeight = ((i + 1) * (h - 2)) / (barCount + 1);
            if( barHeight <= 0 )
                barHeight = 1;
            currentGraphics.fillRect(x + i * (w >> 8), y + 1 + (h - 2) - barHeight, (w >> 8) - 1, barHeight);
        }
    }

    /**
     * Reads store RECORD_PREFIX + venue into records (five ints) and recordTexts (two UTF
     * strings). Returns false and writes defaults when the store is missing. A store that exists
     * but cannot be parsed still returns true, keeping whatever was read before the error.
     */
    private static boolean loadRecords(int venue) {
        // initialize arrays on first use
        if( records == null ) {
            records = new int[5];
            recordTexts = new String[2];
        }
        loadedRecordVenue = venue;
        byte[] buffer = readRecord(RECORD_PREFIX + loadedRecordVenue);
        if (buffer != null) {
            try {
                bIn = new ByteArrayInputStream(buffer);
                dIn = new DataInputStream(bIn);
                // read records
                for( int i = 0; i < records.length; i++ )
                    records[i] = dIn.readInt();
                // read names
                for( int i = 0; i < recordTexts.length; i++ )
                    recordTexts[i] = dIn.readUTF();
                bIn = null;
                dIn = null;
                return true;
            } catch (Exception E) {
            }
            return true;
        }
        resetRecords(venue);
        return false;
    }

    /**
     * Writes the loaded venue's record; returns false before any venue has been loaded.
     */
    private static boolean saveRecords() {
        if (loadedRecordVenue < 0) {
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
            for (int i = 0; i < recordTexts.length; i++) {
                dOut.writeUTF(recordTexts[i]);
            }
            byte[] buffer = bOut.toByteArray();
            bOut = null;
            dOut = null;
            return writeRecord(RECORD_PREFIX + loadedRecordVenue, buffer);
        } catch (Exception E) {
        }
        return access;
    }

    /**
     * Default record: score 0, records[1] set to 1, creation time in seconds, empty texts. It is
     * written at once.
     */
    private static void resetRecords(int venue) {
        // initialize arrays on first use
        if (records == null) {
            records = new int[5];
            recordTexts = new String[2];
        }
        loadedRecordVenue = venue;

        for (int i = 0; i < 1; i++) {
            records[1] = 1;
            records[0] = 0;
            records[2] = 0;
            recordTexts[0] = "";
            records[4] = 0;
            records[3] = 
		(int)(System.currentTimeMillis()/1000);
            recordTexts[1] = "";
        }

        saveRecords();
    }

    private static String recordStats(int venue) {
        // Load info only if another record set is active
        if (loadedRecordVenue != venue) {
            loadRecords(venue);
        }

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 1; i++) {
            buffer.append('\u0014');
            buffer.append(records[1]);
            buffer.append(' ');
            buffer.append(recordTexts[0]);
            buffer.append('\u0015');
            buffer.append(records[0]);
        }
        return buffer.toString();
    }

    // Splits text into lines that fit the given width. '\u0014', '\u0016' and '\u0015'
    // switch the alignment of the following lines; inside a left-aligned line a
    // '\u0015' separates a label from a value drawn on the right.
    private static void layoutText(int font, String text, int width, int height, boolean remember) {
        // remember keeps the arguments so the text can be laid out again when a match resumes (see
        // run()).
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
        // Output goes to tx_text, tx_value and tx_mode, at most 160 lines. tx_mode holds the
        // anchor: 17 centred, 20 left, 24 right, or -65535 for a label with a value.
        for (int i = 0; i < 160; i++) {
            tx_text[i] = null;
            tx_value[i] = null;
        }
        System.gc();
        tx_w = width;
        // tx_maxlines is the page height in lines, at least 1.
        if ((tx_maxlines = height / getFontHeight(font)) < 1) {
            tx_maxlines = 1;
        }
        tx_lines = 0;
        String label = null;
        int valuePos = -1;
        boolean inWord = false;
        int lastRefresh = (int) System.currentTimeMillis();
        tx_ready = false;
        for (; pos < text.length(); pos++) {
            // Long layouts outside match play redraw the loading box every 250 ms, so the screen
            // keeps moving while they run.
            if ((!matchInProgress || !matchPlaying && matchInProgress) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
                textBusy = true;
                paintLoadingScreen();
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
            // A mode character outside a word only changes the mode; inside a word it ends the
            // line, and the mode applies from the next line.
            if (!inWord && nextMode != -1) {
                mode = nextMode;
                breakLine = false;
                nextMode = -1;
                lineStart++;
            } else if (!breakLine && getTextWidth(font, text.substring(lineStart + 1, pos + 1)) >= tx_w) {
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
                if ((lineWidth = getTextWidth(font, tx_text[tx_lines - 1])) > tx_maxwidth) {
                    tx_maxwidth = lineWidth;
                }
            }
        }
        // Pages round up: 7 lines at 3 per page give 3 pages. tx_maxscroll is negative when
        // everything fits on one page.
        tx_pages = 0;
        while (tx_pages * tx_maxlines < tx_lines) {
            tx_pages++;
        }
        tx_maxscroll = tx_lines - tx_maxlines;
        tx_ready = true;
        textBusy = false;
        System.gc();
    }

    /**
     * Draws up to one page of lines starting at firstLine; line numbers outside 0 to 159 are
     * skipped.
     */
    private static void drawTextLines(int font, int x, int y, int firstLine) {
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
                // The anchor bits choose x: HCENTER (1) uses the middle of the text width, RIGHT
                // (8) its right edge.
                if ((mode & 1) != 0) {
                    lineX = x + (tx_w >> 1);
                }
                if ((mode & 8) != 0) {
                    lineX = x + tx_w;
                }
                drawText(font, tx_text[line], lineX, y, mode);
                if (withValue) {
                    drawText(font, tx_value[line], lineX + tx_w, y, 24);
                }
                y += getFontHeight(font);
                line++;
                continue;
            }
            line++;
        }
    }

    /**
     * direction 2 scrolls down and 4 scrolls up; returns false when already at the limit.
     */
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
        // Days are counted from a 1 March, so the leap day falls at the end of each year: 1461
        // days per four years, 153 per five months. Month indices 10 and 11 are January and
        // February and carry into the next year.
        dateYear = ((dateDay << 2) + 3) / 1461;
        dateMonth = ((dateDay -= dateYear * 1461 / 4) * 5 + 2) / 153;
        dateDay += 1 - (dateMonth * 153 + 2) / 5;
        int carry = dateMonth / 10;
        dateMonth += 3 - carry * 12;
        dateYear += carry;
    }

    private static void insertNumber(int index, int value) {
        String number = new StringBuffer().append(value).toString();
        numberText = replacePlaceholder(numberText, number, index);
    }

    // Builds 16.16 fixed point sine and cosine tables with one entry per degree.
    private static void initTrigTables() {
        if (sinTable != null) {
            return;
        }
        sinTable = new int[360];
        cosTable = new int[360];
        // Chebyshev recurrence cos((n + 1)°) = 2 cos 1° cos n° - cos (n - 1)°, in 2^30 fixed
        // point. 1073578287 is cos 1° and 2147156574 is 2 cos 1° at that scale; >> 14 turns the
        // result into 16.16.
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
        // The other quadrants follow by symmetry, and sin i = cos(i - 90), read as (i + 270) mod
        // 360.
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
        // Bisection stops when root squared is within 0.1 percent of the squared length. A zero
        // vector comes out as zero.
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

    /**
     * t outside 0 to 1 extrapolates; nothing clamps it.
     */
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

    /**
     * Draws steps full-width bands from fromColor to toColor. Band tops are kept in 8.8 fixed
     * point and each height rounds up, so the bands touch without gaps.
     */
    private static void fillGradient(int x, int y, int w, int h, int fromColor, int toColor, int steps, boolean flag) {
        int stepHeight = (h << 8) / steps;
        int rowY = y << 8;
        for (int i = 0; i < steps; i++) {
            int weight = i * 256 / steps;
            int inverse = 256 - weight;
            currentGraphics.setColor(((fromColor & 0xff) * inverse + (toColor & 0xff) * weight >> 8)
                    + ((fromColor >> 8 & 0xff) * inverse + (toColor >> 8 & 0xff) * weight >> 8 << 8)
                    + ((fromColor >> 16 & 0xff) * inverse + (toColor >> 16 & 0xff) * weight >> 8 << 16));
            currentGraphics.fillRect(0, rowY >> 8, 128, stepHeight + 255 >> 8);
            rowY += stepHeight;
        }
    }

    // Each shape is six ints: start point, tip point and end point of a triangle.
    private static void drawShapes(int[] shapes, int color, int x, int y, int bendX, int bendY, int scale,
            boolean alternate) {
        // Does nothing while the shape table is not loaded.
        if (shapes == null) {
            return;
        }
        currentGraphics.setColor(color);
        for (int i = 0; i < shapes.length / 6; i++) {
            int endX = shapes[i * 6 + 4];
            int endY = shapes[i * 6 + 5];
            int startX = shapes[i * 6];
            int startY = shapes[i * 6 + 1];
            int midX = startX + endX >> 1;
            int midY = startY + endY >> 1;
            // The tip is taken relative to the middle of the base and bends by tip * sway / 1024.
            // With alternate set, the first shape stays still, even-numbered ones swap the two
            // sway axes, and all sway at half strength.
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
            DirectUtils.getDirectGraphics(currentGraphics)
                    .fillTriangle(x + (startX << 7 >> 7), y + (startY << 7 >> 7),
                    x + ((tipX + midX << 7 >> 7) + (tipX * swayX << 7 >> 17)),
                    y + ((tipY + midY << 7 >> 7) + (tipY * swayY << 7 >> 17)), x + (endX << 7 >> 7), y + (endY << 7 >> 7),
                    currentGraphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    /**
     * Three shape layers; the bottom one follows the bottom of the frame through the bottom
     * argument.
     */
    private static void drawWaves(int color, int x, int y, int x2, int bottom) {
        int bendX = waveX;
        int bendY = waveY;
        drawShapes(topWaves, color, x, y, bendX, bendY, 128, false);
        drawShapes(middleWaves, color, x2, y + 80, bendX, bendY, 128, false);
        drawShapes(bottomWaves, color, 4, bottom - 160 + 130, bendX, bendY, 128, true);
    }

    private static void drawFrame(int x, int y, int w, int h, int backColor, int innerColor, int outerShapeColor,
            int innerShapeColor, int borderColor, boolean withShapes, boolean flag) {
        drawFrame(x, y, w, h, backColor, innerColor, outerShapeColor, innerShapeColor, borderColor, true, 0, 0, 128, 160);
    }

    /**
     * Draws background shapes on backColor over the top 130 pixels, then the same shapes in the
     * inner colours clipped to (x, y, w, h), then a 30-pixel bottom strip in both colours, then
     * the border. Ends with the full-screen clip.
     */
    private static void drawFrame(int x, int y, int w, int h, int backColor, int innerColor, int outerShapeColor,
            int innerShapeColor, int borderColor, boolean withShapes, int shapesX, int offsetY, int shapesX2,
            int screenHeight) {
        if (sinTable == null) {
            initTrigTables();
        }
        // Shape sway follows two sines of smoothClock, advancing 19 and 23 degrees per 256 ms.
        waveX = sinTable[(smoothClock * 19 >> 8) % 360] >> 8;
        waveY = sinTable[(smoothClock * 23 >> 8) % 360] >> 8;
        setClipRect(0, 0, 128, 160);
        currentGraphics.setColor(backColor);
        currentGraphics.fillRect(0, 0, 128, 130);
        if (withShapes) {
            drawWaves(outerShapeColor, shapesX, 0, shapesX2, screenHeight);
        }
        setClipRect(x, y, w, h);
        currentGraphics.setColor(innerColor);
        currentGraphics.fillRect(x, y, w, h);
        if (withShapes) {
            drawWaves(innerShapeColor, shapesX, 0, shapesX2, screenHeight);
        }
        setClipRect(0, 0, 128, 160);
        currentGraphics.setColor(outerShapeColor);
        currentGraphics.fillRect(0, 130 + (screenHeight - 160), 128, 30);
        setClipRect(x, y, w, h);
        currentGraphics.setColor(innerShapeColor);
        currentGraphics.fillRect(0, 130 + (screenHeight - 160), 128, 30);
        currentGraphics.setColor(borderColor);
        setClipRect(0, 0, 128, 160);
        currentGraphics.drawRect(x, y, w, h);
    }

    /**
     * The first 1024 bytes of "b0": two 256-byte tables followed by 256 shorts.
     */
    private static void loadTables() {
        try {
            openResource("b0", 0L);
            firstByteTable = new byte[256];
            for (int i = 0; i < 256; i++) {
                firstByteTable[i] = dataStream.readByte();
            }
            secondByteTable = new byte[256];
            for (int i = 0; i < 256; i++) {
                secondByteTable[i] = dataStream.readByte();
            }
            shortTable = new short[256];
            for (int i = 0; i < 256; i++) {
                shortTable[i] = dataStream.readShort();
            }
            closeResourceStream();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Length of a 16.16 fixed point vector, using Newton iterations for the root.
    private static int vectorLength(int x, int y, int z) {
        int squared;
        // The first guess is (squared + 1.0) / 2. Each step is root = (root + squared / root) / 2,
        // with the division split into << 14 and << 2 so that squared * 65536 is never formed.
        int root = (squared = fixedMul(x, x) + fixedMul(y, y) + fixedMul(z, z)) + 65536 >> 1;
        for (int i = 0; i < 8; i++) {
            int previous = root;
            root = root + ((squared << 14) / previous << 2) >> 1;
        }
        return root;
    }

    /**
     * 16.16 product built from the top 24 bits of each factor; the low 8 bits of x and y are lost.
     */
    private static int fixedMul(int x, int y) {
        return (x >> 8) * (y >> 8);
    }

    /**
     * Backdrop: projects a fixed far point, fills sky and ground around its screen y, and tiles
     * the venue's horizon strip across the width, starting left of x = 0.
     */
    private static void drawScenery() {
        projectPoint(0, 6400, -153600, projected, 0);
        int sprite = layerSprites[layerIndex];
        int x = projected[0];
        int y = projected[1];
        if (useGradient) {
            int top;
            int skyTop;
            if ((skyTop = (top = y - getImageHeight(sprite)) - 40) > 0) {
                currentGraphics.setColor(skyHighColor);
                currentGraphics.fillRect(0, 0, 128, skyTop);
            }
            fillGradient(0, skyTop, 128, 40, skyHighColor, skyLowColor, 40, false);
            fillGradient(0, y, 128, 40, groundHighColor, groundLowColor, 40, false);
        } else {
            currentGraphics.setColor(clearColor);
            currentGraphics.fillRect(0, 0, 128, 160);
        }
        // tile the layer sprite across the screen width
        int tileWidth = getImageWidth(sprite);
        for (; x > 0; x -= tileWidth) {}
        for (; x < 128; x += tileWidth) {
            drawPart(sprite, x, y, 36, 0);
        }
    }

    /**
     * Draws sprite 35 at worldX and height 10240. With withLightning it also draws eight jagged
     * lines from there to the actor's screen position, 20 segments each, jittered by up to 5
     * pixels.
     */
    private static void drawTarget(int index, int worldX, boolean withLightning) {
        Sprite actor = sprites[index];
        targetHeight = 10240;
        projShift = 0;
        projectPoint(worldX, targetHeight, 0, projected, 0);
        int x = projected[0];
        int y = projected[1];
        if (withLightning) {
            int stepX = ((actor.screenX << 8) - (x << 8)) / 20;
            int stepY = ((actor.screenY << 8) - (y << 8)) / 20;
            for (int bolt = 0; bolt < 8; bolt++) {
                if (bolt < 4) {
                    currentGraphics.setColor(10526880 + (nextRandomNonNegative() & 0x3f3f3f));
                } else {
                    currentGraphics.setColor(16777215);
                }
                int fromX = x << 8;
                int fromY = y << 8;
                for (int segment = 0; segment < 20; segment++) {
                    int toX = fromX + stepX + (nextRandomNonNegative() % 10 * 256 - 1280);
                    int toY = fromY + stepY + (nextRandomNonNegative() % 10 * 256 - 1280);
                    currentGraphics.drawLine(fromX >> 8, fromY >> 8, toX >> 8, toY >> 8);
                    fromX = toX;
                    fromY = toY;
                }
            }
        }
        drawPart(35, x, y, 3, 0);
    }



    private static boolean autoScrollDone;





    private static boolean showDownArrow;

    private static boolean showUpArrow;














    private static int blinkTimer;









    private static int backupIndex;

    private static int previousVenue;









    private static byte[] slotPairs;

    private static int fixedScale;
    private static Vector3 fogColor;
    private static Transform projectionTransform;
    private static Transform cameraTransform2;
    private static MeshAppearance modelPose;
    private static World modelScene;
    private static Camera camera3;
    private static float rotationX;
    private static float rotationY;
    private static float rotationZ;
    private static int slideOffset = 0;


    private static Camera camera2;
    private static int fontIndex;
    private static Group[] groups;
    private static World mainWorld;
    private static boolean clearBackground;
    private static float[] homogeneousPoint;
    private static Transform viewProjection;

    private static boolean canAdvance(int speed) {
        int steps = (int) (cameraEye.x * 10.0f);
        return steps * (speed >> 8) > 0;
    }

    /**
     * Item 0 (continue; its state is dataTable[315]) shows only while a ladder is under way
     * (saveData[22] != 0), and starting a new game then asks for confirmation.
     */
    private static void updateContinueItem() {
        if (saveData[22] != 0) {
            dataTable[315] = 0;
            setNewGameConfirm(1, 3, 1);
        } else {
            dataTable[315] = 2;
            setNewGameConfirm(1, 3, 0);
        }
    }

    /**
     * Enables the opponent-profile items (item 22 + opponent) for every pair met so far. Item 21
     * (state at dataTable[399]) stays grey until venue 1 is unlocked.
     */
    private static void updateOpponentItems() {
        if (!isVenueUnlocked(1)) {
            dataTable[399] = 1;
            return;
        }
        dataTable[399] = 0;
        // Four pairs per unlocked venue, counted up to the current round, plus one more when no
        // round is under way. Example: venues 1 and 2 unlocked, round 1: -4 + 1 + 8 = 5 pairs.
        int slots = -4 + saveData[22];
        int i;
        for (i = 1; i < 7; ++i)
            if (isVenueUnlocked(i))
                slots += 4;
        if (saveData[22] == 0)
            slots += 1;
        if (slots > teamPairs.length)
            slots = teamPairs.length;
        i = 0;
        while (i < slots) {
            // Pair p is teamPairs[2p] and teamPairs[2p + 1]. Pair 0 is the player's own team, so
            // counting starts at pair 1.
            final int slotIndex = (22 + teamPairs[1 + i << 1] << 2) + 2;
            dataTable[313 + slotIndex] = 0;
            final int slotIndex2 = (22 + teamPairs[(1 + i << 1) + 1] << 2) + 2;
            dataTable[313 + slotIndex2] = 0;
            ++i;
        }
    }

    /**
     * Builds the score text from the record values of venues 1 to 6 and their total.
     */
    private static String buildScoreText() {
        String[] parts = new String[7];

        int current = 0;
        int total = 0;
        for (int i = 1; i < 7; i++) {
            loadRecords(i);
            parts[current] = new StringBuffer().append(records[0]).toString();
            total += records[0];
            current++;
        }

        parts[6] = new StringBuffer().append(total).toString();
        return formatString(strings[27], parts);
    }

    /**
     * Menus 11 to 20 show opponents 0 to 9: the portrait (sprite 15 + opponent) and the skill
     * pips.
     */
    private static void drawMenuPanel() {
        drawFrame(8, 26, 112, 114, 0xB1D7, 0xFFB54B, 0x7CBB, 0xFF8316, 0x7CBB, true, !matchInProgress);
        int opponent;
        if ((opponent = menuIdStack[menuDepth] - 11) >= 0 && opponent < 10) {
            drawPart(opponent + 15, 112, 24, 40, 0);
            drawSkillPips(16, 15, opponent);
        } else {
            boolean showIntroModel = false;
            if (matchInProgress) {
                currentGraphics.setColor(16777215);
                drawText(513, strings[menuTitleId], 64, 10, 17);
            } else if (!matchInProgress && showMenuLogo)
                showIntroModel = true;
            if (showIntroModel) {
                introPathPos = 8.0f;
                renderRotatingModel();
            }
        }
    }

    /**
     * Like sampleSpline, but with any stride and a scale. Indices wrap, so the path loops.
     */
    private static void sampleSplineScaled(Vector3 dest, int[] data, int count, int sampleStart, float t, int offset, int stride, float scale) {
        for (int i = 0; i < 4; ++i) {
            int index = offset + (sampleStart + i) * stride % (count * stride);
            splineControls[i].x = data[index] * scale;
            splineControls[i].y = data[index + 1] * scale;
            splineControls[i].z = data[index + 2] * scale;
        }

        catmullRom(dest, splineControls[0], splineControls[1], splineControls[2], splineControls[3], t);
    }

    /**
     * Renders the model scene: the model is moved and rotated along its spline paths until the
     * path position reaches 8, then drawn from a fixed camera.
     */
    private static void renderRotatingModel() {
        // Needs the intro world, camera, model and paths set up by updateMenu.
        setupViewport(0, 0, 128, 160);
        setWorldBackground(introWorld, false, 0);

        Vector3 curve = new Vector3();
        curve.x = 0;
        curve.y = 0.0f;
        curve.z = 0.0f;

        Vector3 angleOffset = new Vector3();
        angleOffset.x = 0;
        angleOffset.y = 0.0f;
        angleOffset.z = 0.0f;

        int spline = (int) introPathPos;
        float splineFrac = introPathPos - spline;
        int count = pathPoints.length / 6;
        sampleSplineScaled(curve, pathPoints, count, spline, splineFrac, 0, 6, 0.001f);

        swapTransform(introTransform);
        worldTransform.setIdentity();
        translateTransform(curve.x, curve.y, curve.z);

        sampleSplineScaled(curve, pathPoints, count, spline, splineFrac, 3, 6, 1.0f);

        final float dt = 0.001f * frameDelta;
        // The path advances 0.52 segments per second and the angle 0.3 keys per second; the path
        // stops at 8.
        introPathPos += 0.52f * dt;
        int angleKeyCount = pathAngles.length / 3;
        int angleKey = (int) angleProgress;
        float angleFrac = angleProgress - angleKey;
        sampleSplineScaled(angleOffset, pathAngles, angleKeyCount, angleKey, angleFrac, 0, 3, 1.0f);

        rotateTransform(-90.0f + curve.x + angleOffset.x, 1.0f, 0.0f, 0.0f);
        rotateTransform(0.0f + curve.y + angleOffset.y, 0.0f, 1.0f, 0.0f);
        rotateTransform(180.0f + curve.z + angleOffset.z, 0.0f, 0.0f, 1.0f);
        angleProgress += 0.3f * dt;

        if (!(introPathPos < 8.0f)) {
            introPathPos = 8.0f;
        }

        // Mirrors x.
        scaleTransform(-1.0f, 1.0f, 1.0f);
        applyTransform(introModel);

        swapTransform(introTransform);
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

        swapCamera(introCamera);
        applyCameraTransform();
        setCameraPerspective(45.0f, 0.8f, 0.5f, 10000.0f);

        World w = introWorld;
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
        // x is negated to match the scene, and the result maps clip space onto the 128 by 160
        // screen: -1..1 in x goes to 0..128, and y is flipped to 160..0. viewProjection must
        // already have been set by renderSceneBackLayer.
        projectScratch.x = -x * 0.00390625f;
        projectScratch.y = y * 0.00390625f;
        projectScratch.z = z * 0.00390625f;

        Vector3 out = projectScratch;
        Vector3 in = projectScratch;
        Transform mix = viewProjection;
        Vector3 src = in;
        Vector3 dst = out;
        float[] values = homogeneousPoint;
        values[0] = src.x;
        values[1] = src.y;
        values[2] = src.z;
        values[3] = 1.0f;
        Transform prevTransform = swapTransform(mix);
        worldTransform.transform(values);
        swapTransform(prevTransform);
        float invW = 1.0f / homogeneousPoint[3];
        dst.x = 64.0f + 64.0f * (homogeneousPoint[0] * invW);
        dst.y = 80.0f + -80.0f * (homogeneousPoint[1] * invW);
        dst.z = 0.0f;

        outArr[outIdx] = (int) projectScratch.x;
        outArr[outIdx + 1] = (int) projectScratch.y;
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

        dst.x = x / (float) sceneScale;
        dst.y = y / (float) sceneScale;
        dst.z = z / (float) sceneScale;
        return dst;
    }

    private static void scaleModel(MeshAppearance model, float scaleX, float scaleY, float scaleZ) {
        loadTransform(model);
        scaleTransform(scaleX, scaleY, scaleZ);
        applyTransform(model);
    }

    /**
     * Builds the camera's own transform (camera to world: axes in the columns, pos as translation)
     * in worldTransform, looking from pos towards target. M3G cameras look down their -z axis, so
     * z points from target to pos.
     */
    private static void buildViewMatrix(Vector3 pos, Vector3 target, Vector3 up) {
        viewAxisZ.x = pos.x - target.x;
        viewAxisZ.y = pos.y - target.y;
        viewAxisZ.z = pos.z - target.z;
        normalize(viewAxisZ, viewAxisZ);
        cross(viewAxisX, viewAxisZ, up);
        normalize(viewAxisX, viewAxisX);
        cross(viewAxisY, viewAxisX, viewAxisZ);
        normalize(viewAxisY, viewAxisY);
        float[] m = new float[16];
        m[0] = viewAxisX.x;
        m[1] = viewAxisY.x;
        m[2] = viewAxisZ.x;
        m[3] = pos.x;
        m[4] = viewAxisX.y;
        m[5] = viewAxisY.y;
        m[6] = viewAxisZ.y;
        m[7] = pos.y;
        m[8] = viewAxisX.z;
        m[9] = viewAxisY.z;
        m[10] = viewAxisZ.z;
        m[11] = pos.z;
        m[15] = 1.0f;
        worldTransform.set(m);
    }

    /**
     * Renders the scene's group 0. Before that it rebuilds viewProjection from the same camera, so
     * projectPoint places 2D sprites in line with the 3D scene. It must run each frame before
     * projectPoint is used.
     */
    private static void renderSceneBackLayer() {
        setupViewport(0, 0, 128, 160);
        setWorldBackground(sceneWorld, clearBackground, clearColor);
        sceneGroups[0].setRenderingEnable(true);
        sceneGroups[1].setRenderingEnable(false);
        sceneGroups[2].setRenderingEnable(false);

        swapTransform(cameraTransform);
        buildViewMatrix(cameraEye, cameraLookAt, upVector);
        applyCameraTransform();
        Camera prevCam = swapCamera(sceneCamera);
        setCameraPerspective(45.0f, 0.8f, 0.5f, 10000.0f);
        swapCamera(prevCam);

        Transform projection = new Transform();
        camera.getProjection(projection);
        // Zooms the projection out by 125/144 in x and y.
        float scale = 125.0f / 144;
        projection.postScale(scale, scale, 1.0f);
        camera.setGeneric(projection);

        // viewProjection becomes the camera projection times the inverse camera transform
        Transform savedTransform = viewProjection;
        Camera savedCam = sceneCamera;

        Transform cameraInverse = new Transform();
        Transform previousTransform = swapTransform(cameraInverse);
        prevCam = swapCamera(savedCam);

        camera.getTransform(worldTransform);
        worldTransform.invert();

        swapTransform(savedTransform);
        camera.getProjection(worldTransform);
        worldTransform.postMultiply(cameraInverse);

        swapTransform(previousTransform);
        swapCamera(prevCam);

        World w = sceneWorld;
        graphics3D.render(w);
        graphics3D.releaseTarget();
    }

    /**
     * Renders only group 1, over what is already drawn, with no clear.
     */
    private static void renderSceneMiddleLayer() {
        setupViewport(0, 0, 128, 160);
        setWorldBackground(sceneWorld, false, 0);
        sceneGroups[0].setRenderingEnable(false);
        sceneGroups[1].setRenderingEnable(true);
        sceneGroups[2].setRenderingEnable(false);
        World w = sceneWorld;
        graphics3D.render(w);
        graphics3D.releaseTarget();
    }

    /**
     * Renders only group 2, over what is already drawn, with no clear.
     */
    private static void renderSceneFrontLayer() {
        setupViewport(0, 0, 128, 160);
        setWorldBackground(sceneWorld, false, 0);
        sceneGroups[0].setRenderingEnable(false);
        sceneGroups[1].setRenderingEnable(false);
        sceneGroups[2].setRenderingEnable(true);
        World w = sceneWorld;
        graphics3D.render(w);
        graphics3D.releaseTarget();
    }

    private static void sampleSpline(Vector3 vector, int[] table, int rowCount, int row, float t, int rowOffset, int valuesPerPatch) {
        // rows are always six values wide here, whatever valuesPerPatch says
        for (int i = 0; i < 4; ++i) {
            int index = rowOffset + (row + i) * 6 % (rowCount * 6);
            splineControls[i].x = table[index] * 0.00390625f;
            splineControls[i].y = table[index + 1] * 0.00390625f;
            splineControls[i].z = table[index + 2] * 0.00390625f;
        }

        catmullRom(vector, splineControls[0], splineControls[1], splineControls[2], splineControls[3], t);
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

    /**
     * Linear blend per channel, t from 0 (color1) to 500 (color2); larger t is held at 500.
     */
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

    /**
     * Venue 0 is always open; venue v needs bit v of saveData[16].
     */
    private static boolean isVenueUnlocked(final int venue) {

        boolean unlocked = false;

        if (0 == venue) {
            unlocked = true;
        } else {

            if (0 != (saveData[16] & 1 << venue)) {
                unlocked = true;
            }

        }

        return unlocked;
    }

    /**
     * Loads the venue screens' assets and reloads the venue best scores; menu 8 (a new game)
     * also clears the progress slots of the save data.
     *
     * @param menuId the menu being entered
     */
    private static void enterVenueMenu(int menuId) {
        // Venue-screen strings and frames must be in place before the screen is drawn.
        loadVenueAssets();

        if (menuId == 8) {
            selectedVenue = saveData[21];

            for (int i = 0; i < 4; i++) {
                saveData[17 + i] = 0;
            }

            for (int i = 1; i < 7; i++) {
                // 0x81 is -127, which decodes to a score of 0.
                saveData[4 + ((i - 1) << 1)] = (byte) 0x81;
                saveData[4 + ((i - 1) << 1) + 1] = (byte) 0x81;
            }

            saveData[22] = 0;
            saveData[23] = (byte) 0x81;
            saveData[24] = (byte) 0x81;
            ladderRound = 0;
            saveOptions();
            stopSounds();
            playSound(1, 1);
        }

        for (int i = 0; i < 6 + 1; i++) {
            loadRecords(i);
            venueBestScores[i] = records[0];
        }

        // The seventh venue is listed only once it is unlocked.
        venueCount = 6 + (isVenueUnlocked(6) ? 1 : 0);
        screenChangeTime = smoothClock;
    }

    private static void loadVenueAssets() {
        loadStrings(4);
        loadFrames(12);
        loadFrames(11);
        autoScrollDone = false;
    }

    /**
     * Menu 8 chooses a venue; menu 9 is the ladder of the chosen venue. Left and right are taken
     * only after the previous slide has ended (selectedVenue == previousVenue).
     */
    private static void handleVenueMenuKey(int keyCode, int menuId) {
        if (menuId == 8) {
            int[] easterEgg = new int[]{92, 85, 104, 105, 102, 85};

            // A six-key sequence, available once venue 1 is open, unlocks every venue.
            if (isVenueUnlocked(1) && isKeyMatch(keyCode, easterEgg[cheatIndex++])) {
                if (cheatIndex == easterEgg.length) {
                    saveData[16] = -1;
                    venueCount = 7;
                    cheatIndex = 0;
                }
            } else {
                cheatIndex = 0;
            }

            if (isKeyMatch(keyCode, 196612) && isVenueUnlocked(selectedVenue % venueCount)) {
                // Venue 0 has no ladder, so its match starts straight away.
                if (selectedVenue % venueCount != 0) {
                    pushMenu(9);
                    screenState = 3;
                } else {
                    screenState = 4;
                    exiting = true;
                    loadVenue();
                }
            } else if (isKeyMatch(keyCode, 43)) {
                handleItem(13, 1);
                screenState = -1;
            } else if (isKeyMatch(keyCode, 131087)) {
                if (selectedVenue == previousVenue) {
                    --selectedVenue;
                    screenChangeTime = smoothClock;
                }
            } else if (isKeyMatch(keyCode, 131085) && selectedVenue == previousVenue) {
                ++selectedVenue;
                screenChangeTime = smoothClock;
            }
        } else if (menuId == 9) {
            if (isKeyMatch(keyCode, 196612)) {
                screenState = 4;
                exiting = true;
            } else if (isKeyMatch(keyCode, 131072)
                    || isKeyMatch(keyCode, 131074)) {
                autoScrollDone = true;
            } else if (!matchInProgress && isKeyMatch(keyCode, 43)) {
                handleItem(13, 1);
                screenState = 2;
            } else if (matchInProgress && isKeyMatch(keyCode, 131079)) {
                pauseMatch();
            }
        }
    }

    /**
     * Keeps both venue indices non-negative, since they are used modulo venueCount, and ends the
     * slide after 500 ms. On the ladder it scrolls toward the current round and clamps the scroll
     * range.
     */
    private static void updateVenueMenu(int menuId) {
        if (menuId == 8 || screenState == 2) {
            for (; selectedVenue < 0 || previousVenue < 0; previousVenue += venueCount) {
                selectedVenue += venueCount;
            }
            if (smoothClock - screenChangeTime > 500) {
                previousVenue = selectedVenue;
            }
        } else if (menuId == 9 || screenState == 3) {
            showDownArrow = true;
            showUpArrow = true;
            if (isKeyDown(131072)) {
                ladderScrollDir = 1;
            } else if (isKeyDown(131074)) {
                ladderScrollDir = -1;
            } else {
                ladderScrollDir = 0;
            }
            if (!autoScrollDone) {
                // Each ladder row is three small-font lines tall, and the target offset brings the
                // current round to the top.
                if (scrollOffset >> 8 < -(getFontHeight(0) * 3) * ladderRound) {
                    ladderScrollDir = 1;
                } else if (scrollOffset >> 8 > -(getFontHeight(0) * 3) * ladderRound) {
                    ladderScrollDir = -1;
                }
            }
            // 8.8 fixed point: frameDelta * 16 is 1/16 pixel per ms, 62.5 pixels per second.
            scrollOffset += ladderScrollDir * (frameDelta << 4);
            if (!autoScrollDone) {
                if (ladderScrollDir == 1) {
                    if (scrollOffset >> 8 > -(getFontHeight(0) * 3) * ladderRound) {
                        scrollOffset = -(getFontHeight(0) * 3) * ladderRound << 8;
                        ladderScrollDir = 0;
                        autoScrollDone = true;
                    }
                } else if (ladderScrollDir == -1) {
                    if (scrollOffset >> 8 < -(getFontHeight(0) * 3) * ladderRound) {
                        scrollOffset = -(getFontHeight(0) * 3) * ladderRound << 8;
                        ladderScrollDir = 0;
                        autoScrollDone = true;
                    }
                }
            }
            // The lowest offset is four rows minus the 104-pixel view, plus 27 pixels (6912 = 27
            // << 8). Example with a 14-pixel font: rows are 42 high, so (168 - 104) + 27 = 91
            // pixels up.
            int n = -((getFontHeight(0) * 3 << 2) - 104) << 8;
            int bottomLimit = n - 6912;
            if (bottomLimit >= 0) {
                bottomLimit = 0;
                showDownArrow = false;
            }
            if (scrollOffset <= bottomLimit) {
                scrollOffset = bottomLimit;
                showDownArrow = false;
            }
            if (scrollOffset >= 0) {
                scrollOffset = 0;
                showUpArrow = false;
            }
        }
    }

    /**
     * Five pips 6 pixels apart: sprite 14 for each skill point, 13 for the rest.
     */
    private static void drawSkillPips(int dstX, int dstY, final int opponent) {
        final int skill = skillRatings[opponent];

        for (int i = 0; i < 5; ++i) {
            int frame = 13;
            if (skill > i)
                ++frame;

            drawPart(frame, dstX, dstY, 6, 0);
            dstX += 6;
        }
    }

	private static int workValue;
	private static int workCount;
	private static int workIndex;
	private static int align;
	private static int workState;

	/* --- 3D */

	// TEXT MANAGEMENT
	private static boolean backDisabled;
	private static int lineHeight;
	private static int pageCount;

	// Level selection
	private static int selRow;
	private static int selMax;
	private static int phoneIndex;
	private static int transitionStart;
	private static int flightProgress;
	private static int shownCount;
	private static int hitCount;
	private static int missCount;
	private static int drawX;
	private static int drawY;
	private static int dropY;
	private static int flightSpeed;
	private static int phaseStart;
	private static int eventState;
	private static int bonusCount;
	private static int scanlineData;
	private static int secondBonusCount;
	private static int thirdBonusCount;
	private static int fourthBonusCount;
	private static int tallyPointsAdded;

	/**
	 * Draws whichever venue screen screenState or menuId selects: result (5), venue complete (6),
	 * next match (4), lost (7), ladder (menu 9 or state 3) or venue select (menu 8 or state 2).
	 * Venue icons are sprite 78 + venue, with 7 standing in for a locked venue.
	 */
	private static void drawVenueScreen(int menuId) {
		// Wrap the venue index into range
		while (selectedVenue < 0) {
			selectedVenue += venueCount;
			previousVenue += venueCount;
		}
		int venueRow = selectedVenue % venueCount;
		int prevVenueRow = previousVenue % venueCount;

		// Locked venues use the icon at index 7
		int iconRow = venueRow;
		if (!isVenueUnlocked(venueRow)) {
			iconRow = 7;
		}
		int prevIconRow = prevVenueRow;
		if (!isVenueUnlocked(prevVenueRow)) {
			prevIconRow = 7;
		}

		// Venue colours
		int colorTL = colorTable[venueRow << 2];
		int colorTR = colorTable[(venueRow << 2) + 1];
		int colorBL = colorTable[(venueRow << 2) + 2];
		int colorBR = colorTable[(venueRow << 2) + 3];

		if (screenState == 5) { // RESULT SCREEN
			drawFrame(4, 1 + (getFontHeight(513) << 1) + 6, 120, getFontHeight(0) * 5, colorTL, colorTR, colorBL, colorBR, 0xffffff, true, false);

			// Venue icon
			drawPart(iconRow + 78, 0, -3, 20, 0);
			String stageNumber = new StringBuffer().append(ladderRound + 1).toString();
			String title = replacePlaceholder(strings[168], stageNumber, 1);

			// Title
			currentGraphics.setColor(0xffffff);
			tick = 0;
			drawText(513, title, 40, 5, 20);

			drawTextLines(0, 8, 1 + (getFontHeight(513) << 1) + 6 + 4, 0);
			String rankMsg = strings[171 + resultLine];
			if (resultLine == 0) {
				String pointsWon = new StringBuffer().append(playerPoints).toString();
				String pointsLost = new StringBuffer().append(opponentPoints).toString();
				String[] args = {pointsWon, pointsLost};
				rankMsg = formatString(strings[171], args);
			}

			// Slide-in / slide-out of the current bonus line
			int slide = 0;
			if (currentTime - lastEventTime < 500) {
				slide = 500 - (currentTime - lastEventTime) >> 3;
			} else if (currentTime - lastEventTime > 1500 && resultLine < 5) {
				slide = currentTime - lastEventTime - 1000 - 500 >> 3;
				if (currentTime - lastEventTime > 2000 && resultLine < 5) {
					if (++resultLine == 1 && (playerPoints < 5 || opponentPoints != 0)) {
						resultLine++;
					}
					resultLineCount = 0;
					bonusesTallied = 0;
					lastEventTime = currentTime;
				}
			} else {
				int target = 0;
				if (resultLine == 0) {
					target = playerPoints - opponentPoints;
				}
				if (resultLine == 1) {
					target = 1;
				}
				if (resultLine == 2) {
					target = aceCount;
				}
				if (resultLine == 3) {
					target = spikeKillCount;
				}
				if (resultLine == 4) {
					target = diveSaveCount;
				}
				if (target < 0) {
					target = 0;
				}
				if ((resultLineCount = (currentTime - lastEventTime - 500) / 150) > target) {
					resultLineCount = target;
				}
			}
			String resultMsg = null;
			if (resultLine == 5) {
				if (playerPoints >= 5) {
					rankMsg = strings[178];
					resultMsg = strings[179];
				} else {
					rankMsg = strings[180];
					resultMsg = strings[181];
				}
			}

			// Add the newly counted bonuses to the score and the stored best score
			if (resultLineCount != bonusesTallied && resultLine < 5) {
				if (resultLineCount != 0) {
					// Counted bonuses are added to the running and saved scores here, while
					// drawing, so the confirm in run() adds only what is left over (roundPoints -
					// tallyPointsAdded).
					for (int counted = bonusesTallied; counted < resultLineCount; counted++) {
						scoreAccum += scoreWeights[resultLine];
						tallyPointsAdded += scoreWeights[resultLine];
						int best = (saveData[4 + (venueRow - 1 << 1)] + 127 << 8 | saveData[4 + (venueRow - 1 << 1) + 1] + 127) + scoreWeights[resultLine];
						saveData[4 + (venueRow - 1 << 1)] = (byte) ((best >> 8) - 127);
						saveData[4 + (venueRow - 1 << 1) + 1] = (byte) (best - 127);
						saveData[23] = (byte) ((best >> 8) - 127);
						saveData[24] = (byte) (best - 127);
					}
				}
				bonusesTallied = resultLineCount;
			}

			// Contents box
			setClipRect(4, 1 + (getFontHeight(513) << 1) + 6, 120, getFontHeight(0) * 3);
			if (resultMsg == null) {
				drawText(0, rankMsg, 11 - slide, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3), 20);
				String countText = "";
				if (resultLine != 1) {
					String withCount = new StringBuffer().append(countText).append(resultLineCount).toString();
					countText = new StringBuffer().append(withCount).append('x').toString();
				}
				String points;
				drawNumber(points = new StringBuffer().append(countText).append(scoreWeights[resultLine]).toString(), slide + 117,
						1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3), 24);
			} else { // Left, Right
				int halfSpace = getTextWidth(0, " ") >> 1;
				drawText(0, rankMsg, 64 - slide - halfSpace, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3), 24);
				drawText(0, resultMsg, slide + 64 + halfSpace, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3), 20);
			}
			setClipRect(0, 0, 128, 160);

			// Score
			drawText(0, strings[176], 11, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3) + (getFontHeight(0) << 1), 20);
			drawNumber(new StringBuffer().append(scoreAccum).toString(), 117,
					1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3) + (getFontHeight(0) << 1), 24);

			// High-score
			drawText(0, strings[177], 11, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3) + getFontHeight(0) * 3, 20);
			drawNumber(new StringBuffer().append(saveData[4 + (venueRow - 1 << 1)] + 127 << 8 | saveData[4 + (venueRow - 1 << 1) + 1] + 127).toString(),
					117, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3) + getFontHeight(0) * 3, 24);

			// Soft keys
			drawSoftKeys(55, -1);
			return;
		}
		if (screenState == 6) { // VENUE COMPLETE SCREEN
			// Background panel
			drawFrame(4, 26, 120, 114, colorTL, colorTR, colorBL, colorBR, 0xffffff, true, false);
			drawTextLines(0, 8, 30, pageIndex * tx_maxlines);

			tick = 0;
			currentGraphics.setColor(0xffffff);
			drawPart(86, 0, 0, 20, 0);
			// A sparkle shows at a random spot for three frames, five times in a row, then pauses
			// until the cycle count passes 40.
			if (sparkleCycle < 5) {
				drawPart(87 + (sparkleFrame >> 8), sparkleX, sparkleY, 3, 0);
				if (++sparkleFrame == 3) {
					sparkleFrame = 0;
					sparkleCycle++;
					sparkleX = nextRandomNonNegative() % 36;
					sparkleY = nextRandomNonNegative() % 17 + 4;
				}
			} else if (++sparkleCycle > 40) {
				sparkleFrame = 0;
				sparkleCycle = 0;
			}

			drawText(513, strings[36 + (venueRow - 1)], 41, 6, 20);
			getFontHeight(513);

			// Show direction
			boolean backWard = false;
			if (pageIndex != 0) {
				backWard = true;
			}
			boolean forWard = false;
			if (pageIndex < tx_pages - 1) {
				forWard = true;
			}

			// Arrows and soft keys
			drawSmallArrows(backWard, forWard);
			drawSoftKeys(55, -1);
			return;
		}
		if (menuId != 8 && screenState != 2) {
			if (menuId != 9 && screenState != 3) {
				if (screenState == 4) { // NEXT MATCH SCREEN
					// Contents box
					drawFrame(4, 26, 120, getFontHeight(0) << 1, colorTL, colorTR, colorBL, colorBR, 0xffffff, true, false);

					drawPart(iconRow + 78, 0, -3, 20, 0);
					String stageNumber = new StringBuffer().append(ladderRound + 1).toString();

					// Title
					tick = 0;
					currentGraphics.setColor(0xffffff);
					drawText(513, new StringBuffer().append(replacePlaceholder(strings[168], stageNumber, 1)).toString(), 40, 5, 20);

					drawPart(26, 11, 26 + (getFontHeight(0) << 1 >> 1) - 7, 20, 0);
					drawPart(25, 2, 26 + (getFontHeight(0) << 1 >> 1) + 7, 36, 0);
					drawText(0, strings[42], 75, 26 + (getFontHeight(0) << 1 >> 1) - (getFontHeight(0) >> 1), 17);
					currentGraphics.setColor(0);
					drawText(0, strings[169], 64, 26 + (getFontHeight(0) << 1) + getFontHeight(0), 33);
					currentGraphics.setColor(colorTR);
					currentGraphics.fillRect(4, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2, 120, getFontHeight(0) * 3);
					currentGraphics.setColor(0);
					currentGraphics.drawRect(4, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2, 120, getFontHeight(0) * 3);

					// Opponent pair of the selected match
					byte firstOpponent = teamPairs[(-3 + (venueRow << 2) + ladderRound << 1) + 1];
					byte secondOpponent = teamPairs[-3 + (venueRow << 2) + ladderRound << 1];
					currentGraphics.setColor(0xffffff);
					drawSkillPips(8, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) - (getFontHeight(0) >> 1), firstOpponent);
					drawSkillPips(8, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) + (getFontHeight(0) >> 1), secondOpponent);
					drawText(0, strings[firstOpponent + 43], 44, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) - 1, 36);
					drawText(0, strings[secondOpponent + 43], 44, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) + 1, 20);
					drawPart(firstOpponent + 15, 117, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) + 7, 40, 0);
					drawPart(secondOpponent + 15, 127, 26 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) - 7, 24, 0);

					// Soft keys
					drawSoftKeys(55, -1);
					return;
				}
				if (screenState == 7) { // MATCH LOST SCREEN
					// Fades the venue colours toward row 7 over 2 s, since progress is a quarter
					// of the elapsed ms.
					int progress = smoothClock - screenChangeTime >> 2;
					int fadeTL = blendColor(colorTable[venueRow << 2], colorTable[28], progress, 500);
					int fadeTR = blendColor(colorTable[(venueRow << 2) + 1], colorTable[29], progress, 500);
					int fadeBL = blendColor(colorTable[(venueRow << 2) + 2], colorTable[30], progress, 500);
					int fadeBR = blendColor(colorTable[(venueRow << 2) + 3], colorTable[31], progress, 500);
					drawFrame(4, 80 - (getFontHeight(0) << 1 >> 1), 120, getFontHeight(0) << 1, fadeTL, fadeTR, fadeBL, fadeBR, 0xffffff, true, false);
					tick = 0;
					currentGraphics.setColor(0xffffff);
					drawText(512, strings[170], 64, 80 - (getFontHeight(0) << 1 >> 1) + (getFontHeight(0) << 1 >> 1) - (getFontHeight(0) >> 1), 17);

					// Flight path with decaying bounces
					int distance;
					// Each extra bounce makes the ball travel faster. Every 360 units of distance
					// is one more bounce, and the bounce height falls with bounce squared. After
					// four bounces the ball rests on the box.
					int bounce = (distance = (gameOverBallTravel += clockDelta + (gameOverBallTravel >> 2) / 360 * 15) >> 2) / 360;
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
						ballSpinTick = smoothClock >> 7;
					}
					int frame = ballSpinTick % 6;
					if (distance < 2200) {
						drawPart(frame, flyX, flyY, 33, 0);
					}
					setClipRect(0, 0, 128, 80 - (getFontHeight(0) << 1 >> 1));

					// Dust puffs, horizontally jittered by an integer hash
					for (int puff = 0; puff < 8; puff++) {
						int startAt = 1800 + puff * 50;
						if (distance > startAt && distance < startAt + 400) {
							for (int layer = 0; layer < 3; layer++) {
								int puffY = 80 - (getFontHeight(0) << 1 >> 1) - (distance - startAt >> 3) + (nextRandomNonNegative() & 1) + 3;
								int seed;
								int hash;
								// The hash depends only on puff and layer, so each puff keeps the
								// same 0 to 6 pixel offset from frame to frame.
								drawPart((distance - startAt) * 5 / 400 + 7,
										flyX - 3 + ((hash = (seed = puff + layer + 99999) << 13 ^ seed)
										* (hash * hash * 15731 + 789221) + 1376312589 & 0x7fffffff) % 7, puffY, 33, 0);
							}
						}
					}
					setClipRect(0, 0, 128, 160);
					drawSoftKeys(55, -1);
					return;
				}
				return;
			}

			// MATCH LIST SCREEN
			drawFrame(-2, -1, 0, 0, colorTL, colorTR, colorBL, colorBR, 0xffffff, true, false);

			setClipRect(0, 25, 128, 115);

			// Draw selection list
			for (int row = 0; row < 4; row++) {
				int rowY;
				if ((rowY = 26 + row * (getFontHeight(0) * 3) + (scrollOffset >> 8)) > 140) {
					break;
				}
				if (rowY + getFontHeight(0) * 3 >= 26) {
					if (ladderRound == row) {
						// The current round blinks between the row colour and half of it; later
						// rounds stay at half.
						currentGraphics.setColor(blinkOn ? (colorTR & 0xfefefe) >> 1 : colorTR);
					} else {
						currentGraphics.setColor(ladderRound >= row ? colorTR : (colorTR & 0xfefefe) >> 1);
					}
					currentGraphics.fillRect(4, rowY, 120, getFontHeight(0) * 3);
					currentGraphics.setColor(0);
					currentGraphics.drawRect(4, rowY, 120, getFontHeight(0) * 3);

					// Result of a cleared stage
					if (ladderRound > row) {
						if (selectedVenue % venueCount != 6) {
							currentGraphics.setColor(0);
						} else {
							currentGraphics.setColor(0xffffff);
						}
						String firstCount = new StringBuffer().append(saveData[row + 17] >> 4).toString();
						String secondCount = new StringBuffer().append(saveData[row + 17] & 0xf).toString();
						String[] args = {firstCount, secondCount};
						drawText(0, new StringBuffer().append(formatString(strings[167], args)).toString(), 10, rowY + getFontHeight(0), 20);
					}
					currentGraphics.setColor(0xffffff);
					if (ladderRound == row) {
						drawPart(5 - (smoothClock >> 7) % 6, 11, rowY + (getFontHeight(0) * 3 >> 1), 6, 0);
					}
					byte firstOpponent = teamPairs[(-3 + (venueRow << 2) + row << 1) + 1];
					byte secondOpponent = teamPairs[-3 + (venueRow << 2) + row << 1];
					if (ladderRound < row) {
						currentGraphics.setColor(0x7f7f7f);
					} else {
						currentGraphics.setColor(0xffffff);
					}
					drawText(0, new StringBuffer().append(strings[firstOpponent + 43]).append(" &").toString(), 4 + (4 + getTextWidth(0, "5-5") + 6),
							rowY + (getFontHeight(0) * 3 >> 1) - 1, 36);
					drawText(0, new StringBuffer().append(strings[secondOpponent + 43]).toString(), 4 + (4 + getTextWidth(0, "5-5") + 6),
							rowY + (getFontHeight(0) * 3 >> 1) + 1, 20);
				}
			}

			// Cursor
			if (blinkOn) {
				int cursorY = 26 + ladderRound * (getFontHeight(0) * 3) + (scrollOffset >> 8);
				currentGraphics.setColor(-1);
				currentGraphics.drawRect(3, cursorY - 1, 122, getFontHeight(0) * 3 + 2);
			}

			// Opponent portraits of the reached matches
			for (int row = 0; row < 4; row++) {
				int rowY;
				if ((rowY = 26 + row * (getFontHeight(0) * 3) + (scrollOffset >> 8)) > 140) {
					break;
				}
				if (rowY + getFontHeight(0) * 3 >= 26) {
					byte firstOpponent = teamPairs[(-3 + (venueRow << 2) + row << 1) + 1];
					byte secondOpponent = teamPairs[-3 + (venueRow << 2) + row << 1];
					if (ladderRound >= row) {
						drawPart(firstOpponent + 15, 117, rowY + (getFontHeight(0) * 3 >> 1) + 7, 40, 0);
						drawPart(secondOpponent + 15, 127, rowY + (getFontHeight(0) * 3 >> 1) - 7, 24, 0);
					}
				}
			}
			setClipRect(0, 0, 128, 160);
			drawPart(iconRow + 78, 0, -3, 20, 0);
			tick = 0;
			currentGraphics.setColor(-1);
			drawText(513, strings[36 + (venueRow - 1)], 40, 5, 20);
			drawSmallArrows(showUpArrow, showDownArrow);

			// Soft keys
			drawSoftKeys(6, matchInProgress ? -1 : 7);
			return;
		}

		// VENUE SELECT SCREEN
		int elapsed = smoothClock - screenChangeTime;
		// During the 500 ms slide the colours blend over from the previous venue's.
		if (selectedVenue != previousVenue) {
			colorTL = blendColor(colorTable[prevVenueRow << 2], colorTable[venueRow << 2], elapsed, 500);
			colorTR = blendColor(colorTable[(prevVenueRow << 2) + 1], colorTable[(venueRow << 2) + 1], elapsed, 500);
			colorBL = blendColor(colorTable[(prevVenueRow << 2) + 2], colorTable[(venueRow << 2) + 2], elapsed, 500);
			colorBR = blendColor(colorTable[(prevVenueRow << 2) + 3], colorTable[(venueRow << 2) + 3], elapsed, 500);
		}

		// Background panel
		drawFrame(4, 1 + (getFontHeight(513) << 1) + 6 + 3, 120, getFontHeight(0) << 1, colorTL, colorTR, colorBL, colorBR, 0xffffff, true, false);

		String title;
		if (venueRow == 0) {
			title = strings[28];
		} else if (venueRow == 5 && !isVenueUnlocked(venueRow)) {
			title = strings[35];
		} else {
			String number = new StringBuffer().append(venueRow).toString();
			title = new StringBuffer().append(replacePlaceholder(strings[161], number, 1)).append(' ').append(strings[venueRow + 28]).toString();
		}

		// Title bar
		drawText(0, title, 64, 1 + (getFontHeight(513) << 1) + 6 + 3 + (getFontHeight(0) << 1 >> 1) - (getFontHeight(0) >> 1), 17);
		tick = 0;
		currentGraphics.setColor(0xffffff);

		// Draw menu title
		drawText(513, strings[158], 64, 1, 17);

		// Draw the venue icon, sliding between venues while the selection changes
		int iconY = 1 + (getFontHeight(513) << 1);
		if (selectedVenue != previousVenue) {
			int direction = selectedVenue - previousVenue;
			// Both icons move 45 pixels over 500 ms, clipped to the 45-pixel window in the middle.
			int slideX = 64 - direction * 45 * elapsed / 500;
			setClipRect(42, 0, 45, 160);
			drawPart(iconRow + 78, slideX + direction * 45, iconY, 3, 0);
			drawPart(prevIconRow + 78, slideX, iconY, 3, 0);
			setClipRect(0, 0, 128, 160);
		} else {
			drawPart(iconRow + 78, 64, iconY, 3, 0);
		}

		// Left and right arrows with a black outline
		if (blinkOn) {
			int bottomY = iconY + 4;
			int topY = iconY - 4;
			int midY = iconY;
			for (int shadow = 1; shadow >= 0; shadow--) {
				currentGraphics.setColor(shadow == 1 ? 0 : 0xffffff);
				DirectUtils.getDirectGraphics(currentGraphics)
						.fillTriangle(90 - shadow, bottomY + shadow, 90 - shadow, topY + shadow, 98 - shadow, midY + shadow,
						currentGraphics.getColor() & 0xffffff | 0xff000000);
				DirectUtils.getDirectGraphics(currentGraphics)
						.fillTriangle(38 - shadow, bottomY + shadow, 38 - shadow, topY + shadow, 30 - shadow, midY + shadow,
						currentGraphics.getColor() & 0xffffff | 0xff000000);
			}
		}

		// bottom area
		if (venueRow != 0) {
			String label = strings[159];
			drawText(0, new StringBuffer().append(label).append(' ').append(venueBestScores[venueRow]).toString(), 64, 120, 33);
			if (!isVenueUnlocked(venueRow)) {
				drawText(0, strings[160], 64, 120 - getFontHeight(0), 33);
			}
		}

		// Soft keys
		drawSoftKeys(isVenueUnlocked(venueRow) ? 6 : -1, 7);
	}


    private static int tempValue;
    private static int offset;
    private static int counter;
    private static int index;
    private static int previousSelection = -1;
    private static int step = 0;
    private static int limit = 160;
    private static int total;
    private static boolean toggle;
    private static int cursor;
    private static int amount;
    private static int level;
    private static int phase;
    private static int delay;
    private static int duration;
    private static boolean messageActive;
    private static int effectSetCount;
    private static int eventCode1;
    private static int[] effectData;
    private static boolean serveDone;

    /** Enters the given tutorial stage: resets the sprites for it, sets the allowed directions and shows its hint text. */
    private static void enterTutorialStage(int stage, int nextStage) {
        final boolean boxWasShown = tutorialBoxShown;
        // retryStage is where stage 50, a failed attempt, sends the player back. Stages with a
        // hint set tutorialBoxShown so the box opens, and the box timer restarts only if no box
        // was open before.
        retryStage = nextStage;
        tutorialStage = stage;
        serveHeld = false;
        startSide = opponentPair;
        switch (stage) {
            case 0:
                resetTutorialCourt();
                serveHeld = false;
                allowedDirs = 0;
                layoutText(0, strings[119], 89, 127, true);
                messagePage = 0;
                tutorialBoxShown = true;
                break;
            case 1:
                allowedDirs = 2;
                tutorialBoxShown = false;
                break;
            case 2:
                allowedDirs = 0;
                layoutText(0, strings[120], 89, 127, true);
                messagePage = 0;
                tutorialBoxShown = true;
                break;
            case 3:
                allowedDirs = 8;
                tutorialBoxShown = false;
                break;
            case 4:
                resetTutorialCourt();
                serveHeld = true;
                allowedDirs = 0;
                if (retryStage == 50) {
                    layoutText(0, strings[123], 89, 127, true);
                    messagePage = 0;
                } else {
                    playSound(10, 1);
                    layoutText(0, strings[121], 89, 127, true);
                    messagePage = 0;
                }
                tutorialBoxShown = true;
                break;
            case 5:
                resetTutorialCourt();
                sprites[0].active = true;
                placeSprite(0, 5120, 5120, sprites[1].posZ);
                startArc(0, 35840, -15360, sprites[2].posZ, 2200);
                serveHeld = false;
                allowedDirs = 15;
                tutorialBoxShown = false;
                break;
            case 6:
                playSound(10, 1);
                serveHeld = true;
                sprites[0].active = false;
                allowedDirs = 0;
                layoutText(0, strings[124], 89, 127, true);
                messagePage = 0;
                tutorialBoxShown = true;
                break;
            case 7:
                layoutText(0, strings[125], 89, 127, true);
                messagePage = 0;
                break;
            case 8:
            case 10:
                resetTutorialCourt();
                sprites[0].active = true;
                placeSprite(0, 5120, 5120, sprites[1].posZ);
                if (stage == 8) {
                    startArc(0, 44800, -15360, sprites[2].posZ, 2750);
                } else {
                    startArc(0, 44800, -5120, sprites[2].posZ, 2750);
                }
                serveHeld = false;
                allowedDirs = 0xFF;
                tutorialBoxShown = false;
                break;
            case 9:
            case 11:
                playSound(10, 1);
                serveHeld = true;
                allowedDirs = 0;
                if (stage == 9) {
                    layoutText(0, strings[127], 89, 127, true);
                    messagePage = 0;
                } else {
                    layoutText(0, strings[128], 89, 127, true);
                    messagePage = 0;
                }
                tutorialBoxShown = true;
                break;
            case 12:
                layoutText(0, strings[129], 89, 127, true);
                messagePage = 0;
                break;
            case 13:
                layoutText(0, strings[130], 89, 127, true);
                messagePage = 0;
                break;
            case 14:
                resetTutorialCourt();
                placeSprite(1, -23040, 0, 6400);
                placeSprite(0, sprites[1].posX + 768, 2432, sprites[1].posZ + 1);
                sprites[0].active = true;
                sprites[0].hitType = 0;
                sprites[0].totalHits = 0;
                serveHeld = true;
                servePhase = 1;
                serveDone = false;
                allowedDirs = 0xFF;
                tutorialBoxShown = false;
                break;
            case 15:
                allowedDirs = 0;
                layoutText(0, strings[131], 89, 127, true);
                messagePage = 0;
                tutorialBoxShown = true;
                break;
            case 16:
                playSound(10, 1);
                allowedDirs = 0;
                layoutText(0, strings[133], 89, 127, true);
                messagePage = 0;
                tutorialBoxShown = true;
                break;
            case 50:
                serveHeld = true;
                allowedDirs = 0;
                tutorialBoxShown = true;
                break;
        }
        if (!boxWasShown) {
            tutorialBoxTime = currentTime;
        }
        lastHintTime = currentTime;
        talkFrameTime = currentTime;
    }

    /**
     * Only players 1 and 2 stand on court, and the ball is inactive while the hint shows.
     */
    private static void resetTutorialCourt() {
        startSide = opponentPair;
        setupSprites();
        placeSprite(1, -15360, 0, 6400);
        placeSprite(2, -15360, 0, -6400);
        sprites[1].active = true;
        sprites[2].active = true;
        sprites[3].active = false;
        sprites[4].active = false;
        servePhase = 0;
        sprites[0].hitType = 2;
        sprites[0].active = false;
        sprites[1].state = 0;
        sprites[1].pendingState = 0;
        sprites[2].state = 0;
        sprites[2].pendingState = 0;
        setSpriteState(1, 0);
        setSpriteState(2, 0);
    }

    /** Places the ball and the four players for a new rally. */
    private static void setupSprites() {
        // Starting positions are ±15360 for the back row and ±6400 in z, with the player's team on
        // negative x.
        placeSprite(1, -15360, 0, 6400);
        sprites[1].partner = 2;
        sprites[1].controller = 1;
        sprites[1].variant = teamPairs[0];
        sprites[1].active = true;
        placeSprite(2, -15360, 0, -6400);
        sprites[2].partner = 1;
        sprites[2].controller = 1;
        sprites[2].variant = teamPairs[1];
        sprites[2].active = true;

        // Venue 0 places no opponents.
        if (selectedVenue % venueCount != 0) {
            placeSprite(3, 15360, 0, 6400);
            sprites[3].partner = 4;
            sprites[3].controller = 2;
            sprites[3].variant = teamPairs[opponentPair << 1];
            sprites[3].profile = sprites[3].variant;
            sprites[3].active = true;
            placeSprite(4, 15360, 0, -6400);
            sprites[4].partner = 3;
            sprites[4].controller = 2;
            sprites[4].variant = teamPairs[(opponentPair << 1) + 1];
            sprites[4].profile = sprites[4].variant;
            sprites[4].active = true;
        }

        // Sprites 1 to 4 are players (kind 2) and use arc slots 0 to 3; the ball (kind 1) starts
        // on slot 4.
        for (int i = 0; i < 4; i++) {
            sprites[i + 1].kind = 2;
            sprites[i + 1].pendingState = 0;
            sprites[i + 1].state = 0;
            setSpriteState(i + 1, 0);
            sprites[i + 1].pathIndex = i;
            sprites[i + 1].reach = 3000;
            sprites[i + 1].alert = true;
            sprites[i + 1].targetIndex = -1;
            sprites[i + 1].targetX = 0;
            sprites[i + 1].moveTime = 0;
            sprites[i + 1].turnTime = 0;
            sprites[i + 1].hitTime = 0;
            sprites[i + 1].cooldown = 0;
        }

        placeSprite(0, sprites[1].posX, 20480, sprites[1].posZ);
        sprites[0].kind = 1;
        sprites[0].totalHits = 0;
        sprites[0].sideHits = 0;
        sprites[0].pathIndex = 4;
        sprites[0].spikePath = -1;
        sprites[0].reach = 3000;
        sprites[0].active = true;
        sprites[0].hitType = 0;
        sprites[0].spin = 0;
        // Frees every trail slot: each actor has 10 slots of 6 ints, and a slot is free when its
        // first int is negative.
        final int trailValueCount = actorCount * 6 * 10;
        for (int i = 0; i < trailValueCount; i += 6) {
            trails[i] = -1;
        }
        // Flips the serving side. A 0 becomes opponentPair, so sprite 3 serves; anything else
        // becomes 0, so sprite 1 serves and each opponent gets a random front or back spot.
        if (startSide == 0) {
            startSide = opponentPair;
        } else {
            startSide = 0;
            placeSprite(3, ((nextRandomNonNegative() & 1) == 0) ? 5120 : 15360, 0, 6400);
            placeSprite(4, ((nextRandomNonNegative() & 1) == 0) ? 5120 : 15360, 0, -6400);
        }
        positionServer();
        lastHitterIndex = -1;
    }

    /** Puts the server (sprite 1 or 3, by startSide) at the serve spot with the ball beside it. */
    private static void positionServer() {
        // The ball starts 768 units from the server at height 2432.
        if (startSide == 0) {
            placeSprite(1, -23040, 0, 6400);
            placeSprite(0, sprites[1].posX + 768, 2432, sprites[1].posZ + 1);
        } else {
            placeSprite(3, 23040, 0, 6400);
            placeSprite(0, sprites[3].posX - 768, 2432, sprites[3].posZ + 1);
        }
        servePhase = 1;
        // When the ball is on the player's side, it stays held until the player tosses it.
        if ((sprites[0].posX < 0 ? -1 : 1) != (sprites[3].posX < 0 ? -1 : 1)) {
            serveHeld = true;
        }
    }

    /** Tosses the ball up over the server (sprite 1 or 3) and enters serve phase 2. */
    private static void startServeToss() {
        if (startSide == 0) {
            startArc(0, 35840, sprites[1].posX, sprites[1].posZ, 2200);
        } else {
            startArc(0, 35840, sprites[3].posX, sprites[3].posZ, 2200);
        }
        servePhase = 2;
        serveHeld = false;
        lastHitterIndex = 0;
    }

    /**
     * The old position is kept as prev, so per-frame movement checks still see a step.
     */
    private static void placeSprite(int idx, int x, int y, int z) {
        sprites[idx].prevX = sprites[idx].posX;
        sprites[idx].prevY = sprites[idx].posY;
        sprites[idx].prevZ = sprites[idx].posZ;

        sprites[idx].posX = x;
        sprites[idx].posY = y;
        sprites[idx].posZ = z;
    }

    /**
     * Returns -1 for the back row (more than 10240 from the net) and 1 for the front row. Players
     * stand at ±15360 (back) and ±5120 (front).
     */
    private static int courtRowOf(int dx) {
        if (dx > 0) {
            return dx > 10240 ? -1 : 1;
        }
        return dx < -10240 ? -1 : 1;
    }

    /** Whether the sprite is one of the AI pair (index 3 or 4). */
    private static boolean isOpponentSprite(int spriteIndex) {
        return spriteIndex == 3 || spriteIndex == 4;
    }

    /**
     * Applies the state now if the current one can be interrupted (stateInterruptible); otherwise
     * queues it until the sprite returns to state 0. Player 1 behind -15360 queues only state 2.
     */
    private static void requestState(int spriteIdx, int state) {
        if (stateInterruptible[sprites[spriteIdx].state] == 1) {
            setSpriteState(spriteIdx, state);
        } else {
            if (spriteIdx == 1) {
                if (sprites[spriteIdx].posX < -15360 && state != 2) {
                    return;
                }
            }
            sprites[spriteIdx].pendingState = state;
        }
    }

    /**
     * Starts newState from frame 0. Leaving state 2 (moving) for anything but 0 queues the move
     * again, so it resumes afterwards. State 3 starts a jump with apex 8960 over 1650 ms, moved
     * 10240 toward the net if the sprite was walking that way. Entering state 0 applies any queued
     * state.
     */
    private static void setSpriteState(int spriteIdx, int newState) {
        final int previousState = sprites[spriteIdx].state;
        sprites[spriteIdx].state = newState;
        sprites[spriteIdx].frame = 0;
        sprites[spriteIdx].actionDone = 0;
        resumeAnimation(spriteIdx);
        if (previousState == 2) {
            if (sprites[spriteIdx].state != 0) {
                sprites[spriteIdx].pendingState = 2;
            }
        }
        if (sprites[spriteIdx].state == 3) {
            int jumpedForward = 0;
            if (previousState == 2) {
                if (isOpponentSprite(spriteIdx)) {
                    if (sprites[spriteIdx].targetX < sprites[spriteIdx].posX) {
                        startArc(spriteIdx, 17920, sprites[spriteIdx].posX - 10240, sprites[spriteIdx].posZ, 1650);
                        jumpedForward = 1;
                    }
                } else {
                    if (sprites[spriteIdx].targetX > sprites[spriteIdx].posX) {
                        startArc(spriteIdx, 17920, sprites[spriteIdx].posX + 10240, sprites[spriteIdx].posZ, 1650);
                        jumpedForward = 1;
                    }
                }
            }
            if (jumpedForward == 0) {
                startArc(spriteIdx, 17920, sprites[spriteIdx].posX, sprites[spriteIdx].posZ, 1650);
            }
        } else if (sprites[spriteIdx].state == 0) {
            if (sprites[spriteIdx].pendingState != 0) {
                requestState(spriteIdx, sprites[spriteIdx].pendingState);
                sprites[spriteIdx].pendingState = 0;
            }
        }
    }

    /**
     * Each state has four frameOffsets bytes: [0] is 0 for play-once animations, [1] the speed,
     * [2] the first frameAtlas entry, [3] the frame count.
     */
    private static void resumeAnimation(int spriteIdx) {
        sprites[spriteIdx].frameSpeed = frameOffsets[(sprites[spriteIdx].state << 2) + 1];
    }

    /** Stops this sprite's animation (its frame speed becomes 0). */
    private static void freezeAnimation(int actor) {
        sprites[actor].frameSpeed = 0;
    }

    /**
     * Ignored during a serve. targetX on the player side is -15360 (back) or -5120 (front),
     * negated for controller 2. A front-row request against a fast attack from the opponents (an
     * arc under 1200 ms) becomes a dive (state 4) to the front.
     */
    private static void movePlayerToRow(int spriteIdx, int row, boolean shouldMove) {
        if (servePhase <= 0 && !serveHeld) {
            if (sprites[spriteIdx].state != 3 || sprites[spriteIdx].pendingState != 2 || shouldMove) {
                if (!isOpponentSprite(spriteIdx)) {
                    if (row == frontRow && stateInterruptible[sprites[spriteIdx].state] == 1
                            && arcTimings[(sprites[0].pathIndex << 1) + 1] - arcTimings[sprites[0].pathIndex << 1] < 1200
                            && sprites[0].hitType == 1) {
                        if (isOpponentSprite(lastHitterIndex)) {
                            sprites[spriteIdx].targetX = -5120;
                            startArc(spriteIdx, 2560, sprites[spriteIdx].targetX, sprites[spriteIdx].posZ, 500);
                            requestState(spriteIdx, 4);
                            return;
                        }
                    }
                }
                int netDistance = sprites[spriteIdx].posX;
                if (netDistance < 0) {
                    netDistance = -netDistance;
                }
                if (row == backRow) {
                    sprites[spriteIdx].targetX = -15360;
                } else if (row == frontRow) {
                    // From behind the back line, a forward request with shouldMove goes to the
                    // front; otherwise the first step is to the back row.
                    if (netDistance > 15360) {
                        if (sprites[spriteIdx].targetX == -15360 && shouldMove) {
                            sprites[spriteIdx].targetX = -5120;
                        } else {
                            sprites[spriteIdx].targetX = -15360;
                        }
                    } else {
                        sprites[spriteIdx].targetX = -5120;
                    }
                }
                if (sprites[spriteIdx].controller == 2) {
                    sprites[spriteIdx].targetX = -sprites[spriteIdx].targetX;
                }
                requestState(spriteIdx, 2);
            }
        }
    }

    private static int crc;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean imageReady;
    private static int imageOffset;
    private static int imageLength;
    private static int bitPosition;
    private static int pendingKey = -1;
    private static int heldKey = -1;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static int nextGameState;
    private static int stateTimer;
    private static int menuSelection;
    private static int menuSize;
    private static int playerScore;
    private static int opponentScore;
    private static int currentSet;
    private static int currentGame;
    private static int servingSide;
    private static byte language;
    private static int lastFrameTime;
    private static int loadProgress = 0;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int cameraRise;
    private static boolean ballHeld;
    private static boolean collisionsEnabled;
    private static int targetLeft;
    private static int targetRight;
    private static int[] pathTimes;
    private static int spriteCount;
    private static int lastHitter;
    private static int playMode;
    private static int aimCycle;
    private static int holdStartTime;
    private static int holdDuration;
    private static byte[] stateHittable;
    private static byte[] animations;
    private static int[] aiProfiles;
    private static int[] particles;
    private static int gameTime;

    /**
     * Advances all actors by interval ms of game time. The ball and jumps follow their arcs,
     * walking players move toward targetX, AI players decide what to do, and hits are tested in
     * sub-steps along the ball's movement.
     */
    private static void updateActors(int interval) {
        // While the serve ball is held, every arc start and end moves forward by interval, which
        // freezes all arc motion. The AI server may release the ball at random.
        if (serveHeld) {
            if (servePhase != 0 && ((sprites[0].posX < 0) ? -1 : 1) == ((sprites[3].posX < 0) ? -1 : 1)
                    && gameClock - holdStartTime > holdDuration >> 1
                    && (nextRandomNonNegative() & 0x3ff) * interval > aiProfileTable[sprites[3].profile * 11 + 5] >> 16) {
                releaseBall();
            }
            for (int path = 0; path < 6; path++) {
                arcTimings[path << 1] += interval;
                arcTimings[(path << 1) + 1] += interval;
            }
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (!sprites[i].active) {
                continue;
            }
            // In serve phase 1 the ball stays where positionServer put it.
            if (servePhase == 1 && i == 0) {
                continue;
            }
            sprites[i].prevX = sprites[i].posX;
            sprites[i].prevY = sprites[i].posY;
            sprites[i].prevZ = sprites[i].posZ;
            if (sprites[i].kind == 1) {
                int side = (sprites[i].posX < 0) ? -1 : 1;
                int[] position;
                if ((position = arcPosition(i, gameClock)) != null) {
                    sprites[i].posX = position[0];
                    sprites[i].posY = position[1];
                    sprites[i].posZ = position[2];
                }
                else {
                    // Without an arc, either before it starts or after it ends, the actor falls
                    // under gravity instead.
                    sprites[i].fallSpeed += interval * 800 >> 8;
                }
                // The ball crossed to the other side of the court.
                if (((sprites[i].posX < 0) ? -1 : 1) != side) {
                    sprites[0].sideHits = 0;
                }
            }
            else if (sprites[i].kind == 2) {
                if (sprites[i].state == 2) {
                    // Player-side speed is fixed at 3000; AI speed comes from profile field 0.
                    int speed = (sprites[i].controller == 1) ? 3000 : aiProfileTable[sprites[i].profile * 11];
                    if (sprites[i].targetX > sprites[i].posX) {
                        sprites[i].posX += speed * interval >> 8;
                        if (sprites[i].posX >= sprites[i].targetX) {
                            sprites[i].posX = sprites[i].targetX;
                            setSpriteState(i, 0);
                        }
                    }
                    else {
                        sprites[i].posX -= speed * interval >> 8;
                        if (sprites[i].posX <= sprites[i].targetX) {
                            sprites[i].posX = sprites[i].targetX;
                            setSpriteState(i, 0);
                        }
                    }
                    if (sprites[i].posX != sprites[i].targetX) {
                        sprites[i].stepTimer += interval;
                        // A dust trail every 300 ms while walking.
                        if (sprites[i].stepTimer > 300) {
                            sprites[i].stepTimer -= 300;
                            addTrail(i, 650 + nextRandomNonNegative() % 162, 0, -512, 0);
                        }
                    }
                }
                else if (sprites[i].state == 3 || sprites[i].state == 4) {
                    int[] position;
                    if ((position = arcPosition(i, gameClock)) != null) {
                        sprites[i].posX = position[0];
                        sprites[i].posY = position[1];
                        sprites[i].posZ = position[2];
                    }
                    else {
                        sprites[i].fallSpeed += interval * 800 >> 8;
                    }
                    if (sprites[i].targetX != 0) {
                        if (sprites[i].prevX <= sprites[i].targetX && sprites[i].posX > sprites[i].targetX) {
                            sprites[i].posX = sprites[i].targetX;
                        }
                        else if (sprites[i].prevX >= sprites[i].targetX && sprites[i].posX < sprites[i].targetX) {
                            sprites[i].posX = sprites[i].targetX;
                        }
                    }
                }
            }
            sprites[i].posY -= sprites[i].fallSpeed;
            if (sprites[i].posY <= 0) {
                sprites[i].posY = 0;
                sprites[i].fallSpeed = 0;
                // Landing dust.
                if (sprites[i].prevY > 0) {
                    if (sprites[i].state == 4) {
                        for (int j = -2; j < 5; ++j) {
                            addTrail(i, 650 + nextRandomNonNegative() % 162, j << 10, nextRandomNonNegative() & 0x3FF, 0);
                        }
                    }
                    else {
                        for (int k = 0; k < 6; ++k) {
                            addTrail(i, 650 + nextRandomNonNegative() % 325, -9 + nextRandomNonNegative() % 17 << 8, -1023, 0);
                        }
                    }
                }
            }
            // Players cannot cross the net: 1 and 2 stay at or below -5120, and 3 and 4 at or
            // above 5120.
            if (i != 1 && i != 2) {
                if ((i == 3 || i == 4) && sprites[i].posX < 5120) {
                    sprites[i].posX = 5120;
                }
            }
            else if (sprites[i].posX > -5120) {
                sprites[i].posX = -5120;
            }
            if (hitsEnabled && sprites[i].kind == 2) {
                int dx = sprites[0].posX - sprites[0].prevX;
                int dy = sprites[0].posY - sprites[0].prevY;
                int dz = sprites[0].posZ - sprites[0].prevZ;
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                if (dz < 0) {
                    dz = -dz;
                }
                int maxDelta = dx;
                if (dy > maxDelta) {
                    maxDelta = dy;
                }
                if (dz > maxDelta) {
                    maxDelta = dz;
                }
                // Sub-steps of the ball movement to test against this player.
                int steps;
                // One sub-step per 256 units of the ball's largest per-axis movement this frame,
                // so a fast ball cannot pass through a player between frames.
                if ((steps = maxDelta >> 8) < 1) {
                    steps = 1;
                }
                // A single step is enough when this player may not hit (it was the last hitter, is
                // on the other z half, or is the partner right after a set) or when the ball is
                // far away and moving off.
                if (lastHitterIndex != i && ((sprites[0].posZ < 0) ? -1 : 1) == ((sprites[i].posZ < 0) ? -1 : 1)
                        && (sprites[0].hitType != 1 || lastHitterIndex != sprites[i].partner)) {
                    int direction = (sprites[0].posX > sprites[0].prevX) ? 1 : -1;
                    int distX;
                    if ((distX = sprites[0].posX - sprites[i].posX) < 0) {
                        distX = -distX;
                    }
                    int distZ;
                    if ((distZ = sprites[0].posZ - sprites[i].posZ) < 0) {
                        distZ = -distZ;
                    }
                    if ((distX > 1280 || distZ > 1280)
                            && (direction > 0 && sprites[i].posX < sprites[0].posX || direction < 0 && sprites[i].posX > sprites[0].posX)) {
                        steps = 1;
                    }
                }
                else {
                    steps = 1;
                }
                int ballX = sprites[0].prevX;
                int ballY = sprites[0].prevY;
                int ballZ = sprites[0].prevZ;
                int stepTime;
                if ((stepTime = interval / steps) == 0) {
                    stepTime = 1;
                }
                int startTime = gameClock - interval;
                int timeStep = interval / steps;
                int elapsed = 0;
                int stepX = sprites[0].posX - sprites[0].prevX;
                int stepY = sprites[0].posY - sprites[0].prevY;
                int stepZ = sprites[0].posZ - sprites[0].prevZ;
                if (steps > 1) {
                    stepX /= steps;
                    stepY /= steps;
                    stepZ /= steps;
                }
                boolean ballHit = false;
                // AI attention: after 3 s, with a chance set by profile field 10, the player turns
                // inattentive for another 3 s.
                if (sprites[i].controller == 2 && gameClock - sprites[i].decisionTime > 3000) {
                    sprites[i].alert = true;
                    if (aiProfileTable[sprites[i].profile * 11 + 10] != 0 && nextRandomNonNegative() % aiProfileTable[sprites[i].profile * 11 + 10] < interval) {
                        sprites[i].alert = false;
                        sprites[i].decisionTime = gameClock;
                    }
                }
                for (int step = 0; step < steps; step++) {
                    if (stateInterruptible[sprites[i].state] == 1) {
                        // AI logic
                        if (sprites[i].controller == 2) {
                            boolean swing = false;
                            boolean followBall = true;
                            if (servePhase != 0 && i == 3
                                    && ((sprites[0].posX < 0) ? -1 : 1) == ((sprites[i].posX < 0) ? -1 : 1)) {
                                followBall = false;
                                if (servePhase == 1) {
                                    startServeToss();
                                }
                                else if (servePhase == 2 && canAct(i, stepTime)) {
                                    requestState(i, 3);
                                    ballHit = true;
                                }
                            }
                            int hitterZ;
                            if (aiProfileTable[sprites[i].profile * 11 + 4] > 0 && lastHitterIndex != 0 && courtRowOf(sprites[i].posX) == 1
                                    && courtRowOf(sprites[lastHitterIndex].posX) == 1 && sprites[0].posX < sprites[i].posX
                                    && sprites[0].hitType == 1 && !isOpponentSprite(lastHitterIndex)
                                    && ((hitterZ = sprites[lastHitterIndex].posZ) < 0 && sprites[i].posZ < 0 || hitterZ > 0 && sprites[i].posZ > 0)) {
                                boolean pick = nextRandomNonNegative() % aiProfileTable[sprites[i].profile * 11 + 4] < stepTime;
                                int sinceShot = gameClock - arcTimings[sprites[0].pathIndex << 1];
                                if (pick || sinceShot > aiProfileTable[sprites[i].profile * 11 + 4]) {
                                    swing = true;
                                }
                            }
                            if (followBall) {
                                int landingRow = courtRowOf(arcControls[sprites[0].pathIndex * 3 * 3 + 6]);
                                int landingZ = arcControls[sprites[0].pathIndex * 3 * 3 + 6 + 2];
                                boolean sameZSide = landingZ < 0 && sprites[i].posZ < 0 || landingZ > 0 && sprites[i].posZ > 0;
                                if (((arcControls[sprites[0].pathIndex * 3 * 3 + 6] < 0) ? -1 : 1) > 0 && sameZSide) {
                                    if (landingRow != courtRowOf(sprites[i].posX) && sameZSide
                                            && (lastHitterIndex == sprites[i].partner || nextRandomNonNegative() % aiProfileTable[sprites[i].profile * 11 + 8] < stepTime)) {
                                        movePlayerToRow(i, (landingRow < 0) ? backRow : frontRow, false);
                                    }
                                }
                                else if (lastHitterIndex == i && sprites[0].hitType == 2) {
                                    int halfFlight = arcTimings[(sprites[0].pathIndex << 1) + 1] - arcTimings[sprites[0].pathIndex << 1] >> 1;
                                    if (gameClock - arcTimings[sprites[0].pathIndex << 1] > halfFlight + (halfFlight >> 1)) {
                                        movePlayerToRow(i, (courtRowOf(sprites[sprites[i].partner].posX) < 0) ? backRow : frontRow, false);
                                    }
                                }
                                else if (aiProfileTable[sprites[i].profile * 11 + 2] >= 4 && sprites[0].hitType == 2 && sprites[i].alert) {
                                    if (((sprites[0].posX < 0) ? -1 : 1) < 0 && sprites[0].hitType == 2) {
                                        int zSide = (sprites[i].posZ < 0) ? 1 : 0;
                                        if (landingRow == courtRowOf(sprites[i].posX) && lastHitterIndex != zSide) {
                                            movePlayerToRow(i, (landingRow > 0) ? backRow : frontRow, false);
                                        }
                                    }
                                }
                                else if (aiProfileTable[sprites[i].profile * 11 + 2] >= 1 && ((sprites[0].posX < 0) ? -1 : 1) < 0
                                        && aiProfileTable[sprites[i].profile * 11 + 7] != 0
                                        && nextRandomNonNegative() % aiProfileTable[sprites[i].profile * 11 + 7] < stepTime) {
                                    movePlayerToRow(i, (courtRowOf(sprites[i].posX) > 0) ? backRow : frontRow, false);
                                }
                            }
                            boolean randomSwing = false;
                            if (aiProfileTable[sprites[i].profile * 11 + 3] > 0) {
                                // About one chance in 32 per check.
                                randomSwing = nextRandomNonNegative() % (stepTime << 13) < stepTime << 8;
                            }
                            if (aiProfileTable[sprites[i].profile * 11 + 3] >= 2) {
                                int mateIndex = (sprites[i].posZ < 0) ? 1 : 0;
                                if (lastHitterIndex == sprites[i].partner && sprites[i].posX == sprites[i].targetX
                                        && courtRowOf(arcControls[sprites[0].pathIndex * 3 * 3 + 6]) == courtRowOf(sprites[i].posX)
                                        && courtRowOf(sprites[mateIndex + 1].posX) == courtRowOf(sprites[i].posX)) {
                                    swing = canAct(i, stepTime);
                                }
                                if (aiProfileTable[sprites[i].profile * 11 + 3] == 3) {
                                    randomSwing = false;
                                }
                            }
                            if (sprites[0].sideHits >= 2 || randomSwing) {
                                if (aiProfileTable[sprites[i].profile * 11 + 3] >= 0 && !swing && lastHitterIndex == sprites[i].partner
                                        && sprites[i].posX == sprites[i].targetX
                                        && courtRowOf(arcControls[sprites[0].pathIndex * 3 * 3 + 6]) == courtRowOf(sprites[i].posX)) {
                                    swing = canAct(i, stepTime);
                                }
                                if (aiProfileTable[sprites[i].profile * 11 + 6] >> 16 > 0 && lastHitterIndex == sprites[i].partner
                                        && sprites[i].state == 2 && sprites[i].posX > sprites[i].targetX
                                        && canActWithPeriod(i, stepTime, aiProfileTable[sprites[i].profile * 11 + 6] >> 16)) {
                                    swing = true;
                                }
                            }
                            if (swing) {
                                requestState(i, 3);
                            }
                        }
                        // Ball against the body: within 4096 (x distance counted double), on the
                        // near side of the player, and outside a serve.
                        int ballDistance = vectorLength(ballX - sprites[i].posX << 1, ballY - sprites[i].posY, ballZ - sprites[i].posZ);
                        int depth = ((sprites[0].posX < 0) ? -1 : 1) * ballX
                                - ((sprites[i].posX < 0) ? -1 : 1) * sprites[i].posX;
                        if (ballDistance < 4096 && servePhase == 0 && depth < 512) {
                            requestState(i, 1);
                            freezeAnimation(i);
                            sprites[i].frame = 155;
                        }
                    }
                    if (lastHitterIndex != i) {
                        if (sprites[i].state != 1 && sprites[i].state != 4) {
                            if (sprites[i].state == 3) {
                                if (sprites[i].actionDone == 0 && sprites[i].frame >> 8 == 2) {
                                    freezeAnimation(i);
                                }
                                int handDistance;
                                // A jump hits when the ball is within 5120 of a point 6400 above
                                // the feet.
                                if ((handDistance = vectorLength(ballX - sprites[i].posX, ballY - (sprites[i].posY + 6400), ballZ - sprites[i].posZ))
                                        < 5120) {
                                    // On a serve toss the jump catches the ball instead. It is
                                    // held for holdDuration, clamped to 750 to 5000 ms and then
                                    // shifted by venue: +1750 ms at venue 1, -1000 at venue 6,
                                    // never below 750.
                                    if (servePhase == 2) {
                                        serveHeld = true;
                                        holdStartTime = gameClock;
                                        if ((holdDuration = shotFlightTime(i) - 600) < 750) {
                                            holdDuration = 750;
                                        }
                                        if (holdDuration > 5000) {
                                            holdDuration = 5000;
                                        }
                                        if ((holdDuration = holdDuration + (6 - matchVenue) * 350 - (matchVenue - 1) * 200) < 750) {
                                            holdDuration = 750;
                                        }
                                        sprites[0].prevX = ballX;
                                        sprites[0].prevY = ballY;
                                        sprites[0].prevZ = ballZ;
                                        sprites[0].posX = ballX;
                                        sprites[0].posY = ballY;
                                        sprites[0].posZ = ballZ;
                                        break;
                                    }
                                    int flightTime;
                                    if (sprites[0].hitType == 1 && courtRowOf(sprites[i].posX) == 1) {
                                        int range;
                                        // A front-row hit right after a set gets a random short
                                        // flight of 600 ms plus up to 2400 ms.
                                        if ((range = nextRandomNonNegative() % 5 * 600) == 0) {
                                            range = 1;
                                        }
                                        flightTime = 600 + nextRandomNonNegative() % range;
                                    }
                                    else {
                                        flightTime = shotFlightTime(i);
                                    }
                                    // Longer flights get higher arcs: height is 10240 plus 32 for
                                    // each ms of (flight - 600) / 2. Example: 1200 ms gives extra
                                    // 300 and height 19840.
                                    int extraTime = flightTime - 600 >> 1;
                                    int height = 10240 + (extraTime << 5);
                                    int aimX;
                                    int aimZ;
                                    if (sprites[0].totalHits == 0) {
                                        // Serve: the target quadrant cycles.
                                        int quadrant = serveAimTime >> 8 & 3;
                                        if (i == 3) {
                                            quadrant = 3 - quadrant + 2 & 3;
                                        }
                                        aimX = 15280;
                                        if (quadrant == 0 || quadrant == 3) {
                                            aimX = 5200;
                                        }
                                        if (i == 3) {
                                            aimX = -aimX;
                                        }
                                        if (quadrant < 2) {
                                            aimZ = -6400;
                                        }
                                        else {
                                            aimZ = 6400;
                                        }
                                        extraTime = (flightTime = flightTime * 192 >> 8) - 600 >> 1;
                                        height = 10240 + (extraTime << 5);
                                        movePlayerToRow(i, frontRow, false);
                                    }
                                    else {
                                        aimX = 15280;
                                        if (courtRowOf(sprites[i].posX) < 0) {
                                            aimX = 5200;
                                        }
                                        if (((sprites[i].posX < 0) ? -1 : 1) > 0) {
                                            aimX = -aimX;
                                        }
                                        aimZ = sprites[i].posZ;
                                    }
                                    if (extraTime < 170) {
                                        flightTime = flightTime * 200 >> 8;
                                    }
                                    startArc(0, height, aimX, aimZ, flightTime);
                                    if (extraTime < 170) {
                                        sprites[0].spikePath = sprites[0].pathIndex;
                                        if (((sprites[i].posX < 0) ? -1 : 1) < 0) {
                                            vibrate(250);
                                        }
                                    }
                                    else {
                                        sprites[0].spikePath = -1;
                                        if (((sprites[i].posX < 0) ? -1 : 1) < 0) {
                                            vibrate(125);
                                        }
                                    }
                                    sprites[0].sideHits++;
                                    sprites[0].totalHits++;
                                    sprites[0].hitType = 1;
                                    sprites[0].spin = -2048 + (nextRandomNonNegative() & 0xfff);
                                    lastHitterIndex = i;
                                    if (sprites[0].spikePath != -1) {
                                        playSound(7, 1);
                                    }
                                    else {
                                        playSound(6, 1);
                                    }
                                    resumeAnimation(i);
                                    sprites[i].frame = 768;
                                    sprites[i].actionDone = 1;
                                    ballHit = true;
                                }
                                if (sprites[i].posY <= 0 && sprites[i].actionDone == 0 && sprites[i].frame > 256) {
                                    resumeAnimation(i);
                                    sprites[i].actionDone = 1;
                                }
                            }
                        }
                        else {
                            int ballReach = sprites[0].reach;
                            int reachShiftX = 0;
                            int reachShift = 0;
                            if (sprites[i].state == 4) {
                                reachShiftX += 5120;
                                reachShift = -(sprites[i].reach >> 1);
                            }
                            int hitX = sprites[i].posX + reachShiftX;
                            int hitZ = sprites[i].posZ;
                            int reach = sprites[i].reach + reachShift;
                            int hitRange = reach + ballReach;
                            int hitDistX = hitX - ballX;
                            int hitDistZ = hitZ - ballZ;
                            if (hitDistX < 0) {
                                hitDistX = -hitDistX;
                            }
                            if (hitDistZ < 0) {
                                hitDistZ = -hitDistZ;
                            }
                            int distanceSum;
                            boolean inRange;
                            if ((distanceSum = hitDistX + hitDistZ) < hitRange) {
                                inRange = true;
                            }
                            else if (distanceSum < hitRange << 1) {
                                int nearX = hitX - ballX;
                                int nearZ = hitZ - ballZ;
                                if (nearX < 0) {
                                    nearX = -nearX;
                                }
                                if (nearZ < 0) {
                                    nearZ = -nearZ;
                                }
                                inRange = nearX + nearZ < hitRange;
                            }
                            else {
                                inRange = false;
                            }
                            if (inRange && ballY < 7680) {
                                resumeAnimation(i);
                                if (sprites[i].state == 4 && sprites[i].controller == 1) {
                                    awardBonus(500);
                                }
                                int aimX = 15360;
                                if (courtRowOf(sprites[sprites[i].partner].posX) < 0) {
                                    aimX = 4352;
                                }
                                if (((sprites[i].posX < 0) ? -1 : 1) < 0) {
                                    aimX = -aimX;
                                }
                                startArc(0, 35840, aimX, sprites[sprites[i].partner].posZ, 2200);
                                sprites[0].sideHits++;
                                sprites[0].totalHits++;
                                sprites[0].hitType = 2;
                                sprites[0].spin = -512 + (nextRandomNonNegative() & 0x3ff);
                                lastHitterIndex = i;
                                playSound(8, 1);
                                if (((sprites[i].posX < 0) ? -1 : 1) < 0) {
                                    vibrate(125);
                                }
                                ballHit = true;
                            }
                        }
                    }
                    if (ballHit) {
                        sprites[0].prevX = ballX;
                        sprites[0].prevY = ballY;
                        sprites[0].prevZ = ballZ;
                        sprites[0].posX = ballX;
                        sprites[0].posY = ballY;
                        sprites[0].posZ = ballZ;
                        break;
                    }
                    if (((arcControls[sprites[0].pathIndex * 3 * 3 + 6] < 0) ? -1 : 1) == ((sprites[i].posX < 0) ? -1 : 1)
                            && arcControls[sprites[0].pathIndex * 3 * 3 + 6 + 2] == sprites[i].posZ) {
                        ballX += stepX;
                        ballY += stepY;
                        ballZ += stepZ;
                    }
                    else {
                        int[] position;
                        if ((position = arcPosition(0, startTime + elapsed)) != null) {
                            ballX = position[0];
                            ballY = position[1];
                            ballZ = position[2];
                        }
                    }
                    elapsed += timeStep;
                }
            }
            if (sprites[i].kind == 2) {
                int previousFrame = sprites[i].frame;
                sprites[i].frame += sprites[i].frameSpeed * interval >> 5;
                if (frameOffsets[sprites[i].state << 2] == 0) {
                    if (sprites[i].frame >= frameOffsets[(sprites[i].state << 2) + 3] << 8) {
                        if (sprites[i].posY <= 0) {
                            setSpriteState(i, 0);
                        }
                        else {
                            sprites[i].frame = previousFrame;
                        }
                    }
                }
                else {
                    sprites[i].frame = sprites[i].frame % (frameOffsets[(sprites[i].state << 2) + 3] << 8);
                }
            }
            else if (sprites[i].kind == 1) {
                int spinStep = sprites[0].spin * interval >> 8;
                sprites[0].rotation += spinStep * 768 >> 8;
                // Spin wears off while the ball rolls on the ground.
                if (sprites[0].posY <= 0 && sprites[0].spin != 0) {
                    int spinLoss = interval * 512 >> 8;
                    if (sprites[0].spin > 0) {
                        sprites[0].spin -= spinLoss;
                        if (sprites[0].spin < 0) {
                            sprites[0].spin = 0;
                        }
                    }
                    else {
                        sprites[0].spin += spinLoss;
                        if (sprites[0].spin > 0) {
                            sprites[0].spin = 0;
                        }
                    }
                }
            }
            // Ten trails of six values per sprite.
            int base = i * 10 * 6;
            for (int slot = 0; slot < 60; slot += 6) {
                if (trails[base + slot] >= 0) {
                    trails[base + slot] -= interval;
                    trails[base + slot + 2] += interval * 512 >> 8;
                }
            }
        }
    }

    private static int[] intBuffer;
    private static int pngReadPos;
    private static int pngChunkLength;
    private static int pngCrc;
    private static boolean pngHasTransparency;
    private static int imageIndex;
    private static int stateCounter;
    private static int selectedIndex = -1;
    private static boolean showIndicator;
    private static int[] resourceTable;
    private static Graphics bufferGraphics;
    private static int nextState;
    private static int keyCode;
    private static int lineCount;
    private static int sceneScale;
    private static int sceneId;
    private static MeshAppearance[] sceneModels;
    private static World sceneWorld;
    private static Camera sceneCamera;
    private static Transform cameraTransform;
    private static Group[] sceneGroups;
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
    private static Vector3 cameraOffset;
    private static Transform tempTransform;
    private static Transform modelTransform;
    private static int[] cameraPathData;
    private static float cameraDistance;
    private static float cameraHeight;
    private static float cameraAngle;
    private static int sceneModelCount;
    private static int markerModelIndex;
    private static int sceneLoadedMarker;
    private static byte[] levelResourceIds;
    private static int levelNumber;
    private static boolean phaseDone;
    private static boolean roundActive;
    private static int[] arcPoints;
    private static int[] arcTimes;
    private static int competitorCount;
    private static int[] order;
    private static int[] screenPositions;
    private static int[] competitorStats;
    private static int progress;
    private static int baseSpeed;
    private static int[] trails;
    private static Sprite[] competitors = new Sprite[5];
    private static boolean practiceMode;
    private static int hudState;
    private static int messageScroll;
    private static int lastScoreTime;
    private static int nextBlinkTime;
    private static int talkFrame;
    private static int blinkEndTime;
    private static int messageStartTime;
    private static int roundStartTime;
    private static int lastEvent;
    private static int points;
    private static int diveSaveCount;
    private static int awardIndex;

    private static void updateScreenPositions() {
        for (int i = 0; i < actorCount; i++) {
            projectPoint(sprites[i].posX, sprites[i].posY, sprites[i].posZ, screenPositions, i << 1);
            sprites[i].screenX = screenPositions[i << 1];
            sprites[i].screenY = screenPositions[(i << 1) + 1] + 5;
        }
    }

    private static boolean canAct(int index, int chance) {
        int period = aiProfileTable[sprites[index].profile * 11 + 1];
        if (servePhase != 0) {
            period = aiProfileTable[sprites[index].profile * 11 + 5] & 0xFFFF;
        }
        return canActWithPeriod(index, chance, period);
    }

    private static boolean canActWithPeriod(int index, int chance, int period) {
        int sinceReady = gameClock - arcTimings[sprites[0].pathIndex << 1] - 600;
        if (sinceReady < 0) {
            return false;
        }
        if (servePhase != 0 && sinceReady < aiProfileTable[sprites[index].profile * 11 + 9]) {
            return false;
        }
        boolean lucky = false;
        if (nextRandomNonNegative() % period < chance) {
            lucky = true;
        }
        boolean result = lucky;
        if (sinceReady > period) {
            result = true;
        }
        return result;
    }

    private static int shotFlightTime(int index) {
        int apexOffset;
        if ((apexOffset = (arcTimings[(sprites[index].pathIndex << 1) + 1] - arcTimings[sprites[index].pathIndex << 1] >> 1)
                - (gameClock - arcTimings[sprites[index].pathIndex << 1])) < 0) {
            apexOffset = -apexOffset;
        }
        int duration;
        if ((duration = 600 + (apexOffset << 1)) < 600) {
            duration = 600;
        }
        return duration;
    }

    private static void playerAction() {
        if (servePhase == 2 && serveHeld) {
            servePhase = 0;
            serveHeld = false;
            return;
        }
        if (servePhase == 0 || sprites[0].posX < 0) {
            if (arcControls[sprites[0].pathIndex * 3 * 3 + 6 + 2] > 0) {
                requestState(1, 3);
                return;
            }
            requestState(2, 3);
        }
    }

    // Each arc slot holds 9 ints: start x/y/z, control x/y and end x/y/z; arcTimings holds start and end time.
    private static void startArc(int index, int peakY, int endX, int endZ, int duration) {
        if (sprites[index].kind == 1) {
            sprites[0].pathIndex = 5 - (sprites[0].pathIndex - 4);
            if (sprites[0].pathIndex == sprites[0].spikePath) {
                sprites[0].spikePath = -1;
            }
        }
        arcControls[sprites[index].pathIndex * 3 * 3] = sprites[index].posX;
        arcControls[sprites[index].pathIndex * 3 * 3 + 1] = sprites[index].posY;
        arcControls[sprites[index].pathIndex * 3 * 3 + 2] = sprites[index].posZ;
        arcControls[sprites[index].pathIndex * 3 * 3 + 6] = endX;
        arcControls[sprites[index].pathIndex * 3 * 3 + 6 + 1] = 0;
        arcControls[sprites[index].pathIndex * 3 * 3 + 6 + 2] = endZ;
        arcControls[sprites[index].pathIndex * 3 * 3 + 3] = sprites[index].posX + (endX - sprites[index].posX >> 1);
        arcControls[sprites[index].pathIndex * 3 * 3 + 3 + 1] = peakY;
        arcTimings[sprites[index].pathIndex << 1] = gameClock;
        arcTimings[(sprites[index].pathIndex << 1) + 1] = arcTimings[sprites[index].pathIndex << 1] + duration;
    }

    private static int[] arcPosition(int index, int time) {
        return arcPosition(index, time, sprites[index].pathIndex, false);
    }

    // Quadratic Bezier in x/y and linear in z, using 8-bit fixed point for the curve parameter.
    private static int[] arcPosition(int index, int time, int slot, boolean noFinal) {
        int duration = arcTimings[(slot << 1) + 1] - arcTimings[slot << 1];
        int elapsed;
        if ((elapsed = time - arcTimings[slot << 1]) <= 0) {
            return null;
        }
        int startX = arcControls[slot * 3 * 3];
        int startY = arcControls[slot * 3 * 3 + 1];
        int startZ = arcControls[slot * 3 * 3 + 2];
        int controlX = arcControls[slot * 3 * 3 + 3];
        int controlY = arcControls[slot * 3 * 3 + 3 + 1];
        int endX = arcControls[slot * 3 * 3 + 6];
        int endY = arcControls[slot * 3 * 3 + 6 + 1];
        int endZ = arcControls[slot * 3 * 3 + 6 + 2];
        if (elapsed > duration) {
            if (noFinal) {
                return null;
            }
            if (sprites[index].targetX != endX && sprites[index].targetY != endY && sprites[index].targetZ != endZ) {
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

    private static void addTrail(int index, int lifetime, int offsetX, int offsetY, int unused) {
        if (++sprites[index].trailIndex >= 10) {
            sprites[index].trailIndex = 0;
        }
        int base = index * 10 * 6 + sprites[index].trailIndex * 6;
        trails[base] = lifetime;
        trails[base + 1] = sprites[index].posX + offsetX;
        trails[base + 2] = sprites[index].posY + offsetY;
        trails[base + 3] = sprites[index].posZ;
    }

    private static void unloadVenue() {
        unloadFrames(venueImageGroups[matchVenue]);
        unloadFrames(9);
        unloadFrames(10);
        unloadFrames(11);
        clearStrings(3);
        screenPositions = null;
        order = null;
        trails = null;
        if (sceneLoadedMarker != 0) {
            for (int i = 0; i < sceneModelCount; i++) {
                sceneModels[i] = null;
            }
            sceneModelCount = 0;
            if (sceneId == 2) {
                releaseModels(3);
            }
            if (sceneId == 4) {
                releaseModels(4);
            }
            if (sceneId == 5) {
                releaseModels(5);
            }
            if (sceneId == 6) {
                releaseModels(6);
            }
            initTextureCache();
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
            cameraPathData = null;
            sceneModelScale = null;
            cameraOffset = null;
            cameraEyeGoal = null;
            cameraLookAtGoal = null;
            cameraUpGoal = null;
            cameraLookAt = null;
            cameraEye = null;
            upVector = null;
            sceneLoadedMarker = 0;
        }
    }

    private static void loadVenue() {
        matchVenue = selectedVenue % venueCount;
        opponentPair = -3 + (matchVenue << 2) + ladderRound; // the round's opponent pair, as the ladder shows it
        saveData[21] = (byte) (matchVenue % 7);
        saveOptions();
        clearStrings(4);
        unloadFrames(12);
        loadFrames(venueImageGroups[matchVenue]);
        loadFrames(9);
        loadFrames(10);
        loadFrames(11);
        loadStrings(3);
        progress = 0;
        speed = 0;
        order = new int[5];
        screenPositions = new int[10];
        for (int i = 0; i < actorCount; i++) {
            order[i] = i;
        }
        trails = new int[actorCount * 10 * 6];
        setupSprites();
        hitsEnabled = true;
        diveSaveCount = 0;
        spikeKillCount = 0;
        aceCount = 0;
        bonusTime = -100000;
        lastEventTime = -100000;
        int venue = matchVenue;
        sceneLoadedMarker = 1111638595;
        initTextureCache();
        resetCamera();
        cameraBaseY = 80.0F;
        cameraBaseZ = 175.0F;
        camZ = 0.0F;
        swapWorld(sceneWorld = new World());
        clearBackground = true;
        clearColor = 16711680;
        swapCamera(sceneCamera = createCamera());
        swapTransform(cameraTransform = new Transform());
        new Transform();
        (sceneModelScale = new Vector3()).x = 0.0F;
        sceneModelScale.y = 0.0F;
        sceneModelScale.z = 0.0F;
        setVector(sceneModelScale, 0.2F, 0.2F, 0.2F);
        (cameraEyeGoal = new Vector3()).x = 0.0F;
        cameraEyeGoal.y = 0.0F;
        cameraEyeGoal.z = 0.0F;
        (cameraLookAtGoal = new Vector3()).x = 0.0F;
        cameraLookAtGoal.y = 0.0F;
        cameraLookAtGoal.z = 0.0F;
        (cameraUpGoal = new Vector3()).x = 0.0F;
        cameraUpGoal.y = 0.0F;
        cameraUpGoal.z = 0.0F;
        (cameraOffset = new Vector3()).x = 0.0F;
        cameraOffset.y = 0.0F;
        cameraOffset.z = 0.0F;
        (cameraLookAt = new Vector3()).x = 0.0F;
        cameraLookAt.y = 0.0F;
        cameraLookAt.z = 0.0F;
        (cameraEye = new Vector3()).x = 0.0F;
        cameraEye.y = 0.0F;
        cameraEye.z = 0.0F;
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
        sceneModels = new MeshAppearance[100];
        sceneId = venue;
        layerIndex = venue;
        clearBackground = false;
        clearColor = -1;
        hasRoad = false;
        sceneModelCount = 0;
        sceneScale = 65536;
        loading: {
            int[] commands;
            try {
                if (venue == 2) {
                    prepareModels(3);
                }
                if (venue == 4) {
                    prepareModels(4);
                }
                if (venue == 5) {
                    prepareModels(5);
                }
                if (venue == 6) {
                    prepareModels(6);
                }
                commands = readIntChunk(chunkSizes[27 + (venue + 25) * 3], chunkSizes[27 + ((venue + 25) * 3 + 1)],
                        chunkSizes[27 + ((venue + 25) * 3 + 2)], null);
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
                    clearBackground = commands[arg] != 0;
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
                    readVector(sceneModelScale, commands, arg);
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
                    MeshAppearance model;
                    setNodeVisible(model = cloneModel(modelId), true);
                    PolygonMode polygonMode = model.appearance.getPolygonMode();
                    polygonMode.setWinding(PolygonMode.WINDING_CW);
                    group.addChild(model.mesh);
                    sceneModels[modelCount] = model;
                }
                if (command == 32) {
                    bindTexture(sceneModels[modelCount], commands[arg++]);
                }
                if (command == 33) {
                    sceneModels[modelCount].appearance.setLayer(commands[arg++]);
                }
                if (command == 34) {
                    setNodeColor(sceneModels[modelCount], commands[arg++]);
                }
                if (command == 35) {
                    boolean depthTest = commands[arg++] != 0;
                    boolean depthWrite = commands[arg++] != 0;
                    sceneModels[modelCount].appearance.getCompositingMode().setDepthTestEnable(depthTest);
                    sceneModels[modelCount].appearance.getCompositingMode().setDepthWriteEnable(depthWrite);
                }
                if (command == 36) {
                    arg++;
                    disableCulling(sceneModels[modelCount]);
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
                    loadTransform(sceneModels[modelCount]);
                    translateTransform(translation.x, translation.y, translation.z);
                    rotateTransform(rotation.x, 1.0F, 0.0F, 0.0F);
                    rotateTransform(rotation.y, 0.0F, 1.0F, 0.0F);
                    rotateTransform(rotation.z, 0.0F, 0.0F, 1.0F);
                    scaleTransform(scaleFactor.x, scaleFactor.y, scaleFactor.z);
                    applyTransform(sceneModels[modelCount]);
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
            scaleModel(sceneModels[i], sceneModelScale.x, sceneModelScale.y, sceneModelScale.z);
        }
        cameraPathData = readIntChunk(0, 3119, 216, cameraPathData);
        sceneTime = 0.0F;
        screenState = 11;
        baseSpeed = speed = 1 + (matchVenue - 1 << 2) + ladderRound;
        setupSprites();
        playerPoints = 0;
        opponentPoints = 0;
        tallyPointsAdded = 0;
        showMenuLogo = false;
        String intro = strings[83];
        String firstName = strings[43];
        String secondName = strings[43];
        if (selectedVenue % venueCount != 0) {
            firstName = strings[43 + sprites[4].variant];
            secondName = strings[43 + sprites[3].variant];
        }
        String[] names = {firstName, secondName};
        layoutText(0, new StringBuffer().append(formatString(intro, names)).toString(), 89, 127, true);
        resetKeys();
        playSound(5, 1);
        lastHintTime = currentTime + 3000 + 2000;
        talkFrameTime = currentTime + 3000 + 2000;
        roundStartTime = currentTime;
        lastTipTime = currentTime + 1000;
        messagePage = 0;
        if (matchVenue == 0) {
            layoutText(0, strings[118], 89, 127, true);
        }
        if (creditsMode) {
            for (int i = 0; i < actorCount; i++) {
                sprites[i].active = false;
                sprites[i].posX = 0;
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
                    drawPartClipped(74, x + offset, y, anchor, 8, 11, glyph << 3, 0);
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
                    drawPartClipped(74, x + offset, y, anchor, 8, 11, glyph << 3, 0);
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
            drawPart(12, 0, 160, 36, 0);
        }
    }

    private static void awardBonus(int bonus) {
        if (bonus == 500) {
            diveSaveCount++;
        }
        bonusPoints = bonus;
        bonusTime = currentTime;
    }

    private static void drawMessageBox(int slide) {
        if (screenState == 11 && currentTime - lastTipTime < 5000) {
            return;
        }
        int height = 8 + smallFont.getHeight() * tx_lines;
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
            currentGraphics.setColor(16777215);
            currentGraphics.fillRect(18, top, 69, height);
            currentGraphics.fillRect(4, top + 14, 97, height - 28);
            drawPart(77, 4, top, 20, 0);
            drawPart(77, 101, top, 24, 1);
            drawPart(77, 4, top + height, 36, 3);
            drawPart(77, 101, top + height, 40, 2);
            currentGraphics.setColor(1415166);
            currentGraphics.drawLine(18, top + 1, 87, top + 1);
            currentGraphics.drawLine(5, top + 14, 5, top + height - 14);
            currentGraphics.drawLine(18, top + height - 2, 87, top + height - 2);
            currentGraphics.drawLine(99, top + 14, 99, top + height - 14);
            if (height == maxHeight) {
                currentGraphics.setColor(0);
                drawTextLines(0, 8, top + 4, messagePage * tx_maxlines);
            }
        }
        int iconOffset;
        if ((iconOffset = slide * 36 / 500) < 0) {
            iconOffset = 0;
        }
        drawPart(70, iconOffset + 128, 160, 40, 0);
        if (currentTime - talkFrameTime > 0) {
            if (currentTime < lastHintTime + 600 * tx_lines) {
                talkFrameTime += 64 + (nextRandomNonNegative() & 0x7f);
                talkFrame = nextRandomNonNegative() & 3;
            } else {
                talkFrame = 3;
            }
        }
        if (talkFrame != 3) {
            drawPart(71 + talkFrame, iconOffset + 128, 160, 40, 0);
        }
        drawIndicator();
    }

   private static int[] rgbBuffer;
   private static int bufferWidth;
   private static int readPos;
   private static int readEnd;
   private static int chunkType;
   private static int textStyle;
   private static int pressedKey = -1;
   private static int releasedKey = -1;
   private static boolean showHints;
   private static int loopCounter;
   private static int sleepMillis;
   private static int frameDuration;
   private static int[] keyQueue;
   private static byte loadingStep;
   private static int stage;
   private static int round;
   private static int menuOffset;
   private static int soundLevel;
   private static int vibrationLevel;
   private static short[] quarterSine;
   private static int[] rainDrops;
   private static int strikeStartTime;
   private static int lastStrikeTime;
   private static int strikeX;
   private static int strikeY;
   private static int depthFactor;
   private static int strikeZ;
   private static int fillColor;
   private static float cameraDepth;
   private static int scoreShown;
   private static int weatherPhase;
   private static int tutorialStep;
   private static boolean fadingIn;
   private static int fadeStartTime;
   private static boolean timerActive;
   private static int[] routeData;
   private static int[] routeTimes;
   private static int[] drawOrder;
   private static int receiverIndex;
   private static int scoreHome;
   private static int scoreAway;
   private static int weatherType;
   private static int gameMode;
   private static int timerStart;
   private static int timerLength;
   private static int[] spriteOffsets;
   private static byte[] frameSides;
   private static byte[] animationStarts;
   private static byte[] animationFrames;
   private static int hintMask;
   private static int stateTime;
   private static int endTime;
   private static int transitionTime;
   private static int bonusPoints;
   private static int bonusTime;
   private static int[] trailPoint;
   private static int[] hintPoints;
   private static int speedChangeTime;
   private static Vector3[] splinePoints;
   private static int[] screenPoint;

   private static void drawGame() {
      if (screenState < 10) {
         drawVenueScreen(-1);
         return;
      }
      if (screenState == 11 && currentTime - roundStartTime < 1000) {
         // growing tiles while the match screen opens
         for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 16; col++) {
               int centerX = (col << 4) + 8;
               int centerY = row * 20 + 10;
               int width = 16 * (currentTime - roundStartTime) / 1000 * 300 >> 8;
               int height = 20 * (currentTime - roundStartTime) / 1000 * 300 >> 8;
               currentGraphics.setColor(fillColor);
               currentGraphics.fillRect(centerX - (width >> 1), centerY - (height >> 1), width, height);
            }
         }
         return;
      }
      depthFactor = shortTable[0 + 64 & 0xff];
      if (!creditsMode) {
         drawScenery();
      }
      if (!creditsMode) {
         renderSceneBackLayer();
      }
      if (creditsMode) {
         int time = currentTime;
         if (screenState == 11) {
            screenState = 10;
         }
         int creditsScrollX = (time + 3000 >> 5) % (128 + getTextWidth(0, strings[134]));
         int segment;
         int caption = (segment = time / 2500) / 2;
         setVector(splinePoints[0], 0.0F, 2000.0F, 400.0F);
         setVector(splinePoints[1], 0.0F, 600.0F, 200.0F);
         setVector(splinePoints[2], 0.0F, 100.0F, 100.0F);
         setVector(splinePoints[3], 0.0F, 0.0F, 0.0F);
         for (int point = 0; point < 23; point++) {
            float offsetX = 90.0F;
            if ((point & 1) == 1) {
               offsetX *= -1.0F;
            }
            setVector(splinePoints[(point << 1) + 4], offsetX, -20.0F, 0.0F);
            setVector(splinePoints[(point << 1) + 4 + 1], 0.0F, 40.0F, 0.0F);
         }
         float segmentProgress = (float) time / 2500 - segment;
         cameraEye.x = 0.0F;
         cameraEye.y = cameraBaseY;
         cameraEye.z = cameraBaseZ;
         if (segment >= 0 && segment + 3 < 49) {
            catmullRom(cameraLookAt, splinePoints[segment], splinePoints[segment + 1], splinePoints[segment + 2], splinePoints[segment + 3], segmentProgress);
         } else {
            caption = 24;
         }
         cameraEye.z = cameraBaseZ + cameraLookAt.z;
         cameraLookAt.z = 0.0F;
         cameraEye.x = cameraLookAt.x * 0.6F;
         upVector.x = 0.0F;
         upVector.y = 1.0F;
         upVector.z = 0.0F;
         if (creditsMode) {
            drawScenery();
         }
         if (creditsMode) {
            renderSceneBackLayer();
         }
         renderSceneMiddleLayer();
         int sceneryOffset = (int) (cameraLookAt.x * -0.6F * 256.0F);
         if (--caption >= 0 && caption < 23) {
            setClipRect(0, 0, 128, 160);
            int player = 3;
            int playerX = -23040;
            if ((caption & 1) == 1) {
               player = 1;
               playerX = 23040;
               sprites[1].variant = caption % 10;
            }
            placeSprite(player, playerX, 0, 0);
            sprites[player].active = true;
            setSpriteState(player, 0);
            updateScreenPositions();
            int playerScreenX = sprites[player].screenX;
            int playerScreenY = sprites[player].screenY;
            setClipRect(0, 0, 128, 160);
            boolean shaking = false;
            if ((segment & 1) == 1 && segmentProgress < 0.5F || (segment & 1) == 0 && segmentProgress > 0.5F) {
               shaking = true;
            }
            if (shaking) {
               sprites[player].screenX += nextRandomNonNegative() % 4 - 2;
               sprites[player].screenY += nextRandomNonNegative() % 4 - 2;
            }
            setClipRect(0, 0, 128, 160);
            drawTarget(player, sceneryOffset, shaking);
            drawSprite(player);
            if (shaking) {
               vibrate(100);
               for (int dust = 0; dust < 16; dust++) {
                  drawPart(nextRandomNonNegative() % 3 + 67, playerScreenX - 16 + (dust << 1), playerScreenY + 3 + nextRandomNonNegative() % 8, 3, 0);
               }
            }
            currentGraphics.setColor(16777215);
            textStyle = 0;
            drawText(512, strings[caption + 135], 64, 1 + smallFont.getHeight(), 17);
         } else {
            drawTarget(0, sceneryOffset, false);
         }
         renderSceneFrontLayer();
         currentGraphics.setColor(16777215);
         textStyle = 0;
         drawText(512, strings[134], 128 - creditsScrollX, 1, 20);
         if (time >= 0) {
            drawSoftKeys();
         }
         return;
      }
      updateScreenPositions();
      // insertion sort of the draw order by depth
      for (int index = 1; index < actorCount; index++) {
         int current = order[index];
         int slot = index;
         while (sprites[order[slot - 1]].posZ > sprites[current].posZ) {
            order[slot] = order[slot - 1];
            if (--slot <= 0) {
               break;
            }
         }
         order[slot] = current;
      }
      if (screenState != 11 && sprites[0].active) {
         projectPoint(sprites[0].posX, 0, sprites[0].posZ, projected, 0);
         drawPart(6, projected[0], projected[1] + 2, 3, 0);
      }
      projectPoint(0, 0, -25600, projected, 0);
      int farX = projected[0];
      int farY = projected[1];
      drawPart(76, farX, farY, 33, 0);
      projectPoint(0, 0, -25600, projected, 0);
      drawPart(75, projected[0], farY - 9, 17, 0);
      int weather;
      if ((weather = matchVenue) > 0) {
         weather = matchVenue - 1;
      }
      if (weather == 5) {
         strikeX = sinTable[(cloudClock >> 5) % 360] * 120 >> 9;
         strikeY = 23040;
         strikeZ = 0;
         int strikeElapsed = 0;
         int striking = 0;
         if (sprites[0].totalHits > 1 && sprites[0].hitType == 1) {
            if (gameClock - lightningStartTime > 3500 && gameClock - lastLightningTime > 20000) {
               int range = vectorLength(strikeX - sprites[0].posX, strikeY - sprites[0].posY, 0 - sprites[0].posZ);
               int sinceStart = gameClock - arcTimings[sprites[0].pathIndex << 1];
               int sinceEnd = gameClock - arcTimings[(sprites[0].pathIndex << 1) + 1];
               if (range < 12800 && sinceStart - sinceEnd > 700) {
                  lightningStartTime = gameClock;
                  lastLightningTime = gameClock;
               }
            } else if (gameClock - lightningStartTime < 3500) {
               strikeElapsed = gameClock - lightningStartTime;
               if (strikeElapsed > 200 && strikeElapsed < 1500) {
                  striking = 1;
                  strikeElapsed -= 200;
                  // the bolt is pulled towards the ball and back again
                  int pullX = (sprites[0].posX - strikeX) * (strikeElapsed >> 1) / 650 >> 1;
                  int pullY = (sprites[0].posY - strikeY) * (strikeElapsed >> 1) / 650 >> 1;
                  if (strikeElapsed > 650) {
                     pullX = (sprites[0].posX - strikeX) * (850 - strikeElapsed >> 1) / 650 >> 1;
                     pullY = (sprites[0].posY - strikeY) * (850 - strikeElapsed >> 1) / 650 >> 1;
                  }
                  strikeX += pullX;
                  strikeY += pullY;
                  int landingX;
                  int hitterX;
                  if (((landingX = arcControls[sprites[0].pathIndex * 3 * 3 + 6]) < 0 ? -1 : 1) != ((hitterX = sprites[lastHitterIndex].posX) < 0 ? -1 : 1)) {
                     int targetX = -arcControls[sprites[0].pathIndex * 3 * 3 + 6];
                     int segmentStart = arcTimings[sprites[0].pathIndex << 1];
                     int segmentEnd;
                     int halfDuration = (segmentEnd = arcTimings[(sprites[0].pathIndex << 1) + 1]) - segmentStart >> 1;
                     int[] position;
                     if ((position = arcPosition(0, gameClock + halfDuration)) != null) {
                        startArc(0, 35840, targetX, -arcControls[sprites[0].pathIndex * 3 * 3 + 6 + 2], 1100);
                        sprites[0].spikePath = -1;
                        sprites[0].trajectoryPhase = 0;
                     }
                  }
               }
            }
         }
         projectPoint(strikeX, strikeY, 0, projected, 0);
         int boltX = projected[0];
         int boltY = projected[1];
         if (striking != 0) {
            int stepX = ((sprites[0].screenX << 8) - (boltX << 8)) / 12;
            int stepY = ((sprites[0].screenY << 8) - (boltY << 8)) / 12;
            for (int bolt = 0; bolt < 8; bolt++) {
               if (bolt < 4) {
                  currentGraphics.setColor(10526880 + (nextRandomNonNegative() & 0x3f3f3f));
               } else {
                  currentGraphics.setColor(16777215);
               }
               int pointX = boltX << 8;
               int pointY = boltY << 8;
               for (int step = 0; step < 12; step++) {
                  int nextX = pointX + stepX + (nextRandomNonNegative() % 8 * 256 - 1024);
                  int nextY = pointY + stepY + (nextRandomNonNegative() % 8 * 256 - 1024);
                  currentGraphics.drawLine(pointX >> 8, pointY >> 8, nextX >> 8, nextY >> 8);
                  pointX = nextX;
                  pointY = nextY;
               }
            }
            int phase;
            int ringSize = (phase = strikeElapsed % 650) * 50 / 650;
            currentGraphics.setColor(16777215);
            currentGraphics.drawArc(sprites[0].screenX - (ringSize >> 1), sprites[0].screenY - 7 - (ringSize >> 1), ringSize, ringSize, 0, 360);
         }
         drawPart(35, boltX, boltY, 3, 0);
      }
      for (int index = 0; index < actorCount; index++) {
         Sprite sprite;
         if (!isFarSide(-(sprite = sprites[order[index]]).posX)) {
            drawSprite(order[index]);
         }
      }
      renderSceneMiddleLayer();
      for (int index = 0; index < actorCount; index++) {
         Sprite sprite;
         if (isFarSide(-(sprite = sprites[order[index]]).posX)) {
            drawSprite(order[index]);
         }
      }
      if (tutorialStage != -1 && blinkOn && tutorialStage < 4) {
         projectPoint(-15360, 0, 6400, hintPoints, 0);
         projectPoint(-5120, 0, 6400, hintPoints, 2);
         projectPoint(-15360, 0, -6400, hintPoints, 4);
         projectPoint(-5120, 0, -6400, hintPoints, 6);
         if ((allowedDirs & 1) != 0) {
            drawLabel(strings[114], hintPoints[0], hintPoints[1]);
         }
         if ((allowedDirs & 2) != 0) {
            drawLabel(strings[115], hintPoints[2], hintPoints[3]);
         }
         if ((allowedDirs & 4) != 0) {
            drawLabel(strings[116], hintPoints[4], hintPoints[5]);
         }
         if ((allowedDirs & 8) != 0) {
            drawLabel(strings[117], hintPoints[6], hintPoints[7]);
         }
      }
      int weatherIndex;
      if ((weatherIndex = matchVenue) > 0) {
         weatherIndex = matchVenue - 1;
      }
      if (weatherIndex == 2 || weatherIndex == 5 && (weatherPhase == 1 || weatherPhase == 2)) {
         // rain: each drop holds x, y (8.8 fixed point) and its layer
         for (int drop = 0; drop < 100; drop++) {
            int shade;
            if ((shade = 128 + (rainDropData[drop * 3 + 2] << 4)) > 255) {
               shade = 255;
            }
            currentGraphics.setColor(shade << 16 | shade << 8 | shade);
            rainDropData[drop * 3] -= clockDelta << 2;
            rainDropData[drop * 3 + 1] += clockDelta * (4 + rainDropData[drop * 3 + 2]) << 2;
            if (rainDropData[drop * 3] < 0) {
               rainDropData[drop * 3] += 65536;
            }
            if (rainDropData[drop * 3 + 1] > 160 - (8 - rainDropData[drop * 3 + 2] << 4) << 8) {
               rainDropData[drop * 3 + 1] -= 40960;
            }
            int layer = rainDropData[drop * 3 + 2];
            int scale;
            if ((scale = (depthFactor * rainLayerDepths[layer] >> 16) + 230) == 0) {
               scale = 1;
            }
            int dropX = 64 + -(int) (cameraEye.x * 2.0F) / scale - 128 + (rainDropData[drop * 3] >> 8);
            int dropY = 0 + rainDropData[drop * 3 + 1] >> 8;
            int length = 2 + (rainDropData[drop * 3 + 2] << 1);
            currentGraphics.drawLine(dropX, dropY, dropX - length / 10, dropY + length * 5 / 10);
         }
      }
      renderSceneFrontLayer();
      int elapsed;
      if (servePhase == 2 && serveHeld && (elapsed = gameClock - holdStartTime) > 0 && elapsed < holdDuration) {
         currentGraphics.setColor(0);
         currentGraphics.fillRect(10, 10, 108, 10);
         int used = elapsed * 108 / holdDuration;
         currentGraphics.setColor(-65536);
         currentGraphics.fillRect(10, 10, 108 - used, 10);
         currentGraphics.setColor(-1);
         currentGraphics.drawRect(10, 10, 108, 10);
      }
      if (currentTime - bonusTime < 3000) {
         drawNumber(new StringBuffer("+").append(bonusPoints).toString(), 126, 2, 24);
      }
      if ((currentTime - lastHintTime < 0 || currentTime - lastHintTime > 3000 || blinkOn) && scoreShown != 0) {
         drawNumber(new StringBuffer().append(playerPoints).append(" - ").append(opponentPoints).toString(), 126, 158, 40);
      }
      if (screenState == 11) {
         drawMessageBox(500 - (currentTime - lastTipTime - 3000 - 2000));
         drawSoftKeys();
      } else if (screenState == 12) {
         drawMessageBox(500 - (currentTime - lastHintTime));
      } else if (tutorialBoxShown) {
         drawMessageBox(500 - (currentTime - tutorialBoxTime));
      }
      if (currentTime - speedChangeTime < 5000) {
         int percent = 100 * clockSpeed / 256;
         currentGraphics.setColor(16777215);
         drawText(16, new StringBuffer().append(percent).append('%').toString(), 1, 159, 36);
      }
   }

   private static void drawLabel(String text, int x, int y) {
      int textWidth = getTextWidth(0, text);
      int halfHeight = getFontHeight(0) - (getFontHeight(0) >> 1);
      currentGraphics.setColor(15345664);
      currentGraphics.fillRect(x - textWidth, y - halfHeight, textWidth << 1, halfHeight << 1);
      currentGraphics.setColor(16777215);
      currentGraphics.drawRect(x - textWidth, y - halfHeight, textWidth << 1, halfHeight << 1);
      drawText(0, text, x, y + (getFontHeight(0) >> 1), 33);
   }

   private static void drawSprite(int index) {
      if (!sprites[index].active) {
         return;
      }
      if (sprites[index].kind == 2) {
         int frame = frameAtlas[frameOffsets[(sprites[index].state << 2) + 2] + (sprites[index].frame >> 8)] - 1;
         byte headFirst = headBehind[frame];
         projectPoint(sprites[index].posX, 0, sprites[index].posZ, projected, 0);
         drawPart(66, projected[0], projected[1], 17, 0);
         int posX;
         if (((posX = sprites[index].posX) < 0 ? -1 : 1) < 0) {
            for (int pass = 0; pass < 2; pass++) {
               drawPart(frame + 36, sprites[index].screenX, sprites[index].screenY + 7, 33, 0);
            }
         } else {
            for (int pass = 0; pass < 2; pass++) {
               if (pass - headFirst == 0) {
                  drawPart(frame + 53, sprites[index].screenX, sprites[index].screenY + 7, 33, 0);
               }
               if (pass - headFirst != 0) {
                  drawPart(15 + sprites[index].variant, sprites[index].screenX - (getImageWidth(frame + 53) >> 1) + headOffsets[frame << 1],
                        sprites[index].screenY + 7 - getImageHeight(frame + 53) + headOffsets[(frame << 1) + 1], 20, 0);
               }
            }
         }
      } else if (sprites[index].kind == 1) {
         if (sprites[0].spikePath != -1) {
            // trail of earlier ball positions
            for (int trail = 0; trail < 12; trail++) {
               int delay = trail * 500 / 12;
               int[] position;
               if ((position = arcPosition(index, gameClock - delay, sprites[index].spikePath, true)) != null) {
                  projectPoint(position[0], position[1], position[2], trailPoint, 0);
                  drawPart(trail * 5 / 12 + 7, trailPoint[0], trailPoint[1] - 7, 3, 0);
               }
            }
         }
         drawPart(absoluteValue((sprites[index].rotation >> 8) % 6), sprites[index].screenX, sprites[index].screenY, 33, 0);
      }
      for (int slot = 0; slot < 60; slot += 6) {
         int base = index * 10 * 6 + slot;
         if (trails[base] >= 0) {
            projectPoint(trails[base + 1], trails[base + 2], trails[base + 3], trails, base + 4);
            drawPart(2 - (trails[base] << 1) / 650 + 67, trails[base + 4], trails[base + 5], 3, 0);
         }
      }
   }

   public GameScreen() {
      super(false);
   }

   public GameScreen(GameMidlet owner) {
      super(false);
      midlet = owner;
      instance = this;
      setFullScreenMode(true);
      gameThread = new Thread(this);
   }

    // the key-sequence counters and the points of the last result screen
    private static int scoreCheatStep;
    private static int speedCheatStep;
    private static int cheatIndex;
    private static int roundPoints;

    // the pause action: leaves the match loop and opens the in-match menu; the menu is made first, so that a
    // hideNotify (another thread) does not let the loop see the old menu's exiting and go back to the match
    private static void pauseMatch() {
        stopSounds();
        enterMenu();
        matchPlaying = false;
        needsRedraw = false;
        resetKeys();
    }

    // places the players for the first serve of a match
    private static void startRound() {
        scoreShown = matchVenue; // no score in the tutorial
        serveHeld = false;
        hitsEnabled = true;
        positionServer();
        serveDone = false;
        lightningStartTime = -10000;
        lastLightningTime = -10000;
    }

    // the serving player lets go of the ball that was held for the serve
    private static void releaseBall() {
        servePhase = 0;
        serveHeld = false;
    }

    private static void finishSceneLoad() {
        System.gc();
    }

    // the match camera starts again at the beginning of its path
    private static void resetCamera() {
        sceneTime = 0.0f;
    }

    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static boolean isFarSide(int x) {
        return x > 0;
    }

    private static void drawSoftKeys() {
        drawSoftKeys(55, -1);
    }
}
