package no.welraria.giscore;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

import no.welraria.geo.projection.MapBox;
import no.welraria.tools.Log;

/**
 * A map image of a sheet: its URL, the map region it covers and its size in pixels. The image is
 * fetched the first time it is needed.
 */
public class URL_GIS_Image extends GisImage {

	private URL url;
	private int width;
	private int height;
	private boolean fetched = false;

	public URL_GIS_Image(String aUrl, MapBox aMBox, int aWidth, int aHeight)
			throws MalformedURLException {
		super("raster", aUrl, null, aMBox);
		url = new URL(aUrl);
		width = aWidth;
		height = aHeight;
	}

	public URL getURL() {
		return url;
	}

	/** Width of the image in pixels. */
	public int getWidth() {
		return width;
	}

	/** Height of the image in pixels. */
	public int getHeight() {
		return height;
	}

	/**
	 * Fetches the image on the first call; null if it could not be read.
	 */
	public synchronized BufferedImage getImage() {
		if (!fetched) {
			// The flag is set before reading, so a failed fetch is not retried on every draw.
			fetched = true;
			try {
				im = ImageIO.read(url);
				if (im == null) {
					Log.warning("Kartbildet kan ikke leses: " + url);
				}
			} catch (IOException e) {
				Log.warning("Kartbildet kan ikke hentes: " + url + " " + e);
			}
		}
		return im;
	}

	/**
	 * Draws the image once it is fetched; nothing is drawn if it cannot be had.
	 */
	public void drawImage(AffineTransform viewTransform, Graphics gp) {
		// The call to getImage triggers the fetch before the inherited draw uses the image.
		if (getImage() != null) {
			super.drawImage(viewTransform, gp);
		}
	}

	public String toString() {
		return url.toString();
	}
}
