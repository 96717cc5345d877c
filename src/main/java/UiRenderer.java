/*
 * Provides the shared screen services of a phone game, all held in static state: text drawn with a
 * bitmap font from a glyph atlas, a scrolling text viewer, a menu list, a progress bar, a message
 * box and a byte work buffer that is saved to and loaded from record stores. init must run first,
 * because it stores the canvas that almost every other method calls and loads the font metrics.
 * Each screen follows the same pattern: an init method fills the fields, a run loop (runLoop,
 * runMenu) or advanceProgress changes them and calls canvas.repaintNow, and the matching draw
 * method renders them. The buffer works as a stack: appendBytes writes forward from bufferPos, and
 * the read methods pop backwards from bufferPos, so values come back in the reverse order of
 * writing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so there is only one viewer, one menu, one progress bar and one buffer
 * at a time, and each init call overwrites the state of the previous screen.
 */
public final class UiRenderer {

	/**
	 * Set by updateMenuWindow when the current menu has more entries than fit in the list area;
	 * drawMenu then draws the indicator sprites above and below the list.
	 */
	static boolean sideSpritesOn;
	static int revealCount;
	/**
	 * Row descriptors built by parseText, eight ints per row as listed at setItemRow. Row 0 holds
	 * the title characters, and once parsing ends its field 0 holds the total content height
	 * instead of a row height.
	 */
	static int[][] itemRows;
	/**
	 * One [first row, last row] pair per page; maxRanges is 1, so only page 0 exists.
	 */
	static int[][] pageRanges;
	static int frameTick;
	static int drawOffset;
	static int scrollStep;
	static int padding;
	static int margin;
	static int reservedValue;
	static int bottomInset;
	/**
	 * Font metrics indexed [field][glyph]: 0 and 1 are the glyph's x and y in the atlas, 2 its
	 * width, 3 its height, 4 and 5 its x and y offsets. Slot 96 is the fallback glyph and is never
	 * filled from the resource, so all its fields stay 0.
	 */
	private static byte[][] glyphData;
	public static Image fontImage;
	static int lineHeight;
	static int halfLineHeight;
	/**
	 * Extra pixels added to every glyph advance. It is global, so a value set by one caller
	 * (drawMenuLabel sets 0 or 1) stays in force for all later text.
	 */
	public static int charExtra;
	public static int lineGap;
	static GameCanvas canvas = null;
	static int barMargin;
	static int barHeight;
	static int screenHeight;
	/**
	 * Key code waiting to be handled by runLoop or runMenu; 0 means no key.
	 */
	static int pendingKey;
	static boolean keyConsumed;
	static boolean keyReleased;
	static long lastKeyTime;
	static int progressMax;
	static boolean needsRedraw;
	static Image progressBarImage;
	static int progressBarHeight;
	static int progressHalfHeight;
	static int progressValue;
	static int progressPixels;
	static int drawnPixels;
	static Image backgroundImage;
	static Image leftCapImage;
	static Image rightCapImage;
	static String title;
	static int progressWidth;
	static int progressX;
	static int progressY;
	static char[] textChars;
	static boolean animating;
	static byte keySequenceState;
	/**
	 * Four flags set by the key sequence in onKey; allocated by initViewer and dropped by
	 * clearCaches.
	 */
	static boolean[] pressedSlots;
	static int scrollDelta;
	static int speedDivisor = 1;
	static int listHeight;
	static int rowHeight;
	static int currentIndex;
	static int firstIndex;
	static int pageSpan;
	static int targetIndex;
	static boolean textOverflowed;
	static long lastKeyMillis;
	static int maxItems = 100;
	static int maxRanges;
	static boolean wrapWithBrace;
	static int pageIndex;
	static int itemFields = 8;
	static boolean scrolling;
	static int viewHeight;
	static int iconInset;
	static boolean scrollbarEnabled;
	static int thumbHeight;
	static int scrollOffset;
	static int contentHeight;
	static int textWidth;
	static int centerX;
	static int textX;
	static int textY;
	static int viewWidth;
	static int viewX;
	static int viewY;
	static int bottomPad;
	static int topPadding;
	static int cursorSpace;
	static int rightSpace;
	static int verticalPad;
	static int maxLineWidth;
	static int animFrame;
	/**
	 * Work buffer for save data; bufferPos is both the write end for appendBytes and the read end
	 * for the read methods.
	 */
	static byte[] buffer;
	static int bufferPos;
	static String currentLabel;
	static int labelX;
	static long frameStartMillis;
	static long frameEndMillis;
	static int scrollSpeed;
	/**
	 * Menu rows. A menu row has its entry count at [2], its saved cursor at [3] and the row index
	 * of each entry from [4]. An entry row has its kind at [0] (1 action, 2 option, 3 submenu);
	 * [1] is its label, or the number of values for an option; [2] is the target menu, the current
	 * option value or the action's enable flag; [3] enables submenus and options; an option's
	 * value labels start at [4].
	 */
	static byte[][] menuTable;
	static byte blinkPhase;
	static int animX;
	static int animY;
	static int[] animFrames;
	static byte frameIndex;
	static boolean singleMode;

	// Scroll animation state for the menu list
	static int stepAmount;
	/**
	 * Pixel shift of the list during a step, starting at plus or minus one row pitch and moving by
	 * stepAmount toward 0.
	 */
	static int stepRemaining;
	static int stepFrames;
	static int stepCounter;
	/**
	 * Index, within the current menu, of the first row shown.
	 */
	static byte firstVisible;
	static int listAreaHeight;
	static byte currentMenu;
	static byte cursorRow;
	static byte visibleRows;
	static byte visibleCount;
	static int itemSpacing;
	static int itemHeight;
	static boolean wrapping;
	static Image topImage;
	static Image animImage;
	static String[] labels;
	static int itemClipHeight;
	static int itemClipWidth;
	static int itemInsetX;
	static int itemInsetY;
	static long nextAnimMillis;
	static int listWidth;
	static int listHalfWidth;
	static int listX;
	static int listY;
	static int listBaseY;
	static int selectBorder;
	static int barWidth;
	static int screenWidth;
	static int barX;
	static int barY;

	// Static initializer; the bar geometry waits for the screen size in init()
	static {
		maxRanges = 1;
		// Starts at -1 so the first row measured by setItemRow, even one of width 0, replaces it.
		maxLineWidth = -1;
		rowHeight = 13;
		padding = 2;
		charExtra = 0;
		lineGap = 4;
		itemInsetX = 5;
		itemInsetY = 2;
		scrollSpeed = 2;
		margin = 3;
		bufferPos = 0;
		selectBorder = 1;
		barMargin = 4;
	}

	/**
	 * Integer.MIN_VALUE has no positive counterpart, so that single input comes back negative.
	 */
	public static int abs(int value) {
		if (value < 0) {
			return -value;
		} else {
			return value;
		}
	}

	/*
	 * Appends bytes to the work buffer
	 */
	public static final boolean appendBytes(byte[] data) {
		// All or nothing: with a 10-byte buffer, bufferPos 8 and 3 bytes to add, it returns false
		// and writes nothing. The buffer must have been set up by allocBuffer or loadRecord.
		if (buffer.length - bufferPos < data.length) {
			return false;
		}

		// i walks the buffer from bufferPos and j walks the source from 0.
		for (int i = bufferPos, j = 0; i < bufferPos + data.length; i++, j++) {
			buffer[i] = data[j];
		}

		bufferPos += data.length;
		return true;
	}

	/**
	 * Maps a negative int into 0..65535 by adding 65536. readLong passes 256 times an unsigned
	 * byte, at most 65280, so that call gets its argument back unchanged.
	 */
	private static long toUnsignedLong(int value) {
		if (value < 0) {
			return 0x10000 + (long) value;
		} else {
			return value;
		}
	}

	public static final int unsignedByte(byte b) {
		// Masking removes sign extension: byte -1 becomes 255, so glyph atlas coordinates and
		// stored bytes above 127 read as positive.
		return 0xFF & b;
	}

	private static int charWidth(char ch) {
		// Advance width of a glyph, including charExtra; drawChar returns the same value.
		return charExtra + glyphData[2][toGlyphIndex(ch)];
	}

	/*
	 * Load font metrics and the font image
	 */
	private static void loadFont() {
		byte[] data;
		int dataPos = 0;
		
		// The metrics are read only once. The atlas image is retried on every call while it is
		// still null.
		if (glyphData == null) {
			// 576 bytes are 96 glyph records of 6 bytes each.
			data = readResource("cf", 0, 576);
			glyphData = new byte[6][97];
			
			lineHeight = 0;
			
			for (int i = 0; i < 96; i++) {
				// lineHeight becomes the largest height plus y offset among the glyphs, so every
				// glyph fits between a line's top and its baseline.
				if (data[dataPos + 3] + data[dataPos + 5] > lineHeight)
					lineHeight = data[dataPos + 3] + data[dataPos + 5];
				
				// Transposes each 6-byte record into one column of glyphData, giving
				// glyphData[field][glyph].
				for (int j = 0; j < 6; j++)
					glyphData[j][i] = data[dataPos++];
			}
			
			halfLineHeight = lineHeight >> 1;
		}
		
		if (fontImage == null)
			try {
				// A failed load leaves fontImage null, so text cannot be drawn until a later
				// loadFont call succeeds.
				fontImage = loadImage("fnt");
			} catch (Exception e) {}
	}

	/*
	 * Load an image resource: tried as is, then with the stepping XOR,
	 * then with the header-keyed XOR
	 */
	static final Image loadImage(String name) {
		// A maxLength of -1 makes readResource measure the resource and read all of it.
		byte[] rawData = readResource(name, 0, -1);

		try {
			return Image.createImage(rawData, 0, rawData.length);
		} catch (Exception e) {
		}
		try {
			// xorCipherStep changes rawData in place, so after this attempt the array no longer
			// holds the bytes as stored.
			return Image.createImage(xorCipherStep(rawData, 100), 0, rawData.length);
		} catch (Exception e2) {
			// Running the same key stream again restores the original bytes, because XOR with the
			// same value undoes itself; the last attempt needs the unaltered array.
			xorCipherStep(rawData, 100);
		}

		// The key is computed from byte 2 before that byte is changed. The whole array is XORed,
		// and then the first 3 bytes are skipped as a header.
		xorCipher(rawData, rawData[2] - 3);
		return Image.createImage(rawData, 3, rawData.length - 3);
	}

