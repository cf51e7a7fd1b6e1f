/*
 * A ChoiceGroup that is always multiple-choice, whatever choiceType the caller passes.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

public final class MultiChoiceGroup extends ChoiceGroup {

    public MultiChoiceGroup(final String label, final int choiceType) {
        super(label, Choice.MULTIPLE);
    }

}
