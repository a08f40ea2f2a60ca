package no.welraria.giscore;

/**
 * Selection of map objects by device position, as the map client's mouse tools use it. Select
 * mode 1 replaces the selection, 2 toggles, other values add.
 */
public interface SelectorInterface {

	public void selectPoint(int aSelectMode, int aX, int aY);

	/**
	 * The region is aWidth by aHeight with its corner at aX, aY; the modes are as in selectPoint.
	 */
	public void selectRegion(int aSelectMode, int aX, int aY, int aWidth, int aHeight);

	public void deselectAll();
}
