package no.welraria.hrs.sar.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemDeletedEvent;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.InvalidDataException;

import no.welraria.hrs.sar.tools.FactComparator;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.InfobusProducer;
import no.welraria.hrs.sar.tools.SpecialFacts;
import no.welraria.tools.AppRes;
import no.welraria.tools.BoolObj;

import org.tordetor.saraccess.model.SarFact;
import org.tordetor.tools.BinSearch;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Container for info specified on Fact level. An operation may have n Facts. <br>
 * Countains also assembled structure (es: first child with main fact parent). <br>
 */
public final class Facts extends InfobusProducer
{
  /**
   * Keeps factList sorted by item name, so addFact can find the insert position and reject an
   * entry whose name is already present.
   */
  private BinSearch myBinSearch = new BinSearch();
  private Operation myOperation = null;
  /**
   * Keyed by pos1. Only facts with pos2 == 0 are put here, so each group number maps to its main
   * fact.
   */
  private Map<Integer, Fact> mainFactMap = new HashMap<Integer, Fact>(); // <Integer,Fact> coordinate on map and Fact relation. Note constitutes an assembled structure
  /**
   * Holds SarFact, but every method here casts the entries to Fact, so only Fact instances may be
   * added.
   */
  private ArrayList<SarFact> factList = new ArrayList<SarFact>();
  public final static String FACTS = "Faktapunkter";
  
  /**
   * Konstruktør
   * @param aBusName
   * @param aItemName
   * @param aOperation
   */
  public Facts(final String aBusName, final String aItemName, final Operation aOperation)
  {
    super(aBusName, aItemName);
    myOperation = aOperation;
    
    start();
  }

  /**
   * Sets value
   */
  @Override
  public void setValue(final Object aValue) throws InvalidDataException
  {
    if (mItemListeners != null)
    {
      DataItemValueChangedEvent dce = new DataItemValueChangedEvent(getItemName(), aValue, null);

      for (Iterator e = mItemListeners.iterator(); e.hasNext();)
      {
        final DataItemChangeListener listener = (DataItemChangeListener) e.next();
        listener.dataItemValueChanged(dce);
      }
    }
  }

  public String getValueAsString()
  {
    return this.toString();
  }

  public Object getValueAsObject()
  {
    return factList;
  }
  
  /**
   * @return
   */
  public List<SarFact> getFacts()
  {
    return factList;
  }

  public List<Fact> getMainFacts()
  {
    final List<Fact> lList = new ArrayList<Fact>();
    
    lList.addAll(mainFactMap.values());

    Collections.sort(lList, new FactComparator());

    return lList;
  }
    
  
  
  public Object getProperty(final String aProperty)
  {
    return "Fact Collection";
  }

  /**
   * @return
   */
  public Operation getOperation()
  {
    return myOperation;
  }

  /**
   * Provides the changed facts of the given collection that are missing in this collection,
   * as a List of XML elements
   * @param fromFacts
   * @param doc
   * @return List<Element>
   */
  public List<Element> getNewElements(final Facts fromFacts, final Document doc)
  {
    final ArrayList<Element> lNewFacts = new ArrayList<Element>();

    
    // The cast assumes the other collection hands back its live ArrayList. The list is read here,
    // not copied.
    final ArrayList fromList = (ArrayList) fromFacts.getValueAsObject(); 
    final ListIterator li = fromList.listIterator();

    boolean found = false;
    int pos = 0;
    
    while (li.hasNext()) // loop through from facts colleciton
    {
      final Fact lFact = (Fact) li.next();

      if( lFact.isFactChanged() ) // If has been changed by user?
      {
        found = false;
        pos = 0;
        
        // Matches on orig id and not on item name. This makes a fact that was renamed by item but
        // shares an origin count as present.
        while (!found && pos < factList.size() ) // find if orig id exists in this factlist
        {
          if (lFact.getOrigId().equals(((Fact) factList.get(pos)).getOrigId()))
          {           
            found = true;
          }
          else // not yet
          {
            pos++;
          }
        }

        if (!found ) // if NOT found in current facts'list
        {
          // A changed fact that this collection lacks is put in group 999 at position 999, and the
          // other collection's Fact is changed in place before it is serialised.
          lFact.setPos1(999);   // add to "ungrouped"
          lFact.setPos2(999);

          lNewFacts.add(lFact.getFactAsXmlElement(doc));
        }        
      }// end if ( lFact.isFactChanged() )
    }// end while (li.hasNext())

    return lNewFacts;
  }
  
  
  /**
   * Returns a list with the child facts of a given Fact
   * @param aOrigFactId String
   * @return List
   */
  public List<SarFact> getDetailedFacts( String aOrigFactId )
  {
    final List<SarFact> lDetailedFactList = new ArrayList<SarFact>();
    Fact lFact = getFact( aOrigFactId );
    final Fact parent=lFact;
    if( lFact != null)
    {
      lFact.getPos1();
      for (final Iterator it = factList.iterator(); it.hasNext();) {
          lFact = (Fact)it.next();
          // Reference comparison: children are the facts whose main fact is this exact object. The
          // parent itself is excluded because a main fact's main fact may be itself.
          if(lFact.getMainFact()==parent&&lFact!=parent)
              lDetailedFactList.add(lFact);
      }
    }  
    return lDetailedFactList;
  }

