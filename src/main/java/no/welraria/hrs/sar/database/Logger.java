/*
 * Keeps the operation logs of a search-and-rescue server and answers server messages about them.
 * Each operation has one XML file under Const.LOG_DIR, and every logged document is appended to it
 * followed by a delimiter line. Finishing an operation moves its file into an
 * AvsluttedeHendelser/<year> folder, and reopening moves it back. A sorted in-memory list of
 * active operation IDs is built from the file names at construction and kept in step with those
 * moves. Incoming messages enter through incommingServerMsg, are routed by numeric type in
 * dispatchMessage, and are forwarded to DBController while the database is active, or queued in
 * DbQueueHandler while it is stopped.
 */
package no.welraria.hrs.sar.database;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.comm.HRSReplyMsg;
import no.welraria.hrs.sar.comm.Sender;
import no.welraria.hrs.sar.factory.Factory;
import no.welraria.hrs.sar.factory.IDNotCreatedException;
import no.welraria.hrs.sar.model.ChecklistNode;
import no.welraria.hrs.sar.model.EffortAllocation;
import no.welraria.hrs.sar.model.Fact;
import no.welraria.hrs.sar.model.FactMarineCall;
import no.welraria.hrs.sar.model.Message;
import no.welraria.hrs.sar.model.Operation;
import no.welraria.hrs.sar.model.Resource;
import no.welraria.hrs.sar.server.HRSServerInterface;
import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.DefaultElementDispatcher;
import no.welraria.hrs.sar.tools.ElementDispatcher;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.OperatorLog;
import no.welraria.hrs.sar.tools.OperatorLogItem;
import no.welraria.hrs.sar.tools.SARparse;
import no.welraria.search.SearchResults;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;
import no.welraria.tools.Props;
import no.welraria.tools.Quadruple;
import no.welraria.tools.StringComparator;
import no.welraria.tools.UTCOffsetGen;
import no.welraria.tools.Version;
import no.welraria.tools.XmlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the dispatcher for the server bus and, through SARparse, as the callback target that
 * parsed log documents are applied to.
 */
public class Logger extends DefaultElementDispatcher implements ElementDispatcher, HRSServerInterface,OperatorLog {

	  /**
	   * Shared by every method that builds a new DOM document; it stays null if the parser
	   * configuration fails in the constructor.
	   */
	  DocumentBuilder parser = null;
	  /**
	   * The year strings below are fixed once, when the class is loaded, so a long-running server
	   * keeps the years of its start-up.
	   */
	  static final Calendar now = Calendar.getInstance();
	  static final String CURRYEAR = Integer.toString(now.get(Calendar.YEAR));
	  static final String PREVYEAR = Integer.toString(now.get(Calendar.YEAR) - 1);
	  static final String NEXTYEAR = Integer.toString(now.get(Calendar.YEAR) + 1);
	  /**
	   * Decides throughout the class whether calls reach dbController; dispatchMessage flips it
	   * when the database is stopped or started.
	   */
	  boolean dbActive = true;

	  /**
	   * The search plan itself is not stored; only its facts are recorded, against the operation
	   * ID the plan carries.
	   */
	  public void addSearchPlanObject(EffortAllocation so){
		addFactList(so.getFactList(), so.getOpId());
	  }

	  private DBController dbController = null;
	  /**
	   * Kept sorted by stringComp because delete, isOpActive and addActOp all use
	   * Collections.binarySearch on it; an unsorted insert would make those lookups miss.
	   */
	  private ArrayList activeOperations = new ArrayList();
	  private StringComparator stringComp = new StringComparator(true);
	  /**
	   * Created only when the database is stopped through dispatchMessage; while it exists and the
	   * database is inactive, every dispatched message is queued on it for later replay.
	   */
	  private DbQueueHandler dbQueue;
	  private SARparse myParser;

	  private Sender myMessageExchange = null;
	  private String FINISHEDFACTID;

	  private String OPIDFACTID;

	  private static final int MAX_STRVAL_LENGTH = 250;
	  /**
	   * Separator written after each XML document appended to a log file; removeMessage writes the
	   * same text when it rewrites a container file.
	   */
	  private static final String DOCDELIM = "@END MESSAGE@";
	  private static SimpleDateFormat formatter = new SimpleDateFormat(
		  "yyyy");

	  private static ArrayList operatorList;

	  /**
	   * Construction order matters: the active-operation list is read from disk before the parser
	   * is created, and a DBController is created only when the database is enabled.
	   */
	  public Logger() {
		try {
		  DocumentBuilderFactory factory = DocumentBuilderFactory.
			  newInstance();
		  parser = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
		  Log.printStackTrace(e);
		}
		// The database is on unless the property is set to something other than exactly "false";
		// for example, "true" turns it off, and so does "FALSE".
		dbActive = Props.getProperty("sara.runserver.nodb", "false").
			equals("false");
		// Fills activeOperations from the XML files found in the numbered location folders.
		readActOp();
		myParser = new SARparse(this, false, "dbBus");
		operatorList = new ArrayList();
		if (dbActive) {
		  dbController = new DBController();
		}
	  }

	  public void setRelay(Sender aRelay) {
		this.myMessageExchange = aRelay;
	  }

	  /**
	   * The request document carries a "list" element holding location numbers; only the first
	   * such element is used, and the results for each location are concatenated in list order.
	   */
	  public List getActiveOperations(Document aDoc) {
		ArrayList returnList = new ArrayList();

		Element rt = aDoc.getDocumentElement();
		NodeList nodeList = rt.getElementsByTagName("list");
		int tmpLength = nodeList.getLength();
		String loc;
		if (tmpLength > 0) {
		  Element list = (Element) nodeList.item(0);
		  ArrayList lList = myParser.getList(list, 1);

		  for (Iterator it = lList.iterator(); it.hasNext(); ) {
			loc = (String) it.next();
			// A location entry that is not an integer throws NumberFormatException here, which
			// dispatchMessage catches and logs.
			returnList.addAll(getActiveOperations(Integer.parseInt(loc)));
		  }
		}
		return returnList;
	  }

