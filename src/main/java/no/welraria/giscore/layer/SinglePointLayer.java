/*
 * Map layer holding at most one point object of its own under a fixed root node, plus a separately
 * stored latitude/longitude pair. setPos swaps the point in the root, while setPosition only
 * records coordinates and leaves the tree alone. updateTree and setMapSheet do nothing, so every
 * window gets the same root.
 */
package no.welraria.giscore.layer;

import javax.swing.ImageIcon;

import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;
import no.welraria.giscore.AdvancedPresentation;
import no.welraria.giscore.CommonModel;
import no.welraria.giscore.DisplayWindowIF;
import no.welraria.giscore.GisLayer;
import no.welraria.giscore.GisNode;
import no.welraria.giscore.GisNodeModel;
import no.welraria.giscore.MapSheet;
import no.welraria.giscore.PresentationMapper;

public class SinglePointLayer extends GisLayer {
	
	GisNodeModel root;
	CommonModel pos = null;
	/**
	 * Both coordinates stay NaN until setPosition is called, so getLat, getLong and getPosition
	 * return NaN before then.
	 */
	double latV=Double.NaN;
	double longV=Double.NaN;

	public SinglePointLayer(ImageIcon img, String name, String aPresentationFilename) {
		super(img, name, 2, aPresentationFilename);
		root = new GisNode(name, 1);
	}

	public SinglePointLayer(ImageIcon img, String name, String aPresentationFilename, boolean isOn) {
		super(img, name, 2, aPresentationFilename, isOn, true);
		root = new GisNode(name, 1);
	}

	@Override
	protected PresentationMapper createPresentationMapper() {
		return new AdvancedPresentation(presentationFilename);
	}

	@Override
	public GisNodeModel getRootNode(DisplayWindowIF aWinId) {
		return root;
	}

	@Override
	protected void updateTree(DisplayWindowIF aWinId, MapBox aMapRegion, GeoBox aGeoRegion, double anInvScale) {
		// We only have one object...
		return;
	}

	@Override
	public void setMapSheet(DisplayWindowIF aWinId, MapSheet aMapSheet) {
		return;
	}
	
	/**
	 * Removes the previous point before adding the new one; passing null only removes it.
	 */
	public void setPos(CommonModel aPoint) {
		if (pos != null) {
			root.removeObject(pos);
		}
		if (aPoint != null) {
			root.addObject(aPoint);
		}
		pos = aPoint;
	}
	
	public void setPosition(double aLatV, double aLongV) {
		latV = aLatV;
		longV = aLongV;
	}
	
	public double getLat() {
		return latV;
	}
	
	public double getLong() {
		return longV;
	}
	
	/**
	 * Writes longitude to index 0 and latitude to index 1 (x, y order), so the array needs a
	 * length of at least 2.
	 */
	public void getPosition(double[] retVal) {
		retVal[1] = latV;
		retVal[0] = longV;
	}

}
