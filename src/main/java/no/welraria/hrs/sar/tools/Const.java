/*
 * Builds every path, URL and code constant once, when the class loads, from properties read
 * through Props. Client paths sit in a "sara" folder under the user home and use the platform
 * File.separator. Server paths sit under SERVER_HOME and use "/". Java runs static initialisers in
 * textual order, so each constant may use only those declared above it, as CLIENT_CONFIG_DIR uses
 * CLIENT_HOME and FACTS_FILE uses CLIENT_CONFIG_DIR. The rest are fixed codes, permission names
 * and two shared date formats.
 */
package no.welraria.hrs.sar.tools;

import java.io.File;
import java.text.SimpleDateFormat;

import no.welraria.tools.Props;
import no.welraria.tools.UrlTool;

/**
 * This class contains constants
 *
 */
public class Const {

  /**
   * With user.home set to /home/a on a Unix-like system, CLIENT_HOME is /home/a/sara and
   * CLIENT_CONFIG_DIR is /home/a/sara/config/.
   */
  public static final String CLIENT_HOME = Props.getProperty("user.home", ".") + File.separator + "sara";
  /**
   * Read with no second argument. ADM_DIR, LOG_DIR, INBOX_DIR, EXT_REPORT_DIR, ROUTE_DIR and
   * SERVERHOME_DIR all concatenate it, and Java string concatenation turns a null value into the
   * text "null".
   */
  private static final String SERVER_HOME = Props.getProperty("sara.server.home.dir");
  /**
   * Each client directory ends with a separator, so a file name can be appended directly, as the
   * .ser constants below do.
   */
  public static final String CLIENT_CONFIG_DIR = CLIENT_HOME + File.separator + "config" + File.separator;
  public static final String CLIENT_IMAGE_DIR = CLIENT_HOME + File.separator + "images" + File.separator;
  public static final String CLIENT_TMP_DIR = CLIENT_HOME + File.separator + "tmp" + File.separator;
  public static final String CLIENT_LOG_DIR = CLIENT_HOME + File.separator + "logs" + File.separator;

  public static final String FACTS_FILE = CLIENT_CONFIG_DIR + "allFacts.ser";
  public static final String FACTS_FOR_SUMMARY_FILE = CLIENT_CONFIG_DIR + "factsForSummary.ser";
  public static final String RESOURCE_FACT_MAP_FILE = CLIENT_CONFIG_DIR + "resourceFactMapping.ser";
  public static final String OPERATION_TYPES_FILE = CLIENT_CONFIG_DIR + "operationTypes.ser";
  public static final String OBJECT_TYPES_FILE = CLIENT_CONFIG_DIR + "objects.ser";
  public static final String FACTS_FOR_SEARCH_FILE = CLIENT_CONFIG_DIR + "factsForSearch.ser";
  public static final String FACTS_FOR_RESOURCE_SEARCH_FILE = CLIENT_CONFIG_DIR + "factsForResourceSearch.ser";
  public static final String FACTS_FOR_RESOURCE_HEADER_FILE = CLIENT_CONFIG_DIR + "factsForResourceHeader.ser";
  public static final String FACTS_FOR_NAME_SEARCH_FILE = CLIENT_CONFIG_DIR + "factsForNameSearch.ser";
  /**
   * The three URLs share the server, -1 and home arguments. They differ only in their last two:
   * "config" with null, "config/resourceTemplates" with null, and that same path with "hierarchy".
   */
  public static final String CONFIG_HOME_URL =
      UrlTool.getURLstring(Props.getProperty("sara.www.server"), -1, Props.getProperty("sara.www.home"), "config", null);
  public static final String RESOURCETEMPLATES_URL = UrlTool.getURLstring(Props.getProperty("sara.www.server"), -1,
                                                                          Props.getProperty("sara.www.home"),
                                                                          "config/resourceTemplates", null);
  public static final String RESOURCETEMPLATES_HIERARCY_URL =
      UrlTool.getURLstring(Props.getProperty("sara.www.server"), -1, Props.getProperty("sara.www.home"),
                           "config/resourceTemplates", "hierarchy");

