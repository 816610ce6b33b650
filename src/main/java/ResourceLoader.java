/*
 * Holds one entity record decoded from /gamedb/e.db, plus static helpers shared by the rest of the
 * game. The record constructor positions a stream with openRecordStream and reads fields in a
 * fixed order, loading images through loadImage and building actions through ActionFactory. The
 * helpers read raw resources, split and wrap text, draw outlined text, digits and image regions,
 * and apply small rules: hit rolls, comparison opcodes and cursor movement.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceLoader {
	
	public String name;
	
	public short id;
	
	public Sprite sprite;
	
	public Sprite altSprite;
	
	public byte category;
	
	public short maxHp;
	
	public short damage;
	
	public byte effect;
	
	public short expOrEvent;
	
	public byte attack;
	
	public byte defense;
	
	public byte armor;
	
	public byte range;
	
	// bounding box centered on the origin: left, top, right, bottom
	public short[] bounds;
	
	public boolean isObstacle;
	
	public boolean isSelectable;
	
	public short power;
	
	public short step;
	
	public short[] drops;
	
	public short[] goldRange;
	
	/**
	 * Cumulative after loading, so each entry is the upper bound of its slot's share.
	 */
	public byte[] dropWeights;
	
	private byte actionCount;
	
	public Building[] actions;
	
	public short[][] mapData;
	
	public ResourceLoader(final int id) {
		this.actions = null;
		this.mapData = null;
		this.id = (short)id;
		// The stream starts at this id's record, and fields must be read in exactly the order
		// written.
		final DataInputStream openRecordStream = openRecordStream("/gamedb/e.db", id);
		try {
			final byte version = openRecordStream.readByte();
			this.name = openRecordStream.readUTF();
			final Image image = loadImage(openRecordStream.readUTF());
			this.sprite = new Sprite(openRecordStream.readUTF(), image);
			this.altSprite = null;
			// Records with version above 3 carry a second image path and sprite definition.
			if (version > 3) {
				final Image altImage = loadImage(openRecordStream.readUTF());
				this.altSprite = new Sprite(openRecordStream.readUTF(), altImage);
			}
			this.category = openRecordStream.readByte();
			this.maxHp = openRecordStream.readShort();
			this.damage = openRecordStream.readShort();
			this.effect = openRecordStream.readByte();
			this.expOrEvent = openRecordStream.readShort();
			this.attack = openRecordStream.readByte();
			this.defense = openRecordStream.readByte();
			this.armor = openRecordStream.readByte();
			this.range = openRecordStream.readByte();
			this.bounds = new short[4];
			this.bounds[0] = openRecordStream.readShort();
			this.bounds[1] = openRecordStream.readShort();
			// Stored width and height become half extents around the origin; e.g. 30 by 21 gives
			// {-15, -10, 15, 10}.
			this.bounds[2] = (short)(this.bounds[0] >> 1);
			this.bounds[3] = (short)(this.bounds[1] >> 1);
			this.bounds[0] = (short)(-this.bounds[2]);
			this.bounds[1] = (short)(-this.bounds[3]);
			// Bit 0 of the flags byte marks an obstacle, bit 1 a selectable entity.
			final byte flags = openRecordStream.readByte();
			this.isObstacle = ((flags & 0x1) == 0x1);
			this.isSelectable = ((flags & 0x2) == 0x2);
			this.power = openRecordStream.readShort();
			this.step = openRecordStream.readShort();
			this.drops = new short[openRecordStream.readShort()];
			for (byte i = 0; i < this.drops.length; ++i) {
				this.drops[i] = openRecordStream.readShort();
			}
			this.goldRange = new short[openRecordStream.readShort()];
			for (byte i = 0; i < this.goldRange.length; ++i) {
				this.goldRange[i] = openRecordStream.readShort();
			}
			this.dropWeights = new byte[openRecordStream.readShort()];
			for (byte i = 0; i < this.dropWeights.length; ++i) {
				this.dropWeights[i] = openRecordStream.readByte();
			}
			// turn the stored weights into running sums
			for (byte i = 1; i < this.dropWeights.length; ++i) {
				// E.g. weights {30, 50, 20} become {30, 80, 100}.
				this.dropWeights[i] += this.dropWeights[i - 1];
			}
			this.actionCount = openRecordStream.readByte();
			if (this.actionCount > 0) {
				this.actions = new Building[this.actionCount];
				for (short i = 0; i < this.actionCount; ++i) {
					this.actions[i] = ActionFactory.getInstance().create(openRecordStream.readShort(), null, null);
				}
			}
		} catch (IOException ex) {
			// On a read error the fields read so far keep their values and the rest keep their
			// defaults; the stream is still closed below.
			ex.printStackTrace();
		}
		try {
			openRecordStream.close();
		} catch (IOException ex2) {
			ex2.printStackTrace();
		}
	}
	
	public ResourceLoader() {
		this.actions = null;
		this.mapData = null;
	}
	
	public static short readShortAt(byte[] bytes, int offset) {
		// Little-endian: bytes {0x34, 0x12} at offset give 0x1234.
		return (short)(((int)bytes[offset] & 0xFF) | ((int)bytes[offset + 1] << 8 & 0xFF00));
	}
	
	public static void unpackShorts(byte[] bytes, short[] values) {
		for (int i = 0, length = values.length; i < length; ++i) {
			// Reads values.length little-endian pairs, so bytes needs at least twice that many
			// entries.
			values[i] = (short)(((int)bytes[i << 1] & 0xFF) | ((int)bytes[(i << 1) + 1] << 8 & 0xFF00));
		}
	}
	
	public static Image loadImage(final String s) {
		// a path ending in 'e' names a base image plus a byte patch copied in at an offset
		if (s.charAt(s.length() - 1) == 'e') {
			Image image = null;
			try {
				final InputStream resourceAsStream = "a".getClass().getResourceAsStream(s);
				final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
				// The patch file holds a UTF base path, the total image length, the patch offset
				// and a length-prefixed patch; the base resource fills a buffer of the total
				// length, the patch overwrites bytes from the offset, and the result is decoded.
				final String basePath = dataInputStream.readUTF();
				final int totalLength = dataInputStream.readInt();
				final int patchOffset = dataInputStream.readInt();
				final byte[] patch = new byte[dataInputStream.readInt()];
				dataInputStream.read(patch, 0, patch.length);
				resourceAsStream.close();
				final InputStream baseStream = "a".getClass().getResourceAsStream(basePath);
				final byte[] data = new byte[totalLength];
				baseStream.read(data);
				System.arraycopy(patch, 0, data, patchOffset, patch.length);
				image = Image.createImage(data, 0, data.length);
				baseStream.close();
			} catch (Exception ex) {}
			// Any failure here returns null, as does an unreadable plain path below.
			return image;
		}
		try {
			return Image.createImage(s);
		} catch (IOException ex2) {
			return null;
		}
	}
	
	/**
	 * Splits on '\r' and skips the character after it; empty lines are dropped, and null comes
	 * back for null input or no lines, e.g. "ab\r\ncd" gives {"ab", "cd"}.
	 */
	public static String[] splitLines(final String s) {
		if (s == null) {
			return null;
		}
		final Vector vector = new Vector();
		int start = 0;
		for (int length = s.length(), i = 0; i < length; ++i) {
			if (s.charAt(i) == '\r') {
				if (i - start > 0) {
					vector.addElement(s.substring(start, i));
				}
				start = i + 2;
			} else if (i == length - 1) {
				vector.addElement(s.substring(start, length));
			}
		}
		final int size = vector.size();
		if (size == 0) {
			return null;
		}
		final String[] lines = new String[size];
		for (int j = 0; j < size; ++j) {
			lines[j] = (String)vector.elementAt(j);
		}
		return lines;
	}
	
	/**
	 * Splits on ':', ';' and ','; empty tokens are dropped, so "a:b,,c" gives {"a", "b", "c"}, and
	 * null comes back for null input or no tokens.
	 */
	public static String[] splitTokens(final String s, final char c) {
		if (s == null) {
			return null;
		}
		final Vector vector = new Vector();
		int start = 0;
		for (int length = s.length(), i = 0; i < length; ++i) {
			if (s.charAt(i) != ':' && s.charAt(i) != ':' && s.charAt(i) != ';' && s.charAt(i) != ',') {
				if (i == length - 1) {
					vector.addElement(s.substring(start, length));
				}
			} else {
				if (i - start > 0) {
					vector.addElement(s.substring(start, i));
				}
				start = i + 1;
			}
		}
		final int size = vector.size();
		if (size == 0) {
			return null;
		}
		final String[] tokens = new String[size];
		for (int j = 0; j < size; ++j) {
			tokens[j] = (String)vector.elementAt(j);
		}
		return tokens;
	}
	
	/**
	 * Reads the whole resource as UTF-8, sized by available(); if it can't be read, the initial
	 * placeholder text is returned.
	 */
	public static String readTextFile(final String s) {
		String text = "null";
		try {
			final DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(s));
			final byte[] bytes = new byte[dataInputStream.available()];
			try {
				dataInputStream.read(bytes);
				text = new String(bytes, "UTF-8");
				dataInputStream.close();
			} catch (IOException ex) {
				try { dataInputStream.close(); } catch (IOException ex2) {}
			}
		} catch (Exception ex2) {}
		// strip a byte order mark
		if (text.startsWith("\u00ef\u00bb\u00bf")) {
			text = text.substring(3);
		} else if (text.startsWith("\ufeff")) {
			text = text.substring(1);
		}
		return text;
	}
	
	public static void clearScreen(final Graphics graphics) {
		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
	}
	
	/**
	 * Draws the text in color at four one-pixel offsets to form an outline, then in white
	 * (0xFFFFFF) on top at x, y.
	 */
	public static void drawOutlinedText(final Graphics graphics, final String s, final int x, final int y, final int color, final int color2, final int anchor) {
		graphics.setColor(color);
		graphics.drawString(s, x - 1, y, anchor);
		graphics.drawString(s, x + 1, y, anchor);
		graphics.drawString(s, x, y - 1, anchor);
		graphics.drawString(s, x, y + 1, anchor);
		graphics.setColor(16777215);
		graphics.drawString(s, x, y, anchor);
	}
	
	public static short[] readShortArray(final String s) {
		final DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(s));
		try {
			// Each short takes two big-endian bytes, so a 10-byte resource yields 5 values and an
			// odd trailing byte is skipped.
			final short[] values = new short[dataInputStream.available() >> 1];
			for (short i = 0; i < values.length; ++i) {
				values[i] = dataInputStream.readShort();
			}
			dataInputStream.close();
			return values;
		} catch (IOException ex) {
			try { dataInputStream.close(); } catch (IOException ex2) {}
			return null;
		}
	}
	
	public static byte[] readByteArray(final String s) {
		final DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(s));
		try {
			final byte[] bytes = new byte[dataInputStream.available()];
			dataInputStream.read(bytes);
			dataInputStream.close();
			return bytes;
		} catch (IOException ex) {
			try { dataInputStream.close(); } catch (IOException ex2) {}
			return null;
		}
	}
	
	public static String[] readStringArray(final String s) {
		final DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(s));
		try {
			// Layout is a short count followed by that many UTF strings.
			final String[] strings = new String[dataInputStream.readShort()];
			for (short i = 0; i < strings.length; ++i) {
				strings[i] = dataInputStream.readUTF();
			}
			dataInputStream.close();
			return strings;
		} catch (IOException ex) {
			try { dataInputStream.close(); } catch (IOException ex2) {}
			return null;
		}
	}
	
	/**
	 * Reads count UTF strings from the start of record recordIndex; null on a read error.
	 */
	public static String[] readStringTable(final String s, final int count, final int recordIndex) {
		final DataInputStream openRecordStream = openRecordStream(s, recordIndex);
		try {
			final String[] strings = new String[count];
			for (short i = 0; i < strings.length; ++i) {
				strings[i] = openRecordStream.readUTF();
			}
			openRecordStream.close();
			return strings;
		} catch (IOException ex) {
			try { openRecordStream.close(); } catch (IOException ex2) {}
			return null;
		}
	}
	
	public static DataInputStream openRecordStream(final String s, final int index) {
		final DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(s));
		try {
			// index entries are 8 bytes each; the second int of an entry is the offset to skip
			if (index > 0) {
				dataInputStream.skip(index << 3);
			}
			// The entry's first int is discarded, and the skip runs from the end of the entry,
			// e.g. index 2 reads bytes 16-23 and skips onward from byte 24. Read errors are
			// ignored and the stream is returned wherever it stopped.
			dataInputStream.readInt();
			dataInputStream.skip(dataInputStream.readInt());
		} catch (IOException ex) {}
		return dataInputStream;
	}
	
	/**
	 * The low 7 bits of random are the limit for attackerPower / 2. Bits 8-14 are the limit for the
	 * scaled defenderPower. Returns 0 (hit), 2 (critical) or 3 (miss).
	 */
	public static byte rollHit(final int attackerPower, final int defenderPower, final int random) {
		byte critical = 0;
		int scaled;
		// E.g. attackerPower 100 halves to 50, above a low field of 20, so the roll may be
		// critical and the defender uses defenderPower / 8; with 80 that is 10, so bits 8-14 of 5
		// give a miss and 40 a critical.
		if ((scaled = attackerPower >> 1) > (random & 0x7F)) {
			scaled = defenderPower >> 3;
			critical = 1;
		} else {
			scaled = defenderPower >> 2;
		}
		if (scaled > (random >> 8 & 0x7F)) {
			return 3;
		}
		if (critical != 0) {
			return 2;
		}
		return 0;
	}
	
	/**
	 * Draws from a strip image of digits 0-9, each digitWidth wide, one digit per clipped cell
	 * from right to left; with align 0, x is the left edge, otherwise the right edge, and 0 still
	 * draws one digit.
	 */
	public static void drawNumber(final Graphics graphics, final Image image, int value, int x, final int y, final int digitWidth, final int digitHeight, final int align) {
		if (align == 0) {
			x += digitCount(value) * digitWidth;
			byte pos = 1;
			do {
				final int digit = value % 10;
				graphics.setClip(x - pos * digitWidth, y, digitWidth, digitHeight);
				// Shifting the strip left by digit cells lines that digit up with the clip; e.g.
				// value 42, width 8, align 0, x 10: x becomes 26, digit 2 clips 18-26 with the
				// strip at 2, digit 4 clips 10-18 with the strip at -22.
				graphics.drawImage(image, x - (pos + digit) * digitWidth, y, 0);
				value /= 10;
				++pos;
			} while (value != 0);
		} else {
			byte pos = 1;
			do {
				final int digit = value % 10;
				graphics.setClip(x - pos * digitWidth, y, digitWidth, digitHeight);
				graphics.drawImage(image, x - (pos + digit) * digitWidth, y, 0);
				value /= 10;
				++pos;
			} while (value != 0);
		}
	}
	
	/**
	 * Opcodes 0-5 test >, >=, ==, <=, <, != of left against right; any other opcode gives false.
	 */
	public static boolean compareOp(final short op, final int left, final int right) {
		switch (op) {
		case 0: {
			if (left > right) {
				return true;
			}
			break;
		}
		case 1: {
			if (left >= right) {
				return true;
			}
			break;
		}
		case 2: {
			if (left == right) {
				return true;
			}
			break;
		}
		case 3: {
			if (left <= right) {
				return true;
			}
			break;
		}
		case 4: {
			if (left < right) {
				return true;
			}
			break;
		}
		case 5: {
			if (left != right) {
				return true;
			}
			break;
		}
		}
		return false;
	}
	
	/**
	 * Reads the big-endian int at byte index * 4; returns 0 when reading fails.
	 */
	public static int readIntAt(final int index, final String s) {
		final DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(s));
		int value = 0;
		try {
			dataInputStream.skip(index << 2);
			value = dataInputStream.readInt();
			dataInputStream.close();
		} catch (IOException ex) {
			try { dataInputStream.close(); } catch (IOException ex2) {}
		}
		return value;
	}
	
	/**
	 * Each short becomes one char, from chars[start] up to but not including chars[end].
	 */
	public static String shortsToString(final short[] chars, final int start, final int end) {
		final StringBuffer sb = new StringBuffer(end - start);
		for (int i = start; i < end; ++i) {
			sb.append((char)chars[i]);
		}
		return sb.toString();
	}
	
	// each string is preceded by its length
	public static String[] readPackedStrings(final short[] data, final int count, int offset) {
		final String[] strings = new String[count];
		for (byte i = 0; i < strings.length; ++i) {
			// offset points at a string's first char, so its length sits at offset - 1; e.g.
			// {2,'h','i',3,'a','b','c'} from offset 1 gives "hi", then offset 4 gives "abc".
			strings[i] = shortsToString(data, offset, offset + data[offset - 1]);
			offset += data[offset - 1] + 1;
		}
		return strings;
	}
	
	public static String[] wrapText(final String s, final int maxWidth) {
		int pos = 0;
		final Vector vector = new Vector();
		final StringBuffer sb = new StringBuffer();
		// Up to maxWidth / charWidth characters are appended unmeasured; after that, a character
		// that makes the line too wide is removed and, since pos is not advanced, starts the next
		// line.
		final int minChars = maxWidth / Game.charWidth;
		while (true) {
			if (pos == s.length()) {
				vector.addElement(sb.toString());
				final String[] lines = new String[vector.size()];
				for (int i = 0; i < lines.length; ++i) {
					lines[i] = (String)vector.elementAt(i);
				}
				return lines;
			}
			final char ch;
			// A "\r\n" pair ends the line at once; the last line is added even when empty.
			if ((ch = s.charAt(pos)) == '\r' && pos + 1 < s.length() && s.charAt(pos + 1) == '\n') {
				pos += 2;
				vector.addElement(sb.toString());
				sb.delete(0, sb.length());
			} else if (sb.length() < minChars) {
				++pos;
				sb.append(ch);
			} else {
				sb.append(ch);
				if (Game.font.stringWidth(sb.toString()) > maxWidth) {
					sb.deleteCharAt(sb.length() - 1);
					vector.addElement(sb.toString());
					sb.delete(0, sb.length());
				} else {
					++pos;
				}
			}
		}
	}
	
	/**
	 * A reset stores how many pixels the text exceeds visibleWidth, never below 0, and rewinds;
	 * afterwards, on ticks with tickFlags[1], the offset moves by 2 up to overflow + 6, then back
	 * to -6, e.g. overflow 20 runs 0, 2, ... 26, then down.
	 */
	public static void updateScroll(final short[] state, final String s, final boolean reset, final short visibleWidth, final int overflowIndex, final int directionIndex, final int offsetIndex) {
		if (reset) {
			state[overflowIndex] = (short)(Game.font.stringWidth(s) - visibleWidth);
			if (state[overflowIndex] < 0) {
				state[overflowIndex] = 0;
			}
			state[directionIndex] = 0;
			state[offsetIndex] = 0;
			return;
		}
		if (Game.tickFlags[1] && state[overflowIndex] > 0 && state[overflowIndex] > 0) {
			if (state[directionIndex] == 0) {
				final short[] values = state;
				final int index = offsetIndex;
				values[index] += 2;
				if (state[offsetIndex] >= state[overflowIndex] + 6) {
					state[directionIndex] = 1;
				}
			} else {
				final short[] values = state;
				final int index = offsetIndex;
				values[index] -= 2;
				if (state[offsetIndex] <= -6) {
					state[directionIndex] = 0;
				}
			}
		}
	}
	
	/**
	 * Vertically keys 4/1024 decrement and 256/2048 increment; horizontally 16/4096 decrement and
	 * 64/8192 increment. Keys 16384, 32768 and 65536, and 32 mapped to 16384, return as is,
	 * skipping the range step.
	 */
	public static int moveCursor(final int key, int i, final int max, final int reserved, final boolean horizontal, final boolean wrap) {
		switch (key) {
		case 4:
		case 1024: {
			if (!horizontal) {
				--i;
				break;
			}
			break;
		}
		case 16:
		case 4096: {
			if (horizontal) {
				--i;
				break;
			}
			break;
		}
		case 32:
		case 16384: {
			return 16384;
		}
		case 64:
		case 8192: {
			if (horizontal) {
				++i;
				break;
			}
			break;
		}
		case 256:
		case 2048: {
			if (!horizontal) {
				++i;
				break;
			}
			break;
		}
		case 32768: {
			return 32768;
		}
		case 65536: {
			return 65536;
		}
		}
		// With wrap, passing max gives 0 and going below 0 gives max (max 3: 3 + 1 becomes 0);
		// otherwise i is clamped to 0..max.
		if (wrap) {
			if (i > max) {
				i = 0;
			} else if (i < 0) {
				i = max;
			}
		} else if (i > max) {
			i = max;
		} else if (i < 0) {
			i = 0;
		}
		return i;
	}
	
	/**
	 * Counts decimal digits; any value below 10, negatives included, counts as 1.
	 */
	public static byte digitCount(final int value) {
		if (value < 10) {
			return 1;
		}
		if (value < 100) {
			return 2;
		}
		if (value < 1000) {
			return 3;
		}
		if (value < 10000) {
			return 4;
		}
		if (value < 100000) {
			return 5;
		}
		if (value < 1000000) {
			return 6;
		}
		if (value < 10000000) {
			return 7;
		}
		if (value < 100000000) {
			return 8;
		}
		if (value < 1000000000) {
			return 9;
		}
		return 10;
	}
	
	public static void drawImageRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int destX, final int destY, final int ignoredAnchor) {
		// The last argument is not passed on; the region is always drawn with anchor 0.
		final int anchor = 0;
		graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
	}
	
}
