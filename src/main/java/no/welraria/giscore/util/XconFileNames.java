/*
 * Renames grid tile files in one directory from index names such as 3-2.tif to names built from
 * computed east and north values. getFilenames keeps only names where the extension follows
 * exactly two hyphen-separated integers, and renameFiles converts each kept name with convert and
 * renames the file within the same directory.
 */
package no.welraria.giscore.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.StringTokenizer;

public class XconFileNames {
	/**
	 * Grid origin and cell size: index 0 maps to these minimum values and each index step adds
	 * 15000.
	 */
	int minEast = -78000;
	int minNorth = 6447000;
	int dEast = 15000;
	int dNorth = 15000;
	
	String ext;
	File directory;
	String dirName;
	
	public XconFileNames (String aDir, String anExt){
		ext = anExt;
		dirName=aDir;
		directory = new File(aDir);
	    if(!directory.isDirectory()){
	    	throw new RuntimeException(aDir+" not a directory");
	    }
	}
	
	public static void main(String[] args) {
		XconFileNames xconFileNames1=new XconFileNames(args[0], args[1]);
		try{
			xconFileNames1.renameFiles();
		}catch(IOException ie){
			System.err.println(ie.toString());
		}
	}
	
	public void renameFiles()throws IOException {
		File [] files =  getFilenames();
		for(int i=0;i<files.length;i++){
			String fileName =  files[i].getName();
			String newFileName = convert(fileName);
			String newPath = dirName+File.separator+newFileName;
			File newFile = new File(newPath);
			files[i].renameTo(newFile);
		}
		
	}
	private String convert(String aName){
	    String newName = null;
	    // Only the text before the first occurrence of the extension is parsed; the filter has
	    // already ensured it holds two integers.
	    int lExtIndex = aName.indexOf(ext);
	    String aStrippedName = aName.substring(0,lExtIndex);
	    StringTokenizer lTokenizer = new StringTokenizer(aStrippedName, "-");
	    int i=0;
	    int east = 0;
	    int north = 0;
	
	
	    while (lTokenizer.hasMoreTokens()) {
	        String lToken = lTokenizer.nextToken();
	        int ind = Integer.parseInt(lToken);
	        // The first token is the north index and the second the east index. For 3-2.tif: north
	        // 6447000+3*15000=6492000, east -78000+2*15000=-48000, giving
	        // l100_e-4800000_n649200000.tif.
	        if (i == 1){
	        	east = minEast+ind*dEast;
	        }else if(i == 0){
	        	north = minNorth+ind*dNorth;
	        }else{
	            System.err.println(aName+" was wrong");
	        	return null;
	        }
			i++;
	    }
	    newName = "l100_e"+east*100+"_n"+north*100+ext;
	         
	    return newName;
	}
	
	private File[] getFilenames() {
		File[] files = directory.listFiles(new FilenameFilter() {
	
			// Rejects, with a warning, names without the extension, with other than two
			// hyphen-separated tokens before it, or with a token that is not an int.
			public boolean accept(File aDir, String aName){
				int lExtIndex = aName.indexOf(ext);
				if (lExtIndex != -1) {
					String aStrippedName = aName.substring(0,lExtIndex);
					StringTokenizer lTokenizer = new StringTokenizer(aStrippedName, "-");
					if (lTokenizer.countTokens() != 2){
						System.out.println("\tWarning: skipping file "+aDir.getAbsolutePath()+File.separator+aName);
						return false;
					}else {
						while (lTokenizer.hasMoreTokens()) {
							String lToken=lTokenizer.nextToken();
							try{
								Integer.parseInt(lToken);
							}catch (NumberFormatException ex){
								System.out.println("\tWarning: skipping file "+aDir.getAbsolutePath()+File.separator+aName);
								return false;
							}
						}//while (lTokenizer.hasMoreTokens())
						return true;
					}
				}else{
					System.out.println("\tWarning: skipping file "+aDir.getAbsolutePath()+File.separator+aName);
					return false;
				}//End if (lExtIndex != -1) 
			}
		});
		return files;
	}

}
