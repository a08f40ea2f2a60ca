package no.welraria.webmap;

/**
 * A layer of a WMS server: its name, title and style, and whether it is asked for in map
 * requests.
 */
public class WmsLayerDescriptor {

	private String name;
	private String title;
	private String style;
	private boolean visible;
	private boolean queryable;

	/** A visible layer with the default style, titled by its name. */
	public WmsLayerDescriptor(String aName) {
		this(aName, aName, "", true, false);
	}

	public WmsLayerDescriptor(String aName, String aTitle, String aStyle, boolean aVisible,
			boolean aQueryable) {
		name = aName;
		title = aTitle;
		// A null style is kept as empty text so getMapURL can append it to STYLES, where an empty
		// entry asks for the server's default style.
		style = (aStyle == null) ? "" : aStyle;
		visible = aVisible;
		queryable = aQueryable;
	}

	public String getName() {
		return name;
	}

	public String getStyle() {
		return style;
	}

	public boolean isVisible() {
		return visible;
	}
}
