/*
 * A ChoiceGroup that is always a popup, whatever choiceType the caller passes.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

public final class PopupChoiceGroup extends ChoiceGroup {

    public PopupChoiceGroup(final String label, final int choiceType) {
        super(label, Choice.POPUP);
    }

}
