/*
 * Contract for GIS tree leaves on top of CommonModel. It covers moves and end-point edits, each
 * with an in-place form and a copying form, hit tests against a map box under a projection, the
 * attribute, info text, selection and rotation.
 */
package no.welraria.giscore;

import java.awt.geom.Point2D;

import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;

public interface GisLeafModel extends CommonModel
{
	 
	/**
	 * GisLeaf serves each in-place and copying pair through one protected method with a makeNew
	 * flag.
	 */
	public void move(double dx, double dy, Projection aProjection);
	public GisLeaf moveAndCopy(double dx, double dy, Projection aProjection);

	public double[] getStartPoint(Projection aProjection);
	public void setEndPoint(double[] endPt,  Projection aProjection);
	public GisLeaf setEndPointAndCopy(double[] endPt, Projection aProjection);

	public ObjectAttribute getObjectAttribute();
	public void setObjectAttribute(ObjectAttribute anAttr);	
	
	public double getSqMapDist(double aMapX, double aMapY, MapBox aHitBox, 
		Projection aProjection, Object aSense, Point2D aNewHitP);
	public boolean allInside(MapBox aHitBox, Projection aProjection, Object aSense);

	public String getInfoString();

	public boolean isSelected();
	public void setSelected(boolean select);
	
	public void addToMap(MapBox aMapBox, Projection aProjection, Object aSense);
	
	public GisLeafModel setRotationAndCopy(double angle);

	public void setRotation(double angle);
}
