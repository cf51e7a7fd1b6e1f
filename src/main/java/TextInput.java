/*
 * A TextField subclass that passes label, text, maximum size and constraints unchanged to
 * TextField.
 */
import javax.microedition.lcdui.TextField;

public final class TextInput extends TextField {

    public TextInput(final String label, final String s, final int maxSize, final int constraints) {
        super(label, s, maxSize, constraints);
    }

}
