import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture loaded from "/name.png" and its animation table "/name.ani".
 *
 * The table has one line per animation. A line holds its frames, separated by spaces, each as
 * x,y,w,h,ox,oy,delay: the region of the image, where its top-left corner lies from the point
 * given to paint, and how many advance calls it stays for. A negative animation index draws the
 * same frames mirrored, from the point as the right edge.
 */
public class Sprite {
    private Image image;
    private int[][][] frames;
    /** Index of the current animation, never negative. */
    public int animation = 0;
    public boolean flipped = false;
    /** False plays the animation once and keeps its last frame. */
    public boolean looping = true;
    /** Set once the animation has shown its last frame. */
    public boolean done = false;
    /** How many advance calls the current frame stays for. */
    public int frameDelay = 1;
    private short frame = 0;
    private int phase = 0;

    public Sprite(String name) {
        try {
            image = Image.createImage("/" + name + ".png");
            String[] lines = AssetLoader.readText("/" + name + ".ani").split("\\s*\n\\s*");
            frames = new int[lines.length][][];
            for (int a = 0; a < lines.length; a++) {
                String[] parts = lines[a].split("\\s+");
                frames[a] = new int[parts.length][7];
                for (int f = 0; f < parts.length; f++) {
                    String[] values = parts[f].split(",");
                    for (int v = 0; v < 7; v++) {
                        frames[a][f][v] = Integer.parseInt(values[v]);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setFrame(0, true);
    }

    /**
     * Starts animation anim (mirrored when negative). With restart false an animation already
     * shown keeps its frame.
     */
    public void setFrame(int anim, boolean restart) {
        boolean mirror = anim < 0;
        if (mirror) {
            anim = -anim;
        }
        if (restart || anim != animation || mirror != flipped) {
            animation = anim;
            flipped = mirror;
            done = false;
            selectFrame(0);
        }
    }

    /** Restores a frame and the number of advance calls it has already stayed for. */
    public void setFrame(short index, int ticks) {
        selectFrame(index);
        phase = ticks;
    }

    public void selectFrame(int index) {
        if (index < 0 || index >= frames[animation].length) {
            index = 0;
        }
        frame = (short) index;
        frameDelay = frames[animation][frame][6];
        phase = 0;
    }

    public short currentFrame() {
        return frame;
    }

    public int getPhase() {
        return phase;
    }

    public boolean isDone() {
        return done;
    }

    /** Moves on by one tick; after the last frame it starts again, or stays when not looping. */
    public void advance() {
        if (++phase < frameDelay) {
            return;
        }
        if (frame + 1 < frames[animation].length) {
            selectFrame(frame + 1);
        } else {
            done = true;
            if (looping) {
                selectFrame(0);
            } else {
                phase = 0;
            }
        }
    }

    public void paint(Graphics g, int x, int y) {
        if (image == null) {
            return;
        }
        int[] f = frames[animation][frame];
        if (flipped) {
            g.drawRegion(image, f[0], f[1], f[2], f[3], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x - f[4] - f[2], y + f[5], 0);
        } else {
            g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], 0);
        }
    }

    public void release() {
        image = null;
    }
}
