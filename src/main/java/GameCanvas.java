import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas {
  // --- SCREEN SIZE ---
  public static int screenWidth;
  public static int screenHeight;
  public static int screenOffsetY;
  public static volatile boolean paused;
  private static GameCanvas instance;

  // --- STATIC HUD/SCREEN BUFFERS ---
  public static Graphics graphics; // set in paint()
  private static Image screen;      // what graphics draws on, shown by paint()
  public static Image hudImage     = Image.createImage(176, 18);  // width=176, height=18
  public static Image panelImage   = Image.createImage(176, 38);  // width=176, height=38
  public static Graphics hudGraphics   = hudImage.getGraphics();
  public static Graphics panelGraphics = panelImage.getGraphics();

  public static Random random = new Random();
  private static long frameDeadline;
  private static volatile int keyState;
  private static int pressedKeys;
  private static int prevKeyState;
  public static boolean softKeysNormal = true;
  public static Player music;
  public static int currentTrack = -1;

  public static final void markFrameStart() {
    frameDeadline = System.currentTimeMillis();
  }

  /**
   * Frames are paced on an accumulating deadline, not on "now". A late frame returns at once and
   * the next one waits less, so the average stays at 80 ms. Call markFrameStart first, or the
   * deadline starts at zero.
   */
  public static final void waitFrame() {
    frameDeadline += 80L;
    while (frameDeadline > System.currentTimeMillis())
      Thread.yield();
  }

  public static final void waitMillis(int millis) {
    frameDeadline += millis;
    while (frameDeadline > System.currentTimeMillis())
      Thread.yield();
  }

  // --- CONSTRUCTOR ---
  private GameCanvas(int width, int height, int unused, int offsetY) {
    setFullScreenMode(true);
    screenWidth  = width;
    screenHeight = height;
    screenOffsetY = offsetY;
  }

  // --- MISC ---
  public final void fillScreen(int color) {
    graphics.setColor(color);
    // fill a 240 x 320 region at (0,0)
    graphics.fillRect(0, 0, 240, 320);
  }

  /**
   * Once the instance exists, later arguments are ignored.
   */
  public static final GameCanvas getInstance(int width, int height, int unused, int offsetY) {
    if (instance != null) {
      return instance;
    }
    instance = new GameCanvas(width, height, unused, offsetY);
    return instance;
  }

  public final void refresh() {
    while (paused)
      Thread.yield();
    repaint();
    serviceRepaints();
  }

  public final void requestRepaint(int x, int y) {
    repaint();
    serviceRepaints();
  }

  /**
   * Called by the system when this Canvas should repaint itself.
   * The Graphics handed in is valid only during paint, so the game draws on an image of the
   * screen's size, made at the first paint, and each paint shows it.
   */
  protected final void paint(Graphics surface) {
    // graphics stays null until the first paint, so fillScreen must not run before that.
    if (graphics == null) {
      screen = Image.createImage(getWidth(), getHeight());
      graphics = screen.getGraphics();
    }
    surface.drawImage(screen, 0, 0, 0);
  }

  public static final int absValue(int val) {
    return (val < 0) ? -val : val;
  }

  /**
   * Call once per frame. A key is "pressed" only on the frame its bit first appears; a press and
   * release that both fall between two calls is never seen.
   */
  public static final void updateKeyEdges() {
    // keyState is read once: a key pressed between two reads would go to prevKeyState unseen
    int state = keyState;
    // The changes in keys from previous frame to the current
    pressedKeys = ~prevKeyState & (state);
    // Store current key mask for next frame
    prevKeyState = state;
  }

  protected final void keyPressed(int keyCode) {
    int keyMask = keyCodeToMask(keyCode);
    // OR that into our keyState
    keyState |= keyMask;
  }

  protected final void keyReleased(int keyCode) {
    int keyMask = keyCodeToMask(keyCode);
    // Force the bit to 0 in keyState
    keyState &= ~keyMask;
  }

  public static final boolean isHeld(int mask) {
    if ((keyState & mask) != 0) {
      return true;
    }
    return false;
  }

  public static final boolean wasPressed(int mask) {
    if ((pressedKeys & mask) != 0) {
      return true;
    }
    return false;
  }

  public static final boolean anyKeyHeld() {
    if (keyState != 0) {
      return true;
    }
    return false;
  }

  public static final boolean anyGameKeyPressed() {
    // The mask covers bits 1..2048 and leaves out the soft keys 4096 and 8192.
    return wasPressed(4095); // 0x0FFF
  }

  /**
   * Converts a raw MIDP keyCode => one of the game's bitmask bits
   */
  private static int keyCodeToMask(int keyCode) {
    if (keyCode < 0) {
      keyCode = -keyCode;  // some devices report negative key codes
    }
    switch (keyCode) {
      case -22:
      case 22:
        return 8192;
      case -21:
      case 21:
        return 4096;
      case 1:
      case 50: // '2'
        return 1;
      case 2:
        return 64;
      case 5:
        return 4;
      case 6:
      case 56: // '8'
        return 16;
      case 20:
        return 256;
      case 35: // '#'
        return 512;
      case 42: // '*'
        return 2048;
      case 48: // '0'
        return 1024;
      case 49: // '1'
        return 128;
      case 51: // '3'
        return 2;
      case 52: // '4'
        return 64;
      case 53: // '5'
        return 256;
      case 54: // '6'
        return 4;
      case 55: // '7'
        return 32;
      case 57: // '9'
        return 8;
      default:
        return 0;
    }
  }

  public static final boolean isLeftSoftPressed() {
    // softKeysNormal swaps the two soft keys, and isSoftKeyOrSelectPressed always uses the other
    // one.
    if (softKeysNormal) {
      return wasPressed(4096); // 0x1000
    }
    return wasPressed(8192);   // 0x2000
  }

  public static final boolean isSoftKeyOrSelectPressed() {
    int mask;
    if (softKeysNormal) {
      mask = 8192; // 0x2000
    } else {
      mask = 4096; // 0x1000
    }
    // Also accept mask 256
    return wasPressed(mask | 0x100);
  }

  public final void waitForKey() {
    updateKeyEdges();
    while (!anyGameKeyPressed() && !isLeftSoftPressed() && !isSoftKeyOrSelectPressed()) {
      updateKeyEdges();
      Thread.yield();
    }
    updateKeyEdges();
  }

  public static final boolean isLeftPressed() {
    return wasPressed(64);
  }
  public static final boolean isRightPressed() {
    return wasPressed(4);
  }
  public static final boolean isUpPressed() {
    return wasPressed(1);
  }
  public static final boolean isDownPressed() {
    return wasPressed(16);
  }
  public static final boolean isSelectPressed() {
    return wasPressed(256);
  }

  /**
   * Both ends are inclusive and reversed bounds are swapped. For randomRange(3, 5), range is 3 and
   * the result is raw % 3 + 3, giving 3..5.
   */
  public static final int randomRange(int min, int max) {
    if (max == min) {
      return min;
    }
    if (max < min) {
      int tmp = min;
      min = max;
      max = tmp;
    }
    int raw = Math.abs(random.nextInt());
    int range = max - min + 1;
    return raw % range + min;
  }

  /**
   * The resource starts with an int count and then that many int offsets. Track i spans
   * offsets[i]..offsets[i+1], and block 0 must begin right after the table. For offsets {0, 500,
   * 1200}, track 1 skips 500 bytes and reads 700.
   */
  public static final void loadTrack(int track) {
    DataInputStream dataStream = null;
    try {
      dataStream = new DataInputStream(
              GameCanvas.class.getResourceAsStream("/motos.bin")
      );
      int trackCount = dataStream.readInt();
      int[] offsets = new int[trackCount];
      for (int i = 0; i < trackCount; i++) {
        offsets[i] = dataStream.readInt();
      }
      for (int i = 0; i < 4; i++) {
        int trackBlockSize = offsets[i + 1] - offsets[i];
        if (i < track) {
          // skip this track block
          dataStream.skip(trackBlockSize);
        } else {
          byte[] blob = new byte[trackBlockSize];
          dataStream.readFully(blob);
          InputStream bis = new ByteArrayInputStream(blob);
          music = Manager.createPlayer(bis, "audio/midi");
          bis.close();
          return;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        dataStream.close();
      } catch (Exception ex) {
      }
    }
  }

  /**
   * The old player is released, then collected and given a short pause, before the new track's
   * bytes are allocated.
   */
  public static final void playTrack(int track) {
    stopMusic();
    System.gc();
    try {
      Thread.yield();
      Thread.sleep(200L);
      loadTrack(track);
      currentTrack = track;
      music.realize();
      music.setLoopCount(-1);  // infinite loop
      music.start();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static final void stopMusic() {
    if (music == null) {
      return;
    }
    try {
      music.stop();
      // A player still started is stopped again, and a prefetched one gives back its resources
      // before close.
      if (music.getState() == Player.STARTED) {
        music.stop();
      }
      if (music.getState() == Player.PREFETCHED) {
        music.deallocate();
      }
      music.close();
      music = null;
    } catch (Exception ex) {
      // swallow
    }
  }

  /**
   * keyReleased may not arrive while hidden, so held bits are cleared here to keep keys from
   * sticking. paused holds refresh() until showNotify.
   */
  protected final void hideNotify() {
    paused = true;
    keyState = 0;
    stopMusic();
  }

  protected final void showNotify() {
    if (StoryScene.musicOn) {
      playTrack(currentTrack);
    }
    paused = false;
  }
}
