package no.welraria.hrs.sar.tools.gps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import no.welraria.geo.PositionOccurrence;
import no.welraria.hrs.sar.model.FactTrack;
import no.welraria.tools.Props;

/**
 * Imports track into a Track.
 */
public class TrackImport {

	public static final String BABELMAPPREFIX = "babel.mapping.";
	public static final String BABELPATH = "babelPath";

	/**
	 * Traverse filesystem and import supported fileformats.
	 *
	 * @return importedTrack, or null if abort.
	 */
	public static FactTrack importTrack(String id, String label) {
		JFileChooser jfc = new JFileChooser(new File(System.getProperty("user.home")));
		jfc.setDialogTitle("Velg import fil");
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);

		// Both filters accept .plt and .gpx names, and folders so that the user can move between
		// them; both describe themselves as "*.plt".
		FileFilter plt = new FileFilter() {

			@Override
			public boolean accept(File file) {
				String filename = file.getName();
				return file.isDirectory() || filename.endsWith(".plt") || filename.endsWith(".gpx");
			}

			@Override
			public String getDescription() {
				return "*.plt";
			}

		};
		jfc.setFileFilter(plt);
		FileFilter gpx = new FileFilter() {

			@Override
			public boolean accept(File file) {
				String filename = file.getName();
				return file.isDirectory() || filename.endsWith(".plt") || filename.endsWith(".gpx");
			}

			@Override
			public String getDescription() {
				return "*.plt";
			}

		};

		jfc.addChoosableFileFilter(gpx);
		int result = jfc.showOpenDialog(null);
		if (result==JFileChooser.APPROVE_OPTION) {
			File parseFile = jfc.getSelectedFile();
			List<PositionOccurrence> myTrack = new ArrayList<PositionOccurrence>();
			FactTrack ft = null;
			// Both filters show both kinds, so the parser is chosen by the file name.
			if (parseFile.getName().toLowerCase().endsWith(".plt")){
				myTrack = PltImport.parsePlt(parseFile);

				// A file that cannot be read gives no track, as with gpx.
				if (myTrack == null) return null;
				ft = new FactTrack(id,label,myTrack, id);
			} else {
				ft = parseGpX(parseFile,id);
			}
			return ft;
		}
		return null;
	}

	private static FactTrack parseGpX(File parseFile,String id) {
		GpxImport gpxImport = new GpxImport();
		gpxImport.parseFile(parseFile);
		GPSTrack track = gpxImport. getTrack();
		if (track == null) return null;
		// FactTrack takes one list of positions, so the segments are joined.
		List<PositionOccurrence> positions = new ArrayList<PositionOccurrence>();
		for (List<PositionOccurrence> segment : track.getSegments()) positions.addAll(segment);
		return new FactTrack(id, track.getName(), positions,id);
	}

/**
 * Converts the file to GPX with gpsbabel, using the input format mapped
 * to the file extension in the properties.
 *
 * @param file
 * @return true if gpsbabel succeeded and the GPX output file exists afterwards
 */
	public static boolean convertToGPX(File file) {
		try {
			String babelpath = Props.getProperty(BABELPATH);//like "/usr/bin/gpsbabel"
			File babelFile = new File(babelpath);
			if (!babelFile.exists() || !babelFile.canExecute()) return false;
			//get extention
			String name = file.getName();
			// With no dot in the name, lastIndexOf gives -1 and the whole name becomes the
			// extension.
			String extent = name.substring(name.lastIndexOf(".")+1);
			String mapping = Props.getProperty(BABELMAPPREFIX+extent);
			if (mapping == null || mapping.length() <=0) return false;
			String outfile = file.getAbsolutePath();
			// Replaces only the extension, keeping the dot: "trip.plt" becomes "trip.GPX".
			outfile = outfile.substring(0, outfile.length() - extent.length()) + "GPX";
			String[] commands = {babelpath, "-i",mapping,"-f",file.getAbsolutePath(),"-o","GPX","-F",outfile};
			Process process = new ProcessBuilder(commands).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// wait for gpsbabel to finish writing the output file
			int exitValue = process.waitFor();
			File outF = new File(outfile);
			// gpsbabel has finished; a zero exit value means it wrote this file in this run.
			return exitValue == 0 && outF.exists();

		} catch(Exception e){
			System.out.print(e.getMessage());
			return false;
		}
	}

}
