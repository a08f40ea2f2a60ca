/*
 * Holds one position fact as latitude, longitude, a location type, an optional time at the
 * position and a log of received positions, with NaN coordinates meaning no position is set. Local
 * edits leave through changeOut, which builds an XML update (the ChangeObject format or the older
 * attribute format, chosen once from a property) and sends it through the owner. Changes arriving
 * from outside enter through newChange, which updates the fields, notifies listeners and appends
 * to the log. The change methods update only locally. setLocationValue also sends the change, and
 * for the operation's main location fact it refreshes the police district, municipality and county
 * facts from the region helper and can copy the position to the initial marine call fact.
 */
package no.welraria.hrs.sar.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import no.welraria.geo.Location;
import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.SpecialFacts;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;
import no.welraria.tools.Props;
import no.welraria.tools.RegionHelpInterface;
import no.welraria.tools.Tripple;

import org.tordetor.saraccess.model.SarBaseOwner;
import org.tordetor.saraccess.model.SarFactLocation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ProESS posisjon.
 */
public final class FactLocation extends Fact implements SarFactLocation {

    /**
     * Read once when the class loads, so changing the property later has no effect; the
     * ChangeObject format is used unless use.oldfactformat holds something other than "false"
     * (case ignored), and the default "false" selects it.
     */
    static final boolean useNewFormat = Props.getProperty("use.oldfactformat", "false").equalsIgnoreCase("false");

    /**
     * Keys of the HashMap that updateLocation builds and createChangeDoc reads; each key is
     * present only when its value was given.
     */
    public static final String MAP_LAT_V = "latitude";

    public static final String MAP_LONG_V = "longitude";

    public static final String MAP_COMMENT = "comment";

    /**
     * Value under this key is a Long holding epoch milliseconds of when the change was given, not
     * of when the user was at the position.
     */
    public static final String MAP_GIVENTIME = "giventime";

    /**
     * Value under this key is a Long of epoch milliseconds taken from the time-at-position
     * Calendar.
     */
    public static final String MAP_TIMEATPOS = "timeAtPos";

    /**
     * Value under this key is an Integer location type.
     */
    public static final String MAP_TYPE = "type";

    /** Navn til attributt type (UTM, DMS, UTM) */
    public static final String ATT_TYPE = "locationType";

    /** Navn til attributt type tiden for når brukeren er på stedet */
    public static final String ATT_TIME_AT_POS = "timeAtPos";

    /** Standard posisjonstype */
    public static final int TYPE_DEFAULT = 0;

    /** Latitudeverdi */
    private double latValue = Double.NaN;
    /** Lengdegradverdi */
    private double longValue = Double.NaN;
    /** Gammel breddegrad */
    private double oldLatValue = 0.0d;
    /** Gammel lengdegrad */
    private double oldLongValue = 0.0d;
    /** tiden for når brukeren var på posisjonen */
    private Calendar timeAtPos = null;

    /**
     * Type posisjon/rute som er lagret nå.
     * Disse er hentet fra XML attributt til <loc_fact> og sendes ut med på samme sted.
     */
    private int type = TYPE_DEFAULT;

    /** Logg over mottatte posisjoner (lengdegrad, breddegrad, tid) */
    private List posLogLongLat = new ArrayList();

