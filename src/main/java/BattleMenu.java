import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows text in a box: the help and briefing pages, and the story lines with the speaker's
 * portrait.
 */
public final class BattleMenu {
    /** The portrait shown beside a story line; headImage is shown when both slots are set. */
    public static Image headImage = null;
    public static Image altHeadImage = null;

    private final GameCanvas canvas;

    public BattleMenu(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Shows the text wrapped inside the box and waits for a key. '|' starts a new line, and the
     * capitals R, W, Y, G and B switch to red, back to the box's colour, yellow, green and blue.
     * A full box waits for a key and goes on with the rest in the cleared box. lineSpacing is the
     * number of pixels added between lines: 0 in the small story box, 1 and 3 on the briefing and
     * help pages.
     */
    public final void showText(DialogBounds box, String text, int lineSpacing) {
        Graphics g = GameCanvas.graphics;
        Font font = g.getFont();
        int left = box.x + box.marginX;
        int top = box.y + box.marginY;
        int x = left;
        int y = top;
        int colour = box.textColor;
        clear(g, box);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = "RWYGB".indexOf(c);
            if (index >= 0) {
                colour = new int[]{0xff0000, box.textColor, 0xffff00, 0x00ff00, 0x0000ff}[index];
                continue;
            }
            int charWidth = c == '|' ? 0 : font.charWidth(c);
            if (c == '|' || x + charWidth > box.x + box.width - box.marginX) {
                x = left;
                y += font.getHeight() + lineSpacing;
            }
            if (y + font.getHeight() > box.y + box.height - box.marginY) {
                canvas.refresh();
                canvas.waitForKey();
                clear(g, box);
                y = top;
            }
            if (c != '|') {
                g.setColor(colour);
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += charWidth;
            }
        }
        canvas.refresh();
        canvas.waitForKey();
    }

    /** Shows one story line with the portrait that is set left of the box, or none. */
    public final void show(DialogBounds box, String text, int lineSpacing) {
        Graphics g = GameCanvas.graphics;
        g.setColor(box.backColor);
        g.fillRect(0, box.y, box.x, box.height);
        Image portrait = headImage != null ? headImage : altHeadImage;
        if (portrait != null) {
            g.drawImage(portrait, 0, box.y, Graphics.TOP | Graphics.LEFT);
        }
        showText(box, text, lineSpacing);
    }

    private static void clear(Graphics g, DialogBounds box) {
        g.setColor(box.backColor);
        g.fillRect(box.x, box.y, box.width, box.height);
    }
}
