/*
 * Wraps an LCDUI Image decoded from a byte array and caches decoded images in a static Hashtable
 * keyed by the array object. Only the same array reference, not an array with equal contents,
 * reuses a decode. A sprite can be rescaled to a fixed size or split into frames that share the
 * parent image. Each frame shows its own rectangle through an offset and a clip.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final
class Sprite {
    private Image image;
    private int offsetX, offsetY;
    public int width, height;
    public Sprite[] icons;

    public static Hashtable cache = new Hashtable();

    public Sprite(byte[] data, int width, int height) {
        load(data);
        image = tileTo(image, width, height);
        this.width = width;
        this.height = height;
    }

    // Scales src to width x height by copying it one pixel at a time
    private static Image tileTo(Image src, int width, int height) {
        int origWidth = src.getWidth();
        int origHeight = src.getHeight();
        Image result;
        Graphics g = (result = Image.createImage(width, height)).getGraphics();
        // For example, scaling 300 wide to 150, column 10 reads source column 10*300/150 = 20, so
        // the image is drawn at x = -10.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                g.setClip(x, y, 1, 1);
                g.drawImage(src, x - (x * origWidth / width), y - (y * origHeight / height), Graphics.TOP | Graphics.LEFT);
            }
        }
        return result;
    }

    public Sprite(byte[] data) {
        load(data);
    }

    private void load(byte[] data) {
        // On a decode failure, image stays unset and width and height stay 0.
        if (cache.get(data) == null) {
            try {
                image = Image.createImage(data, 0, data.length);
                width = image.getWidth();
                height = image.getHeight();
                cache.put(data, image);
            } catch (Exception e) {
                System.out.println("DeviceImage :: Error loading " + data);
                System.out.println(e);
            }
        } else {
            image = (Image) cache.get(data);
            width = image.getWidth();
            height = image.getHeight();
        }
    }

    public Sprite(Sprite src, int x, int y, int width, int height) {
        this.width = width;
        this.height = height;
        image = src.image;
        offsetX = x;
        offsetY = y;
    }

    public final Sprite[] splitByWidth(int frames) {
        return split(width / frames, height);
    }

    private Sprite[] split(int frameW, int frameH) {
        // Integer division drops leftover pixels: a width of 100 split into 3 gives frames 33 wide
        // and 3 columns, leaving one column unused. Frames are ordered row by row.
        int cols = width / frameW;
        int rows = height / frameH;
        Sprite[] result = new Sprite[rows * cols];
        int idx = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                result[idx++] = new Sprite(this, col * frameW, row * frameH, frameW, frameH);
            }
        }
        return result;
    }

    public final void drawClipped(Graphics g, int x, int y) {
        int cx = g.getClipX(), cy = g.getClipY();
        int cw = g.getClipWidth(), ch = g.getClipHeight();
        // clipRect intersects with the current clip, so the sprite never draws outside it, and the
        // old clip is restored after drawing. A frame at offsetX 33 drawn at x 10 places the image
        // at -23, and the clip shows source columns 33 to 65.
        g.clipRect(x, y, width, height);
        g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Clipped like drawClipped, so a frame made by split shows only itself.
     */
    public final void draw(Graphics g, int x, int y) {
        drawClipped(g, x, y);
    }
}
