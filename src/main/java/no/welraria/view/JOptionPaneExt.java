package no.welraria.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import no.welraria.tools.BoolObj;
import no.welraria.tools.MessageDialogCallback;

/**
 * This class contains a bunch of dialogs.
 */
public class JOptionPaneExt {

    /**
     * Static helpers only; not meant to be instantiated.
     */
    private JOptionPaneExt() { }

    /**
     * Opens a simple YES/NO dialog
     * @param aParent The parented dialogs. Make sure this is not a hidden Component (for example a disposed Frame).
     * @param aMessage The message you want to show in the popup.
     * @param aTitle The title of the dialog
     * @param aStayOnTop <code>true</code>  to keep this popup on top of the parented Component
     * @param aOptionType can be either <code>JOptionPane.YES_NO_OPTION</code> or <code>JOptionPane.YES_NO_CANCEL_OPTION</code>
     * @see JOptionPane#YES_NO_OPTION
     * @see JOptionPane#YES_NO_CANCEL_OPTION
     */
    public synchronized static int showConfirmDialog(Component aParent, String aMessage, String aTitle, boolean aStayOnTop, int aOptionType) {
        // Always modal

        JOptionPane lPane = JOptionPaneExt.showDialog(aParent, aMessage, aTitle, true, aStayOnTop, JOptionPane.QUESTION_MESSAGE, aOptionType, false);

        // The pane's value is the chosen option as an Integer, or null when the dialog closed
        // without a choice.
        Object lUserResponse = lPane.getValue();

        if(lUserResponse == null) {
            // The user pressed the X button in the dialog
            return -1;
        }
        else if(lUserResponse instanceof Integer) {
            return ((Integer)lUserResponse).intValue();
        }

        // -1 also covers any non-Integer value.
        return -1;
    }

    /**
     * Opens a simple input dialog
     * @param aParent The parented dialogs. Make sure this is not a hidden Component (for example a disposed Frame).
     * @param aMessage The message you want to show in the popup.
     * @param aTitle The title of the dialog
     * @param aStayOnTop <code>true</code>  to keep this popup on top of the parented Component
     * @param aMessageType can be either <code>JOptionPane.INFORMATION_MESSAGE, JOptionPane.ERROR_MESSAGE, JOptionPane.QUESTION_MESSAGE or PLAIN_MESSAGE </code>
     * @see JOptionPane#INFORMATION_MESSAGE
     * @see JOptionPane#ERROR_MESSAGE
     * @see JOptionPane#QUESTION_MESSAGE
     * @see JOptionPane#PLAIN_MESSAGE
     */
    public synchronized static String showInputDialog(Component aParent, String aMessage, String aTitle, boolean aStayOnTop, int aMessageType) {

        // OK_CANCEL with input enabled, so getInputValue holds the typed text.
        JOptionPane lPane = JOptionPaneExt.showDialog(aParent, aMessage, aTitle, true, aStayOnTop, aMessageType, JOptionPane.OK_CANCEL_OPTION, true);

        Object lUserResponse = lPane.getValue();

        if(lUserResponse == null) {
            // The user pressed the X button in the dialog
            return null;
        }
        else if(lUserResponse instanceof Integer) {
            if(((Integer)lUserResponse).intValue() == JOptionPane.OK_OPTION) {
                return (String)lPane.getInputValue();
            }
            else {
                return null;
            }
        }
        else if( (lUserResponse instanceof String) && (lUserResponse.equals("uninitializedValue")) ) {
        		return (String)lPane.getInputValue();
        }

        return null;
    }

