package no.welraria.hrs.sar.model;

import java.math.BigDecimal;
import java.util.Calendar;

import no.welraria.geo.Location;
import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.tordetor.saraccess.model.SarFactMultiRing;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fact holding concentric rings: center, radius of the closest ring in meters, and ring count.
 * numRings is an int that defaults to 1.
 */
public final class FactDistMultiRing extends Fact implements SarFactMultiRing
{
    private Double centLat;
    private Double centLong;
    private Double radius;
    private int numRings = 1;

    /**
	 * @return the numRings
	 */
	public int getNumRings() {
		return numRings;
	}

	/**
	 * @return distance of closest ring
	 */
	public Double getRadius() {
		return radius;
	}

	/**
     * Constructs a FactDistMultiRing from the given values.
     * 
     * @param aBusName Name of the bus
     * @param aItemName Name of the Item (UUID)
     * @param aPos1 starting time (usualy milliseconds)
     * @param aPos2 end time (milliseconds, -1 for most recent)
     * @param aLabel label to the user.
     * @param aCompulsory true if the fact is compulsory in a status.
     * @param aRelation Relation to other facts, also used to hold some
     *                  metadata for special cases.
     * @param aEdit true if the current fact is editable.
     * @param aOrigId orig Id (i.e. related operation id)
     * @param aVersion version of the fact
     * @param aLatValue latitude of the center of the ruler
     * @param aLongValue longitude of the center of the ruler
     * @param aRadius distance of closest ring
     * @param aNumRings number of rings presented, 1 if null
     */
    public FactDistMultiRing(String aBusName,
                        String aItemName,
                        int aPos1,
                        int aPos2,
                        String aLabel,
                        boolean aCompulsory,
                        String aRelation,
                        boolean aEdit,
                        String aOrigId,
                        int aVersion,
                        Double aLatValue, 
					    Double aLongValue, 
					    Double aRadius,
                        Integer aNumRings)
    {
        super(aBusName,
              aItemName,
              aPos1,
              aPos2,
              aLabel,
              aCompulsory,
              aRelation,
              aEdit,
              aOrigId,
              aVersion);  

        centLat = aLatValue;
        centLong = aLongValue;
        radius = aRadius;

        // A null aNumRings keeps the default of 1.
        if(aNumRings != null)
        {
            numRings = aNumRings.intValue();
        }
    }

    /**
     * Constructs a FactDistMultiRing from a Element from an xml-document.
     * 
     * @param aBusName  bus the fact travels on
     * @param aOwnerId  UUID of owner status
     * @param aElem     Element containing the xml
     */
    public FactDistMultiRing(String aBusName, String aOwnerId, Element aElem)
    {
        super(aBusName, aOwnerId, aElem);
        // The tag "fact_dist_mulutiring" must match the one written by getFactAsXmlElement
        // character for character. Only the first match below aElem is read.
        Element lNode = (Element) aElem.getElementsByTagName("fact_dist_mulutiring").item(0);
        // lat_value and long_value are written as a pair, so checking lat_value alone decides
        // both.
        if(!lNode.getAttribute("lat_value").equals(""))
        {
            centLat = Double.valueOf(lNode.getAttribute("lat_value"));
            centLong = Double.valueOf(lNode.getAttribute("long_value"));
        }

        // An absent or empty radius leaves radius null.
        if(!lNode.getAttribute("radius").equals(""))
        {
            radius = Double.valueOf(lNode.getAttribute("radius"));
        }

        // num_rings is always written, but an empty value keeps the default of 1.
        if(!lNode.getAttribute("num_rings").equals(""))
        {
            numRings = Integer.valueOf(lNode.getAttribute("num_rings")).intValue();
        }
    }

    /**
     * Returns latitude of the center of the distance ruler.
     * 
     * @return latitude of the center of the distance ruler.
     */
    public Double getCentLat()
    {
        return centLat;
    }

    /**
     * Returns longitude of the center of the distance ruler.
     * 
     * @return longitude of the center of the distance ruler.
     */
    public Double getCentLong()
    {
        return centLong;
    }

