package no.welraria.hrs.sar.tools.gps;

import java.util.ArrayList;
import java.util.List;

import no.welraria.geo.PositionOccurrence;

/**
 * A GPSTrack is a collection of points intended to describe
 * a movement of some subject.
 * To support all possible track and route structures
 * this class is a bit liberal on what it accepts.
 *
 */
public class GPSTrack {
	
	private String name;

	/**
	 * When isRoute is false no segment exists yet, so addSegment must be called before
	 * addWaypoint.
	 */
	public GPSTrack(boolean isRoute) {
		if(isRoute) {
			// a route is kept in a single segment
			segments.add(new ArrayList<PositionOccurrence>());
		}
	}
	
	private List<List<PositionOccurrence>> segments = new ArrayList<List<PositionOccurrence>>();
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void addSegment() {
		segments.add(new ArrayList<PositionOccurrence>());
	}
	
	// adds the waypoint to the last segment
	public void addWaypoint(PositionOccurrence waypoint) {
		// Throws IndexOutOfBoundsException if no segment has been added yet.
		List<PositionOccurrence> positions = segments.get(segments.size()-1);
		positions.add(waypoint);
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the live list, so changes made by callers alter this track.
	 */
	public List<List<PositionOccurrence>> getSegments() {
		return segments;
	}
	
	
	
}