  /**
   * Every directory constant here ends with "/", so file names and subdirectory names are appended
   * without a separator.
   */
  public static final String ADM_DIR = SERVER_HOME + "/adm/";
  public static final String FACTS_DIR = ADM_DIR + "facts/";
  public static final String CHECKS_DIR = ADM_DIR + "checklistNodes/";
  public static final String OBJECTS_DIR = ADM_DIR + "objects/";
	public static final String STATISTICS_DIR = ADM_DIR + "statviews/";
  public static final String FACTS_FOR_OP_TYPE_DIR = ADM_DIR + "factsForOpType/";
  public static final String CHECK_FOR_OP_TYPE_DIR = ADM_DIR + "checkForOpType/";
  public static final String ADM_RESOURCE_TEMPLATES_DIR = ADM_DIR + "resourceTemplates/";
  public static final String LOG_DIR = SERVER_HOME + "/log/";
  /**
   * This is a fragment with slashes on both ends and no base directory in front of it.
   */
  public static final String LOG_FINISHED = "/AvsluttedeHendelser/";
  /**
   * Unlike its neighbours, this is not under SERVER_HOME; it is just the sara.external.dir value
   * followed by "/".
   */
  public static final String EXTERNAL_DIR = Props.getProperty("sara.external.dir") + "/";
  /**
   * The property supplies a subfolder name. SERVER_HOME /srv with sara.inbox.dir "inbox" gives
   * /srv/inbox/.
   */
  public static final String INBOX_DIR = SERVER_HOME + "/" + Props.getProperty("sara.inbox.dir") + "/";
  public static final String EXT_REPORT_DIR = SERVER_HOME + "/" + Props.getProperty("sara.ext.report.dir") + "/";
	public static final String ROUTE_DIR = SERVER_HOME + "/posGenerator/";
  public static final String SERVERHOME_DIR = SERVER_HOME;
  /**
   * A bare file name with no directory part.
   */
  public static final String SERVER_SHUTDOWN_FILE = "servershutdown.txt";
  public static final String ADM_FACTS_FILE = ADM_DIR + "factList.xml";
  public static final String ADM_FACTS_FOR_SUMMARY_FILE = ADM_DIR + "factsForSummary.xml";
  public static final String ADM_OBJECTS_FILE = ADM_DIR + "objects.xml";
  public static final String ADM_RESOURCE_FACT_MAP_FILE = ADM_DIR + "attrFactMapping.xml";
  public static final String ADM_OPERATION_TYPES_FILE = ADM_DIR + "operationTypes.xml";
  /**
   * The empty string adds nothing, so the value is ADM_DIR + "resultResourceSearch.xml".
   */
  public static final String ADM_RESULT_RESOURCE_SEARCH_FILE = ADM_DIR + "" + "resultResourceSearch.xml";
  public static final String ADM_RESOURCE_HEADER_FILE = ADM_DIR + "factsForResourceHeader.xml";
  public static final String ADM_RESULT_NAME_SEARCH_FILE = ADM_DIR + "resultNameSearch.xml";
  public static final String ADM_RESULT_OPERATION_SEARCH_FILE = ADM_DIR + "resultOperationSearch.xml";
  /**
   * Lives in CHECK_FOR_OP_TYPE_DIR, not directly in ADM_DIR like the other adm files.
   */
  public static final String ADM_CHECKLIST_FILE = CHECK_FOR_OP_TYPE_DIR + "checkList.xml";
  /**
   * Has no file extension.
   */
  public static final String ADM_RESOURCE_TEMPLATES_HIERARCHY_FILE = ADM_RESOURCE_TEMPLATES_DIR + "hierarchy";
  public static final String ADM_ID_FILE = ADM_DIR + "hrsid.ser";
  public static final String ADM_STARTUP_FILE = ADM_DIR + "sara_adm_startup.log";
  public static final String ADM_SEARCHPLAN_TEMPLATE_FILE = ADM_DIR + "SearchPlanTemplate.xml";
  /*
   * Directories and file paths for editable configuration files.
   */
  public static final String ADM_EDIT_DIR = ADM_DIR + "edit/";
  /**
   * The edit tree repeats the adm layout one level down. For example FACTS_EDIT_DIR is SERVER_HOME
   * + "/adm/edit/facts/", matching FACTS_DIR's "/adm/facts/".
   */
  public static final String FACTS_EDIT_DIR = ADM_EDIT_DIR + "facts/";
  public static final String CHECKS_EDIT_DIR = ADM_EDIT_DIR + "checklistNodes/";
  public static final String OBJECTS_EDIT_DIR = ADM_EDIT_DIR + "objects/";
	public static final String STATISTICS_EDIT_DIR = ADM_EDIT_DIR + "statviews/";
  public static final String FACTS_FOR_OP_TYPE_EDIT_DIR = ADM_EDIT_DIR + "factsForOpType/";
  public static final String CHECK_FOR_OP_TYPE_EDIT_DIR = ADM_EDIT_DIR + "checkForOpType/";
  public static final String ADM_RESOURCE_TEMPLATES_EDIT_DIR = ADM_EDIT_DIR + "resourceTemplates/";
  public static final String ADM_FACTS_EDIT_FILE = ADM_EDIT_DIR + "factList.xml";
  public static final String ADM_OBJECTS_EDIT_FILE = ADM_EDIT_DIR + "objects.xml";
  public static final String ADM_RESOURCE_FACT_MAP_EDIT_FILE = ADM_EDIT_DIR + "attrFactMapping.xml";
  public static final String ADM_OPERATION_TYPES_EDIT_FILE = ADM_EDIT_DIR + "operationTypes.xml";
  /**
   * Has no counterpart directly under ADM_DIR.
   */
  public static final String ADM_OPERATION_TYPE_TEMPLATE_FILE = ADM_EDIT_DIR + "operationTypeTemplate.xml";

