import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceLoader {
	private static int currentPak = -1;
	private static int[] offsets;
	private static int[] sizes;
	private static Hashtable cache;
	private static DataInputStream pakStream;
	private static int streamPos;

	// The upper 16 bits of an id select the PAK, the lower 16 bits the file inside it
	public static byte[] loadResource(int id) {
		if (id == -1) {
			System.out.println("Attempt to load unbundled resource");
			return null;
		}
		if (cache == null) {
			cache = new Hashtable();
		}
		byte[] data = (byte[]) cache.get(new Integer(id));
		if (data != null) {
			return data;
		}
		// Example: id (3 << 16) | 5 = 196613 gives fileIndex 5 and pakId 3.
		int fileIndex = id & 0xFFFF;
		int pakId = (id >> 16) & 0xFFFF;
		data = null;
		try {
			if (pakId == 0) {
				data = readJarResource(fileIndex + ".res", true);
			} else {
				if (currentPak != pakId) {
					openPak(pakId);
					// openPak caches every entry and closes the PAK again.
					return (byte[]) cache.get(new Integer(id));
				}
				// Offsets count from the start of the PAK file. streamPos tracks how far the open
				// stream has read, so entries read in ascending offset order only need a forward
				// skip.
				int offset = offsets[fileIndex];
				int size = sizes[fileIndex];
				if ((pakStream == null) || (streamPos > offset)) {
					pakStream.close();
					pakStream = null;
					pakStream = new DataInputStream(GameCore.instance.getClass()
							.getResourceAsStream("/" + pakId + ".pak"));
					pakStream.skipBytes(offset);
				} else if (streamPos <= offset) {
					pakStream.skip(offset - streamPos);
				}
				data = new byte[size];
				pakStream.readFully(data);
				// Recording the end of this entry lets the next sequential read skip just the gap
				// before its own offset.
				streamPos = (offset + size);
			}
			cache.put(new Integer(id), data);
		} catch (Exception e) {
			System.out.println("Error loading fileID: " + fileIndex + ", PAK: " + pakId);
			e.printStackTrace();
		}
		return data;
	}

	public static byte[] loadResource(String name) {
		return readJarResource(name, false);
	}

	private static byte[] readJarResource(String name,
			boolean skipHeader) {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			InputStream input = GameCore.instance.getClass()
					.getResourceAsStream(
							"/" + name);
			// .res files start with a 4-byte header
			if (skipHeader) {
				input.skip(4L);
			}
			int value = 0;
			// Copies one byte at a time until end of stream, so the array has exactly the
			// resource's remaining length.
			while ((value = input.read()) != -1) {
				output.write(value);
			}
			input.close();
			return output.toByteArray();
		} catch (Exception e) {
			System.out.println("getResourceFromJar(" + name
					+ ") - Failed to load resource");
			e.printStackTrace();
		}
		return null;
	}

	public static void closePak() {
		currentPak = -1;
		offsets = null;
		sizes = null;
		try {
			if (pakStream != null) {
				pakStream.close();
				pakStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void openPak(int pakId) {
		if (currentPak != -1) {
			closePak();
		}
		currentPak = pakId;
		System.out.println("initpak: " + pakId);
		pakStream = new DataInputStream(GameCore.instance.getClass()
				.getResourceAsStream("/" + pakId + ".pak"));
		try {
			// Header: entry count, then 12 bytes per entry (unused int, offset, size)
			short count = pakStream.readShort();
			offsets = new int[count];
			sizes = new int[count];
			for (int j = 0; j < count; j++) {
				pakStream.readInt();
				offsets[j] = pakStream.readInt();
				sizes[j] = pakStream.readInt();
			}
			// Example: with count 4 the table ends at 2 + 4 * 12 = 50 bytes, which is where the
			// stream now stands.
			streamPos = (2 + count * 12);
			for (int j = 0; j < count; j++) {
				// currentPak already equals pakId here, so each call takes the sequential read
				// branch rather than opening the PAK again.
				loadResource(j | pakId << 16);
			}
			// Only the cached bytes are kept; currentPak returns to -1 and the stream and tables
			// are dropped.
			closePak();
		} catch (Exception e) {
			System.out.println("Error initialising PAK: " + pakId);
			e.printStackTrace();
		}
	}
}
