/*
 * Reads a sprite sheet's binary description from a stream. It has a table of image regions, frames
 * made of 4-byte parts, and animation rows of frame and duration byte pairs. selectImage attaches
 * one of GameCanvas's shared images by kind, and drawFrame draws each part of a frame. To draw a
 * part, it clips the screen to the part's rectangle and draws the whole image shifted so only that
 * region shows through.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    Image image;
    int kind = -1;
    /**
     * Four bytes per region: source x, y, width and height in the image, each read unsigned.
     */
    byte[] regions;
    /**
     * Eight bytes per frame: the first four are filled when flag 128 is set, the last four when
     * flag 64 is set.
     */
    byte[] frameOffsets;
    /**
     * Each frame holds 4-byte parts: region index, transform bits, then signed x and y offsets.
     */
    byte[][] frames;
    byte[][] cells;
    byte[] cellCounts;
    byte[] cellGroups;
    short[] cellOffsets;

    public int load(InputStream stream) throws Exception {
        // Counts the bytes consumed, and load returns that count. Each short adds 2 and each
        // single byte adds 1.
        int bytes = 0;
        this.kind = GameCanvas.readShort(stream);
        bytes += 2;
        int regionCount = GameCanvas.readShort(stream);
        bytes += 2;
        this.regions = new byte[regionCount * 4];
        bytes += GameCanvas.readBytes(stream, this.regions, 0, regionCount * 4);
        int frameCount = GameCanvas.readShort(stream);
        bytes += 2;
        this.frameOffsets = new byte[frameCount * 8];
        this.frames = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // The first byte of each frame header is read and discarded; the count for it is added
            // at the next step.
            GameCanvas.readByte(stream);
            int flags = GameCanvas.readByte(stream);
            int quadCount = GameCanvas.readByte(stream);
            bytes += 3;
            this.frames[i] = new byte[quadCount * 4];
            bytes += GameCanvas.readBytes(stream, this.frames[i], 0, quadCount * 4);
            if ((flags & 128) != 0) {
                bytes += GameCanvas.readBytes(stream, this.frameOffsets, i * 8, 4);
            }
            if ((flags & 64) != 0) {
                bytes += GameCanvas.readBytes(stream, this.frameOffsets, i * 8 + 4, 4);
            }
        }
        int cellCount = GameCanvas.readShort(stream);
        bytes += 2;
        this.cellCounts = new byte[cellCount];
        this.cells = new byte[cellCount][];
        this.cellGroups = new byte[cellCount];
        this.cellOffsets = new short[cellCount * 4];
        for (int i = 0; i < cellCount; i++) {
            // size covers the rest of the record: the count byte, the pairs, the group byte and
            // any shorts that follow.
            int size = GameCanvas.readByte(stream);
            int numCells = GameCanvas.readByte(stream);
            bytes += 2;
            this.cellCounts[i] = (byte) numCells;
            this.cells[i] = new byte[numCells * 2];
            bytes += GameCanvas.readBytes(stream, this.cells[i], 0, numCells * 2);
            this.cellGroups[i] = (byte) GameCanvas.readByte(stream);
            bytes++;
            // Read the remaining bytes of the record as 16-bit offsets
            int remaining = (size - 1 - numCells * 2 - 1) / 2;
            for (int k = 0; k < remaining; k++) {
                this.cellOffsets[i * 4 + k] = (short) GameCanvas.readShort(stream);
                bytes += 2;
            }
        }
        return bytes;
    }

    boolean selectImage() {
        // Select the correct image based on sprite type
        switch (this.kind) {
            default:
                break;
            // Kinds without a case leave image as it was.
            case 28:
                this.image = GameCanvas.princeImage;
                break;
            case 29:
                this.image = GameCanvas.sandmanImage;
                break;
            case 30:
                this.image = GameCanvas.fireImage;
                break;
            case 31:
                this.image = GameCanvas.waterImage;
                break;
            case 32:
                this.image = GameCanvas.miscImage;
                break;
        }
        return true;
    }

    public int getCellDuration(int row, int col) {
        // Both lookups return -1 for a row or column outside the loaded data. The stored bytes are
        // signed.
        if (row < 0 || row >= this.cellCounts.length) {
            return -1;
        }
        if (col < 0 || col >= this.cellCounts[row]) {
            return -1;
        }
        return this.cells[row][col * 2 + 1];  // Ticks the cell shows (odd index)
    }

    public int getCellFrame(int row, int col) {
        if (row < 0 || row >= this.cellCounts.length) {
            return -1;
        }
        if (col < 0 || col >= this.cellCounts[row]) {
            return -1;
        }
        return this.cells[row][col * 2];  // Frame the cell shows (even index)
    }

    public void drawFrame(int destX, int destY, boolean flipX, boolean flipY, int frameIndex) {
        byte[] frame = this.frames[frameIndex];

        // Get image dimensions for bounds checking
        int imageWidth = this.image.getWidth();
        int imageHeight = this.image.getHeight();

        // Process each region of the frame
        for (int i = 0; i < frame.length; i += 4) {
            int regionOffset = (frame[i] & 255) * 4;  // Get region index
            int transform = frame[i + 1] & 255;       // Get transform flags

            // Read region coordinates from main table
            int srcX = this.regions[regionOffset] & 255;
            int srcY = this.regions[regionOffset + 1] & 255;
            int width = this.regions[regionOffset + 2] & 255;
            int height = this.regions[regionOffset + 3] & 255;

            // Clamp to image bounds
            if (srcX + width > imageWidth) width = imageWidth - srcX;
            if (srcY + height > imageHeight) height = imageHeight - srcY;
            // Regions that fall wholly outside the image after clamping draw nothing.
            if (width <= 0 || height <= 0) continue;  // Skip invalid regions after clamping

            // Apply horizontal/vertical offset and flipping
            int finalX = destX;
            int finalY = destY;

            if (flipX) {
                // Mirror horizontally
                finalX -= frame[i + 2];
                // Flipping the whole frame negates each part's offset and toggles that part's own
                // mirror bit.
                transform ^= 1;
            } else {
                finalX += frame[i + 2];
            }

            if (flipY) {
                // Mirror vertically
                finalY -= frame[i + 3];
                transform ^= 2;
            } else {
                finalY += frame[i + 3];
            }

            // Apply rotation adjustments
            int rotatedWidth, rotatedHeight;

            // The anchoring keeps a part in the same place whether or not it is mirrored or
            // turned.
            if ((transform & 4) != 0) {
                // Bit 4 swaps width/height
                if ((transform & 1) == 0) {
                    finalX -= height;
                }
                if ((transform & 2) != 0) {
                    finalY -= width;
                }
                rotatedWidth = height;
                rotatedHeight = width;
            } else {
                if ((transform & 1) != 0) {
                    finalX -= width;
                }
                if ((transform & 2) != 0) {
                    finalY -= height;
                }
                rotatedWidth = width;
                rotatedHeight = height;
            }

            // Map the transform to a drawRegion transform and the matching source coordinates
            int rotationType;

            // Mirrors and quarter turns are drawn from a whole-image transform, so source
            // coordinates are moved to where the region lands in the transformed image. Example:
            // imageWidth 100, srcX 10, width 20 gives srcX 70.
            switch (transform) {
                // rotationType values are the MIDP Sprite transform constants: for example 2 is
                // TRANS_MIRROR and 1 is TRANS_MIRROR_ROT180, which flips vertically.
                case 0:
                    rotationType = 0;
                    break;
                case 1:
                    rotationType = 2;
                    srcX = imageWidth - srcX - width;
                    break;
                case 2:
                    rotationType = 1;
                    srcY = imageHeight - srcY - height;
                    break;
                case 3:
                    rotationType = 3;
                    srcX = imageWidth - srcX - width;
                    srcY = imageHeight - srcY - height;
                    break;
                case 4:
                    rotationType = 5;
                    int temp = srcX;
                    srcX = imageHeight - srcY - height;
                    srcY = temp;
                    break;
                case 5:
                    rotationType = 4;
                    temp = srcX;
                    srcX = srcY;
                    srcY = temp;
                    break;
                case 6:
                    rotationType = 7;
                    temp = srcX;
                    srcX = imageHeight - srcY - height;
                    srcY = imageWidth - temp - width;
                    break;
                case 7:
                    rotationType = 6;
                    temp = srcX;
                    srcX = srcY;
                    srcY = imageWidth - temp - width;
                    break;
                default:
                    rotationType = 0;
                    break;
            }

            // Clip the region to the rows between 30 and 290
            if (finalY + rotatedHeight >= 30 && finalY < 290) {
                if (finalY < 30) {
                    GameCanvas.screenGraphics.setClip(finalX, 30, rotatedWidth, rotatedHeight - 30 + finalY);
                    GameCanvas.screenGraphics.clipRect(finalX, 30, rotatedWidth, rotatedHeight - 30 + finalY);
                } else if (finalY + rotatedHeight > 290) {
                    GameCanvas.screenGraphics.setClip(finalX, finalY, rotatedWidth, 290 - finalY);
                    GameCanvas.screenGraphics.clipRect(finalX, finalY, rotatedWidth, 290 - finalY);
                } else {
                    GameCanvas.screenGraphics.setClip(finalX, finalY, rotatedWidth, rotatedHeight);
                    GameCanvas.screenGraphics.clipRect(finalX, finalY, rotatedWidth, rotatedHeight);
                }

                // Drawing the whole image under a clip shows just the region, offset by its source
                // position.
                if (rotationType == 0) {
                    // Use regular drawImage when no transform is needed
                    GameCanvas.screenGraphics.drawImage(this.image,
                        finalX - srcX, finalY - srcY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Mirrored and turned regions are drawn through drawRegion with the whole image
                    GameCanvas.screenGraphics.drawRegion(this.image,
                        0, 0, this.image.getWidth(), this.image.getHeight(),
                        rotationType, finalX - srcX, finalY - srcY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
