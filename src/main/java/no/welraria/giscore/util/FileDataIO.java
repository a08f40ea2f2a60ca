/*
 * Reads a GPS file into a node tree for the map and picks the parser by file extension. A .plt
 * file becomes one node, and a .gpx file becomes a parent node with one child per route and per
 * track. Each track's segments go to makeNodes, which puts all their points into a single line and
 * adds comment labels and time labels as point objects beside it. Node names are the file name
 * without its extension.
 */
package no.welraria.giscore.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.welraria.geo.PositionOccurrence;
import no.welraria.giscore.CommonModel;
import no.welraria.giscore.GeneralLine;
import no.welraria.giscore.GisLineStatic;
import no.welraria.giscore.GisNode;
import no.welraria.giscore.GisPointStatic;
import no.welraria.giscore.ObjectAttribute;
import no.welraria.giscore.PresentationMapper;
import no.welraria.hrs.sar.tools.gps.GPSTrack;
import no.welraria.hrs.sar.tools.gps.GpxImport;
import no.welraria.hrs.sar.tools.gps.PltImport;

public class FileDataIO {

	/**
	 * Returns null for any other extension; the match is case-sensitive, so a name ending in .GPX
	 * is not read.
	 */
	public static CommonModel readLeafs(File file, PresentationMapper presMap) {
		if (file.getName().endsWith(".plt")) {
			return parsePlt(file, presMap);
		} else if (file.getName().endsWith(".gpx")) {
			return parseGpX(file, presMap);
		}
		return null;
	}

	private static CommonModel parseGpX(File file, PresentationMapper presMap) {
		// Cuts at the last dot, so "walk.2.gpx" gives the name "walk.2".
		String name = file.getName().substring(0, file.getName().lastIndexOf("."));
		GisNode gn = new GisNode(name, 1);
		GpxImport gi = new GpxImport();
		gi.parseFile(file);
		List<GPSTrack> routes = gi.getRoutes();
		// Routes and tracks are handled the same way, each becoming its own child node with its
		// line and labels.
		for (GPSTrack gpsTrack : routes) {
			GisNode lGn = new GisNode(gpsTrack.getName(), true, true, 1);
			makeNodes(presMap, gpsTrack.getSegments(), lGn, gpsTrack.getName());
			gn.addObject(lGn);
		}
		List<GPSTrack> track = gi.getTracks();
		for (GPSTrack gpsTrack : track) {
			GisNode lGn = new GisNode(gpsTrack.getName(), true, true, 1);
			makeNodes(presMap, gpsTrack.getSegments(), lGn, gpsTrack.getName());
			gn.addObject(lGn);
		}
		return gn;
	}

	private static CommonModel parsePlt(File file, PresentationMapper aPresMap) {
		List<PositionOccurrence> myTrack = PltImport.parsePlt(file);
		String name = file.getName().substring(0, file.getName().lastIndexOf("."));
		GisNode gn = new GisNode(name, true, true, 1);
		ArrayList<List<PositionOccurrence>> listplt = new ArrayList<List<PositionOccurrence>>();
		// A file that parsePlt cannot read adds no segment, so the line is empty.
		if (myTrack != null) listplt.add(myTrack);
		makeNodes(aPresMap, listplt, gn,name);
		return gn;
	}

	private static void makeNodes(PresentationMapper aPresMap, List<List<PositionOccurrence>> myTrack, GisNode gn, String name) {  
		// These three attributes are made once per call and shared by every object this call
		// creates.
		ObjectAttribute objAttr = aPresMap.makeObjectAttribute("track");
		ObjectAttribute timeAttr = aPresMap.makeObjectAttribute("time");
		ObjectAttribute commentAttr = aPresMap.makeObjectAttribute("comment");
		// MIN_VALUE marks that no label is made yet, so the first timed point always gets one.
		long lastTime = Long.MIN_VALUE;
		GeneralLine genLine;
		// All segments go into this one line, which becomes a single GisLineStatic at the end.
		genLine = new GeneralLine.Double();
		int count = 0;
		Iterator<List<PositionOccurrence>> listiterator= myTrack.iterator();
		while (listiterator.hasNext()) {
			List<PositionOccurrence> currSeg = listiterator.next();
			for (int i = 0; i < currSeg.size(); i++) {
				PositionOccurrence positionOccurrence = currSeg.get(i);
				// Each segment's first point starts a new sub-path, so consecutive segments are
				// not joined to each other.
				if (i == 0) {
					genLine.moveTo(positionOccurrence.getLongitude(), positionOccurrence.getLatitude());
				} else {
					genLine.lineTo(positionOccurrence.getLongitude(), positionOccurrence.getLatitude());
				}
				if (positionOccurrence.hasComment()) {
					if (positionOccurrence.getComment().length() > 0) {
						GisPointStatic gisCommentPoint = new GisPointStatic(positionOccurrence.getLongitude().doubleValue(), positionOccurrence.getLatitude().doubleValue(), 0.0,
								1, commentAttr, positionOccurrence.getComment());
						gn.addObject(gisCommentPoint);
					}
				}
				if (positionOccurrence.hasTime()) {
					if (positionOccurrence.getFormattedTime().length() > 0) {
						// Times are compared in milliseconds, and lastTime carries over between
						// segments. With a label at 10:00:00, a point at 10:05:00 gets none
						// because the gap must exceed 300000. A point at 10:05:01 gets a label and
						// becomes the new reference.
						Long currTime = positionOccurrence.getTime();
						// At most one time label per five minutes
						if (lastTime == Long.MIN_VALUE || currTime - lastTime > 5*60*1000) {
							GisPointStatic gisPoint = new GisPointStatic(positionOccurrence.getLongitude().doubleValue(), positionOccurrence.getLatitude().doubleValue(), 0.0,
									1, timeAttr, positionOccurrence.getFormattedTime());
							lastTime = currTime;
							gn.addObject(gisPoint);
						}
					}
				}
				count++;
			}
		}
		// The line is added even when no points were read, in which case it is empty.
		GisLineStatic gisLine = new GisLineStatic(objAttr, name, 1, genLine);
		gn.addObject(gisLine);
	}
}
