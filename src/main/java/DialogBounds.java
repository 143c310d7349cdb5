/**
 * The box a text is shown in: its place and size, the colour of its text, the colour it is
 * cleared with and the margins kept inside it.
 */
public final class DialogBounds {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int textColor;
    public final int backColor;
    public final int marginX;
    public final int marginY;

    public DialogBounds(int x, int y, int width, int height, int textColor, int backColor, int marginX,
            int marginY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.backColor = backColor;
        this.marginX = marginX;
        this.marginY = marginY;
    }
}
