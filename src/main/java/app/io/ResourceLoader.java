package app.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
	private static ResourceLoader instance = new ResourceLoader();
	private static Random random = new Random();

	private ResourceLoader() {
	}

	/**
	 * Returns null if the resource is missing or reading fails. The data is copied in 1 KB chunks.
	 */
	public static byte[] readResource(String path) {
		byte buffer[] = null;
		try {
			InputStream in = instance.getClass().getResourceAsStream(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte data[] = new byte[1024];
			int len = 0;
			while ((len = in.read(data)) != -1) {
				bos.write(data, 0, len);
			}
			buffer = bos.toByteArray();
			in.close();
		} catch (Exception e) {
		}

		return buffer;
	}

	public static Image loadImage(String path) {
		Image img = null;
		try {
			img = Image.createImage(path);
		} catch (Exception e) {
			// A missing image yields a 1x1 image instead of an exception.
			img = Image.createImage(1, 1);
		}
		return img;
	}

	public static int randomInt(int range) {
		if (range <= 0)
			return 0;

		// The remainder lies in -(range-1)..range-1. After negation the result is 0..range-1; for
		// example, -7 % 5 = -2 becomes 2.
		int value = random.nextInt() % range;

		// Force positive random value.
		if (value < 0)
			value = -value;

		return value;
	}

	/**
	 * Offset 0 is the ones digit: digitAt(1234, 1) = 3. An offset past the last digit gives 0.
	 */
	public static int digitAt(int value, int offset) {
		String text = "" + value;
		if (offset >= text.length())
			return 0;
		return text.charAt(text.length() - offset - 1) - '0';
	}

	/** Insertion sort, largest value first. */
	public static void sortDescending(int[] array) {
		for (int i = 0; i < array.length; i++) {
			for (int j = i; j > 0 && array[j - 1] < array[j]; j--)
				swapElements(array, j, j - 1);
		}
	}

	private static void swapElements(int array[], int i, int j) {
		int tmp = array[i];
		array[i] = array[j];
		array[j] = tmp;
	}

	/**
	 * The file holds UTF name/value pairs. A missing key reads on until the stream throws, and ""
	 * is returned.
	 */
	public static String readTextValue(String resourceName, String key) {
		DataInputStream in = null;
		String value = "";
		try {
			in = new DataInputStream(instance
					.getClass()
					.getResourceAsStream("/res/" + resourceName + ".txt"));
			while (true) {
				String name = in.readUTF();
				if (name.equals(key)) {
					value = in.readUTF();
					break;
				} else {
					in.readUTF(); // Skip this
				}
			}
		} catch (Exception e) {
		}

		try {
			in.close();
		} catch (Exception e) {
		}
		in = null;

		return value;
	}
}