  /**
   * @param aOrigId
   */
  public Fact getFact(final String aOrigId)
  {
    for (final Iterator it = factList.iterator(); it.hasNext();)
    {
      final Fact lFact = (Fact) it.next();
      if (lFact.getOrigId().equals(aOrigId))
      {
        return lFact;
      }
    }
    return null;
  }
  
  public void removeFact( final Fact aFact )
  {
    factList.remove( aFact);
    factRemoved( aFact );
  }
  
  public String toString()
  {
    return new String("Facts");
  }

  
  /**
   * @param aFact
   * @param notify (false hvis flere hendelser for denne fakta legges til, true ellers)
   * @return false: Should not be added
   */
  public boolean addFact(final Fact aFact, final boolean notify)
  {
    final BoolObj found = new BoolObj(false);
    // prevents double entries
    final int position = myBinSearch.findObject(aFact.getItemName(), found, factList);

    if (!found.booleanValue())
    {
      // An insertion point equal to the size means the fact goes last. It is appended instead of
      // inserted at that index.
      if (position < factList.size())
      {
        factList.add(position, aFact);
      }
      else
      {
        factList.add(aFact);
      }
    }
    
    if (found.booleanValue())
    {
      return false;
    }

    // Listeners are notified only when the fact was inserted. The map updates below do not run
    // for duplicates.
    if (notify)
    {
      notifyAdd( aFact, factList);
    }

    final Integer mainPos = new Integer(aFact.getPos1());

    // pos2 == 0 marks a main fact. It replaces any earlier main fact with the same pos1 in the
    // map.
    if ( aFact.getPos2() == 0)
    {
      mainFactMap.put(mainPos, aFact);
      // Children may have been added before their main fact, so every fact with the same pos1 is
      // relinked to it here.
      updateDetails(aFact);// Links the existing details to this main fact
    }
    else
    {
      // A child added before its main fact stays unlinked until the main fact arrives and
      // updateDetails runs.
      final Fact lMain = mainFactMap.get(mainPos);
      /**
       * NOTE
       * Creates hidden main fact 999 when a child fact of group 999 has no main fact.
       */
      if (lMain != null)
      {
        aFact.setMainFact(lMain);
      }
      else
      {
        //sjekker at den ikke er distanse fakta
        if(aFact.getPos1()==999&&!(aFact instanceof FactDistRing)
          &&!(aFact instanceof FactDistMultiRing)&&!(aFact instanceof FactDistBearing)&&!(aFact instanceof FactTrack))
        {
          // This creates the hidden group-999 main fact and adds it through the operation. Whether
          // it also reaches this collection depends on Operation.addFact.
          final FactString localFact = new FactString(this.getBusName(), myOperation.getItemName()+".f999", 999, 0, "Diverse", false, "", false, "f999", 0, "");
          localFact.startInfoBusConnection();
          localFact.setOwner(myOperation);
          myOperation.addFact(localFact);
        }
      }
    }
    return true;
  }

