import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: modules (rectangles of palette indices), palettes, frames (modules placed around
 * an origin), animations (frame per step), and the bitmap font when used through drawText.
 *
 * Binary format (little-endian): u8 flags, u8 moduleCount, moduleCount x {u8 x, y, w, h},
 * u8 paletteCount, u16 colorCount, paletteCount x colorCount x u32 ARGB, the pixels of each module
 * (w*h index bytes, row-major), u8 frameCount, frameCount x {u8 partCount, partCount x {u8 module,
 * s8 dx, s8 dy, u8 partFlags}}, u16 animCount, animCount x {u8 stepCount, stepCount x u8 frame}.
 */
public class SpriteSheet {
    // Graphics anchor bits.
    private static final int HCENTER = 1;
    private static final int VCENTER = 2;
    private static final int LEFT = 4;
    private static final int RIGHT = 8;
    private static final int TOP = 16;
    private static final int BOTTOM = 32;

    // Glyph cells are 6 px tall; a text y is the baseline, one row below the glyph cell.
    private static final int GLYPH_HEIGHT = 6;

    // Shared scratch buffers; GameCanvas drops them after a level load. decodeTable holds the ARGB
    // pixels of the frame image being built and is re-made when null or too small. decodeBuffer is
    // not needed here (kept because GameCanvas clears it).
    static byte[] decodeBuffer;
    static int[] decodeTable;

    // Page state of the last paginate call (intro and help screens turn pages through it).
    public static int currentPage;
    public static int pageCount;
    private static int linesPerPage;

    public int flags;
    public int moduleCount;
    public byte[] moduleX;
    public byte[] moduleY;
    public byte[] moduleW;
    public byte[] moduleH;
    public int[][] palettes;
    public int currentPalette;
    public int frameCount;
    // The loaded chunk (module pixels and frame parts are read from it); null once freed.
    public byte[] frameData;
    // frameImages[frame][palette]; built by cacheFrame or on first draw.
    public Image[][] frameImages;

    private int[] modulePixelOffset;
    // Parts of frame f are firstPart[f] .. firstPart[f + 1] - 1; dropped with the raw data.
    private int[] firstPart;
    private int[] partModule;
    private int[] partDx;
    private int[] partDy;
    private int[] partFlags;
    // Bounding box of each frame's parts, relative to the frame origin; kept after freeRawData.
    private short[] boxX;
    private short[] boxY;
    private short[] boxW;
    private short[] boxH;
    private byte[][] animFrames;
    private int lineSpacing = 2;

    public SpriteSheet() {
    }

    // The id is the resource entry the sheet comes from; nothing here depends on it.
    public SpriteSheet(int id) {
    }

    public void load(byte[] data, int offset) {
        load(data, offset, 0);
    }

