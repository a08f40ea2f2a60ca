package no.welraria.view;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Spinner for whole numbers between a minimum and a maximum. Its value may also be null (not
 * set, shown as an empty field); stepping from null gives the minimum. Text that is not a number
 * in range is not taken: the field goes back to the value.
 */
public class IntSpinner extends JSpinner {

    public IntSpinner(int aMin, int aMax, int aStep) {
        // The value starts at the minimum. The model needs min <= value <= max, and step must be
        // at least 1.
        super(new SpinnerNumberModel(Integer.valueOf(aMin), Integer.valueOf(aMin), Integer.valueOf(aMax), Integer.valueOf(aStep)) {
            private boolean isNull = false;

            public Object getValue() {
                return isNull ? null : super.getValue();
            }

            public void setValue(Object aValue) {
                boolean lWasNull = isNull;
                // null is kept as a flag. The super class still holds the last number, out of
                // sight.
                isNull = (aValue == null);
                if (isNull) {
                    if (!lWasNull) fireStateChanged();
                }
                else {
                    // the super class fires only when the value differs from its hidden one
                    boolean lSame = aValue.equals(super.getValue());
                    super.setValue(aValue);
                    // Coming back from null to the held number, the super class sees no change, so
                    // the event fires here.
                    if (lWasNull && lSame) fireStateChanged();
                }
            }

            public Object getNextValue() {
                // Stepping from null gives the minimum in both directions.
                return isNull ? getMinimum() : super.getNextValue();
            }

            public Object getPreviousValue() {
                return isNull ? getMinimum() : super.getPreviousValue();
            }
        });
    }

    /**
     * Takes the typed text before the arrows step: empty text as null; text that is not a number
     * in range (also an unedited value outside it, such as 0) leaves the value as it is.
     */
    public void commitEdit() {
        JFormattedTextField lField = ((JSpinner.DefaultEditor) getEditor()).getTextField();
        // Empty text is taken as null before the formatter runs, since the formatter would reject
        // it and restore the old value.
        if (lField.getText().trim().length() == 0) {
            setValue(null);
        }
        else {
            try {
                super.commitEdit();
            }
            catch (ParseException e) {
                // keep the value
            }
        }
    }

    /**
     * @return the value, 0 when it is not set
     */
    public int intValue() {
        Object lValue = getValue();
        // Unset and 0 both give 0, so a range that includes 0 cannot tell them apart here.
        return lValue == null ? 0 : ((Number) lValue).intValue();
    }
}