      /**
       * For each listed location, the marine-call XML string is followed by a newline, so a
       * location with no calls still adds an empty line.
       */
      public String getActiveMarineCallsStringForList(Document aDoc){
          StringBuffer returnBuffer = new StringBuffer();
          
          Element rt = aDoc.getDocumentElement();
          NodeList nodeList = rt.getElementsByTagName("list");
          if (nodeList.getLength() > 0) {
              Element list = (Element) nodeList.item(0);
              ArrayList lList = myParser.getList(list, 1);
              
              for (Iterator it = lList.iterator(); it.hasNext(); ) {
            	  String loc = (String) it.next();
                  returnBuffer.append(getActiveMarineCallsString(Integer.parseInt(loc)));
                  returnBuffer.append('\n');
              }
          }
          return returnBuffer.toString();
      }
      
	  /**
	   * Same request format as getActiveOperations; the message documents of each listed location
	   * are collected in list order.
	   */
	  public List getMessages(Document aDoc) {
		ArrayList returnList = new ArrayList();
		Element rt = aDoc.getDocumentElement();
		NodeList nodeList = rt.getElementsByTagName("list");
		if (nodeList.getLength() > 0) {
		  Element list = (Element) nodeList.item(0);
		  ArrayList lList = myParser.getList(list, 1);
		  for (Iterator it = lList.iterator(); it.hasNext(); ) {
			String loc = (String) it.next();
			returnList.addAll(getMessages(Integer.parseInt(loc)));
		  }
		}
		return returnList;
	  }

	  /**
	   * Reads the four predefined message containers of a location in a fixed order: pending,
	   * administrative, lost and found, then incoming; a container without a file is skipped.
	   */
	  public List getMessages(int location) {
		String PEND = IDHelper.getMessagesID(IDHelper.PREDEFINED_MESSAGES_PENDING, location);
		String ADM = IDHelper.getMessagesID(IDHelper.PREDEFINED_MESSAGES_ADM, location);
		String LOST = IDHelper.getMessagesID(IDHelper.PREDEFINED_MESSAGES_LOSTFOUND, location);
		String INCOM = IDHelper.getMessagesID(IDHelper.PREDEFINED_MESSAGES_IN, location);
		List lLogList = new ArrayList();

		// Location -1 denotes the global level, whose files sit directly in Const.LOG_DIR rather
		// than in a numbered subfolder.
		String dirString = "";
		if (location == -1) { // SAR-Global
		  dirString = Const.LOG_DIR;
		}
		else {
		  dirString = Const.LOG_DIR + location + "/";
		}

		File f = new File(dirString, PEND + ".xml");
		if (f.exists()) {
		  lLogList.addAll(FileUtils.getXmlDocsForFile(f));
		}

		f = new File(dirString, ADM + ".xml");
		if (f.exists()) {
		  lLogList.addAll(FileUtils.getXmlDocsForFile(f));
		}

		f = new File(dirString, LOST + ".xml");
		if (f.exists()) {
		  lLogList.addAll(FileUtils.getXmlDocsForFile(f));
		}

		f = new File(dirString, INCOM + ".xml");
		if (f.exists()) {
		  lLogList.addAll(FileUtils.getXmlDocsForFile(f));
		}
		return lLogList;
	  }

	  /**
	   * Returns the stored documents of every operation file in the location folder, or an empty
	   * list if the folder does not exist.
	   */
	  public List getActiveOperations(int location) {
		ArrayList lLogList = new ArrayList();
		String dirString = "";
		if (location == -1) { // SAR-Global
		  dirString = Const.LOG_DIR;
		}
		else {
		  dirString = Const.LOG_DIR + location + "/";
		}
		File path = new File(dirString);
		if (!path.exists()) {
		  return lLogList;
		}
		// A name is accepted if it ends in .xml and contains the previous, current or next year
		// anywhere in it; if the class was loaded in year Y, a file named with year Y-2 is left
		// out.
		String[] list = path.list(new FilenameFilter() {
		  public boolean accept(File dir, String n) {
			File lF = new File(n);
			String lPre = lF.getName();
			return n.endsWith(".xml") &&
			//Sjekk om den hører til aktuelle år.
				(n.indexOf(CURRYEAR) != -1 || n.indexOf(PREVYEAR) != -1 ||
				n.indexOf(NEXTYEAR) != -1);
		  }
		});
		for (int i = 0; i < list.length; i++) {
		  lLogList.addAll(FileUtils.getXmlDocsForFile(new File(path, list[i])));
		}
		return lLogList;
	  }

	  /**
	   * Finished operations are looked up under AvsluttedeHendelser/<operation year> of their
	   * location, and active ones directly in the location folder.
	   */
	  public ArrayList getOperation(String aOperationId, boolean finished) {
		ArrayList messages = new ArrayList();
		String year = IDHelper.getOperationYear(aOperationId);
		String dirString = Const.LOG_DIR +
			IDHelper.getLocationOfOperation(aOperationId);
		String lPath = finished ?
			dirString + "/AvsluttedeHendelser/" + year
			: dirString;
		File lFile = new File(lPath, aOperationId + ".xml");
		// An ID that resolves outside the log folder, for example one containing "..", yields an
		// empty list instead of a file read.
		if (!isInsideLogDir(lFile)) {
		  Log.warning("Logger.getOperation: invalid operation id " + aOperationId);
		  return messages;
		}
		messages.addAll(FileUtils.getXmlDocsForFile(lFile));
		return messages;
	  }