  /*
   * Types of Persistent elements.
   */
  public static final int ITEM_TYPE_FACT = 0;
  /**
   * The item type codes are consecutive from 0 for facts to 5 for names.
   */
  public static final int ITEM_TYPE_RESOURCE = 1;
  public static final int ITEM_TYPE_OPERATION = 2;
  public static final int ITEM_TYPE_MESSAGE = 3;
  public static final int ITEM_TYPE_OBJECT = 4;
  public static final int ITEM_TYPE_NAME = 5;

  /*
   * User permissions
   */
  public static final String PRIV_NORMAL = "NORMAL";
  public static final String PRIV_SUMMARY = "OVERSIKT"; // Overview permission
  public static final String PRIV_READONLY = "LES"; // Read permission
  public static final String PRIV_READOPERATION = "LESHENDELSE"; // Read permission for operations
  public static final String PRIV_NO_MESSAGE_CHECK = "FAKTAPUNKT";
  public static final String PRIV_ADMIN = "ADMINISTRATOR"; // Administrator permission
  public static final String PRIV_LOCATION = "LOKASJON"; // Permission to administer location lists.
  public static final String PRIV_READLOCATION = "LESLOKASJON"; // Permission to view location lists.

  /**
   * The nine fixed ids run from 0 (LT) to 8 (NRT). MIN_LOCATION_ID equals the first,
   * NEXT_LOCATION_ID is one past the last, and MAX_LOCATION_ID is 999.
   */
  public static final int MIN_LOCATION_ID = 0;
  public static final int LOCATION_ID_LT = 0;
  public static final int LOCATION_ID_S = 1;
  public static final int LOCATION_ID_SR = 2;
  public static final int LOCATION_ID_N = 3;
  public static final int LOCATION_ID_NR = 4;
  public static final int LOCATION_ID_ST = 5;
  public static final int LOCATION_ID_SRT = 6;
  public static final int LOCATION_ID_NT = 7;
  public static final int LOCATION_ID_NRT = 8;
  public static final int NEXT_LOCATION_ID = 9;
  public static final int MAX_LOCATION_ID = 999;

  public static final int FINISHED_POS = 3;

  public static final int MERGE_FROM = 0;
  public static final int MERGE_TO = 1;

  /**
   * Produces day.month.year followed by hour:minute on the 24-hour clock. SimpleDateFormat is not
   * synchronised, so use of this shared instance from several threads must be coordinated.
   */
  public static final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");

  /**
   * -1 lies outside the MIN_LOCATION_ID to MAX_LOCATION_ID range.
   */
  public static final int LOCATION_BROADCAST = -1;

  /**
   * Read from sara.infobus, with "ControllerBus" passed as the second argument.
   */
  public static final String busName = Props.getProperty("sara.infobus", "ControllerBus");

  /**
   * Gives twelve digits, year to minute, with no separators, so its strings sort in time order.
   * The same threading rule as formatter applies.
   */
  public static final SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMddHHmm");

}
