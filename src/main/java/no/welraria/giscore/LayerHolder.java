package no.welraria.giscore;

/**
 * A layer as one view holds it: whether it is on, whether it is the active one, and which of its
 * sub components are on.
 */
public class LayerHolder {

	private GisLayer layer;
	private boolean active;
	private boolean on;
	private String[] subCompOn;

	/**
	 * active and on are separate flags, and nothing here ties one to the other.
	 */
	public LayerHolder(GisLayer aLayer, boolean anActive, boolean anOn) {
		layer = aLayer;
		active = anActive;
		on = anOn;
		// Each view starts with the layer's default sub components switched on.
		subCompOn = aLayer.getSubComponentsDefaultOn();
	}

	public GisLayer getGisLayer() {
		return layer;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean anOn) {
		on = anOn;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean anActive) {
		active = anActive;
	}

	/** The sub components on in this view; at first the layer's defaults. */
	public String[] getSubCompOn() {
		return subCompOn;
	}
}
