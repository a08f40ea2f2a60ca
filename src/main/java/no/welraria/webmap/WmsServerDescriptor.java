package no.welraria.webmap;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A WMS server and what to ask it for: address, version, layers, image format and spatial
 * reference system. Read from a <code>wmsserver</code> element of the WMS configuration file:
 * <pre>
 * &lt;wmsserver name="Verdenskart" url="http://localhost:8000/wms/world.png" version="1.1.1"
 *            srs="EPSG:4326" format="PNG" transparent="false"&gt;
 *   &lt;layer name="Countries" title="Land" style="" visible="true" queryable="false"/&gt;
 * &lt;/wmsserver&gt;
 * </pre>
 * Attributes title, exceptions, bgcolor and queryable may be left out.
 */
public class WmsServerDescriptor {

	private String name;
	private String baseUrl;
	private String title;
	private String version;
	private List layers;
	private String exceptions;
	private boolean transparent;
	private boolean queryable;
	private String bgColor;
	private String format;
	private String srs;

	/**
	 * Takes the layer list as given; its elements must be WmsLayerDescriptor, as getMapURL casts
	 * each one.
	 */
	public WmsServerDescriptor(String aName, String aBaseUrl, String aTitle, String aVersion,
			List aLayers, String anExceptions, boolean aTransparent, boolean aQueryable,
			String aBgColor, String aFormat, String aSrs) {
		name = aName;
		baseUrl = aBaseUrl;
		title = aTitle;
		version = aVersion;
		layers = aLayers;
		exceptions = anExceptions;
		transparent = aTransparent;
		queryable = aQueryable;
		bgColor = aBgColor;
		format = aFormat;
		srs = aSrs;
	}

	/**
	 * Reads a <code>wmsserver</code> element; name, url, version, srs and format must be given.
	 */
	public WmsServerDescriptor(Element anElement) {
		// Required attributes are read first, so a missing or empty one throws
		// IllegalArgumentException before any layer is read.
		name = required(anElement, "name");
		baseUrl = required(anElement, "url");
		version = required(anElement, "version");
		srs = required(anElement, "srs");
		format = required(anElement, "format");
		// Title is kept as given: DOM getAttribute returns empty text, not null, when the
		// attribute is absent.
		title = anElement.getAttribute("title");
		// Absent exceptions and bgcolor become null so getMapURL leaves those parameters out of
		// the request.
		exceptions = optional(anElement, "exceptions");
		bgColor = optional(anElement, "bgcolor");
		// Only "true", in any case, sets the flag; absent or any other text gives false.
		transparent = "true".equalsIgnoreCase(anElement.getAttribute("transparent"));
		queryable = "true".equalsIgnoreCase(anElement.getAttribute("queryable"));
		layers = new ArrayList();
		// getElementsByTagName finds layer elements at any depth below, in document order, and
		// that order becomes the LAYERS order.
		NodeList lLayers = anElement.getElementsByTagName("layer");
		for (int i = 0; i < lLayers.getLength(); i++) {
			Element lLay = (Element) lLayers.item(i);
			// Visible unless the attribute says "false", so an absent attribute gives a visible
			// layer.
			String lVisible = lLay.getAttribute("visible");
			layers.add(new WmsLayerDescriptor(required(lLay, "name"), lLay.getAttribute("title"),
					lLay.getAttribute("style"), !"false".equalsIgnoreCase(lVisible),
					"true".equalsIgnoreCase(lLay.getAttribute("queryable"))));
		}
	}

	private static String required(Element anElement, String anAttr) {
		String lVal = anElement.getAttribute(anAttr);
		// getAttribute gives empty text for a missing attribute, so empty and missing are treated
		// alike.
		if (lVal.length() == 0) {
			throw new IllegalArgumentException("wmsserver mangler " + anAttr);
		}
		return lVal;
	}

	private static String optional(Element anElement, String anAttr) {
		String lVal = anElement.getAttribute(anAttr);
		return lVal.length() == 0 ? null : lVal;
	}

	public String getName() {
		return name;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getVersion() {
		return version;
	}

	/** The layers, as WmsLayerDescriptor. */
	public List getLayers() {
		return layers;
	}

	/** The EXCEPTIONS format to ask for, or null for the server's own. */
	public String getExceptions() {
		return exceptions;
	}

	public boolean isTransparent() {
		return transparent;
	}

	/** The BGCOLOR to ask for, e.g. 0xFFFFFF, or null. */
	public String getBgColor() {
		return bgColor;
	}

	/** The image format, e.g. PNG or image/png. */
	public String getFormat() {
		return format;
	}

	public String getSrs() {
		return srs;
	}
}