    /**
     * Returns all the values of the distance ruler.
     *
     * @return all the values of the distance ruler
     */
    public String getValueAsString()
    {
        return toString();
    }
    
    /**
     * Returns a double[] with all ruler values
     *      0 = centLat
     *      1 = centLong
     *      2 = radius
     *      3 = numRings
     * 
     */
    public Object getValue()
    {
        // The values are unboxed here, so centLat, centLong and radius must be set. numRings is
        // widened to double.
        double[] lRetVal = new double[4];
        lRetVal[0] = centLat.doubleValue();
        lRetVal[1] = centLong.doubleValue();
        lRetVal[2] = radius.doubleValue();
        lRetVal[3] = numRings;
        return lRetVal;
    }

    /**
     * Returns a html representation of the fact. 
     *   
     * @return an String in HTML
     */
    public String toHTML()
    {
        return "<pre>" + toString() + "</pre>";
    }

	/**
	 * Returns the center position as text, or "Ukjent" if it is not set.
	 * 
	 */
    public String toHTML(String part)
    {
		// part is not used. Unlike FactDistBearing, coordinates stay double.
		return (centLat != null) && (centLong != null) ?
	       Location.latLongToString(centLat.doubleValue(), centLong.doubleValue()) : "Ukjent";
    }

    /**
     * Returns an String representation of the distance ruler.
     * 
     * @return all the values in one string.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        if(centLat != null && centLong != null)
        {
            sb.append(Location.latLongToString(centLat.doubleValue(), centLong.doubleValue()));
        }
        sb.append("\n");
        if(radius != null)
        {
        	// Meters to kilometers, rounded half up to three decimals: 2500 gives "2.500 km".
        	BigDecimal bd = new BigDecimal(radius.doubleValue() / 1000);
        	bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
        	sb.append(bd + " km");
        }
        sb.append("\n");
        // The ring count line is always printed, even when the other values are unset.
        sb.append("Antall ringer =");
        sb.append(numRings);
        sb.append("\n");
        
        return sb.toString();
    }

    /**
     * Sets all the values to the values of the changeObj. 
     *  
     * @param changeObj the new values.
     */
    public void newChange(ChangeObject changeObj)
    {
        // If the to-object is not a FactDistMultiRing, copyValue logs it and leaves the values
        // unchanged. Listeners are still notified.
        copyValue((Fact) changeObj.getToObject());
        notifyListeners();
    }
    
    /**
     * Returns an String representation of the change.
     * 
     * @return an String representation of the change.
     * 
     * @param changeObj the new values.
     */
    String createChangeString(ChangeObject changeObj)
    {
        return getLabel() + "changed";
    }

    /**
     * Change the center position of the ruler.
     * 
     * @param aLatValue
     * @param aLongValue
     */
   protected void change(Double aLatValue, Double aLongValue)
    {
       // Only the center moves. Radius and ring count are kept.
       centLat = aLatValue;
       centLong = aLongValue;
       notifyListeners();
    }

    /**
     * Sends the fact out as new.
     */
    public void createOut()
    {
        // Action 0 is the only action changeOut acts on.
        changeOut(null, LAST_CREATE);
    }

