/*
 * Holds a raster image placed on the map by a MapBox in flat coordinates. Hit distance,
 * containment, extent and intersection checks all work on that box, never on pixels. Drawing maps
 * the box through the view transform to find the screen corner and size, and draws the image
 * unscaled only when it already fits that size. Static helpers return gray and brightened copies
 * of any image, and the object reports that it cannot be edited or transformed.
 */
package no.welraria.giscore;

import java.awt.Graphics;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.RescaleOp;

import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;

public class GisImage extends GisLeaf {

    /**
     * Shared by all instances; converting to the gray color space drops the color information.
     */
    private static ColorConvertOp grayOp = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
    /**
     * Multiplies each sample by 1.8 with no offset; RescaleOp clips the results to the sample
     * range, so bright areas saturate.
     */
    private static RescaleOp brighterOp = new RescaleOp(1.8f, 0.f, null);

    protected MapBox mBox;  // Object bounds
    protected double[] xy;
    protected BufferedImage im;

    public GisImage(String anObjAttrStr, String aName, BufferedImage anIm, double x, double y, double w, double h) {
        super(anObjAttrStr, aName, 2);
        mBox = new MapBox(x, y, w, h);
        xy = new double[2];
        im = anIm;
    }

    public GisImage(ObjectAttribute anObjAttr, String aName, BufferedImage anIm, double x, double y, double w, double h) {
        super(anObjAttr, aName, 2);
        mBox = new MapBox(x, y, w, h);
        xy = new double[2];
        im = anIm;
    }

    public GisImage(String anObjAttrStr, String aName, BufferedImage anIm, MapBox aMbox) {
        super(anObjAttrStr, aName, 2);
        mBox = aMbox;
        xy = new double[2];
        im = anIm;
    }

    public GisImage(ObjectAttribute anObjAttr, String aName, BufferedImage anIm, MapBox aMbox) {
        super(anObjAttr, aName, 2);
        mBox = aMbox;
        xy = new double[2];
        im = anIm;
    }

    @Override
    public void dispose() {
        super.dispose();
        mBox = null;
        im = null;
    }

    /**
     * Returns the squared distance from the point to the centre of the box. Leaving out the square
     * root keeps the order of distances, which is what comparing them needs. Example: centre (0,
     * 0) and point (3, 4) give 25.
     */
    public double getSqMapDist(double px, double py, MapBox bBox, Projection aProj, Object aWinId, Point2D aScreenCoord) {

        double cx = mBox.getX() + mBox.getWidth() / 2.0;
        double cy = mBox.getY() + mBox.getHeight() / 2.0;
        double dlx = px - cx;
        double dly = py - cy;

        return dlx * dlx + dly * dly;
    }

    @Override
    public void getMapCoordText(double[] coord, Projection aProj) {
        coord[0] = mBox.getCenterX();
        coord[1] = mBox.getCenterY();
    }

    /**
     * Check if the image bounds are inside a bounds
     * 
     * @param bBox
     *            bounds to check against
     * 
     * @return true if the image bounds are inside bBox
     */
    public boolean allInside(MapBox bBox, Projection aProj, Object aWinId) {
        // Only the stored box is checked, against bBox in the same flat coordinates.
        return bBox.contains(mBox);
    }

    public BufferedImage getImage() {
        return im;
    }

    /**
     * Convert to gray image
     * 
     * @return the gray image
     */
    public static BufferedImage convertToGray(BufferedImage inBuf) {
        // A null destination makes the op allocate a new image, so the input image is left
        // unchanged.
        return grayOp.filter(inBuf, null);
    }

    /**
     * Get a brighter image
     * 
     * @return new brighter image
     */
    public static BufferedImage makeBrighter(BufferedImage inBuf) {
        // Also returns a new image and leaves the input unchanged.
        return brighterOp.filter(inBuf, null);
    }

    public void addToMap(MapBox aBox, Projection aProj, Object aWinId) {
        aBox.add(mBox);
    }

    public MapBox getMapBox() {
        return mBox;
    }

    /**
     * Draw image to graphic
     * 
     * @param viewTransform
     *            flat to screen transform
     * @param gp
     *            Graphics context
     */
    public void drawImage(AffineTransform viewTransform, Graphics gp) {
        double[] size = new double[2];
        size[0] = mBox.getWidth();
        size[1] = mBox.getHeight();
        // deltaTransform scales the size without translation. In screen space the height comes
        // out negative when the y axis is flipped, so the sizes are made positive.
        viewTransform.deltaTransform(size, 0, size, 0, 1);
        size[0] = Math.abs(size[0]);
        size[1] = Math.abs(size[1]);

        double[] xy = new double[2];
        xy[0] = mBox.getX();
        // The screen corner is the top left of the box, taken as y plus height because the y axis
        // is flipped on screen.
        xy[1] = mBox.getY() + mBox.getHeight();
        viewTransform.transform(xy, 0, xy, 0, 1);

        // Example: a box that maps to 256.4 by 255.6 pixels rounds to 256 by 256, so a 256 by 256
        // image is drawn unscaled. Any other image size is stretched to the truncated width and
        // height.
        if ((Math.round(size[0]) == im.getWidth(null)) && (Math.round(size[1]) == im.getHeight(null))) {
            gp.drawImage(im, (int) xy[0], (int) xy[1], null);
        } else {
            gp.drawImage(im, (int) xy[0], (int) xy[1], (int) size[0], (int) size[1], null);
        }
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public boolean canTransform() {
        return false;
    }

    public boolean intersectsWith(MapBox aMBox) {
        return aMBox.intersects(mBox);
    }

    public void addTo(MapBox aMBox) {
        aMBox.add(mBox);
    }
}
