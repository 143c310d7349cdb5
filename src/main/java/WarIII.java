import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the StoryScene once and runs it on its own thread.
 */
public final class WarIII extends MIDlet {
    /** The running MIDlet. */
    public static WarIII instance = null;
    private StoryScene scene = null;

    public WarIII() {
        instance = this;
    }

    protected void startApp() {
        if (scene != null) {
            return;
        }
        scene = new StoryScene(Display.getDisplay(this));
        new Thread(new Runnable() {
            public void run() {
                // GameCanvas.graphics is set by the first paint, and showSplash draws at once.
                while (GameCanvas.graphics == null) {
                    StoryScene.canvas.repaint();
                    Thread.yield();
                }
                scene.run();
            }
        }, "StoryScene").start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
