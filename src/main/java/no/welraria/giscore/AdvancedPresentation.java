package no.welraria.giscore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.UrlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Draws objects by the style rules (PresentationSetter) of a presentation file. The rules of an
 * object are those of its attribute and the attributes above it; the most specific one valid at
 * the scale is used, a select rule for selected objects. An object whose attribute has no rules
 * at all is drawn as SimplePresentation draws it; one that has rules, but none for this scale,
 * is not drawn. The file is looked for as a URL, in the folder or URL of the property
 * <code>map.presentation.home</code>, and last under <code>presentation/</code> on the class
 * path:
 * <pre>
 * &lt;presentation&gt;
 *   &lt;setter attribute="area.vann" method="DRAWFILLEDSHAPE" drawcolor="#0000FF"
 *           fillcolor="#8080FF80" linewidth="1" minscale="0" maxscale="500000"/&gt;
 * &lt;/presentation&gt;
 * </pre>
 * Other setter attributes: fontsize, bold, italic, dash ("6,12"), dashphase, pointdiameter,
 * select, image (a symbol file beside the presentation file). Colours are #RRGGBB or #RRGGBBAA.
 */
public class AdvancedPresentation extends SimplePresentation {

	private String fileName;
	private List<PresentationSetter> setters = new ArrayList<PresentationSetter>();
	/** The setters of each attribute string, the most specific last. */
	private Map<String, List<PresentationSetter>> attrSetters =
			new HashMap<String, List<PresentationSetter>>();

	public AdvancedPresentation(String aFileName) {
		fileName = aFileName;
		reload();
	}

	/**
	 * Reads the presentation file again. If it cannot be read, there are no rules and all is
	 * drawn the simple way.
	 */
	public synchronized void reload() {
		// Setters and the cache are emptied first. A file that fails partway keeps the setters
		// read before the failure.
		setters = new ArrayList<PresentationSetter>();
		attrSetters.clear();
		URL lUrl = findFile(fileName);
		if (lUrl == null) {
			Log.warning("Fant ikke presentasjonsfil " + fileName);
			return;
		}
		try {
			Document lDoc = UrlTool.getXmlDocFromURL(lUrl, false);
			NodeList lList = lDoc.getElementsByTagName("setter");
			for (int i = 0; i < lList.getLength(); i++) {
				setters.add(readSetter((Element) lList.item(i), lUrl));
			}
		} catch (Exception e) {
			Log.warning("Kan ikke lese presentasjonsfil " + lUrl + ": " + e);
		}
	}

	private static URL findFile(String aName) {
		try {
			// The index must be above 1, so a drive path such as "C:/maps/p.xml" (index 1) is not
			// taken as a URL.
			if (aName.indexOf(":/") > 1) {
				return new URL(aName);
			}
			String lHome = Props.getProperty("map.presentation.home");
			if (lHome != null) {
				if (lHome.indexOf("://") > 0) {
					return new URL(new URL(lHome.endsWith("/") ? lHome : lHome + "/"), aName);
				}
				// A local file is used only if it exists; otherwise the lookup falls through to
				// the class path.
				File lFile = new File(lHome, aName);
				if (lFile.exists()) {
					return lFile.toURI().toURL();
				}
			}
		} catch (Exception e) {
			// A bad name or home URL also falls through to the class-path lookup.
			Log.warning("Ugyldig presentasjonsfil " + aName + ": " + e);
		}
		// If the resource is not found this returns null, which reload reports.
		return AdvancedPresentation.class.getClassLoader().getResource("presentation/" + aName);
	}

