/*
 * A date spinner that can also hold no value at all. It wraps a NullableSpinnerDateModel and
 * installs a NullDateEditor, whose NullFormatter shows a missing date as empty text and turns
 * empty or unparseable text into null instead of an error. A right-click popup on the text field
 * sets the current time, unless the spinner is disabled. getDate first commits any typed text to
 * the model and then reads the model, so callers get what the user typed rather than a stale
 * value.
 */
package no.welraria.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DateFormatter;

import no.welraria.tools.Log;
import no.welraria.tools.NullableSpinnerDateModel;

/**
 *  Kalender felt med muligheter for å 
 *  velge dato og evt. tid.
 */
public class DateSpinner extends JSpinner  {

    private static final String EMPTY_STR = null;
    /**
     * Mirrors the enabled state so the right-click popup is not shown while the spinner is
     * disabled.
     */
    private boolean menuEnabled = true;

    public DateSpinner(int aCalendarField ) {
        this(null, null, null, aCalendarField );
    }

    public DateSpinner() {
        this(null, null, null, Calendar.MINUTE);
    }

    public void setEnabled( boolean enabled ) {
        menuEnabled = enabled;
        super.setEnabled(enabled);
    }

    /**
     * super(...) calls createEditor and installs the editor, so init() must run after it, because
     * it attaches the popup to that editor's text field.
     */
    public DateSpinner(Date value, Comparable start, Comparable end, int calendarField ) {
        super(new NullableSpinnerDateModel(value, start, end, calendarField));
        init();
    }


    /**
     * The editor's text field paints over the spinner, so it needs the same color or the change
     * would not be seen.
     */
    public void setBackground( Color aColor ) {
        super.setBackground(aColor);
        ((JSpinner.DefaultEditor)getEditor()).getTextField().setBackground(aColor);
    }


    /**
     * Listeners go to the text field, not to the spinner, because the text field is what has
     * keyboard focus.
     */
    public void addKeyListener( KeyListener ke ) {
        ((JSpinner.DefaultEditor)getEditor()).getTextField().addKeyListener(ke);
    }


    /**
     * Heritet og overstyrt for å kunne vise tom tekst 
     * som initiell verdi.
     */
    protected JComponent createEditor(SpinnerModel model) {
        // The model argument is not used here; the editor reads its values from the spinner it is
        // given.
        return new NullDateEditor(this);
    }


