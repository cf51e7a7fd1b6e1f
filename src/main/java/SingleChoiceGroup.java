import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

/**
 * A ChoiceGroup that is always exclusive, whatever choiceType the caller passes.
 */
public final class SingleChoiceGroup extends ChoiceGroup {

    public SingleChoiceGroup(final String label, final int choiceType) {
        super(label, Choice.EXCLUSIVE);
    }

}
