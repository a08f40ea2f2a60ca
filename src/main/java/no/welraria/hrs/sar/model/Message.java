/*
 * Holds one message (sender, receiver, text, action notes, times, attachments and flags) that can
 * be assigned to and moved between operations or message collections. Content setters take effect
 * only while the status is unfinished. Assignment, moves and time updates are not applied locally:
 * setOperation, setMessageCollection and updateTime call changeOut, which builds an XML add or
 * update document and sends it through the controller. The resulting updates come back through
 * change(), which rewrites the text and status and forwards the same update to every message
 * registered with acActMsg. setController must be called before any method that sends or removes
 * from the pending list, and the relation methods delegate to an internal SarBaseObjectImpl.
 */
package no.welraria.hrs.sar.model;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.infobus.InvalidDataException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.Changeable;
import no.welraria.hrs.sar.tools.DocumentDescriptor;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.InfobusProducer;
import no.welraria.hrs.sar.tools.gps.TrackImport;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;
import no.welraria.tools.Props;
import no.welraria.tools.UTCOffsetGen;
import no.welraria.tools.Version;
import no.welraria.tools.XmlTool;

import org.tordetor.saraccess.model.SarBaseObject;
import org.tordetor.saraccess.model.SarBaseObjectImpl;
import org.tordetor.saraccess.model.SarMessage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * En melding som kan tilordnes og flyttes mellom hendelser.
 */
public final class Message extends InfobusProducer implements Changeable, SarBaseObject, SarMessage {

    /**
     * Default flag value; because addAttribute skips empty values, a message with this flag gets
     * no flag attribute in the XML it writes.
     */
    public static final String FLAG_DEFAULT = "";

    public static final String FLAG_FOLLOW_UP = "Følg opp";

    public static final String FLAG_OK = "OK";

    public static final String FLAG_NB = "OBS";

    /**
     * Holds identity and relations; getID and every relation method delegate to it.
     */
    private SarBaseObjectImpl baseObject;
    /**
     * Messages that get the same change() calls as this one, in insertion order, so a move or time
     * update reaches them as well.
     */
    private List actMsgList = new ArrayList();
    /**
     * One of the TYPE_* values, fixed at construction and written as the "type" attribute.
     */
    private int message_type;
    private String from = "";
    private String to = "";
    private String messageText = "";
    /**
     * Copy of the text before a move notice replaces messageText; change() uses it to rebuild the
     * text on the receiving side.
     */
    private String origMsg = "";
    private String actionText = "";
    private boolean read = false;
    private String subject = "";
    private String prevID = null;
    private String category = null;
    /**
     * Set by the caller, or by changeOut to FLAG_FOLLOW_UP for KR assignments outside the own
     * organisation.
     */
    private String flag = FLAG_DEFAULT;
    /**
     * Extra attachments, created lazily by addDocument; stays null until the first one is added.
     */
    private List<DocumentDescriptor> documents = null;
    /**
     * Display number; zero means none, and getDisplayNumString then returns an empty string.
     */
    private int displayNum = 0;
    private String parentID = null;
    /**
     * Read once when the class loads; "outlook" makes getDateTimeString add a UTC offset.
     */
    private static final String GUI = Props.getProperty("sara.gui", "classic");

    /**
     * Creates the list on first use, so a message without attachments keeps documents null and
     * writes no document elements.
     */
    public void addDocument(DocumentDescriptor doc) {
        if (documents == null) {
            documents = new ArrayList();
        }
        documents.add(doc);
    }

