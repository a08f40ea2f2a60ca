/*
 * Builds a version string from a fixed version number and date plus two settings read through
 * Props. The settings fall back to "HRS" and "Classic" when blank or missing. The main method
 * converts the latitude and longitude fields of a '|'-separated file to signed decimal form.
 */
package no.welraria.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;

/** 
  * Utility class for providing the SARA receiver with version data
  */
public class Version
{
	private static final String versionNumber = "4.7.0.12";
	private static final String versionDate = "03.09.2007";
	
	/**
	 * Props.getProperty with a default returns the default when the key is absent or blank, so
	 * with neither setting defined the bracket part reads "[HRS/Classic]".
	 */
	public final static String getVersionString(){
		return "SARA plattform versjon "+versionNumber+
			     " ("+versionDate+")"+
		          " ["+getFeatureSet()+"/"+Props.getProperty("sara.gui", "Classic")+"]";                                              
	}

	public final static String getVersionNumber(){
		return versionNumber;
	}

	public final static String getVersionDate(){
		return versionDate;
	}

	public final static String getFeatureSet() {
		return Props.getProperty("sara.featureset", "HRS");
	}


	/**
	 * Converts the latitude and longitude fields of a '|'-separated file
	 * to signed decimal form and writes the result to geoNet_&lt;name&gt;
	 * in the same directory.
	 */
	public static void main(String[] args){
	
		File aFile = new File(args[0]);
		String outName = "geoNet_"+aFile.getName();
		File outFile = new File(aFile.getParent(), outName);
		
		BufferedReader reader = null;
		BufferedWriter writer = null;
		
		String aLine = null;
		
		try {
			reader = new BufferedReader(new FileReader(aFile));
			writer = new BufferedWriter(new FileWriter(outFile));
			
			boolean endOfFile = false;
			StringWriter lStr = null;

			
			// The first line is copied unchanged as the header, and only the lines after it are
			// converted.
			aLine=reader.readLine();
			writer.write(aLine + "\n");
			//copy the first line unchanged
			
			while(!endOfFile) {
				aLine = reader.readLine();
				
				if(aLine == null) {
					endOfFile = true;
					continue;
				}
				
				String[] fields = aLine.split("\\|");
				// Field 7 loses its last character, the hemisphere letter, and gets a point after
				// two digits, so "5930N" becomes "59.30" and "5930S" becomes "-59.30".
				StringBuffer latStr = new StringBuffer(fields[7].substring(0, fields[7].length() -1));

				latStr.insert(2, ".");
				if(fields[7].endsWith("S"))
				{
					latStr.insert(0, "-");
					
				}
				fields[7] = latStr.toString();
				
				StringBuffer longStr = new StringBuffer(fields[8].substring(0, fields[8].length() -1));
				// Longitude takes three integer digits, so "01045W" becomes "010.45" and then
				// "-010.45".
				longStr.insert(3, ".");
				if(fields[8].endsWith("W"))
				{
					longStr.insert(0, "-");
					
				}
				fields[8] = longStr.toString();
				
				StringBuffer out = new StringBuffer();
				// Every field, the last one included, is followed by '|', so the fixed "AY|1|L"
				// tail becomes three extra fields.
				for(int i = 0; i< fields.length; i++)
				{
					String field1 = fields[i];
					out.append(field1);
					out.append("|");
					
				}
				out.append("AY|1|L\n");

				writer.write(out.toString());
				
				
			}

			
				
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		finally
		{
			try {
				reader.close();
				writer.flush();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	
}
