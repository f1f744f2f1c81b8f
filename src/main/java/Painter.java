import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers on the current Graphics: fonts, images, clipping,
 * frames and simple shapes.
 */
public final class Painter {

	private static ShadowFont[] fonts;

	public static Image[] images;

	public static int[] imageIds;

	public static int[] rect;

	public static int titleFontHeight;

	public static int bodyFontHeight;

	/**
	 * The graphics currently drawn to.
	 */
	public static Graphics graphics;

	/**
	 * The width and height of the screen area.
	 */
	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Saved clips for drawTiledImage.
	 */
	private static int clipDepth;

	/**
	 * Room for 10 saved clips. drawTiledImage() pushes and pops one each time, so the depth
	 * returns to its starting value.
	 */
	private static final int[][] clipStack;

	static {
		int[] colors = { 16711680, 65280, 255, 16776960, 16711935, 65535, 12582912, 49152, 192,
				12632064, 12583104, 49344 };
		rect = new int[4];
		clipStack = new int[10][4];
	}

	/**
	 * Sets the font pool. Font 1 is used for text, fonts 0 and 1 for the
	 * font heights.
	 */
	public static final void setFonts(final ShadowFont fontBody, final ShadowFont fontError, final ShadowFont fontFeedback, final ShadowFont fontSubscript) {
		// Fonts are stored in a different order from the parameters: index 0 is fontError, index 1
		// is fontFeedback.
		fonts = new ShadowFont[] { fontError, fontFeedback, fontBody, fontSubscript };
	}

	/**
	 * Reads the font heights and creates the image table if imageCount is positive.
	 */
	public static final void initFonts(final int imageCount) {
		// Needs setFonts() to have run first.
		bodyFontHeight = getFontHeight(1);
		titleFontHeight = getFontHeight(0);

		if (imageCount <= 0) {
			return;
		}

		images = new Image[imageCount];
	}

	/**
	 * Loads the image with the given index if it is not loaded and has a resource id.
	 */
	public static final void loadImage(final int imageIndex) {
		final int fileID;

		if (images[imageIndex] != null) {
			return; // already loaded
		}

		// A negative id leaves the slot null.
		if ((fileID = imageIds[imageIndex]) >= 0) {
			images[imageIndex] = Engine.loadImage(fileID);
		}
	}

	/**
	 * Sets the graphics and screen size, and resets the clip.
	 */
	public static final void setGraphics(final Graphics g, final int screenW, final int screenH) {
		graphics = g;
		screenWidth = screenW;
		screenHeight = screenH;

		// Clears the clip depth for each new frame.
		clipDepth = 0;
		resetClip();
	}

	/**
	 * Resets the clip to the entire screen.
	 */
	public static final void resetClip() {
		graphics.setClip(0, 0, screenWidth, 0 + screenHeight);
	}

	/**
	 * Sets the clip to a band starting at x 0, limited to the screen.
	 *
	 * @return false if the resulting clip is empty
	 */
	public static final boolean setClipRect(final int clipY, final int clipWidth, final int clipHeight) {
		int _clipY = clipY;
		int _clipWidth = clipWidth;
		int _clipHeight = clipHeight;

		if (_clipY < 0) {
			// Example: with clipY -10 and height 30, the band becomes y 0 with height 20.
			_clipHeight += _clipY;
			_clipY = 0;
		}

		if (_clipWidth > screenWidth) {
			_clipWidth = screenWidth;
		}
		if (_clipY + _clipHeight > 0 + screenHeight) {
			_clipHeight = 0 + screenHeight - _clipY;
		}

		graphics.setClip(0, _clipY, _clipWidth, _clipHeight);
		// The clip is set even when it is empty, so the caller must skip drawing when this returns
		// false.
		if (_clipWidth <= 0 || _clipHeight <= 0) {
			return false;
		}
		return true;
	}

	public static final int getFontHeight(final int f) {
		return fonts[f].measureHeight();
	}

	/**
	 * Returns the width of the string in the text font.
	 */
	public static final int getStringWidth(final String text) {
		return fonts[1].measureWidth(text);
	}

	/**
	 * Splits the text into lines of the given width using the text font.
	 */
	public static final String[] splitText(final String src, final int width, final int opt) {
		// The text font is set globally on Widget before wrapping; the opt argument is not used.
		Widget.font = fonts[1];
		return Widget.wrapText(src, width, 0, 0);
	}

