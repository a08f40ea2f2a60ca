/*
 * Builds reports for an operation from templates. Text templates have their @-delimited keywords
 * and numeric fact ids replaced with operation data, and PDF forms are filled from a properties
 * mapping. The constructor finds the available templates once, either as files in a local template
 * directory or, if none are found there, from a newline-separated list fetched over HTTP; that
 * choice also decides whether later template reads use file paths or URLs. For HTML templates,
 * editReport writes an expanded copy into the operation's report directory, numbered or not, and
 * opens it in a browser, Word or an internal editor, while createReport returns the expansion as a
 * string. Both set the operation, detail-flag and report-number fields that substituteLine reads,
 * so these must be set before makeReport runs.
 */
package no.welraria.hrs.sar.model;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.BoolObj;
import no.welraria.tools.BrowserControl;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.UrlTool;
import no.welraria.view.JOptionPaneExt;

import org.tordetor.saraccess.model.SarFact;

public class ReportMaker
{

   /**
    * True when templates were found in the local template directory. initReports sets it to false
    * otherwise, after which the template list and templates are read from URLs and
    * OperationTool.getReportDir receives true.
    */
   boolean serverAvailable = true;
   
   /**
    * Subdirectory of the operation's report directory that holds unnumbered reports; it is also
    * added to the relative path handed to the editor listener.
    */
   private static final String UNNUMBERED_DIR = "Unummererte";
   
   /**
    * Template keywords; substituteLine compares each '@'-separated segment of a line with these
    * for exact equality.
    */
   private static final String TOKEN_DATETIME = "DATETIME";
   private static final String TOKEN_DATOTID = "DATOTID";
   private static final String TOKEN_NUMBER ="NUMBER";
   private static final String TOKEN_OPERATIONREPORT = "OPERATIONREPORT";
   private static final String TOKEN_OPERATIONREPORT2 = "OPERATIONREPORT2";
   private static final String TOKEN_OPERATIONNUMBER = "OPERATIONNUMBER";
   private static final String TOKEN_STATUSREPORT = "STATUSREPORT";
   /**
    * Suffix on a numeric fact id, as in "123+", asking for the fact rendered through the
    * operation's Facts collection with its details.
    */
   private static final String TOKEN_DETAILFACTS = "+";
   private static final String TOKEN_LOCATION = "LOCATION";
   private static final String TOKEN_MMSI = "MY_MMSI";
   private static final String  TOKEN_MESSAGELISTREPORT = "MESSAGELISTREPORT";
      
   /**
    * Context for substituteLine, set by editReport and createReport before a template is expanded;
    * reportNumber is -1 for unnumbered reports, so NUMBER then expands to nothing.
    */
   private Operation operation;
   /**
    * Set only while the editReport overload that takes a Fact is running; when set, any numeric
    * token with a part suffix is rendered from this fact.
    */
   private Fact fact;
   private int reportNumber;
   private boolean detailedReport;
   /**
    * Parallel arrays: reportLocations holds template file names and reportNames the display names
    * at the same index; both stay null if no templates were found.
    */
   private String[] reportNames;
   private String[] reportLocations;
   private boolean useInternalEditor;
   private boolean forceEditReports = false;
   /**
    * Joined directly with the operation item name, so the value must end with a path separator.
    */
   private String tempDocDir = Props.getProperty( "sara.tempdocdir", "c:/temp/");
   //
   // Init
   //
   public ReportMaker()
   {
	   this(false);
   }   
   /**
    * With forceEditReports true, reports that contain an operation, status or message list section
    * are opened for editing like other reports instead of only being displayed.
    */
   public ReportMaker(boolean forceEditReports)
   {
	   this.forceEditReports = forceEditReports;
	   initReports();
   }   
   