    /**
     * Builds a new list on each call, so changes to the result do not affect the message. A
     * non-empty multUrl is listed first as a descriptor named "Generert rapport", followed by the
     * added documents in insertion order.
     */
    public List<DocumentDescriptor> getDocuments() {
        List<DocumentDescriptor> result = new ArrayList();

        // Vedlegget i multUrl tas med først som generert rapport
        if (multUrl != null && multUrl.length() > 0) {
            DocumentDescriptor legacy = new DocumentDescriptor("Generert rapport", multUrl);
            result.add(legacy);
        }

        if (documents != null) {
            result.addAll(documents);
        }
        
        return result;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Times are stored as epoch milliseconds and stay null until set; the getters return null, or
     * an empty string for the string forms, when unset.
     */
    private Long registeredTime = null;
    private Long startTime = null;
    private Long givenTime = null;
    /**
     * Attachment URL, which may contain macros that getExpandedMultUrl expands; moveAttachment
     * replaces it with the target operation's report URL.
     */
    private String multUrl = "";
    private String idOfRelatedMessage = "";
    /**
     * Starts as STATUS_UNFINISHED for a new message, or STATUS_FINISHED for one built from stored
     * data; change() sets it to STATUS_MOVED or back to STATUS_FINISHED.
     */
    private int status = 0;
    private String origId;
    private String idOfOwnerObject = "";
    /**
     * Container holding this message; when it is not an operation's message list, a move deletes
     * the message instead of marking it as moved.
     */
    private Messages messageContainer = null;
    private ControllerInterface myController;
    public static final int STATUS_UNFINISHED = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_MOVED = 2;
    /**
     * Marks the start of each action added by addAction; getActionList splits the action text on
     * it.
     */
    public static final String ACTION_DELIM = "¤ TILTAK";
    public static final String NEWOPTYPE = "¤ NY HENDELSESTYPE";
    public static final String INTERNAL = "¤ INTERN";
    public static final String REPORT = "¤ RAPPORT";
    public static final String REOPENED = "¤ GJENÅPNET";
    public static final String CLOSED = "¤ AVSLUTTET";
    public static final String MERGED = "¤ SLÅTT SAMMEN";
    /**
     * Selectors for changeOut: LAST_ASSIGN sends an add, LAST_MOVE a "moved" update and
     * LAST_UPDATETIME an updateTime update.
     */
    public static final int LAST_ASSIGN = 0;
    public static final int LAST_MOVE = 2;
    public static final int LAST_UPDATETIME = 1;
    public static final int TYPE_HRS = 0;
    public static final int TYPE_INTERNAL = 1;
    public static final int TYPE_REPORT = 2;
    public static final int TYPE_ACTION = 3;
    /**
     * These formatters are shared statics; timeFormatter and shortFormatter both produce
     * hours:minutes, and formatter adds day.month.year in front.
     */
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat(
            "HH:mm");
    private static final SimpleDateFormat formatter = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm");
    private static final SimpleDateFormat shortFormatter = new SimpleDateFormat(
            "HH:mm");
    /**
     * Field name written by changeOut for time updates, and the name change() checks to tell a
     * time update from a move.
     */
    private static final String UPDATETIMEFIELD = "updateTime";

    /**
     * Creates an empty, unfinished message with no times; the item name is used as origId and as
     * both identifiers of the base object.
     */
    public Message(String aBusName, String aItemName, int aType) {
        super(aBusName, aItemName);
        origId = aItemName;
        status = STATUS_UNFINISHED;
        message_type = aType;
        baseObject = new SarBaseObjectImpl(aItemName, aItemName);
    }

    /**
     * Rebuilds a finished message from stored values. All three dates must be non-null because
     * getTime is called on each, and origMsg starts equal to the text so a later move notice can
     * be built on top of it.
     */
    public Message(String aBusName, String aItemName, String aOrigId,
                   String aFrom, String aTo, Date aStartTime, Date aregisteredTime,
                   Date aGivenTime, String aMessageText, String aActionText,
                   String amultUrl, String aIdOfOwnerObject, int aType, String idOfARelatedMessage) {
        super(aBusName, aItemName);
        baseObject = new SarBaseObjectImpl(aOrigId, aItemName);
        origId = aOrigId;
        from = aFrom;
        to = aTo;

        messageText = aMessageText;
        origMsg = messageText;
        actionText = aActionText;
        registeredTime = new Long(aregisteredTime.getTime());
        startTime = new Long(aStartTime.getTime());
        givenTime = new Long(aGivenTime.getTime());
        multUrl = amultUrl;
        status = STATUS_FINISHED;
        idOfOwnerObject = aIdOfOwnerObject;
        message_type = aType;
        idOfRelatedMessage = idOfARelatedMessage;
    }

    public void setMessageContainer(Messages aMessCon) {
        messageContainer = aMessCon;
    }

    /**
     *  Notifies the listeners; the value itself is ignored.
     *
     * @param  aValue                   The new value value
     * @exception  InvalidDataException  Description of Exception
     */
    @Override
    public void setValue(Object aValue) throws InvalidDataException {
        notifyListeners();
    }

    /**
     *  Sets the message attribute of the Message object
     *
     */
    public void setMessage(String aMessageText) {
        // Ignored once the message is finished or moved; origMsg is kept in step so a later move
        // restores this text.
        if (status == STATUS_UNFINISHED) {
            messageText = aMessageText;
            origMsg = messageText;
        }
    }

    /**
     *  Sets the time attribute of the Message object
     *
     * @param  aDateTime  The new time value
     */
    public void setDateTime(Calendar aDateTime) {
        // A null calendar or a non-unfinished status leaves the given time unchanged.
        if ((status == STATUS_UNFINISHED) && aDateTime != null) {
            givenTime = new Long(aDateTime.getTime().getTime());
        }
    }

    /**
     * Only sends the new time to the owner; the stored given time changes when the update comes
     * back through change().
     */
    public void updateTime(Calendar aDateTime) {
        changeOut(LAST_UPDATETIME, aDateTime);
    }

    public void setStartTime(Calendar aDateTime) {
        if (aDateTime != null) {
            // Only the first non-null start time is kept, and only while the message is
            // unfinished.
            if ((status == STATUS_UNFINISHED) && startTime == null) {
                startTime = new Long(aDateTime.getTime().getTime());
            }
        }
    }

    /**
     *  Sets the from attribute of the Message object
     *
     * @param  aFrom  The new from value
     */
    public void setFrom(String aFrom) {
        if (status == STATUS_UNFINISHED) {
            // Stored upper-cased, so "oslo" becomes "OSLO"; the argument must be non-null.
            from = aFrom.toUpperCase();
        }
    }

    /**
     *  Sets the to attribute of the Message object
     *
     */
    public void setTo(String aTo) {
        if (status == STATUS_UNFINISHED) {
            // Stored upper-cased like the sender; the argument must be non-null.
            to = aTo.toUpperCase();
        }
    }

    /**
     *  Sets the multimedia url attribute of the Message object
     *
     * @param  aUrl  The new multimedia url value
     */
    public void setMultMUrl(String aUrl) {
        if (status == STATUS_UNFINISHED) {
            multUrl = aUrl;
        }
    }

    /**
     *  Sets the operation attribute of the Message object
     *
     * @param  aOperationId  The new operation value
     */
    public void setOperation(String aOperationId) {
        // The attachment is copied into the target operation before anything is sent, so the add
        // document already carries the new multUrl.
        moveAttachment(aOperationId);
        // A finished message re-assigned to its current owner, or with no owner yet, only resends
        // the add; equalsIgnoreCase returns false for a null owner, and the null check then
        // catches it.
        if ((status == STATUS_FINISHED) && (aOperationId.equalsIgnoreCase(idOfOwnerObject) || idOfOwnerObject == null || idOfOwnerObject.length() == 0)) {
            changeOut(LAST_ASSIGN, aOperationId);

        } else if (status == STATUS_UNFINISHED) { // Assign, add to log and move from pending list.
            changeOut(LAST_ASSIGN, aOperationId);
            myController.getPending().removeMessage(this);

        } else if (status == STATUS_FINISHED) {
            changeOut(LAST_ASSIGN, aOperationId);
            // Sends two move updates: one to the new operation, with id "new.origId" because the
            // new id differs from the current owner, and one to the old owner, with this message's
            // item name. Both carry the old and new owner ids.
            changeOut(LAST_MOVE, new Pair(aOperationId, aOperationId));
            changeOut(LAST_MOVE, new Pair(idOfOwnerObject, aOperationId));
            // The old copy is deleted only when the container is not an operation's messages. There
            // the old copy is kept and is marked as moved in change().
            if (messageContainer != null && messageContainer.getType() != Messages.TYPE_OPERATION_MESSAGES) {
                myController.sendDeleteMessage(this, messageContainer.getItemName());

            }
        }
    }

    public void setMessageCollection(String aMessageCollection) {
        // Follows the same three cases as setOperation, except that the attachment is not copied.
        if ((status == STATUS_FINISHED) && (aMessageCollection.equalsIgnoreCase(idOfOwnerObject) || idOfOwnerObject == null || idOfOwnerObject.length() == 0)) {
            changeOut(LAST_ASSIGN, aMessageCollection);
        } else if (status == STATUS_UNFINISHED) { // Assign, add to log and move from pending list.
            changeOut(LAST_ASSIGN, aMessageCollection);
            myController.getPending().removeMessage(this);
        } else if (status == STATUS_FINISHED) {

            Pair lPair1 = new Pair(aMessageCollection, aMessageCollection);
            Pair lPair2 = new Pair(idOfOwnerObject, aMessageCollection);
            changeOut(LAST_ASSIGN, aMessageCollection);
            changeOut(LAST_MOVE, lPair1);
            changeOut(LAST_MOVE, lPair2);
            if (messageContainer != null && messageContainer.getType() != Messages.TYPE_OPERATION_MESSAGES) {
                myController.sendDeleteMessage(this, messageContainer.getItemName());
            }
        }
    }

    public void setIdOfOwnerObject(String aId) {
        idOfOwnerObject = aId;
    }

    public void setController(ControllerInterface aController) {
        myController = aController;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * Returns a new Calendar on each call, so changing it does not change the message.
     */
    public Calendar getDate() {
        if (givenTime == null) {
            return null;
        }

        Calendar gTime = Calendar.getInstance();
        gTime.setTime(new Date(givenTime.longValue()));

        return gTime;
    }

    /**
     * Requires a given time; unlike getDateTimeString, there is no null check here.
     */
    public String getTime() {
        Date gDate = new Date(givenTime.longValue());
        String dateString = timeFormatter.format(gDate);

        return dateString;
    }

    /**
     * Returns an empty string when no given time is set. With the "outlook" GUI, the offset from
     * UTCOffsetGen is appended after a space.
     */
    public String getDateTimeString(SimpleDateFormat fmt) {
        if (givenTime != null) {
            Calendar lCal = Calendar.getInstance();
            lCal.setTime(new Date(givenTime.longValue()));
            String dateString = fmt.format(lCal.getTime());
            if (GUI.equalsIgnoreCase("outlook")) {
                dateString = dateString + " " + UTCOffsetGen.computeOffset(lCal);
            }
            return dateString;
        }

        return "";
    }

    public String getDateTimeString() {
        return getDateTimeString(formatter);
    }

    public String getTimeString() {
        return getDateTimeString(shortFormatter);
    }

    /**
     * Get the first line of a message.
     * The newlines converted to spaces,
     * and max 80 characters.
     */
    public static String getLineOne(String aString) {
        if (aString == null) {
            return "";
        }

        // Newlines become spaces before the cut, so a 100-character, two-line text gives its first
        // 80 characters on one line; shorter text is returned whole.
        String str = aString.replace('\n', ' ');
        int length = str.length();
        return str.substring(0, length > 80 ? 80 : length);
    }

    public String getLineOne() {
        return getLineOne(messageText);
    }

    public String getText() {
        return messageText;
    }

    public String getMultMUrl() {
        return multUrl;
    }

    /**
     *  Gets the valueAsString attribute of the Message object
     *
     * @return    The valueAsString value
     */
    @Override
    public String getValueAsString() {
        return this.toString();
    }// end get valueAsString

    @Override
    public Object getValueAsObject() {
        return this;
    }

    /**
     * Always returns "message".
     *
     * @param  propertyName  ignored
     * @return               "message"
     */
    @Override
    public Object getProperty(String propertyName) {
        return "message";
    }// end getProperty

    /**
     *  Gets the type attribute of the Message object
     *
     * @return    The type value
     */
    public int getType() {
        return message_type;
    }

    /**
     *  Gets the idOfOwnerObject attribute of the Message object
     *
     * @return    The idOfOwnerObject value
     */
    public String getIdOfOwnerObject() {
        return idOfOwnerObject;
    }

    /**
     *  Gets the status attribute of the Message object
     *
     * @return    The status value
     */
    public int getStatus() {
        return status;
    }

    /**
     *  Gets the asXMLElement attribute of the Message object
     *
     * @param  owner  Document that creates the element
     * @return          The asXMLElement value
     */
    public org.w3c.dom.Element getAsXmlElement(org.w3c.dom.Document owner) {
        // Writes the same attributes and children as the add message built in changeOut, except
        // that the document elements come before the body and the flag is not changed here.
        Element messEl = owner.createElement("message");
        messEl.setAttribute("id", origId);
        messEl.setAttribute("origId", origId);
        messEl.setAttribute("from", getFrom());
        messEl.setAttribute("to", getTo());
        messEl.setAttribute("given_time", "" + givenTime);
        messEl.setAttribute("start_time", "" + startTime);
        // registered_time is written as the current clock time, not the stored registeredTime.
        messEl.setAttribute("registered_time", "" + Calendar.getInstance().getTime().getTime());
        messEl.setAttribute("multmUrl", multUrl);

        messEl.setAttribute("type", "" + message_type);
        Element messBody = owner.createElement("message_body");
        messBody.appendChild(owner.createTextNode(messageText));
        addAttribute(messEl, getSubject(), "subject");
        addAttribute(messEl, getCategory(), "category");
        addAttribute(messEl, getFlag(), "flag");
        addAttribute(messEl, getPrevID(), "prevID");
        addAttribute(messEl, getParentID(), "parentID");
        addDocumentDescriptorElements(owner, messEl);
        messEl.appendChild(messBody);
        messEl.setAttribute("relMesId", idOfRelatedMessage);
        org.w3c.dom.Element actionEl = owner.createElement("action_text");
        actionEl.appendChild(owner.createTextNode(actionText));
        messEl.appendChild(actionEl);

        return messEl;
    }

    /**
     *  Gets the startAsLong attribute of the Message object
     *
     * @return    The startAsLong value
     */
    public final Long getStartAsLong() {
        // Returns the stored object, which is null when no start time has been set.
        if (startTime != null) {
            return startTime;
        }

        return null;
    }

    public final Long getRegisteredAsLong() {
        return registeredTime;
    }

    public final Long getGivenAsLong() {
        return givenTime;
    }

    /**
     *  Gets the startAsDate attribute of the Message object
     *
     * @return    The startAsDate value
     */
    public final Date getStartAsDate() {
        if (startTime == null) {
            return null;
        }
        return new Date(startTime.longValue());
    }

    public final Date getRegisteredAsDate() {
        if (registeredTime == null) {
            return null;
        }
        return new Date(registeredTime.longValue());
    }

    public final Date getGivenAsDate() {
        if (givenTime == null) {
            return null;
        }

        return new Date(givenTime.longValue());
    }

    public String getOrigId() {
        return origId;
    }

    public String getActionText() {
        return actionText;
    }

    public String getIdOfRelatedMessage() {
        return idOfRelatedMessage;
    }

    /**
     * Method getActionList
     *
     * @return    a List
     */
    public List getActionList() {
        ArrayList lList = new ArrayList();


        // Each action added by addAction becomes one entry that starts with ":\n". For example, "¤
        // TILTAK:\nRing\n" splits into "" and ":\nRing\n", and the empty first piece is dropped.
        StringTokenizer st = new StringTokenizer(actionText, ACTION_DELIM);


        // String.split treats the delimiter as a regular expression and drops trailing empty
        // pieces.
        String[] actions = actionText.split(ACTION_DELIM);
        for (int i = 0; i < actions.length; i++) {
            String action = actions[i];

            if (action.length() > 0) {
                lList.add(action);
            }

        }

        // Covers text that consists only of delimiters: split then yields nothing, and the whole
        // action text becomes the single entry.
        if (lList.size() == 0 && actionText.length() > 0) {
            lList.add(actionText);
        }


        return lList;
    }// end method getActionList

    public String getAsHtmlDoc() {
        // Builds a standalone HTML page. Sender, receiver, text, action text and URL all pass
        // through XmlTool.filter before they are embedded.
        StringBuffer stb = new StringBuffer("<HTML>\n<HEAD>\n<style type=\"text/css\">\nbody {\n margin-left: 10%;\n margin-right: 10%;\n font-family: sans-serif\n }" +
                "table {\n margin-left: -4%\n font-family: sans-serif;\n background: black;\n border-width: 2;\n    border-color: black;\n }\n" +
                "th { font-family: sans-serif; background: rgb(204, 204, 153) }\n" +
                "td { font-family: sans-serif; background: rgb(255, 255, 153) }\n</style>\n\n</HEAD>\n<BODY>\n");

        stb.append("<h1>Melding</h1>\n");

        stb.append("<h3>Fra :" + XmlTool.filter(from) + "</h3>\n");
        stb.append("<h3>Til :" + XmlTool.filter(to) + "</h3>\n");
        if (givenTime != null) {
            stb.append("<p>Dato :" + formatter.format(givenTime) + "\n<p>\n");
        }

        stb.append("<TABLE width=\"100%\">\n");
        stb.append("<TR>");
        stb.append("<TD>");
        // StringTokenizer skips empty tokens, so blank lines in the text disappear; each remaining
        // line is trimmed and followed by a line break.
        StringTokenizer lTokenizer = new StringTokenizer(XmlTool.filter(messageText), "\n");

        StringBuffer form = new StringBuffer();
        while (lTokenizer.hasMoreTokens()) {

            String lToken = lTokenizer.nextToken().trim();
            if (lToken != null) {
                form.append(lToken);
                form.append("<br>");
            }

        }
        stb.append(form.toString());
        stb.append("</TD>");
        stb.append("</TR>\n\n");
        if (actionText != null && actionText.length() > 0) {
            // Newlines in the action text are kept and each is followed by a br element, so blank
            // lines stay visible, unlike in the message body.
            String act = XmlTool.filter(actionText).replaceAll("\n", "\n<br/>\n");
            stb.append("<TR>");
            stb.append("<TD>");
            stb.append("\n" + act + "\n");
            stb.append("</TD>");
            stb.append("</TR>\n\n");
        }

        stb.append("</TABLE>\n");
        // A blank or single-space URL produces no link; otherwise the macro-expanded URL is used
        // both as the target and as the link text.
        if (multUrl != null && !multUrl.equals("") && !multUrl.equals(" ")) {
            String expandedUrl = XmlTool.filter(getExpandedMultUrl());
            stb.append("<p>\n<a href=\"" + expandedUrl + "\">" + expandedUrl + "</a>+\n");
        }

        stb.append("</BODY>\n</HTML>");
        return stb.toString();
    }

    /**
     * Funnels through setValue, which only notifies listeners; any exception is logged and not
     * rethrown.
     */
    public void changed() {
        try {
            setValue(this);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    @Override
    public String toString() {
        return "Avsender :" + from + ", mottaker:" + to;
    }

    /**
     * Oppdaterer meldingen etter endret oppgitt tid eller flytting til en annen eier.
     *
     */
    public void change(ChangeObject aObj) {

        if (aObj.getFieldName().equalsIgnoreCase(Message.UPDATETIMEFIELD)) {
            // The old time is formatted before givenTime is replaced, so the note shows the value
            // being overwritten.
            String dateString = formatter.format(getGivenAsDate());
            givenTime = new Long(aObj.getNewDateLong());
            messageText = messageText + "\nOppgitt tid endret fra " + dateString;
            notifyListeners();
        } else {
            String from = IDHelper.formatOperationID(aObj.getOldString());
            String to = IDHelper.formatOperationID(aObj.getNewString());
            // This copy belongs to the old owner. Outside an operation's message list it is
            // removed from its container; otherwise it is kept, marked as moved, and its text is
            // replaced by a notice naming the target and the move time.
            if (aObj.getOldString().compareTo(idOfOwnerObject) == 0) {
                if (messageContainer != null && messageContainer.getType() != Messages.TYPE_OPERATION_MESSAGES) {
                    messageContainer.removeMessage(this);
                } else {
                    String dateString = formatter.format(new Date(aObj.getTime()));
                    status = STATUS_MOVED;
                    // Saves the current text first, so the KR feature set can append the original
                    // content after the notice.
                    origMsg = messageText;
                    messageText = "\nMelding flyttet til " + to + " " + dateString;
                    if (Version.getFeatureSet().equalsIgnoreCase("KR")) {
                        messageText = messageText + "\nOpprinnelig innhold:\n" + origMsg;
                    }

                    notifyListeners();
                }
            } else {
                // This copy belongs to the new owner: it becomes finished again, and its text is
                // rebuilt from origMsg with a "moved from" note.
                String dateString = formatter.format(new Date(aObj.getTime()));
                status = STATUS_FINISHED;
                messageText = origMsg + "\nMelding flyttet fra " + from + " " + dateString;
                notifyListeners();
            }
            // Time updates are not forwarded; only moves reach the registered messages.
            Iterator it = actMsgList.iterator();
            while (it.hasNext()) {
                ((Message) it.next()).change(aObj);
            }
        }


    }

    /**
     * Method addAction
     *
     * @param  aActionText  a  String
     */
    public void addAction(String aActionText) {
        // Each action is appended as the delimiter, a colon and a newline, then the text and a
        // newline, which is the form getActionList splits on.
        actionText = actionText + ACTION_DELIM + ":\n";
        actionText = actionText + aActionText + "\n";
    } // end method addAction

    @Override
    protected Object getInternalValue() {
        return this;
    }

    /**
     * Stops the infobus connection and drops every registered action message, so later moves no
     * longer reach them.
     */
    protected void remove() {
        stop();
        actMsgList.clear();
        actMsgList = new ArrayList();
    }// end remove method

    protected void newChId(String newId) {
        notifyAdd(newId, null);
    }

    public void startInfobusConnection() {

        start();
    }// end method

    /**
     * Builds one XML document for the chosen action and sends it through the controller. Each case
     * takes the location from the operation id and falls back to the controller's location when
     * the id gives -1. LAST_ASSIGN expects a String target id, LAST_MOVE a Pair of (receiver, new
     * owner), and LAST_UPDATETIME either a Calendar or a Pair of (Calendar, comment).
     */
    private void changeOut(int last_action, Object aObject) {


        Document doc = createDocument();
        switch (last_action) {
            case LAST_ASSIGN: // Send message show (and assign) message.
                Element addEl = doc.createElement("add");
                addEl.setAttribute("datetime_data", "" + System.currentTimeMillis());
                Element toObj = doc.createElement("add_to_op");
                toObj.setAttribute("id", (String) aObject);
                Element messEl = doc.createElement("message");
                messEl.setAttribute("id", origId);
                messEl.setAttribute("origId", origId);
                messEl.setAttribute("from", getFrom());
                messEl.setAttribute("to", getTo());
                messEl.setAttribute("given_time", "" + givenTime);
                messEl.setAttribute("start_time", "" + startTime);
                messEl.setAttribute("registered_time", "" + Calendar.getInstance().getTime().getTime());
                messEl.setAttribute("multmUrl", multUrl);
                messEl.setAttribute("relMesId", idOfRelatedMessage);
                messEl.setAttribute("type", "" + message_type);
                addAttribute(messEl, getSubject(), "subject");
                addAttribute(messEl, getCategory(), "category");

                // I KR-versjonen flagges meldinger til hendelser utenfor egen organisasjon for oppfølging.
                if (Version.getFeatureSet().equalsIgnoreCase("KR") && IDHelper.isOpInMyOrg((String) aObject) == false) {
                    this.setFlag(FLAG_FOLLOW_UP);
                    
                }
                
                addAttribute(messEl, getFlag(), "flag");
                addAttribute(messEl, getPrevID(), "prevID");
                addAttribute(messEl, getParentID(), "parentID");


                Element messBody = doc.createElement("message_body");
                messBody.appendChild(doc.createTextNode(messageText));
                messEl.appendChild(messBody);
                addDocumentDescriptorElements(doc, messEl);
                messEl.setAttribute("relMesId", idOfRelatedMessage);
                Element actionEl = doc.createElement("action_text");
                actionEl.appendChild(doc.createTextNode(this.actionText));
                messEl.appendChild(actionEl);
                toObj.appendChild(messEl);
                addEl.appendChild(toObj);
                doc.appendChild(addEl);

                // The add is sent to the target operation itself, with code 65546 and receiver
                // "ALL".
                int location = IDHelper.getLocationOfOperation((String) aObject);
                if (location == -1) {
                    location = myController.getLocation();
                }
                myController.send(65546, (String) aObject, "ALL", doc, location);
                break;

            case LAST_MOVE:

                String sendTo = (String) ((Pair) aObject).getFirst();
                String assignedTo = (String) ((Pair) aObject).getSecond();
                Element rt = doc.createElement("update");
                rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());
                Element updObj = doc.createElement("update_object");
                // A receiver other than the current owner gets the id "receiver.origId"; the
                // current owner gets this message's item name.
                if (idOfOwnerObject.compareTo(sendTo) != 0) {
                    updObj.setAttribute("id", sendTo + "." + origId);
                } else {
                    updObj.setAttribute("id", getItemName());
                }
                updObj.setAttribute("origId", origId);


                updObj.setAttribute("fieldType", "5");
                updObj.setAttribute("field", "moved");
                updObj.setAttribute("changed_by", System.getProperty("user.name"));
                updObj.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));


                // The old owner goes in the first string_data and the new owner in the second;
                // change() reads them as the old and new strings.
                Element eFrom = doc.createElement("string_data");
                eFrom.setAttribute("string_val", idOfOwnerObject);

                Element eTo = doc.createElement("string_data");
                eTo.setAttribute("string_val", assignedTo);


                updObj.appendChild(eFrom);
                updObj.appendChild(eTo);


                rt.appendChild(updObj);

                doc.appendChild(rt);
                location = IDHelper.getLocationOfOperation(sendTo);
                if (location == -1) {
                    location = myController.getLocation();
                }
                myController.send(65547, sendTo, "ALL", doc, location);

                break;


            case LAST_UPDATETIME:

                Calendar aVal;
                String comment = null;
                Element rTime = doc.createElement("update");
                rTime.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());
                Element updObjTime = doc.createElement("update_object");
                updObjTime.setAttribute("id", getItemName());
                updObjTime.setAttribute("origId", getOrigId());
                updObjTime.setAttribute("fieldType", "2");
                updObjTime.setAttribute("field", UPDATETIMEFIELD);
                updObjTime.setAttribute("changed_by", System.getProperty("user.name"));
                updObjTime.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));

