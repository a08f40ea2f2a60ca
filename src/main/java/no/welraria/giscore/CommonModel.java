/*
 * Common interface for nodes of a GIS model tree: each node has a name and hierarchical name,
 * tells whether it is a leaf, which coordinate type (GEO_COORD or MAP_COORD) it uses, how it
 * relates to a MapBox, its parent and root, and which actions it allows.
 */
package no.welraria.giscore;

import no.welraria.geo.projection.MapBox;

public interface CommonModel {
	public static final int GEO_COORD = 1;
	public static final int MAP_COORD = 2;

	String getObjectName();
	String getHieracialName();

	public boolean isLeaf();
	public int     noLeafs();

	public int getCoordType();
	public boolean intersectsWith(MapBox aBox);
	public void addTo(MapBox aBox);

	public boolean hasData();
	public CommonModel getParentNode();
	public GisNodeModel getRootNode();
	public void setParent(GisEventListner anEventListener);

	public void dispose();
	public boolean canTransform();
	public boolean isStatic();
	public boolean canMove();
	public boolean canSelect();
	public boolean canHide();
	public boolean canEdit();

	public void setSelected(boolean selected);
	public boolean isSelected();
}
