package no.welraria.giscore;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * Draws every object in fixed colours: images as they are, lines in blue (closed ones lightly
 * filled), points as red dots with their name; selected objects in orange.
 */
public class SimplePresentation extends PresentationMapper {

	private static final Color LINE_COLOR = new Color(0, 0, 160);
	/**
	 * This is the line blue with alpha 40 of 255, so a filled area stays see-through over what
	 * lies below.
	 */
	private static final Color AREA_COLOR = new Color(0, 0, 160, 40);
	private static final Color POINT_COLOR = Color.red;
	private static final Color SELECT_COLOR = Color.orange;
	private static final int POINT_DIAMETER = 7;
	private static final Font TEXT_FONT = new Font("SansSerif", Font.PLAIN, 11);

	/** Every leaf is drawn at every scale. */
	public boolean doDraw(GisLeafModel aLeaf, double anInvScale) {
		return true;
	}

	/** Nothing is read, so nothing is read again. */
	public void reload() {
	}

	protected void drawLeaf(Graphics2D g, DisplaySetting aDispSet, GisLeaf aLeaf,
			double anInvScale) {
		drawDefault(g, aDispSet, aLeaf);
	}

	/**
	 * Draws the leaf in the fixed colours.
	 */
	protected void drawDefault(Graphics2D g, DisplaySetting aDispSet, GisLeaf aLeaf) {
		boolean lSel = aLeaf.isSelected();
		// Images are drawn the same whether selected or not.
		if (aLeaf instanceof GisImage) {
			((GisImage) aLeaf).drawImage(aDispSet.getViewTransform(), g);
		} else if (aLeaf instanceof GisLine) {
			Shape lShape = getDeviceShape(aDispSet, (GisLine) aLeaf);
			// The fill is drawn before the outline so the outline lies on top.
			if (((GisLine) aLeaf).isClosed()) {
				g.setColor(AREA_COLOR);
				g.fill(lShape);
			}
			g.setStroke(new BasicStroke(lSel ? 3.0f : 1.0f));
			g.setColor(lSel ? SELECT_COLOR : LINE_COLOR);
			g.draw(lShape);
		} else {
			Point2D lPt = getDevicePoint(aDispSet, aLeaf);
			drawPoint(g, lPt, POINT_DIAMETER, lSel ? SELECT_COLOR : POINT_COLOR, Color.black);
			drawText(g, lPt, POINT_DIAMETER, aLeaf.getDisplayString(), TEXT_FONT, Color.black);
		}
	}

	/** A dot of the diameter centred on the point, with an outline if aLine is not null. */
	protected static void drawPoint(Graphics2D g, Point2D aPt, int aDiameter, Color aFill,
			Color aLine) {
		// The box is shifted by half the diameter so the dot is centred; with diameter 7 it starts
		// 3.5 pixels left of and above the point.
		Ellipse2D lDot = new Ellipse2D.Double(aPt.getX() - aDiameter / 2.0,
				aPt.getY() - aDiameter / 2.0, aDiameter, aDiameter);
		g.setColor(aFill);
		g.fill(lDot);
		if (aLine != null) {
			g.setStroke(new BasicStroke(1.0f));
			g.setColor(aLine);
			g.draw(lDot);
		}
	}

	/** The text to the right of a point drawn with the diameter; nothing for null text. */
	protected static void drawText(Graphics2D g, Point2D aPt, int aDiameter, String aText,
			Font aFont, Color aColor) {
		if (aText == null || aText.length() == 0) {
			return;
		}
		g.setFont(aFont);
		g.setColor(aColor);
		int lAscent = g.getFontMetrics().getAscent();
		// The text starts 2 pixels past the dot's right edge, which is 5.5 pixels right of the
		// point for diameter 7. Half the ascent down puts the middle of the text near the point's
		// height.
		g.drawString(aText, (float) (aPt.getX() + aDiameter / 2.0 + 2),
				(float) (aPt.getY() + lAscent / 2.0));
	}
}