	  /**
	   * Compares canonical paths, so ".." segments and symbolic links are resolved before the
	   * prefix test; any IOException counts as outside.
	   */
	  private static boolean isInsideLogDir(File aFile) {
		try {
		  String base = new File(Const.LOG_DIR).getCanonicalPath();
		  // The trailing separator keeps a sibling folder whose name merely begins with the log
		  // folder's name from passing the test.
		  String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		  return aFile.getCanonicalPath().startsWith(prefix);
		}
		catch (IOException e) {
		  return false;
		}
	  }

	  /**
	   * Returns null, not an empty list, when the database is disabled.
	   */
	  public List getLoggedOn(int aLocation, List aActivePeriods) {
	    if (dbActive) {
	      return dbController.getLoggedOn(aLocation, aActivePeriods);
	    }
	    else {
	      return null;
	    }
	  }

	  public SARparse getParser() {
		return myParser;
	  }

	  /**
	   * Produces, for example, "05.03.2021 14:07 " followed by whatever offset string UTCOffsetGen
	   * computes for that calendar.
	   */
	  public String getDateTimeString(Calendar aCalendar) {
		SimpleDateFormat formatter= new SimpleDateFormat ("dd.MM.yyyy HH:mm");
		String dateString = formatter.format(aCalendar.getTime()) + " ";
		dateString += UTCOffsetGen.computeOffset(aCalendar);  
		return dateString;
	  }


	  /**
	   * Synchronized on this Logger, like dispatchMessage, so incoming messages are handled one at
	   * a time; the nested lock is reentrant.
	   */
	  public synchronized HRSReplyMsg incommingServerMsg(int aMsgType,
		  String aSender,
		  String aReceiver, Object aMsg, boolean isReplicated, int aLocation, boolean logMsg) {
		return dispatchMessage(aMsgType, aSender, aReceiver, aMsg, isReplicated, aLocation, logMsg);
	  }

	  /**
	   * Appends one document to an operation's log file, creating the location folder when needed;
	   * all exceptions are caught and logged, so callers never see a failure.
	   */
	  public static void toLog(Document aDoc, String operId) {
		// IDs ending in ten zeros mark commands such as activate or deactivate, which are not
		// logged.
		if (operId != null && operId.endsWith("0000000000")) {
		  return; // Ikke logg kommandoer act/deact ol.
		}
		try {
		  String dirString = "";
		  // A location of -1 writes to Const.LOG_DIR itself; any other location uses its numbered
		  // subfolder.
		  if (IDHelper.getLocationOfOperation(operId) != -1) {
			dirString = Const.LOG_DIR +
				"/" + IDHelper.getLocationOfOperation(operId) + "/";
		  }
		  else { // SAR-Global
			dirString = Const.LOG_DIR;
		  }
		  // mkdir creates only the last folder level, so this relies on Const.LOG_DIR already
		  // existing.
		  File f = new File(dirString);
		  if (!f.exists()) {
			f.mkdir();
		  }

		  // Search order: the location folder, then a folder named after the current year, then
		  // one for the previous year; if none holds the file, a new file is started in the
		  // location folder.
		  File logFile = new File(dirString, operId + ".xml");
		  if (!logFile.exists()) {
			//Klarer ikke å finne hendelsen, så se i årskatalogen

			int year = Calendar.getInstance().get(Calendar.YEAR);
			logFile = new File(dirString + File.separator + year +
				File.separator, operId + ".xml");

			if (!logFile.exists()) {
			  //se om i fjoråret
			  year--;
			  logFile = new File(dirString + File.separator + year +
				  File.separator, operId + ".xml");

			  if (!logFile.exists()) {
				//begynne med å bygge hendelsen i lokasjonskatalogen
				logFile = new File(dirString, operId + ".xml");
			  }
			}
		  }
		  // Rejects an operation ID whose path resolves outside the log folder before anything is
		  // written.
		  if (!isInsideLogDir(logFile)) {
			Log.warning("Logger.toLog: invalid operation id " + operId);
			return;
		  }
		  // The document is appended with the append flag set, and the delimiter line is then
		  // appended through a second stream, so every entry ends with DOCDELIM.
		  FileUtils.xmlDocToFile(aDoc, logFile.getAbsolutePath(), true);
		  FileOutputStream os = new FileOutputStream(logFile.getAbsolutePath(),
			  true);
		  PrintWriter lOut = new PrintWriter(os);
		  lOut.println("\n" + DOCDELIM);
		  lOut.close();
		  os.close();
		  os = null;
		}
		catch (Exception badEncoding) {
		  Log.printStackTrace(badEncoding);
		  return;
		}
	  }

	  /**
	   * The operation is added to the in-memory active list even when the database is disabled.
	   */
	  public void addOperation(Operation aOperation) {
	    addActOp(aOperation.getItemName());
	    if (dbActive) {
	      dbController.addOperation(aOperation);
	    }
	  }

	  public void addFact(Fact aFact, String addFactToID,
		  long aTime) {
	    if (dbActive) {
	      dbController.addFact(aFact, addFactToID, aTime, false);
	    }
	  }

	  /**
	   * With the database disabled, facts are dropped here; only the XML logs written elsewhere
	   * keep a record.
	   */
	  public void addFactList(List aFactList, String addFactToID) {
	    if (dbActive) {
	      dbController.addFactList(aFactList, addFactToID, false);
	    }
	  }

	  /**
	   * The facts are stored under the resource's own item name, not under addResourceToID.
	   */
	  public void addResource(Resource aResource, String addResourceToID,
		  List factsAboutResource) {
	    addFactList(factsAboutResource, aResource.getItemName());
	  }
	
	  public void newOperationType(List aFactlist, 
			  					   List aChecklist, 
			  					   String aFrontUrl, 
			  					   String anOperationId, 
			  					   String aOpType, 
			  					   long aTime) {
	    if (dbActive) {
	      dbController.newOperationType(aFactlist, aChecklist, aFrontUrl, anOperationId, aOpType, aTime);
	    }
	  }
	  
	  
	  public void addCheck(ChecklistNode aChecklistNode, String addNodeToID) {
	    if (dbActive) {
	      dbController.addCheck(aChecklistNode, addNodeToID);
	    }
	  }

