package no.welraria.giscore;

/**
 * Names the image files of a tiled sheet from the tile indexes, the way XconFileNames renames
 * them: prefix, then "_e" and "_n" with the tile's lower left corner in centimetres, then the
 * extension, e.g. "l100_e59000000_n664000000.png".
 */
public class IndexFileName {

	private String prefix;
	private double minEast;
	private double minNorth;
	private double sizeEast;
	private double sizeNorth;
	private String ext;

	/**
	 * @param aPrefix the start of every name, e.g. "l100"
	 * @param aMinEast east of the lower left corner of tile 0,0 in metres
	 * @param aMinNorth north of that corner
	 * @param aSizeEast width of one tile in metres
	 * @param aSizeNorth height of one tile in metres
	 * @param anExt the extension with its dot, e.g. ".png"
	 */
	public IndexFileName(String aPrefix, double aMinEast, double aMinNorth, double aSizeEast,
			double aSizeNorth, String anExt) {
		prefix = aPrefix;
		minEast = aMinEast;
		minNorth = aMinNorth;
		sizeEast = aSizeEast;
		sizeNorth = aSizeNorth;
		ext = anExt;
	}

	/**
	 * The file name of the tile with east index aXInd and north index aYInd.
	 */
	public String makeFileName(int aXInd, int aYInd) {
		// Centimetres are rounded to whole numbers, so float error does not appear in the name.
		// For example, 590000 + 1*5000 m gives e59500000, and negative indexes give tiles left of
		// or below tile 0.
		long lEast = Math.round((minEast + aXInd * sizeEast) * 100.0);
		long lNorth = Math.round((minNorth + aYInd * sizeNorth) * 100.0);
		return prefix + "_e" + lEast + "_n" + lNorth + ext;
	}
}
