/*
 * Loads an Image from a named class-path resource, returning null if the resource can't be opened
 * or decoded.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceImageLoader {

    /**
     * Loads an image from the resources.
     */
    public final Image loadImage(String name) {
        Image image = null;
        InputStream is = null;

        try {
            is = getClass().getResourceAsStream(name);
            image = Image.createImage(is);
            is.close();
        } catch (Exception e) {
            System.out.println("resoure error: " + name);
            // Closing here covers a decoding failure; if the stream itself was null, this close
            // throws and is ignored.
            try {
                is.close();
            } catch (Exception e2) {
            }
        }

        return image;
    }

}