	  public void addMessage(Message aMessage, String addMessageToID) {
	    if (dbActive) {
	      dbController.addMessage(aMessage, addMessageToID);
	    }
	  }

	  public void change(ChangeObject aChangeObj) {
	    if (dbActive) {
	      dbController.change(aChangeObj);
	    }	
	  }

	  /**
	   * Routes the request to deleteOp, which finishes an operation, or to deleteFactRes, which
	   * deletes a fact, checklist node or resource, and returns false only when finishing fails to
	   * move the log file.
	   */
	  public boolean delete(String aObjId, String aFieldName, int factType,
		  String aComment, long aTime, boolean toLog) {
		boolean retVal = true;
		// Requires activeOperations to be sorted by stringComp; a non-negative position means
		// aObjId is an active operation.
		int position = Collections.binarySearch(activeOperations, aObjId,
			stringComp);
		// A replayed finish (toLog false) finds the operation already moved out of activeOperations
		if (position > -1 || !toLog && aObjId.indexOf('.') == -1 && factType != 9) {
		  retVal = deleteOp(aObjId, aFieldName, aComment, aTime, toLog, position);
		}
		else {
		  deleteFactRes(aObjId, aFieldName, aComment, aTime, toLog, factType);
		}
		return retVal;
	  }

	  /**
	   * Object IDs are dotted paths that start with the operation ID: one dot marks a fact, and
	   * two or more mark a checklist node or a resource.
	   */
	  private void deleteFactRes(String aObjId, String aFieldName,
		  String aComment, long aTime, boolean toLog, int factType) {

		Log.debug("Logger.delete(): ID=" + aObjId + " factType=" +
			Integer.toString(factType));

		// When factType is 9, an ID with no dot is passed on without a warning.
		int firstPointPos = aObjId.indexOf('.');
		int lastPointPos = aObjId.lastIndexOf('.');
		if ( ( (firstPointPos == -1) || (lastPointPos == -1))
			&& factType != 9) {
		  Log.warning("Logger failed to delete id: " + aObjId + " field: " +
			  aFieldName
			  + " comment: " + aComment + " time: " +
			  aTime
			  + ", expecting fact, checklist or resource");
		}
		// A deletion is written to the operation log only when toLog is set and the ID has a dot,
		// because the operation ID is taken from the part before the first dot.
		if (toLog && firstPointPos != -1) {
		  String operationId;
		  String resId = "ikke brukt";
		  // Example: "Op1.f7" has its first and last dot in the same place, so it is a fact and is
		  // logged under "op1".
		  if (lastPointPos == firstPointPos) { // Fact
			operationId = aObjId.substring(0, firstPointPos).toLowerCase();
			String factId = aObjId.substring(firstPointPos + 1);
		  }
		  else { // Checklist/Resource
			operationId = aObjId.substring(0, firstPointPos).toLowerCase();
			resId = aObjId.substring(0, lastPointPos).toLowerCase();
			String chkId = aObjId.substring(lastPointPos + 1).toLowerCase();
		  }

		  // The logged form is a "delete" root carrying the time, with one delete_object child
		  // that holds the ID, field, comment and type; replaying it through dispatchMessage's
		  // delete case re-applies it.
		  Document doc = parser.newDocument();
		  Element rt = doc.createElement("delete");
		  rt.setAttribute("datetime_data", "" + aTime);
		  Element delObj = doc.createElement("delete_object");
		  delObj.setAttribute("id", aObjId);
		  delObj.setAttribute("field", aFieldName);
		  delObj.setAttribute("comment", aComment);
		  delObj.setAttribute("type", "" + factType);
		  rt.appendChild(delObj);
		  doc.appendChild(rt);
		  toLog(doc, operationId);
		}
		// The database deletion runs whether or not the log was written.
		if (dbActive) {
		  dbController.deleteFactRes(aObjId, aFieldName, factType, aComment, aTime);
		}
	  }

