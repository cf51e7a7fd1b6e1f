import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

public final class PopupChoiceGroup extends ChoiceGroup {

    public PopupChoiceGroup(final String name, final int width) {
        super(name, Choice.POPUP);
    }

}
