package no.welraria.hrs.sar.model;

import java.math.BigDecimal;
import java.util.Calendar;

import no.welraria.geo.Location;
import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fact holding a ruler: center position, bearing in degrees and distance in meters. Any value may
 * be null, and a null value is written to XML as a missing or empty attribute.
 */
public final class FactDistBearing extends Fact
{
    private Double centLat;
    private Double centLong;
    private Double distance;
    private Double bearing;
		
	public Double getDistance() {
		return distance;
	}

	public Double getBearing() {
		return bearing;
	}

	/**
     * Constructs a FactDistBearing from the given values.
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
     * @param aBearing bearing in degrees
     * @param aDistance distance in meters
     */
	public FactDistBearing(String aBusName,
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
					    Double aBearing,
					    Double aDistance)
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
        bearing = aBearing;
        distance = aDistance;
    }

    /**
     * Constructs a FactDistBearing from a Element from an xml-document.
     * 
     * @param aBusName  bus the fact travels on
     * @param aOwnerId  UUID of owner status
     * @param aElem     Element containing the xml
     */
    public FactDistBearing(String aBusName, String aOwnerId, Element aElem)
    {
        super(aBusName, aOwnerId, aElem);
        // Only the first fact_dist_ruler element below aElem is read.
        Element lNode = (Element) aElem.getElementsByTagName("fact_dist_ruler").item(0);
        // getFactAsXmlElement writes lat_value and long_value as a pair, both set or both empty,
        // so checking lat_value alone decides both.
        if(!lNode.getAttribute("lat_value").equals(""))
        {
            centLat = Double.valueOf(lNode.getAttribute("lat_value"));
            centLong = Double.valueOf(lNode.getAttribute("long_value"));
        }

        // DOM getAttribute returns "" for an absent attribute. Bearing and distance are left out
        // when null, so after a round trip they stay null.
        if(!lNode.getAttribute("bearing").equals(""))
        {
            bearing = Double.valueOf(lNode.getAttribute("bearing"));
        }
        if(!lNode.getAttribute("distance").equals(""))
        {
            distance = Double.valueOf(lNode.getAttribute("distance"));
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
     * Returns a Double[] with all ruler values
     *      0 = centLat
     *      1 = centLong
     *      2 = distance
     *      3 = bearing
     * 
     */
    public Object getValue()
    {
        // Entries may be null. The index order listed above is fixed.
        Double[] lRetVal = new Double[4];
        lRetVal[0] = centLat;
        lRetVal[1] = centLong;
        lRetVal[2] = distance;
        lRetVal[3] = bearing;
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
		// part is not used. Coordinates are narrowed to float before formatting.
		return (centLat != null) && (centLong != null) ? Location.latLongToString(centLat.floatValue(),
                                                                                  centLong.floatValue()) : "Ukjent";
    }

    /**
     * Returns an String representation of the distance ruler.
     * 
     * @return all the values in one string.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Each value gets its own line, left empty when unset, so the text always has three line
        // breaks.
        if(centLat != null && centLong != null)
        {
            sb.append(Location.latLongToString(centLat.floatValue(), centLong.floatValue()));
        }
        sb.append("\n");
        // Bearing passes through float, so the text shows float precision, for example "45.0
        // degrees".
        if(bearing != null && !Double.isNaN(bearing.floatValue()))
        {
            sb.append(bearing.floatValue() + " degrees");
        }
        sb.append("\n");
        if(distance != null && !Double.isNaN(distance.floatValue()))
        {
        	// Meters to kilometers, rounded half up to two decimals: 1500 gives "1.50 km". The
        	// float division keeps only about seven significant digits.
        	BigDecimal min = new BigDecimal(distance.floatValue() / 1000f).setScale(2, BigDecimal.ROUND_HALF_UP);
            sb.append(min.toString()+" km");
        }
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
        // If the to-object is not a FactDistBearing, copyValue logs it and leaves the values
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
       // Only the center moves. Bearing and distance are kept.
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
     *                    fact_type="11"
     *                    ownerId="UUID"
     *                    fieldType="-1"
     *                    field=""
     *                    changed_by="user name"
     *                    changed_on_location="location"
     *                    given_time="time in millis as long"
     *                    comment ="This is my comment"&gt
     *     &lt;fact_dist_ruler lat_value="xx.xxxx" long_value="xx.xxxx" bearing="x.x" distance="x.x" /&gt
     *     &lt;fact_dist_ruler lat_value="yy.yyyy" long_value="yy.yyyy" bearing="y.y" distance="y.y" /&gt
     * &lt;/update_object&gt;
     * &lt;/update&gt
     * </pre>
     * 
     * @param lLatVal
     * @param lLongVal
     * @param aBearing
     * @param aDistance
     * @param aComment comment to the change
     * @param aTime the time for the creation of the fact
     */
    public void setValues(Double lLatVal, 
            			  Double lLongVal,
            			  Double aBearing, 
            			  Double aDistance,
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
                // Temporary copy that carries the new values. It is used only to build the "to"
                // element.
                FactDistBearing lFact = 
                    new FactDistBearing(getBusName(), 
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
                                      aBearing,
                                      aDistance);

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
                updObj.setAttribute("fact_type", "11");
                updObj.setAttribute("ownerId", getIdOfOwner());
                updObj.setAttribute("fieldType", "-1");
                updObj.setAttribute("field", "");
                updObj.setAttribute("changed_by", System.getProperty("user.name"));
                updObj.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));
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
        	bearing = aBearing;
        	distance = aDistance;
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
     *     &lt;fact_dist_ruler lat_value="xx.xxxx" 
     *                 long_value="xx.xxxx"
     *                 bearing="x.x"
     *                 distance="x.x" /&gt
     * </pre>
     * 
     * @param aDoc Document used to create the elements
     */
    public Element getFactAsXmlElement(Document aDoc)
    {
        Element factEl = super.getBasisAsXmlElement(aDoc);
        Element lNode = factEl.getOwnerDocument().createElement("fact_dist_ruler");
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
        if(bearing!= null)
        {
            // "" + Double uses Double.toString, which Double.valueOf parses back to the same
            // value.
            lNode.setAttribute("bearing", "" + bearing);
        }
        if(distance!= null)
        {
            lNode.setAttribute("distance", "" + distance);
        }

        factEl.appendChild(lNode);
        return factEl;
    }

    /**
     * Copies all values in the given Fact.
     * 
     * Does not send this out, just copies it in from a remote source.
     * 
     * @param aFact any FactDistBearing Fact, Beware origId !
     */
    public void copyValue(Fact aFact)
    {
        try
        {
            // The cast runs before any assignment, so a fact of another type leaves every field
            // unchanged and is only logged.
            FactDistBearing lRing = (FactDistBearing)aFact;
        	centLat = lRing.getCentLat();
            centLong = lRing.getCentLong();
            bearing = lRing.getBearing();
            distance = lRing.getDistance();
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
     * @param aFact any FactDistBearing Fact
     */
    public void setValueEqual(Fact aFact)
    {
    	try 
		{
    		// Goes through setValues. With a related operation the values are sent with the
    		// comment "Copy value" instead of being stored directly.
    		FactDistBearing lFactDistBearing = (FactDistBearing)aFact;
            setValues(lFactDistBearing.getCentLat(),
                      lFactDistBearing.getCentLong(),
                      lFactDistBearing.getBearing(),
                      lFactDistBearing.getDistance(),
                      "Copy value",
                      System.currentTimeMillis());
		} 
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
    }

    /**
     * Returns true if id, origId, label and all ruler values are equal.
     * 
     * @param o object of type FactDistBearing
     * @return true if the facts are equal
     */
    public boolean equals(final Object o)
    {
        boolean equal = false;
        if(o instanceof FactDistBearing)
        {
            FactDistBearing lFact = (FactDistBearing)o;
            if(!getID().equals(lFact.getID()))
            {
                return false; //the id is diffrent so we want a full replace.
            }
            if(!getOrigId().equals(lFact.getOrigId()))
            {
                return false; //diffrent origId, do a full replace
            }
            
            // Two null values count as equal.
            if(getLabel().equals(lFact.getLabel()) &&
               (centLat == null ? lFact.getCentLat() == null : centLat.equals(lFact.getCentLat())) &&
               (centLong == null ? lFact.getCentLong() == null : centLong.equals(lFact.getCentLong())) &&
               (bearing == null ? lFact.getBearing() == null : bearing.equals(lFact.getBearing())) &&
               (distance == null ? lFact.getDistance() == null : distance.equals(lFact.getDistance())))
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
        return 11;
    }

	public void createRandomChange() {
	    // Random values: latitude 50–60, longitude 5–12, distance 5–12 meters. Bearing is kept.
	    double lLat = 50. + Math.random() * 10.;
	    double lLong = 5. + Math.random() * 7.;
	    double lRad = 5. + Math.random() * 7.;
	    Log.info("FactDistRulerCall set lat=" + lLat + " long=" + lLong);
	    setValues(new Double(lLat), new Double(lLong), bearing, new Double(lRad), "", System.currentTimeMillis());
	}

	@Override
	public boolean isValid(Object aValue)
	{
		// Any value is accepted.
		return true;
	}

	/**
	 * Does nothing. Values change through setValues, setValuesNoDist, change or copyValue.
	 */
	@Override
	public void setFactValue(Object aNewValue) {
	}

	/**
	 * Sets all values locally, without sending them, and notifies listeners.
	 * 
	 * @param lLatVal
	 * @param lLongVal
	 * @param aBearing
	 * @param aDistance
	 */
	public void setValuesNoDist(double lLatVal, double lLongVal, double aBearing, double aDistance)
	{
		// The primitives are boxed, so no field is null afterwards. Nothing is sent; only
		// listeners are notified.
		centLat = lLatVal;
    	centLong = lLongVal;
    	bearing = aBearing;
    	distance = aDistance;
    	notifyListeners();		
	}
}
