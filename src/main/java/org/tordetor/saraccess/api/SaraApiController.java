/*
 * Keeps a client's in-memory picture of operations and of their facts, resources, checklist nodes,
 * messages and objects, fed by a message exchange and reported to change listeners. Incoming
 * messages reach incommingMessage, which parses their XML with a SARparse built on this
 * controller. The add, change and delete methods keep sorted lists (myOperations, myObjects,
 * activeResources, activeMarineCalls) that are searched by id with BinSearch, plus an unsorted
 * sarObjects list, and they notify the lazily created SaraEventDispatcher when one exists.
 * Outgoing requests are DOM documents passed to send, which holds back update documents for an
 * operation between beginCommit and commit and merges them into one message. Start-up runs in
 * order: the constructor builds the parser, message containers, exchange and a server watchdog;
 * startRecvMessages asks for active operations, whose 65568 reply triggers the request for
 * messages, and the 65589 reply to that starts the message containers.
 */
package org.tordetor.saraccess.api;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.NamingException;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.comm.HRSMsgExchange;
import no.welraria.hrs.sar.comm.HRSMsgExchangeInterface;
import no.welraria.hrs.sar.comm.LoopbackExchange;
import no.welraria.hrs.sar.comm.SaraMessageExchange;
import no.welraria.hrs.sar.comm.ServerCommand;
import no.welraria.hrs.sar.model.AlarmNodeInterface;
import no.welraria.hrs.sar.model.AlarmTimer;
import no.welraria.hrs.sar.model.Checklist;
import no.welraria.hrs.sar.model.ChecklistNode;
import no.welraria.hrs.sar.model.Controller;
import no.welraria.hrs.sar.model.ControllerInterface;
import no.welraria.hrs.sar.model.EffortAllocation;
import no.welraria.hrs.sar.model.Fact;
import no.welraria.hrs.sar.model.FactArea;
import no.welraria.hrs.sar.model.FactLocation;
import no.welraria.hrs.sar.model.FactMarineCall;
import no.welraria.hrs.sar.model.Message;
import no.welraria.hrs.sar.model.MessageControllerInterface;
import no.welraria.hrs.sar.model.Messages;
import no.welraria.hrs.sar.model.Operation;
import no.welraria.hrs.sar.model.PositionUpdateReceiver;
import no.welraria.hrs.sar.model.ReportMaker;
import no.welraria.hrs.sar.model.Resource;
import no.welraria.hrs.sar.model.RouteReceiverSender;
import no.welraria.hrs.sar.model.SarObjectImpl;
import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.Changeable;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.ElementDispatcher;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.IDRequester;
import no.welraria.hrs.sar.tools.InfobusProducer;
import no.welraria.hrs.sar.tools.OperatorLog;
import no.welraria.hrs.sar.tools.OperatorLogItem;
import no.welraria.hrs.sar.tools.PrivilegeHolder;
import no.welraria.hrs.sar.tools.Read;
import no.welraria.hrs.sar.tools.SARparse;
import no.welraria.search.SearchResults;
import no.welraria.tools.BoolObj;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;
import no.welraria.tools.Props;
import no.welraria.tools.RegionHelpInterface;
import no.welraria.tools.StringComparator;
import no.welraria.tools.Tripple;
import no.welraria.tools.Version;
import no.welraria.util.LogonUtil;

import org.tordetor.saraccess.except.RegistryException;
import org.tordetor.saraccess.except.SaraException;
import org.tordetor.saraccess.except.SaraMessageException;
import org.tordetor.saraccess.except.SaraNotCreateException;
import org.tordetor.saraccess.except.SaraServerException;
import org.tordetor.saraccess.model.SarBaseObject;
import org.tordetor.saraccess.model.SarBaseOwner;
import org.tordetor.saraccess.model.SarFact;
import org.tordetor.saraccess.model.SarObject;
import org.tordetor.saraccess.model.SarOperation;
import org.tordetor.saraccess.model.SarOperations;
import org.tordetor.tools.BinSearch;
import org.tordetor.tools.BinSearchInterface;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Plays every role named in its interface list at once, so model objects, the message exchange,
 * the operator log and API users all call back into this single instance, which is passed as
 * "this" to the exchange, the parser and each message container.
 */
