/*
 * Plays and draws vector-and-image animations packed into short arrays. Each frame has a header:
 * origin, size, part count and a repeat flag. Six shorts per part follow from index 7: command
 * offset, duration and a color split into two halves. advance and seek move through parts and
 * count repeats; isFinished reports when the repeats run out. Drawing either replays a part's
 * commands straight onto a Graphics, or renders them into a shared SpriteImage that is then
 * tinted, rotated and scaled. The static lastFrame/lastPartIndex pair lets a repeat draw of the
 * same part skip re-rendering.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
	private short[][] frames;
	private short[] currentFrame;
	private int partIndex;
	private int elapsed;
	private boolean resetTime;
	private int repeatCount;
	private int remainingRepeats;
	private static int drawStateIndex;
	private static Vector drawStates;
	public static short[] lastFrame;
	public static int lastPartIndex;

	/**
	 * With no loop flag, repeatCount -2 makes setPartIndex take the play mode from each frame's
	 * header instead.
	 */
	public Animation(short[][] frameData) {
		this.init(frameData, -2);
	}

	public Animation(short[] frameData) {
		this(new short[][] { frameData });
	}

	public Animation(short[][] frameData, boolean looping) {
		this.init(frameData, (looping ? -1 : 1));
	}

	public Animation(short[] frameData, boolean looping) {
		this(new short[][] { frameData }, looping);
	}

	public Animation() {
	}

	private void init(short[][] frames, int repeatCount) {
		// Frames held before are released without a flush, since the new ones may share images.
		if (this.frames != null) {
			for (int i = this.frames.length; --i >= 0;) {
				IntMath.retain(this.frames[i], -1);
			}
		}

		this.frames = frames;
		for (int i = frames.length; --i >= 0;) {
			IntMath.retain(frames[i], 1);
		}

		this.setFrame(0, repeatCount, true);
	}

	/**
	 * The target shares this object's frame arrays and gains its own retain on them, so both must
	 * be released separately.
	 */
	public void copyTo(Animation animation) {
		animation.init(this.frames, this.repeatCount);
	}

	public int getPartCount() {
		return this.currentFrame[4];
	}

	public int getTotalTime() {
		int totalTime = 0;
		// Sums the unsigned duration of each part, stepping six shorts per part; e.g. durations
		// 100 and 50 give 150.
		for (int i = 8, j = this.currentFrame[4]; --j >= 0; i += 6) {
			totalTime += this.currentFrame[i] & 0xFFFF;
		}

		return totalTime;
	}

	public short[] getFrameData() {
		return this.currentFrame;
	}

	public int getCommandOffset() {
		return this.currentFrame[7 + this.partIndex * 6] & 32767;
	}

	public void advance(int deltaTime) {
		int duration = this.currentFrame[8 + this.partIndex * 6] & 0xFFFF;

		// Several parts can be crossed in one call; e.g. durations 100 and 50, elapsed 0 and delta
		// 130 end on part 1 with elapsed 30.
		for (this.elapsed += deltaTime; this.elapsed >= duration; duration = this.currentFrame[8 + this.partIndex * 6] & 0xFFFF) {
			this.elapsed -= duration;
			// With resetTime set, leftover time is dropped instead of carried into the next part.
			if (this.resetTime) {
				this.elapsed = 0;
			}

			int partCount = this.currentFrame[4];

			++this.partIndex;
			if (this.partIndex >= partCount) {
				// A negative count never reaches zero, so it loops forever; a positive count is
				// used up one wrap at a time.
				if (this.remainingRepeats > 0) {
					--this.remainingRepeats;
				}

				this.partIndex = 0;
				// On the last repeat the animation parks on its final part with elapsed one short
				// of its duration, so later calls stay there.
				if (this.remainingRepeats == 0) {
					this.partIndex = partCount - 1;
					this.elapsed = duration - 1;
					return;
				}
			}
		}

	}

	public void draw(Graphics g, int x, int y, int color, int rotation, int scale) {
		this.drawFrame(g, null, 0, x, y, color, rotation, scale, scale);
	}

	public void drawFrame(Graphics g, Image targetImage, int blendMode,
			int x, int y, int color, int rotation, int scaleX, int scaleY) {
		// A color whose alpha byte is zero draws nothing at all.
		if ((color & 0xFF000000) == 0) {
			return;
		}
		short[] frame = this.currentFrame;
		short w = this.currentFrame[2];
		short h = this.currentFrame[3];
		int originX = this.currentFrame[0];
		int originY = this.currentFrame[1];
		boolean noCache = IntMath.isUncached(this.currentFrame,
				this.partIndex);

		if (noCache) {
			lastFrame = null;
			lastPartIndex = -1;
		}

		// The cache counts only when this exact frame array and part were the last ones rendered
		// into the shared SpriteImage.
		boolean cacheValid = frame == lastFrame && lastPartIndex == this.partIndex;
		int offset = frame[7 + this.partIndex * 6] & 32767;
		int p = offset + 1 + frame[offset] * 5;
		Image image;
		short flip;
		// A part made of exactly one image command is drawn straight from that image
		if (frame[p] == 1 && frame[p + 1] == 1) {
			originX -= frame[p + 2];
			originY -= frame[p + 3];
			image = (Image) IntMath.images.elementAt(frame[p + 4]);
			flip = frame[p + 5];
		} else {
			image = null;
			flip = 0;
		}

		SpriteImage renderImage;
		// SpriteImages are pooled in drawStates by drawStateIndex; a missing slot is filled with a
		// new one, and initTiming is called each time that happens.
		if (drawStates == null || drawStateIndex >= drawStates.size()) {
			if (drawStates == null) {
				drawStates = new Vector();
			}

			renderImage = new SpriteImage();
			drawStates.addElement(renderImage);
			GameMidlet.getInstance().initTiming();
		} else {
			renderImage = (SpriteImage) drawStates.elementAt(drawStateIndex);
		}

		// A true result from setup or setImage drops the cache, so the commands are rendered,
		// tinted and rotated again.
		if (image == null && renderImage.setup(w, h, originX, originY, !cacheValid) || image != null && renderImage.setImage(image, originX, originY)) {
			lastFrame = null;
			lastPartIndex = -1;
			cacheValid = false;
		}

		// Each later stage is skipped only while every earlier stage was cached and its own
		// setting (tint, then rotation) is unchanged.
		if (cacheValid) {
			cacheValid = renderImage.getTintColor() == color;
		} else {

			if (image == null) {
				this.drawCommands(renderImage.getCanvasGraphics(),
						originX, originY, true);
			}

			if (!noCache) {
				lastFrame = frame;
				lastPartIndex = this.partIndex;
			}
		}

		if (cacheValid) {
			cacheValid = renderImage.getRotation() == rotation;
		} else {
			renderImage.applyTint(color);
			// applyTint reads the source again, so an image part is flipped after it.
			if (image != null && flip != 0) {
				renderImage.flip(flip);
			}
		}

		if (!cacheValid) {
			renderImage.setRotation(rotation);
		}

		renderImage.setScale(scaleX, scaleY);
		renderImage.draw(g, targetImage, blendMode, x, y);
	}

	public void draw(Graphics g, int x, int y) {
		drawAt(g, x, y);
	}

	public void drawAt(Graphics g, int x, int y) {
		this.drawCommands(g, x, y, false);
	}

	/**
	 * ismask is true when rendering into the SpriteImage canvas; then the tint path is skipped to
	 * avoid drawing through drawFrame again.
	 */
	private void drawCommands(Graphics g, int x, int y, boolean ismask) {
		if (!ismask) {
			int color = this.getInterpolatedColor();
			// If the part's interpolated color differs from the constant -8355712, the part is
			// drawn tinted through drawFrame instead of directly.
			if (color != -8355712) {
				this.drawFrame(g, null, 0, x, y, color, 0, 1024, 1024);
				return;
			}
		}

		short[] frame = this.currentFrame;
		int offsetX = x - frame[0];
		int offsetY = y - frame[1];
		boolean clipSet = false;

		int prevClipX = 0;
		int prevClipY = 0;
		int prevClipW = 0;
		int prevClipH = 0;

		short runCount = 0;
		int p = frame[7 + this.partIndex * 6] & 32767;
		// Skips the block of five-short entries counted at the offset, landing on the command
		// count.
		p = p + 1 + frame[p] * 5;
		int size = frame[p++];

		while (--size >= 0) {
			int id = frame[p++];
			int x2;
			int y2;
			int x1;
			int y1;
			if (id == 1) {
				x = frame[p++] + offsetX;
				y = frame[p++] + offsetY;
				Image img = (Image) IntMath.images.elementAt(frame[p++]);
				int flip = frame[p++];
				// Flip bit 0 maps to MIDP's mirror transform (2) and bit 1 to mirror-rotate-180
				// (1); both together give a 180 degree rotation (3). Anchor 20 is TOP|LEFT.
				if (flip != 0) {
					int flipType = 0;
					if ((flip & 1) != 0) {
						flipType = 2;
					}

					if ((flip & 2) != 0) {
						flipType |= 1;
					}

					g.drawRegion(img, 0, 0, img.getWidth(),
							img.getHeight(), flipType, x, y, 20);
				} else {
					g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
				}
			} else if (id == 7) {
				// The clip in force before the first clip command is saved once, so it can be
				// restored at the end.
				if (!clipSet) {
					clipSet = true;
					prevClipX = g.getClipX();
					prevClipY = g.getClipY();
					prevClipW = g.getClipWidth();
					prevClipH = g.getClipHeight();
				}

				x1 = offsetX + frame[p++];
				y1 = offsetY + frame[p++];
				x2 = x1 + frame[p++];
				y2 = y1 + frame[p++];
				// Each clip rectangle is intersected with the saved clip, not the current one;
				// with no overlap the clip is left as it was.
				if (x2 > prevClipX && y2 > prevClipY
						&& x1 < prevClipX + prevClipW && y1 < prevClipY + prevClipH) {
					if (x1 < prevClipX) {
						x1 = prevClipX;
					}

					if (x2 > prevClipX + prevClipW) {
						x2 = prevClipX + prevClipW;
					}

					if (y1 < prevClipY) {
						y1 = prevClipY;
					}

					if (y2 > prevClipY + prevClipH) {
						y2 = prevClipY + prevClipH;
					}

					g.setClip(x1, y1, x2 - x1, y2 - y1);
				}
			} else {
				// The color comes from two shorts: the high half shifted up and the low half taken
				// unsigned.
				g.setColor(frame[p++] << 16 | frame[p++] & 0xFFFF);
				if (id == 4) {
					g.drawLine(offsetX
							+ frame[p++],
							offsetY + frame[p++],
							offsetX + frame[p++],
							offsetY + frame[p++]);
				} else if (id == 3) {
					g.drawRect(offsetX + frame[p++],
							offsetY + frame[p++],
							frame[p++], frame[p++]);
				} else if (id == 2) {
					x1 = offsetX + frame[p++];
					y1 = offsetY + frame[p++];
					x2 = frame[p++];
					y2 = frame[p++];
					g.fillRect(x1, y1, x2, y2);
				} else if (id == 5) {
					x1 = offsetX + frame[p++];
					y1 = offsetY + frame[p++];
					x2 = frame[p++];
					y2 = frame[p++];
					IntMath.fillEllipse(g, x1, y1, x2, y2);
				} else {
					// Any other id is a run of triangles, six shorts each, so p skips runCount*6.
					runCount = frame[p++];
					IntMath.fillTriangles(g, offsetX, offsetY, frame, p, runCount);
					p += runCount * 6;
				}
			}
		}

		if (clipSet) {
			g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
		}

	}

	public void setFrame(int frameIndex, int repeats, boolean resetTime) {
		this.currentFrame = this.frames[frameIndex];
		this.repeatCount = repeats;
		this.resetTime = resetTime;
		this.setPartIndex(0);
	}

	public int getFrameIndex() {
		int frameIndex = 0;
		// Finds the frame by identity, not content, so currentFrame must be one of the arrays in
		// frames.
		for (; this.currentFrame != this.frames[frameIndex]; ++frameIndex) {
		}

		return frameIndex;
	}

	public int getFrameCount() {
		return this.frames.length;
	}

	public void setPartIndex(int partIndex) {
		this.partIndex = partIndex;
		this.remainingRepeats = this.repeatCount;
		// With -2, a zero in header slot 5 plays the frame once; any other value loops it.
		if (this.repeatCount == -2) {
			this.remainingRepeats = -1;
			if (this.currentFrame[5] == 0) {
				this.remainingRepeats = 1;
			}
		}

		this.elapsed = 0;
	}

	public boolean isFinished() {
		return this.remainingRepeats == 0;
	}

	public int getOriginX() {
		return this.currentFrame[0];
	}

	public int getOriginY() {
		return this.currentFrame[1];
	}

	public int getWidth() {
		return this.currentFrame[2];
	}

	public int getHeight() {
		return this.currentFrame[3];
	}

	/**
	 * Unlike init, this flushes after the retain counts drop, and it leaves the object unloaded
	 * until a new init.
	 */
	public void release() {
		if (this.frames != null) {
			for (int i = this.frames.length; --i >= 0;) {
				IntMath.retain(this.frames[i], -1);
			}
			IntMath.flush();
			this.frames = null;
		}

	}

	public void seek(int time) {
		short[] frame = this.currentFrame;

		short partCount = frame[4];

		// Time wraps over the part list; e.g. durations 100 and 50 with time 170 go 70, then 20,
		// landing on part 0. The remainder is dropped because setPartIndex resets elapsed.
		while (true) {
			int p = 8;
			for (int i = 0; i < partCount; ++i) {
				int duration = frame[p] & 0xFFFF;
				p += 6;
				if (time < duration) {
					this.setPartIndex(i);
					return;
				}

				time -= duration;
			}
		}
	}

	public boolean isLoaded() {
		return this.frames != null;
	}

	public void restart(boolean loop) {
		this.setFrame(0, loop ? -1 : 1, false);
	}

	public int getInterpolatedColor() {
		short[] frame = this.currentFrame;
		int nextPart = this.partIndex + 1;
		// After the last part it blends toward part 0, unless the repeats are used up; then it
		// blends toward itself.
		if (nextPart == frame[4]) {
			nextPart = 0;
			if (this.remainingRepeats == 0) {
				nextPart = this.partIndex;
			}
		}

		int fromColor = (frame[9 + this.partIndex * 6] & 0xFFFF) << 16 | frame[10 + this.partIndex * 6] & 0xFFFF;
		int nextOffset = nextPart * 6;
		int toColor = (frame[9 + nextOffset] & 0xFFFF) << 16 | frame[10 + nextOffset] & 0xFFFF;
		int color;
		if (fromColor == toColor) {
			color = fromColor;
		} else {
			int duration = frame[8 + this.partIndex * 6] & 0xFFFF;
			int remaining = duration - this.elapsed;
			// Each ARGB channel is blended linearly by elapsed/duration; e.g. red 200 to 100 over
			// duration 100 at elapsed 25 gives (200*75+100*25)/100 = 175.
			color = (((fromColor >>> 24) * remaining + (toColor >>> 24) * this.elapsed)
					/ duration
					<< 24
					| (((fromColor >> 16 & 255) * remaining + (toColor >> 16 & 255)
							* this.elapsed)
							/ duration
							<< 16
					| (((fromColor >> 8 & 255) * remaining + (toColor >> 8 & 255)
							* this.elapsed)
							/ duration
							<< 8
					| ((fromColor & 255) * remaining + (toColor & 255) * this.elapsed)
							/ duration)));
		}

		return color;
	}
}
