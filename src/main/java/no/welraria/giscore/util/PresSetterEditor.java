/*
 * A dialog that edits the presentation of one GisLeaf: it fetches the setters that match the
 * leaf's attribute at a scale, adds a copy of the last non-selection setter and loads that copy
 * into a PresSetEditPanel. The update button writes the panel back to the copy, closes the dialog
 * and marks the leaf as updated in the layer; the close button only disposes of the dialog.
 */
package no.welraria.giscore.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import no.welraria.giscore.AdvancedPresentation;
import no.welraria.giscore.GisLeaf;
import no.welraria.giscore.PresentationSetter;
import no.welraria.giscore.layer.MultiPointLayer;

/**
 * Tool for editing the presentation settings for GisLeaf- Objects
 * 
 */
public class PresSetterEditor extends JDialog 
{
	private static final String NEWTOOLTIP = "<html>Lag ny presentasjon for dette objektet <br> basert på selektert presentsjonssetting</html>";
	final PresSetEditPanel lep = new PresSetEditPanel();
	JPanel buttonPanel = new JPanel();
	JButton closeButton = new JButton("Lukk");
	JButton updateButton = new JButton("Oppdater og lukk");
	
	PresentationSetter[] setters;
	AdvancedPresentation pres;
	MultiPointLayer layer;
	GisLeaf leaf;
	
	/**
	 * Starts with no setters, so setNew loads nothing and the panel stays empty.
	 */
	public PresSetterEditor()
	{
		setters = new PresentationSetter[0];
		init();
	}
	
	public PresSetterEditor(AdvancedPresentation aPres ,  GisLeaf aLeaf,double aScale, MultiPointLayer aLayer)
	{
        
		setTitle("Rediger presentasjon for" + aLeaf.getDisplayString());
		System.currentTimeMillis();
		pres = aPres;
		leaf = aLeaf;
		layer = aLayer;
		setters = pres.getPresSettersForAttr(leaf.getObjectAttribute(), aScale);
		init();
	}
	
	/**
	 * Wires the buttons, loads the copy and shows the dialog, so each constructor displays it at
	 * once.
	 */
	private void init()
	{
		buttonPanel.add(closeButton);
		buttonPanel.add(updateButton);
		ActionListener alis = new ActionListener()
			{public void actionPerformed(ActionEvent ae){closeUp();}};
		closeButton.addActionListener(alis);
		alis = new ActionListener()
			{public void actionPerformed(ActionEvent e)
             {lep.updateSetter(); closeUp(); layer.setUpdated(leaf);}
             };
		updateButton.addActionListener(alis);
		this.getContentPane().add(lep, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setNew();
		this.setSize(350,500);
		this.setVisible(true);
		toFront();
	}
	
	public void closeUp()
	{
		this.dispose();
	}

	private void setNew() 
	{
		// Scans backwards from the last setter, skipping those with isSelect set. Example: [A,
		// B(select), C(select)] stops at A; if every setter is a selection setter or the array is
		// empty, no copy is made.
		int pos = setters.length-1;
		boolean done = false;
		PresentationSetter lSet = null;
		while( !done && (pos >= 0) )
		{
			lSet = setters[pos];
			if(lSet.isSelect())
			{
				pos--;
				continue;
			}
			else
			{
				done = true;
			}
		}
		if(done && (lSet != null) )
		{
			PresentationSetter lnewSet = pres.addCopyOfPresentationSetter(lSet, leaf.getObjectAttribute().getAttributeString());
			lep.setPresentationState(lnewSet);
		}
	}
}
