/*
 * Loads the administration XML files from the edit and active directories configured in Const and
 * turns them into model objects or name lists. Directory readers list the .xml files in a folder
 * and either strip the extension to give names or parse each file's root element through SARparse.
 * Per-type readers open one file named after the type and build an item from every fact or
 * check_el element in it. Paths are formed by plain concatenation, so each directory constant must
 * end with a separator. Errors are logged and swallowed, which leaves null or a partial list as
 * the result.
 */
package no.welraria.hrs.sar.tools;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import no.welraria.hrs.sar.model.ChecklistNode;
import no.welraria.hrs.sar.model.Fact;
import no.welraria.tools.BoolObj;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;

import org.tordetor.tools.BinSearch;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Read
{

    /**
     * Passed as the last argument to every SARparse call in this class.
     */
    private static final String ADM = "adm";

    /**
     * Returns the root element's id attribute, or null when the file does not exist or cannot be
     * read. DOM gives an empty string when the root has no id attribute.
     */
    public static final String getId(String lPath, String aObjName) {
    	Document aDoc = null;
    	Element root = null;
    	String lId = null;
    	try {
    		File lFile = new File(lPath + aObjName + ".xml");
    		// Checking existence first means a missing file yields null without a logged stack
    		// trace.
    		if (lFile.exists()) {
    			aDoc =  FileUtils.getXmlDocFromFile(lPath + aObjName + ".xml");
    			root = aDoc.getDocumentElement();
    			lId = root.getAttribute("id");
    		}
    	} catch (Exception e) {
    		Log.printStackTrace(e);
    	}
    	return lId;
    }

    public static final String getObjectId(String aObjName) {
    	String lPath = Const.OBJECTS_EDIT_DIR;
    	return getId(lPath, aObjName);
    }

    public static final String getStatisticsId(String aObjName) {
    	String lPath = Const.STATISTICS_EDIT_DIR;
    	return getId(lPath, aObjName);
    }

    /**
     * Each file's root element becomes one Fact. A file that fails to parse is logged with its
     * path and skipped, so the list holds one entry per readable file. A missing directory makes
     * list return null, and the result is then an empty list.
     */
    public static final ArrayList readFacts() {
    	ArrayList factList = new ArrayList();
    	String lPath = Const.FACTS_EDIT_DIR;
    	File path = new File(lPath);

    	String[] list = path.list(new  FilenameFilter()
    	{
    		public boolean accept(File dir, String name)
    		{
    			File aFile = new File(name);
    			aFile.getName();
    			return name.endsWith(".xml");
    		}
    	}
    	);
    	File myFile = null;
    	Document aDoc = null;
    	Element root = null;
    	if (list != null) {
    		for (int i=0;i<list.length;i++) {
    			try {
    				aDoc =  FileUtils.getXmlDocFromFile(lPath+list[i]);
    				root = aDoc.getDocumentElement();
    				Fact lFact = SARparse.createFact(root, "", ADM);
    				factList.add(lFact);
    			} catch (Exception notFound) {
    				Log.printStackTrace(lPath+list[i], notFound);
    			}
    		}
    	}
    	return factList;
    }
    /**
     * Returns type names from either the fact edit directory or the checklist edit directory,
     * chosen by isFacts.
     */
    public static final ArrayList readOpTypes(boolean isFacts) {
        ArrayList aList = new ArrayList();
        aList         = null;
        String lPath = isFacts ?
            Const.FACTS_FOR_OP_TYPE_EDIT_DIR :
            Const.CHECK_FOR_OP_TYPE_EDIT_DIR;
        aList = listXMLFiles(lPath);
        return aList;
    }

    /**
     * Works like readOpTypes but on the active directories rather than the edit ones.
     */
    public static final ArrayList readActiveOpTypes(boolean isFacts) {
        ArrayList aList = new ArrayList();
        aList         = null;
        String lPath = isFacts ?
            Const.FACTS_FOR_OP_TYPE_DIR :
            Const.CHECK_FOR_OP_TYPE_DIR;
        aList = listXMLFiles(lPath);
        return aList;
    }

    /**
     * Lists the .xml file names in a directory with the four-character extension removed, so
     * "rescue.xml" gives "rescue". An absent or unreadable directory gives an empty list rather
     * than null. The order is whatever File.list returns, which is not guaranteed to be sorted.
     */
    private static ArrayList listXMLFiles( String lPath )
	{
		ArrayList opList = new ArrayList();
		File      path   = new File( lPath );
		String[]  list   = path.list( new  FilenameFilter()
			{
				public boolean accept( File dir, String name )
				{
					File aFile = new File( name );
					aFile.getName();
					return name.endsWith( ".xml" );
				}
			} );

		if ( list != null )
		{
			for ( int i = 0; i < list.length; i++ )
				opList.add( list[i].substring(0,list[i].length()-4) );
		}
		return opList;
	}

    /**
     * Returns null when the file is missing or does not parse, since the exception is logged and
     * fact stays null.
     */
    public static final Fact readFact(String factId) {
    	Fact fact = null;
    	try {
    		Document aDoc =  FileUtils.getXmlDocFromFile(Const.FACTS_EDIT_DIR+factId+".xml");
    		Element root = aDoc.getDocumentElement();
    		fact = SARparse.createFact(root, "", ADM);
    	} catch (Exception ex) {
    		Log.printStackTrace(ex);
    	}
    	return fact;
    }

    /**
     * Returns object names from the object edit directory, stripped of ".xml" the same way as
     * listXMLFiles.
     */
    public static final ArrayList readObjects() {
        ArrayList opList = new ArrayList();
        String lPath = Const.OBJECTS_EDIT_DIR;
        File      path   = new File(lPath);

        String[]  list   = path.list(new  FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    File aFile = new File(name);
                    aFile.getName();
                    return name.endsWith(".xml");
                }
            });

            if (list != null) {
            	for (int i=0;i<list.length;i++) {
            		opList.add(list[i].substring(0,list[i].length()-4));
            	}
            }
            return opList;
    }

    /**
     * Returns statistics object names from the statistics edit directory, stripped of ".xml" the
     * same way as listXMLFiles.
     */
    public static final ArrayList readStatisticObjects() {
        ArrayList opList = new ArrayList();
        String lPath = Const.STATISTICS_EDIT_DIR;
        File      path   = new File(lPath);

        String[]  list   = path.list(new  FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    File aFile = new File(name);
                    aFile.getName();
                    return name.endsWith(".xml");
                }
            });

            if (list != null) {
            	for (int i=0;i<list.length;i++) {
            		opList.add(list[i].substring(0,list[i].length()-4));
            	}
            }
            return opList;
    }

    /**
     * Builds a Fact from every fact element anywhere under the template root, passing ID as the
     * second argument, or an empty string when ID is null. The method returns null only when
     * getXmlDocFromFile gives null; an exception part way through leaves the facts read so far.
     */
    public static final ArrayList readSearchPlanTemplate(String ID) {
    	ArrayList factList = new ArrayList();
    	String fileName = Const.ADM_SEARCHPLAN_TEMPLATE_FILE;

    	Document aDoc =null;
    	Element root =null;
    	try {
    		aDoc =  FileUtils.getXmlDocFromFile(fileName);
    		if (aDoc == null) {
    			return null;
    		}
    		root = aDoc.getDocumentElement();
    		NodeList facts = root.getElementsByTagName("fact");
    		for (int j=0;j<facts.getLength();j++) {
    			Element lElem = (Element)facts.item(j);
    			Fact lFact = SARparse.createFact(lElem, ID!=null ? ID: "" , ADM);
    			factList.add(lFact);
    		}
    	} catch (Exception notFound) {
    		Log.printStackTrace( notFound);
    	}
    	return factList;
    }

    /**
     * Works like readSearchPlanTemplate on the operation-type template, but passes an empty string
     * as the second argument for every fact.
     */
    public static final ArrayList readOperationTypeTemplate() {
    	ArrayList factList = new ArrayList();
    	String fileName = Const.ADM_OPERATION_TYPE_TEMPLATE_FILE;

    	File   myFile=null;
    	Document aDoc =null;
    	Element root =null;
    	try {
    		aDoc =  FileUtils.getXmlDocFromFile(fileName);
    		if (aDoc == null) {
    			return null;
    		}
    		root = aDoc.getDocumentElement();
    		NodeList facts = root.getElementsByTagName("fact");
    		int position = 0;
    		BoolObj found = new BoolObj(false);
    		for (int j=0;j<facts.getLength();j++) {
    			Element lElem = (Element)facts.item(j);
    			Fact lFact = SARparse.createFact(lElem, "", ADM);
    			factList.add(lFact);
    		}
    	} catch (Exception notFound) {
    		Log.printStackTrace( notFound);
    	}
    	return factList;
    }

    /**
     * Reads the fact file for one operation type. A fact whose parent element is named object
     * takes that element's id as its second argument; any other fact gets an empty string.
     */
    public static final ArrayList readFactsForType(String aType, boolean sort) {
        ArrayList factList = new ArrayList();
        String lPath = Const.FACTS_FOR_OP_TYPE_EDIT_DIR;

        File   myFile=null;
        Document aDoc =null;
        Element root =null;
        try {
            aDoc =  FileUtils.getXmlDocFromFile(lPath+aType+".xml");
            if (aDoc == null) {
                return null;
            }
            root = aDoc.getDocumentElement();
            NodeList facts = root.getElementsByTagName("fact");
            int position = 0;
            BoolObj found = new BoolObj(false);
            for (int j=0;j<facts.getLength();j++) {
                Element lElem = (Element)facts.item(j);
                Node parent = lElem.getParentNode();
                String objId = "";
                if (parent.getNodeName().equals("object")) {
                	// An object parent without an id attribute makes getNamedItem return null. The
                	// resulting exception ends the loop, and the list keeps only the facts read so
                	// far.
                	objId = parent.getAttributes().getNamedItem("id").getNodeValue();
                }
                Fact lFact = SARparse.createFact(lElem, objId, ADM);
                if (sort) {
                    // When sort is set, the index that BinSearch.findObject gives for the item
                    // name is used as the insertion point, and an index at or past the end appends
                    // instead.
                    position = BinSearch.findObject(lFact.getItemName(), found, factList);
                    if (position < factList.size()) {
                        factList.add(position, lFact);
                    } else
                        factList.add(lFact);
                } else
                    factList.add(lFact);
            }
        } catch (Exception notFound) {
            Log.printStackTrace( notFound);
        }
        return factList;
    }

    /**
     * Reads the object file named aType from the object edit directory, giving one Fact per fact
     * element.
     */
    public static final ArrayList readObjectsForType(String aType) {
    	ArrayList factList = new ArrayList();
    	String lPath = Const.OBJECTS_EDIT_DIR;

    	File   myFile=null;
    	Document aDoc =null;
    	Element root =null;
    	try {
    		aDoc =  FileUtils.getXmlDocFromFile(lPath+aType+".xml");
    		if (aDoc == null) {
    			return null;
    		}
    		root = aDoc.getDocumentElement();
    		NodeList facts = root.getElementsByTagName("fact");
    		for (int j=0;j<facts.getLength();j++) {
    			Element lElem = (Element)facts.item(j);
    			Fact lFact = SARparse.createFact(lElem, "", ADM);
    			factList.add(lFact);
    		}
    	} catch (Exception notFound) {
    		Log.printStackTrace( notFound);
    	}
    	return factList;
    }

    /**
     * Reads the file named aType from the statistics edit directory, giving one Fact per fact
     * element.
     */
    public static final ArrayList readStatisticObjectsForType(String aType) {
        ArrayList factList = new ArrayList();
        String lPath = Const.STATISTICS_EDIT_DIR;

        File   myFile=null;
        Document aDoc =null;
        Element root =null;
        try {
            aDoc =  FileUtils.getXmlDocFromFile(lPath+aType+".xml");
            if (aDoc == null) {
                return null;
            }
            root = aDoc.getDocumentElement();
            NodeList facts = root.getElementsByTagName("fact");
            for (int j=0;j<facts.getLength();j++) {
                Element lElem = (Element)facts.item(j);
                Fact lFact = SARparse.createFact(lElem, "", ADM);
                factList.add(lFact);
            }
        } catch (Exception notFound) {
            Log.printStackTrace( notFound);
        }
        return factList;
    }

    /**
     * Reads the checklist for one type. urlBuffer is cleared before anything else, so a caller
     * sees an empty buffer when null is returned for a missing or unreadable file. Otherwise the
     * buffer holds the root's front_URL attribute, which is empty when absent. Each check_el
     * element becomes one ChecklistNode.
     */
    public static final ArrayList readChecklistNodesForType(String aType, StringBuffer urlBuffer) {
    	ArrayList checkList = new ArrayList();
    	String lPath = Const.CHECK_FOR_OP_TYPE_EDIT_DIR;
    	File   myFile=null;
    	Document aDoc =null;
    	Element root =null;
    	String fileName = lPath+aType+".xml";  
    	urlBuffer.setLength(0);  		
    	try {

    		File f = new File(fileName);
    		if (f.exists() == false) {
    			return null;
    		}

    		aDoc =  FileUtils.getXmlDocFromFile(fileName);
    		if (aDoc == null) {
    			return null;
    		}
    		root = aDoc.getDocumentElement();
    		urlBuffer.append(root.getAttribute("front_URL"));
    		NodeList checks = root.getElementsByTagName("check_el");
    		for (int j=0;j<checks.getLength();j++) {
    			Element lElem = (Element)checks.item(j);
    			ChecklistNode lChecklistNode = SARparse.createCheck(lElem, "", ADM);
    			checkList.add(lChecklistNode);
    		}
    	} catch (Exception notFound) {
    		Log.printStackTrace( notFound);
    	}
    	return checkList;
    }

    /**
     * Parses each .xml file in the checks edit directory into one ChecklistNode. Files that fail
     * are logged and skipped.
     */
    public static final ArrayList readChecklistNodes() {
    	ArrayList factList = new ArrayList();
    	String lPath = Const.CHECKS_EDIT_DIR;
    	File path = new File(lPath);

    	String[] list = path.list(new  FilenameFilter()
    	{
    		public boolean accept(File dir, String name)
    		{
    			File aFile = new File(name);
    			aFile.getName();
    			return name.endsWith(".xml");
    		}
    	}
    	);
    	File   myFile=null;
    	Document aDoc =null;
    	Element root =null;
    	if (list != null) {
    		for (int i=0;i<list.length;i++) {
    			try {
    				aDoc =  FileUtils.getXmlDocFromFile(lPath+list[i]);
    				root = aDoc.getDocumentElement();
    				ChecklistNode lChecklistNode = SARparse.createCheck(root, "", ADM);
    				factList.add(lChecklistNode);
    			} catch (Exception notFound) {
    				Log.printStackTrace( notFound);
    			}
    		}
    	}
    	return factList;
    }
    
    /**
     * Keeps letters and digits, drops space characters and turns every other character into an
     * underscore; null gives an empty string. For example, "Søk & Redning 2" becomes
     * "Søk_Redning2", since ø counts as a letter and each space is dropped. A tab is not a space
     * char in this test, so it becomes an underscore.
     */
    public static String convertToFileName( String name ) {
	if ( name == null )
	    return "";
	char[] charArray = name.toCharArray();
	StringBuffer validName = new StringBuffer();
	for ( int i = 0; i < charArray.length; i++ ) {
	    if ( !Character.isLetterOrDigit(charArray[i] ) ) {
		if ( !Character.isSpaceChar(charArray[i] ) )
		    validName.append( '_' );
	    }
	    else {
		validName.append( charArray[i] );
	    }
	}
	return validName.toString();
    }


}