  /*
   * Legger til flere fakta i stående rekkefølge.
   * @param aFactList a List of facts to add
   */
  public void addFactList( final List aFactList)
  {
    boolean added = false;

      for(int i=0; i < aFactList.size(); i++)
      {
        final Fact lFact = (Fact) aFactList.get(i);
        // addFact is called first so the short-circuit never skips an insert. The list is notified
        // once, and only if at least one fact was new.
        added = addFact( lFact, false ) || added  ;
      }
    
    if( added )
    {
      notifyAdd( aFactList, factList );
    }
  }

  /*
   * Called when the type of an operation has changed. If the new kind
   * of operation has diffferent fact definition, a mix of the two must be kept accoding to rules
   * @param aNewFactList containing newly loaded facts according to new type 
   */
  public void newOperationType( final List aNewFactList )
  {

    // Old main facts with no match in the new type are renumbered to consecutive groups starting
    // at 50, in list order.
    int oldPos1 = 50;
    boolean divAdded = false;

    final ControllerInterface lController = myOperation.getController();
    
    final List removeList = new ArrayList();
    
    // First we loop through our own list (old) to se what we have to keep of our own
    for(int j=0; j < factList.size(); j++)
    {
      final Fact lOldFact = (Fact)factList.get(j);
      final String lOldFactOrigId = lOldFact.getOrigId();
      
      if( keepOldFact(lOldFact) )
      {
        // FOUND ANOTHER FACT WITHTHE SAME IDENTITY IN THE NEW OPERATION TYPE
        //
        final int count = findInFactList(aNewFactList, lOldFactOrigId);
        
        if( count != -1 )
        {
          final Fact lNewFact = (Fact) aNewFactList.get(count);
          if( mainFactMap.get( new Integer( lOldFact.getPos1() ) ) == lOldFact )
          {
            mainFactMap.remove( new Integer( lOldFact.getPos1() ) );
          }
          lOldFact.setPos1( lNewFact.getPos1() );
          lOldFact.setPos2( lNewFact.getPos2() );
          if( lOldFact.getPos2() == 0 )
          {
            mainFactMap.put( new Integer( lOldFact.getPos1() ), lOldFact );
          }
          // Finds all subfacts and updates those with correct pos1.
          List<SarFact> children = this.getDetailedFacts( lOldFactOrigId );
          for( SarFact child : children)
          {
            ((Fact)child).setPos1( lNewFact.getPos1() );
          }
          lNewFact.release(); // We do not need it any more
          // The matched new fact is dropped, so only facts with no old counterpart are left in
          // aNewFactList for the caller.
          aNewFactList.remove(count);
        }
        else // NOT FOUND.... something must be done
        {
          int count2 = 0;
          
          // First, check if this is a child (subfact) fact 
          // 
          if( lOldFact.getMainFact() != lOldFact)
          {
                // A child whose main fact is missing, or has no match in the new type, keeps its
                // positions. Any exception on the way is swallowed.
                String mainFactId="";
                try{
                    mainFactId= lOldFact.getMainFact().getOrigId();
                    count2 = findInFactList(aNewFactList, mainFactId);
                    if( count2 != -1 )
                    {
                        final Fact lNewFact = (Fact) aNewFactList.get(count2);
                        lOldFact.setPos1( lNewFact.getPos1() );
                        lOldFact.setPos2( 999 );
                    }
                }
                catch (Exception e){
                    
                }
          }
          else // Main fact: move it and its children to the next free position from 50
          {
            int lOpdPos = lOldFact.getPos1();
            lOldFact.setPos1( oldPos1 );
            if( mainFactMap.get( lOpdPos ) == lOldFact )
            {
              mainFactMap.remove( lOpdPos );
            }
            mainFactMap.put( oldPos1, lOldFact );
            List<SarFact> li = this.getDetailedFacts( lOldFact.getOrigId() );
            for( SarFact child : li )
            {
              ((Fact)child).setPos1( oldPos1 );
            }
            oldPos1++;
          } // else
        
      }// END FOUND... else
      } // END KEEP
      else // delete this old fact
      {
        lController.removeObject( lOldFact.getItemName() );
        lOldFact.stopInfoBusConnection();
        removeList.add( lOldFact );
        // The loop index is moved back after the removal so the next fact, now shifted into slot
        // j, is not skipped.
        factList.remove(lOldFact);
        
        if( lOldFact.getPos2() == 0 && mainFactMap.get( new Integer( lOldFact.getPos1() ) ) == lOldFact )
        {
          mainFactMap.remove( new Integer( lOldFact.getPos1() ));
        }

        j--;
      }
    }
    
    // Listeners get a single delete event carrying all removed facts.
    this.dataItemDeleted( removeList, removeList );
  } // newOperationType()
  