   /**
    * Local lookup first: the filter keeps only regular files ending in .htm, .html or .pdf, and
    * listFiles returns null when the directory does not exist, which sends control to the server
    * branch.
    */
   private void initReports()
   {
	   	String lDir = UrlTool.getPathString(Props.getProperty( "sara.www.dir"),  Props.getProperty( "sara.report.template.dir"), null);
	   	File lTemplateFileDir = new File(lDir);
	   	
	   	FileFilter lFileFilter = new FileFilter()
	   	{
 
			public boolean accept(File aFile) {
				String lFilename = aFile.getName();
				if (aFile.isFile() && (lFilename.endsWith(".htm") || lFilename.endsWith(".html") || lFilename.endsWith(".pdf")))
					return true;
				return false;
			}
	   	};

	   	File[] lReportFiles =  lTemplateFileDir.listFiles(lFileFilter);
	   	
	   	if (lReportFiles != null && lReportFiles.length > 0)
	   	{
		   int lNumReports = lReportFiles.length;		   
		   reportNames = new String[lNumReports];
		   reportLocations = new String[lNumReports]; 
		    	
		   for (int i = 0 ; i < lNumReports; i++)
		   {
		    	String lName = lReportFiles[i].getName();
	           	// The display name drops the extension and turns underscores into spaces, so
	           	// "Status_rapport.htm" becomes "Status rapport"; lastIndexOf on the original name
	           	// is valid because replace keeps the length.
	           	String lFormattedName = lName.replace('_',' ').substring(0,lName.lastIndexOf("."));
	           	
	            
	           	reportLocations[i] = lName;
	           	reportNames[i] = lFormattedName;
		    }
	   } else {
		   	// server, get reports from there
			serverAvailable = false;
		   	// The list file name defaults to reports.txt; each line of it is one template file
		   	// name and must contain a '.' for the display-name substring.
		   	String lUrl = UrlTool.getURLstring(Props.getProperty( "sara.www.server"), -1, Props.getProperty( "sara.www.home"), Props.getProperty( "sara.report.template.dir"),Props.getProperty( "sara.report.def.file","reports.txt"));

		   try {
			   	String repNames = UrlTool.getStringFromURL(new URL(lUrl));
		   		// An empty or missing list leaves both arrays null, so getNumReports returns 0 and
		   		// editReport rejects every index.
		   		if (repNames != null && repNames.length() > 0)
			    {
					 StringTokenizer st = new StringTokenizer(repNames,"\n");
					 int lNumReports = st.countTokens(); 
					 
					 reportNames = new String[lNumReports];		 		
					 reportLocations = new String[lNumReports];
					 
					 int i = 0;
					    while (st.hasMoreElements()) {
					    	String lName = (String)st.nextToken();
					    	String lFormattedName = lName.replace('_',' ').substring(0,lName.lastIndexOf("."));
				           	reportLocations[i] = lName;
				           	reportNames[i] = lFormattedName;
				           	i++;
					    }			 
			    }  else {
					 JOptionPaneExt.showMessageDialog(null, "Fant ingen rapportmaler, send inn feilrapport","Ingen rapporter funnet", false,false, JOptionPane.INFORMATION_MESSAGE);
				 }
		   } catch (Exception e)
		   {
			   Log.warning("Unable to read reportlist");
		   }
	   }
		   
	    // Any value other than "true", ignoring case, selects an external browser or editor.
	    useInternalEditor = Props.getProperty("sara.report.use-internal-editor","false").compareToIgnoreCase("true") == 0;
   }
   
   
   // Access methods
   
   public int getNumReports()
   {
    return reportNames != null ? reportNames.length : 0;  
   }
   
   public String[] getReportNames()
   {
    // Returns the field itself, so a caller changing an element changes the display name later
    // used for numbering.
    return reportNames;
   }
   
   public int getReportIndex(String aLocation)
   {
    int i = 0;
    // Gives -1 if no templates were loaded, because reportLocations is then null.
    while (reportLocations != null && i< reportLocations.length)
    {
     if (aLocation.equals(reportLocations[i]))
     {
      return i;
     }
     i++;
    }
    return -1;
   }
   
