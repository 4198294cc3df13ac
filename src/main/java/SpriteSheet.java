/*
 * Decodes packed sprite sheets and tilesets into MIDP images and draws their frames. A pack is
 * read once into static memory. The constructor and loadImage each copy out one entry and parse it
 * with the shared static cursor, so parsing isn't re-entrant and the pack must be open while they
 * run. A sheet keeps its copied bytes and per-frame offsets, and turns a frame into an image only
 * on its first draw, one image per palette. Every draw clips to the static viewport, which all
 * sheets share.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite sheets and tilesets read from the packs res1.bin, res2.bin and res3.bin (the pack format
 * of GameCanvas.openResource). A pack is held whole while open, so its entries can be asked for in
 * any order.
 *
 * Sheet entry: a part count; per part a 16-bit frame count, then per frame its width, height and
 * signed anchor offsets x and y (one byte each) and run-length pixels (count, colour pairs until
 * width*height, colour 0 transparent); then a palette count, a colour count and the palettes as
 * RGB bytes (colour 0 has none); then an animation count and per animation a length byte and its
 * frame numbers. Tileset entry: 16-bit width and height, the palettes as above, then run-length
 * pixels.
 */
public final class SpriteSheet {
    /**
     * Whole pack contents after the header; entry i spans packEnds[i-1] (or 0) up to packEnds[i],
     * so with ends {100, 250} entry 1 is bytes 100 to 249.
     */
    private static byte[] pack;
    private static int[] packEnds;
    private static int viewX;
    private static int viewY;
    private static int viewWidth = 128;
    private static int viewHeight = 149;
    /**
     * Read position shared by the constructor, loadImage and the static parsers; each of them
     * resets it to 0 at the start of its entry.
     */
    private static int cursor;

    /**
     * Private copy of this sheet's entry, so frames can still be decoded after closePack.
     */
    private byte[] data;
    /**
     * Offset in data of each frame's run-length pixels, indexed by the sheet's own frame number.
     */
    private int[] framePixels;
    private int[] widths;
    private int[] heights;
    private int[] anchorX;
    private int[] anchorY;
    private int[][] palettes;
    // images per palette, made on first use; the last row is the white flash silhouette
    private Image[][] images;
    private byte[][] animations;
    private int palette;

