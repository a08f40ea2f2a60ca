/*
 * Holds a named group of Fact objects, built either from a Fact array or from an XML element whose
 * fact children are parsed in document order. Facts are indexed by original id in factMap, and a
 * copy ordered by pos2 backs row lookups. A FactListener is attached to each fact whose id is in a
 * fixed set, so a change to any of those facts reaches Observable observers as UPDATED. The object
 * serialises itself to XML, sends add and delete messages through its Operation, and deleted()
 * tears down listeners, bus connections and observers, ending with a DELETED notification.
 */
package no.welraria.hrs.sar.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.tools.FactChangeListenerInterface;
import no.welraria.hrs.sar.tools.FactListener;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.InfobusDataItemGetter;
import no.welraria.hrs.sar.tools.SARparse;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.tordetor.tools.BinSearchInterface;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * object that holds styringsobjekt data
 * 
 */
public class EffortAllocation extends Observable 
                             implements FactChangeListenerInterface, BinSearchInterface {
    
    /**
     * Values returned by getType, which returns -1 when no configured pattern name matches.
     */
    public static final int TYPE_PARALELL = 0;
    public static final int TYPE_SQUARE = 1;
    public static final int TYPE_SECTOR = 2;
    
    /**
     * Changed only through setDistributed and read only through isDistributed in this class.
     */
    private boolean isDistributed = false;
    
    /**
     * Passed to notifyObservers so observers can tell teardown (DELETED) from a fact change
     * (UPDATED).
     */
    public static final String DELETED = "deleted";
    public static final String UPDATED = "updated";
    
	String opId = null;
	String areaId;
	String id;
	String origId;
	String name;
	String patternType;
	Resource lRes;
	/**
	 * Filled in by setMainArea or resolved lazily from the bus in getMainArea.
	 */
	FactArea mainArea = null;
	
	/** holds the facts object */
	ArrayList factList = new ArrayList();
	
	/**
	 * Original fact id to FactListener, filled only for the watched ids in setFacts and emptied by
	 * deleted().
	 */
	Map listenerMap = new HashMap();
	
	/**
	 * maps id of fact to Fact object
	 * 
	 *  it needs the maps which are kept in the facts for updating, but for searching, this one is prefered
	 *   
	 */
	Map factMap = new HashMap();
	
	Operation myOperation;
	
	private static final String AREAATT = "areaId";
    private static final String OPERATIONID = "operationId";
    
    /**
     * Ordered copy of factList, rebuilt only in setFacts, so facts added later through getFactList
     * are not visible to getFact(int).
     */
    List sortList = new ArrayList();
	
	/**
	 * The id is qualified with the caller's prefix, e.g. addToId "op1" and aId "7" give "op1.7";
	 * ordering uses whatever pos2 the facts already carry.
	 */
	public EffortAllocation (String aName, String aId, String addToId, Fact[] facts ) {
		name = aName;
		id = addToId + "." + aId;
		origId = aId;
		
        factList.addAll( Arrays.asList( facts ) );
        setFacts( factList );
        
	}
	
	public EffortAllocation( Element elem, String addToId, String busName ) {
			
		opId = addToId;
		
		origId = elem.getAttribute("id");
		
		name = elem.getAttribute( "name" );
		areaId = elem.getAttribute( AREAATT );
		opId = addToId;
		if( opId != null && opId.length() > 0 ) {
		    InfobusDataItemGetter idig = new InfobusDataItemGetter();
	        try {
				// A failed lookup is only logged and myOperation stays null.
				myOperation = (Operation)idig.getItemFromInfobus( busName, addToId );
			} catch( Exception e ) {
				Log.warning( e.getMessage() );
			}
		}
		// DOM getAttribute returns an empty string for a missing attribute, so areaId is never
		// null here; areaId "A1" and origId "3" give id "A1.3".
		if( !areaId.equals( "" ) ) {
			 id = areaId + "." + origId;    
		} else {
			id = origId;
		}

					
		// getElementsByTagName matches all descendants, not only direct children.
		NodeList nl = elem.getElementsByTagName( "fact" );
		for( int i=0; i<nl.getLength(); i++ ) {
			Element o = (Element)nl.item(i);
			
			Fact lFact = SARparse.createFact( o, id, busName );
			// pos2 is the document-order index, so sortList follows the XML order.
			lFact.setPos2( i );
			factList.add( lFact );
		}
		setFacts( factList );
	}

	public void setMainArea( FactArea aMainArea ) {
	    mainArea = aMainArea;
	    if( aMainArea != null ) {
	        // Keeps areaId equal to the area's item name so getAsXmlElement writes the current
	        // area.
	        areaId = mainArea.getItemName();
	    }
	}

	
	public void setMyOperation( Operation aMyOperation ) {
	    myOperation = aMyOperation;
	    // opId comes from the operation's item name here, whereas setOperation uses the related
	    // operation's id.
	    opId = aMyOperation.getItemName();
	}
	
	private void setFacts( ArrayList afactList ) {
	    
	    // maps for updating
		for( int i=0; i<afactList.size(); i++ ) {
			Fact fact = (Fact)afactList.get( i );
			String origId = fact.getOrigId();
			// With duplicate original ids the later fact replaces the earlier one in the map.
			factMap.put( origId, fact);
			// Ids are compared ignoring case; only facts with these ids get a listener.
			if( origId.equalsIgnoreCase( "00000000000090001" ) ||  // maxspeed,
				origId.equalsIgnoreCase( "00000000000090017" ) ||  // terrain
				origId.equalsIgnoreCase( "00000000000090018" ) ||  // roughness
				origId.equalsIgnoreCase( "00000000000090019" ) ||  // uniformity
				origId.equalsIgnoreCase( "00000000000090021" ) ||  // distance between stations on a starboard side
				origId.equalsIgnoreCase( "00000000000090020" ) ||  // distance between stations on a portside
				origId.equalsIgnoreCase( "00000000000090022" ) ||  // concentration of facts
				origId.equalsIgnoreCase( "00000000000090027" ) ||  // distance between plume legs
				origId.equalsIgnoreCase( "00000000000090024" ) ) { // guide
				
				// The listener calls back listeningFactChanged on this object.
				FactListener fl = new FactListener( fact.getBusName(), fact.getItemName(), this );
				listenerMap.put( origId, fl );
			}
		}
		
		sortList = new ArrayList( factList );
		// lag ny liste som sorteres
		
		Collections.sort( sortList, new Comparator() {
		    public int compare( Object o1, Object o2 ) {
		        Fact f1 = (Fact)o1;
		        Fact f2 = (Fact)o2;
		        
		        // Ascending by pos2, e.g. facts with pos2 2, 0, 1 sort to 0, 1, 2.
		        return f1.getPos2() - f2.getPos2();
		    }
		});
	}
	
	/**
	 * Writes the unqualified origId rather than the qualified id, and facts in factList order
	 * rather than pos2 order.
	 */
	public Element getAsXmlElement( Document doc ) {
	    Element planEl = doc.createElement( "searchPlanObject" );
		planEl.setAttribute( "id", origId );
		planEl.setAttribute( "name", name );
		planEl.setAttribute( "areaId", areaId );
		// The operationId attribute is written only when opId is non-empty.
		if( opId != null && opId.length() > 0 ) {
		    planEl.setAttribute( OPERATIONID, opId );
		}
		
		if( factList != null ) {
			for( int i=0; i<factList.size(); i++ ) {
				Element factEl = ((Fact)factList.get( i )).getFactAsXmlElement( doc );
				planEl.appendChild( factEl );
			}
		}
		
	    return planEl;
	}
	
	
	/**
     * @return Returns the myOperation.
     */
    public Operation getMyOperation() {
        return myOperation;
    }
	
	
	public FactArea getMainArea() {
		// A null areaId returns null without caching, so a later call tries the lookup again.
		if( mainArea == null ) {
			InfobusDataItemGetter idig = new InfobusDataItemGetter();
			if( areaId == null ) return null;
			// The bus name comes from the "sara.infobus" property, defaulting to "ControllerBus".
			mainArea = (FactArea)idig.getItemFromInfobus( Props.getProperty( "sara.infobus", "ControllerBus" ), areaId );						
		} 
		return mainArea;
	}
		
	public String getName() {
	    return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Fact[] getFacts() {
	    // Returns a new array, unlike getFactList which exposes the live list.
	    return (Fact[])factList.toArray( new Fact[0] );
	}
	

	/**
	 * @return Returns the factList.
	 */
	public List getFactList() {
	    return factList;
	}
	
	public String getAreaId() {
		return areaId;
	}

	public String getId() {
		return id;
	}
	
	public String getOpId() {
		return opId;
	}
		
	public void deleted() {
	    // Without an operation, facts are not removed from any controller, but listeners and bus
	    // connections are still stopped.
	    ControllerInterface lController = (myOperation != null ) ? myOperation.getController() : null;
		
		for( int j=0; j<factList.size(); j++ ) {
			Fact lFact = (Fact)factList.get( j );
			if( lController != null ) lController.removeObject( lFact.getItemName() );
			FactListener fl = ((FactListener)listenerMap.remove( lFact.getOrigId() ));
			if( fl != null ) {
			    fl.stopListening();
			    fl = null;
			}
			
			factMap.remove( lFact.getOrigId() );

			lFact.stopInfoBusConnection();
		}
			factList.clear();
			// setChanged is required because Observable.notifyObservers does nothing unless the
			// changed flag is set; observers are notified before deleteObservers detaches them.
			setChanged();
		    notifyObservers( DELETED );
		    deleteObservers();
		    // The operation is told last, after local state is cleared and observers are gone.
		    if( myOperation != null ) myOperation.removeEffortAllocation( this );
			myOperation = null;
	}
	
	public void delete(String aComment) {
        // With an operation, only a delete message is sent and local teardown is not done here;
        // without one, teardown happens at once.
        if( myOperation != null ) {
            DocumentBuilder parser = null;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                parser = factory.newDocumentBuilder();
            } catch( ParserConfigurationException e ) {
                Log.warning( "Greide ikke lage dokumentbuilder" );
            }
            // If no parser could be built, the failure is only logged and nothing is sent.
            if( parser != null ) {
                Document doc = parser.newDocument();
                Element rt = doc.createElement( "delete" );
                // Timestamp in epoch milliseconds as a string.
                rt.setAttribute( "datetime_data", "" + Calendar.getInstance().getTime().getTime() );
                Element delObj = doc.createElement( "delete_object" );
                // Uses the qualified id, whereas getAsXmlElement writes origId.
                delObj.setAttribute( "id", getId() );
                delObj.setAttribute( "comment", aComment );
                rt.appendChild( delObj );
                doc.appendChild( rt );
                myOperation.send( 65548, getId(), doc, IDHelper.getLocationOfOperation( myOperation.getIdOfRelatedOperation() ) );
            }
        } else {
        	deleted();
        }
	}
	
	public void setOperation( Operation anOp ) {
		myOperation = anOp;
		opId = anOp.getIdOfRelatedOperation();
	}
	
	/** 
     * called from binary search,
     * not interesting 
     */
    public void factFound(Fact aFact) {
    }

	
    /**
	 * called when a listening fact changes
	 */
	public void listeningFactChanged(Fact aFact) {
		// Every change of any watched fact yields one UPDATED notification, whichever fact
		// changed.
		updateMap();
	}
	
	private void updateMap() {
		setChanged();
	    notifyObservers( UPDATED );
	}
	
 	/**
 	 * Requires myOperation to be set; the searchPlanObject element is wrapped in add_to_op inside
 	 * an add root and addressed to "ALL".
 	 */
 	public void createOut() {
 		long lCreateTime = System.currentTimeMillis();

 		boolean ok = true;
 		
 		String operId = myOperation.getItemName();
 		Document outDoc = myOperation.getDocumentBuilder().newDocument();
 		
 		Element rt = outDoc.createElement( "add" );
		rt.setAttribute( "datetime_data", "" + lCreateTime );
 		
		Element op = outDoc.createElement( "add_to_op" );
 		op.setAttribute( "id", operId );
 		op.appendChild( getAsXmlElement( outDoc ) );
 		rt.appendChild( op );
 		
 		outDoc.appendChild( rt );
 		myOperation.send( 65546, operId, "ALL", outDoc, IDHelper.getLocationOfOperation( operId ) );
 	}
 	
 	public boolean isDistributed() {
 	    return isDistributed;
 	}
	
	public Fact getFact( int row ) {
	    // A row at or past the end returns null, while a negative row makes ArrayList.get throw
	    // IndexOutOfBoundsException.
	    return row < sortList.size() ? (Fact)sortList.get( row ) : null;
	}
	
	public Fact getFact( String aOrigFactId ) {
	    return (Fact)factMap.get( aOrigFactId );
	}
	
	public String getID() {	    
	    return getId();
	}
	
	/**
	 * Matching ignores case and checks the configured sector, parallel and square names in that
	 * order, e.g. "expanding square" with default properties gives TYPE_SQUARE; type must not be
	 * null.
	 */
	public static int getType( String type ) {
		if( type.equalsIgnoreCase( Props.getProperty( "search.plan.sector.type", "SECTOR" ) ) ) {
			return TYPE_SECTOR;
		}
		if( type.equalsIgnoreCase( Props.getProperty( "search.plan.paralell.type", "PARALELL" ) ) ) {
			return TYPE_PARALELL;
		}
		// Square patterns are matched against their own property key, defaulting to
		// "EXPANDING SQUARE".
		if( type.equalsIgnoreCase( Props.getProperty( "search.plan.square.type", "EXPANDING SQUARE" ) ) ) {
			return TYPE_SQUARE;
		}
		return -1; 
	}

	public void setDistributed(boolean isDistributed) {
		this.isDistributed = isDistributed;
	}
}
