/*
 * A ChoiceGroup that is always exclusive, whatever choiceType the caller passes.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

public final class ExclusiveChoiceGroup extends ChoiceGroup {

    public ExclusiveChoiceGroup(final String label, final int choiceType) {
        super(label, Choice.EXCLUSIVE);
    }

}
