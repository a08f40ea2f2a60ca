package no.welraria.giscore;

import java.awt.Cursor;
import java.awt.image.BufferedImage;

/**
 * A map window of the map client: the canvas a <code>DisplaySetting</code> draws into. The map
 * client hands in the implementation; a Swing component gives the size, cursor and repaint
 * methods.
 */
public interface DisplayWindowIF {

	/** Called when the window is added to a display. */
	public void setGisDisplay(GisDisplay aGisDisplay);

	/** Size of the component in pixels. */
	public int getWidth();
	public int getHeight();

	/** Size of the map area in pixels. */
	public int getmWidth();
	/**
	 * This can differ from getWidth and getHeight, which give the size of the whole component.
	 */
	public int getmHeight();

	/** Resolution of the screen. */
	public double getPixelPrMeter();
	/**
	 * MapSheet.dpiToPixPrMeter converts dpi to pixels per metre, so 254 dpi gives 10000.
	 */
	public int getDpi();

	/** True for the detail window whose view is shown as a box in the overview windows. */
	public boolean isDetail();

	/** A copy of the canvas to draw on; null if the window has no canvas yet. */
	public BufferedImage getCopyOfCanvas();
	/** Makes the drawn image the canvas shown. */
	public void setCanvasImage(BufferedImage anImage);
	public void repaint();

	public boolean isLocked();
	public void setLock(boolean aLock);
	/**
	 * resetCursor brings back the cursor that was in use before this call.
	 */
	public void setCursor(Cursor aCursor);
	/** Sets back the cursor from before setCursor. */
	public void resetCursor();
}