    public void load(byte[] data, int offset, int extraFlags) {
        flags = extraFlags;
        moduleCount = 0;
        frameCount = 0;
        frameData = null;
        frameImages = null;
        currentPalette = 0;
        if (data == null) {
            // An empty sheet: no modules, frames or animations.
            moduleX = moduleY = moduleW = moduleH = new byte[0];
            palettes = new int[0][];
            boxX = boxY = boxW = boxH = new short[0];
            animFrames = new byte[0][];
            return;
        }
        int p = offset;
        flags |= data[p++] & 0xff;
        moduleCount = data[p++] & 0xff;
        moduleX = new byte[moduleCount];
        moduleY = new byte[moduleCount];
        moduleW = new byte[moduleCount];
        moduleH = new byte[moduleCount];
        for (int i = 0; i < moduleCount; i++) {
            moduleX[i] = data[p++];
            moduleY[i] = data[p++];
            moduleW[i] = data[p++];
            moduleH[i] = data[p++];
        }
        int paletteCount = data[p++] & 0xff;
        int colorCount = (data[p] & 0xff) | (data[p + 1] & 0xff) << 8;
        p += 2;
        palettes = new int[paletteCount][colorCount];
        for (int pal = 0; pal < paletteCount; pal++) {
            for (int c = 0; c < colorCount; c++) {
                palettes[pal][c] = (data[p] & 0xff) | (data[p + 1] & 0xff) << 8
                        | (data[p + 2] & 0xff) << 16 | (data[p + 3] & 0xff) << 24;
                p += 4;
            }
        }
        modulePixelOffset = new int[moduleCount];
        for (int i = 0; i < moduleCount; i++) {
            modulePixelOffset[i] = p;
            p += (moduleW[i] & 0xff) * (moduleH[i] & 0xff);
        }

        frameCount = data[p++] & 0xff;
        // First pass counts the parts, second pass reads them.
        int partCount = 0;
        int q = p;
        for (int f = 0; f < frameCount; f++) {
            int n = data[q] & 0xff;
            partCount += n;
            q += 1 + n * 4;
        }
        firstPart = new int[frameCount + 1];
        partModule = new int[partCount];
        partDx = new int[partCount];
        partDy = new int[partCount];
        partFlags = new int[partCount];
        boxX = new short[frameCount];
        boxY = new short[frameCount];
        boxW = new short[frameCount];
        boxH = new short[frameCount];
        int part = 0;
        for (int f = 0; f < frameCount; f++) {
            firstPart[f] = part;
            int n = data[p++] & 0xff;
            int minX = 0, minY = 0, maxX = 0, maxY = 0;
            for (int i = 0; i < n; i++, part++) {
                partModule[part] = data[p++] & 0xff;
                partDx[part] = data[p++];
                partDy[part] = data[p++];
                partFlags[part] = data[p++] & 0xff;
                int m = partModule[part];
                int x1 = partDx[part] + (moduleW[m] & 0xff);
                int y1 = partDy[part] + (moduleH[m] & 0xff);
                if (i == 0 || partDx[part] < minX) minX = partDx[part];
                if (i == 0 || partDy[part] < minY) minY = partDy[part];
                if (i == 0 || x1 > maxX) maxX = x1;
                if (i == 0 || y1 > maxY) maxY = y1;
            }
            boxX[f] = (short) minX;
            boxY[f] = (short) minY;
            boxW[f] = (short) (maxX - minX);
            boxH[f] = (short) (maxY - minY);
        }
        firstPart[frameCount] = part;

        int animCount = (data[p] & 0xff) | (data[p + 1] & 0xff) << 8;
        p += 2;
        animFrames = new byte[animCount][];
        for (int a = 0; a < animCount; a++) {
            int n = data[p++] & 0xff;
            animFrames[a] = new byte[n];
            System.arraycopy(data, p, animFrames[a], 0, n);
            p += n;
        }
        frameData = data;
    }

    public byte[] getModulePixels(int module) {
        int size = (moduleW[module] & 0xff) * (moduleH[module] & 0xff);
        byte[] out = new byte[size];
        System.arraycopy(frameData, modulePixelOffset[module], out, 0, size);
        return out;
    }

    public void setPalette(int palette) {
        currentPalette = palette;
    }

    /**
     * Builds the images of a frame for palettes firstPalette..lastPalette (-1, -1: all palettes of
     * the sheet), so it can still be drawn in any of them after freeRawData. cacheFlags is unused:
     * mirroring is done when drawing.
     */
    public void cacheFrame(int frame, int cacheFlags, int firstPalette, int lastPalette) {
        if (frameData == null || frame < 0 || frame >= frameCount) {
            return;
        }
        if (firstPalette < 0) {
            firstPalette = 0;
            lastPalette = palettes.length - 1;
        } else if (lastPalette < firstPalette) {
            lastPalette = firstPalette;
        }
        for (int pal = firstPalette; pal <= lastPalette && pal < palettes.length; pal++) {
            buildImage(frame, pal);
        }
    }

    // Drops the pixels and frame parts; geometry, animations, glyph widths and images stay.
    public void freeRawData() {
        frameData = null;
        modulePixelOffset = null;
        firstPart = null;
        partModule = null;
        partDx = null;
        partDy = null;
        partFlags = null;
    }

    public int getAnimLength(int anim) {
        if (animFrames == null || anim < 0 || anim >= animFrames.length) {
            return 0;
        }
        return animFrames[anim].length;
    }

    // Draws a frame; the anchor places the frame's bounding box, axes without an anchor bit use the
    // frame's own offsets from (x, y). reserved: every caller passes 0.
    public void drawFrame(Graphics g, int frame, int x, int y, int drawFlags, int reserved, int anchor) {
        paintFrame(g, frame, x, y, drawFlags, anchor);
    }

