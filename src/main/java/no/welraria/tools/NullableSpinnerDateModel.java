package no.welraria.tools;

import java.util.Date;

import javax.swing.SpinnerDateModel;

/**
 * A SpinnerDateModel whose value may be null (no date). Stepping from no date gives the current
 * time.
 */
public class NullableSpinnerDateModel extends SpinnerDateModel {

    /** <code>true</code> while the model holds no date */
    private boolean isNull;

    /**
     * @param value the first date, or null for none
     */
    public NullableSpinnerDateModel(Date value, Comparable start, Comparable end, int calendarField) {
        // SpinnerDateModel rejects a null value, so without a date the start, or else the current
        // time, is held out of sight.
        super(value != null ? value : (start != null ? (Date) start : new Date()), start, end, calendarField);
        isNull = (value == null);
    }

    public Object getValue() {
        return isNull ? null : super.getValue();
    }

    public Date getDate() {
        return isNull ? null : super.getDate();
    }

    public void setDate(Date aDate) {
        setValue(aDate);
    }

    /**
     * Accepts null (no date) as well as a Date.
     */
    public void setValue(Object aValue) {
        if (aValue == null) {
            // An event fires only on a real change into no date.
            if (!isNull) {
                isNull = true;
                fireStateChanged();
            }
        }
        else {
            boolean lWasNull = isNull;
            isNull = false;
            // The super class fires only when the date differs from its hidden old one.
            boolean lSame = aValue.equals(super.getValue());
            super.setValue(aValue);
            if (lWasNull && lSame) fireStateChanged();
        }
    }

    public Object getNextValue() {
        // Stepping from no date gives the current time in both directions, without checking the
        // bounds.
        return isNull ? new Date() : super.getNextValue();
    }

    public Object getPreviousValue() {
        return isNull ? new Date() : super.getPreviousValue();
    }
}