	/**
	 * Draws the string with the text font, anchored top left.
	 */
	public static final void drawText(final String str, final int x, final int y, final int freeVar) {
		fonts[1].drawText(graphics, str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Stores in dest a rectangle of the given size aligned on the screen.
	 * The alignment uses Graphics anchor bits: HCENTER or RIGHT horizontally, VCENTER or BOTTOM vertically.
	 * The x and y arguments are not used.
	 */
	public static final void layoutRect(final int[] dest, final int x, final int y, final int rectWidth, final int rectHeight,
										final int alignment) {
		final int areaWidth = rectWidth;
		final int areaHeight = rectHeight;
		dest[2] = areaWidth;
		dest[3] = areaHeight;

		final int outerWidth = screenWidth;
		final int outerHeight = screenHeight;

		int x2, y2;

		x2 = 0;
		if ((alignment & Graphics.HCENTER) != 0) {
			// centered
			x2 += (outerWidth - areaWidth) / 2;

		} else if ((alignment & Graphics.RIGHT) != 0) {
			// right aligned
			x2 += outerWidth - areaWidth;
		} else {
			// left aligned
		}

		y2 = 0;
		if ((alignment & Graphics.VCENTER) != 0) {
			// centered
			y2 += (outerHeight - areaHeight) / 2;
		} else if ((alignment & Graphics.BOTTOM) != 0) {
			// bottom aligned
			y2 += outerHeight - areaHeight;
		} else {
			// top aligned
		}

		dest[0] = x2;
		dest[1] = y2;
	}

	/**
	 * Draws the background over the whole screen.
	 */
	public static final void drawBackdrop(final int swapTime, final int stepTime) {
		Widget.drawBackground(graphics, 0, 0, screenWidth, screenHeight, swapTime, stepTime, 4);
	}

	/**
	 * Draws an image.
	 */
	public static final void drawImage(final int imageHandle, final int x, final int y) {
		final Image img = images[imageHandle];
		// Anchor 0 means top left. The image must be loaded, because a null image makes drawImage
		// throw.
		graphics.drawImage(img, x, y, 0);
	}

	/**
	 * Draws one tile of an image. Tiles are numbered down each column first.
	 */
	public static final void drawTiledImage(final int imageHandle, final int tileWidth, final int tileHeight, final int tileNo, final int imgX,
											final int imgY) {
		// skip tiles that lie entirely off screen
		if (imgX + tileWidth < 0 || imgY + tileHeight < 0 || imgX >= screenWidth || imgY >= screenHeight) {
			return;
		}

		final Image img = images[imageHandle];

		// number of tile rows in the image
		final int rows = img.getHeight() / tileHeight;

		final int col = tileNo / rows;
		final int row = tileNo % rows;

		int clipW = tileWidth;
		int clipH = tileHeight;
		int clipX = imgX;
		int clipY = imgY;

		int currentClipWidth = graphics.getClipWidth();
		int currentClipHeight = graphics.getClipHeight();

		boolean visible = true;
		int correctx, correcty;
		// shrink the tile rectangle until it lies inside the current clip
		if ((correctx = graphics.getClipX() - clipX) > 0) {
			clipX += correctx;
			clipW -= correctx;
			if (clipW <= 0) {
				visible = false;
			}
		} else {
			currentClipWidth += correctx;
		}

		if (visible) {
			if ((correcty = graphics.getClipY() - clipY) > 0) {
				clipY += correcty;
				clipH -= correcty;
				if (clipH <= 0) {
					visible = false;
				}
			} else {
				currentClipHeight += correcty;
			}
		}

		if (visible && (correctx = clipW - currentClipWidth) > 0) {
			clipW -= correctx;
			if (clipW <= 0) {
				visible = false;
			}
		}

		if (visible && (correcty = clipH - currentClipHeight) > 0) {
			clipH -= correcty;
			if (clipH <= 0) {
				visible = false;
			}
		}

		if (!visible) {
			return;
		}

		// == Cache the current clip range
		int freeIdx = clipDepth++;
		clipStack[freeIdx][0] = graphics.getClipX();
		clipStack[freeIdx][1] = graphics.getClipY();
		clipStack[freeIdx][2] = graphics.getClipWidth();
		clipStack[freeIdx][3] = graphics.getClipHeight();

		graphics.setClip(clipX, clipY, clipW, clipH);

		// == Draw image tile ==
		graphics.drawImage(img, imgX - tileWidth * col, imgY - row * tileHeight, 0);

		// == Restore the clip ==
		freeIdx = --clipDepth;
		graphics.setClip(clipStack[freeIdx][0], clipStack[freeIdx][1], clipStack[freeIdx][2], clipStack[freeIdx][3]);
	}

	/**
	 * Fills a 20x20 square.
	 */
	public static final void fillSquare(final int x, final int y, final int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, 20, 20);
	}

	/**
	 * Draws a border of three lines around the rectangle bounds, or fills it if
	 * the rectangle is too small.
	 *
	 * @param color
	 *            the color of the border.
	 * @param borderThickness
	 *            distance of the outer line from the rectangle.
	 * @param underlineY
	 *            not used.
	 */
	public static final void drawBorder(final int[] bounds, final int color, final int borderThickness, final int underlineY) {
		graphics.setColor(color & 0x00ffffff);

		// Example: thickness 1 gives an adjustment of -4, so a rectangle with a smallest side of 4
		// or less is filled instead of framed.
		if (MathUtil.min(bounds[2], bounds[3]) + ((borderThickness - 3) << 1) <= 0) {
			graphics.fillRect(bounds[0] - borderThickness, bounds[1] - borderThickness,
					bounds[2] + (borderThickness << 1), bounds[3] + (borderThickness << 1));
		} else {
			for (int i = 0; i < 3; i++) {
				final int adj = borderThickness - i;
				graphics.drawRect(bounds[0] - adj, bounds[1] - adj, bounds[2] + (adj << 1) - 1, bounds[3]
						+ (adj << 1) - 1);
			}
		}
	}

	/**
	 * Fill a rectangle.
	 */
	public static final void fillRect(final int[] bounds, final int c) {
		graphics.setColor(c);
		graphics.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	/**
	 * Fill the entire clip range.
	 */
	public static final void fillClip(final int c) {
		graphics.setColor(c);
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
	}

	/**
	 * Fills a quarter circle; with shadow set, a dark quarter is drawn first and
	 * the colored one one pixel smaller on top.
	 * arcAngle is not used.
	 */
	public static final void drawCorner(final int cornerX, final int cornerY, final int radius, final int angle, final int arcAngle,
										 final int color, final boolean shadow) {
		if (shadow) {
			// The shadow color is a fixed constant.
			graphics.setColor(3365744);
			graphics.fillArc(cornerX - radius, cornerY - radius, radius << 1, radius << 1, angle, 90);

			graphics.setColor(color);
			int x = 0;
			int y = 0;
			// Moves the smaller top arc away from the shadow edge, depending on which quarter is
			// drawn.
			if (angle == 180 || angle == 270) {
				y++;
			}
			if (angle == 0 || angle == 270) {
				x++;
			}
			graphics.fillArc(cornerX - radius + x, cornerY - radius + y, (radius << 1) - 1, (radius << 1) - 1, angle, 90);
		} else {
			graphics.setColor(color);
			graphics.fillArc(cornerX - radius, cornerY - radius, radius << 1, radius << 1, angle, 90);
		}
	}

	/**
	 * Fills a 20x20 square and draws one rounded corner on it.
	 */
	public static final void drawButton(final int x, final int y, final int fillColor, final int cornerX,
										final int cornerY, final int angle, final int cornerColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, 20, 20);

		// An outer ring of radius 7 in a fixed color, then the given color at radius 5 with
		// shadow.
		drawCorner(cornerX, cornerY, 7, angle, 90, 16441770, false);
		drawCorner(cornerX, cornerY, 5, angle, 90, cornerColor, true);
	}

	/**
	 * Fills a 20x20 square and draws two rounded corners on it, at 180 and 0 degrees.
	 */
	public static final void drawDoubleCorners(final int x, final int y, final int fillColor, final int corner1X,
											   final int corner1Y, final int corner2X, final int corner2Y, final int cornerColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, 20, 20);

		drawCorner(corner1X, corner1Y, 7, 180, 90, 16441770, false);
		drawCorner(corner2X, corner2Y, 7, 0, 90, 16441770, false);
		drawCorner(corner1X, corner1Y, 5, 180, 90, cornerColor, true);
		drawCorner(corner2X, corner2Y, 5, 0, 90, cornerColor, true);
	}

