package velrivel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Light text over a dark shadow, so it reads on any background.
 */
final class TextRenderer
{

	static void drawText(Graphics g, String text, int x, int y, int anchor, Font style, int shadow)
	{
		g.setFont(style);
		g.setColor(0x101020);
		// The shadow is drawn first, offset down and right by shadow pixels, so the white text
		// lies over it.
		g.drawString(text, x + shadow, y + shadow, anchor);
		g.setColor(0xffffff);
		g.drawString(text, x, y, anchor);
	}

	static Font defaultStyle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
}