                // The first datetime_data holds the current given time and is left without
                // date_val when none is set; the second holds the new time.
                Element eFromTime = doc.createElement("datetime_data");

                if (getDate() != null) {
                    eFromTime.setAttribute("date_val", "" + getDate().getTime().getTime());
                }

                // A Pair carries a comment, which is written as an attribute; a plain Calendar, as
                // passed by updateTime, sends no comment.
                if (aObject instanceof Pair) {
                    aVal = (Calendar) ((Pair) aObject).getFirst();
                    comment = (String) ((Pair) aObject).getSecond();
                    updObjTime.setAttribute("comment", comment);
                } else {
                    aVal = (Calendar) aObject;
                }

                Element eToTime = doc.createElement("datetime_data");
                if (aObject != null && aVal != null) {
                    eToTime.setAttribute("date_val", "" + aVal.getTime().getTime());

                }

                updObjTime.appendChild(eFromTime);
                updObjTime.appendChild(eToTime);

                rTime.appendChild(updObjTime);

                doc.appendChild(rTime);

                // Time updates always go to the current owner with code 65547.
                location = IDHelper.getLocationOfOperation(idOfOwnerObject); 
                if (location == -1) {
                    location = myController.getLocation();
                }
                myController.send(65547, idOfOwnerObject, "ALL", doc, location);