    /**
     * The first log entry is added only when both coordinates are real numbers, and it carries
     * time -1 because no given time exists yet; a NaN in either coordinate leaves the log empty.
     * Log entries store longitude before latitude.
     */
    public FactLocation(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel,
                        boolean aCompulsory, String aRelation, boolean aEdit, String aOrigId, int aVersion, int aType, double aLatValue, double aLongValue) {
        super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion);
        latValue = aLatValue;
        longValue = aLongValue;
        type = aType;
        if (!Double.isNaN(latValue) && !Double.isNaN(longValue)) {
            posLogLongLat.add(new Tripple(new Double(longValue),new Double(latValue),new Long(-1L)));
        }
    }


    /**
     * Same as the main constructor, with the type fixed to TYPE_DEFAULT.
     */
    public FactLocation(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel,
                        boolean aCompulsory, String aRelation, boolean aEdit, String aOrigId, int aVersion, double aLatValue, double aLongValue) {
        this(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion, TYPE_DEFAULT, aLatValue, aLongValue);
    }


    /**
     * The Calendar is kept by reference, so later changes the caller makes to it also change this
     * fact's time at position.
     */
    public FactLocation(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory,
                        String aRelation, boolean aEdit, String aOrigId, int aVersion, int aType, double aLatValue, double aLongValue, Calendar aTimeAtPos) {

        this(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion, aType, aLatValue, aLongValue);
        timeAtPos = aTimeAtPos;
    }


    /**
     * Starts with no position, TYPE_DEFAULT, no time at position and an empty log.
     */
    public FactLocation(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory,
                        String aRelation, boolean aEdit, String aOrigId, int aVersion) {
        super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion);
        this.latValue = Double.NaN;
        this.longValue = Double.NaN;
    }


    /**
     * Like the constructor without a position, but with an explicit location type.
     */
    public FactLocation(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory,
                        String aRelation, boolean aEdit, String aOrigId, int aVersion, int aType) {
        super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion);
        this.latValue = Double.NaN;
        this.longValue = Double.NaN;
        this.type = aType;
    }


    /**
     * Set the position for the correct operation. Used for example when a marine call
     * is turned onto an operation.
     * This method ensures both marine call and operation gets/has
     * the correct position.
     */
    public void setLocationValue(double aLatValue, double aLongValue, boolean propagate) {
        // Stamps the change with the current time and an empty comment, so the sent update always
        // carries a given time and a comment.
        setLocationValue(aLatValue, aLongValue, System.currentTimeMillis(), "", propagate);
    }

    /**
     * Updates the Location
     * @param aLatValue store value in latitude var
     * @param aLongValue store value in longitude var
     */
    public void updateLocation(Double aLatValue, Double aLongValue, Calendar aTimeAtPos, Integer aType, Calendar aTime, String aComment, boolean distributeChange) {
        // The local path ignores type, given time and comment, and unboxes both coordinates into
        // change's double parameters, so neither may be null here.
        if (!distributeChange) {
            change(aLatValue, aLongValue, aTimeAtPos);
        } else {
            // Only non-null arguments become keys, so the sent change carries only those fields.
            // createChangeDoc reads the longitude whenever the latitude key is present, so the two
            // are passed together.
            HashMap changeMap = new HashMap();

            if (aLatValue != null) {
                changeMap.put(MAP_LAT_V, aLatValue);
            }
            if (aLongValue != null) {
                changeMap.put(MAP_LONG_V, aLongValue);
            }
            if (aTimeAtPos != null) {
                changeMap.put(MAP_TIMEATPOS, aTimeAtPos.getTimeInMillis());
            }
            if (aType != null) {
                changeMap.put(MAP_TYPE, aType);
            }
            if (aTime != null) {
                changeMap.put(MAP_GIVENTIME, aTime.getTimeInMillis());
            }
            if (aComment != null) {
                changeMap.put(MAP_COMMENT, aComment);
            }
            // The local fields stay as they are on this path; they change only through newChange,
            // change, copyValue or the constructors.
            changeOut(changeMap, LAST_CHANGE);
        }
    }

    /**
     * Updates the Location
     * @param aLatValue store value in latitude var
     * @param aLongValue store value in longitude var
     */
    public void updateLocation(Double aLatValue, Double aLongValue, boolean distributeChange) {
        // Keeps the current location type, stamps the change with the current time and an empty
        // comment, and sends no time at position.
        updateLocation(aLatValue, aLongValue, null, getLocationType(), Calendar.getInstance(), "", distributeChange);
    }

    /**
     * Updates the Location
     * @param aLatValue store value in latitude var
     * @param aLongValue store value in longitude var
     */
    public void updateLocation(Double aLatValue, Double aLongValue, Calendar aTimeAtPos, boolean distributeChange) {
        // Same as the two-coordinate variant, but also passes a time at position, which may be
        // null to leave it out.
        updateLocation(aLatValue, aLongValue, aTimeAtPos, getLocationType(), Calendar.getInstance(), "", distributeChange);
    }

    /**
     * Set the position for the correct operation. Used for example when a marine call
     * is turned onto an operation.
     * This method ensures both marine call and operation gets/has
     * the correct position.
     */
    public void setLocationValue(double aLatValue, double aLongValue, long aTime, String aComment, boolean propagate) {
        // The change goes out before the region lookups, packed as Tripple(Pair(lat, long), given
        // time, comment). Without an owner changeOut drops it, and the owner check below is then
        // false, so nothing else happens.
        changeOut(new Tripple(new Pair(new Double(aLatValue), new Double(aLongValue)), new Long(aTime), aComment), LAST_CHANGE);
        // Only the operation's main location fact triggers the region updates; any other location
        // fact only sends its change.
        if (getOrigId().equalsIgnoreCase(SpecialFacts.LOCATION)) {
            SarBaseOwner own = getOwner();
            if (own instanceof Operation) {
                Operation operation = (Operation) getOwner();
                // Without a region helper, neither the region facts nor the marine call are
                // updated.
                RegionHelpInterface regionHelp = operation.getController().getRegionHelper();
                if (regionHelp != null) {
                    // The region helper takes longitude first. A null result becomes an empty
                    // string, so the district fact is overwritten with an empty value rather than
                    // keeping the district of the previous position.
                    String politi = regionHelp.getPoliceDistrict(aLongValue, aLatValue);
                    if (politi == null) {
                        politi = "";
                    }
                    // Each region fact is looked up by its fixed id and skipped when the operation
                    // has no such fact.
                    FactString polFact = (FactString) operation.getFacts().getFact("00000000000001054");
                    if (polFact != null) {
                        polFact.setStringValue(politi, true);
                    }
                    String kom = regionHelp.getMunicipal(aLongValue, aLatValue);
                    if (kom == null) {
                        kom = "";
                    }
                    FactString koFact = (FactString) operation.getFacts().getFact("00000000000001029");
                    if (koFact != null) {
                        koFact.setStringValue(kom, true);
                    }
                    String fyl = regionHelp.getCounty(aLongValue, aLatValue);
                    if (fyl == null) {
                        fyl = "";
                    }
                    FactString fyFact = (FactString) operation.getFacts().getFact("00000000000001030");
                    if (fyFact != null) {
                        fyFact.setStringValue(fyl, true);
                    }
                    // setFactValue passes false, so a value typed into this fact does not reach
                    // the marine call. createRandomChange and the three-argument setLocationValue
                    // callers that pass true do reach it.
                    if (propagate) {
                        FactMarineCall marFact = (FactMarineCall) operation.getFacts().getFact(SpecialFacts.INITIAL_MARINECALL);
                        if (marFact != null) {
                            marFact.setLocNoPropagate(new Double(aLatValue), new Double(aLongValue));
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives the latitude
     * @return latitude of the fact
     */
    public double getLatValue() {
        return latValue;
    }

    /**
     * Gives the longitude
     * @return longitude of the fact
     */
    public double getLongValue() {
        return longValue;
    }

    /**
     * Gets fact value as string.
     *
     * @return fact value as string
     */
    @Override
    public String getValueAsString() {
        // Gives the same formatted text as toString.
        return toString();
    }

    @Override
    public Object getValue() {
        // Returns a new array each call with latitude at index 0 and longitude at index 1; these
        // are NaN when no position is set. setFactValue accepts this same layout back.
        return new double[]{latValue, longValue};
    }

    @Override
    public String toHTML() {
        return toString();
    }

    /**
     * Create a string representation of this fact
     * @return value of the fact
     */
    @Override
    public String toString() {
        // Formatting, including how NaN coordinates look, is left to Location.latLongToString.
        return Location.latLongToString(latValue, longValue);
    }

    /** Tar imot en endring og oppdaterer posisjonen.
     * @param changeObj endringen
     */
    @Override
    public void newChange(ChangeObject changeObj) {
        // The previous position is saved even when the change carries no position; in that case
        // the old and current values end up equal.
        oldLatValue = latValue;
        oldLongValue = longValue;

        // Integer.MIN_VALUE from getNewInt marks a change that carries no location type.
        if (Integer.MIN_VALUE!=changeObj.getNewInt()) {
            // Setter locationType hvis den er satt...
            type = changeObj.getNewInt();
        }

        // A received change without a time at position carries -1 (ChangeObject reads an empty
        // date so), the marker for "no time at position in this change".
        if (-1!=changeObj.getNewDateLong()) {
            // Setter lokasjonstiden hvis den er satt..
            if (timeAtPos==null) {
                // The Calendar is created only the first time; after that the same object is
                // changed in place, so anyone holding the result of getTimeAtPos sees the new
                // time.
                timeAtPos = Calendar.getInstance();
            }
            timeAtPos.setTimeInMillis(changeObj.getNewDateLong());
        }

        // The position is overwritten only when the change carries one. Latitude comes from
        // getNewLat and longitude from getNewDouble.
        if (!Double.isNaN(changeObj.getNewLat()) && !Double.isNaN(changeObj.getNewDouble())) {
            latValue = changeObj.getNewLat();
            longValue = changeObj.getNewDouble();
        }

        // Listeners are told about every change, including ones that carry only a type or a time.
        // They run before the log entry below is added, so during the notification the log does
        // not yet hold this position.
        notifyListeners();
        // bare hvis begge er satt
        if ((!Double.isNaN(changeObj.getNewLat()) && !Double.isNaN(changeObj.getNewDouble()))) {
            // Logged as (longitude, latitude, given time of the change); a change without a
            // position adds nothing to the log.
            posLogLongLat.add(new Tripple(new Double(longValue), new Double(latValue),new Long(changeObj.getGivenTime())));
        }
    }


    @Override
    String createChangeString(ChangeObject changeObj) {
        // Builds the text describing a change as label, colon and formatted position; for example,
        // a label "Pos" gives "Pos:" followed by the formatted coordinates.
        double llatValue = changeObj.getNewLat();
        double llongValue = changeObj.getNewDouble();
        // A change without a position notes the position the fact holds.
        if (Double.isNaN(llatValue) || Double.isNaN(llongValue)) {
            return getLabel() + ":" + toString();
        }
        return getLabel() + ":" + Location.latLongToString(llatValue, llongValue);
    }

    /** 
     * Endrer posisjonen lokalt uten å sende endringen.
     * @param aLatValue ny breddegrad
     * @param aLongValue ny lengdegrad
     */
    public void change(double aLatValue, double aLongValue) {
        // Changes only the coordinates and notifies listeners. It sends nothing, adds no log entry
        // and leaves the type and time at position unchanged.
        this.latValue = aLatValue;
        this.longValue = aLongValue;
        notifyListeners();
    }


    /**
     * Like the two-argument change, but also replaces the time at position with the caller's
     * Calendar object; null clears it.
     */
    public void change(double aLatValue, double aLongValue, Calendar aTime) {
        this.latValue = aLatValue;
        this.longValue = aLongValue;
        this.timeAtPos = aTime;
        notifyListeners();
    }

    @Override
    public void createOut() {
        // The create path does not check hasOwner, so the fact needs an owner before createOut is
        // called.
        changeOut(null, LAST_CREATE);
    }


    /**
     * Gir listen med innkomne posisjoner.
     */
    public List getLongLatLog() {
        // Returns the live list, not a copy. Entries are Tripple(Double longitude, Double
        // latitude, Long given time), and the entry added by a constructor has time -1.
        return posLogLongLat;
    }

    /** Sender endringen til samlingspunktet.
     * @param Object endringen
     * @param int action:
     * <p> 0 brukes dersom fakta lages lokalt.
     * <p> 1 (hovedaction) endringen sendes til samlingspunktet.
     */
    @Override
    void changeOut(Object aObject, int last_action) {
        // Only LAST_CREATE and LAST_CHANGE do anything; any other action is ignored.
        switch (last_action) {
            case LAST_CREATE:
                Document doc = getOwner().getDocumentBuilder().newDocument();
                createNewOut(doc);
                break;
            case LAST_CHANGE:
                // A change on a fact without an owner is dropped silently, with no document built
                // and nothing sent.
                if (!hasOwner()) {
                    break;
                }
                doc = getOwner().getDocumentBuilder().newDocument();
                if (useNewFormat) {
                    createChangeDoc(aObject, doc);
                } else {
                    createOldChangeDoc(aObject, doc);
                }
                // Sent to "ALL", addressed by the id of the related operation, and to the location
                // IDHelper derives from that id.
                getOwner().send(65547, getIdOfRelatedOperation(), "ALL", doc, IDHelper.getLocationOfOperation(getIdOfRelatedOperation()));
                break;
            default:
                break;
        }
    }

    /**
     * Writes the older format: an update element stamped with the current time in milliseconds,
     * wrapping an update_object whose first loc_data child is the current position and whose
     * second is the new one. It expects a Pair or a Tripple; only createChangeDoc reads the
     * HashMap that updateLocation sends.
     */
    void createOldChangeDoc(Object aObject, Document doc) {
        if (doc != null) {
            Element rt = doc.createElement("update");
            rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());
            Element updObj = doc.createElement("update_object");
            updObj.setAttribute("id", getItemName());
            updObj.setAttribute("origId", getOrigId());
            //kodede verdier
            updObj.setAttribute("fact_type", "5");
            updObj.setAttribute("fieldType", "3");
            updObj.setAttribute("field", "");

            // Who changed the value and where come from the JVM user name and the local location
            // property.
            updObj.setAttribute("changed_by", //text value
                    System.getProperty("user.name"));
            updObj.setAttribute("changed_on_location", //text value
                    Props.getProperty("sara.local.location"));
            Element eFrom = doc.createElement("loc_data");
            // The "from" position is the value still held locally, because changeOut runs before
            // any incoming change updates the fields. A NaN coordinate becomes an empty attribute.
            if (!Double.isNaN(latValue)) {
                eFrom.setAttribute("lat_val", "" + latValue);
            } else {
                eFrom.setAttribute("lat_val", "");
            }
            if (!Double.isNaN(longValue)) {
                eFrom.setAttribute("long_val", "" + longValue);
            } else {
                eFrom.setAttribute("long_val", "");
            }
            Pair aVal;
            // Only the Tripple form from setLocationValue carries given_time and comment; a bare
            // Pair, as sent by setValueEqual, leaves both attributes out.
            if (aObject instanceof Tripple) {
                aVal = (Pair) ((Tripple) aObject).getFirst();
                Long lTime = (Long) ((Tripple) aObject).getSecond();
                String comment = (String) ((Tripple) aObject).getThird();
                updObj.setAttribute("given_time", lTime.toString());
                updObj.setAttribute("comment", comment);
            } else {
                aVal = (Pair) aObject;
            }
            Element eTo = doc.createElement("loc_data");
            // The boxed Double prints through Double.toString, so a latitude of 59.5 is written as
            // "59.5" and NaN is written as an empty string.
            if (!Double.isNaN(((Double) aVal.getFirst()).doubleValue())) {
                eTo.setAttribute("lat_val", "" + aVal.getFirst());
            } else {
                eTo.setAttribute("lat_val", "");
            }
            if (!Double.isNaN(((Double) aVal.getSecond()).doubleValue())) {
                eTo.setAttribute("long_val", "" + aVal.getSecond());
            } else {
                eTo.setAttribute("long_val", "");
            }
            updObj.appendChild(eFrom);
            updObj.appendChild(eTo);
            rt.appendChild(updObj);
            doc.appendChild(rt);
        }
    }

    /**
     * Writes the newer format: a ChangeObject filled with the old and new values is serialized
     * under an update element stamped with the current time.
     */
    void createChangeDoc(Object aObject, Document doc) {
        if (doc != null) {
            Element rt = doc.createElement("update");
            rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());
            ChangeObject change = new ChangeObject();
            change.setOrigId(getOrigId());

            change.setFactType(5);
            change.setFieldType(3);
            change.setObjID(getItemName());
            //Lagre forrige posisjon
            if (!Double.isNaN(latValue)) {
                // The old position is recorded only when the latitude is set; the longitude is not
                // checked on its own.
                change.setOldLoc(latValue, longValue);
            }
            // The map from updateLocation is applied key by key. Along with a new time at position
            // or a new type, the current value is stored as the old value.
            if (aObject instanceof HashMap) {
                // We can send more or less any parameter...
                HashMap lMap = (HashMap) aObject;
                if (lMap.containsKey(MAP_COMMENT)) {
                    change.setComment((String) lMap.get(MAP_COMMENT));
                }
                if (lMap.containsKey(MAP_GIVENTIME)) {
                    change.setGivenTime(((Long) lMap.get(MAP_GIVENTIME)).longValue());
                }
                if (lMap.containsKey(MAP_TIMEATPOS)) {
                    change.setNewDateLong(((Long) lMap.get(MAP_TIMEATPOS)).longValue());
                    // The old time is sent only when this fact already has a time at position.
                    if (timeAtPos!=null) {
                        change.setOldDateLong(timeAtPos.getTimeInMillis());
                    }
                }
                if (lMap.containsKey(MAP_TYPE)) {
                    change.setNewInt(((Integer) lMap.get(MAP_TYPE)).intValue());
                    change.setOldInt(type);
                }
                if (lMap.containsKey(MAP_LAT_V)) {
                    change.setNewLoc(((Double) lMap.get(MAP_LAT_V)).doubleValue(), ((Double) lMap.get(MAP_LONG_V)).doubleValue());
                }
            } else {
                Pair aVal;
                if (aObject instanceof Tripple) {
                    aVal = (Pair) ((Tripple) aObject).getFirst();
                    Long lTime = (Long) ((Tripple) aObject).getSecond();
                    String comment = (String) ((Tripple) aObject).getThird();
                    change.setGivenTime(lTime.longValue());
                    change.setComment(comment);
                } else {
                    aVal = (Pair) aObject;
                }
                // A Pair or Tripple with a NaN latitude sets no new position, so the change
                // carries only its given time and comment, if any.
                if (!Double.isNaN(((Double) aVal.getFirst()).doubleValue())) {
                    change.setNewLoc(((Double) aVal.getFirst()).doubleValue(), ((Double) aVal.getSecond()).doubleValue());
                }
            }
            doc.appendChild(rt);
            Element root = change.getAsXmlElement(doc);
            rt.appendChild(root);
        }
    }

    /**
     * Gir faktum som et xml element.
     * <p> Spesiell versjon for Loc_Fact
     */
    @Override
    public Element getFactAsXmlElement(Document aDoc) {
        // The position is written only when the latitude is set; otherwise both attributes are
        // empty. The type is always written, and the time at position is written only when it
        // exists.
        Element factEl = super.getBasisAsXmlElement(aDoc);
        Element lNode = factEl.getOwnerDocument().createElement("loc_fact");
        if (!Double.isNaN(latValue)) {
            lNode.setAttribute("lat_value", "" + latValue);
            lNode.setAttribute("long_value", "" + longValue);
        } else {
            lNode.setAttribute("lat_value", "");
            lNode.setAttribute("long_value", "");
        }
        lNode.setAttribute(ATT_TYPE, "" + type);
        if (timeAtPos!=null) {
            lNode.setAttribute(ATT_TIME_AT_POS, "" + timeAtPos.getTimeInMillis());
        }
        factEl.appendChild(lNode);

        return factEl;
    }

    /**
     * Gir faktum som et xml element, med posisjonen hentet fra <code>aElem</code>.
     * <p> Omdirigerer til getFactAsXmlElement(Document owner).
     */
    @Override
    public Element getFactAsXmlElement(Element aElem, Document owner) {
        // Builds the normal element and then replaces its coordinates with the attribute strings
        // of the first loc_fact inside aElem, copied verbatim. Type and time still come from this
        // fact. aElem must contain a loc_fact element.
        Element factEl = getFactAsXmlElement(owner);
        Element old = (Element) aElem.getElementsByTagName("loc_fact").item(0);
        Element lNode = (Element) factEl.getElementsByTagName("loc_fact").item(0);
        lNode.setAttribute("lat_value", old.getAttribute("lat_value"));
        lNode.setAttribute("long_value", old.getAttribute("long_value"));
        lNode.setAttribute(ATT_TYPE, "" + type);
        if (timeAtPos!=null) {
            lNode.setAttribute(ATT_TIME_AT_POS, "" + timeAtPos.getTimeInMillis());
        }
        return factEl;
    }

    public int getLocationType() {
        return type;
    }

    public Calendar getTimeAtPos() {
        return timeAtPos;
    }

    /**
     * Kopierer informasjonen fra <code>aFact</code>
     * @param aFact det andre faktumet. Må være av samme type.
     */
    @Override
    public void copyValue(Fact aFact) {
        // Copies the fields directly, with no listener call, no log entry and nothing sent. The
        // Calendar is cloned so the two facts do not share it. A fact of another type fails the
        // cast before any field changes, and the exception is only logged.
        try {
            FactLocation lFactLocation = (FactLocation) aFact;
            this.latValue = lFactLocation.getLatValue();
            this.longValue = lFactLocation.getLongValue();
            this.type = lFactLocation.getLocationType();
            Calendar lTimeAtPos = lFactLocation.getTimeAtPos();
            this.timeAtPos = lTimeAtPos != null ? (Calendar) lTimeAtPos.clone() : null;
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Sender en endring med verdiene fra <code>aFact</code>.
     * @param aFact det andre faktumet. Må være av samme type.
     */
    @Override
    public void setValueEqual(Fact aFact) {
        // Sends only the other fact's coordinates as a Pair. Its type and time at position are not
        // sent, nothing changes locally, and no given time or comment goes with it.
        try {
            FactLocation lFactLocation = (FactLocation) aFact;
            double aLatValue = lFactLocation.getLatValue();
            double aLongValue = lFactLocation.getLongValue();
            changeOut(new Pair(new Double(aLatValue), new Double (aLongValue)), LAST_CHANGE);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares ID, original id, coordinates, type and time at position. Double.compare makes
        // two NaN coordinates equal and makes 0.0 and -0.0 differ.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FactLocation that = (FactLocation) o;
        if (!getID().equals(that.getID())) {
            return false;
        }
        if (!getOrigId().equals(that.getOrigId())) {
            return false;
        }
        if (Double.compare(that.latValue, latValue) != 0) {
            return false;
        }
        if (Double.compare(that.longValue, longValue) != 0) {
            return false;
        }
        if (type != that.type) {
            return false;
        }
        if (timeAtPos != null ? !timeAtPos.equals(that.timeAtPos) : that.timeAtPos != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + latValue != 0.0 ? (int) Double.doubleToLongBits(latValue) : 0;
        result = 31 * result + longValue!= 0.0 ? (int) Double.doubleToLongBits(longValue) : 0;
        result = 31 * result + (timeAtPos != null ? timeAtPos.hashCode() : 0);
        result = 31 * result + type;
        return result;
    }

    @Override
    public String getType() {
        // Display name of the fact type.
        return "Lokasjon";
    }

    @Override
    public int getIntType() {
        // The same type code that both change document formats write as the fact type.
        return 5;
    }

    @Override
    public void createRandomChange() {
        // Tilfeldig posisjon: breddegrad 50-60, lengdegrad 5-12
        double lLat = Math.random() * 10 + 50;
        double lLong = Math.random() * 7 + 5;
        // Passing true means that, on an operation's main location fact, the region facts and the
        // initial marine call are updated as well.
        setLocationValue(lLat, lLong, true);
    }

    /**
     * Sjekker om verdien er grei.
     * @param aValue verdi
     * @return true dersom fakta verdien er grei.
     */
    @Override
    public boolean isValid(Object aValue) {
        // Expects a String. An empty string is valid. Otherwise the value is valid exactly when
        // parsing throws no runtime exception, because getParsedLatLong never returns null; "59.5"
        // alone fails when the missing second token is read, and so returns false.
        String val = (String) aValue;
        if (val.length() > 0) {
            try {
                return getParsedLatLong(aValue) != null;
            } catch (RuntimeException e) {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void setFactValue(Object value) {
        // An empty string gives NaN for both coordinates, which clears the position. change
        // updates the fields and listeners first; setLocationValue then sends the change and
        // refreshes the region facts without touching the marine call.
        double[] latlong = getParsedLatLong(value);
        change(latlong[0], latlong[1]);
        setLocationValue(latlong[0], latlong[1], false);

    }

    private double[] getParsedLatLong(Object value) {
        // Starts as NaN for both, so null or an empty string returns an unset position instead of
        // failing.
        double[] latlon = {Double.NaN, Double.NaN};
        if (value instanceof String) {
            try {
                String latlongString = (String) value;
                if (latlongString.length() > 0) {
                    // Split on single spaces: token 0 is read as latitude and token 1 as
                    // longitude, and extra tokens are ignored. With a single token, reading the
                    // second throws ArrayIndexOutOfBoundsException.
                    String[] latLonString = latlongString.split(" ");
                    latlon[0] = Location.string2latitude(latLonString[0]);
                    latlon[1] = Location.string2longitude(latLonString[1]);
                }
            } catch (ParseException pe) {
                // The parse error is turned into an unchecked IllegalArgumentException, which
                // isValid catches as a RuntimeException.
                throw new IllegalArgumentException("Greide ikke parse posisjon" + pe.getMessage());
            }
        } else if (value instanceof double[]) {
            // A double array is taken as latitude at index 0 and longitude at index 1, the same
            // layout getValue returns.
            latlon[0] = ((double[]) value)[0];
            latlon[1] = ((double[]) value)[1];
        } else if (value instanceof double[]) {
            latlon[0] = ((double[]) value)[0];
            latlon[1] = ((double[]) value)[1];
        } else if (value != null) {
            // Any other non-null type is rejected with an IllegalArgumentException.
            throw new IllegalArgumentException("Feil verdi");
        }
        return latlon;
    }

}
