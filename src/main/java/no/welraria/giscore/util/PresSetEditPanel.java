/*
 * Builds a Swing form of stacked rows (font, line style, draw colour, fill colour with alpha,
 * point size, scale range) that edits one PresentationSetter at a time. setPresentationState first
 * offers to save pending edits, then resets the fields with clearValues and copies the new
 * setter's values in. It turns the setter's internal method name into a combo label through
 * presMapper. Picking a type runs setEnabledComponents, which shows or hides whole rows by
 * keywords in the type's internal name. updateSetter writes the fields back, using mapPres for the
 * type, and then drops the setter, so it only has an effect after setPresentationState. Listeners
 * on the fields set the updated flag that triggers the save prompt.
 */
package no.welraria.giscore.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.welraria.giscore.PresentationSetter;
import no.welraria.tools.Log;
import no.welraria.view.IntSpinner;

/**
 * Class that can edit the rendering properties of a {@link no.welraria.giscore.PresentationSetter}
 * 
 */
public class PresSetEditPanel extends JPanel 
{

	/**
	 * Set by the listeners in addListeners and by the colour buttons; setPresentationState asks to
	 * save pending edits only while this is true and a setter is loaded.
	 */
	private boolean updated = false;
	/**
	 * The setter currently loaded; set by setPresentationState, and written and then set to null
	 * by updateSetter, so a second updateSetter call writes nothing.
	 */
	PresentationSetter setter = null;
	
	public static final String NONE = "Ingen";
	public static final String DEFAULT = "Default";	
	public static final String DRAWSHAPE = "Figur";
	public static final String DRAWSHAPEWITHSTRING = "Figur med tekst";	
	public static final String DRAWFILLEDSHAPE = "Fylt figur";
	public static final String DRAWFILLEDSHAPEWITHSTRING = "Fylt figur med tekst";	
	public static final String DRAWSTRING = "Tekst";	
	public static final String DRAWIMAGE = "Bilde";	
	public static final String DRAWIMAGEWITHSTRING = "Bilde med tekst";
	public static final String DRAWPOINT = "Punkt";
	public static final String DRAWPOINTWITHSTRING = "Punkt med tekst";
	public static final String TRANSP = "Gjennomsiktighet";
	
	/**
	 * Dash pattern handed to the setter when the dashed box is ticked, with NUM_DASH as the second
	 * argument of setDash.
	 */
	private static final float[] STD_DASH = {6,12};
	private static final Float NUM_DASH = new Float(2);
	/**
	 * presMapper maps the setter's internal method names, such as DRAWPOINT, to the labels in the
	 * combo; mapPres is its inverse and turns the selected label back into a method name.
	 */
	private Map presMapper = new HashMap();
	private Map mapPres = new HashMap();
	
	/**
	 * Label handled by the last setEnabledComponents run; it starts empty, so the first selection
	 * is always processed.
	 */
	private String lastSelect = "";
	Dimension smallD = new Dimension(60, 21);
	Dimension maxD = new Dimension(300, 21);
	Dimension labelDim = new Dimension(100,21);
	BoxLayout boxLayout21;
	/**
	 * Alpha for the fill colour, 0 to 255; it is loaded from the fill colour's alpha and used as
	 * the alpha of the colour written back.
	 */
	JSpinner transp = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
	IntSpinner pointDiam = new IntSpinner(1, 100, 1);
	JPanel stylePanel = new JPanel();
	JPanel validPanel= new JPanel();
	JPanel fillPanel = new JPanel();
	JPanel drawPanel= new JPanel();
	JPanel fontPanel= new JPanel();
	JPanel pointPanel = new JPanel();
	JLabel pointLabel = new JLabel("Punkt størrelse");
	JLabel jLabel2 = new JLabel();
	JLabel strLabel = new JLabel("pkt");
	JLabel jLabel3 = new JLabel();
	JLabel minScaleLabel = new JLabel("fra");
	JLabel jLabel4 = new JLabel();
	JLabel jLabel5 = new JLabel();
	JLabel jLabel6 = new JLabel();
	JLabel jLabel7 = new JLabel();
	JLabel jLabel8 = new JLabel();	
	JLabel jLabel1 = new JLabel();
	JComboBox typeCombo = new JComboBox();
    IntSpinner fontSizeSpinner = new IntSpinner(1, 36, 1);
    IntSpinner widthSpinner = new IntSpinner(1, 36, 1);
	JTextField drawField = new JTextField();
	JTextField fillField = new JTextField();
	JFormattedTextField minScaleField = new JFormattedTextField();
	JFormattedTextField maxScaleField = new JFormattedTextField();
	JButton fillButton = new JButton();
	JButton drawButton = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	JCheckBox selectBox = new JCheckBox();
	JCheckBox boldCheck = new JCheckBox();
	JCheckBox italicCheck = new JCheckBox();
    Dimension dim21_21 = new Dimension(21,21);
    Border border1;
    JLabel jLabel9 = new JLabel();
    JCheckBox dashCheck = new JCheckBox();
    JLabel jLabel10 = new JLabel();
    