                break;

            default:
                break;
        }
    }

    /**
     * Writes one document element per added attachment with its name and URL; the multUrl
     * attachment is not included here, since it is already written as the multmUrl attribute.
     */
    private void addDocumentDescriptorElements(Document doc, Element messEl) {
        if (documents != null) {
            for (DocumentDescriptor docDesc : documents) {
                Element docElement = doc.createElement("document");
                docElement.setAttribute("name", docDesc.getName());
                docElement.setAttribute("value", docDesc.getUrl());
                messEl.appendChild(docElement);
            }
        }
    }

    public String getFlag() {
        return flag;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Null or empty values add no attribute, so readers see the attribute as missing rather than
     * empty.
     */
    public void addAttribute(Element messEl, String value, String name) {
        if (value != null && value.length() > 0) {
            messEl.setAttribute(name, "" + value);
        }
    }

    /**
     * Copies the attachment file into the report directory of the target operation, converts the
     * copy with TrackImport, and points multUrl at the report URL. Because multUrl is assigned
     * last, any exception along the way leaves it unchanged and only logs a warning.
     */
    private void moveAttachment(String aOperationId) {
        if (multUrl != null && multUrl.length() > 0) {
            try {
                String fileName = OperationTool.createFileRef(getExpandedMultUrl());
                File origFile = new File(fileName);
                Operation lOp = myController.getOperation(aOperationId);
                String name = origFile.getName();
                File newFile = new File(OperationTool.getReportDir(lOp), name);
                FileUtils.copyFile(origFile, newFile, true, true);
                TrackImport.convertToGPX(newFile);
                multUrl = OperationTool.getReportUrl(lOp) + name;
            } catch (Exception ioe) {
                Log.warning("Greide ikke kopiere vedlegg");
            }
        }


    }

    /**
     * Registers a message that will receive every move passed to change().
     */
    public void acActMsg(Message aMsg) {
        actMsgList.add(aMsg);
    }

    /**
     * Returns null, after logging a warning, when no DocumentBuilder can be made.
     */
    public static Document createDocument() {
        DocumentBuilder parser = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            parser = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Log.warning("Greide ikke lage dokumentbuilder for melding ");
        }

        if (parser != null) {
            return parser.newDocument();
        }
        return null;
    }

    /**
     * gets the medium of the message from the message text
     * @return empty string if no medium of format Medium=[medium] given on first line.
     */
    public String getMedium() {
        String result = "";
        String text = getText();
        // The medium is taken only from a first line of the form "Medium=VHF\n...", which gives
        // "VHF". Text without a newline, or without the prefix, gives an empty string.
        if (text.startsWith("Medium=")) {
            int endOfMediumValue = text.indexOf("\n");
            if (endOfMediumValue != -1) {
                result = text.substring("Medium=".length(), endOfMediumValue);
            }
        }
        return result;
    }

    public void setActionText(String text) {
        this.actionText = text;
    }

    /*
     * Returnerer multimedia-url med makroer ekspandert.
     */
    public String getExpandedMultUrl() {
        return Props.expandMacros(multUrl);
    }

    public String getSubject() {
        return subject;
    }

    public String getPrevID() {
        return prevID;
    }

    public void setPrevID(String ID) {
        prevID = ID;
    }

    /**
     * Right-aligns the number to four characters: 7 gives three spaces then "7", 42 gives "  42",
     * and 1234 gives no padding.
     */
    public String getDisplayNumString() {
        if (displayNum == 0) {
            return "";
        }
        String pad = "   ";
        StringBuffer numberBuffer = new StringBuffer(Integer.toString(displayNum));
        return numberBuffer.insert(0, pad.substring(0, pad.length() - numberBuffer.length() + 1)).toString();
    }

    public int getDisplayNum() {
        return displayNum;
    }

    public void setDisplayNum(int displayNum) {
        this.displayNum = displayNum;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    /**
     * The identity and relation methods below all delegate to baseObject.
     */
    public String getBaseIdentitifer() {
        return baseObject.getBaseIdentitifer();
    }

    @Override
    public String getID() {
        return baseObject.getID();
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

    public void addNamedRelation(String name, SarBaseObject aObject) {
        baseObject.addNamedRelation(name, aObject);
    }

    public SarBaseObject getNamedRelation(String relName) {
        return baseObject.getNamedRelation(relName);
    }

    public void removeNamedRelation(String name) {
        baseObject.removeNamedRelation(name);
    }

    public void changeRelations(ChangeObject co) {
        baseObject.changeRelations(co);
    }

    public Hashtable<String, List<SarBaseObject>> getRelations() {
        return baseObject.getRelations();
    }

    public Hashtable<String, SarBaseObject> getNamedRelations() {
        return baseObject.getNamedRelations();
    }

    /**
     * Two messages are equal only when their base ID and nearly all state match, including the
     * action messages and the document list. A message is therefore no longer equal to an earlier
     * state of itself after any change.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Message message = (Message) o;

        if (!getID().equals(message.getID())) {
            return false;
        }
        if (displayNum != message.displayNum) {
            return false;
        }
        if (message_type != message.message_type) {
            return false;
        }
        if (read != message.read) {
            return false;
        }
        if (status != message.status) {
            return false;
        }
        if (actMsgList != null ? !actMsgList.equals(message.actMsgList) : message.actMsgList != null) {
            return false;
        }
        if (actionText != null ? !actionText.equals(message.actionText) : message.actionText != null) {
            return false;
        }
        if (category != null ? !category.equals(message.category) : message.category != null) {
            return false;
        }
        if (documents != null ? !documents.equals(message.documents) : message.documents != null) {
            return false;
        }
        if (flag != null ? !flag.equals(message.flag) : message.flag != null) {
            return false;
        }
        if (from != null ? !from.equals(message.from) : message.from != null) {
            return false;
        }
        if (givenTime != null ? !givenTime.equals(message.givenTime) : message.givenTime != null) {
            return false;
        }
        if (idOfOwnerObject != null ? !idOfOwnerObject.equals(message.idOfOwnerObject) : message.idOfOwnerObject != null) {
            return false;
        }
        if (messageText != null ? !messageText.equals(message.messageText) : message.messageText != null) {
            return false;
        }
        if (multUrl != null ? !multUrl.equals(message.multUrl) : message.multUrl != null) {
            return false;
        }
        if (origId != null ? !origId.equals(message.origId) : message.origId != null) {
            return false;
        }
        if (origMsg != null ? !origMsg.equals(message.origMsg) : message.origMsg != null) {
            return false;
        }
        if (registeredTime != null ? !registeredTime.equals(message.registeredTime) : message.registeredTime != null) {
            return false;
        }
        if (startTime != null ? !startTime.equals(message.startTime) : message.startTime != null) {
            return false;
        }
        if (subject != null ? !subject.equals(message.subject) : message.subject != null) {
            return false;
        }
        if (to != null ? !to.equals(message.to) : message.to != null) {
            return false;
        }

        return true;
    }

    /**
     * Combines a subset of the fields that equals compares, so equal messages always get equal
     * hashes. The value changes whenever those fields change, so a message used as a hash key must
     * not be modified while stored.
     */
    @Override
    public int hashCode() {
        int result = message_type;
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (messageText != null ? messageText.hashCode() : 0);
        result = 31 * result + (origMsg != null ? origMsg.hashCode() : 0);
        result = 31 * result + (actionText != null ? actionText.hashCode() : 0);
        result = 31 * result + (read ? 1 : 0);
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + (flag != null ? flag.hashCode() : 0);
        result = 31 * result + displayNum;
        result = 31 * result + (registeredTime != null ? registeredTime.hashCode() : 0);
        result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
        result = 31 * result + (givenTime != null ? givenTime.hashCode() : 0);
        result = 31 * result + (multUrl != null ? multUrl.hashCode() : 0);
        result = 31 * result + status;
        result = 31 * result + (origId != null ? origId.hashCode() : 0);
        result = 31 * result + (idOfOwnerObject != null ? idOfOwnerObject.hashCode() : 0);

        return result;
    }

}// end class