  /*
   * Determines if an old fact should be kept
   * If: It is changed by the user
   *     It is the operation id
   *     It has no reserved id
   *     It is a main fact with a child that should be kept
   * @param oldFact
   */
  private boolean keepOldFact( final Fact oldFact )
  {
    String lOldFactOrigId = oldFact.getOrigId();
    
    // The fact passes this check unless its id is OPTYPE. Note the || makes the CATEGORY test add
    // nothing, since CATEGORY can only pass when it is not OPTYPE.
    if( ! lOldFactOrigId.equals(SpecialFacts.OPTYPE) ||
        lOldFactOrigId.equals( SpecialFacts.CATEGORY ) )
    {
      if( oldFact.isFactChanged()  ||
         lOldFactOrigId.equalsIgnoreCase( SpecialFacts.OPID ) ||
         !IDHelper.isReserved( lOldFactOrigId ) )
      {
        return true;
      }
     else
     {
       if( oldFact.getPos2() == 0 )
       {
         List childList = this.getDetailedFacts( oldFact.getOrigId() );

         for (Iterator it2 = childList.iterator(); it2.hasNext(); ) {
           Fact child = (Fact)it2.next();
           // A reserved, unchanged main fact is kept if any child would be kept, checked
           // recursively.
           if( keepOldFact ( child ))
           {
             return true;
           }
         }
       }

       return false;
     }
    }

    return false;
  }
  

  
  /*
   * Finds the fact with the given orig id and return its position in the given list
   * @param aList
   * @param aId
   */
  private int findInFactList( final List aList, final String aId )
  {
    boolean found = false;
    int count = 0;
    
    while( !found && count < aList.size())
    {
      final Fact lNewFact = (Fact) aList.get(count);
      
      // Unlike getFact, this match ignores case.
      if( lNewFact.getOrigId().equalsIgnoreCase( aId))
      {
        return count;
      }
      count++;
    }
    
    return -1;
  }
  
  
  /**
   * Should be called to allow Facts to do final operation before
   * finishing (closing)
   * @return List of missing facts
   */
  public List<String> finishFacts()
  {
    final ArrayList<String> lList = new ArrayList<String>();

    final ListIterator it = factList.listIterator();

    Fact lFact = null;
    String lString = null;
    
    while( it.hasNext() ) // Ask all facts to close
    {
      lFact = (Fact) it.next();
      lString = lFact.prepareForClose();

      if( lString != null )
      {
        lList.add(lString);
      }
    }
    
    // null, not an empty list, means nothing is missing. Otherwise the warning heading goes in at
    // index 0, before the per-fact texts.
    if( lList.size() == 0 )
    {
      return null;
    }

    lList.add(0,AppRes.getText("facts.requiredfactswarning"));

    return lList;
  }
  
  
  /**
   *  disconnects as a DataItemProducor
   */
  public void remove()
  {
    final ControllerInterface lController = myOperation.getController();

    for(int j=0; j < factList.size(); j++)
    {
      final Fact lFact = (Fact) factList.get(j);
      
      lController.removeObject( lFact.getItemName() );
      lFact.stopInfoBusConnection();
    }
    
    // The delete event is sent before the list is cleared, so listeners still see the facts.
    // myOperation is null afterwards, so remove must not be followed by other calls that use it.
    this.dataItemDeleted(myOperation,factList);

    this.stop();
    factList.clear();
    myOperation = null;
  }
  
