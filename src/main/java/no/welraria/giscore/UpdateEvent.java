package no.welraria.giscore;

import java.util.EventObject;

/**
 * A change in a display, theme or display setting. The type is 0 added, 1 removed, 2 current
 * (or selection) changed, 4 view or layer changed; the source is what changed.
 */
public class UpdateEvent extends EventObject {

	private int type;

	public UpdateEvent(Object aSource, int aType) {
		super(aSource);
		// The type is stored as given; nothing checks that it is 0, 1, 2 or 4.
		type = aType;
	}

	public int getType() {
		return type;
	}
}
