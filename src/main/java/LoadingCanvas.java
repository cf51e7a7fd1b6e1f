/*
 * Full-screen splash screen that paints a dark background, a small "Loading..." caption and a
 * centered logo into an offscreen image, then copies that image onto the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingCanvas extends Canvas {

    private static Image buff;
    private static Graphics g;

    public LoadingCanvas() {
        setFullScreenMode(true);
        buff = Image.createImage(getWidth(), getHeight());
        g = buff.getGraphics();
        repaint();
    }

    protected final void paint(Graphics gc) {
        g.setColor(0x00333333);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x00FF0033);
        // The baseline sits one small-font height down, so the caption's top lands near the
        // screen's top edge.
        g.drawString("Loading...", 0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), Graphics.BASELINE | Graphics.LEFT);

        try {
            // The logo is read from the resource on every paint; if that fails, the buffer is not
            // copied to the screen.
            final Image logo = Image.createImage(getClass().getResourceAsStream("logo.png"));
            g.drawImage(logo, (getWidth() >> 1), (getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
            gc.drawImage(buff, 0, 0, Graphics.LEFT | Graphics.TOP);
        } catch (Exception ex) {
            ;
        }
    }

}
