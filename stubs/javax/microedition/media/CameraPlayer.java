/*
 * Stand-in for the phone's camera, a device these machines lack. It "sees" the picture at the
 * path in the system property camera.picture, or else a generated pattern; its viewfinder is an
 * lcdui ImageItem showing that picture, and a snapshot is the picture as PNG bytes. Not part of
 * the MIDlet jar.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CameraPlayer extends BasicPlayer implements VideoControl {
    private final BufferedImage view = look();
    private final ImageItem viewfinder = new ImageItem(null, null, ImageItem.LAYOUT_CENTER, "camera");
    private boolean visible;
    private int width = view.getWidth();
    private int height = view.getHeight();

    // What the lens sees: the picture named by camera.picture, else stripes of colour
    private static BufferedImage look() {
        String path = System.getProperty("camera.picture");
        try {
            if (path != null) {
                BufferedImage picture = ImageIO.read(new File(path));
                if (picture != null) {
                    return picture;
                }
            }
        } catch (IOException e) {
            System.out.println("camera: cannot read " + path + " :: " + e);
        }
        BufferedImage pattern = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                pattern.setRGB(x, y, Color.HSBtoRGB(((x + y) / 20) / 8f, 0.7f, 0.5f + y / 240f));
            }
        }
        return pattern;
    }

    private static byte[] png(BufferedImage image, int w, int h) {
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(scaled, "png", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private void showView() {
        byte[] frame = png(view, width, height);
        viewfinder.setImage(visible && getState() == STARTED ? Image.createImage(frame, 0, frame.length) : null);
    }

    /**
     * Ignores mode and arg and returns the same ImageItem on every call, whereas JSR-135 throws
     * IllegalStateException when initDisplayMode is called again after succeeding.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return viewfinder;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int w, int h) {
        width = w;
        height = h;
        showView();
    }

    public void setVisible(boolean show) {
        visible = show;
        showView();
    }

    public synchronized void start() throws MediaException {
        super.start();
        showView();
    }

    public synchronized void stop() throws MediaException {
        super.stop();
        showView();
    }

    /**
     * Ignores imageType and always returns PNG at the picture's own size, whereas JSR-135 throws
     * MediaException for a format it does not support.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (getState() == CLOSED) {
            throw new MediaException("camera closed");
        }
        return png(view, view.getWidth(), view.getHeight());
    }

    /**
     * Has no state check, whereas a JSR-135 Player throws IllegalStateException from getControl
     * while UNREALIZED or CLOSED.
     */
    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[]{this};
    }

    public String getContentType() {
        return "image/png";
    }

    public void close() {
        setState(CLOSED);
        visible = false;
        showView();
    }
}
