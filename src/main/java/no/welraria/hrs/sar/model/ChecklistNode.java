/*
 * Models one checklist element of an operation: a label, a state for each of three alert phases,
 * an optional alarm time (one-shot or repeating every alarmDelay minutes) and a history of
 * executions. Local user actions (execute, postpone, deleteAlarm, createOut, setValueEqual,
 * delete) do not change fields directly; they build an XML document and send it through the
 * operation's controller. Incoming updates are applied by change(ChangeObject), which edits the
 * fields, registers or unregisters the node as an alarm with the controller, adds internal log
 * messages and notifies bus listeners. Most methods reach the controller through the operation or
 * the checklist, so setOperation and setChecklist must run before alarm or state changes. All
 * SarBaseObject relation calls are delegated to a separate base object.
 */
package no.welraria.hrs.sar.model;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.infobus.InvalidDataException;
import javax.xml.parsers.DocumentBuilder;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.Changeable;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.InfobusProducer;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;
import no.welraria.tools.Props;
import no.welraria.tools.Tripple;

import org.tordetor.saraccess.model.SarBaseObject;
import org.tordetor.saraccess.model.SarBaseObjectImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Besides the bus producer role, the node is passed to the controller's alarm registry through
 * AlarmNodeInterface and acts as a SarBaseObject by forwarding to baseObject.
 */
