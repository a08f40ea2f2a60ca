/*
 * Answers resource lookups by reading one LDAP entry by its dn and returning it as XML. Requests
 * arrive through incommingServerMsg. One message type is answered to the sender through the
 * returned reply. The other has the result appended to the request and sent on to FACTORY through
 * the relay set with setRelay. Every lookup opens and closes its own LDAP connection.
 */
package no.welraria.hrs.sar.server;

import java.util.ArrayList;

import javax.naming.directory.Attributes;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.comm.HRSReplyMsg;
import no.welraria.hrs.sar.comm.Sender;
import no.welraria.ldap.LDAP;
import no.welraria.search.OneSearchResult;
import no.welraria.search.SearchResults;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.w3c.dom.Document;
import org.w3c.dom.Element;


public class ResourceServer  {
  /**
   * Shared by all instances and built once in the static block; a configuration failure leaves it
   * null.
   */
  static DocumentBuilder parser;
  Sender myExchange = null;

  static {
    try{
       DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
       parser = factory.newDocumentBuilder();
    }
    catch(ParserConfigurationException e){
       Log.printStackTrace(e);
    }
  }

  public void setRelay(Sender aRelay) {
     myExchange = aRelay;
  }

  /**
   * aMsg must be a DOM Document; its root is imported into a fresh document so it can be extended
   * without touching the caller's copy. Unhandled types get an empty, non-distributed reply.
   */
  public synchronized HRSReplyMsg incommingServerMsg(int aMsgType,
                                                     String aSender,
                                                     String aReceiver,
                                                     Object aMsg,
                                                     boolean isReplicated,
                                                     int aLocation,
                                                     boolean toLog )
  {
	  int msgType = aMsgType;
	  String sender = aSender;
	  String receiver = aReceiver;
	  Object msg = aMsg;
	  int location = aLocation;

	  String [] lAttributeArray = null;

      ArrayList lResults = new ArrayList();
      Element lElem, toObj;
      boolean lAndRelation = false;

      Document lDoc = parser.newDocument();
      lElem = (Element)lDoc.importNode(((Document)msg).getDocumentElement(), true);

      switch(msgType){
      	// lookup of a single resource, answered to the sender
      	case 65561:{
      		String lString = lElem.getAttribute("dn");
      		if(lString != null){
	      		// The result element becomes the root of the reply, which the caller sends back to
	      		// the requester because shallDistr is false.
	      		toObj = getResource(lString).getResultsAsXmlElement(lDoc);
	      		lDoc.appendChild(toObj);
	      	}
      		return new HRSReplyMsg(false, lDoc);
      	}
      	// lookup of a resource for import, result passed on to the factory
      	case 65569:{
      		String lString = lElem.getAttribute("dn");
      		if(lString != null){
	      		toObj = getResource(lString).getResultsAsXmlElement(lDoc);
	      		// The result is nested inside the request element, so FACTORY receives the
	      		// original request together with the found entry. The null reply object means the
	      		// caller sends no direct answer.
	      		lElem.appendChild(toObj);
	      		lDoc.appendChild(lElem);
		        try {
		          myExchange.sendMessage(msgType,
		        		  sender, "FACTORY", lDoc, location);
		        }
		        catch(Exception e){
		          Log.printStackTrace("Greide ikke å sende resultat : ",e);
		        }
      		}
      		return new HRSReplyMsg(false, null);
      	}
      }
      return new HRSReplyMsg(false, null);
  }


  /**
   * Returns a RESOURCE result list holding one entry, or, on failure, no entry plus the error
   * text. The connection is closed in finally on both paths.
   */
  private SearchResults getResource(String aDn){
      LDAP lReg = new LDAP(3,Props.getProperty("sara.resource.server"),
                      Integer.parseInt(Props.getProperty("sara.resource.port")), null, null);
      SearchResults lRes = new SearchResults("");
  	  lRes.setSearchType("RESOURCE");
      try{
          lReg.connect();
          Attributes lAttr = lReg.readAttributes(aDn);
          OneSearchResult lOneRes = new OneSearchResult(aDn, lAttr);
          lRes.getResults().add(lOneRes);
      }
      catch (Exception ne) {
          Log.printStackTrace(ne);
          lRes.setErrorMessage(ne.getMessage());
          return lRes;
      }
      finally {
          lReg.disconnect();
      }
      return lRes;
  }


}
