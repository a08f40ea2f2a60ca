package no.welraria.hrs.sar.factory;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.geo.Location;
import no.welraria.hrs.sar.comm.HRSReplyMsg;
import no.welraria.hrs.sar.comm.Sender;
import no.welraria.hrs.sar.model.Fact;
import no.welraria.hrs.sar.model.FactMarineCall;
import no.welraria.hrs.sar.resource.StaticResourceListBuilder;
import no.welraria.hrs.sar.server.HRSServerInterface;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.DefaultElementDispatcher;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.Read;
import no.welraria.hrs.sar.tools.SARparse;
import no.welraria.hrs.sar.tools.SpecialFacts;
import no.welraria.search.OneSearchResult;
import no.welraria.search.SearchResults;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.tordetor.tools.BinSearch;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Main class of factory.
 */
public class Factory extends DefaultElementDispatcher implements
		HRSServerInterface
{
    /**
     * Shared by all instances. It stays null if configuration fails, and every later newDocument
     * call then fails.
     */
    static DocumentBuilder parser = null;

    private BinSearch myBinSearch = new BinSearch();

    private Sender myMessageExchange = null;

    private Calendar myCalendar = Calendar.getInstance();

    private int myOperationCounter = 0;

    static
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            parser = factory.newDocumentBuilder();
        }
        catch (javax.xml.parsers.ParserConfigurationException e)
        {
            Log.printStackTrace(e);
        }
    }

    /**
     * Maps resource attribute names (lower case) to fact names.
     */
    private static final HashMap attributeFactMap;

    static
    {
        attributeFactMap = new HashMap();
    }

    /**
     * Messages to rest of server are sent with this.
     * 
     * @param aRelay
     *            Sender used to send messages to the rest of the HRS servers.
     */
    public void setRelay(Sender aRelay)
    {
        myMessageExchange = aRelay;
    }

    /**
     * Create id for an object or a smaller operation(reserved id).
     * 
     * @param aDoc
     *            Document whose main element has the attributes id_type
     *            (id_type_object or id_type_reserved) and location.
     * @return Document again with id, "Err" if no id was made.
     */
    public Document getIdDocument(Document aDoc)
    {
        Element lRoot = aDoc.getDocumentElement();
        String lIdType = lRoot.getAttribute("id_type");
        String lId = null;

        try
        {
            // The value is parsed only to check it. An empty or non-numeric location throws here,
            // and the id becomes "Err" without any id being generated.
            Integer.parseInt(lRoot.getAttribute("location"));

            if ("id_type_object".equals(lIdType))
                lId = createObjectID();
            else if ("id_type_reserved".equals(lIdType))
                lId = createReservedObjectID();
            else
                // Ukjent typ
                lId = "Err";
        }
        catch (Exception ex)
        {
            lId = "Err";

        }

        // The timestamp is set on both the success path and the "Err" path, so every reply carries
        // datetime_data.
        lRoot.setAttribute("datetime_data", Long.toString(System
                .currentTimeMillis()));
        lRoot.setAttribute("id", lId);
        return aDoc;
    }

    /**
     * Get new configuration document. Xml document is input. Modification dates
     * is checked and the root element is compared with the given xml_files
     * above, and different files are returned to the client.
     * 
     * @param aClientId
     *            Identification of client requesting document.
     * @param aDoc
     *            Document with the client's modification dates of the
     *            configuration files.
     * @return Document with the configuration files that are newer.
     */
    public Document getConfigData(String aClientId, Document aDoc)
    {
        Document lDoc = parser.newDocument();
        Element rt = lDoc.createElement("adm");
        Element root = aDoc.getDocumentElement();

        String locAttr = root.getAttribute("location");

        if (locAttr != null && !locAttr.equals(""))
        {
            // Only validates that a non-empty location is numeric. A bad value throws
            // NumberFormatException out of this method, and incommingServerMsg logs it and replies
            // with a null document.
            Integer.parseInt(locAttr);
            rt.setAttribute("type", "remote");
        }

        // Each call compares one client date attribute against one file and appends the file under
        // "adm" only if it is newer. All nine attributes must be present in the request.
        checkAndAppend(root, rt, lDoc, "summary_fact_map_date",
                Const.ADM_FACTS_FOR_SUMMARY_FILE);
        checkAndAppend(root, rt, lDoc, "facts_date", Const.ADM_FACTS_FILE);
        checkAndAppend(root, rt, lDoc, "op_type_list_date",
                Const.ADM_OPERATION_TYPES_FILE);
        checkAndAppend(root, rt, lDoc, "res_att_fact_map_date",
                Const.ADM_RESOURCE_FACT_MAP_FILE);
        checkAndAppend(root, rt, lDoc, "search_res_fact_att_date",
                Const.ADM_RESULT_RESOURCE_SEARCH_FILE);
        checkAndAppend(root, rt, lDoc, "res_header_fact_att_date",
                Const.ADM_RESOURCE_HEADER_FILE);
        checkAndAppend(root, rt, lDoc, "search_op_fact_date",
                Const.ADM_RESULT_OPERATION_SEARCH_FILE);
        checkAndAppend(root, rt, lDoc, "search_name_fact_date",
                Const.ADM_RESULT_NAME_SEARCH_FILE);
        checkAndAppend(root, rt, lDoc, "object_types_date",
                Const.ADM_OBJECTS_FILE);

        lDoc.appendChild(rt);
        return lDoc;
    }

    /**
     * Find check list and fact points(basic)for an operation. The operation is
     * recognized by a given operation type.
     * 
     * @param opType
     *            Operation type.
     * @return The facts and objects for a new operation of the given
     *         operation type, with the check list last.
     */
    public ArrayList getFactCheckForOptype(String opType)
            throws FactoryException
    {
        ArrayList lList = new ArrayList();
        // The operation type is converted before it becomes part of both file paths below, so the
        // facts file and the check list file use the same name.
        opType = Read.convertToFileName(opType);

        ArrayList factList = new ArrayList();
        File fis = new File(Const.FACTS_FOR_OP_TYPE_DIR + opType + ".xml");

        if (fis.exists())
        {
            try
            {
                // 1. Hent operasjonsbasisfakta
                Document aDoc = FileUtils.getXmlDocFromFile(fis
                        .getAbsolutePath());
                Element root = aDoc.getDocumentElement();

                NodeList factNodeList = root.getElementsByTagName("fact");
                for (int i = 0; i < factNodeList.getLength(); i++)
                    factList.add(factNodeList.item(i));

                NodeList objNodeList = root.getElementsByTagName("object");
                for (int i = 0; i < objNodeList.getLength(); i++)
                    factList.add(objNodeList.item(i));

                lList.addAll(factList);
            }
            catch (Exception badEncoding)
            {
                throw new FactoryException(
                        "Feil ved lesing av konfigurasjonsdata(faktapunkter) "
                                + "for hendelsestype : " + opType);
            }

            // 2. Hent sjekkliste
            File cis = new File(Const.CHECK_FOR_OP_TYPE_DIR + opType + ".xml");
            // If the facts file exists but the check list does not, the call fails. Callers never
            // receive a list without the check list at the end.
            if (!cis.exists() || !cis.isFile())
                throw new FactoryException(
                        "Fant ikke konfigurasjonsdata(sjekkliste) for "
                                + "hendelsestype : " + opType);
            else
            {
                Document checkDoc = FileUtils.getXmlDocFromFile(cis
                        .getAbsolutePath());
                Element check_list = checkDoc.getDocumentElement();

                NodeList checkNodeList = check_list
                        .getElementsByTagName("check_el");
                if (checkNodeList.getLength() == 0)
                {
                    Log.warning("Konfigurasjonsdata(sjekkliste) for "
                            + "hendelsestype : " + opType + " inneholdt "
                            + "ingen elementer");
                }

                try
                {
                    for (int i = 0; i < checkNodeList.getLength(); i++)
                    {
                        Element lElem = (Element) checkNodeList.item(i);

                        // Every check_el must contain a datetime_data element. If one is missing,
                        // item(0) is null, and the resulting exception is reported as a check list
                        // read error.
                        Element lDateEl = (Element) lElem
                                .getElementsByTagName("datetime_data").item(0);

                        // The configured date is a delay in minutes from now; the alarm
                        // time (date_val, read by SARparse.createCheck) is now plus the delay
                        if (lDateEl.getAttribute("date") != null
                                && !lDateEl.getAttribute("date").equals(""))
                        {
                            String delay = lDateEl.getAttribute("date");
                            // The DOM nodes in the check list are changed in place, so the
                            // absolute date is fixed at the moment this method runs.
                            long lDate = Calendar.getInstance().getTime()
                                    .getTime()
                                    + Long.parseLong(lDateEl
                                            .getAttribute("date")) * 60000;

                            lDateEl.setAttribute("date_val", "" + lDate);
                            lDateEl.setAttribute("delay", delay);
                        }
                    }
                    lList.add(check_list);
                }
                catch (Exception e)
                {
                    throw new FactoryException("Feil ved innlesing av "
                            + "konfigurasjonsdata(sjekkliste) for hendelses" + "type : " + opType);
                }
                return lList;
            }
        }
        else
            throw new FactoryException("Fant ikke konfigurasjonsdata"
                    + "(faktapunkter) for hendelsestype : " + opType);
    }

    /**
     * Does nothing.
     */
    public void Factory()
    {
    }

    /**
     * Handles a message sent to the factory. The methods is synchronized.
     * Only one message is processed at a time.
     * 
     * @param aMsgType
     *            Type of message.
     * @param aSender
     *            Original sender of the message.
     * @param aReceiver
     *            Receiver of messages, "ALL" if broadcast.
     * @param aMsg
     *            The message itself.
     * @param isReplicated
     *            Not used.
     * @param aLocation
     *            Not used.
     * @param toLog
     *            Not used.
     * @return Reply, with the resulting document or error message where there
     *         is one.
     */
    public synchronized HRSReplyMsg incommingServerMsg(int aMsgType,
            String aSender, String aReceiver, Object aMsg,
            boolean isReplicated, int aLocation, boolean toLog)
    {
        int msgType = aMsgType;
        String sender = aSender;
        String receiver = aReceiver;
        Object msg = aMsg;
        int sendTo = aLocation;

        try
        {
            // Each message type maps to exactly one handler. Unknown types are logged and answered
            // with an empty reply, never an error.
            switch (msgType)
            {
            case 65564:
                createNewOperation((Document) msg);
                return new HRSReplyMsg(false, null);

            case 65551:
                createNewOperationType((Document) msg);
                return new HRSReplyMsg(false, null);

            case 65571:
                createObject((Document) msg, sender);
                return new HRSReplyMsg(false, null);

            case 65566:
                createIdForNewObject((Document) msg);
                return new HRSReplyMsg(false, null);

            case 65550:
                return new HRSReplyMsg(false, getConfigData(sender,
                        (Document) msg));

            case 65558:
                return new HRSReplyMsg(false, getIdDocument((Document) msg));

            case 65569:
                createResource((Document) msg);
                return new HRSReplyMsg(false, null);

            case 65577:
                addToResource((Document) msg, sender);
                return new HRSReplyMsg(false, null);

            case 65586:
                refreshStaticObjects();
                return new HRSReplyMsg(false, null);

            default:
                Log.warning("Unknown incomming message " + msgType
                        + " to factory");
                return new HRSReplyMsg(false, null);
            }
        }
        catch (FactoryException fe)
        {
            Log.warning(fe.getMessage());
            return new HRSReplyMsg(false, fe.getMessage());
        }
        catch (Exception e)
        {
            Log.printStackTrace(e);
        }
        return new HRSReplyMsg(false, null);
    }

    /**
     * Create a new operation
     * 
     * @param aDoc
     *            Document whose root element has the attributes op_type,
     *            creator, state and location.
     */
    public void createNewOperation(Document aDoc) throws FactoryException
    {
        Element root = aDoc.getDocumentElement();
        String aOpType = root.getAttribute("op_type");
        String aCreator = root.getAttribute("creator");
        String opState = root.getAttribute("state");
        // getAttribute returns an empty string for a missing attribute, so an empty location or
        // state fails later in Integer.parseInt.
        String location = root.getAttribute("location");

        long date_val = Calendar.getInstance().getTime().getTime();

        // Lag et nytt dokument, legg til elementene
        Document doc = parser.newDocument();
        String newId = null;

        try
        {
            Fact basedOn = null;
            // Only the first "fact" element in the request is used as the marine call the
            // operation is based on.
            NodeList lBasedOn = root.getElementsByTagName("fact");
            if (lBasedOn.getLength() > 0)
            {
                basedOn = new FactMarineCall(getBusName(), null,
                        (Element) lBasedOn.item(0));
            }

            // The last element of the list is the check list, so the loop below stops one short of
            // it, and the check list is appended separately afterwards.
            ArrayList lList = getFactCheckForOptype(aOpType);

            if (lList != null)
            {
                //Lag operasjonens nye id
                boolean lPractice = false;
                // A state value of 2 marks the operation as practice when its id is created. A
                // non-numeric state throws and is rethrown as a FactoryException.
                if (opState != null && Integer.parseInt(opState) == 2)
                    lPractice = true;
                newId = IDGenerator.createOperationID(Integer
                        .parseInt(location), lPractice);
                createObjectID();

                Element rt = doc.createElement("add");
                rt.setAttribute("datetime_data", "" + date_val);
                Element op = doc.createElement("operation");
                op.setAttribute("id", newId);
                op.setAttribute("state", opState);
                op.setAttribute("creator", aCreator);
                op.setAttribute("datetime_data", "" + date_val);

                for (int i = 0; i < lList.size() - 1; i++)
                {

                    Element lElem = (Element) lList.get(i);

                    if (lElem.getNodeName().equals("fact")
                            && lElem.getAttribute("id").equals(
                                    SpecialFacts.OPID))
                    {
                        // Hendelsesnummer
                        String formated = IDHelper
                                .formatOperationID(newId);

                        Element strElem = (Element)lElem.getElementsByTagName("str_fact").item(0);
                        strElem.setAttribute("value", formated);

                    }
                    else if (lElem.getNodeName().equals("fact")
                            && lElem.getAttribute("id").equals(
                                    SpecialFacts.FIRSTALERT))
                    {
                        // F(SK)
                        IDHelper.formatOperationID(newId);
                        Element dateElem = (Element)lElem.getElementsByTagName("date_fact").item(0);
                        dateElem.setAttribute("value", "" + date_val);
                    }
                    else if (basedOn != null && basedOn instanceof FactMarineCall)
                    {
                        FactMarineCall lCall = (FactMarineCall)basedOn;
                        if (lElem.getNodeName().equals("fact")
                                && lElem.getAttribute("id").equals(
                                        SpecialFacts.INITIAL_MARINECALL))
                        {
                            // Foerste melding
                            Element callElem = (Element) lElem
                                    .getElementsByTagName("fact_marine_call")
                                    .item(0);
                            ((FactMarineCall)basedOn).updateExtElement(callElem);
                        }
                        else if (lElem.getNodeName().equals("fact")
                                && lElem.getAttribute("id").equals(
                                        SpecialFacts.LOCATION))
                        {
                            // Posisjon

                            Element callElem = (Element) lElem
                                    .getElementsByTagName("loc_fact").item(0);
                            // The position is copied only when both latitude and longitude are
                            // known. Otherwise the template values stay.
                            if (lCall.getLatValue() != null && 
                               lCall.getLongValue() != null)
                            {
                                callElem.setAttribute("lat_value", lCall.getLatValue().toString());
                                callElem.setAttribute("long_value", lCall.getLongValue().toString());
                            }
                            
                        }
                    }

                    // importNode copies deeply into the new document. The template nodes changed
                    // above are already modified at this point.
                    op.appendChild(doc.importNode(lElem, true));
                }

                // Legg til sjekklisten
                if (lList.size() > 0)
                {
                    Element lCheck = (Element) lList.get(lList.size() - 1);
                    op.appendChild(doc.importNode(lCheck, true));
                }

                rt.appendChild(op);
                doc.appendChild(rt);
                // The operation is broadcast to "ALL", addressed with the new id and the location
                // derived from that id.
                myMessageExchange.sendMessage(65565,
                        newId, "ALL", doc, IDHelper
                                .getLocationOfOperation(newId));
            }
        }
        catch (Exception e)
        {
            // Every failure, including a missing configuration, reaches the caller as a
            // FactoryException carrying the original message.
            Log.printStackTrace(e);
            throw new FactoryException(e.getLocalizedMessage());
        
        }
    }

    /**
     * Create new operation type.
     * 
     * @param aDoc
     *            Document whose root element has the attributes id
     *            (operation id) and op_type (the new operation type).
     */
    public void createNewOperationType(Document aDoc) throws FactoryException
    {
        Element root = aDoc.getDocumentElement();
        String opId = root.getAttribute("id");
        String aOpType = root.getAttribute("op_type");
        Document doc = parser.newDocument();
        Element rt = doc.createElement("new_op_type");
        rt.setAttribute("datetime_data", "" + System.currentTimeMillis());
        rt.setAttribute("id", opId);
        rt.setAttribute("newOpType", aOpType);

        // getFactCheckForOptype throws on a missing configuration, so the list is never empty when
        // this point is reached. The last element is always the check list.
        ArrayList lList = getFactCheckForOptype(aOpType);
        if (lList != null)
        {
            if (lList.size() > 1)
            {
                for (int i = 0; i < lList.size() - 1; i++)
                {
                    Element lElem = (Element) lList.get(i);
                    rt.appendChild(doc.importNode(lElem, true));
                }
            }
            // The check list is added after the facts, in the same order as when an operation is
            // created.
            Element lCheck = (Element) lList.get(lList.size() - 1);
            rt.appendChild(doc.importNode(lCheck, true));
        }

        doc.appendChild(rt);

        try
        {
            myMessageExchange.sendMessage(65552,
                    opId, "ALL", doc, IDHelper.getLocationOfOperation(opId));
        }
        catch (Exception e)
        {
            throw new FactoryException("Greide ikke å sende melding\n "
                    + e.getLocalizedMessage());
        }

    }

    /**
     * Create id for an object and send the object to the operation.
     * 
     * @param aDoc
     *            Document whose root element has the operation id and the
     *            object description as first child element.
     */
    public void createIdForNewObject(Document aDoc)
    {
        Element root = aDoc.getDocumentElement();
        String aOpId = root.getAttribute("id");
        // The request root must have at least one child element. Otherwise get(0) throws.
        Element aObjectDescription = (Element) SARparse.getChildElements(root).get(0);

        String objectId = null;
        try
        {
            objectId = createObjectID();
        }
        catch (IDNotCreatedException e)
        {
            Log.printStackTrace(e);
        }
        // The id is written into the incoming document, and that element is then copied into the
        // outgoing message.
        aObjectDescription.setAttribute("id", objectId);

        Document doc = parser.newDocument();
        Element rt = doc.createElement("add");
        rt.setAttribute("datetime_data", "" + System.currentTimeMillis());
        Element toObj = doc.createElement("add_to_op");
        toObj.setAttribute("id", aOpId);
        toObj.appendChild(doc.importNode(aObjectDescription, true));
        rt.appendChild(toObj);

        doc.appendChild(rt);
        try
        {
            myMessageExchange.sendMessage(65546, aOpId,
                    "ALL", doc, IDHelper.getLocationOfOperation(aOpId));
        }
        catch (Exception e)
        {
            Log.warning("Greide ikke å sende melding\n " + e.getMessage());
        }
    }

    /**
     * Simple read xml doc from file.
     * 
     * @param aFileName
     *            XML file.
     * @return Root element of the file.
     */
    public Element readXmlFile(String aFileName)
    {

        Document doc = FileUtils.getXmlDocFromFile(aFileName);

        if (doc != null)
            return doc.getDocumentElement();
        else
            return null;
    }

    /**
     * Not used.
     * 
     * @param aUserId
     *            Username.
     * @return Null.
     */
    public Element readUserConfiguration(String aUserId)
    {
        return null;
    }

    /**
     * Create a new object from the template of its type, and send it to the
     * operation.
     * 
     * @param aDoc
     *            Document with a create_object element giving type and name.
     * @param idOfOperation
     *            Id of the operation to add the object to.
     * @return True if the object was sent.
     */
    public boolean createObject(Document aDoc, String idOfOperation)
    {
        Element lElem = (Element) aDoc.getDocumentElement()
                .getElementsByTagName("create_object").item(0);

        // The type comes from the request. isInDirectory rejects a type that resolves outside
        // OBJECTS_DIR, for example one containing "..".
        String fileName = Const.OBJECTS_DIR + lElem.getAttribute("type")
                + ".xml";

        if (!isInDirectory(Const.OBJECTS_DIR, fileName))
        {
            Log.warning("Ugyldig objekttype i Factory.createObject: "
                    + lElem.getAttribute("type"));
            return false;
        }

        // Legg til stammedata
        if (fileName != null)
        {
            Document outDoc = parser.newDocument();

            // Hent objektets stammedata
            Document lObjDoc = FileUtils.getXmlDocFromFile(fileName);
            // The template is imported, which copies it, so the object file itself is not changed.
            Element objectRoot = (Element) outDoc.importNode(lObjDoc
                    .getDocumentElement(), true);
            try
            {
                objectRoot.setAttribute("id", createObjectID());
            }
            catch (IDNotCreatedException e)
            {
                Log.warning("Ingen ID laget i Factory.createObject");
                return false;
            }

            // Hent objektets navn
            Document lNameDoc = FileUtils.getXmlDocFromFile(Const.FACTS_DIR
                    + SpecialFacts.OBJECTNAME + ".xml");
            Element nameRoot = (Element) outDoc.importNode(lNameDoc
                    .getDocumentElement(), true);
            (((Element) nameRoot.getElementsByTagName("str_fact").item(0)))
                    .setAttribute("value", lElem.getAttribute("name"));
            // The name fact is inserted as the first child, ahead of the template's own facts.
            objectRoot.insertBefore(nameRoot, objectRoot.getFirstChild());

            Element rt = outDoc.createElement("add");
            rt.setAttribute("datetime_data", "" + System.currentTimeMillis());

            Element toObj = outDoc.createElement("add_to_op");
            toObj.setAttribute("id", idOfOperation);
            toObj.appendChild(objectRoot);

            rt.appendChild(toObj);
            outDoc.appendChild(rt);

            try
            {
                // On success the object goes to the operation given by the caller's sender id.
                myMessageExchange.sendMessage(65546,
                        idOfOperation, "ALL", outDoc, IDHelper
                                .getLocationOfOperation(idOfOperation));
                return true;
            }
            catch (Exception e)
            {
                Log.warning("Greide ikke å sende melding\n " + e.getMessage());
                return false;
            }

        }
        return false;
    }

    /**
     * Creates a new Resource. The main work is adding the fact points to the
     * document and then sending it to the operation. Two different formats
     * can be used for requesting the resource. The resource can be a casualty
     * or a selected one found by a search in the recourse db.
     * 
     * @param aDoc
     *            The first format have casulties with resource templates. The
     *            other have a search result, of which the first member is
     *            used.
     * @return True if the resource was sent.
     */
    public boolean createResource(Document aDoc)
    {
        long lCreateTime = System.currentTimeMillis();
        // Fills the attribute map before it is used below. Keys are lower case, which is why
        // attribute names are lowercased before lookup.
        getList();
        boolean ok = true;
        Element root = aDoc.getDocumentElement();
        String operId = root.getAttribute("id");

        Document outDoc = parser.newDocument();
        Element rt = outDoc.createElement("add");
        rt.setAttribute("datetime_data", "" + lCreateTime);
        Element op = outDoc.createElement("add_to_op");
        op.setAttribute("id", operId);

        Element res = outDoc.createElement("resource");

        // 1. lagvelement
        Element factElement = readXmlFile(Const.FACTS_DIR + SpecialFacts.RESSTATUS + ".xml");
        res.appendChild(outDoc.importNode(factElement, true));

        // 2. actiated_time
        factElement = readXmlFile(Const.FACTS_DIR + SpecialFacts.ACTIVATEDTIME + ".xml");
        res.appendChild(outDoc.importNode(factElement, true));

        // 2.5 Ressursfakta med alarmtid
        Element alElement = readXmlFile(Const.FACTS_DIR
                + SpecialFacts.RESOURCEALARMTIME + ".xml");
        NodeList nl = alElement.getElementsByTagName("date_fact");
        Element dateEl = (Element) nl.item(0);
        // The alarm time is the same lCreateTime that stamps the message root, so both values
        // match exactly.
        dateEl.setAttribute("value", "" + lCreateTime);
        res.appendChild(outDoc.importNode(alElement, true));

        // 3. ETA
        factElement = readXmlFile(Const.FACTS_DIR + SpecialFacts.ETA + ".xml");
        res.appendChild(outDoc.importNode(factElement, true));

        // 4. Operational object state, default for Resources is 90006
        factElement = readXmlFile(Const.FACTS_DIR + "00000000000090006" + ".xml");
        res.appendChild(outDoc.importNode(factElement, true));

        // 5. MMSI ID
        factElement = readXmlFile(Const.FACTS_DIR + SpecialFacts.RESOURCE_MMSI_ID + ".xml");
        res.appendChild(outDoc.importNode(factElement, true));

        // A "casualResource" takes its facts from resTemp id/value pairs and gets a new id. Any
        // other root is treated as a search result, and only its first hit is used.
        if (root.getNodeName().equals("casualResource"))
        {
            //1. Id 
            try
            {
                res.setAttribute("id", createObjectID());

                NodeList resourceTemplates = root.getElementsByTagName("resTemp");

                for (int i = 0; i < resourceTemplates.getLength(); i++)
                {
                    Element lElem = (Element) resourceTemplates.item(i);
                    factElement = createFactElement(lElem.getAttribute("id"),
                            lElem.getAttribute("value"), outDoc);
                    // createFactElement returns null for a fact name outside FACTS_DIR or a fact
                    // file that cannot be read, and such templates are skipped.
                    if (factElement != null)
                        res.appendChild(outDoc.importNode(factElement, true));
                }
            }
            catch (IDNotCreatedException e)
            {
                ok = false;
            }
        }
        else
        {
            Element searchRes = (Element) root.getElementsByTagName(
                    "search_result_res").item(0);

            SearchResults lResult = new SearchResults(searchRes);

            List lList = lResult.getResults();

            if (lList.size() == 0)
            {

                Log.warning("Feil ved create resource"
                        + lResult.getErrorMessage());
                return false;
            }
            else
            {
                OneSearchResult lNewResource = (OneSearchResult) lList.get(0);
                String dn = lNewResource.getDn();

                Map attrMap = lNewResource.getMap();

                Iterator it = attrMap.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry lEnt = (Map.Entry) it.next();
                    String attrName = (String) lEnt.getKey();
                    String attrVal = (String) lEnt.getValue();

                    // The unique identifier becomes the resource id and is not mapped to a fact.
                    if (attrName.equalsIgnoreCase("uniqueidentifier"))
                    {

                        res.setAttribute("id", attrVal);
                        continue;
                    }

                    String factName = (String) attributeFactMap.get(attrName
                            .toLowerCase());

                    if (factName != null)
                    {
                        factElement = createFactElement(factName, attrVal,
                                outDoc);

                        if (factElement != null)
                        {
                            // The element is already owned by outDoc, so it is appended without
                            // importNode.
                            res.appendChild(factElement);
                        }
                    }
                }
                // When the search hit has no uniqueidentifier, the resource is not sent, although
                // the organisation facts below are still built.
                if (res.getAttribute("id") == null
                        || res.getAttribute("id").equals(""))
                {
                    Log.error("Ny ressurs mangler ID, ikke lagt til");
                    ok = false;
                }

                //Organisasjon
                int lSepDN = dn.indexOf(":");
                dn = dn.substring(lSepDN + 1);
                StringTokenizer lTokenizer = new StringTokenizer(dn, ",");
                String lOrg = null;
                StringBuffer lOrgUnit = null;
                boolean lFirstOU = true;
                // Example: "ou=a, ou=b, ou=c, o=d" gives organisation "d" and unit "b - c". The
                // first ou is dropped, and the remaining ones are joined in order. A token without
                // '=' throws.
                while (lTokenizer.hasMoreTokens())
                {
                    String lToken = lTokenizer.nextToken();
                    int lSep = lToken.indexOf("=");
                    String lAttrName = lToken.substring(0, lSep).trim();
                    String lAttrVal = lToken.substring(lSep + 1).trim();
                    if (lAttrName.equalsIgnoreCase("o"))
                    {
                        lOrg = lAttrVal;
                    }
                    if (lAttrName.equalsIgnoreCase("ou"))
                    {
                        // The first organizational unit is skipped
                        if (lFirstOU)
                            lFirstOU = false;
                        else
                        {
                            if (lOrgUnit == null)
                            {
                                lOrgUnit = new StringBuffer(lAttrVal);
                            }
                            else
                            {
                                lOrgUnit.append(" - ");
                                lOrgUnit.append(lAttrVal);
                            }
                        }
                    }
                }
                if (lOrg != null)
                {
                    Element factElementOrg = createFactElement(
                            SpecialFacts.RESOURCE_ORGANIZATION, lOrg, outDoc);

                    res.appendChild(factElementOrg);
                }
                if (lOrgUnit != null)
                {
                    Element factElementOrgUnit = createFactElement(
                            SpecialFacts.RESOURCE_ORGANIZATIONALUNIT, lOrgUnit
                                    .toString(), outDoc);
                    res.appendChild(factElementOrgUnit);
                }

            }
        }

        // The message is assembled first because containsFact searches from the document element.
        // Location and type templates are added only if no request fact already provided them.
        if (ok)
        {
            op.appendChild(res);
            rt.appendChild(op);
            outDoc.appendChild(rt);

            if (!containsFact(outDoc,SpecialFacts.LOCATION))
            {
                Element locElement = 
                    readXmlFile(Const.FACTS_DIR + SpecialFacts.LOCATION + ".xml");
                res.appendChild(outDoc.importNode(locElement, true));
            }

            if (!containsFact(outDoc, SpecialFacts.RESOURCETYPE))
            {
                Element typeElement = 
                    readXmlFile(Const.FACTS_DIR + SpecialFacts.RESOURCETYPE + ".xml");
                res.appendChild(outDoc.importNode(typeElement, true));
            }

            try
            {
                myMessageExchange.sendMessage(65546,
                        operId, "ALL", outDoc, IDHelper
                                .getLocationOfOperation(operId));
                return true;
            }
            catch (Exception e)
            {
                Log.warning("Greide ikke å sende melding\n " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Checks if given document contiains this fact
     * @param aDoc Document
     * @param aFactId Facts id
     * @return true if document contains fact
     */
    private boolean containsFact(Document aDoc, String aFactId)
    {
        // Searches all descendant "fact" elements, not only direct children, and stops at the
        // first id match.
        NodeList nl = aDoc.getDocumentElement().getElementsByTagName("fact");
        int count = 0;
        boolean found = false;
        while (count < nl.getLength() && !found)
        {
            Element lEl = (Element)nl.item(count++);
            if (lEl.getAttribute("id").equals(aFactId))
            {
                found = true;
            }
        }
        return found;
    }

    /**
     * Writing a message to the log file of the operation.
     * 
     * @param aDoc
     *            The message itself.
     * @param operId
     *            Id of ooperation.
     */
    public void toLog(Document aDoc, String operId)
    {
        String lFileName = Const.LOG_DIR + operId + ".xml";
        FileUtils.xmlDocToFile(aDoc, lFileName, true);
    }

    /**
     * Whether the attribute to fact map has been read.
     */
    private boolean listset = false;

    /**
     * Fill in mapping between resource attributes and fact names.
     */
    private void getList()
    {
        // The flag is set before reading, so a failed read is not retried by this instance. The
        // map itself is static and shared.
        if (!listset)
        {
            listset = true;
            Element aNode = readXmlFile(Const.ADM_RESOURCE_FACT_MAP_FILE);
            NodeList factlistNodes = aNode
                    .getElementsByTagName("tripple");

            for (int i = 0; i < factlistNodes.getLength(); i++)
            {
                Element lElem = (Element) factlistNodes.item(i);
                // Both the attribute name and the fact name are lowercased. A duplicate "first"
                // value keeps the last mapping.
                attributeFactMap.put(lElem.getAttribute("first").toLowerCase(),
                        lElem.getAttribute("third").toLowerCase());
            }
        }
    }

    /**
     * Compare time of last update and import of new version of configuration
     * file. The modification date of the file is just compared to the value of
     * the given attribute in the incomming xml. The compared file is read and
     * inserted into aParent if it is new.
     * 
     * @param aRoot
     *            Incomming message.
     * @param aParent
     *            Document element to insert file into.
     * @param aDocument
     *            Outgoing document.
     * @param anAttribute
     *            Recorded date of last update.
     * @param aFilename
     *            File containg new data.
     */
    private void checkAndAppend(Element aRoot, Element aParent,
            Document aDocument, String anAttribute, String aFilename)
    {
        // Throws NumberFormatException when the client leaves the attribute out, because the empty
        // string does not parse. This aborts the whole getConfigData call, not just this one file.
        long lTimeStamp = Long.parseLong(aRoot.getAttribute(anAttribute));
        File lFile = new File(aFilename);
        long lThisTimeStamp = lFile.lastModified();

        // A client date of 0 always forces the file to be sent. lastModified() gives 0 when the
        // file is missing or unreadable, so that also forces a read. Example: client date 1000 and
        // file date 2000 means the file is sent, while equal dates mean it is skipped.
        if (lTimeStamp == 0 || lThisTimeStamp == 0
                || lThisTimeStamp > lTimeStamp)
        {
            // The root element of the file is imported whole, so the client receives the complete
            // file, never a diff.
            Element lElem = readXmlFile(aFilename);
            aParent.appendChild(aDocument.importNode(lElem, true));
        }
    }

    /**
     * Generate the correct message to the resource.
     * 
     * @param aDoc
     *            A message where every resourcTemplate have one fact and a
     *            value.
     * @param aOperId
     *            ID of operation
     */
    private void addToResource(Document aDoc, String aOperId)
    {
        getList();
        boolean ok = true;
        Element root = aDoc.getDocumentElement();
        String resId = root.getAttribute("id");

        Document lDoc = parser.newDocument();
        Element rt = lDoc.createElement("add");
        rt.setAttribute("datetime_data", "" + System.currentTimeMillis());
        Element op = lDoc.createElement("add_to_res");
        op.setAttribute("id", resId);

        // Only an "add_to_resource" root adds facts. Any other root still sends an empty
        // add_to_res element.
        if (root.getNodeName().equals("add_to_resource"))
        {
            try
            {
                NodeList resourceTemplates = root
                        .getElementsByTagName("resTemp");

                for (int i = 0; i < resourceTemplates.getLength(); i++)
                {
                    Element lElem = (Element) resourceTemplates.item(i);

                    Element factElement = createFactElement(lElem
                            .getAttribute("id"), lElem.getAttribute("value"),
                            lDoc);
                    if (factElement != null)
                        op.appendChild(factElement);

                }
            }
            catch (Exception e)
            {
                Log.printStackTrace(e);
                ok = false;
            }
        }

        if (ok)
        {
            rt.appendChild(op);
            lDoc.appendChild(rt);

            try
            {
                myMessageExchange.sendMessage(65546,
                        aOperId, "ALL", lDoc, IDHelper
                                .getLocationOfOperation(aOperId));

            }
            catch (Exception e)
            {
                Log.warning("Greide ikke å sende melding\n " + e.getMessage());
            }
        }
    }

    /**
     * Generate fact element with one value.
     * 
     * @param factName
     *            Name of fact.
     * @param attrVal
     *            The value of fact.
     * @param aDoc
     *            Document to append the fact to.
     * @return The document element.
     */
    private Element createFactElement(String factName, String attrVal,
            Document aDoc)
    {
        String lFactFile = Const.FACTS_DIR + factName + ".xml";
        // Returns null for a fact name that resolves outside FACTS_DIR or a fact file that cannot be
        // read, so callers must skip a null result.
        if (!isInDirectory(Const.FACTS_DIR, lFactFile))
        {
            Log.warning("Ugyldig faktanavn: " + factName);
            return null;
        }
        Element lFactRoot = readXmlFile(lFactFile);
        Element factElement = lFactRoot != null ? (Element) aDoc.importNode(
                lFactRoot, true) : null;

        if (factElement != null)
        {

            // The first child element of the fact file decides how the value is stored. Text nodes
            // are ignored.
            Element typeElement = (Element) getChildElements(factElement).get(0);
            if (typeElement.getNodeName().equals("str_fact")
                    || typeElement.getNodeName().equals("date_fact")
                    || typeElement.getNodeName().equals("num_fact")
                    || typeElement.getNodeName().equals("text_fact"))
                typeElement.setAttribute("value", attrVal);
            else if (typeElement.getNodeName().equals("loc_fact"))
            {
                double[] lValues = new double[2];
                try
                {
                    // If the position does not parse, the warning is logged and both values stay
                    // 0.0 in the element.
                    Location.convertPosition(attrVal, lValues);
                }
                catch (ParseException pe)
                {
                    Log.warning("Error in posistion for \n" + " factName="
                            + factName + ", att=" + attrVal + "\n"
                            + pe.getMessage());
                }
                typeElement.setAttribute("lat_value", Double
                        .toString(lValues[0]));
                typeElement.setAttribute("long_value", Double
                        .toString(lValues[1]));
            }
            else if (typeElement.getNodeName().equals("combo_fact"))
            {
                // Semicolon separated values, the first one is selected
                StringTokenizer lTokenizer = new StringTokenizer(attrVal, ";");
                boolean lFirstVal = true;
                while (lTokenizer.hasMoreTokens())
                {
                    String lVal = lTokenizer.nextToken().trim();
                    if (lFirstVal)
                    {
                        lFirstVal = false;
                        typeElement.setAttribute("selectedItem", lVal);
                    }
                    Element lElem = aDoc.createElement("combo_el");
                    lElem.appendChild(aDoc.createTextNode(lVal));
                    typeElement.appendChild(lElem);
                }
            }
        }
        return factElement;
    }

    /**
     * Test. Creates a practice operation.
     * 
     * @param args
     *            Not used.
     * @exception FactoryException
     *                If the operation could not be created.
     */
    public static void main(String[] args) throws FactoryException
    {

        Document doc = parser.newDocument();
        Element rt = doc.createElement("create_op");
        rt.setAttribute("datetime_data", ""
                + Calendar.getInstance().getTime().getTime());
        rt.setAttribute("location", Props.getProperty("sara.local.location"));
        // This test run uses state "2", so the operation is created as practice.
        rt.setAttribute("op_type", "Atomulykke");
        rt.setAttribute("creator", "Ola");
        rt.setAttribute("state", "2");
        doc.appendChild(rt);

        Factory fac = new Factory();
        fac.createNewOperation(doc);
    }

    /**
     * Create object id.
     * 
     * @return Almost unique id.
     */
    public static String createObjectID() throws IDNotCreatedException
    {
        return IDGenerator.createObjectID();
    }

    /**
     * Create reserved object id.
     * 
     * @return The reserved id.
     */
    public static String createReservedObjectID() throws IDNotCreatedException
    {
        return IDGenerator.createReservedObjectID();
    }

    /**
     * Checks that a file lies inside the given directory.
     * 
     * @param aDir
     *            Directory the file should be in.
     * @param aFileName
     *            File to check.
     * @return True if the file is inside the directory.
     */
    private static boolean isInDirectory(String aDir, String aFileName)
    {
        try
        {
            String lDirPath = new File(aDir).getCanonicalFile().getPath();
            // The trailing separator makes sure a sibling such as "facts2" does not pass as being
            // inside "facts".
            if (!lDirPath.endsWith(File.separator))
                lDirPath = lDirPath + File.separator;
            // Canonical paths resolve ".." and links before the prefix test. An IOException is
            // treated as outside.
            String lFilePath = new File(aFileName).getCanonicalFile().getPath();
            return lFilePath.startsWith(lDirPath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Find all direct childs of an element.
     * 
     * @param aEl
     *            Element to process.
     * @return All child element(elements with type = ELEMENT_NODE).
     */
    private static List getChildElements(Element aEl)
    {
        List res = new ArrayList();

        NodeList nl = aEl.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            // Whitespace text nodes between elements are skipped, so index 0 is the first real
            // element.
            if (nl.item(i).getNodeType() == Element.ELEMENT_NODE)
                res.add(nl.item(i));
        }
        return res;
    }

    /**
     * Create a new static object list and broadcast a message about it to
     * all.
     */
    private void refreshStaticObjects()
    {
        StaticResourceListBuilder sRLB = new StaticResourceListBuilder();
        // The new list is built before the broadcast, so the receivers of the notice can fetch the
        // new list.
        sRLB.performSearch();

        try
        {
            // The message type is also used as the payload. A location of -1 is passed as-is to
            // the sender.
            myMessageExchange.sendMessage(65587,
                    "FACTORY", "ALL", new Integer(65587), -1);

        }
        catch (Exception e)
        {
            Log.warning("Greide ikke å sende melding\n " + e.getMessage());
        }
    }
}
