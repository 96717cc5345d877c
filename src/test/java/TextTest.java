/*
 * Checks text measuring and drawing against the 6-byte glyph metrics read straight from the "cf"
 * resource. The game only reaches its title screen, which is drawn once, so no other drawing runs
 * while the tests draw into their own images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {

	static byte[] metrics;

	@BeforeClass
	public static void start() {
		Phone.start(); // the title is drawn once, so nothing else draws meanwhile
		metrics = UiRenderer.readResource("cf", 0, 576);
	}

	static int width(int glyph) {
		// Six bytes per glyph with the width at offset 2; 576 bytes cover 96 glyphs. ASCII glyphs
		// are indexed from code 32, and the test below expects lower case to measure as upper
		// case.
		return metrics[glyph * 6 + 2];
	}

	/*
	 * Bounds (left, top, right, bottom) of the dark outline pixels that drawString leaves
	 */
	static int[] ink(String text, int x, int y, int anchor) {
		Image image = Image.createImage(120, 80);
		UiRenderer.drawString(image.getGraphics(), text, x, y, anchor);
		int[] rgb = new int[120 * 80];
		image.getRGB(rgb, 0, 120, 0, 0, 120, 80);
		// Starts inverted so the first ink pixel sets every side; an image with no ink returns
		// {120, 80, -1, -1}.
		int[] box = { 120, 80, -1, -1 };
		for (int i = 0; i < rgb.length; i++) {
			// A new mutable image is all white, so any pixel that is not white is ink.
			if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
				box[0] = Math.min(box[0], i % 120);
				box[1] = Math.min(box[1], i / 120);
				box[2] = Math.max(box[2], i % 120);
				box[3] = Math.max(box[3], i / 120);
			}
		}
		return box;
	}

	static int[] shifted(int[] box, int dx, int dy) {
		return new int[] { box[0] + dx, box[1] + dy, box[2] + dx, box[3] + dy };
	}

	@Test
	public void measureTextAddsGlyphWidths() {
		int ab = width('A' - 32) + width('B' - 32);
		assertEquals(ab, UiRenderer.measureText("AB"));
		assertEquals(ab, UiRenderer.measureText("ab"));
		assertEquals(width(64) + width(95), UiRenderer.measureText("\u0410\u044f"));
		assertEquals(0, UiRenderer.measureText(null));
	}

	@Test
	public void drawStringLandsWhereTheMetricsSay() {
		int lineHeight = UiRenderer.getLineHeight();
		int measure = UiRenderer.measureText("AB");
		int[] topLeft = ink("AB", 60, 20, Graphics.TOP | Graphics.LEFT);
		assertTrue(topLeft[0] >= 60 && topLeft[2] < 60 + measure);
		assertTrue(topLeft[1] >= 20 && topLeft[3] < 20 + lineHeight);

		assertArrayEquals(shifted(topLeft, -(measure >> 1), 0),
				ink("AB", 60, 20, Graphics.TOP | Graphics.HCENTER));
		assertArrayEquals(shifted(topLeft, -measure, 0),
				ink("AB", 60, 20, Graphics.TOP | Graphics.RIGHT));
		assertArrayEquals(shifted(topLeft, 0, -lineHeight),
				ink("AB", 60, 20, Graphics.BOTTOM | Graphics.LEFT));
		// VCENTER moves the text up by lineHeight minus half of it; for a lineHeight of 11 that is
		// 5 - 11 = -6.
		assertArrayEquals(shifted(topLeft, 0, (lineHeight >> 1) - lineHeight),
				ink("AB", 60, 20, Graphics.VCENTER | Graphics.LEFT));
	}
}