	public static void initViewer(String source, int maxLength, int x, int y,
			int width, int h, boolean scrollableFlag, boolean labelMode,
			int offsetX, int offsetY, int scrollbarWidth, Image topImg,
			Image[] images) {

		charExtra = 0;
		iconInset = 7;

		// In layout mode 0 the left margin is a fixed 3 pixels; other modes use the width of "P".
		if (canvas.layoutMode == 0) {
			cursorSpace = 3;
		} else {
			cursorSpace = measureText("P");
		}


		// The right side reserves room for the scrollbar when it is on. With iconInset 7 and
		// cursorSpace 3 that gives 13 pixels, otherwise 3.
		rightSpace = scrollableFlag ? iconInset + cursorSpace + 3
				: cursorSpace;
		// With rowHeight 13 the header and footer strips are each 16 pixels high, and the text
		// area lies between them.
		bottomPad = verticalPad = rowHeight + 3;
		viewX = x;
		viewY = y;
		viewWidth = width;
		listHeight = h;
		textX = x + cursorSpace;
		textY = y + verticalPad;
		textWidth = width - cursorSpace - rightSpace;
		contentHeight = h - verticalPad - bottomPad;
		centerX = textWidth >> 1;
		scrollDelta = 0;
		scrollOffset = 0;
		// Shift binds looser than addition, so this is listHeight - 2 * (rowHeight + 2): a height
		// of 208 gives 178 pixels of scrollbar track.
		viewHeight = listHeight - (rowHeight + 2 << 1);
		scrolling = false;
		textOverflowed = false;
		scrollbarEnabled = scrollableFlag;
		wrapWithBrace = labelMode;

		// Inline text is taken from the string itself. Otherwise the string names a resource of up
		// to maxLength bytes.
		if (canvas.inlineText) {
			parseText(source, maxLength, false);
		} else {
			parseText(source, maxLength, true);
		}

		// A fresh set of flags for each viewer, so sequences entered in an earlier viewer are
		// forgotten.
		pressedSlots = new boolean[4];

		// topPadding centres the whole lines that fit: contentHeight 176, lineHeight 12 and
		// lineGap 4 give 11 rows, and (176 - 132 - 40) >> 1 = 2 pixels. The shift applies to the
		// whole difference.
		int rows = contentHeight / (lineHeight + lineGap);
		topPadding = contentHeight - rows * lineHeight - (rows - 1)
				* lineGap >> 1;
	}

	public static void initProgress(int max, int initial, int x, int y,
			int width, int height, Image backImg, Image leftCap, Image rightCap,
			String text) {
		// Fill starts at zero whatever initial is, and needsRedraw makes the next drawProgress
		// paint the static parts.
		progressMax = max;
		drawnPixels = 0;
		progressPixels = 0;
		progressValue = 0;
		title = text;
		progressX = x;
		progressY = y;
		progressWidth = width;
		progressBarHeight = height;
		progressHalfHeight = progressBarHeight >> 1;
		backgroundImage = backImg;
		leftCapImage = leftCap;
		rightCapImage = rightCap;
		needsRedraw = true;
		// One pixel wide column that drawProgress stamps once per filled pixel.
		progressBarImage = Image.createImage(1, progressBarHeight);

		Graphics barGfx = progressBarImage.getGraphics();
		// Red full column with a lighter row 1 and darker rows 5 to 8, giving the fill its
		// shading.
		barGfx.setColor(0xFF0000);
		barGfx.drawLine(0, 0, 0, progressBarHeight);
		barGfx.setColor(0xFFA5A5);
		barGfx.drawLine(0, 1, 0, 1);
		barGfx.setColor(0xC10000);
		barGfx.drawLine(0, 5, 0, 8);
	}