public class SaraApiController implements ElementDispatcher, Controller, ControllerInterface,
		HRSMsgExchangeInterface, OperatorLog, SarBaseOwner,
		MessageControllerInterface, PositionUpdateReceiver, SarSession {

	/**
	 * Listener dispatcher; null until AddChangeListener or setSaraEventDispatcher sets it, so
	 * every notification in this class first checks it for null.
	 */
	private SaraEventDispatcher sed;

	/**
	 * Created when the 65589 message reply arrives; getRouteHandler returns null before that or
	 * when its construction failed.
	 */
	private RouteReceiverSender rrs;
	

	/**
	 * Bus name given to the four message containers; internal messages built here use
	 * getBusName(), which returns a different name.
	 */
	private static final String busName = "CONTROLLERBUS";

	/**
	 * Builds every outgoing document and parses every incoming XML string; stays null if the
	 * factory rejects a feature, because that exception is only logged.
	 */
	DocumentBuilder parser;

	/**
	 * Emptied by startAddedOper after each batch of operation documents is parsed.
	 */
	private List<Operation> unflushedOperations = new ArrayList<Operation>();


	/**
	 * Becomes true once the first 65568 reply with the active operations has been parsed; read
	 * through isFinishedLoading.
	 */
	private boolean finishedLoading =false;
	private Comparator strCmp = new StringComparator(false);
	/**
	 * Locations this client has asked the server about. getActiveOperations adds the home location
	 * when the list is empty, addSubscriptionTo adds the others, unsubscribe removes them, and
	 * getSubscription sorts the list in place.
	 */
	private List<Integer> subscribesTo = new ArrayList<Integer>();
	/**
	 * Incremented before each use, so the first internal message id of client "ws" is "ws2", then
	 * "ws3".
	 */
	private int messageCounter = 1;
	private AlarmTimer alarmTimer = new AlarmTimer();
	boolean serverIsLocal = false;
	/**
	 * Daemon timer that runs checkServerAlive; cancelled by stopThreads and shutDown.
	 */
	private Timer serverAlive;
	private boolean doRunServerAlive = true;
	@SuppressWarnings("unused")
	private boolean connectionOk = true;
	private boolean running = false;
	private SARparse myParser;
	/**
	 * Not sorted: objects are appended, and findSarObject scans it linearly with a
	 * case-insensitive id match.
	 */
	private List<SarObject> sarObjects = new ArrayList<SarObject>();
	/**
	 * Sorted by id for BinSearch and free of duplicate ids, since every insertion goes through
	 * insertIntoSortedList. It holds facts, checklist nodes, messages and effort allocations.
	 */
	private List<BinSearchInterface> myObjects = new ArrayList<BinSearchInterface>();
	/**
	 * Sorted by operation id; getOperation, isActiveOperation and every add method find operations
	 * here by binary search.
	 */
	private List<SarOperation> myOperations = new ArrayList<SarOperation>();

	/**
	 * Sorted by id, and holds resources whether or not they are activated; getActiveResources
	 * filters on isActivated.
	 */
	private List<BinSearchInterface> activeResources = new ArrayList<BinSearchInterface>();
	/**
	 * Sorted by id; getMarineCalls hands out this same list, so callers such as unsubscribe remove
	 * from it directly.
	 */
	private List<BinSearchInterface> activeMarineCalls = new ArrayList<BinSearchInterface>();
	
	private ReportMaker reportMaker;
	/**
	 * Cleared by getLoggedOn and filled later, asynchronously, by incommingOperatorLog when the
	 * 65574 reply arrives.
	 */
	private List currentOperatorLog;
	/**
	 * The four containers receive messages whose container id is not an operation; they are
	 * started only when the 65589 reply has been parsed.
	 */
	private Messages myAdmMessages;
	private Messages myLostFoundMessages;
	private Messages myPendingMessages;
	private Messages myIncomingMessages;
	/**
	 * Counts practice operations passed to addOperation, including those rejected as duplicates.
	 */
	private int myOperationCounter = 0;
	/**
	 * Set to null by shutDown, so a second shutDown only logs.
	 */
	private SaraMessageExchange myMessageExchange;
	private IDRequester idRequester;
	private boolean dispatchOpSelect = true;
	/**
	 * Cleared by stopThreads; from then on incommingMessage ignores every message.
	 */
	private boolean doHandleIncommingMessages = true;
	/**
	 * Time of the last received message; checkServerAlive warns once more than 240000 ms have
	 * passed since it.
	 */
	private long msgRecvTime;
	/**
	 * Loaded on first use by createRandomChange.
	 */
	private List opNamesList = null;
	private long startTime = 0;
	/**
	 * First element of the Tripple that searchSelect, searchCenter and searchClear hand to
	 * listeners, telling them which kind of search event it is.
	 */
	public static Integer SEARCH_SEL = new Integer(0);
	public static Integer SEARCH_REGION = new Integer(1);
	public static Integer SEARCH_CLEAR = new Integer(2);
	/**
	 * Formats the last-receipt time in the lost-connection dialog and log of checkServerAlive.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat(
	"dd.MM.yyyy HH:mm.ss");
	/**
	 * Used both as first delay and period of the watchdog. With the 240000 ms limit, a client
	 * whose last message came just after a check is warned at the third check after it, up to 360
	 * s later; the warning never comes sooner than 240 s.
	 */
	private static final int SERVERALIVE_DELAY = 120000;
	/**
	 * Read at class load; a missing or non-numeric property makes new Integer throw
	 * NumberFormatException, so the class cannot initialise.
	 */
	private static final Integer myLocation = new Integer(Props
			.getProperty("sara.local.location"));
	/**
	 * Replaced in the constructor by the host name, or by "Unknown" when the host name cannot be
	 * resolved.
	 */
	private String clientID = Props.getProperty("sara.jms.name.reply.queue");
	private RegionHelpInterface rhi = null;

	private Timer refreshCalls = null;

	/**
	 * True only when the root of a 65550 document has type "remote", ignoring case.
	 */
	private boolean isRunningRemote = false;

	/**
	 * Replaced by logOn(userName, passwd), which can set it to null.
	 */
	private PrivilegeHolder privilege = new PrivilegeHolder();
	@SuppressWarnings("unused")
	private boolean useLocalLogging = Boolean.parseBoolean(Props
			.getProperty("use.local.logging"));
	@SuppressWarnings("unused")
	private boolean useLocalServer = Boolean.parseBoolean(Props
			.getProperty("use.local.server"));

	/**
	 * Steps run in order: parser, message containers, client id, config directory, exchange, then
	 * parser and receiving, since the exchange must exist before it can start receiving and the
	 * SARparse must exist before messages arrive.
	 */
	public SaraApiController() throws SaraNotCreateException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Incoming messages are parsed with this builder; external entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Parameter entities and external DTD loading are switched off too; the last is a
			// feature of the Apache-based parser, and a factory that lacks it throws
			// ParserConfigurationException.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Log.printStackTrace(e);
		}
		startTime = System.currentTimeMillis();

		myAdmMessages = new Messages(busName, IDHelper.ADM, Messages.TYPE_ADM_MESSAGES, this);
		myLostFoundMessages = new Messages(busName, IDHelper.LOST, Messages.TYPE_LOST_MESSAGES, this);
		myIncomingMessages = new Messages(busName, IDHelper.INCOM, Messages.TYPE_INCOMING_MESSAGES, this);
		myPendingMessages = new Messages(busName, IDHelper.PEND, Messages.TYPE_PENDING_MESSAGES, this);
		try {
			// The host name becomes the client id used as sender of requests and as prefix of
			// internal message ids.
			clientID = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			clientID = "Unknown";
		}
		// mkdir creates only the last directory level, so a missing parent leaves the directory
		// uncreated without an error.
		File lFile = new File(Const.CLIENT_CONFIG_DIR);
		if (!lFile.exists()) {
			lFile.mkdir();
		}
		// The exchange class is chosen by the "exchange.class" property; it needs a public
		// (boolean, HRSMsgExchangeInterface) constructor and must be a SaraMessageExchange.
		String exchangeName = Props.getProperty("exchange.class",
				"no.welraria.hrs.sar.comm.HRSMsgExchange");
		try {
			Class exchClass = Class.forName(exchangeName);
			Constructor con = exchClass.getConstructor(boolean.class,
					HRSMsgExchangeInterface.class);
			myMessageExchange = (SaraMessageExchange) con.newInstance(true,
					this);
		} catch (Exception e) {
			// Any failure to load, construct or cast the configured class falls back to
			// HRSMsgExchange with the same arguments.
			myMessageExchange = new HRSMsgExchange(true, this);
		}

		
		// isOk false is read as another instance already running on this machine, and creation is
		// refused.
		if (!myMessageExchange.isOk()) {
			shutDown();
			throw new SaraNotCreateException(
					"SARA er allerede startet opp p\u00e5 denne maskinen.");
		}
		myParser = new SARparse(this, true, "CONTROLLERBUS");
		// Receiving starts before any subscription; startRecvMessages later subscribes to
		// locations.
		myMessageExchange.startReceive(null);
		idRequester = new IDRequester(myMessageExchange);

		// Starting the clock at construction lets the first watchdog run measure silence from
		// start-up.
		msgRecvTime = System.currentTimeMillis();
		doRunServerAlive = true;
		serverAlive = new Timer(true);
		// The task catches Throwable because an exception escaping a java.util.Timer task ends the
		// timer thread and stops all later checks.
		serverAlive.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					checkServerAlive();
				} catch (Throwable e) {
					Log.printStackTrace(e);
				}
			}
		}, SERVERALIVE_DELAY, SERVERALIVE_DELAY);

		// Marine-call expiry runs only in the KR feature set.
		if (Version.getFeatureSet().equalsIgnoreCase("KR")) {
			initKR();
		}
		// Registered with the SarAccessService singleton only after construction has succeeded.
		SarAccessService.getInstance().register(this);
	}

	/**
	 * Starts a daemon timer that runs checkCalls every 60 s, first after 60 s.
	 */
	private void initKR() {
		refreshCalls = new Timer(true);
		refreshCalls.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				checkCalls();
			}
		}, 60000, 60000);
	}

	/**
	 * Deletes marine calls that this controller owns and that are older than the configured age.
	 * Calls added through addFactList or addFact with an empty target get this controller as
	 * owner.
	 */
	private void checkCalls() {
		try {
			ArrayList<BinSearchInterface> theCalls = new ArrayList<BinSearchInterface>();
			// Works on a copy because delete can remove calls from activeMarineCalls during the
			// loop.
			theCalls.addAll(activeMarineCalls);
			// A non-numeric property throws NumberFormatException, which the catch below logs, so
			// nothing is deleted in that run.
			int maxCallAgeHours = Integer.parseInt(Props.getProperty(
					"sara.marinecall.max-age-hours", "48"));
			// The 1000L literal makes the product long before it can overflow int: 48 hours gives
			// 48 * 3,600,000 = 172,800,000 ms subtracted from now.
			long timeLimit = System.currentTimeMillis() - maxCallAgeHours *
				1000L * 60L * 60L;
			for (int i = 0; i < theCalls.size(); i++) {
				FactMarineCall aCall = (FactMarineCall) theCalls.get(i);
				if (aCall.getOwner() == this &&
						aCall.getCallTime() < timeLimit) {
					// An empty field name makes delete remove the whole call, not one element of
					// it.
					delete(aCall.getItemName(), "", "", System
							.currentTimeMillis());
				}
			}
		} catch (Throwable e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Resets the watchdog's reference time without a message having arrived.
	 */
	public void setServerAlive() {
		msgRecvTime = System.currentTimeMillis();
	}

	/**
	 * Wraps the failure in a SaraMessageException for listeners; without a dispatcher only the
	 * stack trace is logged.
	 */
	public void handleMessageException(Exception e, Object o) {
		SaraException se = new SaraMessageException(e);
		if (sed != null) {
			sed.exception(se);
		} else {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Passes the operation id to listeners with no object attached, and only while
	 * setDispatchOpselect has left dispatching on.
	 */
	public void setActiveOp(String opId) {
		if (dispatchOpSelect)
			if (sed != null) {
				SarBaseObject lObject = null;
				sed.setValue(opId, lObject);
			}
	}

	/**
	 * Listeners get the new flag wrapped in a BoolObj, also when it turns dispatching off.
	 */
	public void setDispatchOpselect(boolean aDispatch) {
		dispatchOpSelect = aDispatch;
		if (sed != null) {
			SarBaseObject lObject = null;
			sed.setValue(new BoolObj(aDispatch), lObject);
		}
	}

	/**
	 * Created on first call and reused afterwards.
	 */
	public ReportMaker getReportMaker() {
		if (reportMaker == null) {
			reportMaker = new ReportMaker();
		}
		return reportMaker;
	}

	public List getCurrentOperatorLog() {
		return currentOperatorLog;
	}

	public Messages getPending() {
		return myPendingMessages;
	}

	/**
	 * getActiveOperations runs first, so the 65568 request carries the subscription list (filled
	 * with the home location if empty) before the exchange subscribes to the home location and to
	 * location -1.
	 */
	public void startRecvMessages() throws NamingException, IOException {
		getActiveOperations();
		myMessageExchange.subscribe(myLocation);
		myMessageExchange.subscribe(new Integer(-1));
	}

	/**
	 * Builds a new list each call; with all false, finished operations are left out.
	 */
	public List<Operation> getMyOperations(boolean all) {
		Iterator<SarOperation> it = myOperations.iterator();
		ArrayList<Operation> lList = new ArrayList<Operation>();
		while (it.hasNext()) {
			Operation lOp = (Operation) it.next();
			if (all || !lOp.isFinished()) {
				lList.add(lOp);
			}
		}
		return lList;
	}

	public int getPendingMessageCount() {
		return myPendingMessages.getCount();
	}

	public Object getInternalValue() {
		return this;
	}

	public String getValueAsString() {
		return "SaraApiController";
	}

	public Object getValueAsObject() {
		return this;
	}

	public Object getProperty(String key) {
		return "SaraApiController";
	}

	public boolean isSubscribingTo(Integer aLocation) {
		return subscribesTo.contains(aLocation);

	}

	/**
	 * Sorts subscribesTo itself, so later walks over the list, such as in addSubscriptionList, see
	 * ascending order.
	 */
	public Integer[] getSubscription() {
		Collections.sort(subscribesTo);
		return (Integer[]) subscribesTo
				.toArray(new Integer[subscribesTo.size()]);
	}

	public boolean canSubscribeTo(Integer aLocation) {
		return true;
	}

	/**
	 * Combines the client id with the incremented counter; both ids of one message differ when it
	 * is called twice for one message.
	 */
	public String getInternalMessageId() {
		messageCounter++;
		return getClientId() + messageCounter;
	}

	/**
	 * Returns the live sorted list, inactive resources included, not a copy.
	 */
	public List getResources() {
		return activeResources;

	}

	/**
	 * Matches by original id, so a resource used in several operations yields one entry per
	 * operation: the formatted operation id followed by ", aktiv" or ", ikke aktiv".
	 */
	public List<String> getOperationsForResource(String aResId) {
		ArrayList<String> lList = new ArrayList<String>();
		Iterator<BinSearchInterface> it = activeResources.iterator();
		while (it.hasNext()) {
			Resource lRes = (Resource) it.next();
			if (lRes.getOrigId().equals(aResId)) {
				String opRel = IDHelper.formatOperationID(lRes.getOperation()
						.getItemName());
				if (lRes.isActivated()) {
					opRel += ", aktiv";
				} else {
					opRel += ", ikke aktiv";
				}
				lList.add(opRel);
			}
		}
		return lList;
	}

	/**
	 * Builds a new list holding only activated resources.
	 */
	public List<Resource> getActiveResources() {
		ArrayList<Resource> lList = new ArrayList<Resource>();
		Iterator<BinSearchInterface> it = activeResources.iterator();
		while (it.hasNext()) {
			Resource lRes = (Resource) it.next();
			if (lRes.isActivated()) {
				lList.add(lRes);
			}
		}
		return lList;
	}

	public SARparse getParser() {
		return myParser;
	}

	/**
	 * With onlyActiveOp true, finished operations are skipped; the ids come in sorted order of
	 * myOperations.
	 */
	public List<String> getOpIdList(boolean onlyActiveOp) {
		ArrayList<String> opIdList = new ArrayList<String>();
		ListIterator li = myOperations.listIterator();
		while (li.hasNext()) {
			Operation lOp = (Operation) li.next();
			if (!onlyActiveOp || !lOp.isFinished()) {
				opIdList.add(lOp.getItemName());
			}
		}
		return opIdList;
	}

	/**
	 * Sends a get_op request stamped with the current time to "DB" as type 65560; incoming 65560
	 * lists are handled in incommingMessage, which resets creator and state of each added
	 * operation.
	 */
	public void getOperationFromServer(String aOperationId) {
		Document doc = parser.newDocument();
		Element rt = doc.createElement("get_op");
		rt.setAttribute("datetime_data", ""
				+ Calendar.getInstance().getTime().getTime());
		rt.setAttribute("id", aOperationId);
		doc.appendChild(rt);
		send(65560, getClientId(), "DB", doc, myLocation.intValue());
	}

	/**
	 * Returns null when the id is not among the loaded operations.
	 */
	public Operation getOperation(String aOperationId) {
		BoolObj found = new BoolObj(false);
		int position = BinSearch.findObject(aOperationId, found, myOperations);
		if (found.booleanValue()) {
			return (Operation) myOperations.get(position);
		}
		return null;
	}

	/**
	 * Unlike most requests, the sender is the operation id; incoming 65562 lists are parsed and
	 * passed to listeners as documents.
	 */
	public void getReplay(String aOperationId) {
		Document doc = parser.newDocument();
		Element rt = doc.createElement("replay");
		rt.setAttribute("datetime_data", ""
				+ Calendar.getInstance().getTime().getTime());
		rt.setAttribute("id", aOperationId);
		doc.appendChild(rt);
		send(65562, aOperationId, "DB", doc, myLocation
				.intValue());
	}

	/**
	 * The position from the search is not needed, only the found flag.
	 */
	public boolean isActiveOperation(String opId) {
		BoolObj found = new BoolObj(false);
		BinSearch.findObject(opId, found, myOperations);
		return found.booleanValue();
	}

	/**
	 * Always returns null: the log arrives later as a 65574 message and is read with
	 * getCurrentOperatorLog, which stays null until it comes, because of the clearing here.
	 */
	public List getLoggedOn(int aLocation, List aActivePeriods) {
		currentOperatorLog = null;
		Pair lQuery = new Pair(new Integer(aLocation), aActivePeriods);
		try {
			myMessageExchange.sendMessage(65574, getClientId(),
					"DB", lQuery, aLocation);
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
		return null;
	}

	public int getLocation() {
		return myLocation.intValue();
	}

	/**
	 * May return null; createNewMessage treats null as failure to get an id.
	 */
	public String createInstanceId() {
		return idRequester.getObjectId();
	}

	public void sendToFactory(Document aDoc, int messageType) {
		send(messageType, getClientId(), "FACTORY", aDoc, myLocation.intValue());
	}

	/**
	 * Cancels only the watchdog timer; the KR call-expiry timer keeps running.
	 */
	public void stopThreads() {
		serverAlive.cancel();

		doHandleIncommingMessages = false;

	}

	public void addAlarmNode(AlarmNodeInterface aNode) {
		alarmTimer.addAlarmNode(aNode);
	}

	public void removeAlarmNode(AlarmNodeInterface aNode) {
		alarmTimer.removeAlarmNode(aNode);
	}

	/**
	 * Only a newly inserted operation gets this controller and is announced; a duplicate id is
	 * logged and ignored.
	 */
	public void addOperation(Operation aOperation) {
		if (aOperation.getState() == Operation.STATE_PRACTICE) {
			myOperationCounter++;
		}

		if (insertIntoSortedList(aOperation.getID(), aOperation, myOperations)) {
			aOperation.setController(this);
			if (sed != null) {
				sed.notifyAdd(aOperation, null);
			}
		} else {
			Log.warning("Hendelsen " + aOperation.getItemName()
					+ " eksisterer allerede, legges ikke til");
		}
	}

	/**
	 * Duplicates are judged by equals on sarObjects, and only SarFact members are also indexed in
	 * myObjects; a member whose id is already there is logged and skipped.
	 */
	public void addObject(SarObject aObject, String addNodeToId) {
		if (!sarObjects.contains(aObject)) {
			sarObjects.add(aObject);
			for (Iterator<SarBaseObject> it = aObject.getObjects().iterator(); it
					.hasNext();) {
				SarBaseObject fact = (SarBaseObject) it.next();
				if (fact instanceof SarFact) {
					if (!insertIntoSortedList(((SarFact) fact).getID(),
							(BinSearchInterface) fact, myObjects)) {
						Log.warning("Unable to insert fact"
								+ ((SarFact) fact).getLabel() + " in object "
								+ aObject.getName());
					}

				}
			}
			// The operation is looked up without a null check, so an unknown id fails here after
			// the object has been recorded.
			SarOperation so = getOperation(addNodeToId);
			aObject.setOperation(so);
			((Operation) so).addObject(aObject);
			if (sed != null) {
				sed.notifyAdd(aObject, so);
			}
		}
	}

	/**
	 * An empty or null target means marine calls; otherwise the facts go to the operation or
	 * resource with that id. Any exception is logged, so a partly processed list is possible.
	 */
	public void addFactList(List aFactList, String addFactToID) {
		try {
			BoolObj found = new BoolObj(false);
			List newFactList = new ArrayList();
			if (addFactToID == null || addFactToID.equals(""))
			{
				// Facts without an owner are marine calls
				Iterator it = aFactList.iterator();
				while (it.hasNext()) {
					FactMarineCall call = (FactMarineCall) it.next();
					// A call must be new to both myObjects and activeMarineCalls; rejected calls
					// are removed from aFactList itself, so the caller's list must be modifiable
					// and afterwards holds only accepted calls.
					if (insertIntoSortedList(call.getItemName(), call, myObjects)) {
						if (!insertIntoSortedList(call.getItemName(), call, activeMarineCalls)) {
							it.remove();
						} else {
							call.startInfoBusConnection();
							call.setOwner(this);
						}
					} else {
						it.remove();
					}
				}
				// Listeners hear of each accepted call; a call belongs to no operation.
				for (int i = 0; sed != null && i < aFactList.size(); i++) {
					sed.notifyAdd((FactMarineCall) aFactList.get(i), null);
				}
			} else {

				// Operations are searched before resources, so an id present in both lists is
				// treated as an operation.
				int position = BinSearch.findObject(addFactToID, found,
						myOperations);
				if (!found.booleanValue()) {
					position = BinSearch.findObject(addFactToID, found,
							activeResources);
					if (found.booleanValue()) {
						Resource lResource = (Resource) activeResources
								.get(position);
						// A finished operation makes the new facts read-only.
						newFactList = startAndUpdateFacts(aFactList, lResource,
								lResource.getOperation().isFinished());
						lResource.addFactList(newFactList);
					} else {
						Log.warning("Ikke funnet objekt for addFact "
								+ addFactToID);
					}
				} else {
					Operation lOperation = (Operation) myOperations
							.get(position);
					newFactList = startAndUpdateFacts(aFactList, lOperation,
							lOperation.isFinished());
					lOperation.addFactlist(aFactList);
				}
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Returns only the facts that were new to myObjects; duplicates are skipped without a log.
	 * Listeners are told only when the owner is an Operation, so resource facts are not announced
	 * here.
	 */
	private List<Fact> startAndUpdateFacts(List aFactList,
			SarBaseOwner lOwner, boolean ownerFinihed) {
		List<Fact> newList = new ArrayList<Fact>();
		for (int i = 0; i < aFactList.size(); i++) {
			Fact lFact = (Fact) aFactList.get(i);
			if (insertIntoSortedList(lFact.getItemName(), lFact, myObjects)) {
				if (ownerFinihed) {
					lFact.setEditable(false);
				}
				lFact.startInfoBusConnection();
				lFact.setOwner(lOwner);
				newList.add(lFact);
				if (lOwner instanceof Operation && sed != null) {
					sed.notifyAdd(lFact, (Operation) lOwner);
				}
			}
		}
		return newList;
	}

	/**
	 * A fact with an empty target is kept only when it is a marine call new to activeMarineCalls;
	 * it is not indexed in myObjects, and other facts with an empty target are dropped silently.
	 */
	public void addFact(Fact aFact, String addFactToID, long time) {
		BoolObj found = new BoolObj(false);
		if (addFactToID == null || addFactToID.equals(""))
		{
			if (aFact instanceof FactMarineCall
					&& insertIntoSortedList(aFact.getItemName(), aFact, activeMarineCalls)) {
				aFact.startInfoBusConnection();
				aFact.setOwner(this);
			}
		} else {
			int position = BinSearch.findObject(addFactToID, found,
					myOperations);
			if (!found.booleanValue()) {
				position = BinSearch.findObject(addFactToID, found,
						activeResources);
				if (found.booleanValue()) {
					Resource lResource = (Resource) activeResources
							.get(position);
					if (insertIntoSortedList(aFact.getItemName(), aFact, myObjects)) {
						if (lResource.getOperation().isFinished()) {
							aFact.setEditable(false);
						}
						aFact.startInfoBusConnection();
						aFact.setOwner(lResource);
						lResource.addFact(aFact);
						// Facts with reserved original ids get no internal "added" message; all
						// others get one dated with time.
						if (!IDHelper.isReserved(aFact.getOrigId())) {
							freeFactAdded(aFact, lResource, time);
							aFact.setChanged();

						}
					}
				} else {
					Log.warning("Ikke funnet objekt for addFact");
				}
			} else {
				// For an operation owner the owner is set before the info bus connection starts,
				// the reverse of the resource branch.
				Operation lOperation = (Operation) myOperations.get(position);
				if (insertIntoSortedList(aFact.getItemName(), aFact, myObjects)) {
					if (lOperation.isFinished()) {
						aFact.setEditable(false);
					}

					aFact.setOwner(lOperation);
					aFact.startInfoBusConnection();
					lOperation.addFact(aFact);
					if (!IDHelper.isReserved(aFact.getOrigId())) {
						freeFactAdded(aFact, lOperation, time);

					}
					if (sed != null) {
						sed.notifyAdd(aFact, lOperation);
					}
				}
			}
		}
	}

	/**
	 * Uses the position returned for a missing id as the insertion point, which keeps the list
	 * sorted; a position at or past the end appends. Returns true only when the item was inserted,
	 * so callers treat false as a duplicate id.
	 */
	private boolean insertIntoSortedList(String aId,
			BinSearchInterface aItem, List sortedList) {
		BoolObj found = new BoolObj(false);
		int position = BinSearch.findObject(aId, found, sortedList);
		if (!found.booleanValue()) {
			if (position < sortedList.size()) {
				sortedList.add(position, aItem);
			} else {
				sortedList.add(aItem);
			}
		}
		return !found.booleanValue();

	}

	/**
	 * The resource gets its operation before the duplicate check, so a rejected resource still
	 * refers to it. An unknown operation id does nothing and logs nothing.
	 */
	public void addResource(Resource aResource, String addResourceToID,
			List factsAboutResource) {
		BoolObj found = new BoolObj(false);
		int position = BinSearch
				.findObject(addResourceToID, found, myOperations);
		if (found.booleanValue()) {
			Operation lOperation = (Operation) myOperations.get(position);
			aResource.setOperation(lOperation);
			if (insertIntoSortedList(aResource.getItemName(), aResource, activeResources)) {
				// The resource must already be in activeResources here, because addFactList finds
				// the facts' owner by searching that list for this id.
				addFactList(factsAboutResource, aResource.getItemName());
				aResource.startInfoBusConnection();
				lOperation.addResource(aResource);

				if (sed != null) {
					sed.notifyAdd(aResource, lOperation);
				}
			} else {
				Log.warning("Ressurs er allerede knyttet til hendelse "
						+ IDHelper.formatOperationID(addResourceToID));
			}
		}
	}

	/**
	 * Logs a warning both for an unknown operation and for a node id already present; only a new
	 * node is added to the operation's checklist.
	 */
	public void addCheck(ChecklistNode aChecklistNode, String addNodeToID) {
		BoolObj found = new BoolObj(false);
		int position = BinSearch
				.findObject(addNodeToID, found, myOperations);

		if (found.booleanValue()) {
			Operation lOperation = (Operation) myOperations.get(position);
			if (insertIntoSortedList(aChecklistNode.getItemName(),
					aChecklistNode, myObjects)) {
				aChecklistNode.setOperation(lOperation);
				aChecklistNode.startInfoBusConnection();

				lOperation.getChecklist().add(aChecklistNode);

				if (sed != null) {
					sed.notifyAdd(aChecklistNode, lOperation);
				}
			} else {
				Log.warning("Sjekklistenode ' "
						+ aChecklistNode.getLabel()
						+ "' eksisterer allerede i SaraApiController.addCheck");
			}

		} else {
			Log.warning("Hendelse " + addNodeToID
					+ " ikke funnet i SaraApiController.addcheck");
		}

	}
	
	/**
	 * Only nodes new to myObjects are passed to the checklist, while the front page URL is set
	 * even when no node is new.
	 */
	public void addChecklist(List aChecklistNodeList, String frontpageURL,
			String addChecklistNodeToID) {
		ArrayList<ChecklistNode> newList = new ArrayList<ChecklistNode>();
		BoolObj found = new BoolObj(false);
		int position = BinSearch.findObject(addChecklistNodeToID, found,
				myOperations);

		if (found.booleanValue()) {
			Operation lOperation = (Operation) myOperations.get(position);
			for (int i = 0; i < aChecklistNodeList.size(); i++) {
				ChecklistNode lChecklistNode = (ChecklistNode) aChecklistNodeList
						.get(i);
				if (insertIntoSortedList(lChecklistNode.getItemName(),
						lChecklistNode, myObjects)) {

					lChecklistNode.setOperation(lOperation);
					lChecklistNode.startInfoBusConnection();
					newList.add(lChecklistNode);
					if (sed != null) {
						sed.notifyAdd(lChecklistNode, lOperation);
					}

				}
			}
			Checklist lCheck = lOperation.getChecklist();
			lCheck.setURL(frontpageURL);
			lCheck.addChecklist(newList);
		} else {
			Log.warning("Ikke funnet objekt for addChecklistNode");
		}

	}

	/**
	 * The controller is set even on a duplicate; only a new message gets an info bus connection
	 * and is filed. The target is an operation id or one of the four container ids.
	 */
	public void addMessage(Message aMessage, String addMessageToId) {
		BoolObj found = new BoolObj(false);

		aMessage.setController(this);
		if (insertIntoSortedList(aMessage.getItemName(), aMessage, myObjects)) {
			aMessage.startInfobusConnection();
			found.setValue(false);
			int position = BinSearch.findObject(addMessageToId, found,
					myOperations);
			if (found.booleanValue()) {
				Operation lOperation = (Operation) myOperations.get(position);
				lOperation.addMessage(aMessage);
				// Each action of the message becomes its own internal message, spaced 10 ms apart
				Iterator it = aMessage.getActionList().iterator();
				Date lDate = aMessage.getGivenAsDate();
				int count = 10;
				while (it.hasNext()) {
					String lAction = (String) it.next();
					// The same Date is advanced by a step that grows by 10 ms, so for given time T
					// the actions get T+10, T+30, T+60.
					lDate.setTime(lDate.getTime() + count);
					count += 10;
					String lId = getInternalMessageId();
					Message lMess = new Message(getBusName(), lId, lId,
							"\u00a4 INTERN", "\u00a4 TILTAK", lDate, lDate, lDate, lAction,
							"", "", addMessageToId, Message.TYPE_ACTION, aMessage
									.getOrigId());
					// Each action message goes through addMessage for the same operation, so it is
					// indexed and filed like any other message before being linked back with
					// acActMsg.
					addMessage(lMess, addMessageToId);

					aMessage.acActMsg(lMess);
				}
				if (sed != null) {
					sed.notifyAdd(aMessage, lOperation);
				}

			} else {

				// A target that is neither an operation nor one of the four container ids leaves
				// the message only in myObjects.
				if (addMessageToId.equals(IDHelper.ADM)) {
					myAdmMessages.addMessage(aMessage);
				} else if (addMessageToId.equals(IDHelper.LOST)) {
					myLostFoundMessages.addMessage(aMessage);
				} else if (addMessageToId.equals(IDHelper.INCOM)) {
					myIncomingMessages.addMessage(aMessage);
				} else if (addMessageToId.equals(IDHelper.PEND)) {
					myPendingMessages.addMessage(aMessage);
				}

			}
		}
	}

	/**
	 * Updates the operation type first, then adds the new facts and checklist, and finally files
	 * an internal note carrying opType, dated with time. An unknown operation only logs an error.
	 */
	public void newOperationType(List factList, List checkList,
			String checkURL, String operationId, String opType, long time) {
		BoolObj found = new BoolObj(false);
		int position = BinSearch.findObject(operationId, found, myOperations);
		if (found.booleanValue()) {
			try {
				((Operation) myOperations.get(position)).newOperationType(
						factList, checkList);
				addFactList(factList, operationId);
				addChecklist(checkList, checkURL, operationId);
				Date lDate = new Date(time);
				// getInternalMessageId is called twice, so the two ids of this message differ, for
				// example "ws5" and "ws6".
				Message lMess = new Message(getBusName(),
						getInternalMessageId(), getInternalMessageId(),
						"\u00a4 INTERN", "\u00a4 NY HENDELSESTYPE", lDate, lDate, lDate,
						opType, "", "", operationId, Message.TYPE_INTERNAL,
						"");
				addMessage(lMess, operationId);
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
		} else {
			Log.error("Hendelse ikke funnet ved ny hendelsestype");
		}
	}

	/**
	 * Searches myObjects, then sarObjects, then activeMarineCalls. Listeners get the change
	 * together with the object whenever one was found, even when applying the change threw.
	 */
	public void change(ChangeObject aChangeObj) {
		BoolObj found = new BoolObj(false);
		int position = BinSearch.findObject(aChangeObj.getObjID(), found,
				myObjects);
		SarBaseObject lSarBase = null;
		if (found.booleanValue()) {
			try {
				lSarBase = (SarBaseObject) myObjects.get(position);
				// Relation changes go to changeRelations and all other types to change; the object
				// must be Changeable for the second cast.
				if (aChangeObj.getFactType() == Fact.FACTTYPE_RELATION) {
					((SarBaseObject) myObjects.get(position))
							.changeRelations(aChangeObj);
				} else {
					((Changeable) myObjects.get(position))
							.change(aChangeObj);
				}
			} catch (Exception e) {
				Log.printStackTrace(
						"Object: " + aChangeObj.getObjID() + ", class: "
								+ myObjects.get(position).getClass().getName(),
						e);
			}
		} else {
			position = findSarObject(aChangeObj.getObjID(), found, sarObjects);
			if (found.booleanValue()) {
				try {
					lSarBase = (SarBaseObject) sarObjects
							.get(position);
					// Members of sarObjects take only relation changes; other change types are
					// skipped but still passed to listeners below.
					if (aChangeObj.getFactType() == Fact.FACTTYPE_RELATION) {
						((SarBaseObject) sarObjects
								.get(position)).changeRelations(aChangeObj);
					}
				} catch (Exception e) {
					Log.printStackTrace(
							"Object: " + aChangeObj.getObjID() + ", class: "
									+ sarObjects.get(
											position).getClass().getName(), e);
				}

			} else {
				position = BinSearch.findObject(aChangeObj.getObjID(), found,
						activeMarineCalls);
				if (found.booleanValue()) {
					lSarBase = (SarBaseObject) activeMarineCalls.get(position);
					((Changeable) activeMarineCalls.get(position))
							.change(aChangeObj);
				} else {
					Log.error(aChangeObj.getObjID()
							+ " not found in change\n" + aChangeObj.toString());
				}
			}
		}
		if (sed != null && lSarBase != null) {
			sed.setValue(aChangeObj, lSarBase);
		}

	}

	/**
	 * Linear scan with a case-insensitive id match; sets found and returns -1 when no object
	 * matches.
	 */
	private int findSarObject(String objID, BoolObj found, List<SarObject> sarObjects2) {
		int pos = 0;
		for (SarObject so:sarObjects2) {
			if (objID.equalsIgnoreCase(so.getID())) {
				found.setValue(true);
				return pos;
			}
			pos++;
		}
		found.setValue(false);
		return -1;
		
	}

	/**
	 * Tries, in order, operations, the myObjects index, resources, sarObjects and, if no note text
	 * was produced, marine calls. An operation is removed without an internal note; every other
	 * removal that yields text files a deletion note dated aTime.
	 */
	public boolean delete(String aObjId, String aFieldName, String aComment,
			long aTime) {
		BoolObj found = new BoolObj(false);
		int position = BinSearch.findObject(aObjId, found, myOperations);
		if (found.booleanValue()) {
			Operation lOperation = (Operation) myOperations.get(position);
			myOperations.remove(position);
			lOperation.remove();
			if (sed != null) {
				sed.dataItemDeleted(lOperation, null);
			}
			return true;
		} else {
			found.setValue(false);
			String messText = null;
			String opId = null;
			position = BinSearch.findObject(aObjId, found, myObjects);
			if (found.booleanValue()) {
				// An empty field name removes the whole object from the index; any other value
				// keeps it and names one element to delete.
				Object lObject = aFieldName.equals("") ? myObjects.remove(position) : myObjects.get(position);
				if (lObject instanceof ChecklistNode) {
					ChecklistNode lNode = (ChecklistNode) lObject;
					lNode.deleted();
					messText = "Sjekklistepunkt " + lNode.getLabel()
							+ " slettet: " + aComment;
					opId = lNode.getOperation().getItemName();
				} else if (lObject instanceof Fact
						&& !aFieldName.equals("")) {
					((Fact) lObject)
							.deleteEl(Integer.parseInt(aFieldName));
					return true;
				}
				if (lObject instanceof Fact) {
					Fact lFact = (Fact) lObject;
					// The note goes to the fact's related operation only when that operation also
					// owns the fact; a fact owned by a resource of operation X has owner id
					// different from X and falls back to the default operation or ADM.
					if (lFact.getIdOfRelatedOperation() != null
							&& lFact.getIdOfRelatedOperation().equals(
									lFact.getIdOfOwner())) {
						opId = lFact.getIdOfRelatedOperation();
					} else {
						opId = (getDefaultOperation() != null ? getDefaultOperation()
								.getItemName()
								: IDHelper.ADM);
					}
					messText = lFact.deleted(aComment);
				}
				if (lObject instanceof EffortAllocation) {
					((EffortAllocation) lObject).deleted();
				}
				if (sed != null) {
					sed.dataItemDeleted((SarBaseObject) lObject, null);
				}
			} else {

				found.setValue(false);
				position = BinSearch.findObject(aObjId, found, activeResources);
				if (found.booleanValue()) {
					Resource lRes = (Resource) activeResources.remove(position);
					messText = "Ressurs " + lRes.getName() + " slettet: "
							+ aComment;
					lRes.deleted();
					opId = lRes.getOperation().getItemName();
					if (sed != null) {
						sed.dataItemDeleted(lRes, null);
					}
				} else if ((position = findSarObject(aObjId, found, sarObjects)) >= 0) {
					// An object leaves its operation together with its facts.
					SarObjectImpl lObj = (SarObjectImpl) sarObjects.remove(position);
					opId = lObj.getOperation().getItemName();
					lObj.getOperation().removeObject(lObj);
					lObj.remove();
					messText = "Objekt " + lObj.getObjectType() + " " + lObj.getName() + " slettet: " + aComment;
					if (sed != null) {
						sed.dataItemDeleted(lObj, null);
					}
				}
			}
			if (messText == null) {
				position = BinSearch.findObject(aObjId, found,
						activeMarineCalls);
				if (found.booleanValue()) {
					Fact lFact = (Fact) activeMarineCalls
							.remove(position);
					messText = lFact.deleted(aComment);
					opId = (getDefaultOperation() != null ? getDefaultOperation()
							.getItemName()
							: IDHelper.ADM);
				}
			}
			if (messText != null) {
				String lId = getInternalMessageId();
				Date lDate = new Date(aTime);
				Message lMess = new Message(getBusName(), lId, lId, "\u00a4 INTERN",
						" \u00a4 SLETTING", lDate, lDate, lDate, messText, "", "",
						opId, Message.TYPE_INTERNAL, "");

				addMessage(lMess, opId);
			}

			return found.booleanValue();
		}

	}

	/**
	 * Bus name of every internal message and of messages from createNewMessage.
	 */
	public String getBusName() {
		return "ApiBus";
	}

	/**
	 * Debug listing; every non-Operation entry must be an InfobusProducer for the cast.
	 */
	public void printMy() {
		for (int i = 0; i < myObjects.size(); i++) {
			if (myObjects.get(i) instanceof Operation) {
				Log.println(((Operation) myObjects.get(i)).getItemName());
			} else {
				Log.println(((InfobusProducer) myObjects.get(i)).getItemName());
			}
		}

	}

	/**
	 * Sends a create_op request to "FACTORY" as type 65564 with location, operation type, this
	 * client as creator and state 2 for practice or 0 otherwise; a base fact is embedded as a
	 * child. A null location is resolved first, possibly by a dialog.
	 */
	public void initiateNewOperation(String opName, boolean practice,
			Fact basedOn, Integer location) {
		Document doc = parser.newDocument();
		Element rt = doc.createElement("create_op");
		rt.setAttribute("datetime_data", ""
				+ Calendar.getInstance().getTime().getTime());
		if (location == null) {
			location = getLocationForNewOp();
		}
		rt.setAttribute("location", location.toString());
		rt.setAttribute("op_type", opName);
		rt.setAttribute("creator", getClientId());
		rt.setAttribute(
				"state",
				"" + (practice ? 2 : 0));
		if (basedOn != null) {
			rt.appendChild(basedOn.getFactAsXmlElement(doc));
		}
		doc.appendChild(rt);

		send(65564, getClientId(), "FACTORY", doc, myLocation
				.intValue());
	}

	/**
	 * Needs at least one subscription; getActiveOperations makes sure of that by adding the home
	 * location to an empty list. With exactly one, it is returned without asking.
	 */
	private Integer getLocationForNewOp() {

		Integer[] subs = getSubscription();
		if (subs.length > 1) {
			String[] locs = new String[subs.length];
			for (int i = 0; i < subs.length; i++) {
				locs[i] = IDHelper.getLocationName(subs[i]);
			}
			// With several subscriptions the user picks one, and the choice index maps straight
			// into the sorted subscription array. A closed dialog returns -1 and falls back to the
			// home location, the preselected choice.
			int ans = JOptionPane.showOptionDialog(null,
					"Velg lokasjon for hendelse", "Lokasjon",
					JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
					null, locs, IDHelper.getLocationName(myLocation));

			return ans < 0 ? myLocation : subs[ans];
		}
		return subs[0];
	}

	/**
	 * Delegates with no base fact.
	 */
	public void initiateNewOperation(String opName, int type, boolean practice,
			Integer addToLoc) {
		initiateNewOperation(opName, practice, null, addToLoc);
	}

	/**
	 * Writes the categories as one serialized object, replacing any earlier file; a null list only
	 * ensures the directory exists.
	 */
	public void newOpTypes(List categories) {
		File c = new File(Const.CLIENT_CONFIG_DIR);
		if (!c.exists()) {
			c.mkdirs();
		}
		if (categories != null) {
			File f = new File(Const.OPERATION_TYPES_FILE);
			if (f.exists())
				f.delete();
			try {
				FileOutputStream os = new FileOutputStream(
						Const.OPERATION_TYPES_FILE);
				ObjectOutputStream oos = new ObjectOutputStream(os);
				oos.writeObject(categories);
				oos.close();
				os.close();
			} catch (Exception badEncoding) {
				Log.printStackTrace(badEncoding);
				return;
			}
		}
	}


	public boolean delete(String aObjId, String aFieldName, int factType,
			String aComment, long aTime) {
		return delete(aObjId, aFieldName, aComment, aTime);
	}
	

	/**
	 * Debug listing that also reports when the first two operations are the same instance.
	 */
	public void printObjects() {
		Object o = null;
		for (int i = 0; i < myObjects.size(); i++) {
			o = myObjects.get(i);
			if (o instanceof Operation) {
				Log.println("Objekt " + i + " = "
						+ ((Operation) o).getItemName());
			} else {
				Log.println("Objekt " + i + " = "
						+ ((InfobusProducer) o).getItemName());
			}
		}
		Log.println("Antall hendelser = " + myOperations.size());
		if (myOperations.size() > 1) {
			if (myOperations.get(0) == myOperations.get(1)) {
				Log.println("Objekt 0 og 1 er like");
			}
		}
	}

	public void searchRes(SearchResults results, String type) {
		try {
			SarBaseObject lObject = null;
			if (sed != null) {
				sed.setValue(results, lObject);
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
		}

	}

	/**
	 * Status 1 files an internal note in the target operation saying the source was merged into
	 * it; any other status deletes the source operation if it is loaded.
	 */
	public void merge(String fromOpId, String toOpId, long time, int status) {
		BoolObj found = new BoolObj(false);
		if (status == 1) {
			int pos = BinSearch.findObject(toOpId, found, myOperations);
			if (found.booleanValue()) {
				Operation toOp = (Operation) myOperations.get(pos);

				Date lDate = new Date(time);
				Message lMess = new Message(getBusName(), getInternalMessageId(), getInternalMessageId(), "\u00a4 INTERN", "\u00a4 SL\u00c5TT SAMMEN", lDate, lDate, lDate,
								IDHelper.formatOperationID(fromOpId) + " sl\u00e5tt sammen med denne", "", "", toOpId, Message.TYPE_INTERNAL, "");
				
				addMessage(lMess,toOpId);
			}
		} else {
			found.setValue(false);
			BinSearch.findObject(fromOpId, found, myOperations);
			if (found.booleanValue())
				delete(fromOpId, null, null, time);
		}
	}

	public String toString() {
		return "SaraApiController";
	}


	/**
	 * The four-argument form sends to "ALL", and the five-argument forms log the message unless
	 * told otherwise.
	 */
	public final void send(int type, String sender, Document aDoc,
			int aLocation) {
		send(type, sender, "ALL", aDoc, aLocation);
	}

	public final void send(int type, String sender, Document aDoc,
			int aLocation, boolean logMsg) {
		send(type, sender, "ALL", aDoc, aLocation, logMsg);
	}

	public final void send(int type, String sender, String recipient,
			Document aDoc, int aLocation) {
		send(type, sender, recipient, aDoc, aLocation, true);
	}


	public void commit(String operationId) {
		// Removing the list ends the commit, so later sends for the same operation go out directly
		// again. When no beginCommit was made for the id, or nothing was buffered, nothing is sent.
		List<Element> elList = changes.remove(operationId);
		if (elList != null && !elList.isEmpty()) {
			// A fresh document is built so that the buffered roots, which still belong to their
			// own documents, are imported rather than moved.
			Document doc = getDocumentBuilder().newDocument();

			// The first buffered update is imported and the update objects of the others are added
			// to it, so a single 65547 message carries them in the order they were sent. An added
			// update object without a given time gets its own update's time, at least 1 ms after
			// the one before, so a later change of the same fact is not dropped as no newer.
			long lGiven = 0;
			for (Element elem : elList) {
				if (doc.getDocumentElement() == null) {
					doc.appendChild(doc.importNode(elem, true));
					lGiven = Long.parseLong(elem.getAttribute("datetime_data"));
				} else {
					for (Node nod = elem.getFirstChild(); nod != null; nod = nod.getNextSibling()) {
						Element lObj = (Element) doc.getDocumentElement().appendChild(doc.importNode(nod, true));
						if (!lObj.hasAttribute("given_time")) {
							// For buffered updates stamped 1000, 1000 and 1005 with one child
							// each, the first root is kept, the second child gets 1001 and the
							// third 1005.
							lGiven = Math.max(lGiven + 1, Long.parseLong(elem.getAttribute("datetime_data")));
							lObj.setAttribute("given_time", Long.toString(lGiven));
						}
					}
				}
			}
			try {
				// Sent with the operation id as sender to the location encoded in that id,
				// straight to the exchange, so it is never buffered again.
				myMessageExchange.sendMessage(65547, operationId, "ALL",
						doc, IDHelper.getLocationOfOperation(operationId), true);
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
		}
	}


	
	
	/**
	 * Passing the home location means no location dialog is shown.
	 */
	public void createNewOperation (String opType, boolean isExercise) {
		initiateNewOperation(opType, isExercise, null, getLocation());
	}
	
	/**
	 * The id must belong to a loaded operation, since getOperation returns null otherwise.
	 */
	public void finishOperation(String operationId) {
		Operation op = getOperation(operationId);
		op.sendFinishedMessage();
	}



	
	/**
	 * An already open list is left alone, so repeated beginCommit calls for one id share one
	 * buffer and one commit sends everything.
	 */
	public void beginCommit(String operationId) {
		List<Element> lList = new ArrayList<Element>();
		if (!changes.containsKey(operationId)) {
			changes.put(operationId, lList);
		}
	}
	
	/**
	 * Insertion-ordered map from operation id to the update roots held back for it.
	 */
	public Map<String, List<Element>> changes = new LinkedHashMap<String, List<Element>>();
	
	public final void send(int type, String sender, String recipient,
			Document aDoc, int aLocation, boolean logMsg) {
		// Changes for an operation inside beginCommit/commit are held back until commit
		List<Element> elList = changes.get(sender);
		// Only an update (type 65547, root "update") sent with the operation id as sender is
		// buffered, and only while beginCommit has opened a list for that id. Every other message,
		// an element removal (65547, root "delete") too, goes straight to the exchange.
		if (type == 65547 && elList != null && aDoc.getDocumentElement().getNodeName().equals("update")) {
			// Only the root element is stored, still owned by aDoc, so the caller must not change
			// that document before commit imports it.
			elList.add(aDoc.getDocumentElement());
		} else {
			try {
				myMessageExchange.sendMessage(type, sender, recipient, aDoc,
						aLocation, logMsg);
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
		}
	}


	/**
	 * Commands are never buffered and are sent without logging.
	 */
	public final void send(int type, String sender, String recipient,
			ServerCommand command, int aLocation) {
		try {
			myMessageExchange.sendMessage(type, sender, recipient, command,
					aLocation, false);
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Messages id built from index 0 and the home location.
	 */
	public String getIdOfRelatedOperation() {
		return IDHelper.getMessagesID(0, myLocation);
	}

	/**
	 * Returns null, so this owner has no item name.
	 */
	public String getItemName() {
		return null;
	}

	/**
	 * Looks in myObjects, sarObjects and activeResources, and finally among operations, returning
	 * null when none has the id.
	 */
	public SarBaseObject getObject(String objectId) {
		BoolObj found = new BoolObj(false);
		int position = BinSearch.findObject(objectId, found, myObjects);
		if (found.booleanValue()) {
			return (SarBaseObject) myObjects.get(position);
		} else {
			position = findSarObject(objectId, found, sarObjects);
			if (found.booleanValue()) {
				return (SarBaseObject) sarObjects.get(position);
			}
			position = BinSearch.findObject(objectId, found, activeResources);
			if (found.booleanValue()) {
				return (SarBaseObject) activeResources.get(position);
			}
		}
		return getOperation(objectId);
	}

	/**
	 * This controller as owner is never finished, so facts it owns stay editable.
	 */
	public boolean isFinished() {
		return false;
	}

	/**
	 * The comment, when non-empty, is appended after "   ...", and the third date of the message
	 * is the change's given time.
	 */
	public void createChangeMessage(String aDescription, ChangeObject aChange) {
		String lId = getInternalMessageId();
		// A marine call's note is filed as delete() files them: in the default operation, or ADM
		String opId = (getDefaultOperation() != null ? getDefaultOperation().getItemName() : IDHelper.ADM);
		Date lDate = new Date(aChange.getTime());
		int lMessageType = Message.TYPE_INTERNAL;
		String typeText = "";
		String mesText = (!aChange.getComment().equals("") ? aDescription
				+ "   ..." + aChange.getComment() : aDescription);
		Message lMess = new Message(getBusName(), lId, lId, "\u00a4 INTERN",
				typeText, lDate, lDate, new Date(aChange.getGivenTime()),
				mesText, "", "", opId, lMessageType, "");
		addMessage(lMess, opId);

	}

	/**
	 * Removes the fact from activeMarineCalls by equals; returns the note text only when it was
	 * there, otherwise null.
	 */
	public String factDeleted(Fact aFact, String aComment) {
		if (activeMarineCalls.remove(aFact)) {
			return "Anrop " + aFact.toString() + " er fjernet :" + aComment;
		} else {
			return null;
		}
	}

	public Object incommingMessage(int msgType, String sender, String receiver,
			Object msg) {
		// Messages are ignored after stopThreads and when null; every path returns null.
		if (doHandleIncommingMessages && msg != null) {
			// Any handled message counts as a sign of a live server.
			msgRecvTime = System.currentTimeMillis();
			Document lDoc = null;
			switch (msgType) {
			case 65550: {
				Document doc = (Document) msg;
				myParser.myParse(doc);
				isRunningRemote = doc.getDocumentElement().getAttribute("type")
						.equalsIgnoreCase("remote");
				break;
			}
			case 65558: {
				// A false result from the id requester is reported to listeners as an id that
				// could not be made.
				if (!idRequester.handleIncommingRequest((Document) msg)) {
					if (sed != null) {
						sed.publishMessage("Kunne ikke lage id");
					}

				}
				break;
			}
			case 65560: {
				// Each list entry is an XML string; a parse failure of one entry is logged and the
				// rest are still parsed. An empty list or another type tells listeners the
				// finished operation was not found.
				if (msg instanceof ArrayList && ((ArrayList) msg).size() > 0) {
					ArrayList aList = (ArrayList) msg;
					ListIterator li = aList.listIterator();
					while (li.hasNext()) {
						try {
							String lDocString = (String) li.next();
							StringReader lStrRead = new StringReader(lDocString);
							lDoc = parser.parse(new InputSource(lStrRead));
							Element root = lDoc.getDocumentElement();
							// For "add" documents the first operation element gets an empty
							// creator and state 1 before parsing.
							if (root.getNodeName().equals("add")) {

								Element lNode = (Element) root
										.getElementsByTagName("operation")
										.item(0);
								if (lNode != null) {
									lNode.setAttribute("creator", "");
									lNode.setAttribute("state", "1");
								}
							}
							myParser.myParse(lDoc);
							lStrRead.close();
							// Pauses 2 ms between documents.
							Thread.sleep(2);
						} catch (SAXException se) {
							Log.printStackTrace(se);
						} catch (IOException ioe) {
							Log.printStackTrace(ioe);
						} catch (Exception e) {
							Log.printStackTrace(e);
						}
					}
					startAddedOper();
				} else {
					if (sed != null) {
						sed.publishMessage("Avsluttet hendelse ikke funnet");
					}
				}

				break;
			}
			// Parses every entry into a document list for listeners; the operation in the first
			// document gets this client as creator and state 1. An empty list tells listeners that
			// an operation must be finished before it can be replayed.
			case 65562: {
				ArrayList lList = (ArrayList) msg;
				ArrayList<Document> docList = new ArrayList<Document>();
				ListIterator lIt = lList.listIterator();
				while (lIt.hasNext()) {
					try {
						String lDocString = (String) lIt.next();
						StringReader lStrRead = new StringReader(lDocString);
						lDoc = parser.parse(new InputSource(lStrRead));
						docList.add(lDoc);

						lStrRead.close();
					} catch (SAXException se) {
						Log.printStackTrace(se);
					} catch (IOException ioe) {
						Log.printStackTrace(ioe);
					} catch (Exception e) {
						Log.printStackTrace(e);
					}
				}
				if (lList.size() > 0) {
					Element root = docList.get(0).getDocumentElement();
					Element lNode = (Element) root.getElementsByTagName(
							"operation").item(0);
					if (lNode != null) {
						lNode.setAttribute("creator", getClientId());
						lNode.setAttribute("state", "1");
					}
					
					SarBaseObject lObject = null;
					if (sed != null) {
						sed.setValue(docList, lObject);
					}
				} else {
					if (sed != null) {
						sed
								.publishMessage("En hendelse m\u00e5 v\u00e6re avsluttet\nfor \u00e5 kunne avspilles.\n\nDu kan avslutte en hendelse,\navspille den og s\u00e5 gjen\u00e5pne den.");
					}

				}
				break;
			}
			// The payload is a text shown to listeners.
			case 65564: {
				if (sed != null) {
					sed.publishMessage((String) msg);
				}
				break;
			}
			// Parses the returned operation documents; an empty or non-list payload tells
			// listeners the operation named by the sender could not be reopened.
			case 65570: {
				if (msg instanceof ArrayList && ((ArrayList) msg).size() > 0) {
					ArrayList lList = (ArrayList) msg;
					parseStringList(lList);

				} else {
					if (sed != null) {
						sed.publishMessage("Kunne ikke \u00e5pne hendelse "
							+ IDHelper.formatOperationID(sender) + " igjen");
					}
				}
				startAddedOper();
				break;
			}
			// Both types are accepted and ignored.
			case 65573:
			case 65587: {
				break;
			}
			case 65574: {
				// The payload is a list whose first two entries are consumed by
				// incommingOperatorLog.
				List lOpList = (List) msg;
				incommingOperatorLog(lOpList, sender);
				break;
			}
			case 65578: {
				if (sed != null) {
					sed.publishMessage((String) msg);
				}
				break;
			}
			case 65579: {
				// The root carries the message id and container id written by sendDeleteMessage.
				Document doc = (Document) msg;
				Element root = doc.getDocumentElement();
				removeMessage(root.getAttribute("id"), root
						.getAttribute("containerId"));
				break;
			}
			// The shutdown is delayed 500 ms on a daemon timer so listeners get the notice set
			// below first; shutDown ends the process.
			case 65581: {
				stopThreads();
				Log.println("Klient avsluttet fordi server er stengt ned");
				Timer shutDownTimer = new Timer(true);
				shutDownTimer.schedule(new TimerTask() {
					public void run() {
						try {
							shutDown();
						} catch (Throwable e) {
							Log.printStackTrace(e);
						}
					}
				}, 500);
				SarBaseObject lObject = null;
				if (sed != null) {
					sed.setValue("SARA klient avsluttet fordi server er stengt ned",
						lObject);
				}
				break;
			}
			// As for 65581, but listeners get a SaraServerException instead of a text.
			case 65582: {
				stopThreads();
				SaraException se = new SaraServerException(
						"Klient avsluttet fordi server har fjernet den fra distribusjonslisten");
				Log.warning("Klient avsluttet fordi server har fjernet den fra distribusjonslisten");
				Timer shutDownTimer = new Timer(true);
				shutDownTimer.schedule(new TimerTask() {
					public void run() {
						try {
							shutDown();
						} catch (Throwable e) {
							Log.printStackTrace(e);
						}
					}
				}, 500);
				if (sed != null) {
					sed.exception(se);
				}
				break;
			}
			case 65589: {
				ArrayList lList = (ArrayList) msg;
				// The stored messages are parsed before the four containers start, then the route
				// handler is created; its failure is logged and leaves rrs null.
				parseStringList(lList);
				myAdmMessages.start();
				myLostFoundMessages.start();
				myPendingMessages.start();
				myIncomingMessages.start();
				try {
					rrs = new RouteReceiverSender(this);
				} catch (Exception e) {
					Log.printStackTrace("Feil ved oppretting av RouteReceiver", e);
				}
				break;
			}
			case 65591: {
					Document doc = (Document) msg;
					String strtime = doc.getDocumentElement().getAttribute(
							"datetime_data");
					// An empty datetime_data attribute gives -1; the notification dialog is closed
					// in either case.
					long time = (strtime.equalsIgnoreCase("") ? -1 : Long
							.parseLong(strtime));
					myIncomingMessages.closeDialogNotification();
				break;
			}
			case 65565: {
					Document doc = (Document) msg;
					myParser.myParse(doc);
					startAddedOper();
					break;
				}
			// Replies with active operations, both the first one and those sent for
			// addSubscriptionTo. Messages are requested only while the ADM container has not
			// started, so later replies do not ask again.
			case 65568: {
				ArrayList lList = (ArrayList) msg;
				parseStringList(lList);
				startAddedOper();
				if (!myAdmMessages.isStarted()) {
					getMessages();
				}
				finishedLoading = true;
				break;
			}
			// Any other type must carry a Document, which goes straight to the parser.
			default: {
				myParser.myParse((Document) msg);
			}
			}

			return null;
		} else
			return null;

	}

	/**
	 * Takes a copy of unflushedOperations and empties the list.
	 */
	private void startAddedOper() {
		List<Operation> addedOps = new ArrayList<Operation>(
				unflushedOperations);
		unflushedOperations.clear();
	}

	/**
	 * A location already in subscribesTo is ignored; otherwise the exchange subscribes and
	 * addSubscriptionTo records it and asks for its active operations.
	 */
	public void subscribe(Integer aLocation)
			throws NamingException, IOException {
		if (!subscribesTo.contains(aLocation)) {
			myMessageExchange.subscribe(aLocation);
			addSubscriptionTo(aLocation);
		}
	}

	/**
	 * Subscribes, as subscribe() does, to every base location except our own: records the
	 * subscription, subscribes the exchange and requests the active operations.
	 */
	public void subScribeAll() {
		Integer[] locations = IDHelper.getBaseLocations();
		for (int i = 0; i < locations.length; i++) {
			// The home location is skipped; a failure for one location is logged and the others
			// are still tried.
			if (locations[i].intValue() != myLocation.intValue()) {
				try {
					subscribe(locations[i]);
				} catch (Exception e) {
					Log.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * Runs on a new thread so the caller does not wait. Operations located at aLocation are
	 * removed and reported to listeners, with each operation given as its own parent.
	 */
	public void unsubscribe(final Integer aLocation) {
		Thread lThread = new Thread("Unsubscribethread") {
			public void run() {
				try {
					if (subscribesTo.contains(aLocation)) {
						myMessageExchange.unsubscribe(aLocation);
						ListIterator it = myOperations.listIterator();
						while (it.hasNext()) {
							Operation lOp = (Operation) it.next();
							if (IDHelper.getLocationOfOperation(lOp.getItemName()) == aLocation
									.intValue()) {
								it.remove();
								lOp.remove();
								if (sed != null) {
									sed.dataItemDeleted(lOp, lOp);
								}
							}
						}
						subscribesTo.remove(aLocation);
					}
					// In the KR feature set, marine calls whose responsible location is aLocation
					// are removed from the live call list and disconnected from the info bus, even
					// when the location was not subscribed.
					if (Version.getFeatureSet().equalsIgnoreCase("KR")) {
							List calls = getMarineCalls();
						Iterator it = calls.iterator();
							while (it.hasNext()) {
								FactMarineCall call = (FactMarineCall) it
										.next();
								Integer responsible = call.getResponsible();
								if (responsible != null
										&& responsible.equals(aLocation)) {
									it.remove();
									call.stopInfoBusConnection();
								}
							}
						}
				} catch (Exception e) {
					Log.printStackTrace("Feil ved unsubscribe av lokasjon "
							+ aLocation, e);
				}
			}
		};
		lThread.start();

	}

	/**
	 * Tells listeners "Shutdown", shuts the exchange down with the subscription list, and the
	 * finally block always ends the process with exit code 0, whatever fails.
	 */
	public void shutDown() {
		try {
			if (sed != null) {
				SarBaseObject lObject = null;
				sed.setValue("Shutdown", lObject);
			}
			if (myMessageExchange != null) {
				serverAlive.cancel();
				myMessageExchange.shutDown(subscribesTo);
				myMessageExchange = null;
			} else {
				Log.println("MessageExchenge ==null in shutdown");
			}


		} catch (Throwable e) {
			Log.printStackTrace(e);

		} finally {
			System.exit(0);
		}
	}

	/**
	 * Objects come from the SarBaseObjectFactory singleton; a checklist node gets the operation
	 * named by basisIdent, which is null when that operation is not loaded.
	 */
	public SarBaseObject createInstance(String name, String basisIdent,
			int instanceType, String instanceId) {
		SarBaseObject lObject = SarBaseObjectFactory.getInstance().createObject(name, basisIdent,
				instanceType, instanceId);
		// A checklist node is sent out (createOut) through its operation, the one of basisIdent.
		if (lObject instanceof ChecklistNode) {
			((ChecklistNode) lObject).setOperation(getOperation(basisIdent));
		}
		return lObject;

	}

	/**
	 * Maps the list type to its file and replaces that file with the serialized list; an unknown
	 * type or a null list writes nothing. Both streams are closed in finally, and close errors are
	 * ignored.
	 */
	public void newAdmList(List aList, String type) {
		File c = new File(Const.CLIENT_CONFIG_DIR);
		if (!c.exists()) {
			c.mkdirs();
		}
		String fileName = null;
		if (type.equals("fact_list")) {
			fileName = Const.FACTS_FILE;
		} else if (type.equals("facts_for_summary")) {
			fileName = Const.FACTS_FOR_SUMMARY_FILE;
		} else if (type.equals("facts_for_operation_search")) {
			fileName = Const.FACTS_FOR_SEARCH_FILE;
		} else if (type.equals("facts_for_resource_search")) {
			fileName = Const.FACTS_FOR_RESOURCE_SEARCH_FILE;
		} else if (type.equals("facts_for_resource_header")) {
			fileName = Const.FACTS_FOR_RESOURCE_HEADER_FILE;
		} else if (type.equals("facts_for_name_search")) {
			fileName = Const.FACTS_FOR_NAME_SEARCH_FILE;
		} else if (type.equals("attribute_fact_mapping")) {
			fileName = Const.RESOURCE_FACT_MAP_FILE;
		} else if (type.equals("object_types")) {
			fileName = Const.OBJECT_TYPES_FILE;
		}
		FileOutputStream os = null;
		ObjectOutputStream oos = null;
		if (aList != null && fileName != null) {
			File f = new File(fileName);
			if (f.exists())
				f.delete();
			try {
				os = new FileOutputStream(fileName);
				oos = new ObjectOutputStream(os);
				oos.writeObject(aList);
			} catch (Exception badEncoding) {
				Log.printStackTrace(badEncoding);
				return;
			} finally {
				try {
					if (oos != null)
						oos.close();
				} catch (IOException ex) {
				}
				try {
					if (os != null)
						os.close();
				} catch (IOException ex) {
				}
			}
		}

	}

	/**
	 * An allocation whose id is already indexed is ignored. A new one is indexed even when its
	 * operation is not loaded; only with a loaded operation is it attached, marked distributed and
	 * its facts indexed.
	 */
	public void addSearchPlanObject(EffortAllocation so) {
		BoolObj found = new BoolObj(false);
		int position = BinSearch.findObject(so.getId(), found,  myObjects);
		if (!found.booleanValue()) {
			insertIntoSortedList(so.getId(), so, myObjects);
		position = BinSearch.findObject(so.getOpId(), found, myOperations);
		if (found.booleanValue()) {
			Operation lOp = (Operation) myOperations.get(position);
			lOp.addEffortAllocation(so);
			so.setOperation(lOp);
			so.setDistributed(true);
			startAndUpdateFacts(so.getFactList(), lOp, lOp.isFinished());
			}
		}
	}

	/**
	 * A log-on item has end time 0, and the log-off item below has start time 0; an item that
	 * yields no XML element is not sent.
	 */
	public void logOn(String user, long date, String role, int aLocation) {
		OperatorLogItem lOpLgIt = new OperatorLogItem(user, role, "", date, 0,
				aLocation);
		sendLogItem(lOpLgIt);
	}

	public void logOff(String user, long date, String byWhom, int aLocation) {
		OperatorLogItem lOpLgIt = new OperatorLogItem(user, "", byWhom, 0,
				date, aLocation);
		sendLogItem(lOpLgIt);
	}

	/**
	 * Sent to "DB" as type 65573 from this client at the home location.
	 */
	public void sendLogItem(OperatorLogItem aOpLgIt) {
		Document doc = parser.newDocument();
		Element opLogIt = aOpLgIt.getOperatorLogItemAsXmlElement(doc);
		if (opLogIt != null) {
			doc.appendChild(opLogIt);
			send(65573, getClientId(), "DB", doc, myLocation.intValue());
		}
	}

	/**
	 * Receivers handle 65579 in removeMessage, which looks the message up as container id, a dot
	 * and the original id, so the container id sent here must be the one used when filing.
	 */
	public void sendDeleteMessage(Message aMess, String aContainerId) {
		Document lDoc = parser.newDocument();
		Element root = lDoc.createElement("removemessage");
		root.setAttribute("id", aMess.getOrigId());
		root.setAttribute("location", "" + getLocation());
		root.setAttribute("containerId", aContainerId);
		lDoc.appendChild(root);
		try {
			myMessageExchange.sendMessage(65579,
					getClientId(), "ALL", lDoc, getLocation());
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Returns null when no instance id could be obtained; otherwise the message is already
	 * connected to this controller and the info bus.
	 */
	public Message createNewMessage() {
		String lId = createInstanceId();
		if (lId != null) {
			Message lMessage = new Message(getBusName(), lId, Message.TYPE_HRS);
			lMessage.setController(this);
			lMessage.startInfobusConnection();
			return lMessage;
		} else {
			return null;
		}
	}

	/**
	 * Listeners receive a Tripple of the search kind, the id and the search type.
	 */
	public void searchSelect(String anId, String aSearchType) {
		Tripple lTrip = new Tripple(SEARCH_SEL, anId, aSearchType);
		try {
			if (sed != null) {
				SarBaseObject lObject = null;
				sed.setValue(lTrip, lObject);
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * The coordinate list is passed on as the Tripple's second element.
	 */
	public void searchCenter(List aCoordList, String aSearchType) {
		Tripple lTrip = new Tripple(SEARCH_REGION, aCoordList, aSearchType);
		try {
			if (sed != null) {

				SarBaseObject lObject = null;
				sed.setValue(lTrip, lObject);
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * A clear carries no second element.
	 */
	public void searchClear(String aSearchType) {
		Tripple lTrip = new Tripple(SEARCH_CLEAR, null, aSearchType);
		try {
			if (sed != null) {

				SarBaseObject lObject = null;
				sed.setValue(lTrip, lObject);
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Reuses the description's own document: its current root is removed, and the description is
	 * wrapped in add and add_to_op elements. The message goes to the operation's location through
	 * the exchange directly, so it is never buffered by beginCommit.
	 */
	public void addToOp(String aOpId, Element aObjectDescr) {
		Document doc = aObjectDescr.getOwnerDocument();
		if (doc.getDocumentElement() != null) {
			doc.removeChild(doc.getDocumentElement());
		}
		Element rt = doc.createElement("add");
		rt.setAttribute("datetime_data", ""
				+ System.currentTimeMillis());
		Element toObj = doc.createElement("add_to_op");
		toObj.setAttribute("id", aOpId);
		toObj.appendChild(aObjectDescr);
		rt.appendChild(toObj);
		doc.appendChild(rt);
		try {
			myMessageExchange.sendMessage(65546, aOpId, "ALL",
					doc, IDHelper.getLocationOfOperation(aOpId));
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Draws val from 0 to 99: below 94 with a non-empty index changes a random editable fact, and
	 * below 45 only a location or area fact. The rest up to 97, or any val below 94 when myObjects
	 * is empty, changes an operation; 98 and 99 create an operation.
	 */
	public void createRandomChange() {
		int val = (int) (Math.random() * 100.0);
		if (val < 94 && myObjects.size() > 0) {
			boolean getAreaLocation = false;
			if (val < 45) {
				getAreaLocation = true;
			}
			boolean ok = false;
			// The loop ends only when it draws an editable fact of the wanted kind, so such a fact
			// must be present in myObjects.
			while (ok == false) {
				val = (int) (Math.random() * myObjects.size());
				Object lFt = myObjects.get(val);
				if ((getAreaLocation == false || (lFt instanceof FactLocation || lFt instanceof FactArea))
						&& (lFt instanceof Fact && ((Fact) lFt).isEditable())) {
					((Fact) lFt).createRandomChange();
					ok = true;
				}
			}
		} else if (val < 98) {
			// Needs at least two loaded operations before one is changed.
			if (myOperations.size() > 1) {
				val = (int) (Math.random() * myOperations.size());
				Operation lOp = (Operation) myOperations.get(val);
				lOp.createRandomChange();
			}
		} else {
			// New operations are created only while fewer than 15 are loaded, with a random active
			// type at the home location, so no dialog appears.
			if (myOperations.size() < 15) {
				if (opNamesList == null) {
					opNamesList = Read.readActiveOpTypes(true);
				}
				val = (int) (Math.random() * opNamesList.size());
				initiateNewOperation((String) opNamesList.get(val), 0, false,
						new Integer(myLocation));
			}
		}

	}

	/**
	 * Removes from the index, also dropping an Operation from myOperations, or else from
	 * activeResources; no listener is told and no note is filed.
	 */
	public void removeObject(String aId) {
		BoolObj found = new BoolObj(false);
		int position = BinSearch.findObject(aId, found, myObjects);
		if (found.booleanValue()) {
			if (myObjects.get(position) instanceof Operation) {
				BoolObj found1 = new BoolObj(false);
				int pos = BinSearch.findObject(aId, found1,
						myOperations);
				if (found1.booleanValue())
					myOperations.remove(pos);
			}
			myObjects.remove(position);
		} else {
			position = BinSearch
					.findObject(aId, found, activeResources);
			if (found.booleanValue()) {
				activeResources.remove(position);
			} else {
				Log.warning(aId + " not found in removeObject");
			}
		}
	}

	protected void finalize() {
		myMessageExchange.shutDown(subscribesTo);
	}

	
	/**
	 * Sends a get_act_op request with the subscription list to "DB" as type 65568.
	 */
	private void getActiveOperations() {
		Document doc = parser.newDocument();
		Element rt = doc.createElement("get_act_op");
		addSubscriptionList(rt, doc);
		send(65568, getClientId(), "DB", doc, myLocation.intValue());
	}

	/**
	 * Sends a get_messages request with the subscription list to "DB" as type 65589.
	 */
	private void getMessages() {
		Document doc = parser.newDocument();
		Element rt = doc.createElement("get_messages");
		addSubscriptionList(rt, doc);
		send(65589, getClientId(), "DB", doc, myLocation
				.intValue());
	}

	/**
	 * Stamps the request with the current time and lists each subscribed location; an empty
	 * subscription list is first filled with the home location. With subscriptions 3 and 7 the
	 * list holds two list_el elements with values 3 and 7.
	 */
	private void addSubscriptionList(Element rt, Document doc) {
		rt.setAttribute("datetime_data", ""
				+ Calendar.getInstance().getTime().getTime());
		Element subs = doc.createElement("subscribe_to");
		Element list = doc.createElement("list");
		if (subscribesTo.size() != 0) {
			for (int i = 0; i < subscribesTo.size(); i++) {
				Element lElem = doc.createElement("list_el");
				lElem.setAttribute("value", "" + subscribesTo
						.get(i));
				list.appendChild(lElem);
			}
		} else {
			subscribesTo.add(myLocation);
			Element lElem = doc.createElement("list_el");
			lElem.setAttribute("value", "" + myLocation);
			list.appendChild(lElem);
		}

		subs.appendChild(list);
		rt.appendChild(subs);
		doc.appendChild(rt);
	}

	/**
	 * Parses each XML string and hands it to the parser; a failure is logged and the next string
	 * is still tried, with a 1 ms pause between documents.
	 */
	private void parseStringList(List docList) {
		ListIterator li = docList.listIterator();
		while (li.hasNext()) {
			try {
				String lDocString = (String) li.next();
				StringReader lStrRead = new StringReader(lDocString);
				Document lDoc = parser.parse(new InputSource(lStrRead));
				myParser.myParse(lDoc);
				lStrRead.close();
				Thread.currentThread();
				Thread.sleep(1);
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
		}
	}

	/**
	 * Writes -1 when the file is missing or does not hold a readable serialized list, and the
	 * file's last-modified time otherwise.
	 */
	private void addToConfigQuery(Element aParent, String anAttribute,
			String aFilename) {
		File lFile = new File(aFilename);
		long lLastMod = -1;
		if (lFile.exists()) {
			if (FileUtils.getSerializedListFromFile(aFilename) != null) {
				lLastMod = lFile.lastModified();
			}
		}
		aParent.setAttribute(anAttribute, Long.toString(lLastMod));
	}


	/**
	 * Records the location first, then asks that location for its active operations as a 65568
	 * request listing only that location.
	 */
	private void addSubscriptionTo(Integer aLocation) {
		Document doc = parser.newDocument();
		Element rt = doc.createElement("get_act_op");
		rt.setAttribute("datetime_data", ""
				+ Calendar.getInstance().getTime().getTime());

		Element subs = doc.createElement("subscribe_to");
		Element list = doc.createElement("list");

		subscribesTo.add(aLocation);
		Element lElem = doc.createElement("list_el");
		lElem.setAttribute("value", "" + aLocation.intValue());
		list.appendChild(lElem);

		subs.appendChild(list);
		rt.appendChild(subs);
		doc.appendChild(rt);
		send(65568, getClientId(), "DB", doc, aLocation.intValue());

	}

	/**
	 * Marks the fact changed and files a note in the owner's container. Fact "Navn" with value "X"
	 * added to resource "Bravo" gives "Faktapunkt Navn lagt til ressurs Bravo: X"; a null value
	 * adds nothing after the label. For a resource owner, the resource id is neither an operation
	 * nor a container id, so addMessage keeps the note only in myObjects.
	 */
	private void freeFactAdded(Fact aFact, Object aOwner, long time) {
		String addedTo = "";
		aFact.setChanged();
		String addToId;
		if (aOwner instanceof Resource) {
			addedTo = " ressurs " + ((Resource) aOwner).getName();
			addToId = ((Resource) aOwner).getItemName();
		} else {
			addToId = ((Operation) aOwner).getItemName();
		}
		String lValue = aFact.getValueAsString();
		if (lValue == null) {
			lValue = "";
		} else {
			lValue = ": " + lValue;
		}
		Date lDate = new Date(time);
		Message lMess = new Message(getBusName(), getInternalMessageId(),
				getInternalMessageId(), "\u00a4 INTERN", "", lDate, lDate, lDate,
				"Faktapunkt " + aFact.getLabel() + " lagt til" + addedTo
						+ lValue, "", "", addToId, Message.TYPE_INTERNAL, "");
		addMessage(lMess, addToId);

	}


	/**
	 * Handles only the ADM, incoming and lost containers; in each case the message stays in
	 * myObjects.
	 */
	private void removeMessage(String aMessageId, String aContainerId) {
		BoolObj found = new BoolObj(false);
		int position = BinSearch.findObject(aContainerId + "." + aMessageId,
				found, myObjects);
		if (found.booleanValue()) {
			Message lMess = (Message) myObjects.get(position);
			if (aContainerId.equals(IDHelper.ADM)) {
				myAdmMessages.removeMessage(lMess);
			} else if (aContainerId.equals(IDHelper.INCOM)) {
				myIncomingMessages.removeMessage(lMess);
			} else if (aContainerId.equals(IDHelper.LOST)) {
				myLostFoundMessages.removeMessage(lMess);
			}
		}
	}

	/**
	 * Removes the first two entries from the received list, so the stored log holds only the
	 * items. It is kept only for this location, with the flag false, and when the sender matches
	 * this client id ignoring case.
	 */
	private void incommingOperatorLog(List aOpLog, String aSender) {
		// The first two entries are the location and the current-operators flag
		int lLocation = ((Integer) aOpLog.remove(0)).intValue();
		boolean lCurrentOperators = ((Boolean) aOpLog.remove(0)).booleanValue();
		if (lLocation == myLocation.intValue() && !lCurrentOperators
				&& aSender != null && aSender.equalsIgnoreCase(getClientId())) {
			currentOperatorLog = aOpLog;
		}

	}

	/**
	 * Skipped for a loopback exchange. The dialog is shown on the timer thread, and only a yes
	 * answer, which equals OK_OPTION, stops the threads and shuts down.
	 */
	private void checkServerAlive() {
		if (myMessageExchange instanceof LoopbackExchange)
			return;
		if (System.currentTimeMillis() - msgRecvTime > 240000) {
			Toolkit.getDefaultToolkit().beep();
			Log.error("SARA har mistet forbindelsen med serveren");
			int lResponse = JOptionPane
					.showConfirmDialog(null,
							"SARA har ikke mottatt melding fra serveren siden :" +
							formatter.format(new Date(msgRecvTime)) +"\n"+
							" Dersom du har sett denne meldingen f\u00f8r b\u00f8r SARA restartes, evt kj\u00f8res mot annen lokasjon. \nVil du avslutte SARA n\u00e5?",
							"Ikke kontakt med server", JOptionPane.YES_NO_OPTION);
			if (lResponse==JOptionPane.OK_OPTION) {
				stopThreads();
				Log.error("SARA avsluttes p\u00e5 grunn av brudd med serveren (siste melding mottatt "+
						formatter.format(new Date(msgRecvTime)) + ") : "+lResponse);
				shutDown();
			}
		}
	}

	/**
	 * Locks the index, then the fact, while moving it; an id that is not a FactLocation throws
	 * ClassCastException, which is logged.
	 */
	public void positionUpdated(String factId, float aLatV, float aLongV) {
		try {
			synchronized (myObjects) {
				BoolObj found = new BoolObj(false);
				int position = BinSearch.findObject(factId, found,  myObjects);
				if (found.booleanValue()) {
					FactLocation loc = (FactLocation) (myObjects.get(
							position));
					synchronized (loc) {
						loc.change(aLatV, aLongV);
					}
				}
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	public String getClientId() {
		return clientID;
	}

	public RouteReceiverSender getRouteHandler() {
		return rrs;
	}

	public DocumentBuilder getDocumentBuilder() {
		return parser;
	}

	public List getMarineCalls() {
		return activeMarineCalls;
	}

	/**
	 * Uses the home location.
	 */
	public Operation getDefaultOperation() {
		int location = getLocation();
		return getDefaultOperation(location);
	}

	/**
	 * Keeps the last match in id order among non-practice operations of the configured type at the
	 * location. A missing property matches nothing, and the result is null.
	 */
	public Operation getDefaultOperation(int location) {
		String defaultOpType = Props.getProperty("default.operation.type");
		Iterator it = myOperations.iterator();
		Operation defaultOp = null;
		while (it.hasNext()) {
			Operation lOp = (Operation) it.next();
			if (lOp.getOperationType().equalsIgnoreCase(defaultOpType)
					&& IDHelper.getLocationOfOperation(lOp.getItemName()) == location
					&&
					lOp.getState() != Operation.STATE_PRACTICE) {
				defaultOp = lOp;
			}
		}
		return defaultOp;
	}

	/**
	 * Sent as type 65591 to "ALL"; receivers close the incoming-message notification.
	 */
	public void sendCloseIncomingMessage() {
		Document lDoc = parser.newDocument();
		Element root = lDoc.createElement("closeIncomingNotification");
		root.setAttribute("location", "" + getLocation());
		root.setAttribute("time", "" + System.currentTimeMillis());
		lDoc.appendChild(root);
		try {
			myMessageExchange.sendMessage(
					65591, getClientId(), "ALL", lDoc,
					getLocation());
		} catch (Exception e) {	Log.printStackTrace(e);
		}
	}

	public RegionHelpInterface getRegionHelper() {
		return rhi;
	}

	public void setRegionHelp(RegionHelpInterface rhi) {
		this.rhi = rhi;
	}

	public String[] getUserNames() {
		return LogonUtil.getUserNames();
	}

	/**
	 * The privilege is replaced even when logon fails; true only for a non-null holder with a
	 * non-empty privilege string.
	 */
	public boolean logOn(String userName, String passwd) {
		privilege = LogonUtil.getPrivilege(userName, passwd);
		return (privilege != null && privilege.getPrivileges().length() > 0);
	}
	
	/**
	 * Each call returns a new copy of myOperations, so callers may change the list without
	 * affecting this controller.
	 */
	private SarOperations sarOps = new SarOperations() {
		public List<SarOperation> getOperations() {
			return new ArrayList<SarOperation> (myOperations);
		}
	};

	public SarOperations getOperations() {
		return sarOps;
	}

	public void loadRegistry(String regName) throws IOException, RegistryException {
		
	}

	public String findID(String name) {
		return null;
	}

	public String findName(String id) {
		return null;
	}

	public void AddChangeListener(SaraChangeListener listen) {
		// The dispatcher is created lazily. Before the first listener, all sed notifications are
		// skipped.
		if (sed==null) {
			sed = new SaraEventDispatcher();
		}
		sed.addChangeListener(listen);
	}

	/**
	 * Does nothing before a dispatcher exists.
	 */
	public void removeChangeListener(SaraChangeListener listen) {
		if (sed!= null) {
			sed.removeChangeListener(listen);
		}
	}

	public SaraEventDispatcher getSaraEventDispatcher() {
		return sed;
	}

	/**
	 * Replaces the dispatcher; null turns all notifications off.
	 */
	public void setSaraEventDispatcher(SaraEventDispatcher sed) {
		this.sed = sed;
	}

	/**
	 * True only after the first 65568 reply has been parsed.
	 */
	public boolean isFinishedLoading() {
		return finishedLoading ;
	}
}
