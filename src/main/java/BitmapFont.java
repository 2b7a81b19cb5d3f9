/*
 * Draws text either from a glyph atlas image or, as a fallback, with a MIDP system font that can
 * have a one-pixel outline. The constructor reads the atlas metrics from a stream and indexes the
 * glyphs in an open-addressed hash table keyed by character. Width, height and drawing all branch
 * on the same useImages-and-image test.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
	private Image image;
	private Font font;
	private int color;
	private int outlineColor;
	private boolean outlined;
	private int spacing;
	private int ascent;
	private int descent;
	private byte[] xOffsets;
	private short[] yOffsets;
	private byte[] widths;
	private byte[] heights;
	private byte[] baselines;
	private int[] hashTable;

	public BitmapFont(Image fontImage, DataInputStream data, Font
			systemFont, int color, int outlineColor) throws IOException {
		if (DCEvolution.useImages && fontImage != null) {
			this.image = fontImage;

			int count = data.readShort();
			this.spacing = data.readByte();
			this.ascent = data.readByte();
			this.descent = data.readByte();

			int hashTableSize;
			// The table size is the smallest power of two not below count*4/3; e.g. count 90 gives
			// 128. The power of two lets the mask stand in for a modulo.
			for (hashTableSize = 1; hashTableSize < count * 4 / 3; hashTableSize <<= 1) {
			}

			this.initHash(hashTableSize);
			this.xOffsets = new byte[count];
			this.yOffsets = new short[count];
			this.widths = new byte[count];
			this.heights = new byte[count];
			this.baselines = new byte[count];

			while (true) {
				// Each group is a byte length and a start character, followed by that many
				// consecutive characters; glyphs fill the arrays from the end backward.
				while (count > 0) {
					int groupLength = data.read();
					char start = data.readChar();

					while (groupLength-- > 0) {
						--count;
						this.xOffsets[count] = data.readByte();
						this.yOffsets[count] = data.readShort();
						this.widths[count] = data.readByte();
						this.heights[count] = data.readByte();
						this.baselines[count] = data.readByte();

						this.putGlyph(start, (short) count);
						++start;
					}
				}

				return;
			}
		} else {
			this.font = systemFont;
			this.color = color;
			this.outlineColor = outlineColor;
			this.outlined = outlineColor != -1;
		}
	}

	private int glyphIndex(char c) {
		int i = this.findGlyph(c);
		// Characters without a glyph are shown as the space glyph.
		if (i == -1) {
			i = this.findGlyph(' ');
		}

		return i;
	}

	public final int stringWidth(String text) {
		if (DCEvolution.useImages && this.image != null) {
			int width = 0;

			for (int i = 0; i < text.length(); ++i) {
				int glyph = this.glyphIndex(text.charAt(i));
				width += this.widths[glyph] + this.spacing;
			}

			// Spacing is added after every glyph; a negative trailing spacing is taken back. E.g.
			// widths 5 and 6 with spacing -1 give 9, then 10.
			if (this.spacing < 0) {
				width -= this.spacing;
			}

			return width;
		} else {
			// The outline adds one pixel on each side, hence the extra 2.
			return this.font.stringWidth(text) + (this.outlined ? 2 : 0);
		}
	}

	public int charWidth(char c) {
		if (DCEvolution.useImages && this.image != null) {
			int glyph = this.glyphIndex(c);
			return this.widths[glyph] + this.spacing;
		} else {
			return this.font.charWidth(c);
		}
	}

	public int getMaxCharWidth() {
		return this.charWidth('W') + this.getPadding();
	}

	public int getPadding() {
		if (DCEvolution.useImages && this.image != null) {
			return 0;
		} else {
			return this.outlined ? 2 : 0;
		}
	}

	public final int getHeight() {
		if (DCEvolution.useImages && this.image != null) {
			return this.ascent + this.descent;
		} else {
			return this.font.getHeight() + (this.outlined ? 2 : 0);
		}
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		if (DCEvolution.useImages && this.image != null) {
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= this.stringWidth(text) >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= this.stringWidth(text);
			}

			// y is turned into a baseline: TOP moves it down by ascent and BOTTOM moves it up by
			// descent.
			if ((anchor & Graphics.TOP) != 0) {
				y += this.ascent;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= this.descent;
			}

			// Vertically centred text draws nothing on the image path.
			if ((anchor & Graphics.VCENTER) != 0) {
				return;
			}

			int prevClipX = g.getClipX();
			int prevClipY = g.getClipY();
			int prevClipW = g.getClipWidth();
			int prevClipH = g.getClipHeight();

			for (int i = 0; i < text.length(); ++i) {
				char c = text.charAt(i);
				int glyph = this.glyphIndex(c);
				byte width = this.widths[glyph];
				if (c != ' ') {
					byte baseline = this.baselines[glyph];
					byte height = this.heights[glyph];
					int clipRight = prevClipX + prevClipW;
					int clipBottom = prevClipY + prevClipH;
					// The clip is the glyph's cell intersected with the caller's clip; the whole
					// atlas is then drawn, offset so that only this glyph shows through.
					int clipLeft = IntMath.max(prevClipX, x);
					int clipTop = IntMath.max(prevClipY, y
							- baseline);
					int clipW = IntMath.max(clipLeft, IntMath.min(
							clipRight, x + width))
							- clipLeft;
					int clipH = IntMath.max(clipTop,
							IntMath.min(clipBottom, y - baseline + height))
							- clipTop;
					g.setClip(clipLeft, clipTop, clipW, clipH);
					g.drawImage(this.image, x
							- (this.xOffsets[glyph] & 255), y
							- this.yOffsets[glyph] - baseline, Graphics.TOP | Graphics.LEFT);
				}

				x += width + this.spacing;
			}

			g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
		} else {
			g.setFont(this.font);
			int oldColor = g.getColor();
			if (this.outlined) {
				// The text moves one pixel inward at the anchored edge so the outline stays within
				// the anchor box.
				if ((anchor & Graphics.LEFT) != 0) {
					++x;
				} else if ((anchor & Graphics.RIGHT) != 0) {
					--x;
				}

				if ((anchor & Graphics.TOP) != 0) {
					++y;
				} else if ((anchor & Graphics.BOTTOM) != 0) {
					--y;
				}

				g.setColor(this.outlineColor);
				// The outline is the text drawn four times, shifted one pixel up, left, right and
				// down, before the main color is drawn on top.
				g.drawString(text, x, y - 1, anchor);
				g.drawString(text, x - 1, y, anchor);
				g.drawString(text, x + 1, y, anchor);
				g.drawString(text, x, y + 1, anchor);
			}

			// One fixed label string is always drawn in red instead of the font color.
			if (text.equals("更多游戏")) {
				g.setColor(0xFF0000);
			} else {
				g.setColor(this.color);
			}

			g.drawString(text, x, y, anchor);
			g.setColor(oldColor);
		}
	}

	private void initHash(int size) {
		this.hashTable = new int[size];
	}

	private void putGlyph(char c, short index) {
		int hash = this.hash(c);

		// Linear probing from the hashed slot; the loop is bounded by the table size.
		for (int i = 0; i < this.hashTable.length; ++i) {
			if (this.hashTable[hash & this.hashTable.length - 1] == 0) {
				// Each slot packs the character in the high 16 bits and the glyph index in the low
				// 16; zero marks an empty slot.
				this.hashTable[hash & this.hashTable.length - 1] = c << 16
						| index & 0xFFFF;
				break;
			}

			++hash;
		}
	}

	private int findGlyph(char c) {
		int hash = this.hash(c);

		for (int i = 0; i < this.hashTable.length; ++i) {
			int value = this.hashTable[hash & this.hashTable.length - 1];
			// An empty slot ends the probe chain, so the character is absent.
			if (value == 0) {
				break;
			}

			if (value >>> 16 == c) {
				return value & 0xFFFF;
			}

			++hash;
		}

		return -1;
	}

	private int hash(char c) {
		return (c + 4660) * (c + 17185);
	}
}
