/*
 * Swing action that starts a presentation editor for a multipoint layer, handing it the layer, its
 * current scale and its presentation mapper after clearing the leaf's edit panel.
 */
package no.welraria.giscore.layer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.welraria.giscore.AdvancedPresentation;
import no.welraria.giscore.GisLeaf;
import no.welraria.giscore.util.PresSetterEditor;

public class PresSetEditAction extends AbstractAction {
    GisLeaf leaf;
    MultiPointLayer pres;

    public PresSetEditAction(GisLeaf aLeaf, MultiPointLayer aPres) {
        super("Editer presentasjon");
        leaf = aLeaf;
        pres = aPres;
    }

    public void actionPerformed(ActionEvent e) {
        leaf.getEditPanel().clearPanel();
        // The cast throws ClassCastException unless the layer's mapper is an AdvancedPresentation.
        new PresSetterEditor((AdvancedPresentation) pres.getPresentationMapper(), leaf,
                pres.getCurrScale(), pres);
    }
}
