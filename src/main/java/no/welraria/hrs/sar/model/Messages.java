package no.welraria.hrs.sar.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.InvalidDataException;

import no.welraria.hrs.sar.tools.InfobusProducer;
import no.welraria.tools.StringComparator;

import org.tordetor.saraccess.model.SarMessage;

/**
 * Class implementing container of sar messages
 */
public final class Messages extends InfobusProducer  {
  public List<SarMessage> getMessageList() {
    return messageList;
  }

  /**
   * List of messages<br>
   */
  private List<SarMessage> messageList = new ArrayList<SarMessage>();

  ////////////////////////////////////////////// CONSTRUCTORS and INITALIZATORS ///////////////////////////////////////

  public static final int TYPE_OPERATION_MESSAGES = 1;
  public static final int TYPE_INCOMING_MESSAGES = 2;
  public static final int TYPE_ADM_MESSAGES = 3;
  public static final int TYPE_LOST_MESSAGES = 4;
  public static final int TYPE_PENDING_MESSAGES = 0;
  private int type = TYPE_PENDING_MESSAGES;

  private ControllerInterface m_Controller = null;

  /**
   * List of senders and receivers<br>
   */
  private List<String> senderReceivers = new ArrayList<String>();
  private Comparator strCmp = new StringComparator(false);

  /**
   * Konstruktør
   * @param aBusName
   * @param aItemName
   * @param aType
   * @param aController
   */
  public Messages(final String aBusName, final String aItemName, final int aType, final ControllerInterface aController)
  {
    this(aBusName,aItemName,aType);
    m_Controller = aController;
  }
  /**
   * Konstruktør
   * @param aBusName
   * @param aItemName
   * @param aType
   */
  public Messages(final String aBusName, final String aItemName, final int aType)
  {
    super(aBusName,aItemName);
    type = aType;
  }

  /**
   * used when not created through controller
   */
  public void setController(final ControllerInterface aController)
  {
    m_Controller = aController;
  }

////////////////////////////////////////////// INFOBUS METHODS (PRODUCER) ///////////////////////////////////////

  public void setValue(final Object aValue) throws InvalidDataException
  {
    throw new InvalidDataException("setValue skal ikke kalles for Messages");
  }

  public int getCount()
  {
    return messageList.size();
  }

 
  /**
   * Adds a message to the container, so that it becomes visible to others
   * @param aMessage the message to add
   */
  public void addMessage( final Message aMessage )
  {
    // Senders and receivers of type 1 messages are left out of the name list.
    if (aMessage.getType() != Message.TYPE_INTERNAL)
    {
      addSenderReceiver(aMessage.getFrom());
      addSenderReceiver(aMessage.getTo());
    }
    messageList.add(aMessage);
    aMessage.setMessageContainer(this);

    notifyAdd( aMessage, messageList );
  }

  /**
   * Removes a message
   * @param aMessage the message to remove
   */
  public void removeMessage( final Message aMessage )
  {
    // Operation message lists reject removal outright.
    if (type != TYPE_OPERATION_MESSAGES)
    {
      dataItemDeleted(aMessage,messageList);
      messageList.remove(aMessage);
      aMessage.remove();

      // The message is unregistered from the controller only when its status is not 0.
      if (aMessage.getStatus() != Message.STATUS_UNFINISHED)
      {
        m_Controller.removeObject( aMessage.getItemName() );
      }
      // resetSenderReceivers only adds names, so names from the removed message stay in the list.
      resetSenderReceivers();
    }
    else
    {
      throw new UnsupportedOperationException("Remove message should never be called for messagelist "+type);
    }
  }

  /**
   * Removes all messages and stops the producer
   */
   void remove()
  {
    Message lMessage;

    for (final Iterator it = messageList.iterator(); it.hasNext();)
    {
      lMessage = (Message) it.next();
      m_Controller.removeObject(lMessage.getItemName());
      lMessage.remove();
    }
    messageList.clear();
    this.stop();
  }
  
  /**
   * Used to notify that the messagedialog has been closed
   * may be used to enable buttons
   */
  public void closeDialogNotification()
  {
    this.notifyListeners(); 
  }