	  /**
	   * Finishes an operation: updates the database, appends a closing message to its log file and
	   * moves the file into the finished-operations folder.
	   */
	  private boolean deleteOp(String aObjId, String aFieldName,
		  String aComment, long aTime, boolean toLog, int position) {
		boolean retVal = true;
		// The database is updated before any file work, so a failed file move leaves the database
		// already showing the operation as finished.
		if (dbActive) {
		  dbController.deleteOp(aObjId, aFieldName, aComment, aTime);
		}

		// Replays (toLog false) stop after the database step, because the file was already moved
		// when the finish was first logged.
		if (toLog) { /// dette er en operation atte fjerne
		  String dirString = Const.LOG_DIR +
			  IDHelper.getLocationOfOperation(aObjId);
		  String yearString = IDHelper.getOperationYear(aObjId);
		  // mkdirs creates the whole AvsluttedeHendelser/<year> chain in one call if any part is
		  // missing.
		  File testFile = new File(dirString + "/AvsluttedeHendelser/" +
			  yearString);
		  if (!testFile.exists()) {
			testFile.mkdirs();
		  }
		  File aFile = new File(dirString + "/" + aObjId + ".xml");
		  String finishedName = dirString + "/AvsluttedeHendelser/" + yearString +
			  "/" + aObjId + ".xml";
		  File finishedFile = new File(finishedName);

		  Document lDoc = parser.newDocument();
		  try {
			String lMessId = Factory.createObjectID();
			Calendar lCal = Calendar.getInstance();
			lCal.setTimeInMillis(aTime);
			// Prefixes a non-empty comment so the message text reads, for example, "Hendelse
			// avsluttet <time>: reason"; an empty or null comment adds nothing after the time.
			if (aComment != null && aComment.length() > 0) {
			  aComment = ": " + aComment;
			}
			// The closing message's ID is the operation ID plus a fresh object ID, and it is
			// marked as an internal message.
			Message lMess = new Message(getBusName(), aObjId + "." + lMessId,
				lMessId,
				"\u00a4 INTERN", "\u00a4 AVSLUTTET", lCal.getTime(),
				lCal.getTime(), lCal.getTime(),
				"Hendelse avsluttet " + getDateTimeString(lCal) + aComment,
				"",
				"", aObjId, Message.TYPE_INTERNAL, "");
			// Wraps the message as add / add_to_op so it has the same shape as other logged
			// additions.
			Element addEl = lDoc.createElement("add");
			addEl.setAttribute("datetime_data", "" + lCal.getTime().getTime());
			Element toObj = lDoc.createElement("add_to_op");
			toObj.setAttribute("id", aObjId);
			Element lMesEl = lMess.getAsXmlElement(lDoc);
			toObj.appendChild(lMesEl);
			addEl.appendChild(toObj);
			lDoc.appendChild(addEl);

		  }
		  catch (IDNotCreatedException e) {
			Log.printStackTrace(e);
		  }
		  //skriv til fil uten dbController
		  try {
			// Written directly to the file instead of through toLog, so toLog's year-folder search
			// is bypassed and the document lands in the location folder just before the move.
			FileUtils.xmlDocToFile(lDoc, aFile.getAbsolutePath(), true);
			FileOutputStream os = new FileOutputStream(aFile.
				getAbsolutePath(), true);
			PrintWriter lOut = new PrintWriter(os);
			lOut.println("\n" + DOCDELIM);
			lOut.close();
			os.close();
			os = null;
		  }
		  catch (Exception badEncoding) {
			Log.printStackTrace(badEncoding);
		  }
		  // Only when the move succeeds is the ID removed from activeOperations; toLog being true
		  // here means delete found a valid position, so the remove index is in range.
		  if (aFile.renameTo(finishedFile)) {
			activeOperations.remove(position);
			retVal = true;
		  }
		  else {
			Log.error("Could not move operation log " + aObjId + " to " +
				finishedFile
				+ " (must be done manually)");
			retVal = false;
		  }
		}

		return retVal;

	  }

	  /**
	   * Uses 99 as the fact type, which sends an ID that is not an active operation to
	   * deleteFactRes.
	   */
	  public boolean delete(String aObjId, String aFieldName, String aComment,
		  long aTime, boolean toLog) {
		return delete(aObjId, aFieldName, 99, aComment, aTime, toLog);
	  }

	  // The delete a parsed log document (SARparse) asks for: stored, not logged again.
	  public boolean delete(String aObjId, String aFieldName, int factType,
		  String aComment, long aTime) {
		return delete(aObjId, aFieldName, factType, aComment, aTime, false);
	  }


	  /**
	   * Only the queue's messaging connection is closed; the database connection is left as it is.
	   */
	  public void shutDown() {
		if (dbQueue != null) dbQueue.shutDownJMSConnection();
	  }

	  /**
	   * Operator log-on and log-off are recorded only in the database; nothing is written to the
	   * XML logs.
	   */
	  public void logOn(String user, long date, String role, int aLocation) {
	    if (dbActive) {
	      dbController.logOn(user, date, role, aLocation);
	    }
	  }

	  public void logOff(String user, long date, String byWhom, int aLocation) {
	    if (dbActive) {
	      dbController.logOff(user, date, byWhom, aLocation);
	    }
	  }
	  