   // Create and edit
   
   public void editReport(int aReportIndex, Operation anOperation, Fact aFact, boolean aIsNumbered, boolean aIsDetailed)
   {
   	// The Fact is held in a field so substituteLine can use it, and cleared afterwards so later
   	// reports from this instance look facts up in the operation instead.
   	fact = aFact;
   	editReport(aReportIndex, anOperation, aIsNumbered, aIsDetailed);
   	fact = null;
   }
   
   public void editReport(int aReportIndex, Operation anOperation, boolean aIsNumbered, boolean aIsDetailed)
  {
   	// A null file name makes the main overload use the template at aReportIndex.
   	editReport(null, null, aReportIndex, anOperation, aIsNumbered, aIsDetailed);
  }
   
   public void editReport(String aReportFileName, String aReportFormattedName, int aReportIndex, Operation anOperation, boolean aIsNumbered, boolean aIsDetailed)
   {
	   editReport( aReportFileName,  aReportFormattedName,  aReportIndex,  anOperation, aIsNumbered,  aIsDetailed, false);
   }
   
   public void editReport(String aReportFileName, String aReportFormattedName, int aReportIndex, Operation anOperation, boolean aIsNumbered, boolean aIsDetailed, boolean editUsingWord)
  {
   	File lNewFile = null;
  	try
  	{
  		// Rejects the call before any field is touched, so a bad index or missing operation leaves
  		// the previous report context unchanged.
  		if (reportLocations == null || aReportIndex < 0 || aReportIndex >= reportLocations.length || anOperation == null)
    	{
    		Log.error("ReportMaker: illegal report index or no operation");
    		return;
    	}
    	
    	operation = anOperation;
    	detailedReport = aIsDetailed;

   		Calendar lCreateCal = Calendar.getInstance();
   		lCreateCal.setTime(new Date(anOperation.getStartTime()));

   		//  Get new report file or make new file
   		   		
   		String lReportFileName = aReportFileName;
   		// An explicit aReportFileName replaces the template file, but the display name used for
   		// numbering and the message still comes from reportNames at aReportIndex.
   		if (lReportFileName == null)
   			lReportFileName = reportLocations[aReportIndex];

   		String lReportDir = OperationTool.getReportDir(operation, !serverAvailable);

    	// PDF templates skip numbering, the message and editing: they are filled from the
    	// properties mapping and displayed.
    	if (lReportFileName.endsWith(".pdf"))
    	{
    		createPdfReport(lReportFileName, operation, lReportDir);
    		return;
    	}
    	
   		// Unnumbered reports go to the Unummererte subdirectory; mkdirs creates any missing
   		// parents, and if that fails the error is only logged.
   		File lNewDir = new File(lReportDir +(aIsNumbered ? "" : ("/"+UNNUMBERED_DIR+"/")) );
    	if (lNewDir.exists() || lNewDir.mkdirs())
    	{	
		    reportNumber = -1;
		    String reportFormattedName = reportNames[aReportIndex];
		    if (aIsNumbered)
		    {
		    	// The number is requested from the operation by display name; for example, number
		    	// 3 for "Status_rapport.htm" gives the file "Status_rapport-3.htm".
		    	reportNumber = operation.getNextReportNumber(reportFormattedName);

		    	lNewFile =  new File(lNewDir, lReportFileName.substring(0,lReportFileName.lastIndexOf(".")) + "-" + Integer.toString(reportNumber) + ".htm");
		    } else {
		      // createTempFile picks a unique name made of the base name, "-", generated digits
		      // and ".htm", and creates the empty file right away.
		      lNewFile = File.createTempFile(lReportFileName.substring(0,lReportFileName.lastIndexOf(".")) + "-", ".htm", lNewDir);
		    }
		    
      		// Relative path of the new report, with Unummererte/ inserted for unnumbered ones; it
      		// feeds the message URL and the ReportEditListener.
      		String relRepFilename = OperationTool.getRelativeReportDir(operation);
      		if (!aIsNumbered)
      			  relRepFilename += (UNNUMBERED_DIR+"/");
      		relRepFilename += lNewFile.getName();
		    
          	// create a message announcing the numbered report
      		if (aIsNumbered)
      		{
		          	Date lDate = Calendar.getInstance().getTime();
		          	String repName = relRepFilename;
		          	// The bracketed property names stay literally in the URL text, and backslashes
		          	// from Windows paths become forward slashes so the relative path forms a URL
		          	// path.
		          	String multUrl = "http://[sara.www.server]/[sara.www.home]/[sara.report.dir]/"+repName.replace('\\','/');
		          	// The message text reads "<display name> <number> laget", has type
		          	// TYPE_REPORT, and is tied to the operation's controller and item name.
		          	Message lMess = new Message(operation.getController().getBusName(), operation.getController().createInstanceId(), operation.getController().createInstanceId(), "\u00a4 INTERN", "\u00a4 RAPPORT",
		                                        lDate, lDate, lDate, reportFormattedName + " " + reportNumber + " laget", "", multUrl, operation.getItemName(), Message.TYPE_REPORT,""); 
		          	lMess.setController(operation.getController());
		          	lMess.setOperation(operation.getItemName());
      		}
		          	
	        // Make report
		          	String templatePath = null;
		          	// In local mode the template is read from the file system, otherwise from the
		          	// web server; makeReport reads it the same way, based on serverAvailable.
		          	if (serverAvailable)
		          		templatePath = UrlTool.getPathString(Props.getProperty( "sara.www.dir"),  Props.getProperty( "sara.report.template.dir"),lReportFileName);
		          	else
		          		templatePath = UrlTool.getURLstring( Props.getProperty( "sara.www.server"), -1,Props.getProperty( "sara.www.home"),Props.getProperty( "sara.report.template.dir"),lReportFileName);
		    // makeReport overwrites lNewFile; its result tells whether the template held an
		    // operation, status or message list keyword.
		    boolean isOpReport = makeReport(templatePath, lNewFile);
		    // edit report using correct method
		    StringBuffer report = new StringBuffer();
		    try	{
		    	// Reports with such a keyword are only displayed in a browser unless
		    	// forceEditReports was set; all others go to an editor below.
		    	if (isOpReport && !this.forceEditReports)
		        {
		    		// opens report in browser
		            BrowserControl.displayURL(lNewFile.toURL());
		        } else {
		        	if (editUsingWord)
		        	{
		        		// Word path: the generated HTML is copied to tempDocDir as <item>.htm, and
		        		// the WordLogg.doc master is copied beside it as <item>.doc, which is then
		        		// opened.
		        		FileUtils.copyFile(lNewFile, new File(tempDocDir+operation.getItemName()+".htm"), true, false);
		        		String destDocFile = tempDocDir+operation.getItemName()+".doc";
		        		String masterDocFile = Props.getProperty( "sara.www.dir")+"/WordLogg.doc";
		        		FileUtils.copyFile(masterDocFile, destDocFile);
		        		FileUtils.openFile(new File(destDocFile));
		        	} else 
		        	if (! useInternalEditor)
		        	{
		        		// In server mode the report file is only displayed, not edited.
		        		if (serverAvailable)
		        			BrowserControl.editURL(lNewFile.toURL());
		        		else
		        			BrowserControl.displayURL(lNewFile.toURL());
		        	} else
		        	{
		        	  // The internal editor works on the file in a buffer; the listener keeps the
		        	  // relative path, operation item name and controller, and receives the editor
		        	  // handle returned by editBuffer.
		        	  ReportEditListener list = new ReportEditListener(relRepFilename, operation.getItemName(), operation.getController());
		        	  list.setEkit(BrowserControl.editBuffer(lNewFile, list));
		        	}
		           
		          }
		        } catch (IOException ioe) { 
		          // The report could not be opened, tell the user
		          JOptionPaneExt.showMessageDialog(null, "Kunne ikke åpne rapporten \n" + lNewFile.toURL().toExternalForm() + "\n for editering", "Feil ved rapport editering", true, true ,  JOptionPane.ERROR_MESSAGE);
		       										   
		        }
    	} else {
    		 Log.error("ReportMaker: could no create report directory " + lNewDir.getAbsolutePath());
       	}
    
  	} catch(MalformedURLException e)
  	{
   		Log.error("ReportMaker cannot edit URL for file "+ lNewFile.getAbsolutePath());
  	} catch(IOException e)
  	{
  		Log.printStackTrace(e);
  	}
  }
   
