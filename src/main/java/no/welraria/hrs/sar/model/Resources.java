package no.welraria.hrs.sar.model;

import java.util.ArrayList;
import java.util.List;

import javax.infobus.InvalidDataException;

import no.welraria.hrs.sar.tools.InfobusProducer;

import org.tordetor.saraccess.model.SarResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Container of the resources of an operation, an infobus item like Facts and Messages.
 */
public final class Resources extends InfobusProducer
{
  private Operation myOperation = null;
  private List<SarResource> resourceList = new ArrayList<SarResource>();

  /**
   * Konstruktør
   * @param aBusName
   * @param aItemName
   * @param aOperation
   */
  public Resources(final String aBusName, final String aItemName, final Operation aOperation)
  {
    super(aBusName, aItemName);
    myOperation = aOperation;
    // Registers as a producer at once, so the collection is on the bus before any resource is
    // added.
    start();
  }

  public void setValue(final Object aValue) throws InvalidDataException
  {
    // The contents change only through addResource and removeResource, which also notify the
    // listeners.
    throw new InvalidDataException("setValue skal ikke kalles for Resources");
  }

  public List<SarResource> getResources()
  {
    // This is the live list; changing it directly bypasses the notifications.
    return resourceList;
  }

  /**
   * Adds a resource and tells the listeners; a resource with the same item name is not added twice.
   * @return false if the resource was there already
   */
  public boolean addResource(final Resource aResource)
  {
    for (SarResource lRes : resourceList)
    {
      // Duplicates are found by item name, while merge and getResource match on the original id.
      if (((Resource) lRes).getItemName().equals(aResource.getItemName()))
      {
        return false;
      }
    }
    resourceList.add(aResource);
    notifyAdd(aResource, resourceList);
    return true;
  }

  public void removeResource(final Resource aResource)
  {
    if (resourceList.remove(aResource))
    {
      dataItemDeleted(aResource, resourceList);
    }
  }

  /**
   * Provides the resources of the given collection that are missing (by original id) in this
   * collection, as a List of XML elements
   */
  public List<Element> getResourceElementsForMerge(final Resources fromResources, final Document doc)
  {
    final List<Element> lNewResources = new ArrayList<Element>();
    for (SarResource lFrom : fromResources.getResources())
    {
      // A resource counts as missing when no resource here has the same original id.
      if (getResource(((Resource) lFrom).getOrigId()) == null)
      {
        lNewResources.add(lFrom.getAsXmlElement(doc));
      }
    }
    return lNewResources;
  }

  /**
   * Should be called before the operation is finished (closed)
   * @return the resources still activated, or null when there are none
   */
  public List<String> finishResources()
  {
    final List<String> lList = new ArrayList<String>();
    for (SarResource lRes : resourceList)
    {
      if (((Resource) lRes).isActivated())
      {
        lList.add("Ressurs " + lRes.getName() + " er fortsatt aktivert");
      }
    }
    // Callers test for null, not for an empty list.
    return lList.size() == 0 ? null : lList;
  }

  /**
   * Removes all resources and disconnects as a DataItemProducer
   */
  public void remove()
  {
    // Call only once. Afterwards myOperation is null and the list is empty.
    final ControllerInterface lController = myOperation.getController();
    for (SarResource lRes : resourceList)
    {
      // Without a controller, the resources are still removed from the bus but not from the
      // controller's objects.
      if (lController != null)
      {
        lController.removeObject(((Resource) lRes).getItemName());
      }
      ((Resource) lRes).remove();
    }
    // Listeners are told before the producer stops and before the list is emptied.
    this.dataItemDeleted(myOperation, resourceList);
    this.stop();
    resourceList.clear();
    myOperation = null;
  }

  private Resource getResource(final String aOrigId)
  {
    for (SarResource lRes : resourceList)
    {
      if (((Resource) lRes).getOrigId().equals(aOrigId))
      {
        return (Resource) lRes;
      }
    }
    return null;
  }

  public String toString()
  {
    return "Resources";
  }

  public String getValueAsString()
  {
    return this.toString();
  }

  public Object getValueAsObject()
  {
    return resourceList;
  }

  public Object getProperty(final String aProperty)
  {
    return "Resource Collection";
  }

  protected Object getInternalValue()
  {
    return this;
  }
}
