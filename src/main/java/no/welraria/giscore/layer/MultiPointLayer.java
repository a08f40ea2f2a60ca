package no.welraria.giscore.layer;

import javax.swing.ImageIcon;

import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;
import no.welraria.giscore.AdvancedPresentation;
import no.welraria.giscore.CommonModel;
import no.welraria.giscore.DisplayWindowIF;
import no.welraria.giscore.GisEvent;
import no.welraria.giscore.GisLayer;
import no.welraria.giscore.GisLeaf;
import no.welraria.giscore.GisNode;
import no.welraria.giscore.GisNodeModel;
import no.welraria.giscore.MapSheet;
import no.welraria.giscore.PresentationMapper;

/**
 * Layer of many objects in geographic coordinates under one root node, drawn by the style rules
 * of its presentation file. The objects do not depend on the view; the layer keeps the scale of
 * the last view region it was given.
 */
public class MultiPointLayer extends GisLayer {

	protected GisNodeModel root;
	private double currScale = 0.0;

	public MultiPointLayer(ImageIcon img, String name, String aPresentationFilename) {
		super(img, name, 3, aPresentationFilename);
		root = new GisNode(name, 1);
	}

	@Override
	protected PresentationMapper createPresentationMapper() {
		return new AdvancedPresentation(presentationFilename);
	}

	@Override
	public GisNodeModel getRootNode(DisplayWindowIF aWinId) {
		// Every window gets the same root, so all views share one tree.
		return root;
	}

	/**
	 * The tree is the same for every region; only the scale is kept.
	 */
	@Override
	protected void updateTree(DisplayWindowIF aWinId, MapBox aMapRegion, GeoBox aGeoRegion,
			double anInvScale) {
		// The scale is shared by all windows, so it holds the scale of whichever window was
		// updated last.
		currScale = anInvScale;
	}

	/** Objects in geographic coordinates do not depend on the sheet. */
	@Override
	public void setMapSheet(DisplayWindowIF aWinId, MapSheet aMapSheet) {
	}

	/** The inverse scale of the last view region, 0 before the layer is shown. */
	public double getCurrScale() {
		return currScale;
	}

	public void addObject(CommonModel anObject) {
		// Objects go straight under the root; this layer adds no deeper nodes itself.
		root.addObject(anObject);
	}

	/**
	 * Tells the views that the leaf's presentation has changed, so they draw it again.
	 */
	public void setUpdated(GisLeaf aLeaf) {
		// Only the given leaf is named in the event, not the whole layer.
		sendUp(new GisEvent(aLeaf, GisEvent.PRESENTATION_UPDATED));
	}
}