    /**
     * Reads entry resourceIndex of the open pack. parts lists which of the sheet's parts load, in
     * that order, their frames numbered on from each other; null loads all parts.
     */
    public SpriteSheet(int resourceIndex, int[] parts) {
        data = entry(resourceIndex);
        cursor = 0;
        int partCount = data[cursor++];
        int[] partStart = new int[partCount];
        int[] partFrames = new int[partCount];
        int total = 0;
        // First pass: walk every part, noting where its frames start and how many there are,
        // skipping pixel runs without decoding them, because the palettes only follow the last
        // part.
        for (int i = 0; i < partCount; i++) {
            partFrames[i] = readU16();
            partStart[i] = cursor;
            for (int j = 0; j < partFrames[i]; j++) {
                int size = (data[cursor] & 0xff) * (data[cursor + 1] & 0xff);
                cursor += 4;
                skipPixels(size);
            }
        }
        if (parts == null) {
            parts = new int[partCount];
            for (int i = 0; i < partCount; i++) {
                parts[i] = i;
            }
        }
        for (int i = 0; i < parts.length; i++) {
            total += partFrames[parts[i]];
        }
        // cursor now sits just past the last part, where the palette block begins; it is saved
        // because the second pass moves the cursor back.
        int paletteEnd = cursor;
        framePixels = new int[total];
        widths = new int[total];
        heights = new int[total];
        anchorX = new int[total];
        anchorY = new int[total];
        int frame = 0;
        // Second pass numbers frames across the chosen parts in the order given: with parts {2,
        // 0}, part 2's three frames become 0 to 2 and part 0's five become 3 to 7.
        for (int i = 0; i < parts.length; i++) {
            cursor = partStart[parts[i]];
            for (int j = 0; j < partFrames[parts[i]]; j++) {
                widths[frame] = data[cursor] & 0xff;
                heights[frame] = data[cursor + 1] & 0xff;
                anchorX[frame] = data[cursor + 2];
                anchorY[frame] = data[cursor + 3];
                cursor += 4;
                framePixels[frame] = cursor;
                skipPixels(widths[frame] * heights[frame]);
                frame++;
            }
        }
        cursor = paletteEnd;
        palettes = readPalettes(data);
        // One extra row past the palettes holds the white flash images, which decode with no
        // palette.
        images = new Image[palettes.length + 1][total];
        // Animations follow the palettes; each frame number in them indexes this sheet's
        // renumbered frames.
        animations = new byte[data[cursor++]][];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new byte[data[cursor++]];
            System.arraycopy(data, cursor, animations[i], 0, animations[i].length);
            cursor += animations[i].length;
        }
    }

    public static void beginLoading() {
        // The pack references are dropped before GameCanvas.collectGarbage, so this class no
        // longer holds the pack's bytes.
        closePack();
        GameCanvas.collectGarbage();
    }

    public static void openPack(String name) {
        try {
            DataInputStream input = new DataInputStream(name.getClass().getResourceAsStream(name));
            // Header: a 16-bit entry count, then each entry's 16-bit end offset, read big-endian
            // by DataInputStream; the last end is the body length.
            packEnds = new int[input.readUnsignedShort()];
            for (int i = 0; i < packEnds.length; i++) {
                packEnds[i] = input.readUnsignedShort();
            }
            pack = new byte[packEnds.length == 0 ? 0 : packEnds[packEnds.length - 1]];
            input.readFully(pack);
            input.close();
        } catch (Exception e) {
            // On any read failure pack becomes null and no exception reaches the caller.
            pack = null;
        }
    }

    public static void closePack() {
        pack = null;
        packEnds = null;
    }

    /**
     * Tileset id of the open pack. Flag 1 takes the tileset's second palette, the variant some
     * levels use.
     */
    public static Image loadImage(int id, int flag) {
        // Unlike a sheet, a tileset is decoded at once and nothing of it is kept.
        byte[] tileset = entry(id);
        cursor = 0;
        int width = readU16From(tileset);
        int height = readU16From(tileset);
        int[][] tilesetPalettes = readPalettes(tileset);
        // An out-of-range flag falls back to palette 0.
        int[] colours = tilesetPalettes[flag < tilesetPalettes.length ? flag : 0];
        // processAlpha is false, so run colour 0 comes out opaque black rather than transparent.
        return Image.createRGBImage(decode(tileset, cursor, width * height, colours), width, height, false);
    }

    public static void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void setPalette(int palette) {
        this.palette = palette < palettes.length ? palette : 0;
    }

    public int frameWidth(int frame) {
        return frame < widths.length ? widths[frame] : 0;
    }

    public int frameHeight(int frame) {
        return frame < heights.length ? heights[frame] : 0;
    }

    public int animationLength(int animation) {
        return animations[animation].length;
    }

    public int animationFrame(int animation, int step) {
        byte[] frames = animations[animation];
        // step wraps: with 4 frames, step 9 shows entry 1; the byte reads unsigned, 0 to 255.
        return frames[step % frames.length] & 0xff;
    }

    /**
     * Draws the frame with its anchor at x, y, clipped to the viewport. transform is a Sprite
     * transform (TRANS_NONE or TRANS_MIRROR), flash non-zero draws it white, and a non-zero
     * paletteOverride uses that palette instead of the current one.
     */
    public void drawFrame(Graphics graphics, int frame, int x, int y, int transform, int flash, int paletteOverride) {
        if (frame < 0 || frame >= widths.length) {
            return;
        }
        // Mirroring flips the anchor to the other side: at x 50 with anchorX -4 and width 16, the
        // left edge is 46 unmirrored and 50 + 4 - 16 = 38 mirrored.
        int left = transform == Sprite.TRANS_MIRROR ? x - anchorX[frame] - widths[frame] : x + anchorX[frame];
        // flash wins over any override and picks the white row; an override of 0 means none, so
        // palette 0 can't be forced over the current palette.
        draw(graphics, frame, left, y + anchorY[frame], transform,
                flash != 0 ? palettes.length : paletteOverride > 0 && paletteOverride < palettes.length ? paletteOverride : palette);
    }

    /**
     * Draws step of animation (wrapping) like drawFrame.
     */
    public void drawAnimFrame(Graphics graphics, int animation, int step, int x, int y, int transform, int flash, int paletteOverride) {
        drawFrame(graphics, animationFrame(animation, step), x, y, transform, flash, paletteOverride);
    }

    /**
     * Draws the frame with its top left corner at x, y, ignoring its anchor.
     */
    public void drawFrameAt(Graphics graphics, int frame, int x, int y, int transform) {
        if (frame >= 0 && frame < widths.length) {
            // Always the current palette; there is no flash or override here.
            draw(graphics, frame, x, y, transform, palette);
        }
    }

    private void draw(Graphics graphics, int frame, int x, int y, int transform, int use) {
        // Empty frames draw nothing, since createRGBImage rejects a zero width or height.
        if (widths[frame] == 0 || heights[frame] == 0) {
            return;
        }
        // Each palette's image of a frame is built on first use and cached for the sheet's life.
        if (images[use][frame] == null) {
            int[] colours = use < palettes.length ? palettes[use] : null;
            images[use][frame] = Image.createRGBImage(decode(data, framePixels[frame], widths[frame] * heights[frame], colours),
                    widths[frame], heights[frame], true);
        }
        // The clip is reset on every draw, replacing whatever clip the caller set.
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        if (transform == Sprite.TRANS_NONE) {
            graphics.drawImage(images[use][frame], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawRegion(images[use][frame], 0, 0, widths[frame], heights[frame], transform, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private static byte[] entry(int index) {
        int start = index > 0 ? packEnds[index - 1] : 0;
        byte[] bytes = new byte[packEnds[index] - start];
        // A copy rather than a view, so the entry outlives closePack.
        System.arraycopy(pack, start, bytes, 0, bytes.length);
        return bytes;
    }

    private int readU16() {
        return readU16From(data);
    }

    private static int readU16From(byte[] bytes) {
        // The cursor advances before the read, so the value comes from the two bytes it has just
        // passed.
        cursor += 2;
        return GameCanvas.readU16(bytes, cursor - 2);
    }

    private void skipPixels(int size) {
        // Consumes whole run pairs until their counts cover size; a last run may overshoot, which
        // decode clips. With size 10 and runs of 6 and 6, two pairs and four bytes are skipped.
        while (size > 0) {
            size -= data[cursor] & 0xff;
            cursor += 2;
        }
    }

    private static int[][] readPalettes(byte[] bytes) {
        // Header: palette count and colours per palette. Colour 0 stays 0 and reads no bytes, so 2
        // palettes of 4 colours take 2 × 3 × 3 = 18 RGB bytes.
        int[][] result = new int[bytes[cursor] & 0xff][bytes[cursor + 1] & 0xff];
        cursor += 2;
        for (int i = 0; i < result.length; i++) {
            for (int j = 1; j < result[i].length; j++) {
                result[i][j] = (bytes[cursor] & 0xff) << 16 | (bytes[cursor + 1] & 0xff) << 8 | bytes[cursor + 2] & 0xff;
                cursor += 3;
            }
        }
        return result;
    }

    /**
     * Run-length pixels to ARGB. Colour 0 is transparent; a null palette gives white.
     */
    private static int[] decode(byte[] bytes, int position, int size, int[] colours) {
        int[] pixels = new int[size];
        int filled = 0;
        while (filled < size) {
            int count = bytes[position] & 0xff;
            int colour = bytes[position + 1] & 0xff;
            position += 2;
            // Opaque colours get alpha 0xff; colour 0 becomes fully transparent 0.
            int argb = colour == 0 ? 0 : 0xff000000 | (colours == null ? 0xffffff : colours[colour]);
            // filled < size clips an overshooting last run; a run with count 0 fills nothing.
            for (int i = 0; i < count && filled < size; i++) {
                pixels[filled++] = argb;
            }
        }
        return pixels;
    }
}
