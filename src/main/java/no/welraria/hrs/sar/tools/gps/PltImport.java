/*
 * Reads a PLT track file into a thinned list of positions. It skips the header, then walks each
 * point line, keeping the first point, each point where the bearing from the last kept point turns
 * by more than 3, and the last point read. It returns null when the file is absent or any read or
 * parse step throws.
 */
package no.welraria.hrs.sar.tools.gps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import no.welraria.geo.PositionOccurrence;
import no.welraria.giscore.GisUtil;
import no.welraria.tools.Log;

public class PltImport {
	public static List<PositionOccurrence> parsePlt(File parseFile){
		if (parseFile.exists() && parseFile.isFile()){
			List<PositionOccurrence> posList = new ArrayList<PositionOccurrence>();
			BufferedReader input = null;
			try {
				input = new BufferedReader(new FileReader(parseFile));
				String line = null; 
				// Read plt header 
					line = input.readLine();
					line = input.readLine();
					line = input.readLine();
					line = input.readLine();
					int skip = 1;
					line = input.readLine();
					
					String[] fields =  line.split(",");
					skip = Integer.parseInt(fields[4]);
				
					// Reads past one more header line, so the loop starts at the first point line.
					line = input.readLine();
					Double latVal = null;
					Double longVal = null;
					Double oldLat = null;
					Double oldLong = null;
					Calendar timeAtPos = Calendar.getInstance();
					Long prevTime = null;
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.ENGLISH);
					Integer prevDir = null;
					while ((line = input.readLine()) != null) {
						fields = line.split(",");
	
						// Fields 0 and 1 are latitude and longitude, and fields 5 and 6 are joined
						// into the date and time that the pattern parses.
						latVal = Double.parseDouble(fields[0]);
						longVal = Double.parseDouble(fields[1]);
						// date
						timeAtPos.setTime(sdf.parse(fields[5]+" "+fields[6]));
	
						if(oldLat == null) {
							PositionOccurrence position = new PositionOccurrence(latVal.doubleValue(), longVal.doubleValue(), timeAtPos.getTimeInMillis(), "");
							posList.add(position);	
							oldLat = latVal;
							oldLong = longVal;
							prevTime = timeAtPos.getTimeInMillis();
						} else 	if (prevDir == null){
						    double[] distBearing = GisUtil.calcDistBearing(oldLong, oldLat, longVal, latVal, 1);
							// Element 1 of the result is used as the bearing, truncated to an int.
							prevDir = (int) distBearing[1];
							oldLat = latVal;
							oldLong = longVal;
							prevTime = timeAtPos.getTimeInMillis();
						} else {
							//calc bearing between
						    double[] distBearing = GisUtil.calcDistBearing(oldLong, oldLat, longVal, latVal, 1);
							int newDir = (int) distBearing[1];
							// The anchor stays fixed until a turn, so small drifts add up against
							// it. For example, prevDir 90 and newDir 95 gives a diff of 5, so the
							// anchor is kept and the current point becomes the new anchor.
							int diff = Math.abs(prevDir -newDir);
							// keep a point only where the direction changes
							if (diff > 3){
								PositionOccurrence position = new PositionOccurrence(oldLat.doubleValue(), oldLong.doubleValue(), prevTime.longValue(), "");
								posList.add(position);
								oldLat = latVal;
								oldLong = longVal;
								prevDir = newDir;
								prevTime = timeAtPos.getTimeInMillis();
							}
						}
					}
					// the last point ends the track
					PositionOccurrence position = new PositionOccurrence(latVal.doubleValue(), longVal.doubleValue(), timeAtPos.getTimeInMillis(), "");
					// With no point lines, latVal is still null, so the line above throws and the
					// method returns null.
					posList.add(position);

					return posList;
	
			} catch (Exception e) {
				// Any failure is logged and falls through to return null.
				Log.printStackTrace(e);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (Exception e) {
						Log.printStackTrace(e);
					}
				}
			}
		}
		
		return null;
	}


}