    /**
     * Builds the layout first and wires the edit listeners afterwards; an exception from either is
     * only logged, which leaves a partly built panel.
     */
    public PresSetEditPanel() 
	{
		// Tom panel
		try {
			jbInit();
			addListeners();
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Sets up the BoxLayouts, sizes and texts, then fills the rows and the panel in display order,
	 * and fills the type combo last.
	 */
	private void jbInit() throws Exception 
	{
		// Reacts only to SELECTED events, so the DESELECTED event of the old item does not re-run
		// the enabling.
		typeCombo.addItemListener(
		    new java.awt.event.ItemListener()
		{
		    public void itemStateChanged(ItemEvent e)
			{
		        if (e.getStateChange() == ItemEvent.SELECTED)
				{
		            setEnabledComponents();
				}
		    }
		});
		transp.setName(TRANSP);
		transp.setToolTipText("0 er ingen gjennomsiktighet, 255 er full gjennomsiktighet");
		boxLayout21 = new BoxLayout(this, BoxLayout.Y_AXIS);
		border1 = BorderFactory.createEmptyBorder(0,2,0,2);
		this.setLayout(boxLayout21);
		BoxLayout box1 = new BoxLayout(fillPanel, BoxLayout.X_AXIS);
		fillPanel.setLayout(box1);
		BoxLayout box2 = new BoxLayout(fontPanel, BoxLayout.X_AXIS);
		fontPanel.setLayout(box2);
		BoxLayout box3 = new BoxLayout(drawPanel, BoxLayout.X_AXIS);
		drawPanel.setLayout(box3);
		BoxLayout box4 = new BoxLayout(stylePanel, BoxLayout.X_AXIS);
		stylePanel.setLayout(box4);
		BoxLayout box6 = new BoxLayout(validPanel, BoxLayout.X_AXIS);
		validPanel.setLayout(box6);
		BoxLayout box8 = new BoxLayout(pointPanel, BoxLayout.X_AXIS);
		pointPanel.setLayout(box8);
		
		
// SIZE RELATED STUFF
		jLabel1.setPreferredSize(labelDim);
		jLabel1.setMinimumSize(labelDim);
		jLabel1.setMaximumSize(labelDim);
		jLabel2.setPreferredSize(labelDim);
		jLabel2.setMinimumSize(labelDim);
		jLabel2.setMaximumSize(labelDim);
		jLabel3.setPreferredSize(labelDim);
		jLabel3.setMinimumSize(labelDim);
		jLabel3.setMaximumSize(labelDim);
		jLabel4.setPreferredSize(labelDim);
		jLabel4.setMinimumSize(labelDim);
		jLabel4.setMaximumSize(labelDim);
		jLabel5.setPreferredSize(labelDim);
		jLabel5.setMinimumSize(labelDim);
		jLabel5.setMaximumSize(labelDim);
		jLabel6.setPreferredSize(labelDim);
		jLabel6.setMinimumSize(labelDim);
		jLabel6.setMaximumSize(labelDim);

// COMPONENT TEXT

		jLabel1.setText("Presentasjonstype");
		jLabel2.setText("Font");
		fontSizeSpinner.setMinimumSize(smallD);
		fontSizeSpinner.setMaximumSize(maxD);
		fontSizeSpinner.setPreferredSize(smallD);		
		transp.setMinimumSize(smallD);
		transp.setMaximumSize(maxD);
		transp.setPreferredSize(smallD);
		transp.setToolTipText("Gjennomsiktighet");
		jLabel3.setText("Farge");

// DRAWING STUFF
		drawButton.addActionListener(new ActionListener()
		{public void actionPerformed(ActionEvent e)
		 { drawButton_actionPerformed(e); }
		});
		drawButton.setText("...");
		drawButton.setPreferredSize(dim21_21);
		drawButton.setMinimumSize(dim21_21);
		drawButton.setMaximumSize(dim21_21);
		drawField.setMinimumSize(smallD);
		drawField.setMaximumSize(maxD);
		drawField.setPreferredSize(smallD);
		fillField.setMinimumSize(smallD);
		fillField.setMaximumSize(maxD);
		fillField.setPreferredSize(smallD);
		widthSpinner.setMinimumSize(smallD);
		widthSpinner.setMaximumSize(labelDim);
		widthSpinner.setPreferredSize(smallD);
		pointDiam.setMinimumSize(smallD);
		pointDiam.setMaximumSize(labelDim);
		pointDiam.setPreferredSize(smallD);

		fillButton.setMaximumSize(dim21_21);
		fillButton.setMinimumSize(dim21_21);
		fillButton.setPreferredSize(dim21_21);
		fillButton.setText("...");
		fillButton.addActionListener(new ActionListener()
		{public void actionPerformed(ActionEvent e)
		 { fillButton_actionPerformed(e); }
		});

		jLabel4.setText("Fyll farge");
		minScaleField.setMinimumSize(smallD);
		minScaleField.setMaximumSize(maxD);
		minScaleField.setPreferredSize(smallD);
		jLabel6.setText("Skala");
		maxScaleField.setPreferredSize(smallD);
		maxScaleField.setMinimumSize(smallD);
		maxScaleField.setMaximumSize(maxD);

		jLabel7.setBorder(border1);
		minScaleLabel.setBorder(border1);
		jLabel7.setText("til");
		fillField.setMinimumSize(smallD);
		fillField.setMaximumSize(maxD);
		fillField.setPreferredSize(smallD);
		typeCombo.setMinimumSize(smallD);
		typeCombo.setMaximumSize(maxD);
		typeCombo.setPreferredSize(labelDim);
		jLabel8.setPreferredSize(labelDim);
		jLabel8.setMinimumSize(labelDim);
		jLabel8.setMaximumSize(labelDim);
		jLabel8.setText("Linje type");
		selectBox.setText("selektert");
		boldCheck.setText("bold");
		italicCheck.setText("italic");
		pointLabel.setPreferredSize(labelDim);
		pointLabel.setMinimumSize(labelDim);
		pointLabel.setMaximumSize(labelDim);

		jLabel9.setText("bredde:");
		jLabel9.setBorder(border1);
		jLabel9.setToolTipText("");
		dashCheck.setBorder(border1);
		dashCheck.setText("stiplet");
		strLabel.setBorder(border1);
		jLabel10.setToolTipText("");
		jLabel10.setBorder(border1);
		jLabel10.setText("str:");

// Layout and structure
		stylePanel.add(jLabel8);
		stylePanel.add(jLabel9, null);
		stylePanel.add(widthSpinner);
		stylePanel.add(dashCheck, null);
		stylePanel.add(Box.createGlue());

		fontPanel.add(jLabel2);
		fontPanel.add(jLabel10, null);
		fontPanel.add(fontSizeSpinner);
		fontPanel.add(strLabel);
		fontPanel.add(boldCheck);
		fontPanel.add(italicCheck);
		fontPanel.add(Box.createGlue());		

		drawPanel.add(jLabel3);
		drawPanel.add(drawField);
		drawPanel.add(drawButton);
		drawPanel.add(Box.createGlue());

		fillPanel.add(jLabel4);
		fillPanel.add(fillField);
		fillPanel.add(fillButton);
		fillPanel.add(transp);
		fillPanel.add(Box.createGlue());

		pointPanel.add(pointLabel);
		pointPanel.add(pointDiam);
		// strLabel was first added to fontPanel; a Swing component has one parent, so this add
		// moves it into the point row.
		pointPanel.add(strLabel);
		pointPanel.add(Box.createGlue());

		validPanel.add(jLabel6);
		validPanel.add(minScaleLabel);
		validPanel.add(minScaleField);
		validPanel.add(jLabel7);
		validPanel.add(maxScaleField);
		validPanel.add(Box.createGlue());

		// Rows are stacked top to bottom in this order; the trailing glue takes the spare height.
		this.add(fontPanel);
		this.add(stylePanel);
		this.add(drawPanel);
		this.add(fillPanel);
		this.add(pointPanel);
		this.add(validPanel);
		this.add(Box.createGlue());

		setComboData();
	}

	/**
	 * Opens a colour chooser seeded with the current colour; a cancelled dialog returns null and
	 * leaves the field and the updated flag unchanged.
	 */
	void drawButton_actionPerformed(ActionEvent e)
	{
		Color lCol = JColorChooser.showDialog(this, "Velg tegnefarge", drawField.getBackground());
		if(lCol != null)
		{
			drawField.setBackground(lCol);
			setUpdated(true);
		}
	}
	
	/**
	 * Works like the draw button but for the fill colour; updateSetter keeps only the RGB of the
	 * chosen colour and takes the alpha from transp.
	 */
	void fillButton_actionPerformed(ActionEvent e)
	{
		Color lCol = JColorChooser.showDialog(this, "Velg fyllfarge", fillField.getBackground());
		if(lCol != null)
		{
			fillField.setBackground(lCol);
			setUpdated(true);
		}
	}

	/**
	 * Shows an empty panel in a 600x500 frame for manual testing; closing the frame exits the JVM.
	 */
	public static void main(String[] args)
	{
		JFrame fr = new JFrame();
		fr.setSize(600,500);
		PresSetEditPanel gv = new PresSetEditPanel();
		fr.getContentPane().add(gv, BorderLayout.CENTER);
		fr.addWindowListener(new WindowAdapter()
			{public void windowClosing(WindowEvent e)
			 {System.exit(0);}
			});
		fr.setVisible(true);
	}

	private void setComboData()
	{
		// Registered in addition to the item listener from jbInit, so one selection may call
		// setEnabledComponents twice; the lastSelect check makes the second call return early.
		typeCombo.addActionListener(
			new ActionListener()
			{public void actionPerformed(ActionEvent e)
			 { setEnabledComponents(); }
			});
		// Display order of the types; every label here has an entry in mapPres, so
		// setEnabledComponents always finds an internal name.
		DefaultComboBoxModel lMod = new DefaultComboBoxModel();
		lMod.addElement(NONE);
		lMod.addElement(DEFAULT);
		lMod.addElement(DRAWSHAPE);
		lMod.addElement(DRAWSHAPEWITHSTRING);
		lMod.addElement(DRAWFILLEDSHAPE);
		lMod.addElement(DRAWFILLEDSHAPEWITHSTRING);
		lMod.addElement(DRAWSTRING);
		lMod.addElement(DRAWIMAGE);
		lMod.addElement(DRAWIMAGEWITHSTRING);
		lMod.addElement(DRAWPOINT);
		lMod.addElement(DRAWPOINTWITHSTRING);
		typeCombo.setModel(lMod);
		// Nothing in this class enables the combo again, so the type changes only through
		// setPresentationState.
		typeCombo.setEnabled(false);
		presMapper.put("NONE",NONE);
		presMapper.put("DEFAULT",DEFAULT);
		presMapper.put("DRAWSHAPE", DRAWSHAPE);
		presMapper.put("DRAWSHAPEWITHSTRING", DRAWSHAPEWITHSTRING);
		presMapper.put("DRAWFILLEDSHAPE", DRAWFILLEDSHAPE);
		presMapper.put("DRAWFILLEDSHAPEWITHSTRING", DRAWFILLEDSHAPEWITHSTRING);
		presMapper.put("DRAWSTRING", DRAWSTRING);
		presMapper.put("DRAWIMAGE", DRAWIMAGE);
		presMapper.put("DRAWIMAGEWITHSTRING", DRAWIMAGEWITHSTRING);
		presMapper.put("DRAWPOINT", DRAWPOINT);
		presMapper.put("DRAWPOINTWITHSTRING", DRAWPOINTWITHSTRING);
		mapPres.put(NONE, "NONE");
		mapPres.put(DEFAULT, "DEFAULT");
		mapPres.put(DRAWSHAPE, "DRAWSHAPE");
		mapPres.put(DRAWSHAPEWITHSTRING, "DRAWSHAPEWITHSTRING");
		mapPres.put(DRAWFILLEDSHAPE, "DRAWFILLEDSHAPE");
		mapPres.put(DRAWFILLEDSHAPEWITHSTRING, "DRAWFILLEDSHAPEWITHSTRING");
		mapPres.put(DRAWSTRING, "DRAWSTRING");
		mapPres.put(DRAWIMAGE, "DRAWIMAGE");
		mapPres.put(DRAWIMAGEWITHSTRING, "DRAWIMAGEWITHSTRING");
		mapPres.put(DRAWPOINT, "DRAWPOINT");
		mapPres.put(DRAWPOINTWITHSTRING, "DRAWPOINTWITHSTRING");
	}

	/**
	 * Shows and enables the rows that apply to the selected type; the scale row is never touched
	 * and stays visible.
	 */
	private void setEnabledComponents()
	{
	    // Compares references, not text; this works because lastSelect holds the same String
	    // instance the combo model returns.
	    if(lastSelect == (String)typeCombo.getSelectedItem())
	    {
	        return; // both the item and the action listener call this; act only once per selection
	    }
	    
		lastSelect = (String)typeCombo.getSelectedItem();
		// The draw-colour row is shown for every type, including Ingen.
		setEnableSubComp(drawPanel, true);
		boolean enable = false;
		String ls = (String)mapPres.get(lastSelect);
		// Rows follow keywords in the internal name. Example: Fylt figur med tekst maps to
		// DRAWFILLEDSHAPEWITHSTRING, which contains STRING, SHAPE and FILLED, so the font, style
		// and fill rows are shown and the point row is hidden; Default shows only the font and
		// draw rows.
		if((ls.indexOf("STRING") != -1) || (ls.indexOf("DEFAULT") != -1) )
		{
			enable = true;
		}
		setEnableSubComp(fontPanel, enable);				
		enable = false;
		if((ls.indexOf("IMAGE") != -1) )
		{
			enable = false;
		}
		enable = false;
		if((ls.indexOf("SHAPE") != -1) )
		{
			enable = true;
		}
		setEnableSubComp(stylePanel, enable);				
		enable = false;
		if((ls.indexOf("FILLED") != -1) )
		{
			enable = true;
		}
		setEnableSubComp(fillPanel, enable);			
		enable = false;
		if((ls.indexOf("POINT") != -1) )
		{
			enable = true;
		}
		setEnableSubComp(pointPanel, enable);				
	}
	
	/**
	 * Sets both enabled and visible on each direct child, glue included, so hidden children take
	 * no space in the BoxLayout; the row panel itself stays visible.
	 */
	private void setEnableSubComp(JComponent aComp, boolean enable)
	{
		Component[] comps = aComp.getComponents();
		for(int i = 0; i < comps.length; i++)
		{
			comps[i].setEnabled(enable);
			comps[i].setVisible(enable);
		}
	}
	
	/**
	 * Loads a new setter into the form. If a setter is loaded and edits are pending, the user is
	 * asked first; only YES saves them, and any other answer discards them.
	 */
	public void setPresentationState(PresentationSetter aState)
	{
		if((setter != null) && updated)
		{
			int ans = JOptionPane.showConfirmDialog(this, "Det er hentet inne en presentasjon, vil du oppdatere eventuelle endringer?");
			if(ans == JOptionPane.YES_OPTION)
			{
				updateSetter();
			}
		}
		// The fields are reset even when aState is null, and in that case setter is not replaced.
		clearValues();
		if(aState != null)
		{
			this.setter = aState;
			Color fillC= aState.getFillColor();
			if(fillC != null)
			{
				fillField.setBackground(fillC);  
				// The fill colour's alpha goes to the transparency spinner; without a fill colour,
				// clearValues leaves it at 255.
				transp.setValue(new Integer(fillC.getAlpha()));
			}
			// A missing draw colour falls back to the fill colour.
			Color drawC = (aState.getDrawColor() != null ? aState.getDrawColor() : aState.getFillColor());
			drawField.setBackground(drawC);
			fontSizeSpinner.setValue(aState.getFontSize());
			boldCheck.setSelected(aState.isFontBold());
			italicCheck.setSelected(aState.isFontItalic());
			if(aState.getMaxScale() != null)
			{
				maxScaleField.setValue(aState.getMaxScale());
			}
			if(aState.getMinScale() != null)
			{
				minScaleField.setValue(aState.getMinScale());			
			}
			if(aState.getLineWidth() != null)
			{
				widthSpinner.setValue(aState.getLineWidth().intValue());			
			}
			// An unknown method name is shown as Default, the method a setter gets for a missing
			// name.
			Object pres = presMapper.get(aState.getPresentationMethod());
			typeCombo.setSelectedItem(pres != null ? pres : DEFAULT);
			// Any dash phase ticks the dashed box, whatever its value; otherwise the box stays
			// cleared from clearValues.
			if(aState.getDashPhase() != null)
			{
				dashCheck.setSelected(true);
			}
			selectBox.setSelected(aState.isSelect());
			// A missing point diameter falls back to the font size.
			Integer diam= (aState.getPointDiameter() != null ? aState.getPointDiameter() : aState.getFontSize());
			pointDiam.setValue(diam);
			// Setting the combo normally triggers this through the listeners already, and the call
			// returns at once when lastSelect matches.
			setEnabledComponents();
			// Filling the fields fires the caret and change listeners, so the flag is cleared last
			// to mark that nothing has been edited yet.
			updated = false;
		}
	}
	
	/**
	 * Copies the form back into the loaded setter and then releases it. Fields left at the
	 * clearValues defaults (white fill, black draw, size or width 0, empty scale fields) are not
	 * written, so the setter keeps its old values for them.
	 */
	protected void updateSetter() 
	{
		if(setter != null)
		{
			setter.setPresentationMethod((String)mapPres.get(typeCombo.getSelectedItem()));
			// Written only when the fill row is enabled, which means a FILLED type, and the
			// background is not the Color.white set by clearValues. RGB comes from the field and
			// alpha from transp: a background of (200,0,0) with transp at 128 gives
			// Color(200,0,0,128).
			if(fillField.isEnabled() && (fillField.getBackground() != Color.white))
			{
				Color fill = new Color(fillField.getBackground().getRed(),fillField.getBackground().getGreen(),fillField.getBackground().getBlue(),((Integer)transp.getValue()).intValue());
				setter.setFillColor(fill);
			}
			// Same rule for the draw colour, whose row is enabled for every type once a type has
			// been selected.
			if(drawField.isEnabled() && (drawField.getBackground() != Color.black))
			{
				setter.setDrawColor(drawField.getBackground());
			}
			if(fontSizeSpinner.intValue() != 0)
			{
				setter.setFontSize((Integer)fontSizeSpinner.getValue());
			}
			setter.setFontBold(boldCheck.isSelected());
			setter.setFontItalic(italicCheck.isSelected());
			if(maxScaleField.getValue() != null)
			{
				setter.setMaxScale((Double)maxScaleField.getValue());
			}
			if(minScaleField.getValue() != null)
			{
				setter.setMinScale((Double)minScaleField.getValue());			
			}
			if(widthSpinner.intValue() != 0)
			{
				setter.setLineWidth(new Float((Integer)widthSpinner.getValue()));			
			}
			// An unticked box clears any dash on the setter.
			if(dashCheck.isSelected())
			{
				setter.setDash(STD_DASH, NUM_DASH);
			}
			else
			{
				setter.setDash(null, null);
			}
			if(pointDiam.getValue() != null)
			{
				setter.setPointDiameter((Integer)pointDiam.getValue());
			}
			setter.setSelect(selectBox.isSelected());
			setter.setPresentationMethod((String)mapPres.get(typeCombo.getSelectedItem()));
			// Dropping the reference means a later setPresentationState does not prompt, and
			// updateSetter writes nothing until a new setter is loaded.
			setter = null;
		}
	}

	/**
	 * Resets the fields to values that updateSetter treats as unset; point size, type and the
	 * selection box keep their values.
	 */
	private void clearValues() 
	{
		fontSizeSpinner.setValue(0);
		widthSpinner.setValue(0);
		drawField.setBackground(Color.black);
		fillField.setBackground(Color.white);
		transp.setValue(new Integer(255));
		minScaleField.setValue(null);
		maxScaleField.setValue(null);
		dashCheck.setSelected(false);
		italicCheck.setSelected(false);
		boldCheck.setSelected(false);
		
	}
	
	/**
	 * Called by the constructor: edits in the fields and check boxes set the updated flag.
	 */
	private void addListeners()
	{
		CaretListener cl = new CaretListener()
		{public void caretUpdate(CaretEvent e) { setUpdated(true); }
		};
		drawField.addCaretListener(cl);
		// These resets run before the change listeners below are attached, so they do not mark the
		// panel as updated.
		fontSizeSpinner.setValue(0);
		widthSpinner.setValue(0);
		drawField.addCaretListener(cl);
		fillField.addCaretListener(cl);
		minScaleField.addCaretListener(cl);
		maxScaleField.addCaretListener(cl);
		ChangeListener chl = new ChangeListener()
		{public void stateChanged(ChangeEvent e){ setUpdated(true); }
		};
		dashCheck.addChangeListener(chl);
		transp.addChangeListener(chl);
		fontSizeSpinner.addChangeListener(chl);
		widthSpinner.addChangeListener(chl);
		pointDiam.addChangeListener(chl);
		italicCheck.addChangeListener(chl);
		boldCheck.addChangeListener(chl);		
	}
	
	private void setUpdated(boolean uppd)
	{
		this.updated = uppd;
	}

}
