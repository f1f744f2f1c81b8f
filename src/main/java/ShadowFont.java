/*
 * Draws and measures text in a fixed font and colour, with an optional outline. The outline is the
 * text drawn in shadowColor at the four orthogonal one-pixel offsets around a position moved one
 * pixel down and right. A shadowColor of -1 turns the outline off.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ShadowFont {


	Font font;


	private int color;

	private int shadowColor;

	boolean hasShadow;

	public ShadowFont(Font font, int color, int shadowColor) {
		this.font = font;

		this.color = color;

		this.shadowColor = shadowColor;

		this.hasShadow = shadowColor != -1;
	}


	public final int measureWidth(String text) {

		// After the shift the outline spans x to x+2, so two pixels are added.
		return font.stringWidth(text) + (hasShadow ? 2 : 0);
	}

	public final int measureHeight() {
		return font.getHeight() + (hasShadow ? 2 : 0);
	}

	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);


		int oldColor = g.getColor();


		if (hasShadow) {
			x++;
			y++;


			g.setColor(shadowColor);

			g.drawString(text, x, y - 1, anchor);

			g.drawString(text, x - 1, y, anchor);

			g.drawString(text, x + 1, y, anchor);

			g.drawString(text, x, y + 1, anchor);
		}


		g.setColor(color);

		g.drawString(text, x, y, anchor);


		g.setColor(oldColor);
	}

}
