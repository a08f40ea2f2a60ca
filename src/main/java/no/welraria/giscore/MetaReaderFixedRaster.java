package no.welraria.giscore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

import no.welraria.geo.ConvenienceAutoProjFactory;
import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;
import no.welraria.tools.Log;

/**
 * Reads the description of a tiled raster sheet and makes the sheet. The description is a
 * property file with the values of the MapSheetFixedRaster constructor:
 * <pre>
 * id=oslo50            srs=EPSG:32632       dpi=254
 * baseurl=tiles/       (relative to the description, or a full URL)
 * prefix=l100          ext=.png             (tile names, see IndexFileName)
 * mineast=590000       minnorth=6640000     (lower left corner of tile 0,0 in metres)
 * sizeeast=5000        sizenorth=5000       (ground size of one tile in metres)
 * width=500            height=500           (pixel size of one tile)
 * noeast=4             nonorth=4            (number of tiles)
 * attributes=land,topo                      (optional)
 * missing=0,3 1,3                           (optional: east,north of tiles that are not there)
 * </pre>
 */
public class MetaReaderFixedRaster {

	/**
	 * Reads the description at the URL; null, with a warning, if it cannot be read or is
	 * incomplete.
	 */
	public MapSheetFixedRaster createMapSheetFixedRaster(String aMetaURL) {
		try {
			URL lUrl = new URL(aMetaURL);
			Properties lProps = new Properties();
			// The stream is closed in finally, so it is also closed when load fails.
			InputStream lIn = lUrl.openStream();
			try {
				lProps.load(lIn);
			} finally {
				lIn.close();
			}
			String lId = get(lProps, "id");
			Projection lProj = ConvenienceAutoProjFactory.getInstance().getProjectionFromSRS(
					get(lProps, "srs"));
			// An unknown srs is thrown as an IOException, so it ends in the same warning and null
			// as a failed read.
			if (lProj == null) {
				throw new IOException("unknown srs " + get(lProps, "srs"));
			}
			// A bad number throws NumberFormatException, which the catch below also turns into
			// null.
			int lDpi = Integer.parseInt(get(lProps, "dpi"));
			double lMinEast = Double.parseDouble(get(lProps, "mineast"));
			double lMinNorth = Double.parseDouble(get(lProps, "minnorth"));
			double lSizeEast = Double.parseDouble(get(lProps, "sizeeast"));
			double lSizeNorth = Double.parseDouble(get(lProps, "sizenorth"));
			int lWidth = Integer.parseInt(get(lProps, "width"));
			int lHeight = Integer.parseInt(get(lProps, "height"));
			int lNoEast = Integer.parseInt(get(lProps, "noeast"));
			int lNoNorth = Integer.parseInt(get(lProps, "nonorth"));
			// A relative base is taken from where the description lies.
			String lBaseURL = new URL(lUrl, get(lProps, "baseurl")).toExternalForm();
			// The names use the same corner and tile size as the box below, so each name matches
			// its tile.
			IndexFileName lIndFile = new IndexFileName(get(lProps, "prefix"), lMinEast,
					lMinNorth, lSizeEast, lSizeNorth, get(lProps, "ext"));
			// The box covers every tile. For example, 4 tiles of 5000 m reach 20000 m east of
			// 590000.
			MapBox lMBox = new MapBox(lMinEast, lMinNorth, lSizeEast * lNoEast,
					lSizeNorth * lNoNorth);
			String lAttr = lProps.getProperty("attributes");
			// This splits on commas and the spaces around them, so "land , topo" gives land and
			// topo.
			String[] lMapAttr = (lAttr == null) ? null : lAttr.trim().split("\\s*,\\s*");
			boolean[][] lAvail = readAvailable(lProps.getProperty("missing"), lNoEast, lNoNorth);
			return new MapSheetFixedRaster(lId, lProj, lMBox, lDpi, lMapAttr, lBaseURL,
					lIndFile, lAvail, lSizeEast, lSizeNorth, lWidth, lHeight, lNoEast, lNoNorth);
		} catch (IOException | RuntimeException e) {
			// A missing key, a bad number, a bad URL or a bad missing list all end here with null.
			Log.warning("Kan ikke lese kartbladbeskrivelse " + aMetaURL + ": " + e);
			return null;
		}
	}

	private static String get(Properties aProps, String aKey) throws IOException {
		String lVal = aProps.getProperty(aKey);
		if (lVal == null) {
			// Thrown as an IOException, so a missing key takes the same path as a failed read.
			throw new IOException("missing " + aKey);
		}
		return lVal.trim();
	}

	/**
	 * Null (all tiles there) when nothing is missing, else the grid [east][north] with the
	 * missing tiles false.
	 */
	private static boolean[][] readAvailable(String aMissing, int aNoEast, int aNoNorth) {
		// A blank value gives null, which means every tile is there.
		if (aMissing == null || aMissing.trim().length() == 0) {
			return null;
		}
		boolean[][] lAvail = new boolean[aNoEast][aNoNorth];
		for (int i = 0; i < aNoEast; i++) {
			for (int j = 0; j < aNoNorth; j++) {
				lAvail[i][j] = true;
			}
		}
		// Tokens are separated by whitespace, and each one has the form "east,north".
		StringTokenizer lTok = new StringTokenizer(aMissing);
		while (lTok.hasMoreTokens()) {
			String[] lPair = lTok.nextToken().split(",");
			// For example, "0,3" marks lAvail[0][3] as missing. An index outside the grid or a
			// token with no comma throws, and the caller then returns null.
			lAvail[Integer.parseInt(lPair[0])][Integer.parseInt(lPair[1])] = false;
		}
		return lAvail;
	}
}