	public static final boolean allocBuffer(int size) {
		try {
			// The old buffer is released before the new allocation, so both are never held at
			// once.
			buffer = null;
			// A negative size throws NegativeArraySizeException, which is caught and reported as
			// false.
			buffer = new byte[size];
			bufferPos = 0;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void initMenuTable(byte[][] table, String[] labelList,
			int x, int y, int rowWidth, int rowH, int itemH,
			int spacing, int insetX, int insetY, Image topImg,
			Image animImg, Image bottomImg, int[] frameMap, boolean singleTap) {

		// Layout mode 2 places labels 4 pixels below the row top, the other modes 2.
		if (canvas.layoutMode == 2) {
			itemInsetY = 4;
		} else {
			itemInsetY = 2;
		}

		menuTable = table;
		labels = labelList;

		topImage = topImg;
		animImage = animImg;
		animFrames = frameMap;
		blinkPhase = 0;
		frameIndex = 0;

		listX = x;
		listY = y;
		listBaseY = y;
		listWidth = rowWidth;
		listHalfWidth = listWidth >> 1;
		listAreaHeight = rowH;
		itemHeight = itemH;
		itemSpacing = spacing;
		// Labels are clipped to the row width minus the inset on both sides.
		itemClipWidth = listWidth - 2 * itemInsetX;
		itemClipHeight = itemH;

		currentMenu = 0;
		// The cursor comes from menu 0's saved position in field 3.
		cursorRow = menuTable[currentMenu][3];
		singleMode = singleTap;

		// updateMenuWindow reads menuTable, itemHeight, itemSpacing, listAreaHeight, listBaseY and
		// cursorRow, so those must all be set before this call.
		updateMenuWindow();
		measureText(labels[0]);
		measureText(labels[1]);

		int speed = itemH + spacing;

		// Scroll animation speed
		stepFrames = 1;
		stepCounter = 0;
		stepRemaining = 0;
		wrapping = false;
		// With stepFrames 1, stepAmount is the full row pitch, so a step finishes in one frame:
		// itemH 20 and spacing 5 give 25.
		stepAmount = speed / stepFrames;

		// Only a zero pitch gets here; stepFrames then becomes 0 and stepAmount 1.
		if (stepAmount == 0) {
			stepFrames = speed;
			stepAmount = 1;
		}
	}

	/*
	 * XOR with a byte key that increments per byte
	 */
	private static final byte[] xorCipher(byte[] data, int key) {
		// The key is a byte, so it wraps on its own after 127 to -128, which has the same bits as
		// 128. Starting at 0xFE, the bytes are XORed with 0xFE, 0xFF, 0x00 and so on.
		int len = data.length;
		byte current = (byte) key;

		for (int i = 0; i < len; i++) {
			data[i] ^= current++;
		}

		return data;
	}

	/*
	 * incrementing key XOR: key increments per byte, wraps at 255→0
	 */
	private static byte[] xorCipherStep(byte[] data, int initialKey) {
		// The key runs from initialKey upward and resets to 0 after 255; the array is changed in
		// place and returned for chaining.
		int len = data.length;
		int key = initialKey;

		for (int i = 0; i < len; i++) {
			data[i] ^= key;
			key++;
			if (key > 255)
				key = 0;
		}

		return data;
	}

	public static final void deleteSaves(int slot) {
		try {
			// A store that does not exist throws, which is ignored, so deleting a slot with no
			// saves is harmless.
			RecordStore.deleteRecordStore(new StringBuffer().append("CGAME")
					.append(slot).toString());
		} catch (Exception e) {
		}

		// slot counts from 1. Each level number in the slot's list names a store, with 1 added to
		// it.
		int[] slotList = canvas.slotLevels[slot - 1];
		for (int i = 0; i < slotList.length; i++) {
			try {
				RecordStore.deleteRecordStore(new StringBuffer().append("MGAME")
						.append(slotList[i] + 1).toString());
			} catch (Exception e) {
			}
		}
	}

	/*
	 * Undo the stepping XOR and strip a two-byte header when their signatures match
	 */
	private static byte[] decodeData(byte[] data) {
		// XOR decode if signature matches
		if (data[0] == 59 && data[1] == 67) {
			// xorCipherStep works in place, so the caller's array is also changed.
			data = xorCipherStep(data, 100);
		}

		// Trim prefix if format matches
		if (data[0] == 95 && data[1] == 38) {
			// The result drops the two header bytes and is two bytes shorter than the input.
			byte[] trimmed = new byte[data.length - 2];
			for (int i = 0; i < trimmed.length; i++) {
				trimmed[i] = data[i + 2];
			}
			return trimmed;
		}

		return data;
	}

	/*
	 * Clear parsed text caches
	 */
	public static void clearCaches() {
		// After this, drawViewer and runLoop need a new initViewer before use.
		textChars = null;
		itemRows = null;
		pageRanges = null;
		pressedSlots = null;
	}

	/*
	 * Reset progress bar state
	 */
	public static void resetProgress() {
		// A progressMax of 0 makes advanceProgress do nothing until initProgress runs again.
		progressBarImage = null;
		title = null;
		leftCapImage = null;
		backgroundImage = null;
		progressValue = 0;
		progressMax = 0;
		needsRedraw = true;
	}

	/*
	 * Clear menu table and sprite refs
	 */
	public static void clearMenu() {
		// drawMenu returns at once while menuTable is null.
		listAreaHeight = 0;
		listWidth = 0;
		menuTable = null;
		labels = null;
		animImage = null;
		topImage = null;
		animFrames = null;
	}

	public static final void clearBuffer() {
		buffer = null;
		bufferPos = 0;
	}

	/*
	 * Draw single glyph
	 */
	private static int drawChar(Graphics g, char ch, int x, int y) {
		// Draws one glyph by narrowing the clip to the glyph's cell and drawing the whole atlas
		// shifted so that the glyph lands in that cell; y is the baseline.
		int idx = toGlyphIndex(ch);
		int height = glyphData[3][idx];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		// clipRect intersects with the caller's clip, so a glyph never draws outside an area
		// already clipped, such as a menu row.
		g.clipRect(x + glyphData[4][idx], y - glyphData[5][idx] - height,
				glyphData[2][idx], glyphData[3][idx]);

		// Unsigned reads keep atlas coordinates above 127 positive.
		g.drawImage(fontImage, x - unsignedByte(glyphData[0][idx]) + glyphData[4][idx],
				y - unsignedByte(glyphData[1][idx]) - glyphData[5][idx] - height,
				Graphics.TOP | Graphics.LEFT);

		// The caller's clip is restored, because each glyph narrowed it.
		g.setClip(clipX, clipY, clipW, clipH);
		// The advance for the next glyph: the glyph width plus charExtra.
		return charExtra + glyphData[2][idx];
	}

	/*
	 * Draw glyph sequence
	 */
	private static void drawChars(Graphics g, char[] chars, int start, int end,
			int x, int y, int anchor) {
		int drawY;
		int drawX;
		int totalWidth;

		// drawChar expects a baseline. With a TOP anchor the baseline is one lineHeight below y,
		// with BOTTOM it is y itself, and with VCENTER it is half a lineHeight below.
		drawY = y + lineHeight;
		drawX = x;

		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			drawY = y;
		} else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			drawY = y + halfLineHeight;
		}

		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			totalWidth = 0;
			// end is inclusive, so chars[start..end] are summed to centre the run on x.
			for (int i = start; i <= end; i++) {
				totalWidth += charWidth(chars[i]);
			}
			drawX = x - (totalWidth >> 1);
		}

		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			// Right alignment draws from the last glyph backwards, so the run ends at x without
			// needing its total width first.
			int cx = x - charWidth(chars[end]);
			for (int i = end; i > start; i--) {
				drawChar(g, chars[i], cx, drawY);
				cx -= charWidth(chars[i - 1]);
			}
			drawChar(g, chars[start], cx, drawY);
			return;
		}

		for (int i = start; i <= end; i++) {
			drawX += drawChar(g, chars[i], drawX, drawY);
		}
	}

	/*
	 * Draw string with anchor
	 */
	public static void drawString(Graphics g, String text, int x, int y,
			int anchor) {
		int len;
		int drawY;
		int drawX;

		// Works like drawChars on a whole String, and additionally drops the last glyph while text
		// is being revealed.
		len = text.length();
		drawY = y + lineHeight;
		drawX = x;

		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			drawY = y;
		} else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			drawY = y + halfLineHeight;
		}

		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			drawX = x - (measureText(text) >> 1);
		}

		// cx is placed so the last glyph ends at x. charWidth includes charExtra, which is added
		// back because no gap follows the last glyph.
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			// Draw backwards from right edge
			int cx = x - charWidth(text.charAt(len - 1)) + charExtra;
			for (int i = len - 1; i > 0; i--) {
				drawChar(g, text.charAt(i), cx, drawY);
				cx -= charWidth(text.charAt(i - 1));
			}
			drawChar(g, text.charAt(0), cx, drawY);
			return;
		}

		for (int i = 0; i < len; i++) {
			// While canvas.revealingText is set, the last glyph drawn sits 5 pixels higher than
			// the rest.
			if (canvas.revealingText && i == len - 1)
				drawY -= 5;
			drawX += drawChar(g, text.charAt(i), drawX, drawY);
		}
	}

	/*
	 * Character code (ASCII, Latin-1 or shifted Cyrillic) to glyph index
	 */
	private static int toGlyphIndex(int code) {
		// Folds a character into the 0..96 glyph range. 'a' (97) becomes 65, then 33, the same
		// slot as 'A'; char 1040 becomes 192, then 96, then 64.
		if (code > 848)
			code -= 848;

		// Lower case is folded onto upper case, and the two halves of 192..255 are folded onto one
		// another as well.
		if (code >= 97 && code <= 122) {
			code -= 32;
		} else if (code >= 192 && code <= 223) {
			code -= 96;
		} else if (code >= 224 && code <= 255) {
			code -= 128;
		}

		code -= 32;
		// Anything outside the table falls back to slot 96.
		if (code < 0 || code > 96)
			code = 96;

		return code;
	}

	/*
	 * Serialize long array to bytes
	 */
	public static final byte[] longsToBytes(long[] src) {
		// Each value takes 4 little-endian bytes, so only its low 32 bits are kept; readLongs
		// reverses this.
		byte[] result = new byte[src.length * 4];

		for (int i = 0, j = 0; i < src.length; i++, j += 4) {
			byte[] word = longToBytes(src[i]);
			result[j] = word[0];
			result[j + 1] = word[1];
			result[j + 2] = word[2];
			result[j + 3] = word[3];
		}

		return result;
	}

	/*
	 * Serialize int array to bytes
	 */
	public static final byte[] intsToBytes(int[] src) {
		// Each int takes 2 little-endian bytes through shortToBytes, so only values from -32768 to
		// 65535 survive; readInts reverses this.
		byte[] result = new byte[src.length * 2];

		for (int i = 0, j = 0; i < src.length; i++, j += 2) {
			byte[] word = shortToBytes(src[i]);
			result[j] = word[0];
			result[j + 1] = word[1];
		}

		return result;
	}

	/*
	 * Value to 4-byte little-endian
	 */
	private static byte[] longToBytes(long value) {
		// Splits the value by repeated division: 0x01020304 gives highest 1, then third 2, then
		// quotient 3 and low byte 4, returned as {4, 3, 2, 1}.
		long highest = (int) (value / 0x1000000L);
		long rest = value - highest * 0x1000000L;
		long third = (int) (rest / 65536L);
		rest -= third * 65536L;
		long quotient = (int) (rest / 256L);
		return new byte[] {
				(byte) (rest - quotient * 256L),
				(byte) quotient,
				(byte) third,
				(byte) highest
		};
	}

	/*
	 * Short to 2-byte little-endian
	 */
	public static final byte[] shortToBytes(int value) {
		// A negative value is first shifted into 0..65535: -1 becomes 65535, giving {0xFF, 0xFF},
		// which readShort turns back into -1.
		long normalized = value >= 0 ? value : 65536 + value;
		int trunc = (int) (normalized / 256L);
		return new byte[] {
				(byte) (normalized - trunc * 256L),
				(byte) trunc
		};
	}

	/**
	 * Wraps a flag as one byte, 1 or 0, ready for appendBytes and readBoolean.
	 */
	public static final byte[] booleanToBytes(boolean b) {
		return new byte[] {
			b ? (byte)1 : (byte)0
		};
	}

	public static final byte[] byteToBytes(byte value) {
		return new byte[] {
				value
		};
	}

	/*
	 * Count the bytes of a resource by reading it through
	 */
	private static int getResourceSize(String name) {
		// Counts by reading: size starts at -1 and grows once for every read, including the final
		// -1. A 3-byte resource takes 4 reads and gives 3.
		int byteRead = 0;
		int size = -1;
		InputStream is = null;
		try {
			is = canvas.getClass().getResourceAsStream(new StringBuffer()
					.append("/").append(name).append(".png").toString());
			if (is == null)
				return -1;

			while (byteRead != -1) {
				byteRead = is.read();
				size++;
			}

			is.close();
		} catch (Exception e) {
			size = -1;
		}
		return size;
	}

	public static long[] readLongs(int count) {
		// Returns null unless 4 bytes per value are left. Each call consumes the values from the
		// end of the buffer.
		if (count * 4 > bufferPos)
			return null;

		long[] array = new long[count];
		// Filling from the last index undoes the reversed pop order, so the array comes back in
		// the order longsToBytes wrote it.
		for (int i = count - 1; i >= 0; i--) {
			array[i] = readLong(0);
		}
		return array;
	}

	public static final int[] readInts(int count) {
		// Same as readLongs with 2 bytes per value; filling backwards restores the written order.
		if (count * 2 > bufferPos)
			return null;

		int[] array = new int[count];
		for (int i = count - 1; i >= 0; i--) {
			array[i] = readShort(0);
		}
		return array;
	}

	private static long readLong(long defaultValue) {
		// With fewer than 4 bytes left it returns the default and leaves bufferPos unchanged.
		if (bufferPos < 4)
			return defaultValue;

		// Steps back over one 4-byte little-endian value and decodes it: bytes {4, 3, 2, 1} give
		// 0x01020304.
		bufferPos -= 4;
		return unsignedByte(buffer[bufferPos])
				+ toUnsignedLong(256 * unsignedByte(buffer[bufferPos + 1]))
				+ 65536 * unsignedByte(buffer[bufferPos + 2]) + 0x1000000 * unsignedByte(buffer[bufferPos + 3]);
	}

	public static final int readShort(int defaultValue) {
		if (bufferPos < 2)
			return defaultValue;

		bufferPos -= 2;
		// Bytes {0xFF, 0x7F} give 32767; {0x00, 0x80} give 32768, which is above 32767 and becomes
		// -32768.
		int value = unsignedByte(buffer[bufferPos])
				+ 256 * unsignedByte(buffer[bufferPos + 1]);

		if (value > 32767)
			value += -65536;

		return value;
	}

	public static final byte readByte(byte defaultValue) {
		// Pops one byte from the end; an empty buffer gives the default.
		if (bufferPos == 0)
			return defaultValue;
		return buffer[--bufferPos];
	}

	public static final boolean readBoolean() {
		// Any nonzero byte reads as true, and an empty buffer reads as false.
		return readByte((byte) 0) != 0;
	}

	public static int getLineHeight() {
		return lineHeight;
	}

	public static void init(GameCanvas cvs, int width, int height) {
		// Must run before anything else here, because text, resources and repaints all go through
		// this canvas.
		UiRenderer.canvas = cvs;
		screenWidth = width;
		screenHeight = height;
		// The label bar takes three quarters of the width and 3/8 of the height, centred: 176 x
		// 208 gives 132 x 78 at (22, 65). Shift binds looser than subtraction, so the centring
		// halves the difference.
		barWidth = screenWidth - (screenWidth >> 2);
		barHeight = (screenHeight >> 1) - (screenHeight >> 3);
		barX = screenWidth - barWidth >> 1;
		barY = screenHeight - barHeight >> 1;
		// The font needs the canvas, because resources are loaded through its class.
		loadFont();

		// Probe for vendor-specific APIs; the results are not used
		try {
			Class.forName("com.siemens.mp.media.control.VolumeControl");
		} catch (Exception e) {
		}

		try {
			Class.forName("com.nokia.mid.ui.FullCanvas");
		} catch (Exception e) {
		}

		try {
			Class.forName("com.samsung.util.AudioClip");
		} catch (Exception e) {
		}
	}

	public static void onKey(int key) {
		// While runLoop is auto-scrolling, keys are dropped entirely.
		if (animating)
			return;

		// The key is stored first, and the sequence steps below clear it again when they take it.
		pendingKey = key;

		keyConsumed = false;
		long now = System.currentTimeMillis();

		// A gap of more than a second between keys abandons a partly entered sequence.
		if (now - lastKeyMillis > 1000)
			keySequenceState = 0;

		// Key sequence: '#', then 1, 2, 8 or 9, then 5 sets one of the pressedSlots flags
		if (keySequenceState == 0 && key == 35) { // '#'
			// The '#' is taken by the sequence and never reaches pendingKey.
			lastKeyMillis = now;
			keySequenceState = 1;
			pendingKey = 0;
			return;
		}

		// The second key of the sequence chooses the slot through states 10 to 13.
		if (keySequenceState == 1) {
			lastKeyMillis = now;

			switch (key) {
			case '2':
				keySequenceState = 11;
				pendingKey = 0;
				return;

			case '8':
				keySequenceState = 10;
				pendingKey = 0;
				return;

			case '9':
				keySequenceState = 13;
				pendingKey = 0;
				return;

			case '1':
				keySequenceState = 12;
				pendingKey = 0;
				return;

			// Any other key ends the sequence and stays in pendingKey as a normal key press.
			default:
				// Invalid sequence, reset
				keySequenceState = 0;
				break;
			}
		}

		// Digit 5 completes the sequence
		if (keySequenceState >= 10 && key == 53) { // '5'
			// States 10 to 13 map to slots 0 to 3: '8' gives slot 0, '2' slot 1, '1' slot 2 and
			// '9' slot 3. A key other than '5' leaves the state as it is until the one-second
			// timeout.
			pressedSlots[keySequenceState - 10] = true;
			keySequenceState = 0;
			return;
		}
	}

	/*
	 * Text viewer loop; with scrollUp set the text scrolls by itself until the page ends
	 */
	public static void runLoop(boolean scrollUp) {
		// Blocks until the viewer is closed or, in auto mode, until the last row has scrolled in.
		// drawViewer runs on each repaint and moves scrollOffset toward 0.
		if (scrollUp)
			speedDivisor = 3;

		boolean running;
		long delay;

		running = true;
		animating = scrollUp;
		// The last row of the only page is the scroll target.
		targetIndex = pageRanges[pageIndex][1];
		pendingKey = 0;
		scrollOffset = 0;
		// Pixels moved per frame: lineHeight 12 and lineGap 4 give 16, a whole line in one frame,
		// or 5 with divisor 3. The minimum is 1.
		scrollDelta = (lineHeight + lineGap) / speedDivisor;

		if (scrollDelta == 0)
			scrollDelta = 1;

		if (scrollUp) {
			scrolling = true;
			// Auto scroll starts two rows in, with its first line entering from the bottom of the
			// text area.
			currentIndex = firstIndex + 2;
			scrollDelta = -scrollDelta;
			scrollOffset = contentHeight - topPadding - scrollDelta;
			// With divisor 3 each line waits at least 166 milliseconds.
			delay = 500 / speedDivisor; // Per-line auto-scroll delay
		} else {
			delay = 30;
		}

		// Paints the first frame before any key or scroll is handled.
		canvas.repaintNow();

		while (running) {
			markFrameStart();

			if (!scrollUp) {
				// A held key repeats at most every 250 milliseconds after lastKeyTime, while a
				// fresh key (keyConsumed false) is handled at once.
				if (!keyConsumed || System.currentTimeMillis() > lastKeyTime
						+ 250) {
					switch (pendingKey) {
					case -7:
					case -6:
					case -5:
					case 53: // '5'
						pendingKey = 0;
						running = false;
						break;

					case -2: // scroll down
					case 56: // '8'
						// Down is refused once the window spans the page or drawViewer reported
						// that the text already fits.
						if (currentIndex - firstIndex < pageSpan
								&& !textOverflowed) {
							currentIndex++;
							scrolling = true;
							// The text starts one row height plus the gap lower and slides up to
							// rest, so the new line appears to scroll in.
							scrollOffset = itemRows[currentIndex - 1][0]
									+ lineGap;
							scrollDelta = -abs(scrollDelta);
						}
						break;

					case -1: // scroll up
					case 50: // '2'
						// Up stops when the first text row after the title is at the top.
						if (currentIndex > firstIndex + 1) {
							currentIndex--;
							scrolling = true;
							// Mirrors the down case: the text starts higher and slides down by a
							// positive delta.
							scrollOffset = -itemRows[currentIndex][0]
									- lineGap;
							scrollDelta = abs(scrollDelta);
						}
						break;

					default:
						break;
					}
				}

				// Marks the key as handled for this frame, so acknowledgeKey can clear it.
				keyConsumed = true;

				// A key released before it was handled is cleared only now, so even a short tap
				// gets processed once.
				if (keyReleased) {
					pendingKey = 0;
					keyReleased = false;
				}
			}

			// Repaints only while an offset is still being animated away, which saves painting
			// idle frames.
			if (scrolling)
				canvas.repaintNow();

			// A new line is started only after drawViewer has brought the previous offset back to
			// 0.
			if (scrollUp && !scrolling) {
				currentIndex++;
				scrolling = true;
				scrollOffset = lineHeight + lineGap;
				if (currentIndex >= targetIndex)
					running = false;
			}

			// Holds each pass to at least delay milliseconds, plus the fixed pause in frameDelay.
			frameDelay(delay);
		}
	}

	/*
	 * Store one parsed text row descriptor
	 *
	 * Fields stored per row (array of 8):
	 *   [0] row height
	 *   [1] first glyph index
	 *   [2] last glyph index
	 *   [3] horizontal alignment
	 *   [4] text pixel width of this line
	 *   [5] row kind / flags
	 *   [6] y position
	 *   [7] text color (not set here)
	 */
	private static void setItemRow(int index, int height, int firstChar, int lastChar,
			int alignment, int lineWidth, int kind, int y) {
		// Lazily allocate row data array
		if (itemRows[index] == null) {
			// Rows are allocated once per parse and then overwritten in place as a line grows.
			itemRows[index] = new int[itemFields];
		}

		itemRows[index][0] = height;
		itemRows[index][1] = firstChar;
		itemRows[index][2] = lastChar;
		itemRows[index][3] = alignment;
		itemRows[index][4] = lineWidth;
		itemRows[index][5] = kind;
		itemRows[index][6] = y;

		// maxLineWidth keeps the widest row seen across all parses.
		if (lineWidth > maxLineWidth) {
			maxLineWidth = lineWidth;
		}
	}

	/*
	 * Parse formatted text into wrapped rows
	 */
	private static void parseText(String src, int len, boolean loadFromFlash) {
		// Splits the text into rows no wider than textWidth. Braces start blocks, '\r' ends a
		// line, '|', '[' and ']' set the alignment, and space, comma or period mark wrap points.
		int currentRowIndex = 0;
		int totalLength = 0;
		int textLineStart = -1;
		int textLineEnd = -1;
		int lineWidth = 0;
		int alignment = 0;
		int y = 0;
		int curHeight = 0;
		int wordBreakIndex = 0;
		int savedLineWidth = -1;
		int i;

		// A resource is decoded, cut at the first '}' and widened to chars.
		if (loadFromFlash) {
			byte[] encodedText = readResource(src, 0, len);
			byte[] decoded = decodeData(encodedText);

			// Find end of data ('}' terminator)
			totalLength = 0;
			// The '}' is not copied; if none is found, all the bytes are used.
			while (totalLength < decoded.length
					&& unsignedByte(decoded[totalLength]) != '}') {
				totalLength++;
			}

			// Convert to char array (bytes 192..255 map to Cyrillic)
			textChars = new char[totalLength + 1];
			// The extra slot at the end of textChars stays '\0' and is measured like any other
			// character. Bytes 192 to 255 become chars 1040 to 1103.
			for (int i2 = 0; i2 < totalLength; i2++) {
				int code = unsignedByte(decoded[i2]);
				if (code >= 192 && code <= 255) {
					code += 848;
				}
				textChars[i2] = (char) code;
			}
		} else {
			// Text is passed directly — prefix a brace if needed
			if (wrapWithBrace) {
				// The leading '{' pushes the first text onto row 1, so row 0 gets no characters
				// and drawViewer skips the title.
				src = new StringBuffer().append("{").append(src).toString();
			}
			textChars = src.toCharArray();
			totalLength = 0;
		}

		// Allocate row descriptor table and page range table
		itemRows = new int[maxItems][];
		// maxRanges is 1, so only page 0 is filled.
		pageRanges = new int[maxRanges][];
		pageRanges[0] = new int[2];

		// Initialize first row
		setItemRow(0, 0, -1, -1, 0, 0, -1, 0);

		// ====== Main parse loop ======
		for (i = 0; i < textChars.length; i++) {
			switch (textChars[i]) {

			case '\r': // newline — finalize current line, advance to next row
				setItemRow(currentRowIndex, curHeight, textLineStart, textLineEnd,
						alignment, lineWidth, -1, y);
				// Row 0 is the title line in the header, so its height adds nothing to the y of
				// the text rows unless the text was wrapped in a brace.
				if (currentRowIndex != 0 || wrapWithBrace) {
					y += curHeight + lineGap;
				}
				currentRowIndex++;
				curHeight = UiRenderer.getLineHeight();
				textLineEnd = -1;
				textLineStart = -1;
				lineWidth = 0;
				wordBreakIndex = -1;
				setItemRow(currentRowIndex, curHeight, -1, -1, alignment, 0, -1,
						y);
				// Together with the loop's own increment, this also skips the character after
				// '\r', so a "\r\n" pair counts as one break.
				i++;
				continue;

			case '{': // open structure — new block
				// A row that is still empty is not stored again; its blank placeholder stays as it
				// is.
				if (lineWidth > 0) {
					setItemRow(currentRowIndex, curHeight, textLineStart,
							textLineEnd, alignment, lineWidth, -1, y);
				}
				y += curHeight + lineGap;
				currentRowIndex++;
				curHeight = UiRenderer.getLineHeight();
				textLineStart = -1;
				textLineEnd = -1;
				lineWidth = 0;
				wordBreakIndex = -1;
				setItemRow(currentRowIndex, curHeight, -1, -1, alignment, 0, -1,
						y);
				continue;

			case '}': // close structure — end of document
				if (lineWidth > 0)
					setItemRow(currentRowIndex, curHeight, textLineStart,
							textLineEnd, alignment, lineWidth, -1, y);
				// Ends the loop, so anything after '}' is ignored.
				i = textChars.length;
				continue;

			case '|': // alignment = centered
				// Alignment markers take no width; the value applies to every row stored after
				// them until the next marker.
				alignment = 1;
				continue;

			case '[': // alignment = left
				alignment = 0;
				continue;

			case ']': // alignment = right
				alignment = 2;
				continue;

			case ' ': // space — remember as a word break
			case ',': // comma — same word-wrap behavior
			case '.': // period — same word-wrap behavior
				// The break character itself still falls through and is measured. savedLineWidth
				// holds the width before it, so a line wrapped here excludes it.
				wordBreakIndex = i;
				savedLineWidth = lineWidth;
				break;

			default:
				break;
			}

			// Measure char and wrap if exceeding text area width
			if (lineWidth + charWidth(textChars[i]) > textWidth) {
				// Forced wrap at word boundary if available
				if (wordBreakIndex > textLineStart) {
					// Wraps at the last break: with glyphs 5 pixels wide and textWidth 20, "ab cd"
					// reaches 20 at 'c', and 'd' overflows. The line becomes indices 0 to 2, width
					// 10, and the scan restarts at 'c'. Without a break after the line start, the
					// overflowing character simply begins the next row.
					i = wordBreakIndex + 1;
					lineWidth = savedLineWidth;
					textLineEnd = i - 1;
				}

				// Finalize current wrapped line
				setItemRow(currentRowIndex, curHeight, textLineStart,
						textLineEnd, alignment, lineWidth, -1, y);
				// Each wrapped row adds its height plus lineGap to y.
				y += curHeight + lineGap;

				// Start new row
				currentRowIndex++;
				curHeight = UiRenderer.getLineHeight();
				// The new row begins with the character that did not fit, or with the first one
				// after the break.
				textLineStart = i;
				textLineEnd = i;
				lineWidth = charWidth(textChars[i]);
				setItemRow(currentRowIndex, curHeight, textLineStart,
						textLineEnd, alignment, lineWidth, -1, y);
			} else {
				// Still fits — extend current line
				lineWidth += charWidth(textChars[i]);
				// On the first character of a row the start and end are set, and a break is
				// recorded there with width 0, so a single long word wraps hard.
				if (textLineStart < 0) {
					textLineStart = i;
					textLineEnd = i;
					wordBreakIndex = i;
					savedLineWidth = 0;
				} else {
					textLineEnd++;
				}
			}
		}

		// Flush final line
		setItemRow(currentRowIndex, curHeight, textLineStart, textLineEnd,
				alignment, lineWidth, -1, y);

		// Finalize parsing state
		pageRanges[0][0] = 0;
		// At most maxItems rows (100) fit in itemRows, so longer text must be split beforehand.
		pageRanges[0][1] = currentRowIndex;
		// Row 0's height slot is reused for the total text height; drawViewer and the scrollbar
		// divide by it.
		itemRows[0][0] = y;
		pageIndex = 0;
		firstIndex = 0;
		// The view starts at row 1, the first row below the title.
		currentIndex = 1;
		pageSpan = pageRanges[0][1] - pageRanges[0][0];

		// Scrollbar thumb size calculation
		if (scrollbarEnabled) {
			// The thumb matches the share of text that is visible: a 100-pixel track and 400
			// pixels of text give 25. It is at least 4 pixels.
			thumbHeight = viewHeight * viewHeight
					/ itemRows[firstIndex][0];
			if (thumbHeight < 4) {
				thumbHeight = 4;
			} else if (thumbHeight > viewHeight) {
				// When the text is shorter than the track, the thumb fills the track minus the
				// padding at both ends.
				thumbHeight = viewHeight - (padding << 1);
			}
		}
	}

	/**
	 * Returns true only if the store already held exactly one record, which is then in the buffer
	 * ready for the read methods.
	 */
	public static final boolean loadRecord(String name, int initialSize) {
		boolean result = false;
		buffer = null;
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// A store with any other record count is left as it is, with buffer null and false
			// returned.
			if (store.getNumRecords() == 1) {
				allocBuffer(initialSize);
				store.getRecord(1, buffer, 0);
				// bufferPos is the whole allocated length, not the record size, so reading starts
				// from the end of the buffer; a shorter record leaves zero bytes there.
				bufferPos = buffer == null ? 0 : buffer.length;
				result = true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// On any failure, including a record larger than initialSize, a zero-filled record of
			// initialSize replaces the store and the buffer is dropped.
			allocBuffer(initialSize);
			saveRecord(name);
			clearBuffer();
		}
		return result;
	}

	/**
	 * Splits a resource into rows at '\r' and each row into fields at '=': "a=b=\r\n" gives the
	 * row {"a", "b", null}.
	 */
	public static final String[][] parseTable(String name, int maxLength) {
		byte[] loaded = readResource(name, 0, maxLength);
		byte[] data = decodeData(loaded);

		// Bytes 192 to 255 are shifted up by 848, as in parseText.
		char[] chars = new char[data.length];
		for (int i = 0; i < chars.length; i++) {
			int code = unsignedByte(data[i]);
			if (code >= 192 && code <= 255) {
				code += 848;
			}
			chars[i] = (char) code;
		}

		String[][] result = null;
		int size = 0;
		int length = chars.length;

		// Count '\r' records
		for (int i = 0; i < length; i++) {
			// Only lines ending in '\r' are counted, so text after the last '\r' is not returned.
			if (chars[i] == '\r') {
				size++;
			}
		}

		// A resource with no '\r' gives an empty table.
		result = new String[size][];

		int i = 0, rowIndex = 0;
		while (i < length && rowIndex < size) {
			// Count '=' fields in current line
			int fieldCount = 1;
			// A line with n '=' signs has n + 1 fields.
			for (int k = i; k < length && chars[k] != '\r'; k++) {
				if (chars[k] == '=') {
					fieldCount++;
				}
			}

			String[] row = new String[fieldCount];
			int fieldStart = i;
			int fieldIndex = 0;

			for (; i < length && chars[i] != '\r'; i++) {
				if (chars[i] == '=') {
					// An empty field, such as between two '=' signs, is left null.
					if (fieldStart != i) {
						row[fieldIndex] = new String(chars, fieldStart, i
								- fieldStart);
					}
					fieldStart = i + 1;
					fieldIndex++;
				}
			}

			// The text after the last '=' is the final field, unless it is empty.
			if (fieldStart != i) {
				row[fieldIndex] = new String(chars, fieldStart,
						i - fieldStart);
			}

			result[rowIndex] = row;
			rowIndex++;
			i += 2; // skip the '\r' and the character after it
		}

		return result;
	}

	/**
	 * Reads name.png from the resources, skipping startPos bytes, into an array of maxLength
	 * bytes, or of the measured size when maxLength is 0 or less.
	 */
	public static final byte[] readResource(String name, int startPos,
			int maxLength) {
		byte[] result = null;

		try {
			InputStream inputStream = canvas.getClass()
					.getResourceAsStream(
							new StringBuffer().append("/").append(name)
									.append(".png").toString());
			// A missing resource gives null.
			if (inputStream == null)
				return null;

			try {
				// When a certain device class is present, the stream is wrapped in a
				// DataInputStream; the reading below is the same in both cases.
				Class.forName("com.nokia.mid.ui.FullCanvas");
				inputStream = new DataInputStream(inputStream);
			} catch (Exception e) {
			}

			// Determine actual length
			int resourceLength;
			// Measuring opens the resource a second time and reads it through, so it costs one
			// extra full pass.
			if (maxLength <= 0) {
				resourceLength = getResourceSize(name);
			} else {
				resourceLength = maxLength;
			}

			if (resourceLength > 0) {
				// A size of 0 or less leaves the result null.
				result = new byte[resourceLength];

				// Skip to start position
				for (int i = 0; i < startPos; i++) {
					inputStream.read();
				}

				// Read into buffer
				int index = 0;
				int byteRead;
				// If the resource is shorter than the array, the remaining bytes stay 0.
				while (index < result.length && (byteRead = inputStream.read()) >= 0) {
					result[index++] = (byte) byteRead;
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	/*
	 * Advance progress bar fill
	 */
	public static void advanceProgress(int delta) {
		// Does nothing until initProgress sets a maximum, which also avoids dividing by zero.
		if (progressMax == 0)
			return;

		progressValue += delta;
		if (progressValue > progressMax) {
			progressValue = progressMax;
		}

		// Fill in pixels: max 50, width 100 and value 30 give 60.
		progressPixels = progressValue * progressWidth / progressMax;

		// Only redraw when fill changes meaningfully
		if (progressPixels - drawnPixels > 10 || progressPixels < 1) {
			canvas.repaintNow();
			// drawProgress resumes stamping columns from drawnPixels, so the next paint starts
			// past the columns already shown.
			drawnPixels = progressPixels + 1;
		}
	}

	/*
	 * Draw a message box with two soft key labels
	 */
	public static void drawMessageBox(Graphics g) {
		// The box is as wide as the first line plus two widths of "A", and no wider than the
		// screen; texts[0] rows 0 to 3 supply the two lines and the two soft-key labels.
		int boxWidth = measureText(canvas.texts[0][0])
				+ (measureText("A") << 1);
		// Shift binds looser than addition: two times lineHeight plus lineGap.
		int boxHeight = lineHeight + lineGap << 1;

		if (boxWidth >= screenWidth)
			boxWidth = screenWidth;

		// Background sprite
		if (canvas.loadingBackground != null) {
			// The background is anchored at the bottom centre; without it the screen is cleared to
			// black.
			g.drawImage(canvas.loadingBackground, screenWidth >> 1, screenHeight,
					Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		// Bottom sprite
		if (canvas.loadingFooter != null) {
			g.drawImage(canvas.loadingFooter, screenWidth >> 1, screenHeight
					- lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}

		// Message box
		g.setColor(0x73C1F4);
		// The box is centred on the screen by halving the free space.
		g.fillRect(screenWidth - boxWidth >> 1,
				screenHeight - boxHeight >> 1, boxWidth, boxHeight);
		g.setColor(0x3173FF);
		g.drawRect(screenWidth - boxWidth >> 1,
				screenHeight - boxHeight >> 1, boxWidth - 1,
				boxHeight - 1);

		// Message text
		drawString(g, canvas.texts[0][0], screenWidth >> 1,
				(screenHeight >> 1) - 2, Graphics.BOTTOM | Graphics.HCENTER);
		drawString(g, canvas.texts[0][1], screenWidth >> 1,
				(screenHeight >> 1) + lineHeight, Graphics.BOTTOM | Graphics.HCENTER);

		// Soft key buttons
		g.setColor(0x73C1F4);
		// Each soft-key box is as wide as its label plus 4 pixels, one at each bottom corner.
		g.fillRect(0, screenHeight - lineHeight - 2,
				measureText(canvas.texts[0][2]) + 4, lineHeight + 2);
		g.fillRect(screenWidth - measureText(canvas.texts[0][3]) - 4,
				screenHeight - lineHeight - 2,
				measureText(canvas.texts[0][3]) + 4, lineHeight + 2);

		// Button borders
		g.setColor(0x3173FF);
		// The left border starts at -1, so its left edge falls off-screen and the box looks
		// attached to the edge.
		g.drawRect(-1, screenHeight - lineHeight - 2,
				measureText(canvas.texts[0][2]) + 5, lineHeight + 2);
		g.drawRect(screenWidth - measureText(canvas.texts[0][3]) - 5,
				screenHeight - lineHeight - 2,
				measureText(canvas.texts[0][3]) + 5, lineHeight + 2);

		// Button labels
		drawString(g, canvas.texts[0][2], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		drawString(g, canvas.texts[0][3], screenWidth - 2, screenHeight - 2,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	/*
	 * Draw the up/down scroll marks in the header
	 */
	private static void drawScrollMarks(Graphics g) {
		// The marks sit above the scrollbar column, drawn pixel by pixel at rows 1 to 3 and 8 to
		// 10 of the header.
		int cx = viewX + viewWidth - iconInset + 2;
		g.setColor(0xFFFFFF);

		// Top chevron (^)
		g.drawLine(cx, 1, cx, 1);
		g.drawLine(cx - 1, 2, cx - 1, 2);
		g.drawLine(cx + 1, 2, cx + 1, 2);
		g.drawLine(cx, 3, cx, 3);
		g.drawLine(cx - 2, 3, cx - 2, 3);
		g.drawLine(cx + 2, 3, cx + 2, 3);

		// Bottom chevron (v)
		g.drawLine(cx, 10, cx, 10);
		g.drawLine(cx - 1, 9, cx - 1, 9);
		g.drawLine(cx + 1, 9, cx + 1, 9);
		g.drawLine(cx, 8, cx, 8);
		g.drawLine(cx - 2, 8, cx - 2, 8);
		g.drawLine(cx + 2, 8, cx + 2, 8);
	}

	/*
	 * Draws the text viewer
	 */
	public static void drawViewer(Graphics g) {
		// Animate scroll
		if (scrollOffset == 0) {
			// Moves the offset one step toward 0 on each paint: offset 16 with delta -5 goes to
			// 11, then 6, then 1, which is within one step and snaps to 0 and ends the scroll.
			scrolling = false;
		} else {
			scrollOffset += scrollDelta;
			if (abs(scrollOffset) <= abs(scrollDelta)) {
				scrollOffset = 0;
				scrolling = false;
			}
		}

		// The frame is repainted in full each time, so no earlier frame shows through.
		drawBackgroundFrame(g);
		if (itemRows[firstIndex][1] >= 0) // inline text has no title row
			drawChars(g, textChars, itemRows[firstIndex][1],
					itemRows[firstIndex][2], 2, rowHeight >> 1,
					Graphics.VCENTER | Graphics.LEFT);
		// texts[1][1] is drawn right-aligned in the footer strip.
		drawString(g, canvas.texts[1][1], screenWidth - 3,
				screenHeight - (rowHeight >> 1) - 1, Graphics.RIGHT | Graphics.VCENTER);

		int curIndex = 0;
		// Rows are laid out from the top of the text area, shifted by the animation offset.
		int drawY = textY + scrollOffset + topPadding;
		int firstVisibleIndex = currentIndex;
		int lastVisibleIndex = targetIndex;
		int maxY = textY + contentHeight - topPadding;


		// Field 5 of a row is its kind; a row with a kind of 0 or more lets one more row be drawn
		// past the target.
		if (itemRows[lastVisibleIndex][5] >= 0) {
			lastVisibleIndex++;
		}

		// Extend the visible range while scrolling
		if (scrollOffset > 0) {
			// While text slides down, the row above the window is drawn too, placed one row height
			// plus the gap higher, and the limit moves down with the offset.
			firstVisibleIndex--;
			if (targetIndex < pageRanges[pageIndex][1]) {
				lastVisibleIndex++;
			}
			drawY -= itemRows[firstVisibleIndex][0] + lineGap;
			maxY += scrollOffset;
		} else if (scrollOffset < 0 && animating) {
			// While auto text slides up, the limit is extended by the last row's height so the
			// entering line is drawn.
			maxY += itemRows[lastVisibleIndex][0];
		}

		if (animating) {
			// In auto mode the text is clipped to its area, so lines sliding in or out are cut at
			// the strips.
			g.setClip(textX, textY, textWidth, contentHeight);
		}

		for (curIndex = firstVisibleIndex; curIndex <= lastVisibleIndex; curIndex++) {
			// Stop at the first line that does not fit
			if (drawY + itemRows[curIndex][0] > maxY) {
				// A row that runs past the limit stops the loop, unless it has a kind of 0 or more
				// and at least one line height still fits.
				if (itemRows[curIndex][5] < 0
						|| drawY + lineHeight > maxY) {
					break;
				}
			}

			int firstChar = itemRows[curIndex][1];
			int lastChar = itemRows[curIndex][2];
			int alignment = itemRows[curIndex][3];
			int drawX = textX;
			int anchor = Graphics.LEFT;

			// Field 7 is the row colour; setItemRow never sets it, so freshly allocated rows draw
			// in 0 (black).
			g.setColor(itemRows[curIndex][7]);

			switch (alignment) {
			case 1: // center align
				drawX += centerX;
				anchor = Graphics.HCENTER;
				break;

			case 2: // right align
				// Right-aligned rows end one pixel inside the text width.
				drawX += textWidth - 1;
				anchor = Graphics.RIGHT;
				break;

			default: // left align
				break;
			}

			// Rows without characters, such as blank block openers, take space but draw nothing.
			if (firstChar >= 0 && lastChar >= 0) {
				drawChars(g, textChars, firstChar, lastChar, drawX,
						drawY, Graphics.TOP | anchor);
			}

			// Advance Y position for next line
			drawY = drawY + itemRows[curIndex][0] + lineGap;
		}
		// Check text overflow
		if (curIndex > pageRanges[pageIndex][1]) {
			// Stopping past the last row of the page means all remaining text already fits;
			// runLoop then refuses to scroll down.
			textOverflowed = true;
		} else {
			textOverflowed = false;
		}

		// Draw scrollbar
		if (scrollbarEnabled) {
			int scrollX = viewX + viewWidth - iconInset;
			int scrollTop = viewY + rowHeight + 2;
			g.setClip(viewX, viewY, viewWidth, listHeight);
			drawScrollTrack(g, scrollX, scrollTop, viewHeight);

			// The thumb moves in proportion to the current row's y against the scrollable height:
			// track 100, thumb 25, padding 2, y 150 and scrollable height 300 give 71 * 150 / 300
			// = 35, and the result is kept inside the track.
			drawY = (viewHeight - thumbHeight - (padding << 1))
					* itemRows[currentIndex][6]
					/ (itemRows[firstIndex][0] - contentHeight + lineHeight);

			if (drawY + thumbHeight + (padding << 1) > viewHeight) {
				drawY = (viewHeight - thumbHeight - (padding << 1));
			}

			drawScrollThumb(g, scrollX, scrollTop + padding + drawY);
		}

		if (!animating) {
			// The up and down marks are left out during auto scroll.
			drawScrollMarks(g);
		}
	}

	/*
	 * Main progress bar rendering
	 */
	public static void drawProgress(Graphics g) {
		// Draw only title text (no bar yet)
		if (progressMax == 0 && title != null) {
			// Before a maximum is set, only the title is shown on black.
			g.setColor(0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawString(g, title, screenWidth >> 1, screenHeight
					- lineHeight - halfLineHeight, Graphics.TOP | Graphics.HCENTER);
			return;
		}

		// Draw static background once
		if (needsRedraw) {
			// The static layer is drawn once per initProgress; later paints only add fill, so
			// whatever they draw over must not be erased.
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);

			if (backgroundImage != null) {
				g.drawImage(backgroundImage, screenWidth >> 1,
						screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
			}

			drawString(g, title, screenWidth >> 1, progressY - lineHeight,
					Graphics.BOTTOM | Graphics.HCENTER);
			// A status line from texts[0][4] and canvas.statusText sits one line above the title.
			drawString(g, new StringBuffer().append(canvas.texts[0][4]).append(" ").append(canvas.statusText).toString(),
					screenWidth >> 1, progressY - (lineHeight << 1),
					Graphics.BOTTOM | Graphics.HCENTER);

			g.setColor(0x000000);
			// An outer border around the bar and a thin band through its middle.
			g.drawRect(progressX - 1, progressY - 1, progressWidth + 1,
					progressBarHeight + 1);
			g.drawRect(progressX - 1,
					progressY + progressHalfHeight - 2, progressWidth + 1, 3);

			if (leftCapImage != null) {
				g.drawImage(leftCapImage, progressX, progressY
						- (leftCapImage.getHeight() >> 1)
						+ progressHalfHeight, Graphics.TOP | Graphics.RIGHT);
			}
			if (rightCapImage != null) {
				g.drawImage(rightCapImage, progressX + progressWidth,
						progressY - (rightCapImage.getHeight() >> 1)
								+ progressHalfHeight, Graphics.TOP | Graphics.LEFT);
			}

			// The images and the title are dropped after the one static paint, so they cannot be
			// drawn again without a new initProgress.
			rightCapImage = null;
			leftCapImage = null;
			backgroundImage = null;
			title = null;
			needsRedraw = false;
		}

		// Fill progress segments
		for (int p = drawnPixels, sx = progressX + p; p <= progressPixels; p++, sx++) {
			// One column per pixel from drawnPixels through progressPixels inclusive.
			g.drawImage(progressBarImage, sx, progressY, Graphics.TOP | Graphics.LEFT);
		}

		// Draw cursor at current fill position
		g.setColor(0x000000);
		// A 2-pixel marker just right of the fill, redrawn each paint as the fill moves past it.
		g.drawRect(progressX + progressPixels + 1, progressY - 1, 2,
				progressBarHeight + 1);
		g.setColor(0xC8DCE2);
		g.drawLine(progressX + progressPixels + 2, progressY, progressX
				+ progressPixels + 2, progressY + progressBarHeight - 1);

		try {
			// Every progress paint adds a 50-millisecond pause.
			Thread.sleep(50L);
		} catch (Exception e) {
		}
	}

	/*
	 * Draw scrollbar thumb
	 */
	private static void drawScrollThumb(Graphics g, int x, int y) {
		// Four nested colour layers, each inset a pixel, form a rounded thumb 7 pixels wide.
		g.setColor(0x003EF1);
		g.fillRect(x, y, 5, thumbHeight);
		g.fillRect(x - 1, y + 1, 7, thumbHeight - 2);
		g.setColor(0xFFFFFF);
		g.fillRect(x + 1, y, 3, thumbHeight);
		g.fillRect(x, y + 1, 5, thumbHeight - 2);
		g.setColor(0xFF8C8C);
		g.fillRect(x + 2, y, 1, thumbHeight);
		g.fillRect(x + 1, y + 1, 3, thumbHeight - 2);
		g.setColor(0xFF0000);
		g.fillRect(x + 2, y + 2, 1, thumbHeight - 4);
	}

	/*
	 * Draw scrollbar track
	 */
	private static void drawScrollTrack(Graphics g, int x, int y, int height) {
		// A 3-pixel blue track with a white centre line.
		g.setColor(0x003EF1);
		g.fillRect(x + 1, y, 3, height);
		g.setColor(0xFFFFFF);
		g.drawLine(x + 2, y, x + 2, y + height);
	}

	/*
	 * Draws the menu list with its scroll animation
	 */
	public static void drawMenu(Graphics g) {
		// Renders the window of menu rows chosen by updateMenuWindow, shifted by any step
		// animation in progress.
		if (menuTable == null)
			return;

		g.setClip(0, 0, screenWidth, screenHeight);

		// In single-tap mode the screen is not cleared, so whatever lies below stays visible
		// around the list.
		if (!singleMode) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		// Top overlay sprite
		if (topImage != null) {
			g.drawImage(topImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}

		// Animate scroll
		if (stepCounter > 0) {
			// Each paint advances the shift by stepAmount, and the last frame of the step forces
			// it to 0.
			stepCounter--;
			stepRemaining += stepAmount;
			if (stepCounter == 0) {
				stepRemaining = 0;
			}
		}

		int totalHeight = itemHeight + itemSpacing;
		int wrapOffset = listY;
		byte totalVisible = visibleRows;
		byte startRow = firstVisible;

		// Account for scrolling offset during transition
		if (stepCounter != 0 && wrapping) {
			// While the window itself shifts, one extra row is drawn to fill the gap left by the
			// slide.
			totalVisible++;
			wrapOffset -= stepRemaining;
			if (stepAmount > 0) {
				// When moving down, the extra row is the one above the new window, one pitch
				// higher.
				startRow--;
				wrapOffset -= totalHeight;
			}
		}

		if (singleMode) {
			// In single-tap mode the indicator sprites do not bounce.
			scrollStep = 0;
		}

		// Indicator sprite above the list
		if (sideSpritesOn) {
			// Moving up nudges the top sprite by scrollStep for one paint, and the value is then
			// reset.
			drawOffset = scrollStep < 0 ? scrollStep : 0;
			canvas.drawSprite(g, 81, listX + listHalfWidth
					- (canvas.spriteInfo[2][81] >> 1),
					wrapOffset - canvas.spriteOffsetY + drawOffset,
					true, -1);
			// Only the negative part is cleared here; the positive part is used and cleared by the
			// bottom sprite.
			scrollStep = scrollStep < 0 ? 0 : scrollStep;
		}

		// Draw visible rows
		g.setClip(listX, listY, listWidth,
				listAreaHeight + (listBaseY - listY));

		// Each row is drawn one pitch below the last, and the row matching cursorRow is drawn as
		// selected.
		for (int i = 0; i < totalVisible; i++) {
			drawMenuLabel(g, listX, wrapOffset, startRow,
					startRow == cursorRow);
			wrapOffset += totalHeight;
			startRow++;
		}

		// Indicator sprite below the list
		if (sideSpritesOn) {
			g.setClip(0, 0, screenWidth, screenHeight);
			// Moving down nudges the bottom sprite for one paint, placed below the last row drawn.
			drawOffset = scrollStep > 0 ? scrollStep : 0;
			canvas.drawSprite(g, 82, listX + listHalfWidth
					- (canvas.spriteInfo[2][82] >> 1),
					wrapOffset + canvas.spriteInfo[3][82] + drawOffset - 1,
					true, -1);
			scrollStep = scrollStep > 0 ? 0 : scrollStep;
		}
	}

	/*
	 * Draw title text (3=center, 33=bottom)
	 */
	public static void drawTitle(Graphics g, int anchor) {
		// Only these two anchors draw anything; any other value draws nothing.
		switch (anchor) {
		case Graphics.HCENTER | Graphics.VCENTER: // 3 = center
			drawString(g, canvas.texts[0][8], screenWidth >> 1,
					screenHeight >> 1, anchor);
			return;

		case Graphics.BOTTOM | Graphics.HCENTER: // 33 = bottom center
			drawString(g, canvas.texts[0][8], screenWidth >> 1,
					screenHeight - (lineHeight << 1), anchor);
			break;

		default:
			break;
		}
	}

	/*
	 * Render status bar overlay with text reveal
	 */
	public static void drawLabelBar(Graphics g, String text, int limit) {
		// Draws the frame of the label bar; bottomInset shortens all parts from the bottom.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xB23B00);
		g.fillRect(barX - selectBorder, barY - barMargin, barWidth
				+ (selectBorder << 1), barHeight + barMargin + selectBorder
				- bottomInset);
		g.setColor(0xD96203);
		g.fillRect(barX - selectBorder, barY - barMargin, barWidth
				+ (selectBorder << 1), selectBorder - bottomInset);
		g.setColor(0xFFC3C3);
		g.fillRect(barX, barY, barWidth, barHeight - bottomInset);
		g.setColor(0x000000);
		g.drawRect(barX, barY, barWidth - 1, barHeight - 1 - bottomInset);
		g.drawRect(barX - selectBorder - 1, barY - barMargin - 1,
				barWidth + (selectBorder << 1) + 1, barHeight + barMargin
						+ selectBorder + 1 - bottomInset);

		// Sprite 181 is drawn only when its image is loaded.
		if (canvas.sprites[canvas.spriteInfo[6][181]] != null) {
			canvas.drawSprite(g, 181, screenWidth
					- canvas.spriteInfo[2][181] >> 1, barY, true, -1);
		}

		// Nothing is shown until revealCount reaches 6, and one more character appears for each
		// step after that.
		if (revealCount >= 6) {
			// Reveal text character-by-character
			if (revealCount - 6 > limit) {
				// Past the limit, the whole text is shown and the raised last glyph in drawString
				// stops.
				currentLabel = text;
				canvas.revealingText = false;
			} else {
				// revealCount - 6 must not exceed text.length() while it is within limit, or
				// substring throws.
				currentLabel = text.substring(0, revealCount - 6);
			}
			drawString(g, currentLabel, labelX, (screenHeight >> 1)
					+ halfLineHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/*
	 * Background with header and footer bars
	 */
	private static void drawBackgroundFrame(Graphics g) {
		// A dark background with a header strip rowHeight + 3 high and a footer strip rowHeight +
		// 2 high, each bounded by a white line.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x270096);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x003EF1);
		g.fillRect(0, 0, screenWidth, rowHeight + 3);
		g.fillRect(0, screenHeight - rowHeight - 2, screenWidth,
				rowHeight + 2);
		g.setColor(0xFFFFFF);
		g.drawLine(0, rowHeight + 1, screenWidth, rowHeight + 1);
		g.drawLine(0, screenHeight - rowHeight - 1, screenWidth,
				screenHeight - rowHeight - 1);
	}

	/*
	 * Delete existing store then add buffer
	 */
	public static final boolean saveRecord(String name) {
		// Writes the whole buffer as one record, regardless of bufferPos.
		if (buffer == null)
			return false;

		boolean result = false;
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// An existing record is removed by deleting the store, so the new record is again the
			// only one and loadRecord can find it as record 1.
			if (rs.getNumRecords() == 1) {
				rs.closeRecordStore();
				if (RecordStore.listRecordStores() != null) {
					RecordStore.deleteRecordStore(name);
				}
				rs = RecordStore.openRecordStore(name, true);
			}

			// A store with more than one record keeps them and gets this record added at the end.
			rs.addRecord(buffer, 0, buffer.length);
			rs.closeRecordStore();
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	public static int measureText(String text) {
		// Sums the glyph advances and drops the trailing charExtra: two 5-pixel glyphs with
		// charExtra 1 measure 11. Null measures 0.
		if (text == null)
			return 0;

		int total = 0;
		int len = text.length();

		for (int i = 0; i < len; i++) {
			total += charWidth(text.charAt(i));
		}

		return total - charExtra;
	}

	private static void markFrameStart() {
		frameStartMillis = System.currentTimeMillis();
	}

	private static void frameDelay(long minMillis) {
		// Sleeps off the rest of the frame, then 7 milliseconds more. With a minimum of 30 and a
		// 12-millisecond frame it sleeps 18 and then 7.
		frameEndMillis = System.currentTimeMillis();
		if (frameEndMillis - frameStartMillis < minMillis) {
			try {
				Thread.sleep(
						minMillis - frameEndMillis + frameStartMillis);
			} catch (Exception e) {
			}
		}
		try {
			Thread.sleep(7L);
		} catch (Exception e) {
		}
		// The next frame is timed from the end of this one.
		frameStartMillis = frameEndMillis;
	}

	/*
	 * Work out how many menu rows fit and centre them vertically
	 */
	private static void updateMenuWindow() {
		// Counts how many rows of the current menu fit, centres them vertically in the area and
		// scrolls the window so the cursor row is shown.
		firstVisible = 0;
		visibleCount = 0;
		// Starting at minus the spacing makes n rows take n heights plus n - 1 gaps: area 100,
		// height 20 and spacing 5 fit 4 rows totalling 95.
		int totalHeight = -itemSpacing;
		int itemSize = itemHeight + itemSpacing;
		byte itemCount = menuTable[currentMenu][2];
		int availableHeight = listAreaHeight;
		int i = 0;

		while (totalHeight + itemSize <= availableHeight
				&& i < itemCount) {
			i++;
			totalHeight += itemSize;
			visibleCount++;
		}

		visibleRows = visibleCount;
		// The leftover space is split evenly: (100 - 95) >> 1 moves the list down 2 pixels.
		listY = listBaseY
				+ (availableHeight - totalHeight >> 1);

		if (cursorRow >= visibleRows) {
			// A cursor below the window puts it on the last visible row.
			firstVisible = (byte) (cursorRow - visibleRows + 1);
		}

		if (itemCount > visibleRows) {
			sideSpritesOn = true;
		} else {
			sideSpritesOn = false;
		}
	}

	/*
	 * Set pending key (ignored during animation)
	 */
	public static void setKey(int key) {
		// Keys are dropped while a menu step is still animating.
		if (stepCounter != 0)
			return;
		pendingKey = key;
		keyConsumed = false;
	}

	/*
	 * Acknowledge a key consumed by the current frame
	 */
	public static void acknowledgeKey() {
		// A key the frame has already handled is cleared now; otherwise runLoop clears it after
		// handling it.
		if (keyConsumed) {
			pendingKey = 0;
		} else {
			keyReleased = true;
		}
	}

	private static void drawMenuLabel(Graphics g, int x, int y,
			byte index, boolean selected) {
		// Kinds other than action, option or submenu give -1, and the row is skipped.
		byte label = getRowLabel(index);

		if (label >= 0) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			int labelLeft = x + itemInsetX;
			int labelTop = y + itemInsetY;

			if (selected) {
				if (animFrames != null) {
					// The selected row's sprites are drawn only when animFrames is set; the
					// animated overlay uses sprites 78 to 80 for animFrame 1 to 3.
					canvas.drawSprite(g, 76, x, y + itemHeight, true, -1);

					if (animFrame >= 1) {
						canvas.drawSprite(g, animFrame + 77, x, y
								+ itemHeight, true, -1);
					}
				}
			} else {
				canvas.drawSprite(g, 77, x, y + itemHeight, true, -1);
			}

			// The label is clipped to the row inside its insets, so long labels are cut off.
			g.setClip(labelLeft, labelTop, itemClipWidth,
					itemClipHeight);

			if (selected) {
				// The selected label is spaced one pixel wider, and this setting stays in
				// charExtra after the call.
				charExtra = 1;
			} else {
				charExtra = 0;
			}
			// Labels are centred on the list, not on x.
			drawString(g, labels[label], listX + listHalfWidth,
					labelTop, Graphics.TOP | Graphics.HCENTER);

			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	/*
	 * Main menu loop; returns action index
	 */
	public static byte runMenu() {
		// Loops until an enabled action is chosen, returning its row index, or until back is
		// pressed in single-tap mode, which returns -1. stepCounter 1 makes the first paint
		// complete at once.
		stepCounter = 1;

		while (true) {
			frameTick++;

			// Animate cursor every 2 frames
			if (frameTick == 2) {
				// animFrame cycles 0 to 3, advancing every second frame.
				if (animFrame == 3) {
					animFrame = 0;
				} else {
					animFrame++;
				}
				frameTick = 0;
			}

			markFrameStart();

			switch (pendingKey) {
			case -7:
			case 48: // '0'
			case 35: // '#'

				// The back keys switch between menu 0 and menu 24, each keeping its own cursor in
				// field 3.
				pendingKey = 0;

				if (!singleMode) {
					menuTable[currentMenu][3] = cursorRow;
					if (currentMenu == 0) {
						currentMenu = 24;
					} else
						currentMenu = 0;

					cursorRow = menuTable[currentMenu][3];
					updateMenuWindow();
					stepCounter = 1;
				} else {
					// In single-tap mode back leaves the menu.
					return -1;
				}

				break;

			case 42:   // '*'
			case 53: // '5'
			case -5:
			case -6:
				pendingKey = 0;
				// The cursor is saved before acting, so returning to this menu restores it.
				menuTable[currentMenu][3] = cursorRow;
				// Entries start at field 4 of the menu row.
				byte selectedTarget = menuTable[currentMenu][cursorRow + 4];

				switch (menuTable[selectedTarget][0]) {
				case 3: // submenu — descend
					// Disabled submenus (field 3 is 0) ignore the key.
					if (menuTable[selectedTarget][3] != 0) {
						if (currentMenu > 0) {
							// Leaving a menu other than menu 0 resets its saved cursor, so it
							// reopens at the top.
							menuTable[currentMenu][3] = 0;
						}
						currentMenu = menuTable[selectedTarget][2];
						// A menu with a zero or negative saved cursor opens at row 0.
						if (currentMenu != 0
								&& menuTable[currentMenu][3] <= 0) {
							menuTable[currentMenu][3] = 0;
							cursorRow = 0;
						} else {
							cursorRow = menuTable[currentMenu][3];
						}
						updateMenuWindow();
					}
					break;

				case 2: // option — cycle to the next value
					if (menuTable[selectedTarget][3] != 0) {
						// The value wraps: with 3 values it goes 0, 1, 2, then 0.
						if (menuTable[selectedTarget][2] < menuTable[selectedTarget][1] - 1) {
							menuTable[selectedTarget][2]++;
						} else {
							menuTable[selectedTarget][2] = 0;
						}

						// Options 8 and 6 take effect right away
						if (selectedTarget == 8 && canvas.musicAvailable
								|| selectedTarget == 6 && canvas.soundAvailable) {
							// Value 0 means on for these options.
							if (menuTable[selectedTarget][2] == 0) {
								GameCanvas.musicOn = true;
								GameCanvas.playMusic(GameCanvas.currentMusic, true);
							} else {
								GameCanvas.musicOn = false;
								GameCanvas.stopMusic();
							}
						}

						// Option 9 updates the canvas flag and applies the settings
						if (selectedTarget == 9) {
							// Value 0 turns effects on and resets the audio manager; the settings
							// are applied in both cases.
							if (menuTable[selectedTarget][2] == 0) {
								canvas.effectsEnabled = true;
								AudioManager.reset();
							} else {
								canvas.effectsEnabled = false;
							}
							canvas.applySettings((byte) 0);
						}
					}
					break;

				case 1: // action — return the selected entry
					// An action with 0 in field 2 cannot be chosen.
					if (menuTable[selectedTarget][2] != 0) {
						return selectedTarget;
					}
					break;

				default:
					break;
				}

				// In single-tap mode the change is shown at once by one repaint with paintMode 1,
				// except for entry 6.
				if (singleMode && selectedTarget != 6) {
					GameCanvas.paintMode = 1;
					canvas.repaintNow();
					GameCanvas.paintMode = 0;
				}

				// The next paint finishes at once, with no slide.
				stepCounter = 1;
				break;

			case 54:   // '6'
			case -4:
			case 56: // '8'
			case -2:
				// The indicator bounce lasts one paint and points down.
				scrollStep = scrollSpeed;
				cursorRow++;
				// Passing the last row wraps to the top without animation.
				if (cursorRow >= menuTable[currentMenu][2]) {
					cursorRow = 0;
					firstVisible = 0;
					stepCounter = 1;
				} else {
					stepCounter = stepFrames;
					stepAmount = abs(stepAmount);
					// The list starts one pitch higher and slides into place.
					stepRemaining = -(itemHeight + itemSpacing);
					// When the cursor leaves the window, the window moves down one row as part of
					// the same slide.
					if (cursorRow - firstVisible >= visibleRows) {
						wrapping = true;
						firstVisible++;
					} else
						wrapping = false;
				}

				pendingKey = 0;
				break;

			case 52:   // '4'
			case -3:
			case 50:   // '2'
			case -1:
				scrollStep = -scrollSpeed;

				cursorRow--;
				if (cursorRow < 0) {
					// Going up from row 0 wraps to the last row, with the window ending on it.
					cursorRow = (byte) (menuTable[currentMenu][2]
							- 1);
					firstVisible = (byte) (cursorRow - visibleRows + 1);
					if (firstVisible < 0) {
						firstVisible = 0;
					}
					stepCounter = 1;
				} else {
					stepCounter = stepFrames;
					stepAmount = -abs(stepAmount);
					// The list starts one pitch lower and slides up into place.
					stepRemaining = itemHeight + itemSpacing;
					if (cursorRow < firstVisible) {
						wrapping = true;
						firstVisible--;
					} else
						wrapping = false;
				}

				pendingKey = 0;
				break;

			default:
				break;
			}

			// Advance item animation frame every 50ms
			if (nextAnimMillis <= System.currentTimeMillis()) {
				// animFrames must not be null here. frameIndex cycles through its length, and
				// blinkPhase flips every 50 milliseconds.
				if (++frameIndex >= animFrames.length) {
					frameIndex = 0;
				}
				nextAnimMillis = System.currentTimeMillis() + 50L;
				blinkPhase = (byte) (1 - blinkPhase);
			}

			// Advance animation sprite
			if (animImage != null) {
				// The two offsets wrap within the image's width and height.
				if (++animX >= animImage.getWidth()) {
					animX = 0;
				}
				if (++animY >= animImage.getHeight()) {
					animY = 0;
				}
			}

			// Each pass repaints, then waits so a pass takes at least 30 milliseconds plus the
			// fixed pause.
			canvas.repaintNow();
			frameDelay(30L);
		}
	}

	/*
	 * Label index shown for a menu row
	 */
	private static byte getRowLabel(byte slot) {
		// Looks up the entry row for a visible slot through field slot + 4 of the current menu.
		byte target = menuTable[currentMenu][slot + 4];
		byte result = -1;

		switch (menuTable[target][0]) {
		case 3: // submenu — fixed label
			result = menuTable[target][1];
			break;

		case 2: // option — label of the current value
			// An option shows the label of its current value: value 1 reads field 5.
			result = menuTable[target][(menuTable[target][2] + 4)];
			break;

		case 1: // action — fixed label
			result = menuTable[target][1];
			break;
		}

		return result;
	}

}