	/**
	 * Draws a triangle of bars of growing length, pointing in one of the four
	 * directions of MathUtil.DX / MathUtil.DY.
	 *
	 * @param x
	 * @param y
	 * @param size number of bars
	 * @param angle direction index 0..3
	 * @param color
	 */
	public static final void drawRotatedBars(final int x, final int y, final int size, final int angle, final int color) {
		graphics.setColor(color);

		for (int thickness = 0; thickness < size; thickness++) {
			// position of the bar across and along the direction
			final int across = -size / 2 + thickness;
			final int along = -thickness;
			final int length = (thickness << 1) + 1;

			final int dirX = MathUtil.DX[angle];
			final int dirY = MathUtil.DY[angle];

			int tx = x + (-dirX * across - dirY * along);
			int ty = y + (dirX * along - dirY * across);
			int wx = -dirX - dirY * length;
			int wy = dirX * length - dirY;
			if (wx < 0) {
				tx += wx + 1;
				wx = -wx;
			}
			if (wy < 0) {
				ty += wy + 1;
				wy = -wy;
			}

			graphics.fillRect(tx, ty, wx, wy);
		}
	}

	/**
	 * Fills a rectangle with the given color.
	 */
	public static final void fillRectColor(final int x, final int y, final int width, final int height, final int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Draws a black framed panel if it is large enough, then the widget.
	 */
	public static final void drawPanel(final Widget w, final int[] dimen, final int font1, final int font2) {

		if (dimen[2] > 1 && dimen[3] > 1) {

			final int x = dimen[0];
			final int y = dimen[1];
			final int width = dimen[2];
			final int height = dimen[3];

			final int bgColor = 0;

			graphics.setColor(bgColor);

			graphics.fillRect(x, y, width, height);

			// draw the frame
			GameBase.drawFrame(graphics, x, y, width, height);
		}

		w.paint(graphics, dimen[0], dimen[1]);
	}
}
