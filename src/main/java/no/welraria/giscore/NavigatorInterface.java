package no.welraria.giscore;

/**
 * Panning, zooming and view history of a map view, as the map client's navigation tools use it.
 */
public interface NavigatorInterface {

	public void panPixel(int aDx, int aDy);

	public void panDirection(int aPanDirection, int aNoPixel);

	public void centerAround(int x, int y);

	public void zoomIn();

	public void zoomOut();

	public void zoomRegion(int aX, int aY, int aWidth, int aHeight);

	public void resetRegion();

	/**
	 * undo and redo step through the view history; canUndo and canRedo tell whether a step that
	 * way exists.
	 */
	public boolean canUndo();

	public void undo();

	public boolean canRedo();

	public void redo();
}