	private static PresentationSetter readSetter(Element anElem, URL aBase) throws Exception {
		// DOM getAttribute returns "" for a missing attribute, which is why each value is tested
		// by length rather than for null.
		PresentationSetter lSet = new PresentationSetter(anElem.getAttribute("attribute"));
		String lVal = anElem.getAttribute("method");
		if (lVal.length() > 0) {
			// Upper-cased here because drawLeaf compares method names in upper case.
			lSet.setPresentationMethod(lVal.toUpperCase());
		}
		lSet.setDrawColor(parseColor(anElem.getAttribute("drawcolor")));
		lSet.setFillColor(parseColor(anElem.getAttribute("fillcolor")));
		lVal = anElem.getAttribute("fontsize");
		if (lVal.length() > 0) {
			lSet.setFontSize(Integer.valueOf(lVal));
		}
		lSet.setFontBold("true".equalsIgnoreCase(anElem.getAttribute("bold")));
		lSet.setFontItalic("true".equalsIgnoreCase(anElem.getAttribute("italic")));
		lVal = anElem.getAttribute("minscale");
		if (lVal.length() > 0) {
			lSet.setMinScale(Double.valueOf(lVal));
		}
		lVal = anElem.getAttribute("maxscale");
		if (lVal.length() > 0) {
			lSet.setMaxScale(Double.valueOf(lVal));
		}
		lVal = anElem.getAttribute("linewidth");
		if (lVal.length() > 0) {
			lSet.setLineWidth(Float.valueOf(lVal));
		}
		lVal = anElem.getAttribute("dash");
		if (lVal.length() > 0) {
			String[] lParts = lVal.split(",");
			float[] lDash = new float[lParts.length];
			for (int i = 0; i < lParts.length; i++) {
				lDash[i] = Float.parseFloat(lParts[i].trim());
			}
			String lPhase = anElem.getAttribute("dashphase");
			// dashphase is read only together with dash; its default is 0.
			lSet.setDash(lDash, Float.valueOf(lPhase.length() > 0 ? lPhase : "0"));
		}
		lVal = anElem.getAttribute("pointdiameter");
		if (lVal.length() > 0) {
			lSet.setPointDiameter(Integer.valueOf(lVal));
		}
		lSet.setSelect("true".equalsIgnoreCase(anElem.getAttribute("select")));
		lVal = anElem.getAttribute("image");
		if (lVal.length() > 0) {
			// The image path is resolved against the presentation file's URL.
			lSet.setImage(ImageIO.read(new URL(aBase, lVal)));
		}
		return lSet;
	}

	/** #RRGGBB or #RRGGBBAA; null for an empty value. */
	private static Color parseColor(String aVal) {
		if (aVal.length() == 0) {
			return null;
		}
		String lHex = aVal.startsWith("#") ? aVal.substring(1) : aVal;
		// This is parsed as a long because eight hex digits overflow int. With eight digits the
		// low byte is alpha: "#8080FF80" gives r 128, g 128, b 255, a 128.
		long lRgb = Long.parseLong(lHex, 16);
		if (lHex.length() == 8) {
			return new Color((int) (lRgb >> 24) & 0xFF, (int) (lRgb >> 16) & 0xFF,
					(int) (lRgb >> 8) & 0xFF, (int) lRgb & 0xFF);
		}
		// Color(int) ignores the top byte, so six digits give an opaque colour.
		return new Color((int) lRgb);
	}

	/**
	 * All setters of the attribute string at any scale, from the most general to the most
	 * specific, in file order within a level.
	 */
	private synchronized List<PresentationSetter> getSetters(String anAttr) {
		// The list is built once per attribute string and reused. reload and
		// addCopyOfPresentationSetter clear it.
		List<PresentationSetter> lList = attrSetters.get(anAttr);
		if (lList == null) {
			lList = new ArrayList<PresentationSetter>();
			for (PresentationSetter lSet : setters) {
				if (lSet.appliesTo(anAttr)) {
					lList.add(lSet);
				}
			}
			// A stable sort, so file order is kept within a level.
			Collections.sort(lList, new Comparator<PresentationSetter>() {
				public int compare(PresentationSetter a, PresentationSetter b) {
					return a.getLevel() - b.getLevel();
				}
			});
			attrSetters.put(anAttr, lList);
		}
		return lList;
	}

	/**
	 * The setters for the attribute that are valid at the scale, the most specific last.
	 */
	public PresentationSetter[] getPresSettersForAttr(ObjectAttribute anAttr, double aScale) {
		List<PresentationSetter> lValid = new ArrayList<PresentationSetter>();
		// The scale filter runs on every call; only the per-attribute list is cached.
		for (PresentationSetter lSet : getSetters(attrString(anAttr))) {
			if (lSet.isValidAt(aScale)) {
				lValid.add(lSet);
			}
		}
		return lValid.toArray(new PresentationSetter[lValid.size()]);
	}

	/**
	 * Adds a copy of the setter for the attribute string, so it can be changed for that
	 * attribute alone, and returns the copy.
	 */
	public synchronized PresentationSetter addCopyOfPresentationSetter(PresentationSetter aSetter,
			String anAttr) {
		PresentationSetter lCopy = new PresentationSetter(aSetter, anAttr);
		setters.add(lCopy);
		// The cache is cleared so the copy appears in later lookups.
		attrSetters.clear();
		return lCopy;
	}

	private static String attrString(ObjectAttribute anAttr) {
		// A null attribute is looked up as "".
		return (anAttr == null) ? "" : anAttr.getAttributeString();
	}

