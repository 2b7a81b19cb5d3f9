/*
 * Renders a sprite in software from ARGB int buffers. setup or setImage fixes the region size and
 * the source, applyTint reads the source into buffer 0 while keying out the canvas's magenta and
 * shifting colour, flip reorders buffer 0 in place, setRotation resamples it into buffer 2, and
 * draw scales the current buffer into buffer 1 before drawPixels draws it directly or blends it
 * into target pixels read into buffer 3. Each stage reads what the one before wrote, so calls
 * follow that order, and the dirty flag tells draw when its scaled copy is stale.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage
{
    private Image canvasImage;
    private Graphics canvasGraphics;
    private Image sourceImage;
    /**
     * Slot 0 holds the tinted region, 1 the scaled copy, 2 the rotated copy and 3 the target
     * pixels for blending. Slot 0 matches the canvas size; slots 1 to 3 grow to 120% of the size
     * that outgrew them and never shrink.
     */
    private int[][] pixelBuffers = new int[4][];
    private int pivotX;
    private int pivotY;
    /**
     * Size in use; the canvas may be larger, but every pass over buffer 0 uses regionWidth as its
     * row stride.
     */
    private int regionWidth;
    private int regionHeight;
    private int rotation;
    private int rotatedWidth;
    private int rotatedHeight;
    private int[] vertexX;
    private int[] vertexY;
    /**
     * Scale in 10-bit fixed point as draw reads it: 1024 is 1:1, 2048 doubles and 512 halves.
     */
    private int scaleX = 1024;
    private int scaleY = 1024;
    /**
     * Scale used by the previous scaled draw, kept so draw can tell whether the output size
     * changed.
     */
    private int lastScaleX = 1024;
    private int lastScaleY = 1024;
    /**
     * Last colour passed to applyTint; its alpha byte also sets the strength of additive and
     * subtractive blending.
     */
    private int tintColor;
    /**
     * Raised by a tint, a clear, an angle change or a new scaled size; draw rebuilds buffer 1 only
     * while it is set.
     */
    private boolean dirty;

    //-------------------------------------------------
    // Initialization
    //-------------------------------------------------

    public boolean setImage(Image image, int anchorX, int anchorY)
    {
        // setup also sizes the canvas to the image, which gives buffer 0 its room. The image then
        // replaces the canvas as the source, so applyTint reads it unmodified.
        boolean allocated = setup(image.getWidth(), image.getHeight(), anchorX, anchorY, false);
        sourceImage = image;
        return allocated;
    }

    public boolean setup(int width, int height, int anchorX, int anchorY, boolean clear)
    {
        pivotX = anchorX;
        pivotY = anchorY;
        regionWidth = width;
        regionHeight = height;

        // The canvas only grows. A first call at 50x40 makes it 60x48; a later 55x40 fits and
        // reuses it; 70x40 grows only the width, to 84x48.
        int oldW = 0;
        int oldH = 0;
        if (canvasImage != null)
        {
            oldW = canvasImage.getWidth();
            oldH = canvasImage.getHeight();
        }

        boolean needRealloc = width > oldW || height > oldH;
        if (needRealloc)
        {
            if (width > oldW) oldW = (width * 120) / 100;
            if (height > oldH) oldH = (height * 120) / 100;

            canvasImage = Image.createImage(oldW, oldH);
            canvasGraphics = canvasImage.getGraphics();
            canvasGraphics.setClip(0, 0, oldW, oldH);
            pixelBuffers[0] = new int[oldW * oldH];
            // A new mutable image starts white, so a clear is forced to give it the magenta key
            // colour.
            clear = true;
        }

        if (clear)
        {
            // Magenta is what applyTint turns transparent when the canvas is the source; only the
            // region is filled, not the headroom.
            canvasGraphics.setColor(0xFF00FF);
            canvasGraphics.fillRect(0, 0, regionWidth, regionHeight);
            dirty = true;
        }

        // With the canvas as source, whatever is drawn through getCanvasGraphics is what the next
        // applyTint reads.
        sourceImage = canvasImage;
        return needRealloc;
    }

    //-------------------------------------------------
    // Color Tint
    //-------------------------------------------------

    public void applyTint(int color)
    {
        // The tint's alpha is kept apart: canvas pixels take it outright, while image pixels have
        // their own alpha scaled by it.
        int alpha = color & 0xFF000000;
        tintColor = color;

        int[] buf = pixelBuffers[0];
        boolean onCanvas = sourceImage == canvasImage;

        // Rows are packed with regionWidth as stride, the layout that flip, setRotation and draw
        // expect.
        sourceImage.getRGB(buf, 0, regionWidth, 0, 0, regionWidth, regionHeight);

        // 0xFF808080 is the neutral tint, since each offset below is zero when a channel is 0x80;
        // only the key colour is handled.
        if (color == 0xFF808080)
        {
            // Tint normal - just handle transparency
            if (onCanvas)
            {
                // Opaque magenta becomes 0, fully transparent; image sources keep their own alpha
                // as read.
                int index = regionWidth * regionHeight;
                while (--index >= 0)
                {
                    if (buf[index] == 0xFFFF00FF)
                    {
                        buf[index] = 0;
                    }
                }
            }
        }
        else
        {
            // Color tinting
            int redOffset = (((color & 0xFF0000) - 0x800000) << 1);
            // Each offset is the channel minus 0x80, doubled, in that channel's bit position. Red
            // 0xC0 gives +0x80; 0x00 gives -0x100, which clamps any source to 0; 0xFF would give
            // +0xFE, so it is raised to +0xFF and a full channel saturates.
            if (redOffset == 0xFE0000) redOffset = 0xFF0000;

            int greenOffset = (((color & 0xFF00) - 0x8000) << 1);
            if (greenOffset == 0xFE00) greenOffset = 0xFF00;

            int blueOffset = (((color & 0xFF) - 0x80) << 1);
            if (blueOffset == 0xFE) blueOffset = 0xFF;

            if (onCanvas)
            {
                int index = regionWidth * regionHeight;
                while (--index >= 0)
                {
                    int srcColor = buf[index];

                    if (srcColor == 0xFFFF00FF)
                    {
                        buf[index] = 0;
                    }
                    else
                    {
                        // Each channel is added in place and clamped to its own mask, so no carry
                        // or borrow spills into a neighbour.
                        int r = (srcColor & 0xFF0000) + redOffset;
                        if (r > 0xFF0000) r = 0xFF0000;
                        else if (r < 0) r = 0;

                        int g = (srcColor & 0xFF00) + greenOffset;
                        if (g > 0xFF00) g = 0xFF00;
                        else if (g < 0) g = 0;

                        int b = (srcColor & 0xFF) + blueOffset;
                        if (b > 0xFF) b = 0xFF;
                        else if (b < 0) b = 0;

                        // Pixels read from a mutable canvas are opaque, so the tint's alpha is
                        // used directly.
                        buf[index] = alpha | r | g | b;
                    }
                }
            }
            else
            {
                // 255 counts as 256, so a full tint leaves the source alpha unchanged; the shift
                // to bit 16 makes the product below land in the top byte.
                int tintAlpha = alpha >>> 24;
                if (tintAlpha == 0xFF) tintAlpha = 0x100;
                alpha = tintAlpha << 16;

                int index = regionWidth * regionHeight;
                while (--index >= 0)
                {
                    int srcColor = buf[index];

                    int r = (srcColor & 0xFF0000) + redOffset;
                    if (r > 0xFF0000) r = 0xFF0000;
                    else if (r < 0) r = 0;

                    int g = (srcColor & 0xFF00) + greenOffset;
                    if (g > 0xFF00) g = 0xFF00;
                    else if (g < 0) g = 0;

                    int b = (srcColor & 0xFF) + blueOffset;
                    if (b > 0xFF) b = 0xFF;
                    else if (b < 0) b = 0;

                    // Source alpha times tint alpha over 256: 0xFF with 0x80 gives 0x7F, and 0xFF
                    // with 256 gives 0xFF.
                    int alphaByte = (srcColor >>> 24) * alpha & 0xFF000000;
                    buf[index] = alphaByte | r | g | b;
                }
            }
        }

        // Buffer 0 now holds the result; the source keeps the untinted pixels for any later tint.
        dirty = true;
    }

    //-------------------------------------------------
    // Rotation
    //-------------------------------------------------

    public void setRotation(int phi)
    {
        // dirty rises only on a real change, so setting the same angle again keeps the scaled
        // copy.
        if (phi != rotation) dirty = true;
        rotation = phi;

        // At angle 0 nothing is resampled; buffer 2 and the rotated size keep their old values,
        // which draw ignores while rotation is 0.
        if (rotation == 0)
        {
            return;
        }

        // Rotate image
        // Calculate buffer dimensions
        int maxDim = regionWidth > regionHeight ? regionWidth : regionHeight;
        // 362/256 is about √2, so the rotated square fits in a box of diagonal size; for example
        // 100 gives (100*362)>>8 = 141, plus 2 = 143.
        int maxDimInCircle = ((maxDim * 362) >> 8) + 2;

        // The output is sized for a square of that side, so the box fits at any angle.
        int dstBufferSize = maxDimInCircle * maxDimInCircle;

        // Allocate destination buffer if needed
        boolean needAlloc = pixelBuffers[2] == null || dstBufferSize > pixelBuffers[2].length;
        if (needAlloc)
        {
            pixelBuffers[2] = new int[(dstBufferSize * 120) / 100];
            GameMidlet.getInstance().initTiming();
        }

        // Allocate vertex arrays
        if (vertexY == null)
        {
            vertexX = new int[4];
            vertexY = new int[4];
        }

        final int FP = 15;

        int[] inBuffer = pixelBuffers[0];
        int[] outBuffer = pixelBuffers[2];

        int sinA = IntMath.sin(phi);
        int cosA = IntMath.cos(phi);

        // Calculate vertices of rotated rectangle
        int halfWidth = regionWidth;
        int halfHeight = regionHeight;

        // halfWidth and halfHeight hold the full size, so the corners sit at plus or minus the
        // whole width and height; the >>16 below is one bit more than FP, which halves them and
        // centres the box on the sprite's middle.
        int negHalfWidth = -halfWidth;
        int posHalfWidth = negHalfWidth + (halfWidth << 1);
        int negHalfHeight = -halfHeight;
        int posHalfHeight = negHalfHeight + (halfHeight << 1);

        // Top-left
        vertexX[0] = negHalfWidth * cosA - negHalfHeight * sinA;
        vertexY[0] = negHalfHeight * cosA + negHalfWidth * sinA;
        // Top-right
        vertexX[1] = posHalfWidth * cosA - negHalfHeight * sinA;
        vertexY[1] = negHalfHeight * cosA + posHalfWidth * sinA;
        // Bottom-right
        vertexX[2] = posHalfWidth * cosA - posHalfHeight * sinA;
        vertexY[2] = posHalfHeight * cosA + posHalfWidth * sinA;
        // Bottom-left
        vertexX[3] = negHalfWidth * cosA - posHalfHeight * sinA;
        vertexY[3] = posHalfHeight * cosA + negHalfWidth * sinA;

        // Find min/max bounds
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        int index = 4;
        while (--index >= 0)
        {
            if (vertexX[index] > maxX) maxX = vertexX[index];
            if (vertexX[index] < minX) minX = vertexX[index];
            if (vertexY[index] > maxY) maxY = vertexY[index];
            if (vertexY[index] < minY) minY = vertexY[index];
        }

        // Arithmetic shifts round negatives down, so minX and minY take the pixel containing the
        // edge; the increments below add the pixel holding the far edge.
        minX >>= 16;
        minY >>= 16;
        maxX >>= 16;
        maxY >>= 16;

        maxX++;
        maxY++;

        // Calculate output dimensions
        rotatedWidth = maxX - minX;
        rotatedHeight = maxY - minY;

        // Copy pixels with rotation
        // Inverse rotation for source sampling
        int invSinA = IntMath.sin(-phi);
        int invCosA = IntMath.cos(-phi);
        // Maps the box's top-left pixel back by the inverse angle, then adds half the region in FP
        // units, so source coordinates count from the region's top-left corner instead of its
        // centre.
        int srcX = minX * invCosA - minY * invSinA + (halfWidth << (FP - 1));
        int srcY = minY * invCosA + minX * invSinA + (halfHeight << (FP - 1));

        int dstIndex = 0;
        int rowCount = rotatedHeight;

        // One step along a row moves the source point by the inverse angle's (cos, sin); one row
        // down moves it by (-sin, cos), all in FP fixed point.
        while (--rowCount >= 0)
        {
            int srcPtr = srcX;
            int srcYPtr = srcY;

            srcX -= invSinA;
            srcY += invCosA;

            int rowEnd = dstIndex + rotatedWidth;

            while (dstIndex < rowEnd)
            {
                int color = 0;
                // Points outside the region write 0, leaving the corners of the box transparent.
                if (srcPtr >= 0 && srcYPtr >= 0)
                {
                    int x = srcPtr >> FP;
                    int y = srcYPtr >> FP;

                    if (x < halfWidth && y < halfHeight)
                    {
                        // halfWidth, the full region width, is the stride buffer 0 was packed
                        // with.
                        color = inBuffer[x + y * halfWidth];
                    }
                }

                outBuffer[dstIndex++] = color;
                srcPtr += invCosA;
                srcYPtr += invSinA;
            }
        }
        dirty = true;
    }

    //-------------------------------------------------
    // Drawing
    //-------------------------------------------------

    public void draw(Graphics g, Image targetImage, int blendMode, int x, int y)
    {
        // Draw one sprite image
        final int FP = 10;

        int imgW = regionWidth;
        int imgH = regionHeight;
        int anchorX = pivotX;
        int anchorY = pivotY;

        int[] pixels = pixelBuffers[0];

        // Use rotation data if available
        if (rotation != 0)
        {
            int sinA = IntMath.sin(rotation);
            int cosA = IntMath.cos(rotation);

            // Calculate rotated anchor position
            int relX = (pivotX << 1) - regionWidth;
            int relY = (pivotY << 1) - regionHeight;

            imgW = rotatedWidth;
            imgH = rotatedHeight;

            // relX and relY are the pivot's offset from the centre in half pixels; after rotating,
            // imgW<<15 adds half the box width before the >>16, so the anchor is the box centre
            // plus the rotated offset.
            anchorX = (((relX * cosA - relY * sinA) + (imgW << 15)) >> 16);
            anchorY = (((relX * sinA + relY * cosA) + (imgH << 15)) >> 16);

            pixels = pixelBuffers[2];
        }

        // Scale image
        int sx = scaleX;
        int sy = scaleY;

        // Scaling runs only when either axis differs from 1:1; otherwise the current buffer is
        // drawn as it is.
        if (sx != (1 << FP) || sy != (1 << FP))
        {
            int newWidth = (imgW * sx) >> FP;
            // Too small to show: width 10 at scale 100 gives (10*100)>>10 = 0, so nothing is
            // drawn.
            if (newWidth <= 0) return;

            int newHeight = (imgH * sy) >> FP;
            if (newHeight <= 0) return;

            // Output size under the previous scale; a different size marks buffer 1 stale even if
            // nothing else changed.
            int prevWidth = (imgW * lastScaleX) >> FP;
            int prevHeight = (imgH * lastScaleY) >> FP;
            dirty |= (prevWidth != newWidth || prevHeight != newHeight);

            lastScaleX = sx;
            lastScaleY = sy;

            int bufferSize = newWidth * newHeight;
            boolean needAlloc = pixelBuffers[1] == null || bufferSize > pixelBuffers[1].length;
            if (needAlloc)
            {
                // A new buffer holds no pixels yet, so a rebuild is forced.
                pixelBuffers[1] = new int[(bufferSize * 120) / 100];
                GameMidlet.getInstance().initTiming();
                dirty = true;
            }

            int[] scaled = pixelBuffers[1];

            if (dirty)
            {
                // Source step per output pixel in 10-bit fixed point: imgW 40 scaled to 80 gives
                // (40<<10)/80 = 512, half a source pixel.
                int dx = (imgW << FP) / newWidth;
                int dy = (imgH << FP) / newHeight;

                int srcY = 0;
                int dstIdx = 0;

                int yIdx = newHeight;
                while (--yIdx >= 0)
                {
                    // Start of the source row: the row index times imgW, shifted up by FP so that
                    // dx can be added to it.
                    int srcX = (srcY >> FP) * imgW << FP;

                    int xIdx = newWidth;
                    while (--xIdx >= 0)
                    {
                        scaled[dstIdx++] = pixels[(srcX >> FP)];
                        srcX += dx;

                        // Each pass writes one pixel, or nine when more than eight remain, and
                        // xIdx drops by the same count; for newWidth 10 that is 9 and then 1.
                        if (xIdx > 8)  // Hand-unrolled loop
                        {
                            scaled[dstIdx++] = pixels[(srcX >> FP)];
                            srcX += dx;
                            scaled[dstIdx++] = pixels[(srcX >> FP)];
                            srcX += dx;
                            scaled[dstIdx++] = pixels[(srcX >> FP)];
                            srcX += dx;
                            scaled[dstIdx++] = pixels[(srcX >> FP)];
                            srcX += dx;
                            scaled[dstIdx++] = pixels[(srcX >> FP)];
                            srcX += dx;
                            scaled[dstIdx++] = pixels[(srcX >> FP)];
                            srcX += dx;
                            scaled[dstIdx++] = pixels[(srcX >> FP)];
                            srcX += dx;
                            scaled[dstIdx++] = pixels[(srcX >> FP)];
                            srcX += dx;
                            xIdx -= 8;
                        }
                    }
                    srcY += dy;
                }
                dirty = false;
            }

            pixels = scaled;
            imgW = newWidth;
            imgH = newHeight;
        }

        // Draw image
        int drawX = x - ((anchorX * sx) >> FP);
        // The anchor is scaled with the image, so the pivot stays at (x, y); anchorX 16 at scale
        // 2048 shifts the draw by 32.
        int drawY = y - ((anchorY * sy) >> FP);

        // dirty is cleared only where buffer 1 is rebuilt, so a 1:1 draw leaves it set.
        drawPixels(g, targetImage, blendMode, pixels, drawX, drawY, imgW, imgH);
    }

    //-------------------------------------------------
    // Pixel Drawing
    //-------------------------------------------------

    private void drawPixels(Graphics g, Image targetImage, int blendMode, int[] pixels,
                            int x, int y, int width, int height)
    {
        // Alpha processing is on, so transparent pixels show what lies beneath.
        if (blendMode == 0) // no blending
        {
            g.drawRGB(pixels, 0, width, x, y, width, height, true);
        }
        else // Blending modes
        {
            int screenWidth = targetImage.getWidth();
            if (x >= screenWidth || (x + width) <= 0) return;

            int screenHeight = targetImage.getHeight();
            if (y >= screenHeight || (y + height) <= 0) return;

            // Calculate buffer size for clipped region
            int bufferSize = width * height;
            // Sized for the whole sprite, not just the clipped part, so its indices match pixels
            // one to one.
            boolean needAlloc = pixelBuffers[3] == null || bufferSize > pixelBuffers[3].length;
            if (needAlloc)
            {
                pixelBuffers[3] = new int[(bufferSize * 120) / 100];
                GameMidlet.getInstance().initTiming();
            }

            int[] bgBuffer = pixelBuffers[3];

            // Get background pixels
            int srcX0 = x < 0 ? 0 : x;
            // srcX1 and srcY1 reduce to the sprite's far edge limited to the target size.
            int srcX1 = (x + width) > screenWidth ? x + width - ((x + width) - screenWidth) : x + width;
            int srcY0 = y < 0 ? 0 : y;
            int srcY1 = (y + height) > screenHeight ? y + height - ((y + height) - screenHeight) : y + height;

            // The offset and stride put the visible part of the target at the same place it has in
            // the sprite, so bgBuffer[i] lies under pixels[i].
            targetImage.getRGB(bgBuffer, (srcX0 - x) + (srcY0 - y) * width, width, srcX0, srcY0,
                               srcX1 - srcX0, srcY1 - srcY0);

            // As in applyTint, 255 becomes 256, so an opaque tint leaves per-pixel alpha as it is.
            int srcAlpha = tintColor >>> 24;
            if (srcAlpha == 0xFF) srcAlpha = 0x100;

            // Additive blending
            if (blendMode == 1)
            {
                int idx = width * height;
                while (--idx >= 0)
                {
                    int bgColor = bgBuffer[idx];
                    int srcColor = pixels[idx];

                    // Apply alpha
                    int alphaBlend = ((srcColor >>> 24) * srcAlpha) >> 8;
                    // Red and blue are scaled in one multiply; blue's product stays within 16
                    // bits, so it never reaches red, and the masks below pick each out. Full red
                    // at alphaBlend 255 gives 254.
                    int redBlue = (srcColor & 0x00FF00FF) * alphaBlend >> 8;
                    int green = ((srcColor & 0x0000FF00) * alphaBlend >> 8) & 0x0000FF00;

                    // Add with saturation
                    int red = (bgColor & 0x00FF0000) + (redBlue & 0x00FF0000);
                    if (red > 0x00FF0000) red = 0x00FF0000;
                    green = (bgColor & 0x0000FF00) + green;
                    if (green > 0x0000FF00) green = 0x0000FF00;
                    int blue = (bgColor & 0x000000FF) + (redBlue & 0x000000FF);
                    if (blue > 0x000000FF) blue = 0x000000FF;

                    // Alpha is left at 0, but the final drawRGB ignores alpha, so the result draws
                    // opaque.
                    bgBuffer[idx] = red | green | blue;
                }
            }
            else  // Subtractive blending
            {
                int idx = width * height;
                while (--idx >= 0)
                {
                    int bgColor = bgBuffer[idx];
                    int srcColor = pixels[idx];

                    // Apply alpha
                    int alphaBlend = ((srcColor >>> 24) * srcAlpha) >> 8;
                    int redBlue = (srcColor & 0x00FF00FF) * alphaBlend >> 8;
                    int green = ((srcColor & 0x0000FF00) * alphaBlend >> 8) & 0x0000FF00;

                    // Subtract with saturation
                    int red = ((bgColor & 0x00FF0000) - (redBlue & 0x00FF0000));
                    // Each channel is floored at 0, so a subtraction cannot borrow from the next
                    // channel.
                    if (red < 0) red = 0;
                    green = (bgColor & 0x0000FF00) - green;
                    if (green < 0) green = 0;
                    int blue = (bgColor & 0x000000FF) - (redBlue & 0x000000FF);
                    if (blue < 0) blue = 0;

                    bgBuffer[idx] = red | green | blue;
                }
            }

            // With alpha processing off, the blended block replaces what was drawn there.
            g.drawRGB(bgBuffer, 0, width, x, y, width, height, false);
        }
    }

    //-------------------------------------------------
    // Accessors
    //-------------------------------------------------

    public Graphics getCanvasGraphics()
    {
        return canvasGraphics;
    }

    public int getRotation()
    {
        return rotation;
    }

    public int getTintColor()
    {
        return tintColor;
    }

    //-------------------------------------------------
    // Transformations
    //-------------------------------------------------

    public void setScale(int scaleX, int scaleY)
    {
        // Takes effect on the next draw, which compares the resulting size against lastScaleX and
        // lastScaleY.
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void flip(int flip)
    {
        final int hflip = 1;
        final int vflip = 2;

        // Bit 1 mirrors left to right and bit 2 flips top to bottom. It works on buffer 0 in
        // place, so it must follow applyTint.
        if (flip == 0) return;

        int[] pixels = pixelBuffers[0];

        // Both bits together reverse the whole region, which is the same as mirroring and flipping
        // at once.
        if ((flip & (vflip | hflip)) == (vflip | hflip))
        {
            // Flip horizontally and vertically
            int startIndex = 0;
            int endIndex = regionWidth * regionHeight - 1;

            while (endIndex > startIndex)
            {
                int temp = pixels[endIndex];
                pixels[endIndex--] = pixels[startIndex];
                pixels[startIndex++] = temp;
            }
        }
        else if ((flip & hflip) != 0)  // Mirror
        {
            // With an odd width the middle column stays put; width 5 swaps two pairs per row.
            int halfWidth = regionWidth >> 1;
            int leftIndex = 0;
            int rowCount = regionHeight;

            while (--rowCount >= 0)
            {
                int rightIndex = leftIndex + regionWidth - 1;
                int leftEnd = (leftIndex + halfWidth);

                while (leftIndex < leftEnd)
                {
                    int temp = pixels[leftIndex];
                    pixels[leftIndex++] = pixels[rightIndex];
                    pixels[rightIndex--] = temp;
                }

                // leftIndex stopped halfway along the row; adding the rest of the width moves it
                // to the start of the next row.
                leftIndex += (regionWidth - halfWidth);
            }
        }
        else  // Flip vertically
        {
            int lastRow = (regionHeight - 1) * regionWidth;

            // Each column swaps halfHeight pairs from the ends inward; with an odd height the
            // middle row is untouched.
            int halfHeight = regionHeight >> 1;
            int halfSize = halfHeight * regionWidth;

            int colCount = regionWidth;
            while (--colCount >= 0)
            {
                int topIndex = colCount;
                int bottomIndex = lastRow + colCount;
                int topEnd = topIndex + halfSize;

                while (topIndex < topEnd)
                {
                    int temp = pixels[topIndex];
                    pixels[topIndex] = pixels[bottomIndex];
                    pixels[bottomIndex] = temp;
                    topIndex += regionWidth;
                    bottomIndex -= regionWidth;
                }
            }
        }
    }
}