	  /**
	   * @return HRSReplyMsg svaret på meldingen, aldri null
	   */
      protected synchronized HRSReplyMsg dispatchMessage(int aMsgType,
          String aSender, String aReceiver, Object aMsg, boolean isReplicated, int aLocation, boolean toLog) {
        Element root = null;
        String id = null;
        HRSReplyMsg lReturnMsg = null;
        try {
          // Each case reads its own payload type from aMsg; a payload of the wrong type throws a
          // ClassCastException that the outer catch logs, and the reply falls back to an empty
          // one.
          switch (aMsgType) {
          case 65548: { // slett objekter
            root = ((Document) aMsg).getDocumentElement();
            NodeList children = root.getChildNodes();
            long lTime = 0;
            // A missing datetime_data attribute leaves the time at 0 for every deletion in the
            // document.
            if (!root.getAttribute("datetime_data").equals("")) {
              lTime = Long.parseLong(root.getAttribute("datetime_data"));
            }
            // Each element child of the root is one deletion; text and other non-element nodes are
            // skipped.
            for (int i = 0; i < children.getLength(); i++) {
              if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element aElement = (Element) children.item(i);
                String objID = aElement.getAttribute("id");
                String comment = aElement.getAttribute("comment");
                String fieldName;
                if (!aElement.getAttribute("field").equals("")) {
                  fieldName = aElement.getAttribute("field");
                }
                else
                  fieldName = "";
                // A missing or non-numeric type, for example "", makes parseInt throw, so the
                // deletion goes ahead with type 99 after a warning.
                int factType = 99;
                try {
                  factType = Integer.parseInt(aElement.getAttribute("type"));
                }
                catch (NumberFormatException e) {
                      Log.warning("SARParse.deleteObject(): factType parse error");
                }

                delete(objID, fieldName, factType, comment, lTime, toLog);

              }
            }
            break;
          }
          case 65568: { // aktive hendelser
            List resList = getActiveOperations((Document) aMsg);
            // With the "KR" feature set, two extra strings follow the operation documents: the
            // marine calls of the listed locations and then those of the global level.
            if(Version.getFeatureSet().equalsIgnoreCase("KR")){
            	resList.add(getActiveMarineCallsStringForList((Document) aMsg));
            	resList.add(getActiveMarineCallsString(-1));
            }
            lReturnMsg = new HRSReplyMsg(false, resList);
            break;
          }
          // Only a Document payload gets a reply; any other payload falls through to the empty
          // default reply.
          case 65560: // avsluttet hendelse
            if (aMsg instanceof Document) {
              root = ((Document) aMsg).getDocumentElement();
              id = root.getAttribute("id");
              lReturnMsg = new HRSReplyMsg(false, getOperation(id, true));
            }
            break;
          // Same lookup as 65560, but the payload is cast without a type check.
          case 65562: // avsluttet hendelse
            root = ((Document) aMsg).getDocumentElement();
            id = root.getAttribute("id");
            lReturnMsg = new HRSReplyMsg(false, getOperation(id, true));
            break;
          // Status 1 with logging enabled records the merge in the target operation's log; any
          // other combination finishes the source operation with a comment naming the target.
          case 65563: { // sammenslåing av hendelser
            root = ((Document) aMsg).getDocumentElement();
            String fromId = root.getAttribute("fromId");
            String toId = root.getAttribute("toId");
            long lTime = Long.parseLong(root.getAttribute("datetime_data"));
            int status = Integer.parseInt(root.getAttribute("status"));
            if (status == 1 && toLog) {
              toLog( (Document) aMsg, toId);
            }
            else { // flytte fila til avsluttede
              delete(fromId, "", " ved sammenslåing med hendelse " + IDHelper.formatOperationID(toId) + ".", lTime, toLog);
            }
            break;
          }
          // With a Document payload, the reply carries the reopened operation's log; with a list
          // payload, the sender name is reopened and the result is discarded.
          case 65570: { // gjenåpne hendelse
            if (aMsg instanceof Document) {
              root = ((Document) aMsg).getDocumentElement();
              id = root.getAttribute("id");
              if (id != null)
              lReturnMsg = new HRSReplyMsg(true, getReopened( (id), toLog));
            }
            else if (aMsg instanceof ArrayList) {
              getReopened(aSender, true);
            }
            break;
          }
          // Each attribute element becomes one search term of name, operator, value and item type,
          // and each result_attribute element names one column to return.
          case 65555: //database søk
        	if (dbActive) {
              String[] lAttributeArray = null;
              ArrayList lSearch = new ArrayList();
              Quadruple lTerm;
              Element lAttrEl;
              boolean lAndRelation = false;
              Element lElem = ((Document)aMsg).getDocumentElement();
              // Only the exact values y, yes or true select AND; anything else, including "Yes",
              // combines the terms with OR.
              lAndRelation = lElem.getAttribute("andoperator").matches("y|yes|true");
              NodeList lAttrList = lElem.getElementsByTagName("attribute");
              for(int i = 0; i < lAttrList.getLength(); i++) {
                lAttrEl = (Element)lAttrList.item(i);
                lTerm = new Quadruple(
                    lAttrEl.getAttribute("attName"),
                    lAttrEl.getAttribute("operator"),
                    lAttrEl.getAttribute("value"),
                    lAttrEl.getAttribute("itemType"));
                lSearch.add(lTerm);
              }
              NodeList lResultAttr = lElem.getElementsByTagName("result_attribute");
              lAttributeArray = new String[lResultAttr.getLength()];
              for(int j = 0; j < lResultAttr.getLength(); j++) {
                lAttrEl = (Element)lResultAttr.item(j);
                lAttributeArray[j] = lAttrEl.getAttribute("value");
              }
              lReturnMsg = new HRSReplyMsg(false, dbController.search(lAttributeArray, lSearch, lAndRelation) );
        	} else {
        	  // When the database is off, the search is answered with an operation-type
        	  // SearchResults document that holds only an explanatory text.
        	  Document lDoc1 = parser.newDocument();
        	  SearchResults result = new SearchResults("Statusdatabase er nede, søk kan ikke gjennomføres");
        	  result.setSearchType("OPERATION");
        	  Element lRes = result.getResultsAsXmlElement(lDoc1);
        	  lDoc1.appendChild(lRes);
        	  lReturnMsg = new HRSReplyMsg(false, lDoc1);
          }
            break;
          case 65573: { // pålogging og avlogging
            Document aDoc = (Document) aMsg;
            root = aDoc.getDocumentElement();
            // One document holds either a log-on or a log-off; OperatorLogItem decides which, and
            // the matching dates and names are taken from it.
            OperatorLogItem lOpLgIt = new OperatorLogItem(root);
            if (lOpLgIt.isLogOn()) {
              logOn(lOpLgIt.getOperator(),
                    lOpLgIt.getOnDate(),
                    lOpLgIt.getRole(),
                    lOpLgIt.getLocation()
                    );
            }
            else {
              logOff(lOpLgIt.getOperator(),
                    lOpLgIt.getOffDate(),
                    lOpLgIt.getLoggedOffBy(),
                    lOpLgIt.getLocation());
            }
            lReturnMsg = new HRSReplyMsg(true, null);
            break;
          }
          case 65574: { // påloggede operatører
            if (aMsg != null && aMsg instanceof Pair) {
              Pair lPair = (Pair) aMsg;
              // The payload must be a Pair whose first item is an Integer location and whose
              // second is the list of active periods.
              int lLocation = (Integer) lPair.getFirst();
              List lActivePeriods = (List) lPair.getSecond();
              lReturnMsg = new HRSReplyMsg(true, getLoggedOn(lLocation, lActivePeriods));
            }
            break;
          }
          case 65589: // alle meldinger
          {
            lReturnMsg = new HRSReplyMsg(false, getMessages( (Document) aMsg));
            break;
          }
          case 65579: { // slett melding
            Document lDoc = (Document) aMsg;
            root = lDoc.getDocumentElement();
            // The location attribute must be an integer, or removeMessage throws
            // NumberFormatException, which is caught below.
            removeMessage(root.getAttribute("id"),
                root.getAttribute("location"),
                root.getAttribute("containerId"));
            break;
          }

          // Stopping the database turns on queuing: later messages are stored in dbQueue until the
          // database is started again.
          case 65583: { // stopp database
            dbActive = false;
            dbController.disconnectDB();
            Log.debug("Database stoppet");
            // A queue kept from an earlier stop is reused; if a new queue cannot be created, the
            // database is reconnected so that messages are not silently lost.
            if (dbQueue == null) { // Hvis den er satt opp ved et tidligere tilfelle
              try {
                dbQueue = new DbQueueHandler(this);
              }
              catch (Exception e) {
                dbQueue = null;
                Log.printStackTrace("Feil ved oppretting av DB-kø.", e);
                dbActive = dbController.connectDB();
                if (dbActive) {
                  Log.debug("Database startet opp");
                }
                else {
                  Log.debug("Gjenstart av database feilet.");
                }
              }
            }
            // Returns at once, skipping the queuing step after the switch, so the stop command
            // itself is never queued.
            HRSReplyMsg msg = new HRSReplyMsg(false, null);
            return msg;
          }
          case 65584: { // start database
            // dbActive is set before the connection attempt and stays true even if the reconnect
            // fails.
            dbActive = true;
            if (dbController.connectDB()) {
              Log.debug("Database startet opp");
            }
            else {
              Log.debug("Gjenstart av database feilet.");
            }
            // Replays the messages queued while the database was stopped.
            if (dbQueue != null) {
              dbQueue.flush();
            }
            break;
          }
          default: { // De som faller gjennom her har et Document som innhold
            // Documents from the admin, incoming and lost-and-found senders are logged but not
            // parsed into the model.
            if (!aSender.equals(IDHelper.ADM) &&
                !aSender.equals(IDHelper.INCOM) &&
                !aSender.equals(IDHelper.LOST)) {
              try {
                myParser.myParse((Document) aMsg);
              }
              catch (Exception e) {
                Log.printStackTrace("Message not handled " +
                                    XmlTool.xmlDocToString((Document) aMsg), e);
              }
            }

            // Factory and resource senders are not operations, so their documents go to the log
            // named by the receiver instead.
            if (toLog) { //Logg hendelsen
              if (!aSender.equals("FACTORY") &&
                  !aSender.equals("RESOURCE")) {
				toLog((Document) aMsg, aSender);
			  }
              else { //If the sender is factory or resource look for the receiver for operation.
				toLog((Document) aMsg, aReceiver);
			  }

            }
          }
          }

        }
        catch (Exception e) {
          // Any exception from a case is logged here, so the method still builds a reply and still
          // reaches the queuing step.
          Log.printStackTrace(e);
        }
        // While the database is stopped and a queue exists, each dispatched message is queued so
        // the start command can replay it.
        if (! (dbActive) && dbQueue != null) {
          dbQueue.putMessage(aMsgType, aSender, aReceiver, aMsg, isReplicated, aLocation);
        }
        // Cases that set no reply get an empty one, so callers never receive null.
        if (lReturnMsg != null) {
          return lReturnMsg;
        }
        else {
          return new HRSReplyMsg(false, null);
        }

      }

	  /**
	   * Any exception from the binary search is logged and treated as not active.
	   */
	  private boolean isOpActive(String aOpId) {
		try {
		  if (Collections.binarySearch(activeOperations, aOpId, stringComp) >
			  -1) {
			return true;
		  }
		  else {
			return false;
		  }
		}
		catch (Exception e) {
		  Log.printStackTrace(e);
		  return false;
		}
	  }

	  /**
	   * With toLog set, moves the log file back from the finished folder, logs a reopening message
	   * and re-adds the ID to the active list; it returns null if any of these steps fails.
	   */
	  private ArrayList getReopened(String opId, boolean toLog) {

		if (toLog) { //Flytt xml-fila for hendelsen tilbake fra AvsluttedeHendelser
		  String yearString = IDHelper.getOperationYear(opId);
		  String dirString = Const.LOG_DIR +
			  IDHelper.getLocationOfOperation(opId);
		  String closed = dirString + "/AvsluttedeHendelser/" + yearString + "/" +
			  opId + ".xml";
		  String reopened = dirString + "/" + opId + ".xml";
		  File reopenedFile = new File(reopened);
		  File closedFile = new File(closed);

		  // Both paths must resolve inside the log folder, and the closed file must exist and move
		  // successfully, before any state changes.
		  if (!isInsideLogDir(reopenedFile) || !isInsideLogDir(closedFile)) {
			return null;
		  }
		  if (!closedFile.exists()) {
			return null;
		  }
		  if (!closedFile.renameTo(reopenedFile)) {
			return null;
		  }
		  Document lDoc = parser.newDocument();
		  try {
			String lMessId = Factory.createObjectID();
			Calendar lCal = Calendar.getInstance();
			Message lMess = new Message(getBusName(), opId + "." + lMessId,
				lMessId, "\u00a4 INTERN", "\u00a4 GJEN\u00c5PNET",
				lCal.getTime(), lCal.
				getTime(), lCal.getTime(),
				"Hendelse gjenåpnet " + getDateTimeString(lCal),
				"", "", opId, Message.TYPE_INTERNAL, "");

			Element addEl = lDoc.createElement("add");
			addEl.setAttribute("datetime_data",
							   "" + System.currentTimeMillis());
			Element toObj = lDoc.createElement("add_to_op");
			toObj.setAttribute("id", opId);
			Element lMesEl = lMess.getAsXmlElement(lDoc);
			toObj.appendChild(lMesEl);
			addEl.appendChild(toObj);
			lDoc.appendChild(addEl);
			// The ID is added to the active list before the message is logged and stored, so it is
			// active by the time toLog and addMessage run.
			addActOp(opId);
			toLog(lDoc, opId);
			addMessage(lMess, opId);

		  }
		  catch (IDNotCreatedException e) {
			Log.printStackTrace(e);
			// If no message ID can be created, the file is moved back so the operation stays
			// finished on disk.
			reopenedFile.renameTo(closedFile);
			return null;
		  }
		}
		// The database is told about the reopening even when toLog is false, as it is during a
		// replay.
		if (dbActive) {
	      dbController.getReopened(opId);
		}
		// Reads from the location folder, where the file now sits after the move.
		return getOperation(opId, false);

	  }

	  /**
	   * Inserts at the position binarySearch reports, keeping the list sorted; for example,
	   * searching [a, c] for b returns -2, so b goes in at index 1. A duplicate is only warned
	   * about.
	   */
	  private void addActOp(String aOpId) {
		int atPos = Collections.binarySearch(activeOperations, aOpId, stringComp);
		if (atPos < 0) {
		  int insertPos = -atPos - 1;
		  activeOperations.add(insertPos, aOpId);
		}
		else {
		  Log.warning("Logger.addActOp: " + aOpId + " eksisterer allerede"
				);
		}
	  }

	  /**
	   * Read from files to get the currently active operations
	   */
	  private void readActOp() {
		// Only entries in the log root whose names parse as integers are treated as location
		// folders.
		File path = new File(Const.LOG_DIR);
		String[] list = path.list(new FilenameFilter() {
		  public boolean accept(File dir, String n) {
			File lF = new File(n);
			//Filer i rot-katalogen med filnavn som er heltall, signaliserer lokasjons-id-d.
			try {
			  Integer.parseInt(n);
			  return true;
			}
			catch (NumberFormatException ne) {
			  return false;
			}
		  }
		});

		// list is null when the log root does not exist, and the active list then stays empty.
		if (list == null || list.length < 1) {
		  return;
		}
		for (int i = 0; i < list.length; i++) {
		  File lPath = new File(path + "/" + list[i]);
		  String[] lList = lPath.list(new FilenameFilter() {
			public boolean accept(File dir, String n) {
			  File lF = new File(n);
			  String lPre = lF.getName();

			  return n.endsWith(".xml");
			}
		  });
		  // Every .xml file directly in a location folder counts as an active operation; the year
		  // and finished subfolders are not .xml names, so their contents are not read.
		  for (int j = 0; j < lList.length; j++) {
			// Strips the four-character ".xml" suffix, so "abc.xml" yields "abc".
			String lOpId = lList[j].substring(0, lList[j].length() - 4);
			  addActOp(lOpId);
		  }
		}
	  }

	  /**
	   * Runs removeMessage from the command line with the message ID, location and container ID as
	   * the three arguments.
	   */
	  public static void main(String[] args) {
		Log.init("test");
		Logger lg = new Logger();
		lg.removeMessage(args[0], args[1], args[2]);
	  }

	  /**
	   * Removes every stored document in a message container that mentions the message's origId,
	   * then rewrites the whole file with the remaining documents.
	   */
	  private void removeMessage(String messageId, String locationId,
								 String containerId) {
		// A non-numeric location throws NumberFormatException before any file is touched.
		int location = Integer.parseInt(locationId);
		//Sjekk at ID'en stemmer
		if (containerId.equals(IDHelper.getMessagesID(IDHelper.PREDEFINED_MESSAGES_ADM, location)) ||
			containerId.equals(IDHelper.getMessagesID(IDHelper.PREDEFINED_MESSAGES_LOSTFOUND, location)) ||
			containerId.equals(IDHelper.getMessagesID(IDHelper.PREDEFINED_MESSAGES_IN, location) )) {
		  File logFile = new File(Const.LOG_DIR + locationId + "/" +
								  containerId + ".xml");
		  List messages = FileUtils.getXmlDocsForFile(logFile);
		  boolean changed = false;
		  if (messages != null) { //fant meldinger
			// Matching is a plain text search for origId="<id>" in each stored document string, so
			// every document containing that text is removed.
			String compareString = "origId=\"" + messageId + "\"";
			ListIterator it = messages.listIterator();
			while (it.hasNext()) {

			  String lString = (String) it.next();
			  if (lString.indexOf(compareString) != -1) { //Fant melding
				it.remove();
				changed = true;
			  }
			}
			if (changed) {
			  // The file is deleted and recreated only when at least one document was removed.
			  logFile.delete();
			  try {
				FileWriter fw = new FileWriter(logFile);
				PrintWriter pw = new PrintWriter(new BufferedWriter(fw), true);
				Iterator iter = messages.iterator();
				while (iter.hasNext()) {
				  pw.print( (String) iter.next());
				  // Each kept document is written back followed by the same delimiter text as
				  // DOCDELIM, so the rewritten file can be split again by
				  // FileUtils.getXmlDocsForFile.
				  pw.println("\n@END MESSAGE@");
				}
			  }
			  catch (IOException e) {
				Log.printStackTrace(e);
			  }
			}
		  }
		}
	  }
      // returnerer aktive "marine calls" for location
      public String getActiveMarineCallsString(int location){
    	// Returns "" when there is no database controller or it returns no list; otherwise it
    	// returns one "add" document stamped with the current time and holding each active marine
    	// call as a fact element.
    	String result = "";
    	Document doc = parser.newDocument();
        Element rt = doc.createElement("add");
        rt.setAttribute("datetime_data", "" + System.currentTimeMillis());
        // dbController exists only if the database was enabled at construction, so a server
        // started without it always takes the empty path.
        List<FactMarineCall> actCall = dbController != null ? dbController.getActiveMarineCalls(location) : null;
        if (actCall != null) {
        	for (Iterator<FactMarineCall> it = actCall.iterator(); it.hasNext();) {
        		FactMarineCall lCall = it.next();
        		Element callEl = lCall.getFactAsXmlElement(doc);
        		rt.appendChild(callEl);
        	}
        	doc.appendChild(rt);
        	result = XmlTool.xmlDocToString(doc);
        }
        return result;
      }
      
	}