    private void init() {
        JPopupMenu pop = new JPopupMenu();
        JMenuItem setTimeMenu = new JMenuItem("Sett nåtid");
        setTimeMenu.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setCurr();
                    };
                }
        );
        pop.add(setTimeMenu);
        MouseListener mouseL  = new MouseAdapter() {


            public void mousePressed( MouseEvent me ) {
                // Only a right press opens the menu; left clicks still reach the text field as
                // usual.
                if(menuEnabled && SwingUtilities.isRightMouseButton(me)) {
                    pop.show(DateSpinner.this, (int)me.getPoint().getX(), (int)me.getPoint().getY());
                }
            }

        };

        ((JSpinner.DefaultEditor)getEditor()).getTextField().addMouseListener(mouseL);

    }

    public Date getDate() {
        // The commit pushes any typed text into the model first; without it, text the user has not
        // confirmed would be lost.
        try {
            ((JSpinner.DefaultEditor)getEditor()).getTextField().commitEdit();
        }
        catch( ParseException pe ) {
            // On a parse failure the model keeps its previous date, which may be null, and that
            // value is returned.
            Log.warning("ParseEcrror" + ((JSpinner.DefaultEditor)getEditor()).getTextField().getText());
        }
        return ((NullableSpinnerDateModel)getModel()).getDate();
    }

    public Calendar getCalendar()  {
        Date lDate = this.getDate();
        Calendar lCal = null;
        // With no date this returns null, not a Calendar set to the current time.
        if(lDate != null) {
            lCal = Calendar.getInstance();
            lCal.setTime(lDate);
        }
        return lCal;
    }

    public void setDate( Date i ) {
        ((NullableSpinnerDateModel)getModel()).setDate(i);
    }

    private void setCurr() {
        setDate(Calendar.getInstance().getTime());
        ((SpinnerDateModel)getModel()).setCalendarField(Calendar.MINUTE);
        // setDate alone may not refresh the editor, so the change event is fired to make
        // stateChanged redraw the text field.
        fireStateChanged();
    }

    public class NullDateEditor extends JSpinner.DateEditor {
        public NullDateEditor(JSpinner aSpinner ) {
            super(aSpinner);
            this.getTextField().setFormatterFactory( new JFormattedTextField.AbstractFormatterFactory() {
                // Short date plus short time in the default locale, so the field edits down to the
                // minute.
                NullFormatter format = new NullFormatter(  DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) );
                public JFormattedTextField.AbstractFormatter getFormatter( JFormattedTextField tf ) {
                    return  format;
                }


            });
        }

        public NullDateEditor(JSpinner aSpinner, String dateFormatPattern) {
            this(aSpinner,  new SimpleDateFormat(dateFormatPattern));
        }

        public NullDateEditor( JSpinner   aSpinner , DateFormat    dateFormat) {
            super(aSpinner, dateFormat.toString());
            this.getTextField().setFormatterFactory(
                    new JFormattedTextField.AbstractFormatterFactory() {
                        NullFormatter format = new NullFormatter(dateFormat);
                        public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
                            return format;
                        }


                    }

            );
        }

        /**
         * If the value is not a Date, for example null, the field is set to EMPTY_STR instead of
         * being formatted, so a missing date shows as blank text.
         */
        public void stateChanged( ChangeEvent e ) {
            Object value = getSpinner().getValue();
            String text = EMPTY_STR;
            if (value instanceof Date) {
                text = getFormat().format(value);
            }
            getTextField().setText(text);
        }

        public void commitEdit() throws ParseException {
            Object value = ((JSpinner.DefaultEditor)getEditor()).getTextField().getValue();
            // When the field's value is null the commit is skipped, so an empty field never
            // overwrites the model with a value.
            if( value != null &&
                 !(value instanceof String && ((String)value).equals(EMPTY_STR)) ) {
                super.commitEdit();
            }
        }


    }


    private class NullFormatter extends DateFormatter {

        public NullFormatter() {
            super();
        }

        public NullFormatter( DateFormat format ) {
        super(format);
         }


    /**
     * A null value becomes EMPTY_STR instead of reaching DateFormatter, so an empty spinner still
     * renders.
     */
    public String valueToString( Object value )throws ParseException {
               if ( value == null ) {
                    return EMPTY_STR;
               }
               return super.valueToString(value);
        }


        /**
         * Null or "" gives null, and so does text that fails to parse, which is caught and not
         * thrown. For example, "abc" yields null instead of a ParseException.
         */
        public Object stringToValue(String aStr ) {
            if( aStr != null  && !aStr.equals(EMPTY_STR)
                             && !aStr.equals("") )
            {
                    try {
                        return super.stringToValue(aStr);
                    }
                    catch( ParseException pe ) {
                        return null;
                    }
            }
            else {
                return null;
            }

        }
    }



    /**
     * Demo window: an empty DateSpinner, a button that prints getDate() to standard output, a
     * plain JSpinner to compare against, and a button that toggles the enabled state.
     */
    public static void main(String[] args) {
        final JFrame frame = new JFrame();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                System.exit(0);
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new EmptyBorder(5,5,5,5));
        frame.setContentPane(panel);
        final DateSpinner field = new DateSpinner();
        panel.add(field, BorderLayout.NORTH);
        // Starts the demo field empty, so the blank rendering can be seen.
        field.setValue(null);
        JPanel buttonBox = new JPanel(new GridLayout(2, 2));
        JButton showDateButton = new JButton("Show Date");
        buttonBox.add(showDateButton);
        JSpinner date = new JSpinner(new SpinnerDateModel());
        JButton toggleButton = new JButton("Toggle Enable");
        buttonBox.add(date);
        buttonBox.add(toggleButton);
        showDateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                System.out.println(field.getDate());
            }
        });
        toggleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                field.setEnabled( !field.isEnabled() );
            }
        });
        panel.add(buttonBox, BorderLayout.SOUTH);
        frame.pack();
        Dimension dim = frame.getToolkit().getScreenSize();
        // Centers the frame on the screen. For example, a 1920-wide screen and a 400-wide frame
        // give x = 960 - 200 = 760.
        frame.setLocation(dim.width/2 - frame.getWidth()/2, dim.height/2 - frame.getHeight()/2);
        frame.setVisible(true);
    }


}
