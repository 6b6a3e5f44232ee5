/*
 * Drives the game end to end with JUnit. It puts a one-colour picture before the camera, takes
 * photos through the camera form and checks that the sliding puzzle uses them. Tests run in name
 * order because b relies on firstPhoto from a and on the game state a leaves behind. start sets
 * the first picture before boot, then opens the Play menu.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Photos taken with the camera through CameraCapture, and the sliding puzzle cut from them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraTest extends GameTest {
   static Sprite firstPhoto;

   @BeforeClass
   public static void start() throws Exception {
      lookAt(0x3080c0);
      boot();
      waitFor("the main menu", () -> GameCore.state == GameCore.STATE_MENU);
      choose("Play");
   }

   // Puts a picture of one colour in front of the camera
   static void lookAt(int rgb) throws Exception {
      // The picture is a 120x90 PNG in a temporary file deleted when the JVM exits; only its path
      // goes into the property.
      BufferedImage picture = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
      for (int i = 0; i < 120 * 90; i++) {
         picture.setRGB(i % 120, i / 120, rgb);
      }
      File file = File.createTempFile("picture", ".png");
      file.deleteOnExit();
      ImageIO.write(picture, "png", file);
      System.setProperty("camera.picture", file.getPath());
   }

   static Sprite takePhoto() throws Exception {
      // Fires the capture command directly on the form, then waits for the preview state and for
      // the canvas to be current again. It checks the preview is 150 px wide, confirms with FIRE,
      // and expects to land back on the game screen with the camera closed.
      choose("Take photo");
      waitFor("the viewfinder", () -> GameCore.display.getCurrent() == CameraCapture.form);
      CameraCapture.instance.commandAction(CameraCapture.captureCommand, CameraCapture.form);
      waitFor("the preview", () -> GameCore.state == GameCore.STATE_PREVIEW);
      waitFor("the canvas", () -> GameCore.display.getCurrent() == GameCore.instance);
      Sprite photo = PuzzleScreen.previewSprite;
      assertNotNull(photo);
      assertEquals(150, photo.width);
      press(FIRE);
      waitFor("the menu", () -> GameCore.state == GameCore.STATE_MENU);
      assertNull("the camera is closed", CameraCapture.instance);
      assertSame(GameCore.gameScreen, GameCore.currentScreen);
      return photo;
   }

   @Test
   public void a_slidingPuzzleIsCutFromThePhoto() throws Exception {
      firstPhoto = takePhoto();
      choose("Practice");
      choose("Sliding Picture");
      waitFor("the sliding puzzle", () -> puzzle() != null);
      // Sliding Picture is level 5, and its puzzle shows the photo just taken.
      assertEquals(5, GameCore.level);
      assertSame(firstPhoto, puzzle().photo);
      // After '*' the puzzle reaches phase 3; FIRE then SOFT_RIGHT end the run before the next
      // test takes a photo.
      press('*');
      waitFor("the score screen", () -> puzzle().phase == 3);
      press(FIRE, SOFT_RIGHT);
   }

   @Test
   public void b_aSecondPhotoCanBeTaken() throws Exception {
      lookAt(0xc04020);
      Sprite second = takePhoto();
      // A new capture gives a new sprite, which also replaces PuzzleScreen.photoSprite.
      assertNotSame(firstPhoto, second);
      assertSame(second, PuzzleScreen.photoSprite);
   }
}