  public String toString()
  {
    return new String( "Messages" );
  }

  public String getValueAsString()
  {
    return this.toString();
  }

  public Object getValueAsObject()
  {
    return messageList;
  }

  public Object getProperty(final String aProperty)
  {
    return "Message Collection";
  }

  protected Object getInternalValue()
  {
    return this;
  }

  public int getType()
  {
    return type;
  }

  protected void messageAdded(final Message aMessage)
  {
    if (mItemListeners != null)
    {
      final DataItemAddedEvent dce = new DataItemAddedEvent(this,aMessage, messageList, null);

      for (final Iterator e = mItemListeners.iterator(); e.hasNext();)
      {
        final DataItemChangeListener listener = (DataItemChangeListener) e.next();
        listener.dataItemAdded(dce);
      }
    }
  }

 /**
  * Moves all messages of type 0 to another operation when an operation is merged
   * with another.
   * @param moveToId the id of the new operation
   */
  public void moveMessagesForMerge(final String moveToId)
  {
    final Iterator it = messageList.iterator();
    Message lMess = null;

    while (it.hasNext())
    {
      lMess = (Message)it.next();

      if(lMess.getType()==Message.TYPE_HRS)
      {
        lMess.setOperation(moveToId);
      }

    }
  }

  /**
   * Does nothing
   */
  public void addProducer() {
      
  }
  
  public void addSenderReceiver(final String sendrec)
  {
      
    final String s = (sendrec).trim();
    // Blank names and names starting with '¤' are skipped. The binary search needs senderReceivers
    // to stay sorted with the same comparator, which is why the list is re-sorted after each add.
    if (!s.startsWith("¤") && !s.equals("") && Collections.binarySearch(senderReceivers, s, strCmp)<0)
    {
      senderReceivers.add(s);
     
      Collections.sort(senderReceivers, strCmp);
    }
  }

  public List<String> getSenderReceivers()
  {
    return senderReceivers;
  }

  /**
   * Synchronized on this object, while addMessage and addSenderReceiver are not, so it does not
   * guard the list against them.
   */
  private synchronized void resetSenderReceivers()
  {
    Iterator it = messageList.iterator();
    while (it.hasNext())
    {
      Message lMess = (Message)it.next();
      addSenderReceiver(lMess.getFrom());
      addSenderReceiver(lMess.getTo());
    }
  }


  /**
   * Gir en liste over meldinger sortert på dato. messageList er sortert på
   * mottakstidspunkt og kan ikke byttes, fordi flere steder er avhengige av et
   * stigende id-nr. Lager derfor en ny liste sortert på dato-feltet.
   * @return Sorted list
   */
  public List getMessagesByGivenDate()
  {
      // A copy is sorted so messageList keeps its arrival order, which other code depends on.
      List lList = new ArrayList(messageList);
      Collections.sort(lList,givenDateComparator);
      return lList;
  }
  
  private final GivenDateComparator givenDateComparator = new GivenDateComparator(true);
  
  /**
   * Compares messages by their date; messages without date are sorted last
   */
  private class GivenDateComparator implements Comparator
  {
    private boolean ascending;
    
    public GivenDateComparator(boolean aAscending)
    {
      ascending = aAscending;
    }
    
    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Object o1, Object o2)
    {
      if (o1 instanceof Message && o2 instanceof Message)
      {
        final Message m1 = (Message)o1;
        final Message m2 = (Message)o2;
        
        final Calendar lDate1 = m1.getDate();
        final Calendar lDate2 = m2.getDate();
        if (lDate1 == null && lDate2 == null)
        {
          return 0;
        }
        else if (lDate1 == null)
        {
          // A missing date sorts last when ascending. Two missing dates compare as equal.
          return (ascending?1:-1);
        }
        else if (lDate2 == null)
        {
          return (ascending?-1:1);
        }
        else
        {
          final int lCompare = lDate1.getTime().compareTo(lDate2.getTime());
          return lCompare*(ascending?1:-1);
        }
      }
      else // no ClassCastException for other objects
      {
        // Non-Message objects get a fixed result instead of a ClassCastException.
        return (ascending?1:-1);
      }
     }
  }
}
