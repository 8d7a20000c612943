/*
 * Renders text from two bitmap font strips, small (type 0) and big (type 1), each one image with
 * glyphs placed side by side. A character is found by linear search in a code table, and its index
 * picks the glyph's x offset and width from parallel arrays. drawRegion then copies that slice at
 * full strip height. stringWidth and charWidth measure with the same tables plus a 2-pixel gap per
 * glyph, and the wrap methods use those measurements to choose line breaks before calling
 * drawString. wrapTextBIGScrollable also leaves scroll and lastline in instance fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AFont {

	/**
	 * Character codes in the order their glyphs appear in the big strip; index j here matches
	 * index j in BIG_FONT_WIDTH and BIG_FONT_POSITION.
	 */
	final static int BIG_FONT_CHARACTER[] = new int[] { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 33, 40, 41, 44, 46, 45, 39, 34, 124, 92, 47, 61, 37, 35, 36, 126, 43, 60, 62, 63, 58, 59, 91, 93, 123, 125, 64, 94, 95, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 38 };

	final static int BIG_FONT_WIDTH[] = new int[] { 10, 9, 9, 10, 8, 8, 10, 11, 7, 11, 10, 8, 13, 11, 10, 9, 10, 10, 8, 10, 10, 10, 12, 11, 9, 9, 9, 9, 9, 10, 9, 9, 10, 8, 6, 8, 7, 6, 11, 9, 8, 8, 10, 8, 8, 8, 8, 9, 11, 10, 9, 8, 8, 9, 9, 6, 6, 10, 6, 8, 5, 10, 10, 9, 12, 10, 8, 12, 9, 9, 9, 9, 7, 6, 8, 8, 9, 9, 11, 9, 10, 11, 7, 10, 10, 10, 10, 10, 9, 11, 10, 9, 8 };

	/**
	 * X offset in the strip where each glyph starts; for example, index 1 ('B') starts at 13 and
	 * is 9 wide.
	 */
	final static int BIG_FONT_POSITION[] = new int[] { 0, 13, 24, 35, 47, 58, 67, 79, 91, 99, 111, 123, 133, 147, 159, 171, 182, 194, 206, 216, 228, 240, 252, 265, 279, 289, 299, 310, 321, 331, 342, 353, 362, 375, 385, 391, 402, 412, 420, 434, 445, 456, 466, 479, 488, 498, 508, 519, 530, 543, 554, 565, 575, 584, 595, 605, 614, 622, 634, 642, 652, 659, 671, 683, 694, 708, 720, 730, 745, 756, 768, 779, 788, 797, 806, 816, 826, 837, 848, 862, 874, 885, 899, 908, 920, 932, 944, 956, 967, 978, 990, 1002, 1013 };

	final static int SMALL_FONT_CHARACTER[] = new int[] { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 33, 40, 41, 44, 46, 45, 39, 34, 124, 92, 47, 61, 37, 35, 36, 126, 43, 60, 62, 63, 58, 59, 91, 93, 123, 125, 64, 94, 95, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };

	final static int SMALL_FONT_WIDTH[] = new int[] { 7, 6, 7, 7, 6, 5, 7, 7, 1, 5, 7, 6, 7, 7, 7, 6, 7, 7, 6, 7, 7, 7, 11, 7, 7, 7, 5, 5, 4, 5, 5, 4, 5, 5, 1, 2, 5, 1, 9, 5, 5, 5, 5, 3, 5, 3, 5, 5, 9, 5, 5, 5, 1, 3, 3, 1, 1, 3, 1, 3, 1, 3, 3, 6, 9, 7, 5, 6, 5, 5, 5, 5, 1, 1, 2, 2, 3, 3, 11, 5, 7, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5 };

	final static int SMALL_FONT_POSITION[] = new int[] { 0, 10, 21, 32, 44, 54, 63, 75, 86, 91, 100, 110, 120, 131, 143, 154, 164, 176, 187, 197, 207, 217, 227, 240, 250, 259, 269, 279, 288, 297, 306, 314, 321, 330, 340, 344, 350, 359, 364, 378, 387, 396, 406, 415, 422, 430, 436, 445, 452, 464, 471, 478, 487, 492, 498, 505, 510, 515, 522, 528, 534, 538, 544, 549, 560, 572, 582, 592, 601, 611, 620, 629, 639, 644, 650, 654, 659, 667, 673, 687, 694, 704, 714, 723, 733, 742, 751, 761, 770, 780, 789 };

	Image SMALL_FONT_STRIP;

	Image BIG_FONT_STRIP;

	public AFont() {
		try {

			// If a load throws, the exception is swallowed and that strip field stays null.
			BIG_FONT_STRIP = Image.createImage("/Fontstrip.png");
			SMALL_FONT_STRIP = Image.createImage("/SmallFontstrip.png");

		} catch (Exception e) {
		}
	}

	public void drawString(Graphics g, String str, int x, int y, int loc, int type) {

		// Pen x position, advanced by each drawn glyph's width with no extra gap.
		int startingLoc = x;
		if (type == 0) {

			for (int i = 0; i < str.length(); i++) {
				// A space is not in the tables, so it only moves the pen (4 pixels small, 8 big)
				// and draws nothing.
				if (str.charAt(i) == ' ')
					startingLoc += 4;

				// Characters missing from the table neither draw nor advance the pen.
				for (int j = 0; j < SMALL_FONT_CHARACTER.length; j++) {
					if (SMALL_FONT_CHARACTER[j] == str.charAt(i)) {

						// ':' is recognised but never drawn in the small font
						if (str.charAt(i) != ':') {
							// Anchor 0 acts as top-left in MIDP, so the glyph's top-left corner
							// lands at (startingLoc, y).
							g.drawRegion(SMALL_FONT_STRIP, SMALL_FONT_POSITION[j], 0, SMALL_FONT_WIDTH[j], SMALL_FONT_STRIP.getHeight(), Sprite.TRANS_NONE, startingLoc, y, 0);

							startingLoc += SMALL_FONT_WIDTH[j];
						}

						break;
					}

				}

			}
		}
		if (type == 1) {

			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) == ' ')
					startingLoc += 8;
				// Only the big font handles newlines: it moves down 20 pixels and returns to the
				// starting x.
				if (str.charAt(i) == '\n') {

					y = y + 20;
					startingLoc = x;

				}
				for (int j = 0; j < BIG_FONT_CHARACTER.length; j++) {
					if (BIG_FONT_CHARACTER[j] == str.charAt(i)) {
						g.drawRegion(BIG_FONT_STRIP, BIG_FONT_POSITION[j], 0, BIG_FONT_WIDTH[j], BIG_FONT_STRIP.getHeight(), Sprite.TRANS_NONE, startingLoc, y, 0);

						startingLoc += BIG_FONT_WIDTH[j];
						break;
					}
				}

			}
		}
	}

	/**
	 * Each known glyph adds its width plus 2, and a space adds 4; for example, "Hi" in the small
	 * font gives (7+2)+(1+2) = 12.
	 */
	public static int stringWidth(String str, int type) {
		int length = 0;
		if (type == 0) {

			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) == ' ') {
					length += 4;
				}
				for (int j = 0; j < SMALL_FONT_CHARACTER.length; j++) {
					if (SMALL_FONT_CHARACTER[j] == str.charAt(i)) {
						length = length + SMALL_FONT_WIDTH[j] + 2;
						break;
					}
				}

			}
		}
		if (type == 1) {

			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) == ' ')
					length += 4;
				for (int j = 0; j < BIG_FONT_CHARACTER.length; j++) {
					if (BIG_FONT_CHARACTER[j] == str.charAt(i)) {
						length = length + BIG_FONT_WIDTH[j] + 2;
						break;
					}
				}

			}
		}
		return length;
	}

	/**
	 * Returns the strip height, or -1 for any other type.
	 */
	public int getHeight(int type) {
		switch (type) {
			case 0 :
				return SMALL_FONT_STRIP.getHeight();

			case 1 :
				return BIG_FONT_STRIP.getHeight();

			default :
				return -1;

		}

	}

	/**
	 * Measures one character the same way stringWidth does; unknown characters or types give 0,
	 * and a space gives 4.
	 */
	public int charWidth(char c, int type) {
		int length = 0;
		if (type == 0) {

			if (c == ' ') {
				length += 4;
			}
			for (int j = 0; j < SMALL_FONT_CHARACTER.length; j++) {
				if (SMALL_FONT_CHARACTER[j] == c) {
					length = length + SMALL_FONT_WIDTH[j] + 2;
					break;
				}
			}

		}
		if (type == 1) {

			if (c == ' ') {
				length += 4;
			}
			for (int j = 0; j < BIG_FONT_CHARACTER.length; j++) {
				if (BIG_FONT_CHARACTER[j] == c) {
					length = length + BIG_FONT_WIDTH[j] + 2;
					return length;
				}
			}
		}
		return length;
	}

	/**
	 * Draws character by character. The overflow check runs after each draw, so the character that
	 * crosses width stays on the current line, and the next one starts 15 pixels lower.
	 */
	void wrapText(Graphics g, String str, int x, int y, int width, int height, int type) {

		if (stringWidth(str, type) > width) {
			int w = 0, l = 0;
			for (int i = 0; i < str.length(); i++) {
				drawString(g, String.valueOf(str.charAt(i)), x + w, y + l, 0, type);

				w += charWidth(str.charAt(i), type);
				if (w > width) {
					w = 0;
					if (type == 2)
						l += 10;
					else
						l += 15;
				}

			}
		} else
			drawString(g, str, x, y, 0, type);
	}

	void wrapTextBIG(Graphics g, String str, int x, int y, int width, int height, int type) {

		if (stringWidth(str, type) > width) {

			// word wrap: take one space-separated word at a time
			int w = 0, l = 0, id = 0;
			while (id < str.length()) {
				String s;
				try {

					// For the last word indexOf returns -1, substring throws, and the catch takes
					// the rest of the string.
					s = str.substring(id, str.indexOf(" ", id));
				} catch (Exception e) {

					s = str.substring(id, str.length());

				}
				// Skips the word and the single space after it.
				id += s.length() + 1;

				// w is the right edge of the line, trailing space included, so x + w minus the
				// word's own width is its left edge. For example, with width 100 and words
				// measuring 44, 34 and 34, they are drawn at 0, 44, and then at 0 one line lower,
				// because 112 exceeds 100.
				w += stringWidth(s, type) + charWidth(' ', type);
				if (w > width) {
					w = stringWidth(s, type) + charWidth(' ', type);
					if (type == 2)
						l += 15;
					else
						l += 15;

					drawString(g, s, x + w - (stringWidth(s, type) + charWidth(' ', type)), y + l, 0, type);

				} else {
					drawString(g, s, x + w - (stringWidth(s, type) + charWidth(' ', type)), y + l, 0, type);

				}
			}
		} else
			drawString(g, str, x, y, 0, type);

	}

	/**
	 * scroll is reset on every call and set when the estimated line count exceeds nol.
	 */
	boolean scroll = false;
	int lastline = 0, nol = 0;

	void wrapTextBIGScrollable(Graphics g, String str, int x, int y, int width, int height, int type) {
		scroll = false;

		if (stringWidth(str, type) > width) {

			int w = 0, l = 0, id = 0;
			while (id < str.length()) {
				String s;
				try {

					s = str.substring(id, str.indexOf(" ", id));
				} catch (Exception e) {

					s = str.substring(id, str.length());

				}
				id += s.length() + 1;

				w += stringWidth(s, type) + charWidth(' ', type);
				if (w > width) {
					w = stringWidth(s, type) + charWidth(' ', type);
					if (type == 2)
						l += 20;
					else
						l += 20;

					drawString(g, s, x + w - (stringWidth(s, type) + charWidth(' ', type)), y + l, 0, type);

				} else {
					drawString(g, s, x + w - (stringWidth(s, type) + charWidth(' ', type)), y + l, 0, type);

				}
				// The line estimate is total width / width + 1; for example, 250/100+1 = 3, and
				// with nol 2 that gives lastline 2 and scroll true.
				int lines = stringWidth(str, type) / width + 1;

				lastline = lines - nol + 1;
				if (lines > nol)
					scroll = true;

			}

		} else
			drawString(g, str, x, y, 0, type);

	}

}
