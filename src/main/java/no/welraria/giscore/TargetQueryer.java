package no.welraria.giscore;

import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.Projection;

/**
 * Gives the position of a tracked target; handed in by the map client so that a
 * <code>DisplaySetting</code> can follow it.
 */
public interface TargetQueryer {

	/**
	 * Fills aPos with { longitude, latitude } of the target, or NaN when the position is unknown.
	 */
	public void getPosition(String aTarget, Projection aProj, MapBox aView, int aWidth,
			int aHeight, double[] aPos);
}
