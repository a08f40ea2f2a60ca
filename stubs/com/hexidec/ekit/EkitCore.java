package com.hexidec.ekit;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.text.StyledEditorKit;

/**
 * Stand-in for the Ekit HTML editor panel (com.hexidec.ekit.EkitCore, not served anywhere):
 * a Swing panel that edits an HTML document, with bold, italic and underline buttons. Only the
 * members SARA calls.
 */
public class EkitCore extends JPanel {

    private JEditorPane editor = new JEditorPane("text/html", "");

    /**
     * @param aHtml the document to edit
     */
    public EkitCore(String aHtml) {
        super(new BorderLayout());
        // A <meta charset> in the report would otherwise make the editor drop the text
        editor.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        editor.setText(aHtml);
        editor.setCaretPosition(0);
        JToolBar lBar = new JToolBar();
        lBar.add(new StyledEditorKit.BoldAction()).setText("B");
        lBar.add(new StyledEditorKit.ItalicAction()).setText("I");
        lBar.add(new StyledEditorKit.UnderlineAction()).setText("U");
        add(lBar, BorderLayout.NORTH);
        add(new JScrollPane(editor), BorderLayout.CENTER);
    }

    /**
     * @return the edited document as HTML
     */
    public String getDocumentText() {
        return editor.getText();
    }
}
