package no.welraria.hrs.sar.tools;

/**
 * The ids (orig ids) of the predefined facts that the model treats specially, made from the
 * predefined indexes in IDHelper.
 */
public class SpecialFacts {

    /** Operation id */
    public static final String OPID = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_OPERATION_ID);
    /** Operation type */
    public static final String OPTYPE = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_OPERATION_TYPE);
    /** Operation phase */
    public static final String PHASE = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_OPERATION_PHASE);
    /** First alert */
    public static final String FIRSTALERT = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_FIRST_ALERT);
    /** Estimated time of arrival of a resource */
    public static final String ETA = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_ETA);
    /** Resource status */
    public static final String RESSTATUS = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_RESOURCE_STATUS);
    /** Resource activation time */
    public static final String ACTIVATEDTIME = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_RESOURCE_ACTIVATION_TIME);
    /** Object name */
    public static final String OBJECTNAME = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_OBJECTNAME);
    /** Operation category */
    public static final String CATEGORY = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_OPERATION_CATEGORY);
    /** Location of an operation or a resource */
    public static final String LOCATION = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_LOCATION);
    /** Object id */
    public static final String OBJECTID = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_OBJECTID);
    /** Resource unit (name) */
    public static final String UNIT = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_RESOURCEUNIT);
    /** Resource type */
    public static final String RESOURCETYPE = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_RESOURCETYPE);
    /** Resource alarm time */
    public static final String RESOURCEALARMTIME = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_RESOURCEALARMTIME);
    /** Organizational unit of a resource */
    public static final String RESOURCE_ORGANIZATIONALUNIT = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_RESOURCE_ORGANIZATIONALUNIT);
    /** Organization of a resource */
    public static final String RESOURCE_ORGANIZATION = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_RESOURCE_ORGANIZATION);
    /** The marine call that started an operation */
    public static final String INITIAL_MARINECALL = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_INITIAL_MARINECALL);
    /** MMSI of a resource */
    public static final String RESOURCE_MMSI_ID = IDHelper.getPredefinedObjectID(IDHelper.PREDEFINED_MMSI);
}
