/*
 * Builds the predefined static resource lists. It loads two mapping files, then turns each
 * readable template in the staticResources template directory into a resource search and writes
 * each result as XML. Before a template goes to ResourceTool.searchResources, fact ids in its
 * attribute elements become attribute names and the result attribute list is appended to its root.
 * The constructor runs the whole pass, so both fields are filled before performSearch reads them.
 */
package no.welraria.hrs.sar.resource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.welraria.hrs.sar.resource.ldap.ResourceTool;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.UrlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds static resource lists by running the predefined resource search templates.
 */
public class StaticResourceListBuilder {


    /**
     * Fact id (a tripple's "third" value) to attribute name (its "first" value); a repeated fact
     * id keeps the last tripple read.
     */
    private Map factAttrMapping = new HashMap();
    /**
     * Attribute names, in file order, that each search is asked to return; alertTelephoneNumber is
     * always the last entry.
     */
    private List resultAttributes = new ArrayList();


    public StaticResourceListBuilder() {
        createResultAttributes();
        readAttributeFactMapping();
        performSearch();
    }


    private void createResultAttributes() {
        Document attrDoc = FileUtils.getXmlDocFromFile( Const.ADM_RESULT_RESOURCE_SEARCH_FILE );
        Element root = attrDoc.getDocumentElement();
        // <tripple first="dn" second="n" third="distinguishedname" />

        NodeList searchResList = root.getElementsByTagName( "tripple" );
        for( int i = 0; i < searchResList.getLength(); i++ ) {
            Element lNode = (Element)searchResList.item( i );
            String lAttr = lNode.getAttribute( "first" );
            resultAttributes.add( lAttr );
        }
        // Added after the file entries whatever the file holds, so it is requested even when the
        // file lists nothing.
        resultAttributes.add( "alertTelephoneNumber" );
    }


    private void readAttributeFactMapping() {
        Document attrDoc = FileUtils.getXmlDocFromFile( Const.ADM_RESOURCE_FACT_MAP_FILE );
        Element root = attrDoc.getDocumentElement();
        // <tripple first="dn" second="n" third="distinguishedname" />

        NodeList searchResList = root.getElementsByTagName( "tripple" );
        for( int i = 0; i < searchResList.getLength(); i++ ) {
            Element lNode = (Element)searchResList.item( i );
            String lAttr = lNode.getAttribute( "first" );
            String lFactId = lNode.getAttribute( "third" );
            factAttrMapping.put(lFactId, lAttr);
        }
    }

	/**
	 * Resolves the file under the www directory, inside the search template directory plus
	 * "/resource"; a document that cannot be loaded gives null and a warning.
	 */
	private Element readSearchDescFromFile( String aFileName ) {
		// read search description from templates dir
        String dirString = Props.getProperty( "sara.search.template.dir" );
        dirString += "/resource";
        String lDir = UrlTool.getPathString( Props.getProperty( "sara.www.dir" ), dirString, null );
		File lTemplateFileDir = new File( lDir, aFileName );
		Document lDoc = FileUtils.getXmlDocFromFile( lTemplateFileDir.getAbsolutePath() );
		if( lDoc == null ) {
			Log.warning( "Henting av s\u00f8ksbeskrivelse " + lTemplateFileDir.getAbsolutePath() + " virket gikk ikke" );
			return null;
		}
		return lDoc.getDocumentElement();
	}

	public void performSearch() {

		// open template dir
        String lDir = UrlTool.getPathString( Props.getProperty( "sara.www.dir" ),
                    Props.getProperty( "sara.search.predefined.template.dir" ) + "/" + "staticResources", null );
		File lTemplateFileDir = new File( lDir );

		// get templates
		File[] lTemplates = lTemplateFileDir.listFiles();
		// listFiles gives null when the directory is missing or unreadable; that counts as zero
		// templates and no search runs.
		int lNumTemplates = lTemplates != null ? lTemplates.length : 0;
        if(lTemplates != null && lNumTemplates > 0 ) {
			// execute attribute searches
			for( int i = 0; i < lNumTemplates; i++ ) {
				// Subdirectories and unreadable entries are skipped; files run in the order the
				// listing returns them.
				if( lTemplates[i].isFile() && lTemplates[i].canRead() ) {
					executeSearch( lTemplates[i] );
				}
			}
		}
	}


	/**
	 * The result file takes the template's own name in the result directory, so template boats.xml
	 * yields boats.xml there.
	 */
	private void executeSearch( File aTemplate ) {

		// prepare output file name
		String lOutFileName = UrlTool.getPathString( Props.getProperty( "sara.www.dir" ),
                    Props.getProperty( "sara.search.predefined.result.dir" ),
                    aTemplate.getName() );

		// execute search
		Document lSearchDoc = FileUtils.getXmlDocFromFile( aTemplate.getAbsolutePath() );
		// A template that cannot be parsed is skipped with a warning and no result file is written
		// for it.
		if( lSearchDoc == null ) {
			Log.warning( "Henting av s\u00f8ksmal " + aTemplate.getAbsolutePath() + " gikk ikke" );
			return;
		}

        // map fact ids in the template to attribute names
        checkAttributes(lSearchDoc.getDocumentElement());

        // legger til result attributes
        appendResultAttributes(lSearchDoc);

        Document result = ResourceTool.searchResources( lSearchDoc, aTemplate.getName() );

		// save to file
          FileUtils.xmlDocToFile( result, lOutFileName , false );
	}

    /**
     * Visits every descendant attribute element; an attName holding a known fact id is replaced by
     * its attribute name, and an unknown one is left unchanged and logged.
     */
    private void checkAttributes(Element aRoot) {
        NodeList searchResList = aRoot.getElementsByTagName( "attribute" );
		for( int i = 0; i < searchResList.getLength(); i++ ) {
            Element lNode = (Element)searchResList.item( i );
            String lFactId = lNode.getAttribute( "attName" );
			String lAttrName = (String)factAttrMapping.get(lFactId);
			if(lAttrName == null) {
                Log.warning( "Fant ikke mapping for factID : " + lFactId );
			} else {
                lNode.setAttribute("attName", lAttrName);
			}
		}
    }


    /**
     * Adds one result_attribute child to the root per entry, ending with
     * value="alertTelephoneNumber"; checkAttributes only matches "attribute" elements, so it
     * leaves these alone.
     */
    private void appendResultAttributes(Document aDoc) {
        Iterator it = resultAttributes.iterator();
        Element root = aDoc.getDocumentElement();
        while(it.hasNext()) {
            String lAttr = (String)it.next();
            Element lElement = aDoc.createElement("result_attribute");
            lElement.setAttribute("value", lAttr);
            root.appendChild(lElement);
        }
    }


	public static void main( String[] args ) {
			StaticResourceListBuilder sRLB = new StaticResourceListBuilder();
			sRLB.performSearch();
	}
}