public final class ChecklistNode extends InfobusProducer implements Changeable,
		AlarmNodeInterface, SarBaseObject {

	/**
	 * Built once in the constructor from origId and the bus id; every relation method at the end
	 * of the class forwards to it.
	 */
	private SarBaseObject baseObject;

	/**
	 * Definerer attributtet "delay". Verdien til attributtet skal være et tall
	 * som angir alarmens tidsintervall i minutter.
	 * 
	 */
	public static final String DELAY_ATT = "delay";

	/**
	 * Written as "true" on the datetime_data element by getAsXmlElement; copyAdm(Element) looks
	 * for it first on the node itself, then on its first datetime_data child.
	 */
	public static final String REPEATS_ATT = "repeats";

	// ----- Actions handled by changeOut
	private static final int CHECKELEMENT_EXECUTED = 0;
	/**
	 * Action codes understood only by changeOut, each selecting which XML document it builds and
	 * sends.
	 */
	private static final int CHECKELEMENT_POSTPONED = 1;
	private static final int CHECKELEMENT_CREATED = 2;
	private static final int CHECKELEMENT_ALARM_DELETED = 3;
	private static final int CHECKELEMENT_EXEC_COPY = 4;

	// ----- Fields that has to do with the various types of checkelements
	public static final int TYPE_CHECK = 0;
	/**
	 * The type is stored, serialized and parsed here but never interpreted.
	 */
	public static final int TYPE_ACTION = 1;
	/**
	 * Per-phase states; STATE_USE marks the element as active in a phase (see isEmergency), and
	 * stateToString prints "X" only for STATE_DONE.
	 */
	public static final int STATE_NOTUSE = 0;
	public static final int STATE_DONE = 1;
	public static final int STATE_USE = 2;
	
	// ----- Original ID
	private String origId = null;

	private String label = null;

	// ----- The time the alarm is supposed to fire
	private Calendar alarmTime = null;

	private Calendar oldAlarmTime = null;

	/**
	 * Serialized as the "command" attribute; actionCommandTriggered is raised when the element
	 * reaches STATE_DONE.
	 */
	private String actionCommand;

	/**
	 * When true, executing the element or deleting its alarm reschedules alarmTime to the given
	 * time plus alarmDelay minutes, and setStateForPhase keeps the alarm.
	 */
	private boolean alarmRepeats = false;

	// ----- Alarm delay in minutes
	private long alarmDelay;

	// ----- The element's type
	int type;
	
	// ----- The list containing element usage times and comments
	private List<Pair> execList = new ArrayList<Pair>();

	// ----- The state towards Uncertainty
	private int stateUncertain;

	// ----- The state towards Emergency
	private int stateEmergency;

	// ----- The state towards Standby
	private int stateStandby;

	// ----- Previous state values
	private int oldstateUncertain;

	private int oldstateEmergency;

	private int oldstateStandby;

	// ----- The phase of the current alert
	private String currentPhase;

	// ----- A reference to the operation this element belongs to
	private Operation myOperation;

	// ----- Indicates whether the ChecklistNode has been changed
	private boolean changed = false;

	// ----- A boolean telling if the alarm has been triggered.
	private boolean alarmTriggered = false;

	// ----- A boolean telling if the action command has been triggered.
	private boolean actionCommandTriggered = false;

	// ----- A boolean telling if the alarm has been fired.
	private boolean alarmFired = false;

	// ----- The Id of the message this ChecklistNode is related to
	private String idOfRelatedMessage = "";

	// ----- The text associated with this element
	private String actionText = "";

	// ----- The Checklist this element belongs to.
	private Checklist checklist;

	// ----- Constructor with relations to a Message ------------------------

	/**
	 * Creates a new ChecklistNode instance with parameters initialized to the
	 * ones given as arguments.
	 * 
	 * @param aLabel
	 *            the description of the element
	 * @param anAlarm
	 *            the time at which to trigger an alarm if the element is not
	 *            done
	 * @param aType
	 *            the type of the element
	 */
	public ChecklistNode(String aBusName, String anId, String aOrigId,
			String aLabel, String aActionText, String aIdOfRelatedMess,
			int aType, int aStateUncertain, int aStateStandby,
			int aStateEmergency, Calendar anAlarm, boolean aAlarmRepeats,
			long aAlarmDelay, String aCommand, List<Pair> aExecList) {
		// The superclass receives the bus name and id; getItemName and getBusName used throughout
		// refer to this identity.
		super(aBusName, anId);
		// The base object is keyed by both the original id and the bus id.
		baseObject = new SarBaseObjectImpl(aOrigId, anId);
		origId = aOrigId;
		label = aLabel;
		idOfRelatedMessage = aIdOfRelatedMess;
		actionText = aActionText;
		type = aType;
		// Entries are copied into this node's own list, so later additions to execList do not
		// alter the caller's list; null means an empty history.
		if (aExecList != null) {
			execList.addAll(aExecList);
		}
		stateUncertain = aStateUncertain;
		stateStandby = aStateStandby;
		stateEmergency = aStateEmergency;
		// The Calendar is stored as given, so a caller that later changes it also moves this
		// alarm; registration with the controller happens only in setChecklist.
		alarmTime = anAlarm;
		actionCommand = aCommand;
		alarmDelay = aAlarmDelay;
		alarmRepeats = aAlarmRepeats;
	}

	// ----- Constructor without relations to a Message ----------------------

	/**
	 * Creates a new ChecklistNode instance with parameters initialized to the
	 * ones given as arguments, with empty action text and no related message.
	 * 
	 * @param aLabel
	 *            the description of the element
	 * @param anAlarm
	 *            the time at which to trigger an alarm if the element is not
	 *            done
	 * @param aType
	 *            the type of the element
	 */
	public ChecklistNode(String aBusName, String anId, String aOrigId,
			String aLabel, int aType, int aStateUncertain, int aStateStandby,
			int aStateEmergency, Calendar anAlarm, boolean aAlarmRepeats,
			long aAlarmDelay, String aCommand, List<Pair> aExecList) {
		// Empty action text and an empty related-message id make isRelatedToMessage return false
		// for nodes built this way.
		this(aBusName, anId, aOrigId, aLabel, "", "", aType, aStateUncertain,
				aStateStandby, aStateEmergency, anAlarm, aAlarmRepeats,
				aAlarmDelay, aCommand, aExecList);
	}

	/**
	 * Local cleanup: removes the node from the operation's checklist, clears and unregisters the
	 * alarm with an internal log message at the current time, then disconnects from the bus; the
	 * operation must still be set when this runs.
	 */
	public void deleted() {
		getOperation().getChecklist().delete(this);
		deleteAlarm(new Date(System.currentTimeMillis()),
				"Sjekklistepunkt fjernet");
		stop();
	}

	/**
	 * Only sends a delete request for this node with the given comment; no local field is changed
	 * here.
	 */
	public void delete(String aComment) {
		DocumentBuilder parser = null;
		try {
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory
					.newInstance();
			parser = factory.newDocumentBuilder();
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			// If no builder can be made, parser stays null and the else branch only logs; nothing
			// is sent.
			Log.warning("Greide ikke lage dokumentbuilder");
		}
		if (parser != null) {
			Document doc = parser.newDocument();
			Element rt = doc.createElement("delete");
			// The timestamp is the current time as epoch milliseconds in decimal.
			rt.setAttribute("datetime_data", ""
					+ Calendar.getInstance().getTime().getTime());
			Element delObj = doc.createElement("delete_object");
			delObj.setAttribute("id", getItemName());
			delObj.setAttribute("comment", aComment);

			rt.appendChild(delObj);
			doc.appendChild(rt);
			getController().send(65548, getItemName(), doc,
					IDHelper.getLocationOfOperation(getOperation()
							.getItemName()));
		} else {
			Log.warning("Unable to delere checklistNode");
		}

	}

	/**
	 * A null operation fails on the isFinished call; a finished operation clears the alarm and its
	 * fired flags.
	 */
	public void setOperation(Operation aOperation) {
		myOperation = aOperation;
		if (aOperation.isFinished()) {
			removeAlarmTime();
		}
	}

	/**
	 * Copies administrative fields only; label, type, origId, alarmDelay and actionCommand stay as
	 * they are. The alarm Calendar is shared with the source node, and exec entries are appended,
	 * so copying twice from the same node doubles its history. Always returns true.
	 */
	public boolean copyAdm(ChecklistNode aChecklistNode) {
		alarmTime = aChecklistNode.getAlarmTime();
		alarmRepeats = aChecklistNode.isAlarmRepeats();
		actionText = aChecklistNode.getActionText();
		idOfRelatedMessage = aChecklistNode.getIdOfRelatedMessage();

		stateUncertain = aChecklistNode.getUncertainState();
		stateStandby = aChecklistNode.getStandbyState();
		stateEmergency = aChecklistNode.getEmergencyState();
		execList.addAll(aChecklistNode.getExecList());
		changed = aChecklistNode.isChanged();
		return true;
	}

	public boolean isAlarmRepeats() {
		return alarmRepeats;
	}

	public long getAlarmDelayInMinutes() {
		return alarmDelay;
	}

	/**
	 * Returns the live list, so callers that add to it change this node's history.
	 */
	protected List<Pair> getExecList() {
		return execList;
	}

	/**
	 * Reads the check_el format written by getAsXmlElement. Any exception, such as parseInt on a
	 * missing attribute (DOM returns ""), returns false but leaves fields already set in place;
	 * for example, with "type" missing the alarm time, action text and related id are still
	 * updated.
	 */
	public boolean copyAdm(Element aNode) {
		Element childEl;
		String lTimeStr;
		try {
			childEl = (Element) aNode.getElementsByTagName("datetime_data").item(0);
			if (childEl != null) {
				lTimeStr = childEl.getAttribute("date_val");
				// An empty date_val keeps the current alarmTime rather than clearing it.
				if (!(lTimeStr.equals(""))) {
					if (alarmTime == null) {
						alarmTime = Calendar.getInstance();
					}
					alarmTime.setTime(new Date(Long.parseLong(lTimeStr)));
				}
			}

			childEl = (Element) aNode.getElementsByTagName("action_text").item(0);
			if (childEl != null) {
				if (childEl.getFirstChild() != null) {
					actionText = childEl.getFirstChild().getNodeValue();
				}
			}

			// A missing attribute yields "", which isRelatedToMessage treats as no related
			// message.
			idOfRelatedMessage = aNode.getAttribute("rel_mess_id");

			Element lRepEl = aNode.hasAttribute(ChecklistNode.REPEATS_ATT) ? aNode
					: (Element) aNode.getElementsByTagName("datetime_data").item(0);
			// Only switches repeating on; a node without the attribute keeps its previous repeat
			// flag and delay.
			if ((lRepEl != null)
					&& lRepEl.getAttribute(ChecklistNode.REPEATS_ATT).equals("true")) {
				alarmRepeats = true;
				alarmDelay = Long
						.parseLong(lRepEl.getAttribute(ChecklistNode.DELAY_ATT));
			}

			type = Integer.parseInt(aNode.getAttribute("type"));
			// The attribute name "stateUncertanty" must match the spelling used in
			// getAsXmlElement.
			stateUncertain = Integer
					.parseInt(aNode.getAttribute("stateUncertanty"));
			stateStandby = Integer.parseInt(aNode.getAttribute("stateStandby"));
			stateEmergency = Integer.parseInt(aNode
					.getAttribute("stateEmergency"));

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Changes only the field; baseObject keeps the original id it was built with.
	 */
	public void setOrigIdADM(String aOrigId) {
		origId = aOrigId;
	}

	public Operation getOperation() {
		return myOperation;
	}

	/**
	 * A node that already has an alarm is registered with the controller here, which needs the
	 * checklist's operation to be set.
	 */
	public void setChecklist(Checklist aChecklist) {
		checklist = aChecklist;
		if (alarmTime != null) {
			getChecklist().getOperation().getController().addAlarmNode(this);
		}
	}

	public Checklist getChecklist() {
		return checklist;
	}

	public int getType() {
		return type;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean aIsChanged) {
		changed = aIsChanged;
	}

	public String getLabel() {
		return label;
	}

	public String getActionText() {
		return actionText;
	}

	/**
	 * An empty id is the marker for "no related message".
	 */
	public boolean isRelatedToMessage() {
		if (!(idOfRelatedMessage.equals(""))) {
			return true;
		} else {
			return false;
		}
	}

	public String getIdOfRelatedMessage() {
		return idOfRelatedMessage;
	}

	public void setLabel(String aLabel) {
		label = aLabel;
	}

	/**
	 * Each state setter keeps the previous value in the matching old field before overwriting.
	 */
	public void setStandbyState(int aState) {
		oldstateStandby = stateStandby;
		stateStandby = aState;
	}

	public void setUncertainState(int aState) {
		oldstateUncertain = stateUncertain;
		stateUncertain = aState;
	}

	public void setEmergencyState(int aState) {
		oldstateEmergency = stateEmergency;
		stateEmergency = aState;
	}

	public int getStandbyState() {
		return stateStandby;
	}

	public int getUncertainState() {
		return stateUncertain;
	}

	public int getEmergencyState() {
		return stateEmergency;
	}

	/**
	 * Returns the current state of the element
	 */
	public int getState() {
		// Yields -1 when no phase has been set or the phase name is not one of the three known
		// names.
		return getStateForPhase(currentPhase);
	}

	/**
	 * Returns the current phase of the element
	 */
	public String getPhase() {
		return currentPhase;
	}

	/**
	 * @return True: alarm has occurred, False: No alarm or alarm has been
	 *         reset. Returns the value of the boolean alarmTriggered
	 */
	public boolean isAlarmTriggered() {
		return alarmTriggered;
	}

	public boolean isActionCommandTriggered() {
		return actionCommandTriggered;
	}

	public String getActionCommand() {
		return actionCommand;
	}

	public void setActionCommand(String aCommand) {
		actionCommand = aCommand;
	}

	public void resetActionCommandTriggered() {
		actionCommandTriggered = false;
	}

	public Calendar getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(Calendar aTime) {
		alarmTime = aTime;
	}

	/**
	 * 
	 * Sets the time at wich to trigger the next alarm for this element to the
	 * specified value.
	 * 
	 * @param aTime
	 *            the time at which to set the next alarm.
	 */
	public void postpone(Calendar aTime) {
		// Only sends an alarmTime update carrying the old and new dates; alarmTime here changes
		// when such an update is applied through change().
		changeOut(aTime, CHECKELEMENT_POSTPONED, null);
	}

	public void postpone(Calendar aTime, Integer aDelay) {
		// The Pair form is sent as a repeating alarm update, with the date and/or the delay in
		// minutes.
		changeOut(new Pair(aTime, aDelay), CHECKELEMENT_POSTPONED, null);
	}

	/**
	 * Sends an update stating the corresponding checklist element as
	 * completed.
	 * 
	 */
	public void execute(String aComment, long time) {
		// The time is boxed as a Long because changeOut casts the object to Long for this action.
		changeOut(new Long(time), CHECKELEMENT_EXECUTED, aComment);
	}

	@Override
	public void setValue(Object aValue) throws InvalidDataException {
		notifyListeners();
	}

	@Override
	public Object getProperty(String propName) {
		// The same value is returned for any property name.
		return "ChecklistNode";
	}

	/**
	 * Returns the element as an object.
	 */
	@Override
	public Object getValueAsObject() {
		return this;
	}

	@Override
	public String getValueAsString() {
		return toString();
	}

	/**
	 * Every state except STATE_DONE renders as an HTML non-breaking space, which toString also
	 * uses.
	 */
	private String stateToString(int aState) {
		switch (aState) {
		case STATE_NOTUSE:
			return "&nbsp;";
		case STATE_DONE:
			return "X";
		case STATE_USE:
			return "&nbsp;";
		default:
			return "&nbsp;";
		}
	}

	public String toHTML() {
		// Builds one table row: label, then emergency, standby and uncertainty columns, then the
		// alarm column.
		String lRet = "<tr>" + "<td>" + getLabel() + "</td>";
		lRet += "<td align=center>" + stateToString(stateEmergency) + "</td>";
		lRet += "<td align=center>" + stateToString(stateStandby) + "</td>";
		lRet += "<td align=center>" + stateToString(stateUncertain) + "</td>";
		if (alarmTime != null) {
			// SHORT date and time styles in the default locale.
			DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT);
			lRet += "<td>"
					+ (alarmFired ? "Utløst " : "")
					+ dateTimeFormatter.format(alarmTime.getTime()).toString()
					+ "</td>";
		} else {
			lRet += "<td>&nbsp;</td>";
		}
		lRet += "</tr>\n";
		return lRet;
	}

	@Override
	public String toString() {
		// The alarm time is appended directly after the last state, with no separator.
		String lRet = getLabel();
		lRet += ": Nød-" + stateToString(stateEmergency);
		lRet += ", Beredskap-" + stateToString(stateStandby);
		lRet += ", Usikkerhet-" + stateToString(stateUncertain);
		if (alarmTime != null) {
			DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT);
			lRet += dateTimeFormatter.format(alarmTime.getTime()).toString();
		}
		return lRet;
	}

	@Override
	protected Object getInternalValue() {
		return this;
	}

	/**
	 * Applies a received change to this element.
	 * 
	 * @param changeObj
	 *            the change, identified by its field name
	 */
	public void change(ChangeObject changeObj) {
		// The node is marked changed before the field name is checked, so an unknown field name
		// only sets this flag.
		changed = true;

		// ----- AlarmTime
		if (changeObj.getFieldName().equals("alarmTime")) {
			// An existing Calendar is changed in place, which also moves any alarm shared through
			// copyAdm.
			if (alarmTime == null) {
				alarmTime = Calendar.getInstance();
			}

			// The new string carries the repeat flag: "true" in any letter case repeats, anything
			// else, null included, does not.
			alarmRepeats = Boolean.valueOf(changeObj.getNewString())
					.booleanValue();

			if (alarmRepeats) {
				// Integer.MIN_VALUE means no delay was sent, leaving the delay and the time as
				// they were; otherwise delay 15 with given time T gives T + 900,000 ms.
				if (changeObj.getNewInt() != Integer.MIN_VALUE) {
					alarmDelay = changeObj.getNewInt();
					alarmTime.setTimeInMillis(alarmDelay * 60000
							+ changeObj.getGivenTime());
				}
				// This runs after the delay step, so an explicit date sent together with a delay
				// wins over the delay-based time. A date left out arrives as -1.
				if (changeObj.getNewDateLong() != Long.MIN_VALUE && changeObj.getNewDateLong() != -1) {
					alarmTime.setTimeInMillis(changeObj.getNewDateLong());
				}
			} else {
				// A one-shot alarm takes the sent date as is.
				long time = changeObj.getNewDateLong();
				alarmTime.setTime(new Date(time));
			}

			// Registration happens after every alarmTime change so the controller sees the new
			// time.
			getChecklist().getOperation().getController().addAlarmNode(this);
			notifyListeners();

			// ----- State
		} else if (changeObj.getFieldName().equals("state")) {
			int lState = changeObj.getNewInt();
			// The new string is preferred as comment; the ChangeObject's comment is the fallback.
			String lComment = (changeObj.getNewString() != null ? changeObj
					.getNewString() : changeObj.getComment());
			// History entries are (phase, comment, time in ms as text); with no phase set the
			// first part is the text "null".
			execList.add(new Tripple("" + getPhase(), lComment, ""
					+ changeObj.getTime()));
			// executed may clear a one-shot alarm through setStateForPhase; a repeating one is
			// rescheduled next, e.g. given time 1,000,000 and delay 10 give 1,600,000 ms.
			executed(lState, changeObj.getTime(), changeObj.getGivenTime(),
					lComment);
			if (alarmRepeats) {
				long timeMills = changeObj.getGivenTime() + alarmDelay * 60000;
				alarmTime = Calendar.getInstance();
				alarmTime.setTimeInMillis(timeMills);

			}

			// ----- Deleted
		} else if (changeObj.getFieldName().equals("alarmDeleted")) {
			// deleteAlarm clears and unregisters the alarm and logs the change time with the new
			// string as comment.
			Date lDate = new Date(changeObj.getTime());
			deleteAlarm(lDate, changeObj.getNewString());
			if (alarmRepeats) {
				long timeMills = changeObj.getGivenTime() + alarmDelay * 60000;
				alarmTime = Calendar.getInstance();
				alarmTime.setTimeInMillis(timeMills);
				// deleteAlarm unregistered the node, so the next repeat is registered again
				getChecklist().getOperation().getController().addAlarmNode(this);

			}

			// ----- Execlist
		} else if (changeObj.getFieldName().equals("updateExec")) {
			// Appends the received entries, logs one internal message per entry and marks the
			// current phase done, which drops a one-shot alarm.
			execList.addAll(changeObj.getNewList());
			Iterator it = changeObj.getNewList().iterator();
			sendIntLogMes(it);
			setStateForPhase(getPhase(), STATE_DONE);
			notifyListeners();

		}
	}

	/**
	 * Unregisters the node, clears the alarm and fired flags, then adds an internal message whose
	 * three dates all equal aDate.
	 */
	private void deleteAlarm(Date aDate, String aComment) {
		getOperation().getController().removeAlarmNode(this);
		removeAlarmTime();
		String lOperationID = getOperation().getItemName();
		ControllerInterface lController = getOperation().getController();

		Message lMessage = new Message(getBusName(), lController
				.getInternalMessageId(), lController.getInternalMessageId(),
				"\u00A4 INTERN", "\u00A4 ALARM FJERNET", aDate, aDate, aDate,
				aComment, "", "", lOperationID, Message.TYPE_INTERNAL, "");
		lController.addMessage(lMessage, lOperationID);
	}

	// ----- The actual 'Change state' method

	private void executed(int aState, long aTime, long aGivenTime,
			String aComment) {

		// ----- Set the element's state to the given state
		setStateForPhase(currentPhase, aState);

		// ----- Log if the element has been completed
		if (aState == STATE_DONE) {
			// Only a transition to STATE_DONE is logged; the given time becomes the third message
			// date while the change time fills the first two.
			Date lDate = new Date(aTime);
			Date lGivenTime = new Date(aGivenTime);
			String lOperationID = getOperation().getItemName();
			ControllerInterface lController = getOperation().getController();
			// The label is quoted and, when a comment is present, followed by ". " and the
			// comment.
			String lLabel = "\'" + getLabel() + "\'";
			if ((aComment != null) && (!aComment.equals(""))) {
				lLabel += ". " + aComment;
			}
			Message lMessage = new Message(getBusName(), lController
					.getInternalMessageId(), lController
					.getInternalMessageId(), "\u00A4 INTERN",
					"\u00A4 SJEKKLISTE", lDate, lDate, lGivenTime, lLabel, "",
					"", lOperationID, Message.TYPE_ACTION, "");
			lController.addMessage(lMessage, lOperationID);
		}

		if (aState == STATE_DONE) {
			// Stays raised until resetActionCommandTriggered is called.
			actionCommandTriggered = true;
		}

		notifyListeners();

	}

	/**
	 * Sets the current phase of the element
	 * 
	 * @param aPhase
	 *            the new phase
	 */
	public void newPhase(String aPhase) {
		// Only selects which state getState, executed and updateExec work on; no state value
		// changes here.
		this.currentPhase = aPhase;
	}

	/**
	 * @return True: Element in use in the emergency phase, False: Not in use.
	 */
	public boolean isEmergency() {
		return stateEmergency == STATE_USE;
	}

	/**
	 * @return True: Element in use in the standby phase, False: Not in use.
	 */
	public boolean isStandby() {
		return stateStandby == STATE_USE;
	}

	/**
	 * @return True: Element in use in the uncertainty phase, False: Not in
	 *         use.
	 */
	public boolean isUncertainty() {
		return stateUncertain == STATE_USE;
	}

	/**
	 * Returns the state for the given phase
	 * 
	 * @param aPhase
	 *            the phase for wich to return the current state
	 */
	public int getStateForPhase(String aPhase) {
		// Matching is exact and case-sensitive on the three phase names; any other name yields -1.
		int lState = -1;
		if (aPhase == null) {
			return -1;
		}

		if (aPhase.equals("Usikkerhet")) {
			lState = stateUncertain;
		}
		if (aPhase.equals("Beredskap")) {
			lState = stateStandby;
		}
		if (aPhase.equals("Nød")) {
			lState = stateEmergency;
		}
		return lState;
	}

	/**
	 * Sets the state for the given phase
	 * 
	 * @param aPhase
	 *            the phase
	 * @param aState
	 *            the state
	 */
	protected void setStateForPhase(String aPhase, int aState) {
		// A null phase returns before the alarm check, so the alarm is kept.
		if (aPhase == null) {
			return;
		}

		if (aPhase.equals("Usikkerhet")) {
			stateUncertain = aState;
		}
		if (aPhase.equals("Beredskap")) {
			stateStandby = aState;
		}
		if (aPhase.equals("Nød")) {
			stateEmergency = aState;
		}

		// ----- The alarm is dropped unless the element stays in use or the alarm repeats
		if ((aState != STATE_USE) && (!alarmRepeats)) {
			// An unknown phase name with a non-USE state still drops a one-shot alarm even though
			// no state changed; this call needs the checklist to be set.
			getChecklist().getOperation().getController().removeAlarmNode(this);
			alarmTime = null;
		}
	}

	public void createOut() {
		// Sends an add request holding this node's full XML under the operation's id.
		changeOut(null, CHECKELEMENT_CREATED, null);
	}

	public boolean deleteAlarm(String reason) {
		// A null or empty reason is rejected without sending anything.
		if ((reason == null) || (reason.equals(""))) {
			return false;
		}
		changeOut(reason, CHECKELEMENT_ALARM_DELETED, null);
		return true;
	}

	public void updAdmRel(boolean uncertainty, boolean standby,
			boolean emergency, Integer alarm, String command) {
		// Each flag maps to USE or NOTUSE, so an earlier DONE state is overwritten.
		stateUncertain = uncertainty ? STATE_USE : STATE_NOTUSE;
		stateStandby = standby ? STATE_USE : STATE_NOTUSE;
		stateEmergency = emergency ? STATE_USE : STATE_NOTUSE;
		if (alarm != null) {
			if (alarmTime == null) {
				alarmTime = Calendar.getInstance();
			}
			// The minute count becomes epoch milliseconds, e.g. 30 gives a date 1,800,000 ms after
			// the epoch; no controller registration is changed here.
			alarmTime.setTime(new Date(alarm.intValue() * 60 * 1000)); // NB: time in minutes
		} else {
			alarmTime = null;
		}
		actionCommand = command;
	}

	/**
	 * Builds one XML document per action code and sends it to "ALL" at the operation's location;
	 * an unknown code builds and sends nothing. Update documents record the OS user name and the
	 * configured local location.
	 */
	protected void changeOut(Object aObject, int last_action, String aComment) {
		DocumentBuilder parser = null;
		try {
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory
					.newInstance();
			parser = factory.newDocumentBuilder();
		} catch (javax.xml.parsers.ParserConfigurationException p) {
			Log.warning("Greide ikke lage dokumentbuilder");
		}
		if (parser != null) {
			Document aDoc = parser.newDocument();

			if (last_action == CHECKELEMENT_EXECUTED) {

				Element rt = aDoc.createElement("update");
				rt.setAttribute("datetime_data", ""
						+ Calendar.getInstance().getTime().getTime());
				Element updObjState = aDoc.createElement("update_object");
				updObjState.setAttribute("id", getItemName());
				updObjState.setAttribute("origId", origId);
				updObjState.setAttribute("fieldType", "0");
				updObjState.setAttribute("field", "state");
				// For this action aObject must be a Long, otherwise the cast throws.
				updObjState.setAttribute("given_time", ((Long) aObject).toString());
				updObjState.setAttribute("changed_by", System.getProperty("user.name"));
				updObjState.setAttribute("changed_on_location", Props
						.getProperty("sara.local.location"));
				Element fromState = aDoc.createElement("num_data");
				Element toState = aDoc.createElement("num_data");
				fromState.setAttribute("format", "integer");
				// The "from" state is the state in the current phase, -1 when no phase is set; the
				// "to" state is always STATE_DONE.
				fromState.setAttribute("num_val", "" + getState());
				toState.setAttribute("format", "integer");
				toState.setAttribute("num_val", "" + STATE_DONE);
				updObjState.appendChild(fromState);
				updObjState.appendChild(toState);
				if (aComment != null) {
					Element comment = aDoc.createElement("string_data");
					comment.setAttribute("string_val", aComment);
					updObjState.appendChild(comment);
				}
				rt.appendChild(updObjState);
				aDoc.appendChild(rt);
				getController()
						.send(
								65547,
								getOperation().getItemName(),
								"ALL",
								aDoc,
								IDHelper
										.getLocationOfOperation(getOperation()
												.getItemName()));
			} else if (last_action == CHECKELEMENT_ALARM_DELETED) {
				Element rt = aDoc.createElement("update");
				rt.setAttribute("datetime_data", ""
						+ Calendar.getInstance().getTime().getTime());

				Element updObj = aDoc.createElement("update_object");
				updObj.setAttribute("id", getItemName());
				updObj.setAttribute("origId", getOrigId());
				updObj.setAttribute("fieldType", "5");
				updObj.setAttribute("field", "alarmDeleted");
				updObj.setAttribute("changed_by", System.getProperty("user.name"));
				updObj.setAttribute("changed_on_location", Props
						.getProperty("sara.local.location"));
				Element eFrom = aDoc.createElement("string_data");
				eFrom.setAttribute("string_val", "");
				Element eTo = aDoc.createElement("string_data");
				// For this action aObject must be the reason String.
				eTo.setAttribute("string_val", ((String) aObject));
				updObj.appendChild(eFrom);
				updObj.appendChild(eTo);

				rt.appendChild(updObj);
				aDoc.appendChild(rt);

				getController()
						.send(
								65547,
								getOperation().getItemName(),
								"ALL",
								aDoc,
								IDHelper
										.getLocationOfOperation(getOperation()
												.getItemName()));
			} else if (last_action == CHECKELEMENT_POSTPONED) {
				Element rt = aDoc.createElement("update");
				rt.setAttribute("datetime_data", ""
						+ Calendar.getInstance().getTime().getTime());
				Element updObj = aDoc.createElement("update_object");
				updObj.setAttribute("id", getItemName());
				updObj.setAttribute("origId", origId);
				updObj.setAttribute("fieldType", "0");
				updObj.setAttribute("field", "alarmTime");
				updObj.setAttribute("changed_by", System.getProperty("user.name"));
				updObj.setAttribute("changed_on_location", Props
						.getProperty("sara.local.location"));

				// A Calendar gives from/to dates, with an empty from value when no alarm is set; a
				// Pair replaces updObj with the ChangeObject's XML, dropping the attributes set
				// above; any other object sends an update_object without dates.
				if (aObject instanceof Calendar) {
					Element eFrom = aDoc.createElement("datetime_data");
					Element eAlarm = aDoc.createElement("datetime_data");
					String lAlarm = Long.toString(((Calendar) aObject)
							.getTime().getTime());
					eAlarm.setAttribute("date_val", lAlarm);
					eFrom
							.setAttribute(
									"date_val",
									alarmTime != null ? Long.toString(alarmTime
											.getTime().getTime()) : "");
					updObj.appendChild(eFrom);
					updObj.appendChild(eAlarm);
				} else if (aObject instanceof Pair) {
					ChangeObject co = new ChangeObject();
					co.setOrigId(origId);
					co.setObjID(getItemName());
					co.setFieldName("alarmTime");
					co.setFieldType(0);
					co.setNewString("true");

					Calendar cal = (Calendar) ((Pair) aObject).getFirst();
					Integer delay = (Integer) ((Pair) aObject).getSecond();
					// A null date or delay is left out of the ChangeObject.
					if (cal != null) {
						co.setNewDateLong(cal.getTime().getTime());
					}
					if (delay != null) {
						co.setNewInt(delay.intValue());
					}
					updObj = co.getAsXmlElement(aDoc);
				}

				rt.appendChild(updObj);
				aDoc.appendChild(rt);

				getController()
						.send(
								65547,
								getOperation().getItemName(),
								"ALL",
								aDoc,
								IDHelper
										.getLocationOfOperation(getOperation()
												.getItemName()));
			} else if (last_action == CHECKELEMENT_CREATED) {
				Element rt = aDoc.createElement("add");
				rt.setAttribute("datetime_data", ""
						+ Calendar.getInstance().getTime().getTime());
				Element toObj = aDoc.createElement("add_to_op");
				toObj.setAttribute("id", getOperation().getItemName());

				// The element is built in the same document so it can be appended without
				// importing.
				Element objEl = getAsXmlElement(aDoc);

				toObj.appendChild(objEl);
				rt.appendChild(toObj);
				aDoc.appendChild(rt);

				getController()
						.send(
								65546,
								getOperation().getItemName(),
								"ALL",
								aDoc,
								IDHelper
										.getLocationOfOperation(getOperation()
												.getItemName()));
			} else if (last_action == CHECKELEMENT_EXEC_COPY) {
				Element rt = aDoc.createElement("update");
				rt.setAttribute("datetime_data", ""
						+ Calendar.getInstance().getTime().getTime());
				Element updObj = aDoc.createElement("update_object");
				updObj.setAttribute("id", getItemName());
				updObj.setAttribute("origId", getOrigId());
				updObj.setAttribute("field", "updateExec");
				updObj.setAttribute("changed_by", System.getProperty("user.name"));
				updObj.setAttribute("changed_on_location", Props
						.getProperty("sara.local.location"));
				updObj.setAttribute("fact_type", "");
				updObj.setAttribute("fieldType", "4");

				Element eFrom = aDoc.createElement("list_data");
				Element eTo = aDoc.createElement("list_data");

				// For this action aObject must be a list of Tripple; the "from" list is always
				// empty and a null or empty list sends an empty "to" list.
				ArrayList<Tripple> lList = (ArrayList<Tripple>) aObject;

				if ((lList != null) && (lList.size() > 0)) {
					Iterator<Tripple> it = lList.iterator();
					while (it.hasNext()) {
						Tripple lTrip = it.next();
						Element lTripElem = lTrip.getAsXmlElement(aDoc);
						eTo.appendChild(lTripElem);
					}
				}
				updObj.appendChild(eFrom);
				updObj.appendChild(eTo);
				rt.appendChild(updObj);
				aDoc.appendChild(rt);

				getController()
						.send(
								65547,
								getOperation().getItemName(),
								"ALL",
								aDoc,
								IDHelper
										.getLocationOfOperation(getOperation()
												.getItemName()));
			}

		}
	}

	/**
	 * Requires the operation to be set.
	 */
	public ControllerInterface getController() {
		return getOperation().getController();
	}

	void setValueEqual(ChecklistNode aNode) {
		// Sends the other node's execution history as an updateExec change for this node.
		changeOut(aNode.getExecList(), CHECKELEMENT_EXEC_COPY, "Setvalueequal");
	}

	public void stopInfoBusConnection() {
		stop();
	}

	public void startInfoBusConnection() {
		try {
			// Start failures are logged under the label and not rethrown.
			start();
		} catch (Exception e) {
			Log.printStackTrace(label, e);
		}
	}

	public Element getAsXmlElement(Document genDoc) {
		DocumentBuilder parser = null;
		// Without a document one is created; if no builder can be made the method returns null.
		if (genDoc == null) {
			try {
				javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory
						.newInstance();
				parser = factory.newDocumentBuilder();
			} catch (javax.xml.parsers.ParserConfigurationException e) {
				Log.warning("Greide ikke lage dokumentbuilder");
			}
			if (parser == null) {
				return null;
			}
			genDoc = parser.newDocument();
		}
		Element checkEl = genDoc.createElement("check_el");
		// The id attribute is the original id, not the bus item name.
		checkEl.setAttribute("id", getOrigId());
		checkEl.setAttribute("label", getLabel());
		checkEl.setAttribute("type", "" + getType());
		checkEl.setAttribute("stateUncertanty", "" + stateUncertain);
		checkEl.setAttribute("stateStandby", "" + stateStandby);
		checkEl.setAttribute("stateEmergency", "" + stateEmergency);
		checkEl.setAttribute("command", actionCommand);
		checkEl.setAttribute("rel_mess_id", idOfRelatedMessage);

		// action_text is written only when non-empty; copyAdm then keeps the reader's previous
		// text.
		if (!actionText.equals("")) {
			Element actText = genDoc.createElement("action_text");
			actText.appendChild(genDoc.createTextNode(actionText));
			checkEl.appendChild(actText);
		}

		if ((execList != null) && (execList.size() > 0)) {
			Element exEl = genDoc.createElement("exec_list");
			Iterator<Pair> it = execList.iterator();
			while (it.hasNext()) {
				Element lElem = genDoc.createElement("list_el");
				// Each history entry is cast to Tripple and wrapped in its own list_el element.
				Tripple lTrip = (Tripple) it.next();
				Element lTripElem = lTrip.getAsXmlElement(genDoc);
				lElem.appendChild(lTripElem);
				exEl.appendChild(lElem);
			}
			checkEl.appendChild(exEl);
		}
		Element lAlarmNode = genDoc.createElement("datetime_data");
		// An empty date_val stands for no alarm; copyAdm treats it as "leave unchanged".
		if (alarmTime == null) {
			lAlarmNode.setAttribute("date_val", "");
		} else {
			lAlarmNode.setAttribute("date_val", ""
					+ alarmTime.getTime().getTime());
		}
		// The delay is written only for repeating alarms, matching how copyAdm reads it.
		if (alarmRepeats) {
			lAlarmNode.setAttribute("repeats", "true");
			lAlarmNode.setAttribute("delay", "" + alarmDelay);
		}
		// The alarm goes first, where SARparse.createCheck reads it.
		checkEl.insertBefore(lAlarmNode, checkEl.getFirstChild());

		return checkEl;
	}

	public String getOrigId() {
		return origId;
	}

	public void fireAlarm() {
		// alarmFired stays set for toHTML until removeAlarmTime; alarmTriggered can be cleared
		// separately with resetAlarmTrigger.
		alarmFired = true;
		alarmTriggered = true;
		notifyListeners();
	}

	public void resetAlarmTrigger() {
		alarmTriggered = false;
	}

	public void removeAlarmTime() {
		// Does not unregister from the controller; deleteAlarm and setStateForPhase do that
		// themselves.
		alarmFired = false;
		alarmTriggered = false;
		setAlarmTime(null);
		notifyListeners();
	}

	/**
	 * Each Tripple's second part is the comment and its third the time in ms as text; a
	 * non-numeric time throws NumberFormatException and stops the remaining messages.
	 */
	private void sendIntLogMes(Iterator it) {
		Date lDate = Calendar.getInstance().getTime();
		String lOperationID = getOperation().getItemName();
		ControllerInterface lController = getOperation().getController();
		while (it.hasNext()) {
			Tripple lTrip = (Tripple) it.next();

			String aComment = (String) lTrip.getSecond();
			lDate = new Date(Long.parseLong((String) lTrip.getThird()));
			String lLabel = "\'" + getLabel() + "\'";
			if ((aComment != null) && (!aComment.equals(""))) {
				lLabel += ". " + aComment;
			}
			Message lMessage = new Message(getBusName(), lController
					.getInternalMessageId(), lController
					.getInternalMessageId(), "\u00A4 INTERN",
					"\u00A4 SJEKKLISTE", lDate, lDate, lDate, lLabel, "", "",
					lOperationID, Message.TYPE_ACTION, "");
			lController.addMessage(lMessage, lOperationID);
		}
	}

	/**
	 * Gives every history entry the same current time in ms as text.
	 */
	protected void resetExecDatesForMerge() {
		Iterator it = execList.iterator();
		Date lDate = Calendar.getInstance().getTime();
		String s = "" + lDate.getTime();
		while (it.hasNext()) {
			Tripple lTrip = (Tripple) it.next();
			lTrip.setThird(s);
		}
	}

	/**
	 * From here on every SarBaseObject method forwards unchanged to baseObject.
	 */
	public String getBaseIdentitifer() {
		return baseObject.getBaseIdentitifer();
	}

	@Override
	public String getID() {
		return baseObject.getID();
	}

	public SarBaseObject getNamedRelation(String relName) {
		return baseObject.getNamedRelation(relName);
	}

	public void addRelation(String relContainerName, SarBaseObject aObject) {
		baseObject.addRelation(relContainerName, aObject);
	}

	public void removeRelation(String relContainerName, SarBaseObject aObject) {
		baseObject.removeRelation(relContainerName, aObject);
	}

	public void removeRelation(String relContainerName, String aObjectUid) {
		baseObject.removeRelation(relContainerName, aObjectUid);
	}

	public void changeRelations(ChangeObject co) {
		baseObject.changeRelations(co);
	}

	public void addNamedRelation(String name, SarBaseObject aObject) {
		baseObject.addNamedRelation(name, aObject);
	}

	public void removeNamedRelation(String name) {
		baseObject.removeNamedRelation(name);
	}

	public Hashtable<String, List<SarBaseObject>> getRelations() {
		return baseObject.getRelations();
	}

	public Hashtable<String, SarBaseObject> getNamedRelations() {
		return baseObject.getNamedRelations();
	}

}
