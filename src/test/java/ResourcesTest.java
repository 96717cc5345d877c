/*
 * Each file is written next to this class with a .png suffix, which is how readResource and
 * loadImage find it by name. A table and an image are written in each encoding and must decode to
 * the same rows or pixels as the plain resource.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Encodes the project's own resources the ways UiRenderer decodes them, into the test classpath
 */
public class ResourcesTest {

	static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Phone.start();
	}

	static void write(String name, byte[] data) throws Exception {
		File dir = new File(ResourcesTest.class.getResource("ResourcesTest.class").toURI()).getParentFile();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		out.write(data);
		out.close();
	}

	/*
	 * XOR with a key that starts at 100 and steps by one a byte, 255 wrapping to 0
	 */
	static byte[] stepped(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Byte i is XORed with (100 + i) % 256: byte 0 with 100, byte 155 with 255, and byte
			// 156 with 0 again.
			result[i] = (byte) (data[i] ^ (100 + i) % 256);
		}
		return result;
	}

	static byte[] join(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	@Test
	public void parseTableReadsPlainHeaderedAndSteppedTables() throws Exception {
		byte[] plain = join(UiRenderer.readResource("text", 0, 0),
				new byte[] { (byte) 192, (byte) 255, '=', '=', 'X', '\r', '\n' });
		byte[] headered = join(new byte[] { 95, 38 }, plain);
		write("table0", plain);
		write("table1", headered);
		write("table2", stepped(headered));
		// The two header bytes after stepping: 95 ^ 100 = 59 and 38 ^ 101 = 67.
		assertEquals(59, stepped(headered)[0]);
		assertEquals(67, stepped(headered)[1]);

		String[][] rows = UiRenderer.parseTable("table0", 0);
		assertEquals(4, rows.length);
		assertArrayEquals(canvas.texts[0], rows[0]);
		assertArrayEquals(canvas.texts[2], rows[2]);
		assertArrayEquals(new String[] { "\u0410\u044f", null, "X" }, rows[3]);
		assertArrayEquals(rows, UiRenderer.parseTable("table1", 0));
		assertArrayEquals(rows, UiRenderer.parseTable("table2", 0));
	}

	static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	@Test
	public void loadImageReadsPlainSteppedAndKeyedImages() throws Exception {
		byte[] png = UiRenderer.readResource("sheet", 0, 0);
		byte[] keyed = new byte[png.length + 3];
		// A three-byte header whose byte 2 holds 13. Payload byte i is XORed with (byte)(13 + i):
		// 13 for byte 0, 255 for byte 242, and 0 for byte 243 after the wrap.
		keyed[2] = 13; // key 10 from byte 2, stepping from the first byte
		for (int i = 0; i < png.length; i++) {
			keyed[i + 3] = (byte) (png[i] ^ (byte) (13 + i));
		}
		write("image1", stepped(png));
		write("image2", keyed);

		int[] plain = pixels(UiRenderer.loadImage("sheet"));
		assertArrayEquals(plain, pixels(UiRenderer.loadImage("image1")));
		assertArrayEquals(plain, pixels(UiRenderer.loadImage("image2")));
	}
}
