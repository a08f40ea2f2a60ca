package no.welraria.giscore;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.Iterator;

/**
 * Draws the objects of a layer and says which objects to draw at a scale. Gives out the object
 * attributes of the layer, coded by one AttributeCodeMapping.
 */
public abstract class PresentationMapper {

	/**
	 * Each mapper has its own mapping, so codes from two mappers need not agree.
	 */
	private AttributeCodeMapping codeMapping = new AttributeCodeMapping();

	/**
	 * The attribute for a dotted attribute name, the same object for the same name.
	 */
	public synchronized ObjectAttribute makeObjectAttribute(String anAttr) {
		// The method is synchronized so two threads asking for the same new name still get one
		// shared attribute.
		return codeMapping.makeObjectAttribute(anAttr);
	}

	/**
	 * A filter that lets through the leaves this presentation draws at the scale.
	 */
	public CommonFilter makeFilter(double anInvScale) {
		return new PresentationScaleFilter(this, anInvScale);
	}

	/** True if the leaf is to be drawn at the inverse scale. */
	public abstract boolean doDraw(GisLeafModel aLeaf, double anInvScale);

	/** Reads the presentation again from where it came from. */
	public abstract void reload();

	/**
	 * Draws the leaves of the iterator that are to be drawn at the scale of the view.
	 * 
	 * @param g2d where to draw, in device coordinates
	 * @param aDispWin the window drawn in
	 * @param aDispSet the view, giving projection, transform and scale
	 * @param aClip device region to draw within, or null for all
	 * @param aLeafIt the leaves; null draws nothing
	 */
	public void draw(Graphics2D g2d, DisplayWindowIF aDispWin, DisplaySetting aDispSet,
			Shape aClip, Iterator aLeafIt) {
		// Without a projection, map coordinates cannot be turned into device coordinates, so
		// nothing is drawn.
		if (aLeafIt == null || aDispSet.getProjection() == null) {
			return;
		}
		// Drawing works on a copy so the clip, hint, colours and strokes set here stay off the
		// caller's Graphics. The finally block disposes of it even if drawing throws.
		Graphics2D g = (Graphics2D) g2d.create();
		try {
			if (aClip != null) {
				g.clip(aClip);
			}
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The scale is read once so every leaf in the pass is judged at the same scale.
			double lScale = aDispSet.getInverseScale();
			while (aLeafIt.hasNext()) {
				Object lObj = aLeafIt.next();
				// Anything from the iterator that is not a GisLeaf is skipped.
				if (lObj instanceof GisLeaf && doDraw((GisLeaf) lObj, lScale)) {
					drawLeaf(g, aDispSet, (GisLeaf) lObj, lScale);
				}
			}
		} finally {
			g.dispose();
		}
	}

	/** Draws one leaf that is to be drawn. */
	protected abstract void drawLeaf(Graphics2D g, DisplaySetting aDispSet, GisLeaf aLeaf,
			double anInvScale);

	/** The outline of a line in device coordinates. */
	protected static Shape getDeviceShape(DisplaySetting aDispSet, GisLine aLine) {
		GisShape lShape = aLine.getGisShape(aDispSet.getProjection(), aDispSet.getDisplayWindow());
		return aDispSet.getViewTransform().createTransformedShape(lShape);
	}

	/** Where the leaf is placed, or its text for lines, in device coordinates. */
	protected static Point2D getDevicePoint(DisplaySetting aDispSet, GisLeaf aLeaf) {
		double[] lCoord = new double[2];
		aLeaf.getMapCoordText(lCoord, aDispSet.getProjection());
		// The point is transformed in place: the array is both source and target.
		aDispSet.getViewTransform().transform(lCoord, 0, lCoord, 0, 1);
		return new Point2D.Double(lCoord[0], lCoord[1]);
	}
}