	/**
	 * The setter to draw the leaf with at the scale: the most specific valid one, a select
	 * setter first for a selected leaf. Null if none is valid.
	 */
	private PresentationSetter findSetter(GisLeafModel aLeaf, double anInvScale) {
		PresentationSetter[] lSets = getPresSettersForAttr(aLeaf.getObjectAttribute(), anInvScale);
		PresentationSetter lFound = null;
		// The first pass looks from the most specific setter for one whose select flag matches the
		// leaf. An unselected leaf never gets a select setter.
		for (int i = lSets.length - 1; i >= 0 && lFound == null; i--) {
			if (lSets[i].isSelect() == aLeaf.isSelected()) {
				lFound = lSets[i];
			}
		}
		// The second pass only helps a selected leaf with no valid select setter: it falls back to
		// the most specific plain one.
		for (int i = lSets.length - 1; i >= 0 && lFound == null; i--) {
			if (!lSets[i].isSelect()) {
				lFound = lSets[i];
			}
		}
		return lFound;
	}

	private boolean hasSetters(GisLeafModel aLeaf) {
		return !getSetters(attrString(aLeaf.getObjectAttribute())).isEmpty();
	}

	public boolean doDraw(GisLeafModel aLeaf, double anInvScale) {
		// An attribute with no setters at any scale is drawn. One with setters, but none valid at
		// this scale, is not.
		if (!hasSetters(aLeaf)) {
			return true;
		}
		PresentationSetter lSet = findSetter(aLeaf, anInvScale);
		return lSet != null && !"NONE".equals(lSet.getPresentationMethod());
	}

	protected void drawLeaf(Graphics2D g, DisplaySetting aDispSet, GisLeaf aLeaf,
			double anInvScale) {
		PresentationSetter lSet = findSetter(aLeaf, anInvScale);
		// A null setter here gives the default drawing; whether to draw at all is decided by
		// doDraw.
		if (lSet == null || "DEFAULT".equals(lSet.getPresentationMethod())) {
			drawDefault(g, aDispSet, aLeaf);
			return;
		}
		String lMethod = lSet.getPresentationMethod();
		Color lDraw = (lSet.getDrawColor() != null) ? lSet.getDrawColor() : Color.black;
		// The point diameter defaults to 7 pixels.
		int lDiam = (lSet.getPointDiameter() != null) ? lSet.getPointDiameter().intValue() : 7;
		// Branch order matters: a GisImage draws itself, a GisLine takes the SHAPE methods, and
		// other leaves get an image or point symbol.
		if (lMethod.startsWith("DRAWIMAGE") && aLeaf instanceof GisImage) {
			((GisImage) aLeaf).drawImage(aDispSet.getViewTransform(), g);
		} else if (lMethod.indexOf("SHAPE") >= 0 && aLeaf instanceof GisLine) {
			Shape lShape = getDeviceShape(aDispSet, (GisLine) aLeaf);
			// Fill happens only for DRAWFILLEDSHAPE with a fill colour; the outline is always
			// drawn over it.
			if (lMethod.startsWith("DRAWFILLEDSHAPE") && lSet.getFillColor() != null) {
				g.setColor(lSet.getFillColor());
				g.fill(lShape);
			}
			g.setStroke(lSet.getStroke());
			g.setColor(lDraw);
			g.draw(lShape);
		} else if (lMethod.startsWith("DRAWIMAGE") && lSet.getImage() != null) {
			Point2D lPt = getDevicePoint(aDispSet, aLeaf);
			int lW = lSet.getImage().getWidth(null);
			int lH = lSet.getImage().getHeight(null);
			g.drawImage(lSet.getImage(), (int) (lPt.getX() - lW / 2), (int) (lPt.getY() - lH / 2),
					null);
			// The image width becomes the diameter, so a label clears the symbol.
			lDiam = lW;
		} else if (!lMethod.equals("DRAWSTRING")) {
			Color lFill = (lSet.getFillColor() != null) ? lSet.getFillColor() : lDraw;
			drawPoint(g, getDevicePoint(aDispSet, aLeaf), lDiam, lFill, lSet.getDrawColor());
		}
		// Methods ending in STRING also draw the display string, offset by the symbol diameter.
		if (lMethod.endsWith("STRING")) {
			drawText(g, getDevicePoint(aDispSet, aLeaf),
					lMethod.equals("DRAWSTRING") ? 0 : lDiam, aLeaf.getDisplayString(),
					lSet.getFont(), lDraw);
		}
	}
}