    /**
     * Opens a simple message dialog
     * @param aParent The parented dialogs. Make sure this is not a hidden Component (for example a disposed Frame).
     * @param aMessage The message you want to show in the popup.
     * @param aTitle The title of the dialog
     * @param aIsModal <code>true</code> to create a modal dialog
     * @param aStayOnTop <code>true</code>  to keep this popup on top of the parented Component
     * @param aMessageType can be either <code>JOptionPane.INFORMATION_MESSAGE, JOptionPane.ERROR_MESSAGE, JOptionPane.QUESTION_MESSAGE or PLAIN_MESSAGE </code>
     * @see JOptionPane#INFORMATION_MESSAGE
     * @see JOptionPane#ERROR_MESSAGE
     * @see JOptionPane#QUESTION_MESSAGE
     * @see JOptionPane#PLAIN_MESSAGE
     */
    public synchronized static void showMessageDialog(Component aParent, String aMessage, String aTitle, boolean aIsModal, boolean aStayOnTop, int aMessageType) {
        // Showing directly on the event thread avoids a queued delay; from other threads the
        // dialog is posted to the event thread, so a modal dialog does not block the caller there.
        if( javax.swing.SwingUtilities.isEventDispatchThread() ) {
            JOptionPaneExt.showDialog(aParent, aMessage, aTitle, aIsModal, aStayOnTop, aMessageType, -1, false);
        }
        else {
            // Makes the method thread safe
            SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run() {
                            JOptionPaneExt.showDialog(aParent, aMessage, aTitle, aIsModal, aStayOnTop, aMessageType, -1, false);
                        }
                    }
            );
        }
    }

    /**
     * Used to make a non modal dialog that calls back when it disappears.
     */
    public synchronized static void showMessageCallbackDialog(
            Component aParent, String aMessage, String aTitle,
            boolean aStayOnTop, MessageDialogCallback aCallback,
            Color aForeground, Color aBackground) {


        // Assigned in one branch each, then copied to a final so inner classes can use it.
        final JDialog lDialogMutable ;

        // JDialog needs a Frame or Dialog owner; other components get no owner.
        if (aParent == null || aParent instanceof Frame) {
            lDialogMutable = new JDialog( (Frame) aParent, convertToAscii(aTitle), false);
        }
        else if ( aParent instanceof Dialog ) {
            lDialogMutable = new JDialog( (Dialog) aParent, convertToAscii(aTitle), false);
        }
        else {
            lDialogMutable = new JDialog( (Frame) null, convertToAscii(aTitle), false);
        }

        MessageDialogCallback lCallback = aCallback;
        final JDialog lDialog = lDialogMutable;
        final JPanel lPanelButtons = new JPanel();
        JPanel lPanelMain = new JPanel(new BorderLayout());
        lPanelMain.setBorder(new EmptyBorder(5, 5, 5, 5));
        final JButton lButtonOk  = new JButton("OK");


        lButtonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Callback runs before dispose, and closing by the window frame calls it too, so
                // the callback fires once per close.
                if (lCallback != null) {
                    lCallback.dialogClosed( 0 );
                }
                lDialog.dispose();

            }
        });

        lDialog.getRootPane().setDefaultButton(lButtonOk);

        lDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (lCallback != null) {
                    lCallback.dialogClosed( 0 );
                }
            }
        });

        // Delimiters are returned as tokens so empty lines can be counted. Rows start at tokens +
        // 1 and drop by one for each first newline after text: "a\nb" gives 3 tokens, 4 - 1 = 3
        // rows.
        StringTokenizer lTokenizer = new StringTokenizer(aMessage, "\n", true);
        int lRows = lTokenizer.countTokens() + 1;
        int lColumns = 0;

        boolean lPrevTokenWasDelimiter = false;
        while( lTokenizer.hasMoreTokens() ) {
            String lLine = lTokenizer.nextToken();
            if (lLine.charAt(0) == '\n') {
                if (!lPrevTokenWasDelimiter) {
                    lRows--;
                }
                lPrevTokenWasDelimiter = true;
            }
            else {
                lPrevTokenWasDelimiter = false;
            }

            // Columns are the longest token, newline tokens included.
            if (lLine.length() > lColumns) {
                lColumns = lLine.length();
            }
        }

        JTextArea lTextAreaMessage = new JTextArea();
        // Wrapping by word keeps long lines inside the packed width.
        lTextAreaMessage.setLineWrap(true);
        lTextAreaMessage.setWrapStyleWord(true);

        lTextAreaMessage.setRows( lRows );
        lTextAreaMessage.setColumns( lColumns );
        lTextAreaMessage.setText( aMessage );
        lTextAreaMessage.setEditable( false );


        if (aBackground != null) {
            lDialog.setBackground(aBackground);
            lPanelMain.setBackground(aBackground);
            lPanelButtons.setBackground(aBackground);
            lTextAreaMessage.setBackground(aBackground);
        }

        if (aForeground != null) {
            lTextAreaMessage.setForeground(aForeground) ;
        }

        lPanelButtons.add(lButtonOk, null);

        lPanelMain.add(lPanelButtons, java.awt.BorderLayout.SOUTH);
        lPanelMain.add(lTextAreaMessage, java.awt.BorderLayout.CENTER);

        lDialog.getContentPane().add( lPanelMain );
        // The dialog is non-modal, so dispose on close frees it without a caller doing so.
        lDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        lDialog.pack();

        if (aStayOnTop) {
            lDialog.addWindowListener(new WindowAdapter() {
                public void windowDeactivated(WindowEvent e) {
                    lDialog.toFront();
                }
            });
        }

        WindowTools.center( lDialog );

        lDialog.setVisible(true);
    }

    /**
     * Shows an dialog where the user is requested to enter Date/Time
     *
     * @param aParent Usually the calling frame
     * @param aTitle of the Dialog
     * @param aStayOnTop keeps the dialog in front when it is deactivated
     */
    public synchronized static Calendar showCalendarDialog( Component aParent, Calendar aValue, String aTitle, String aLabel, boolean aStayOnTop ) {
        // No comment field and no message buffer, so only the time spinner is shown.
        return _showCalendarMessageDialog(aParent, aValue, aTitle, null, aLabel, aStayOnTop, null);
    }

    /**
     * Shows an dialog where the user is requested to enter Date/Time
     *
     * @param aParent Usually the calling frame
     * @param aTitle of the Dialog
     * @param aCommentLabel Label denoting the comment-field
     * @param aTimeLabel Label denoting the time-field
     * @param aStayOnTop keeps the dialog in front when it is deactivated
     * @param aReturnMessage receives the comment entered by the user; if non-empty together with aValue, the user may reuse it and the previous time
     */
    public synchronized static Calendar showCalendarMessageDialog( Component aParent, Calendar aValue, String aTitle, String aCommentLabel, String aTimeLabel, boolean aStayOnTop, StringBuffer aReturnMessage ) {
        return _showCalendarMessageDialog(aParent, aValue, aTitle, aCommentLabel, aTimeLabel, aStayOnTop, aReturnMessage);
    }


    /**
     * Modal dialog; blocks until OK or Cancel hides it, then reads the result. Returns null on
     * cancel or close, otherwise a calendar; that calendar holds the current time if the spinner
     * is empty.
     */
    private synchronized static Calendar _showCalendarMessageDialog( Component aParent,
            final Calendar aValue,
            String aTitle,
            String aCommentLabel,
            String aTimeLabel,
            boolean aStayOnTop,
            final StringBuffer aReturnMessage ) {

        final JDialog lDialogMutable ;

        if (aParent == null || aParent instanceof Frame) {
            lDialogMutable = new JDialog( (Frame) aParent, convertToAscii(aTitle), true);
        }
        else if ( aParent instanceof Dialog ) {
            lDialogMutable = new JDialog( (Dialog) aParent, convertToAscii(aTitle), true);
        }
        else {
            lDialogMutable = new JDialog( (Frame) null, convertToAscii(aTitle), true);
        }

        final JDialog lDialog = lDialogMutable;
        // Mutable holder so the listeners can report which button closed the dialog.
        final BoolObj lIsOkPressed = new BoolObj(false);

        final DateSpinner            lCalendar      = new DateSpinner();

        final JTextArea      lComment;
        final Calendar       lVal = aValue;
        final StringBuffer   lMes = aReturnMessage;
        (lDialog.getContentPane()).setLayout(new BorderLayout());

        lCalendar.setBackground( Color.white );
        JLabel lTimeLabel = new JLabel();

        if (aTimeLabel != null) {
            lTimeLabel.setText(aTimeLabel);
        }

        JButton lButtonOk  = new JButton("OK");

        lButtonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                lIsOkPressed.setValue(true);
                // Hiding rather than disposing lets the fields be read after setVisible returns.
                lDialog.setVisible(false);
            }
        });

        lDialog.getRootPane().setDefaultButton(lButtonOk);


        JButton lButtonCancel = new JButton("Avbryt");
        lButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                lIsOkPressed.setValue(false);
                lDialog.setVisible(false);
            }
        });

        JPanel lPanelButtons = new JPanel();

        lPanelButtons.add(lButtonOk, null);
        lPanelButtons.add(lButtonCancel, null);

        JPanel lPanelMain = new JPanel(new BorderLayout() );
        JPanel lPanelInput = new JPanel(new BorderLayout(0,5));

        JScrollPane lScollComment  = null;

        // Created always so the result code can read it; shown only when a buffer is given.
        lComment = new JTextArea(5, 20);

        if ( aReturnMessage != null ) {
            lComment.setLineWrap(true);
            lComment.setWrapStyleWord(true);

            lScollComment = new JScrollPane( lComment, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
            JLabel lCommentLabel = new JLabel();

            if (aCommentLabel != null) {
                lCommentLabel.setText(aCommentLabel);
            }

            JPanel lCommentPanel = new JPanel(new BorderLayout());
            lCommentPanel.add(lCommentLabel,BorderLayout.NORTH);
            lCommentPanel.add(lScollComment,BorderLayout.SOUTH);

            lPanelInput.add(lCommentPanel, BorderLayout.NORTH);
        }

        // Offered only when both a previous time and a non-empty previous comment exist.
        if (lVal != null && lMes != null && !lMes.toString().equals("")) {
            JLabel checkLabel = new JLabel("Bruk forrige tid og kommentar");
            final JCheckBox useOld = new JCheckBox();

            useOld.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Unchecking clears both fields instead of restoring what was typed.
                    if (useOld.isSelected()) {
                        lComment.setText(lMes.toString());
                        lCalendar.setDate( lVal.getTime() );
                    }
                    else {
                        lComment.setText("");
                        lCalendar.setDate(null);
                    }
                }
            });

            JPanel usePanel = new JPanel();
            BoxLayout lBox = new BoxLayout(usePanel, BoxLayout.X_AXIS);

            usePanel.setLayout(lBox);
            usePanel.add(checkLabel);
            usePanel.add(useOld);
            usePanel.add(Box.createGlue());

            (lDialog.getContentPane()).add(usePanel, BorderLayout.NORTH);
        }

        JPanel lTimePanel = new JPanel(new BorderLayout());
        lTimePanel.add(lTimeLabel,BorderLayout.NORTH);
        lTimePanel.add(lCalendar, BorderLayout.SOUTH );
        lPanelInput.add(lTimePanel, BorderLayout.SOUTH);
        lPanelMain.setBorder(new EmptyBorder(5, 5, 5, 5));

        lPanelMain.add(lPanelInput,  BorderLayout.NORTH);
        lPanelMain.add(lPanelButtons, BorderLayout.SOUTH);
        (lDialog.getContentPane()).add( lPanelMain, BorderLayout.CENTER);
        lDialog.pack();

        // Fixed sizes override pack and the dialog is not resizable, so longer labels may be cut
        // off.
        if (aReturnMessage != null) {
            if (lVal != null && lMes != null) {
                lDialog.setSize(new Dimension(250,260));
            }
            else {
                lDialog.setSize(new Dimension(250,240));
            }
        }
        else {
            lDialog.setSize(new Dimension(190,130));
        }


        lDialog.setResizable(false);

        if (aStayOnTop) {
            lDialog.addWindowListener(new WindowAdapter() {
                public void windowDeactivated(WindowEvent e) {
                    lDialog.toFront();
                }
            });
        }

        WindowTools.center( lDialog );

        // Modal: this call returns only when the dialog is hidden.
        lDialog.setVisible(true); // ikke toFront her!!

        Calendar lCal = null;

        if (lIsOkPressed.booleanValue()) {
            lCal = Calendar.getInstance();
            // getDate() may return null

            if (lCalendar.getDate() != null) {
                lCal.setTime(lCalendar.getDate());
            }
        }

        // The buffer is overwritten with the comment even on cancel.
        if (aReturnMessage != null) {
            aReturnMessage.setLength( 0 );
            aReturnMessage.append( lComment.getText() );
        }

        lDialog.dispose();
        return lCal;
    }

    /**
     * Creates and shows a JOptionPane dialog.
     * @return the pane, holding the user's response
     */
    private synchronized static JOptionPane showDialog(Component aParent, String aMessage, String aTitle, boolean aIsModal, boolean aStayOnTop, int aMessageType, int aOptionType, boolean aWantsInput) {

        JOptionPane lPane = new JOptionPane(aMessage, aMessageType, aOptionType);
        lPane.setWantsInput(aWantsInput);

        // Titles go through the same letter replacement as the other dialogs.
        JDialog lDialog = lPane.createDialog( aParent, convertToAscii(aTitle) );

        if (aStayOnTop) {
            setOnTop(lDialog, aParent);
        }

        // Modality is set after createDialog, which makes the dialog modal, so false here gives a
        // non-modal one.
        lDialog.setModal(aIsModal);
        // For a modal dialog this returns after the user answers; otherwise at once, with the
        // value unset.
        lDialog.setVisible(true);

        return lPane;
    }

    /**
     * With a parent, places the dialog relative to it; without one, brings the dialog
     * to front every time it gets inactive.
     * @param lDialog The dialog that will be set on top
     * @param aParent This is the dialogs parent component, the one blocked when the dialog is showing. Can be null.
     */
    private static void setOnTop(final JDialog lDialog, Component aParent) {
        if(aParent != null) {
            lDialog.setLocationRelativeTo(aParent);
        }
        else {
            lDialog.addWindowListener(new WindowAdapter() {
                public void windowDeactivated(WindowEvent e) {
                    lDialog.toFront();
                }
            });
        }
    }

    /**
     * Replaces the Norwegian letters æ, ø and å with plain letters; null passes through.
     */
    private static String convertToAscii( String aString ) {
        if (aString != null)  {
            aString = aString.replace('æ','e');
            aString = aString.replace('ø','o');
            aString = aString.replace('å','a');
            aString = aString.replace('Æ','E');
            aString = aString.replace('Ø','O');
            aString = aString.replace('Å','A');
        }
        return aString;
    }

    public static void main( String[] args ) {
        
    		StringBuffer lBuf2 = new StringBuffer("Skriv inn kommentar");
    		Calendar lCal2 = JOptionPaneExt.showCalendarMessageDialog( null, null, "CalendarDialog", "Kommentar:", "Tid:", true, lBuf2 );
    		System.out.println( "Calendar = " + lCal2 + ", kommentar = " + lBuf2.toString() );
    }
}
