package no.welraria.hrs.sar.tools.gps;

import java.io.File;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import no.welraria.geo.PositionOccurrence;
import no.welraria.tools.Log;
import no.welraria.tools.XmlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the routes (rte/rtept) and tracks (trk/trkseg/trkpt) of a GPX file into GPSTracks.
 * A point gets its time from &lt;time&gt; (ISO 8601, UTC when no zone is given) and its comment
 * from &lt;name&gt;, &lt;cmt&gt; or &lt;desc&gt;, the first one given.
 */
public class GpxImport {

	private List<GPSTrack> routes = new ArrayList<GPSTrack>();
	private List<GPSTrack> tracks = new ArrayList<GPSTrack>();

	/**
	 * Reads the file; the routes and tracks read before are dropped. A file that cannot be read
	 * is logged and leaves no routes and tracks.
	 */
	public void parseFile(File aFile) {
		// New lists rather than clear(), so lists handed out earlier by getRoutes or getTracks
		// keep the previous file's content.
		routes = new ArrayList<GPSTrack>();
		tracks = new ArrayList<GPSTrack>();
		try {
			Document doc = XmlTool.newFactory().newDocumentBuilder().parse(aFile);
			for (Element rte : children(doc.getDocumentElement(), "rte")) {
				GPSTrack route = new GPSTrack(true);
				// Default names count from 1 in file order, and named routes count too; the third
				// route, if unnamed, is "Rute 3".
				route.setName(nameOf(rte, "Rute " + (routes.size() + 1)));
				for (Element pt : children(rte, "rtept")) {
					route.addWaypoint(readPoint(pt));
				}
				routes.add(route);
			}
			for (Element trk : children(doc.getDocumentElement(), "trk")) {
				GPSTrack track = new GPSTrack(false);
				track.setName(nameOf(trk, "Spor " + (tracks.size() + 1)));
				for (Element seg : children(trk, "trkseg")) {
					// addSegment is called once per trkseg before its points, even when the
					// segment holds none.
					track.addSegment();
					for (Element pt : children(seg, "trkpt")) {
						track.addWaypoint(readPoint(pt));
					}
				}
				tracks.add(track);
			}
		} catch (Exception e) {
			// Any failure drops the whole file, not only the bad point or route. This includes a
			// missing or bad lat, lon or time.
			Log.printStackTrace("Kunne ikke lese GPX-fil " + aFile, e);
			routes = new ArrayList<GPSTrack>();
			tracks = new ArrayList<GPSTrack>();
		}
	}

	public List<GPSTrack> getRoutes() {
		return routes;
	}

	public List<GPSTrack> getTracks() {
		return tracks;
	}

	/**
	 * @return the first track of the file, else its first route, else null
	 */
	public GPSTrack getTrack() {
		if (!tracks.isEmpty()) return tracks.get(0);
		if (!routes.isEmpty()) return routes.get(0);
		return null;
	}

	private static PositionOccurrence readPoint(Element aPt) {
		// A missing lat or lon makes parseDouble throw NumberFormatException.
		double lat = Double.parseDouble(aPt.getAttribute("lat"));
		double lon = Double.parseDouble(aPt.getAttribute("lon"));
		Long time = null;
		String timeStr = text(aPt, "time");
		// A time in neither form throws DateTimeParseException. Fractional seconds are accepted
		// both with and without a zone.
		if (timeStr != null) {
			// a time without zone is taken as UTC, as GPX prescribes
			time = Long.valueOf(timeStr.matches(".*(Z|[+-]\\d\\d:\\d\\d)$")
					? OffsetDateTime.parse(timeStr).toInstant().toEpochMilli()
					: LocalDateTime.parse(timeStr).toInstant(ZoneOffset.UTC).toEpochMilli());
		}
		// name is preferred over cmt, and cmt over desc; a point with none of them gets an empty
		// comment, never null.
		String comment = text(aPt, "name");
		if (comment == null) comment = text(aPt, "cmt");
		if (comment == null) comment = text(aPt, "desc");
		return new PositionOccurrence(lat, lon, time, comment == null ? "" : comment);
	}

	private static String nameOf(Element aElem, String aDefault) {
		String name = text(aElem, "name");
		return name != null ? name : aDefault;
	}

	/**
	 * @return the trimmed text of the first child element of that name, null if none or empty
	 */
	private static String text(Element aElem, String aName) {
		List<Element> l = children(aElem, aName);
		if (l.isEmpty()) return null;
		// getTextContent includes the text of nested elements too.
		String s = l.get(0).getTextContent().trim();
		return s.length() > 0 ? s : null;
	}

	/**
	 * The child elements of that name, with or without a namespace prefix.
	 */
	private static List<Element> children(Element aElem, String aName) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = aElem.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String name = n.getNodeName();
				// Matches on the qualified name, so a prefixed element such as gpx:trkpt counts
				// whatever namespace the prefix is bound to. Only direct children are searched.
				if (name.equals(aName) || name.endsWith(":" + aName)) result.add((Element) n);
			}
		}
		return result;
	}
}