    // Draws the frame shown at this step of the animation, placed by its origin; drawFlags bit 0
    // mirrors it about the origin. The offsets are added to the position (callers pass 0).
    public void drawAnimation(Graphics g, int anim, int step, int x, int y, int drawFlags, int offsetX, int offsetY) {
        int n = getAnimLength(anim);
        if (n == 0) {
            return;
        }
        step %= n;
        if (step < 0) {
            step += n;
        }
        paintFrame(g, animFrames[anim][step] & 0xff, x + offsetX, y + offsetY, drawFlags, 0);
    }

    private void paintFrame(Graphics g, int frame, int x, int y, int drawFlags, int anchor) {
        Image img = getImage(frame);
        if (img == null) {
            return;
        }
        int w = boxW[frame];
        int h = boxH[frame];
        boolean mirror = (drawFlags & 1) != 0;
        int left;
        if ((anchor & HCENTER) != 0) {
            left = x - (w >> 1);
        } else if ((anchor & RIGHT) != 0) {
            left = x - w;
        } else if ((anchor & LEFT) != 0) {
            left = x;
        } else {
            left = mirror ? x - boxX[frame] - w : x + boxX[frame];
        }
        int top;
        if ((anchor & VCENTER) != 0) {
            top = y - (h >> 1);
        } else if ((anchor & BOTTOM) != 0) {
            top = y - h;
        } else if ((anchor & TOP) != 0) {
            top = y;
        } else {
            top = y + boxY[frame];
        }
        if (mirror) {
            g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_MIRROR, left, top, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(img, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The cached image of a frame in the current palette, built on demand while raw data is present.
    private Image getImage(int frame) {
        if (frame < 0 || frame >= frameCount || boxW[frame] <= 0 || boxH[frame] <= 0) {
            return null;
        }
        int pal = currentPalette;
        if (frameImages != null && frameImages[frame] != null && pal >= 0 && pal < frameImages[frame].length
                && frameImages[frame][pal] != null) {
            return frameImages[frame][pal];
        }
        if (frameData == null || pal < 0 || pal >= palettes.length) {
            return null;
        }
        return buildImage(frame, pal);
    }

    private Image buildImage(int frame, int pal) {
        int w = boxW[frame];
        int h = boxH[frame];
        if (w <= 0 || h <= 0) {
            return null;
        }
        if (decodeTable == null || decodeTable.length < w * h) {
            decodeTable = new int[w * h];
        }
        int[] argb = decodeTable;
        for (int i = 0; i < w * h; i++) {
            argb[i] = 0;
        }
        int[] colors = palettes[pal];
        // Parts are drawn in order; transparent pixels (alpha 0) leave what is below.
        for (int part = firstPart[frame]; part < firstPart[frame + 1]; part++) {
            int m = partModule[part];
            int mw = moduleW[m] & 0xff;
            int mh = moduleH[m] & 0xff;
            int src = modulePixelOffset[m];
            int ox = partDx[part] - boxX[frame];
            int oy = partDy[part] - boxY[frame];
            boolean mirror = (partFlags[part] & 1) != 0;
            for (int row = 0; row < mh; row++) {
                for (int col = 0; col < mw; col++) {
                    int index = frameData[src + row * mw + (mirror ? mw - 1 - col : col)] & 0xff;
                    if (index < colors.length && (colors[index] >>> 24) != 0) {
                        argb[(oy + row) * w + ox + col] = colors[index];
                    }
                }
            }
        }
        Image img = Image.createRGBImage(argb, w, h, true);
        if (frameImages == null) {
            frameImages = new Image[frameCount][];
        }
        if (frameImages[frame] == null || frameImages[frame].length <= pal) {
            Image[] row = new Image[palettes.length > pal ? palettes.length : pal + 1];
            if (frameImages[frame] != null) {
                System.arraycopy(frameImages[frame], 0, row, 0, frameImages[frame].length);
            }
            frameImages[frame] = row;
        }
        frameImages[frame][pal] = img;
        return img;
    }

    // ---- Text through the font sheet: character c (32..126) is frame c - 32, others draw as '?'.

    private int glyphFrame(char c) {
        int frame = (c >= 32 && c <= 126) ? c - 32 : '?' - 32;
        return frame < frameCount ? frame : -1;
    }

    private int charAdvance(char c) {
        int frame = glyphFrame(c);
        return frame < 0 ? 0 : boxW[frame] + 1;
    }

    // Width in pixels of text[start, end) on one line: advances less the last 1 px gap.
    private int textWidth(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charAdvance(text.charAt(i));
        }
        return width > 0 ? width - 1 : 0;
    }

    public void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    public int countLineBreaks(String text) {
        return countBreaks(text, 0, text.length());
    }

    private static int countBreaks(String text, int start, int end) {
        int count = 0;
        for (int i = start; i < end; i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawTextRange(g, text, 0, text.length(), x, y, anchor, false);
    }

    public void drawMultiline(Graphics g, String text, int x, int y, int anchor) {
        drawTextRange(g, text, 0, text.length(), x, y, anchor, false);
    }

    /**
     * Draws text[start, end): lines break at '\n' and each is aligned by the horizontal anchor; y is
     * the first baseline, or with VCENTER the centre of the whole block. reserved: the only caller
     * passes false; it changes nothing.
     */
    public void drawTextRange(Graphics g, String text, int start, int end, int x, int y, int anchor, boolean reserved) {
        if (text == null) {
            return;
        }
        int lineHeight = GLYPH_HEIGHT + lineSpacing;
        int baseline = y;
        if ((anchor & VCENTER) != 0) {
            baseline = y + 3 - countBreaks(text, start, end) * lineHeight / 2;
        }
        int lineStart = start;
        while (lineStart <= end) {
            int lineEnd = lineStart;
            while (lineEnd < end && text.charAt(lineEnd) != '\n') {
                lineEnd++;
            }
            int penX = x;
            if ((anchor & HCENTER) != 0) {
                penX = x - (textWidth(text, lineStart, lineEnd) >> 1);
            } else if ((anchor & RIGHT) != 0) {
                penX = x - textWidth(text, lineStart, lineEnd);
            }
            for (int i = lineStart; i < lineEnd; i++) {
                int frame = glyphFrame(text.charAt(i));
                if (frame >= 0) {
                    // The glyph's box starts at the pen; its cell top is the baseline - 6.
                    paintFrame(g, frame, penX - boxX[frame], baseline - GLYPH_HEIGHT, 0, 0);
                    penX += boxW[frame] + 1;
                }
            }
            baseline += lineHeight;
            lineStart = lineEnd + 1;
        }
    }

    /**
     * Returns text with '\n' put in place of spaces so that no line is wider than width px. Existing
     * line breaks stay; a word wider than width stays alone on its line.
     */
    public String wrapText(String text, int width) {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(text.length());
        int lineStart = 0;
        int lastSpace = -1;
        // Sum of the advances of out[lineStart..]; the line is 1 px narrower (no gap after the last glyph).
        int advance = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out.append(c);
            if (c == '\n') {
                lineStart = out.length();
                lastSpace = -1;
                advance = 0;
                continue;
            }
            advance += charAdvance(c);
            if (c == ' ') {
                lastSpace = out.length() - 1;
            } else if (lastSpace >= 0 && advance - 1 > width) {
                // Break at the last space, dropping the spaces before it too.
                out.setCharAt(lastSpace, '\n');
                while (lastSpace > lineStart && out.charAt(lastSpace - 1) == ' ') {
                    out.deleteCharAt(--lastSpace);
                }
                lineStart = lastSpace + 1;
                lastSpace = -1;
                advance = 0;
                for (int j = lineStart; j < out.length(); j++) {
                    advance += charAdvance(out.charAt(j));
                }
            }
        }
        return out.toString();
    }

    // Splits text into pages of linesPerPage lines; the page is chosen later by drawPage.
    public static void paginate(String text, int lines) {
        linesPerPage = lines;
        int count = countBreaks(text, 0, text.length()) + 1;
        pageCount = lines > 0 ? (count + lines - 1) / lines : 1;
        currentPage = 0;
    }

    // Draws the lines of one page (as set by paginate) like drawMultiline; a page past the end draws nothing.
    public void drawPage(Graphics g, String text, int page, int x, int y, int anchor) {
        if (text == null || page < 0) {
            return;
        }
        if (linesPerPage <= 0) {
            drawMultiline(g, text, x, y, anchor);
            return;
        }
        int first = page * linesPerPage;
        int start = 0;
        int line = 0;
        while (line < first) {
            start = text.indexOf('\n', start);
            if (start < 0) {
                return;
            }
            start++;
            line++;
        }
        int end = start;
        for (int n = 0; n < linesPerPage; n++) {
            end = text.indexOf('\n', end);
            if (end < 0) {
                end = text.length();
                break;
            }
            if (n < linesPerPage - 1) {
                end++;
            }
        }
        drawTextRange(g, text, start, end, x, y, anchor, false);
    }
}