   /**
    * The mapping file shares the template's base name, so "Skjema.pdf" uses "Skjema.properties";
    * locally both are read as file: URLs, otherwise from the web server.
    */
   private void createPdfReport(String lReportTemplateFileName, Operation operation, String lReportDir)
   {
	   	Properties lProp = new Properties();
	   	
		String repPropFile = lReportTemplateFileName.substring(0, lReportTemplateFileName.length() - 4) + ".properties";
	    String templatePropPath = null;
	    String templatePath = null;
      	if (serverAvailable)
      	{
      		templatePath = "file:"+UrlTool.getPathString(Props.getProperty( "sara.www.dir"),  Props.getProperty( "sara.report.template.dir"),lReportTemplateFileName);
           	templatePropPath = "file:"+UrlTool.getPathString(Props.getProperty( "sara.www.dir"),  Props.getProperty( "sara.report.template.dir"), repPropFile);
      } else
      {
      		templatePath = UrlTool.getURLstring( Props.getProperty( "sara.www.server"), -1,Props.getProperty( "sara.www.home"),Props.getProperty( "sara.report.template.dir"),lReportTemplateFileName);
           	templatePropPath = UrlTool.getURLstring( Props.getProperty( "sara.www.server"), -1,Props.getProperty( "sara.www.home"),Props.getProperty( "sara.report.template.dir"), repPropFile);
      }

      	
      	// Stays empty if the mapping cannot be loaded, so the PDF is still filled in, just with no
      	// field values.
      	Map fieldValueMap = new HashMap();
      try {
    		URL fr = new URL(templatePropPath);
			lProp.load(fr.openStream());
		    fieldValueMap = createValueMap(lProp, operation);

		} catch (IOException e) {
			Log.warning(e.getMessage());
			JOptionPane.showMessageDialog(null, "Greide ikke laste mapping");
		}

      	// Output goes to the JVM temporary directory; populate returns the written file name,
      	// which is then opened through a file: URL.
      	File outFile = new File(System.getProperty( "java.io.tmpdir" )); 
      	
      	
      	String fileName;
		try {
			fileName = PdfPopulate.populate(new URL(templatePath), fieldValueMap, outFile);
	        BrowserControl.displayURL(new URL("file:"+fileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
   }

   /**
    * Builds field-name-to-value pairs; the property "123=Navn", for example, puts the string value
    * of fact 123 under "Navn". A key that names no fact is skipped, except the key "ID", which
    * takes the operation's ID, and only when no fact has that id.
    */
   private Map createValueMap(Properties lProp, Operation operation)
    {
	    Map valMap = new HashMap();
	    
	    // each property maps a fact id to a report field name
	    Set<Map.Entry<Object,Object>> eitr = lProp.entrySet();
	       //   obtain an Iterator for the property entries
	       Iterator<Map.Entry<Object,Object>> iterator = eitr.iterator();
	     //  iterate through the property entries
	       while(iterator.hasNext())
	       {
	    	     Map.Entry<Object,Object> entry = iterator.next();
	    	     String factId = (String)entry.getKey();
	    	     String reportField = (String)entry.getValue();
	                // Use operation to find the fact value
	    	     SarFact sf = operation.getFact(factId);
	    	     if (sf != null)
	    	     {
	    	    	 String factValue = sf.getValueAsString();
	    	          valMap.put(reportField, factValue);
	    	     } else if (factId.equals("ID"))
	    	     {
	    	    	 valMap.put(reportField, operation.getID());
	    	     }
	       }
	       
		return valMap;
	}
	/**
	 * Expands a template into a string without writing a file, numbering or opening anything;
	 * "Empty" is returned if reading the template fails, and reportNumber is -1, so NUMBER expands
	 * to nothing.
	 */
	public String createReport(String templateName, Operation anOperation, boolean aIsDetailed)
   {
	   String result = "Empty";
	   try
	  	{
	    	
	    	operation = anOperation;
	    	detailedReport = aIsDetailed;
	    	reportNumber = -1;

	   		Calendar lCreateCal = Calendar.getInstance();
	   		lCreateCal.setTime(new Date(anOperation.getStartTime()));

	   		OperationTool.getReportDir(operation, !serverAvailable);
	   		OperationTool.getRelativeReportDir(operation);

	          	
		    // Make report
			          	String templatePath = null;
			          	if (serverAvailable)
			          		templatePath = UrlTool.getPathString(Props.getProperty( "sara.www.dir"),  Props.getProperty( "sara.report.template.dir"),templateName);
			          	else
			          		templatePath = UrlTool.getURLstring( Props.getProperty( "sara.www.server"), -1,Props.getProperty( "sara.www.home"),Props.getProperty( "sara.report.template.dir"),templateName);
			
			    StringBuffer theReport = new StringBuffer();
			      makeReport(templatePath, theReport);

			    result = theReport.toString();
		    
		  	} catch(MalformedURLException e)
		  	{
		   		Log.error(e.getMessage());
		  	} catch(IOException e)
		  	{
		  		Log.printStackTrace(e);
		  	}
	   return result;
   }

   
   // Make report from template
 
   /**
    * 
    * @param aInputPath path or URL of the report template
    * @param aOutputFile file the report is written to
    * @return true if the new report contains an OPERATIONREPORT, OPERATIONREPORT2, STATUSREPORT or MESSAGELISTREPORT
    * @throws IOException
    */
   private boolean makeReport(String aInputPath, File aOutputFile) throws IOException
   {
	   String reportTemplateString = null;
   	if (serverAvailable)
       reportTemplateString = FileUtils.getStringFromFile(new File(aInputPath));
   	else
   		reportTemplateString = UrlTool.getStringFromURL(new URL(aInputPath));
   	if (reportTemplateString != null && !reportTemplateString.equals(""))
   	{
	   StringTokenizer st = new StringTokenizer(reportTemplateString,"\n");
   	   PrintWriter lWriter = new PrintWriter(new BufferedWriter(new FileWriter(aOutputFile)));
   	   BoolObj isOpRep = new BoolObj(false);
       String lLine = null;
       String lNewLine = null;
       while (st.hasMoreElements()) {
	    	lLine = st.nextToken();
	       lNewLine = substituteLine(lLine,isOpRep);
	       // A newline is added only when the substituted line does not already end with one, as
	       // the "Data for hendelse ikke tilgjengelig" fallback text does.
	       if (!lNewLine.endsWith("\n")) {
	         lNewLine = lNewLine + "\n";
	       }
	       lWriter.print(lNewLine);
       }
       lWriter.close();
       return isOpRep.booleanValue();
   	}
   	return false;
   }
   /**
    * Make report knowing that it will be text only...
    * @param aInputPath path or URL of the report template
    * @param report buffer that receives the report text
    * @return true if the report contains an operation, status or message list report
    * @throws IOException
    */
  private boolean makeReport(String aInputPath, StringBuffer report) throws IOException
   {
	  String reportTemplateString = null;
	  if (serverAvailable)
	       reportTemplateString = FileUtils.getStringFromFile(new File(aInputPath));
	  else
		   reportTemplateString = UrlTool.getStringFromURL(new URL(aInputPath));
	   StringTokenizer st = new StringTokenizer(reportTemplateString,"\n");
	   
       StringWriter reportWriter = new StringWriter();
	   PrintWriter lWriter = new PrintWriter(new BufferedWriter(reportWriter));
   	   BoolObj isOpRep = new BoolObj(false);
       String lLine = null;
       String lNewLine = null;
       while (st.hasMoreElements()) {
	       lLine = st.nextToken();
	       lNewLine = substituteLine(lLine,isOpRep);
	       if (!lNewLine.endsWith("\n")) {
	         lNewLine = lNewLine + "\n";
	       }
	       lWriter.print(lNewLine);
       }
       
       lWriter.close();
       report.setLength(0);
       report.append(reportWriter.getBuffer());
       return isOpRep.booleanValue();
   }
   
   private String substituteLine(String aLine, BoolObj isOpRep)
   {
    String lNewLine = "";
    StringTokenizer lTokenizer = new StringTokenizer(aLine,"@");
    while (lTokenizer.hasMoreTokens())
    {
     boolean lUsed = false;
      String lToken = lTokenizer.nextToken();
      if (lToken.equals(TOKEN_DATETIME))
      {
       // DATETIME formats the current time in long UK style, while DATOTID uses the default
       // locale.
       DateFormat lFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG,Locale.UK);
       lNewLine += lFormat.format(new Date()); 
       lUsed = true;
      } else if (lToken.equals(TOKEN_LOCATION))
      {
    	  // The location id defaults to -1, and any negative value prints "Ukjent".
    	  Integer loc = Integer.valueOf(Props.getProperty( "sara.local.location","-1"));
          if (loc != null && loc.intValue() > -1)
        	  lNewLine += IDHelper.getLocationName(loc);
          else
        	  lNewLine += "Ukjent";
          lUsed = true;
         } else if (lToken.equals(TOKEN_MMSI))
      {
    	  String myMMSI = Props.getProperty( "sara.local.mmsi");
          if (myMMSI != null && myMMSI.length() > 0)
        	  lNewLine += myMMSI;
          else
        	  lNewLine += "Ukjent";
          lUsed = true;
         } else if (lToken.equals(TOKEN_DATOTID))
      {
       DateFormat lFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG);
       lNewLine += lFormat.format(new Date()); 
       lUsed = true;
    } else if (lToken.equals(TOKEN_NUMBER))
    {
     // -1 marks an unnumbered report, so the token disappears.
     if (reportNumber != -1)
     {
      lNewLine += reportNumber;
     }
     lUsed = true;
    } else if (lToken.equals(TOKEN_OPERATIONNUMBER))
    {
     if (operation != null)
     {
      lNewLine += IDHelper.formatOperationID(operation.getItemName());
     } else
     {
      // Without an operation, the keyword is written back as @UNKNOWN:OPERATIONNUMBER@.
      lNewLine += "@UNKNOWN:"+lToken+"@";
     }
     lUsed = true;
    } else if (lToken.equals(TOKEN_OPERATIONREPORT))
    {
    	// Setting the flag makes editReport display the report instead of editing it, even when
    	// the operation is missing and only the fallback text is written.
    	isOpRep.setValue(true);
     if (operation == null)
     {
    	 lNewLine += "Data for hendelse ikke tilgjengelig\n";
     } else
     {
    	 lNewLine += operation.createHTMLreport(detailedReport,false);
     }
     lUsed = true;
    } else if (lToken.equals(TOKEN_OPERATIONREPORT2))
    {
    	isOpRep.setValue(true);
     if (operation == null)
     {
    	 lNewLine += "Data for hendelse ikke tilgjengelig\n";
     } else
     {
    	 lNewLine += operation.createHTMLreport(detailedReport,false,true);
     }
     lUsed = true;
    } else if (lToken.equals(TOKEN_MESSAGELISTREPORT))
    {
    	isOpRep.setValue(true);
     if (operation == null)
     {
    	 lNewLine += "Data for hendelse ikke tilgjengelig\n";
     } else
     {
    	 lNewLine += operation.createHTMLMessagesReport(detailedReport,false,true);
     }
     lUsed = true;
    } else if (lToken.equals(TOKEN_STATUSREPORT))
    {
    	isOpRep.setValue(true);
     if (operation == null)
     {
    	 lNewLine += "Data for hendelse ikke tilgjengelig\n";
     } else
     {
    	 lNewLine += operation.createHTMLreport(detailedReport, true);
     }
     lUsed = true;
    }
     // Try Number
     else 
     {
      try  
      {
       // In numeric segments, a trailing "+" asks for detailed facts and "_" separates a part
       // name, so "123_navn" looks up fact 123 and renders part "navn"; both suffixes are removed
       // before parsing.
       boolean lIncludeDetails = lToken.endsWith(TOKEN_DETAILFACTS);
       if (lIncludeDetails)
       {
        lToken = lToken.substring(0,lToken.indexOf(TOKEN_DETAILFACTS));
       }
       
       // Look for part suffix after '_'
       int partIndex = lToken.indexOf("_");
       boolean isPart = partIndex > -1; 
       String part = null;
       if (isPart)
       {
           part = lToken.substring(partIndex+1);
           lToken = lToken.substring(0, partIndex);
       }
       
       // only numeric tokens are fact ids
       Integer.parseInt(lToken);
       if (operation != null)
       {
		// A Fact passed to editReport answers every part token, whatever its id.
		if (fact != null && isPart)
		{
			lNewLine += fact.toHTML(part);
			lUsed = true;
		} else
		{
			boolean lFound = false;
			Facts lFacts = operation.getFacts();
			List lList = (List)lFacts.getValueAsObject();
			Iterator lIt = lList.iterator();
			while (lIt.hasNext() && !lFound)
			{
				Fact lFact = (Fact)lIt.next();
				// Ids are compared as strings, so "007" does not match a fact whose original id is
				// "7" even though both parse; only the first matching fact is used.
				if (lToken.equals(lFact.getOrigId()))
				{
					lFound = true;
					if (lIncludeDetails)
					{
						lNewLine += operation.getFacts().toHTML(lFact);
					
					} else if (isPart)
					{
						lNewLine += lFact.toHTML(part);
					} else
					{
						lNewLine += lFact.toHTML();
					}
					lUsed = true;
				}
			}
		}
       // An unmatched numeric id expands to nothing rather than to its digits.
       if (!lUsed)
       {
    	   lToken = "";
       }

      } else
      {
       // Without an operation, numeric tokens are dropped too.
       lToken = "";
       lUsed = false;
      }
      } catch (NumberFormatException e)
      {
       lUsed = false;
      }
     } // not wellknown token
     if (!lUsed)
     {
      lNewLine += lToken;
     }
    }
   return lNewLine;
  }
  
  // Test
  
  public static void main(String[] args)
  {
   // Lists the templates found; the editReport calls pass no operation, so each only logs the
   // illegal index or operation error and returns.
   ReportMaker lReportMaker = new ReportMaker();
   String[] lNames = lReportMaker.getReportNames();
   int lSize = lReportMaker.getNumReports();
   System.out.println("Number of reports is "+lSize);
   for (int i = 0; i < lSize; i++)
   {
    System.out.println("--------------------------------------------");
    System.out.println("REPORT: "+((lNames != null) ? lNames[i] : "?"));
    System.out.println("--------------------------------------------");
   }
   lReportMaker.editReport(0, null, true, false);
   lReportMaker.editReport(0, null, true, false);
   lReportMaker.editReport(0, null, false, false);
   lReportMaker.editReport(0, null, false, false);
  }
}
