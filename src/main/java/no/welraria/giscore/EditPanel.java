/*
 * Abstract Swing edit panel with a title bar, a center area for subclass content and a button row
 * with "Oppdater" and "Avbryt". Update calls the subclass's update() and closes the panel only
 * when that returns true. Cancel goes straight to clearPanel(), which hides and detaches the
 * panel, empties it, resets the changed flag and aborts the attached ObjectEdit. The abort happens
 * at most once, unless a subclass re-arms it with setClear(false).
 */
package no.welraria.giscore;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.welraria.giscore.layer.MultiPointLayer;
import no.welraria.view.UI;

public abstract class EditPanel extends JPanel {
	private static final java.awt.Dimension min = new Dimension(10,35);
	private static final java.awt.Dimension pref = new Dimension(400,35);
	private static final java.awt.Dimension max = new Dimension(32400,35);
	private boolean changed=false;
	/**
	 * Guards clearPanel() so the ObjectEdit is aborted only on the first clear.
	 */
	private boolean isClear=false;
	protected MultiPointLayer tmpLayer;
	private ObjectEdit edit;


	BorderLayout borderLayout1 = new BorderLayout();
	JPanel topPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JPanel mainPanel = new JPanel();
	protected JButton updateButton = new JButton();
	JButton cancelButton = new JButton();
	JLabel titleLabel = new JLabel("");
	BorderLayout borderLayout2 = new BorderLayout();

  public EditPanel(GisLeaf aOrigLeaf) {
      // Construction only lays out the components; an exception here is printed and the panel is
      // still created.
      try  {
          jbInit();
      } catch(Exception ex) {
          ex.printStackTrace();
      }
  }

	public EditPanel() {
		this(null);
	}
	
	public void setEdit(ObjectEdit aEdit) {
		edit = aEdit;
	}

  private void jbInit() throws Exception {
    setLayout(new BorderLayout());
    topPanel.setBackground(UI.getFactHeadBgColor());
  	titleLabel.setFont(UI.getHeadFont());
    titleLabel.setForeground(UI.getHeadFgColor());
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    updateButton.setText("Oppdater");
    updateButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateButton_actionPerformed(e);
      }
    });
    cancelButton.setText("Avbryt");
    cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          cancelButton_actionPerformed(e);
      }
    });
    mainPanel.setLayout(borderLayout2);
    buttonPanel.add(updateButton, null);
    buttonPanel.add(cancelButton, null);
     this.add(topPanel,  BorderLayout.NORTH);
     topPanel.add(titleLabel,null);
    this.add(mainPanel, BorderLayout.CENTER);
    // Glue added without a constraint fills the CENTER slot until setMainPanel supplies real
    // content.
    mainPanel.add(Box.createGlue());
    this.add(buttonPanel,  BorderLayout.SOUTH);
  }

  void updateButton_actionPerformed(ActionEvent e) {
      updateAndClose();
  }

  void cancelButton_actionPerformed(ActionEvent e) {
      clearPanel();
  }

  public boolean hasChanged() {
  	return changed;
  }

	protected void setChanged(boolean change) {
		changed= change;
	}

  public void clearPanel() {
      this.setVisible(false);
      if (this.getParent() != null) {
      		this.getParent().remove(this);
      }
 			// Hiding and detaching happen before emptyPanel(), so a subclass clearing its fields
 			// does so on a panel that is already off screen.
 			emptyPanel();
  		setChanged(false);
  		if (!isClear) {
  				isClear = true;
  				if (edit != null) {
  					edit.abort();
  				}
  		}
  }

  protected void setMainPanel(JPanel aPanel) {
  		// In BorderLayout a later CENTER component takes over the slot the glue held.
  		mainPanel.add(aPanel,BorderLayout.CENTER);
  }

  protected void setTitle(String aTitle) {
   	titleLabel.setText(aTitle);
  }

  /**
   * Hook that does nothing by default; subclasses override it to clear their own fields.
   */
  public void emptyPanel() {
  }

  public abstract boolean update();

  protected void setClear(boolean clear) {
  		isClear = clear;
  }
  
  /**
  * Reset the panel with a new leaf.
 	* Does nothing here; subclasses may override.
 	*/
 	public void reset(GisLeaf aLeaf) {
 	}

	public void updateAndClose() {
		// A false result from update() leaves the panel open, so the user can correct the input
		// and press "Oppdater" again.
		if (update()) {
			clearPanel();
		}
	}

	public void addButton(JButton aButt) {
		buttonPanel.add(aButt);
	}

}