  /*
  * toHTML()
  * @return HTML representation of the fact  
  */
  public String toHTML( Fact aFact )
  {
    StringBuffer lBuffer = new StringBuffer("<table>");

    lBuffer.append("<tr><th colspan=2>" + aFact.toString() + "</th></tr>");
    List lDetailFacts = this.getDetailedFacts( aFact.getOrigId() );

    Fact lFact;
    Iterator lIt = lDetailFacts.iterator();

    while( lIt.hasNext() )
    {
      lFact = (Fact)lIt.next();
      if( ! lFact.toString().trim().equals("") )
      {
        lBuffer.append("<tr><td valign=top>" + lFact.getLabel() + "</td>" +
                       "<td>" + lFact.toString() + "</td></tr>");
      }
    }
    
    lBuffer.append("</table>");

    return lBuffer.toString();
  }
  
  protected Object getInternalValue()
  {
    return this;
  }

  protected void factAdded( final Fact aFact )
  {
    if (mItemListeners != null)
    {
      DataItemAddedEvent dce = new DataItemAddedEvent(this,aFact, factList, null);

      for (Iterator e = mItemListeners.iterator(); e.hasNext();)
      {
        final DataItemChangeListener listener = (DataItemChangeListener) e.next();
        listener.dataItemAdded(dce);
      }
    }
  }
  
  protected void factRemoved( final Fact aFact )
  {
    if (mItemListeners != null)
    {
      DataItemDeletedEvent dce = new DataItemDeletedEvent(this,aFact, factList, null);

      for (Iterator e = mItemListeners.iterator(); e.hasNext();)
      {
        final DataItemChangeListener listener = (DataItemChangeListener) e.next();
        listener.dataItemDeleted(dce);
      }
    }
  }

  /**
   * Returns a list of child facts for a specified main fact
   * @param pos1
   * @return
   */
  public List getDetailFacts( final int pos1 )
  {
    final List details = new ArrayList();

    // The synchronized wrapper is new on each call, so locking it only excludes other holders of
    // the same wrapper and not other users of factList.
    final Collection c = Collections.synchronizedCollection( factList );
    synchronized( c )
    {
      for (final Iterator it = c.iterator(); it.hasNext();)
      {
        final Fact lFact = (Fact)it.next();
        final int thisFactPos2 = lFact.getPos2();
        if( pos1 == lFact.getPos1() &&  // Main fact
            thisFactPos2 != 0 )         // and a pos2 fact
        {
          boolean ok = false;
          int listPos = 0;

          // Insertion sort by pos2: a child goes before the first entry with a greater pos2, so
          // equal pos2 values keep list order. Example: pos2 values 3,1,2 come out as 1,2,3.
          while( ! ok )
          {
            if( listPos == details.size())
            {
              details.add( lFact );
              ok = true;
            }
            else if(((Fact)details.get(listPos)).getPos2() > thisFactPos2)
            {
              details.add( listPos, lFact);
              ok = true;
            }
            else
            {
              listPos++;
            }
          }
        }
      }
    }

    return details;
  }
  
  /**
   * @param aPos
   * @return
   */
  public String getMainLabel( final int aPos )
  {
    final Fact lMain = mainFactMap.get( new Integer( aPos ) );
    
    if( lMain != null )
    {
      return lMain.getLabel( );
    }
    else return "";
  }
  
  private void updateDetails( final Fact aMainFact )
  {
    final Collection c = Collections.synchronizedCollection( factList );
    synchronized (c)
    {
      for (Iterator it = c.iterator(); it.hasNext();)
      {
        final Fact lFact = (Fact) it.next();
        // Every fact in the group is linked, including the main fact itself. That is why
        // getDetailedFacts has to exclude the parent.
        if(lFact.getPos1() == aMainFact.getPos1())
        {
          lFact.setMainFact(aMainFact);
        }
        
      }
    }
  }
  
}
