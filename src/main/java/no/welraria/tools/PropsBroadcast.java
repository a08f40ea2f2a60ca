package no.welraria.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
* Internal distributor.
* Distributes the property file to all hosts specified in its distribution list.
* For each host, a copy of the file with the same name is written to the
* directory given for that host, where all occurrences of
* '#<host>:' are stripped.
*/
public class PropsBroadcast {
    
    /*+++++++++++++++++++++++++++++++++++++++*/
    /*+++++++++++++++ PROPERTIES ++++++++++++*/
    /*+++++++++++++++++++++++++++++++++++++++*/
    /** Name of the property holding the distribution list */
	private static final String DISTRIBUTION_LIST = "property.distributionlist";
	/** Delimter for separating items in the distribution list */
    private static final String DELIM = ";";

    /** The base file name for the file to be distributed */
    private String propsFile;
    /** Contains the distribution list, with items of the form host:path */
    private String distributionString;
    
    /** Buffer containing the contents of the property file */
    private StringBuffer fileBuffer = new StringBuffer();

    /*+++++++++++++++++++++++++++++++++++++++*/
    /*++++++ CONSTRUCTORS & INITIALIZERS +++++*/
    /*+++++++++++++++++++++++++++++++++++++++*/
    public PropsBroadcast(String aFilename) {
         File lFile = new File(aFilename);
         propsFile = lFile.getName();
         // Distribution happens only when a non-blank distribution list was found while reading.
         if (readFile(lFile)) distributeFile();
    }

    /*+++++++++++++++++++++++++++++++++++++++*/
    /*+++++++++++++++++ METHODS ++++++++++++++*/
    /*+++++++++++++++++++++++++++++++++++++++*/
    /**
    * Reads the property file and stores it in a StringBuffer for further distibution.
    * Picks up the distribution list.
    */
    private boolean readFile(File aFile) {
        
        boolean lOk = false;
        
        System.out.println("PropsBroadcast: reading property file "+aFile.getAbsolutePath()+".");
        try {
            BufferedReader lReader = new BufferedReader(new FileReader(aFile));
            String lLine;
            while ((lLine =lReader.readLine())!=null) { 
                // Every line is kept as read, including the distribution list line itself, and is
                // copied to every host.
                fileBuffer.append(lLine+"\n");
                if (lLine.trim().startsWith(DISTRIBUTION_LIST)) {
                    // A later distribution list line replaces an earlier one.
                    lOk = initializeDistributionList(lLine.trim());
                }
            }
            
        } catch (FileNotFoundException e) {
            System.err.println("PropsBroadcast error: file "+aFile.getAbsolutePath()+" not found.");
            lOk=false;
        } catch (IOException e) {
            System.err.println("PropsBroadcast error: "+e.getLocalizedMessage());
            lOk=false;
        } 
        return lOk;
    } 
    
    /**
    * Initializes the distributionlist
    */
    private boolean initializeDistributionList(String aLine) {
        int lEqualsIndex;
        if ((lEqualsIndex = aLine.indexOf("="))!=-1) {
            // Everything after the first '=' is the list, so paths may themselves contain '='.
            distributionString = aLine.substring(lEqualsIndex+1);
            if (distributionString != null) {
                distributionString = distributionString.trim();
                if (distributionString.length()==0) {
                    distributionString = null;
                } else {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
    * Produces a valid Props file for the given host,
    * where all occurrences of '#<host>:' are removed.
    */
    private String makePropsFileForHost(String aHost) {
        StringBuffer lHostFileBuffer = new StringBuffer (fileBuffer.toString());
        
        String lDelim = "#"+aHost+":" ;
        int lDelimLength = lDelim.length();
        int lDelimIndex ; 
        
        // Find first occurrance
        while ((lDelimIndex=lHostFileBuffer.toString().indexOf(lDelim))!=-1) {
            // The buffer is searched again from the start after each deletion. This also removes
            // markers formed by joining the text on each side of a removed marker.
            lHostFileBuffer.delete(lDelimIndex,lDelimIndex+lDelimLength);
        }
        
        return lHostFileBuffer.toString();
    }
        
    /**
    * The actual distribution of the file. Stores the file for each host
    * specified in the property <code>DISTRIBUTION_LIST</code>.
    */
    private boolean distributeFile() {

        // distributionString is non-null here only because the constructor calls this method after
        // readFile reports a non-blank list.
        if (distributionString.length() <= 0) {
            System.err.println("PropsBroadcast warning: distribution list is empty.");
            return false;
        }  
        StringTokenizer lTokenizer = new StringTokenizer( distributionString, DELIM);
        
        while (lTokenizer.hasMoreTokens()) {
            String lCurrentDistribution = lTokenizer.nextToken();
            // The host and path are split at the first ':'. With "srv1:C:/conf", the host is
            // "srv1" and the path is "C:/conf".
            int lSeparator = lCurrentDistribution.indexOf(":");
            if (lSeparator==-1) {
                System.err.println("PropsBroadcast warning: illegal distriution item "+lCurrentDistribution+".");
                
                continue;
            }
            
            String lCurrentHost= lCurrentDistribution.substring(0,lSeparator).trim();
            String lCurrentOutPath = lCurrentDistribution.substring(lSeparator+1).trim();
            
            // Create the file
            File lCurrentOutFile = new File(lCurrentOutPath,propsFile);
            System.out.println("PropsBroadcast: distributing to "+lCurrentOutFile.getAbsolutePath()+".");
            try {
                PrintWriter lWriter = new PrintWriter(new BufferedWriter(new FileWriter(lCurrentOutFile)));
                lWriter.print(makePropsFileForHost(lCurrentHost));
                lWriter.close();
                
            } catch (IOException e) {
                // A failed write is reported and the loop moves on to the remaining hosts.
                System.err.println("PropsBroadcast warning when writing "+lCurrentOutFile+": "+e.getLocalizedMessage());
            
            }
        }
        return true;
    }
    

    /**
    * Main. See syntax.
    */
    public static void main(String args[]) {
        if (args.length == 0) {
            System.err.println("Syntax: java no.welraria.tools.PropsBroadcast [property file]");

        } else {
            new PropsBroadcast(args[0]);
        }
        // The program exits with status 0 even for a missing argument or failed distribution.
        System.exit(0);
    }
}
