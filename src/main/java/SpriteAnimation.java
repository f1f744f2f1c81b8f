/*
 * Plays frame animations stored as short arrays, one per sequence, and draws the current frame as
 * a list of image, rectangle and line commands. Constructing or copying an instance adds each
 * sequence's images to the ImageBank use counts and release takes them off, so each instance needs
 * one release. setSequence picks a sequence and loop mode, advance steps through frames by their
 * durations, and draw renders the current frame relative to the sequence origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

	
	private short[][] frames;
	
	private short[] currentFrame;

	
	private int frameIndex;

	private int elapsed;

	private boolean stopped;

	
	/**
	 * -1 loops forever, a positive value plays that many passes, and -2 takes the choice from
	 * header slot 5 of the sequence.
	 */
	private int loopMode;
	
	private int loopsLeft;


	
	private SpriteAnimation(short[][] sequences) {
		setFrames(sequences, -2);
	}

	
	public SpriteAnimation(short[][] sequences, boolean loop) {
		setFrames(sequences, loop ? -1 : 1);
	}

	
	public SpriteAnimation() {
	}


	
	/**
	 * The copy shares the same arrays but adds its own use counts, so it must be released
	 * separately.
	 */
	public final SpriteAnimation copy() {
		if (loopMode == -2) {
			return new SpriteAnimation(frames);
		}

		return new SpriteAnimation(frames, loopMode == -1);
	}


	private void setFrames(short[][] frames, int loopMode) {
		if (this.frames != null) {
			release();
		}

		this.frames = frames;

		int i = frames.length;

		while (--i >= 0) {
			if (frames[i] != null) {
				ImageBank.adjustUseCounts(frames[i], 1);
			}
		}

		setSequence(0, loopMode);
	}


	
	public final void advance(int ticks) {
		// Per-frame entries are six shorts from index 6: the draw offset first, then the duration.
		short duration = currentFrame[7 + frameIndex * 6];
		
		elapsed += ticks;

		
		while (elapsed >= duration) {
			elapsed -= duration;

			// setSequence sets stopped, so leftover time is dropped after each frame change and,
			// with positive durations, one call steps at most one frame.
			if (stopped) {
				elapsed = 0;
			}

			short length = currentFrame[4];

			frameIndex += 1;

			if (frameIndex >= length) {
				if (loopsLeft > 0) {
					loopsLeft--;
				}

				frameIndex = 0;

				// When the loops run out, the last frame is held and isFinished returns true. -1
				// never reaches 0 because only positive counts are decremented. Example: loopMode
				// 1 stops on frame length-1 after one pass.
				if (loopsLeft == 0) {
					frameIndex = length - 1;
				}
			}


			duration = currentFrame[7 + frameIndex * 6];
		}
	}

	
	public final void draw(Graphics g, int x, int y) {
		
		x -= currentFrame[0];
		y -= currentFrame[1];

		int i = 6 + frameIndex * 6;

		int offset = currentFrame[i];
		
		// The top bit is masked off, leaving the offset of the frame's data.
		offset &= 0x7fff;

		i = offset + 1;

		
		// Skips the block of five-short records whose count is stored at offset, landing on the
		// command count.
		int k = i + currentFrame[i - 1] * 5;

		
		int len = currentFrame[k++];

		// each command: 1 = image, 2 = filled rect, 3 = rect outline, 4 = line
		while (--len >= 0) {
			
			short type = currentFrame[k++];

			if (type == 1) {
				
				int dx = currentFrame[k++] + x;
				
				int dy = currentFrame[k++] + y;


				short imageId = currentFrame[k++];
				
				Image image = (Image) ImageBank.imageCache.elementAt(imageId);


				short transform = currentFrame[k++];
				

				if (transform != 0) {
					int t = 0;

					// Flag 1 (x flip) maps to TRANS_MIRROR (2), flag 2 (y flip) to TRANS_MIRROR_ROT180
					// (1); both together give TRANS_ROT180 (3).
					if ((transform & 1) != 0) {
						t = 2;
					}

					if ((transform & 2) != 0) {
						t |= 1;
					}


					g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), t, dx, dy, Graphics.TOP | Graphics.LEFT);

				} else {
					g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
				}


				continue;
			}


			// The colour is packed in two shorts; masking the low one stops sign extension, so
			// 0x00FF and 0x8000 give 0x00FF8000.
			int col = currentFrame[k++] << 0x10;
			
			col |= currentFrame[k++] & 0xffff;


			g.setColor(col);


			if (type == 4) {
				
				int x1 = x + currentFrame[k++];
				
				int y1 = y + currentFrame[k++];

				int x2 = x + currentFrame[k++];
				
				int y2 = y + currentFrame[k++];


				g.drawLine(x1, y1, x2, y2);

			} else if (type == 3) {
				
				int x1 = x + currentFrame[k++];
				
				int y1 = y + currentFrame[k++];


				int w = currentFrame[k++];
				
				int h = currentFrame[k++];


				g.drawRect(x1, y1, w, h);

			} else if (type == 2) {
				
				int x1 = x + currentFrame[k++];
				
				int y1 = y + currentFrame[k++];


				int w = currentFrame[k++];
				
				int h = currentFrame[k++];


				g.fillRect(x1, y1, w, h);
			}
		}
	}

	
	public final void setSequence(int sequence, int loopMode) {
		currentFrame = frames[sequence];

		this.loopMode = loopMode;


		elapsed = frameIndex = 0;
		
		stopped = true;


		loopsLeft = loopMode;

		if (loopMode == -2) {
			loopsLeft = -1;


			// In mode -2, header slot 5 equal to 0 plays once and any other value loops.
			if (currentFrame[5] == 0) {
				loopsLeft = 1;
			}
		}


		elapsed = 0;
	}


	public final int currentIndex() {
		int i = 0;


		// Matches the current sequence by reference against the stored arrays.
		while (currentFrame != frames[i]) {
			i++;
		}


		return i;
	}


	public final int getSequenceCount() {
		return frames.length;
	}


	public final boolean isFinished() {
		
		if (loopsLeft == 0) {
			return true;
		}
		
		return false;
	}


	public final int getOriginX() {
		return currentFrame[0];
	}

	
	public final int getOriginY() {
		return currentFrame[1];
	}


	public final int getWidth() {
		return currentFrame[2];
	}


	public final int getHeight() {
		return currentFrame[3];
	}

	public final void release() {
		if (frames != null) {
			int i = frames.length;

			
			while (--i >= 0) {
				ImageBank.adjustUseCounts(frames[i], -1);
			}


			ImageBank.releaseUnused();
			
			frames = null;
		}
	}

}