    /**
     * Sets the values in the Fact and sends the update to all other operators. 
     * 
     * If the owner has no related operation the values are only updated locally.
     * 
     * Update fact.
     * <pre>
     * &lt;update datetime_data="time in millis as long"&gt;
     *     &lt;update_object id="UUID"
     *                    origId="UUID"
     *                    fact_type="12"
     *                    changed_by="user name"
     *                    changed_on_location="location"
     *                    fieldType="-1"
     *                    field=""
     *                    ownerId="UUID"
     *                    given_time="time in millis as long"
     *                    comment ="This is my comment"&gt
     *     &lt;fact_dist_mulutiring lat_value="xx.xxxx" long_value="xx.xxxx" radius="x.x" num_rings="X" /&gt
     *     &lt;fact_dist_mulutiring lat_value="yy.yyyy" long_value="yy.yyyy" radius="y.y" num_rings="Y" /&gt
     * &lt;/update_object&gt;
     * &lt;/update&gt
     * </pre>
     * 
     * @param lLatVal
     * @param lLongVal
     * @param aRadius
     * @param aNumRings
     * @param aComment comment to the change
     * @param aTime the time for the creation of the fact
     */
    public void setValues(Double lLatVal, 
            			  Double lLongVal,
            			  Double aRadius, 
            			  Integer aNumRings,
            			  String aComment,
            			  long aTime)
    {
        // With a related operation, the new values are only sent and the fields stay as they are.
        // Without one, they are stored locally.
        if( hasOwner() && getOwner().getIdOfRelatedOperation() != null )
        {
           Document doc = getOwner().getDocumentBuilder().newDocument();
            if(doc != null)
            {
                Element eFrom = null;
                Element eTo = null;
                // Temporary copy that carries the new values. A null aNumRings becomes 1 in it.
                FactDistMultiRing lFact = 
                    new FactDistMultiRing(getBusName(), 
                    				  getItemName(),
                    				  getPos1(),
                    				  getPos2(),
                                      getLabel(), 
                                      isCompulsory(), 
                                      getRelation(),
                                      isEditable(),
                                      getOrigId(),
                                      getVersion(),
                                      lLatVal, 
                                      lLongVal,
                                      aRadius,
                                      aNumRings);

                // eFrom is built from the current fields, so the message holds the old state first
                // and the new state second.
                eFrom = getFactAsXmlElement(doc);
                eTo = lFact.getFactAsXmlElement(doc);
                
                Element rt = doc.createElement("update");
                // datetime_data is the build time of the message, while given_time carries the
                // caller's aTime.
                rt.setAttribute("datetime_data", ""+Calendar.getInstance().getTime().getTime());
                
                Element updObj = doc.createElement("update_object");
               
                updObj.setAttribute("id", getItemName());
                updObj.setAttribute("origId", getOrigId());
                updObj.setAttribute("fact_type", "12");
                updObj.setAttribute("changed_by", System.getProperty("user.name"));
                updObj.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));
                updObj.setAttribute("fieldType", "-1");
                updObj.setAttribute("field", "");
                updObj.setAttribute("ownerId", getIdOfOwner());
                updObj.setAttribute("given_time", ""+aTime);
                updObj.setAttribute("comment", aComment);
                
                if(eFrom != null)
                {
                   updObj.appendChild(eFrom);
                }
                if(eTo != null)
                {
                   updObj.appendChild(eTo);
                }
                
                rt.appendChild(updObj);
                doc.appendChild(rt);
                
                
				// logMsg is true when the item name differs from origId.
				boolean logMsg = !getItemName().equals(getOrigId());                
            	getOwner().send(65547,
                                getIdOfRelatedOperation(),
                                "ALL",
                                doc,
                                IDHelper.getLocationOfOperation(getIdOfRelatedOperation()),
								logMsg);
            }
        }
        else
        {
        	// Listeners are not notified on this local path.
        	centLat = lLatVal;
        	centLong = lLongVal;
        	radius = aRadius;
        	// A null aNumRings becomes 1, as on the remote path.
        	numRings = aNumRings != null ? aNumRings.intValue() : 1;
        }
    }

    /**
     * Sends the fact out according to last_action.
     * 
     * Only action 0 (new) is handled; other actions are ignored.
     */
    void changeOut(Object aObject, int last_action)
    {
        // The document is created even when last_action is ignored.
        Document doc = getOwner().getDocumentBuilder().newDocument();
        if(doc != null)
        {
            switch(last_action)
            {
                case LAST_CREATE: createNewOut(doc); break;
                default: break;
            }
        }

    }

    /**
     * Returns an Xml representation of the fact.
     * 
     * <pre>
     *     &lt;fact_dist_mulutiring lat_value="xx.xxxx" 
     *                 long_value="xx.xxxx"
     *                 radius="x.x"
     *                 num_rings="X" /&gt
     * </pre>
     * 
     * @param aDoc Document used to create the elements
     */
    public Element getFactAsXmlElement(Document aDoc)
    {
        Element factEl = super.getBasisAsXmlElement(aDoc);
        Element lNode = factEl.getOwnerDocument().createElement("fact_dist_mulutiring");
        // If either coordinate is null, both are written empty, so the other coordinate is dropped
        // on the next read.
        if(centLat != null && centLong != null)
        {
            lNode.setAttribute("lat_value", "" + centLat);
            lNode.setAttribute("long_value", "" + centLong);
        }
        else
        {
            lNode.setAttribute("lat_value", "");
            lNode.setAttribute("long_value", "");
        }
        if(radius!= null)
        {
            lNode.setAttribute("radius", "" + radius);
        }

        // Always written, because numRings cannot be null.
        lNode.setAttribute("num_rings", "" + numRings);
        factEl.appendChild(lNode);
        return factEl;
    }

    /**
     * Copies all values in the given Fact.
     * 
     * Does not send this out, just copies it in from a remote source.
     * 
     * @param aFact any FactDistMultiRing Fact, Beware origId !
     */
    public void copyValue(Fact aFact)
    {
        try
        {
            // The cast runs before any assignment, so a fact of another type leaves every field
            // unchanged and is only logged.
            FactDistMultiRing lRing = (FactDistMultiRing)aFact;
        	centLat = lRing.getCentLat();
            centLong = lRing.getCentLong();
            radius = lRing.getRadius();
            numRings = lRing.getNumRings();
        }
        catch(Exception e)
        {
            Log.printStackTrace(e);
        }
    }

    /**
     * Sets the internal values to be equal to the values of the Fact
     * in consideration, through {@link #setValues}.
     *
     * @param aFact any FactDistMultiRing Fact
     */
    public void setValueEqual(Fact aFact)
    {
    	try 
		{
    		// Goes through setValues. With a related operation the values are sent with the
    		// comment "Copy value" instead of being stored directly.
    		FactDistMultiRing lFactMarineCall = (FactDistMultiRing)aFact;
            setValues(lFactMarineCall.getCentLat(),
                      lFactMarineCall.getCentLong(),
                      lFactMarineCall.getRadius(),
                      new Integer(lFactMarineCall.getNumRings()),
                      "Copy value",
                      System.currentTimeMillis());
		} 
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
    }

    /**
     * Returns true if id, origId, label, center and radius are equal.
     * 
     * @param o object of type FactDistMultiRing
     * @return true if the facts are equal
     */
    public boolean equals(final Object o)
    {
        boolean equal = false;
        if(o instanceof FactDistMultiRing)
        {
            FactDistMultiRing lFact = (FactDistMultiRing)o;
            if(!getID().equals(lFact.getID()))
            {
                return false; //the id is diffrent so we want a full replace.
            }
            if(!getOrigId().equals(lFact.getOrigId()))
            {
                return false; //diffrent origId, do a full replace
            }
            
            // numRings is not compared, so facts that differ only in ring count are equal. Two
            // null centers match, and so do two null radii.
            if(getLabel().equals(lFact.getLabel()) &&
               (centLat == null ? lFact.getCentLat() == null : centLat.equals(lFact.getCentLat())) &&
               (centLong == null ? lFact.getCentLong() == null : centLong.equals(lFact.getCentLong())) &&
               (radius == null ? lFact.getRadius() == null : radius.equals(lFact.getRadius())))
            {
                equal = true;
            }
        }

        return equal;
    }


    /**
     * Gets the string identification for the type. 
     * 
     * @return "Avstandsring"
     */
   	public String getType()
   	{
   		return "Avstandsring";
   	}

    public int getIntType()
    {
        return 10;
    }

	public void createRandomChange() {
	    // Random values: latitude 50–60, longitude 5–12, radius 5–12 meters, always one ring.
	    double lLat = 50. + Math.random() * 10.;
	    double lLong = 5. + Math.random() * 7.;
	    double lRad = 5. + Math.random() * 7.;
	    setValues(new Double(lLat), new Double(lLong), new Double(lRad), new Integer(1), "", System.currentTimeMillis());
	}

	@Override
	public boolean isValid(Object aValue)
	{
		// Any value is accepted.
		return true;
	}

	/**
	 * Does nothing. Values change through setValues, change or copyValue.
	 */
	@Override
	public void setFactValue(Object aNewValue) {
	}

}
