package no.welraria.giscore;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Stroke;

/**
 * One style rule of an <code>AdvancedPresentation</code>: how objects with a given attribute
 * are drawn between two scales. The attribute applies to itself and to the attributes below it,
 * so "area" covers "area.vann"; the empty attribute covers all. The presentation method is one
 * of NONE, DEFAULT, DRAWSHAPE, DRAWSHAPEWITHSTRING, DRAWFILLEDSHAPE, DRAWFILLEDSHAPEWITHSTRING,
 * DRAWSTRING, DRAWIMAGE, DRAWIMAGEWITHSTRING, DRAWPOINT, DRAWPOINTWITHSTRING. A select setter is
 * used for selected objects.
 */
public class PresentationSetter {

	private String attribute;
	private String presentationMethod = "DEFAULT";
	private Color drawColor;
	private Color fillColor;
	private Integer fontSize;
	private boolean fontBold;
	private boolean fontItalic;
	private Double minScale;
	private Double maxScale;
	private Float lineWidth;
	private float[] dash;
	private Float dashPhase;
	private Integer pointDiameter;
	private boolean select;
	private Image image;

	public PresentationSetter(String anAttribute) {
		// A null attribute becomes the empty attribute, which covers every attribute.
		attribute = (anAttribute == null) ? "" : anAttribute;
	}

	/**
	 * A copy of aSetter for another attribute.
	 */
	public PresentationSetter(PresentationSetter aSetter, String anAttribute) {
		this(anAttribute);
		presentationMethod = aSetter.presentationMethod;
		drawColor = aSetter.drawColor;
		fillColor = aSetter.fillColor;
		fontSize = aSetter.fontSize;
		fontBold = aSetter.fontBold;
		fontItalic = aSetter.fontItalic;
		minScale = aSetter.minScale;
		maxScale = aSetter.maxScale;
		lineWidth = aSetter.lineWidth;
		// The dash array and the image are shared with aSetter, not copied.
		dash = aSetter.dash;
		dashPhase = aSetter.dashPhase;
		pointDiameter = aSetter.pointDiameter;
		select = aSetter.select;
		image = aSetter.image;
	}

	public String getAttribute() {
		return attribute;
	}

	/** Number of levels in the attribute: "" is 0, "area.vann" is 2. */
	int getLevel() {
		// The empty attribute is tested first because splitting an empty string gives one part,
		// not none.
		return attribute.length() == 0 ? 0 : attribute.split("\\.").length;
	}

	/**
	 * True if this setter covers the attribute string: the same, or one of its upper levels.
	 */
	public boolean appliesTo(String anAttribute) {
		// The "." is appended so "area" covers "area.vann" but not "areal".
		return attribute.length() == 0 || attribute.equals(anAttribute)
				|| (anAttribute != null && anAttribute.startsWith(attribute + "."));
	}

	/** True if the inverse scale is within minScale and maxScale (those set). */
	public boolean isValidAt(double anInvScale) {
		// Both ends are inclusive and an unset end leaves that side open. With min 1000 and max
		// 50000, the values 1000 and 50000 pass but 50001 does not.
		return (minScale == null || anInvScale >= minScale.doubleValue())
				&& (maxScale == null || anInvScale <= maxScale.doubleValue());
	}

	public String getPresentationMethod() {
		return presentationMethod;
	}

	public void setPresentationMethod(String aMethod) {
		// Null falls back to DEFAULT, so the method is never null.
		presentationMethod = (aMethod == null) ? "DEFAULT" : aMethod;
	}

	public Color getDrawColor() {
		return drawColor;
	}

	public void setDrawColor(Color aColor) {
		drawColor = aColor;
	}

	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color aColor) {
		fillColor = aColor;
	}

	public Integer getFontSize() {
		return fontSize;
	}

	public void setFontSize(Integer aSize) {
		fontSize = aSize;
	}

	public boolean isFontBold() {
		return fontBold;
	}

	public void setFontBold(boolean aBold) {
		fontBold = aBold;
	}

	public boolean isFontItalic() {
		return fontItalic;
	}

	public void setFontItalic(boolean anItalic) {
		fontItalic = anItalic;
	}

	/** The font for text; 12 points when no size is set. */
	public Font getFont() {
		// Bold and italic combine: both set gives Font.BOLD | Font.ITALIC.
		int lStyle = (fontBold ? Font.BOLD : 0) | (fontItalic ? Font.ITALIC : 0);
		return new Font("SansSerif", lStyle, fontSize == null ? 12 : fontSize.intValue());
	}

	public Double getMinScale() {
		return minScale;
	}

	public void setMinScale(Double aScale) {
		minScale = aScale;
	}

	public Double getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(Double aScale) {
		maxScale = aScale;
	}

	public Float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(Float aWidth) {
		lineWidth = aWidth;
	}

	public Float getDashPhase() {
		return dashPhase;
	}

	/**
	 * Dashed lines: lengths drawn and skipped, and the offset to start at. A null pattern gives
	 * whole lines.
	 */
	public void setDash(float[] aDash, Float aPhase) {
		dash = aDash;
		// The phase is dropped together with the pattern, since it has no use without one.
		dashPhase = (aDash == null) ? null : aPhase;
	}

	/** The stroke for lines; one pixel wide when no width is set. */
	public Stroke getStroke() {
		float lWidth = (lineWidth == null) ? 1.0f : lineWidth.floatValue();
		if (dash == null) {
			// Whole lines get round caps; dashed lines get butt caps so each dash ends where the
			// pattern puts it.
			return new BasicStroke(lWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		}
		// 10 is the miter limit, which JOIN_ROUND leaves unused.
		return new BasicStroke(lWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10.0f,
				dash, dashPhase == null ? 0.0f : dashPhase.floatValue());
	}

	public Integer getPointDiameter() {
		return pointDiameter;
	}

	public void setPointDiameter(Integer aDiameter) {
		pointDiameter = aDiameter;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean aSelect) {
		select = aSelect;
	}

	/** The symbol drawn by DRAWIMAGE for points, or null. */
	public Image getImage() {
		return image;
	}

	public void setImage(Image anImage) {
		image = anImage;
	}
}
