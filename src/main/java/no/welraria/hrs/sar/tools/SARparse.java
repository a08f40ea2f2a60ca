/*
 * Turns SAR XML documents into model objects and hands them to every registered ElementDispatcher.
 * myParse picks a branch by the root element name. An add document is walked recursively through
 * add, which builds operations, facts, checklist items, messages, resources and objects. Update,
 * delete, merge, new_op_type, adm and search-result roots are each turned into one dispatcher call
 * per listener. The static factories createFact, createCheck, getList and getListData decode
 * single elements and need no parser instance. The bus name given at construction is stamped on
 * every created model object, and isClient gates the search-result and adm branches.
 */
package no.welraria.hrs.sar.tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import no.welraria.hrs.sar.model.ChecklistNode;
import no.welraria.hrs.sar.model.EffortAllocation;
import no.welraria.hrs.sar.model.Fact;
import no.welraria.hrs.sar.model.FactArea;
import no.welraria.hrs.sar.model.FactCombo;
import no.welraria.hrs.sar.model.FactComboOpType;
import no.welraria.hrs.sar.model.FactDate;
import no.welraria.hrs.sar.model.FactDistBearing;
import no.welraria.hrs.sar.model.FactDistMultiRing;
import no.welraria.hrs.sar.model.FactDistRing;
import no.welraria.hrs.sar.model.FactList;
import no.welraria.hrs.sar.model.FactLocation;
import no.welraria.hrs.sar.model.FactMarineCall;
import no.welraria.hrs.sar.model.FactNumerical;
import no.welraria.hrs.sar.model.FactString;
import no.welraria.hrs.sar.model.FactText;
import no.welraria.hrs.sar.model.FactTrack;
import no.welraria.hrs.sar.model.Message;
import no.welraria.hrs.sar.model.Operation;
import no.welraria.hrs.sar.model.Resource;
import no.welraria.hrs.sar.model.SarObjectImpl;
import no.welraria.search.SearchResults;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;
import no.welraria.tools.Tripple;
import no.welraria.tools.XmlTool;

import org.tordetor.saraccess.model.SarObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for dokumenter i SAR-format.
 * Dokumentets rotnode (add, update, delete, new_op_type, search_result_res, adm, merge)
 * avgjør hvordan innholdet sendes videre til dispatcherne.
 */
public class SARparse {

   /**
    * Bus name passed to every model object this parser creates, so each Fact, Resource, Message,
    * checklist item and object is tagged with it.
    */
   private String busName;

   /**
    * Listeners that receive every parsed result in registration order. The bus-name-only
    * constructor leaves this empty, so nothing is delivered until addDispatcher is called.
    */
   private List<ElementDispatcher> dispatchers = new ArrayList<ElementDispatcher>();
   private boolean logg=false;
   /**
    * When false, myParse ignores search_result_res and adm roots. It defaults to true, so a parser
    * built with only a bus name behaves as a client.
    */
   private boolean isClient = true;

   /**
    * The dispatcher is stored as given; loops such as the one in addFact skip null entries.
    */
   public SARparse(ElementDispatcher aElementDispatcher, boolean aIsClient,String aBusName){
      dispatchers.add(aElementDispatcher);
      isClient = aIsClient;
      busName = aBusName;
   }

   /**
    * Dispatchers are appended, so one added twice receives each event twice.
    */
   public void addDispatcher(ElementDispatcher aDispatcher){
      dispatchers.add(aDispatcher);
   }

   public SARparse(String aBusName){
      busName =aBusName;
   }

   /**
    * Re-identifies an operation before parsing it. The root's first child element must be an
    * operation: its id attribute is set to newID, and if its first child's first child is a
    * str_fact, that value is overwritten too. The modified document is then parsed by
    * myParse(Document). Example: <add><operation id="A"><fact><str_fact value="A"/>… with newID
    * "B" becomes id="B" and value="B". The document is changed in place.
    */
   public void myParse(Document aDoc,String newID){
      Element root=aDoc.getDocumentElement();

      List elChildList = getChildElements(root);
      // Only the first child element is inspected, and this method catches nothing, so an empty
      // root throws IndexOutOfBoundsException to the caller.
      Element typeNode = (Element) elChildList.get(0);

      if (typeNode.getNodeName().equals("operation")) {
         List opChildList = getChildElements(typeNode);
         // Assumes the operation's first child element is a fact whose first child element is its
         // type node, the same layout createFact reads.
         Element idElement = ((Element)getChildElements((Element)opChildList.get(0)).get(0));
         if ( idElement.getNodeName().equals( "str_fact")){
            idElement.setAttribute("value",newID);
         }
         typeNode.setAttribute("id",newID);
         myParse(aDoc);
      }
      else {
         // If the first child is not an operation, the document is left untouched and is not
         // parsed.
         Log.warning("SARparse.myParse: finner ikke 'operation' i dokumentet");
      }
   }

   /**
    * Dispatches on the root element name; unknown names do nothing. Any exception from any branch
    * is caught at the end and logged with the whole document serialized, so a bad document never
    * reaches the caller. Example: a merge root with a non-numeric status only produces a log
    * entry.
    */
   public void myParse(Document aDoc){
 
      try{
         Element root=aDoc.getDocumentElement();
         long time = 0;
         // datetime_data is optional only for add roots, where it defaults to 0. The update,
         // delete, new_op_type and merge branches parse it directly, so a missing value there ends
         // in the outer catch.
         if (!root.getAttribute("datetime_data").equals("")) {
            time = Long.parseLong( root.getAttribute("datetime_data"));
         }
         // Direct element children of the root. The add branch removes successfully parsed facts
         // from this list so they are not handled again below.
         List children = getChildElements(root);
         if (root.getNodeName().equals("add")){
            // Only facts directly under the root form this batch; facts inside operations or
            // add_to_op containers are handled by add.
            List facts = getChildElementsByTagName(root,"fact");
            ArrayList lFactList = new ArrayList();
            for (int i = 0; i < facts.size() ; i++){
               try{
                  Element factEl = (Element)facts.get(i);
                  Fact lFact = createFact(factEl,"",busName);
                  lFactList.add(lFact);
                  // Removal happens only after createFact succeeds. A failed fact stays in
                  // children, so the loop below passes it to add, which tries it again through
                  // addFact and logs a second time.
                  children.remove(factEl);
               }
               catch(Exception e){
                  Log.printStackTrace("Kunne ikke lage faktapunkt", e);
               }
            }
            // The batch is sent with an empty operation id, meaning facts that belong to no
            // operation; an empty batch is not sent at all.
            for (ElementDispatcher myElementDispatcher : dispatchers){
               if (myElementDispatcher != null && lFactList.size()>0){
                  myElementDispatcher.addFactList(lFactList,"");
               }
            }
            // The remaining children (operations, add_to_op, messages, resources and so on) are
            // dispatched one at a time with the root's timestamp.
            for(int i = 0; i < children.size() ; i++){
               add((Element)children.get(i),"",time);
            }
         }else if (root.getNodeName().equals("update")){
            for(int i = 0; i < children.size() ; i++){
               // Each child becomes its own ChangeObject. A failure in one is logged inside
               // updateObject and does not stop the rest, though the timestamp is re-parsed for
               // every child.
               updateObject((Element)children.get(i),Long.parseLong( root.getAttribute("datetime_data")));
            }
         }else if (root.getNodeName().equals("delete")){
            // Parsed once and shared by every delete child.
            long lTime = Long.parseLong( root.getAttribute("datetime_data"));
            for (int i = 0; i < children.size() ; i++){
               deleteObject((Element)children.get(i),lTime);
            }
         }else if (root.getNodeName().equals("new_op_type")){
            // The root itself carries the new type name, id, facts and checklist; see
            // newOperationType.
            newOperationType(root);
         }else if (root.getNodeName().equals("search_result_res") && isClient ){
            // Client mode only: SearchResults is built from the root, and every dispatcher
            // receives the same instance with the tag "result_resource".
            SearchResults lResults = new SearchResults(root);
            for (ElementDispatcher myElementDispatcher : dispatchers){
               myElementDispatcher.searchRes(lResults,"result_resource");
            }
         }else if (root.getNodeName().equals("adm") && isClient ){
            // Each section is optional. getElementsByTagName searches the whole subtree, so the
            // first matching element anywhere wins, and item(0) is null when the section is
            // absent, which the checks below rely on.
            Element lFactList = (Element)root.getElementsByTagName("fact_list").item(0);
            Element lOpTypes = (Element)root.getElementsByTagName("operation_types").item(0);
            Element lSummaryList = (Element)root.getElementsByTagName("facts_for_summary").item(0);
            Element lResFacts = (Element)root.getElementsByTagName("facts_for_operation_search").item(0);
            Element lResResFacts = (Element)root.getElementsByTagName("facts_for_resource_search").item(0);
            Element lResNameFacts = (Element)root.getElementsByTagName("facts_for_name_search").item(0);
            Element lResHeaderFacts = (Element)root.getElementsByTagName("facts_for_resource_header").item(0);
            Element lAttrFactMap = (Element)root.getElementsByTagName("attribute_fact_mapping").item(0);
            Element lObjTypes = (Element)root.getElementsByTagName("object_types").item(0);
            // Operation types go out before the lists and only once, because newOperationTypes
            // loops over the dispatchers itself.
            if (lOpTypes != null){
               newOperationTypes(lOpTypes);
            }
            // The second argument to getList picks the entry shape: 1 reads list_el values, 2
            // reads pair elements and 3 reads tripple elements. So facts_for_summary arrives as
            // Pairs, attribute_fact_mapping as Tripples and object_types as plain strings.
            for (ElementDispatcher myElementDispatcher : dispatchers){
               if (lFactList != null){
                  myElementDispatcher.newAdmList(getList((Element)lFactList.getElementsByTagName("list").item(0),2), "fact_list");
               }
               if (lSummaryList != null){
                  myElementDispatcher.newAdmList(getList((Element)lSummaryList.getElementsByTagName("list").item(0),2), "facts_for_summary");
               }
               if (lAttrFactMap != null){
                  myElementDispatcher.newAdmList(getList((Element)lAttrFactMap.getElementsByTagName("list").item(0),3), "attribute_fact_mapping");
               }
               if (lResFacts != null){
                  myElementDispatcher.newAdmList(getList((Element)lResFacts.getElementsByTagName("list").item(0),2), "facts_for_operation_search");
               }
               if (lResResFacts != null){
                  myElementDispatcher.newAdmList(getList((Element)lResResFacts.getElementsByTagName("list").item(0),3), "facts_for_resource_search");
               }
               if (lResHeaderFacts != null){
                  myElementDispatcher.newAdmList(getList((Element)lResHeaderFacts.getElementsByTagName("list").item(0),3), "facts_for_resource_header");
               }
               if (lResNameFacts != null){
                  myElementDispatcher.newAdmList(getList((Element)lResNameFacts.getElementsByTagName("list").item(0),2), "facts_for_name_search");
               }
               if (lObjTypes != null){
                  myElementDispatcher.newAdmList(getList((Element)lObjTypes.getElementsByTagName("list").item(0),1), "object_types");
               }
            }
         }else if (root.getNodeName().equals("merge")){
            for (ElementDispatcher myElementDispatcher : dispatchers){
               // fromId and toId are passed as raw attribute strings (empty if missing), while
               // datetime_data and status must be numeric or the branch ends in the catch below.
               myElementDispatcher.merge(root.getAttribute("fromId"),root.getAttribute("toId"),Long.parseLong( root.getAttribute("datetime_data")), Integer.parseInt(root.getAttribute("status")));
            }
         }
      }catch (Exception e){
         Log.printStackTrace("Feil ved parsing av" + XmlTool.xmlDocToString(aDoc), e);
      }
   }

   /**
    * Builds a Message from a message element and sends it to every non-null dispatcher. Its id is
    * operationID + "." + id, so op "17" with id "3" gives "17.3", and the raw id is kept
    * separately. Any parse failure, such as a missing numeric attribute or a missing message_body,
    * is logged and the message is dropped without rethrowing.
    */
   public void addMessage(Element aNode, String operationID) {
      try {
         ArrayList checkReferences = new ArrayList();
         Node lNode = null;
         // Checklist items nested anywhere under the message become its check references, built by
         // createCheck with the same operation id.
         NodeList children = aNode.getElementsByTagName("check_el");
         for (int i = 0; i < children.getLength() ; i++){
            lNode = children.item(i);
            if (lNode.getNodeType()==Node.ELEMENT_NODE){
               checkReferences.add(createCheck((Element)lNode,operationID,busName));
            }
         }
         // start_time, registered_time and given_time are required epoch-millisecond values; an
         // empty attribute throws NumberFormatException and drops the message.
         Date start = new Date(Long.parseLong(aNode.getAttribute("start_time")));
         Date reg = new Date(Long.parseLong(aNode.getAttribute("registered_time")));
         Date given = new Date(Long.parseLong(aNode.getAttribute("given_time")));
         String mBody = "";
         String mAction = "";
         // The message_body element must exist, because item(0) would otherwise be null; an empty
         // body element yields "".
         if (aNode.getElementsByTagName("message_body").item(0).getFirstChild() != null){
            mBody = aNode.getElementsByTagName("message_body").item(0).getFirstChild().getNodeValue();
         }
         // action_text is optional, unlike message_body, and stays "" when absent or empty.
         if (aNode.getElementsByTagName("action_text").item(0) != null && aNode.getElementsByTagName("action_text").item(0).getFirstChild() != null) {
            mAction = aNode.getElementsByTagName("action_text").item(0).getFirstChild().getNodeValue();
         }
         // The DOM returns "" for missing attributes, so these setters receive empty strings
         // rather than null.
         String msgSubject = aNode.getAttribute("subject");
         String msgCat = aNode.getAttribute("category");
         String msgFlag = aNode.getAttribute("flag");
         String msgPrevID = aNode.getAttribute("prevID");
         String msgParentID = aNode.getAttribute("parentID");
         // type must be an integer attribute; multmUrl and relMesId may be empty.
         Message lMessage = new Message(busName,operationID + "." + aNode.getAttribute("id"),aNode.getAttribute("id"),aNode.getAttribute("from"),aNode.getAttribute("to"),
                 start,reg,given,mBody,mAction,aNode.getAttribute("multmUrl"),
                 operationID,Integer.parseInt(aNode.getAttribute("type")),aNode.getAttribute("relMesId"));
         lMessage.setSubject(msgSubject);
         lMessage.setCategory(msgCat);
         lMessage.setFlag(msgFlag);
         lMessage.setPrevID(msgPrevID);
         lMessage.setParentID(msgParentID);
         NodeList attDocs = aNode.getElementsByTagName("document");
         // Each attached document element needs both name and value attributes. getNamedItem
         // returns null otherwise, and the whole message is dropped by the catch.
         if (attDocs.item(0) != null){
            int numDocs = attDocs.getLength();
            for (int i = 0; i < numDocs ; i++){
               DocumentDescriptor desc = new DocumentDescriptor(
                     attDocs.item(i).getAttributes().getNamedItem("name").getNodeValue(),
                     attDocs.item(i).getAttributes().getNamedItem("value").getNodeValue());
               lMessage.addDocument(desc);
            }
         }
         for (ElementDispatcher myElementDispatcher : dispatchers){
            if (myElementDispatcher != null){
               myElementDispatcher.addMessage(lMessage, operationID);
            }
         }
      }
      catch(Exception e){
         Log.printStackTrace(e);
      }
   }

   /**
    * The resource id is operationID + "." + id, as for messages. Every fact anywhere under the
    * resource is built with that composed id as prefix, so fact "f1" under resource "r2" in op "7"
    * becomes "7.r2.f1". The facts travel beside the Resource to the dispatchers instead of being
    * added to it as createResource does.
    */
   public void addResource(Element aNode, String operationID, long aTime) {
      try{
         String origId = aNode.getAttribute("id");
         String id = operationID + "." + origId;
         Resource aResource = new Resource(busName,id,origId,aTime);
         Node lNode = null;
         NodeList factsAboutRes = aNode.getElementsByTagName("fact");
         ArrayList factsAboutResList = new ArrayList();
         // One bad fact aborts the whole resource, because the try wraps the loop.
         for (int i = 0; i < factsAboutRes.getLength() ; i++){
            lNode = factsAboutRes.item(i);
            factsAboutResList.add(createFact((Element)lNode,id,busName));
         }
         for ( ElementDispatcher myElementDispatcher : dispatchers ){
            if ( myElementDispatcher != null ){
               myElementDispatcher.addResource(aResource,operationID,factsAboutResList);
            }
         }
      }
      catch(Exception e){
         Log.printStackTrace(e);
      }
   }

   /**
    * Fills two caller-supplied lists, in document order, from two elements. The entry kind is
    * chosen by what is present: loc_el in either element wins; otherwise list_el in either; only
    * when neither kind appears in either element are tripples read. Both elements are read with
    * the same kind, so if from has loc_el and to has only list_el, toList gets nothing.
    */
   public static void getListData(Element fromValue, Element toValue, List fromList, List toList) {
      // henter data fra element og legges inn i Lister (rekkefølgen er gitt av elementet)

      NodeList lFromList = fromValue.getElementsByTagName("loc_el");
      NodeList lToList = toValue.getElementsByTagName("loc_el");
      if ((lFromList.getLength() > 0) || (lToList.getLength() > 0)){
         if (lFromList.getLength() > 0){
            for (int i = 0; i < lFromList.getLength() ; i++){
               // Each loc_el becomes Pair(lat, long) of Doubles; a non-numeric coordinate throws
               // NumberFormatException to the caller.
               Pair lPair = new Pair(Double.valueOf(((Element)lFromList.item(i)).getAttribute("lat")),Double.valueOf(((Element)lFromList.item(i)).getAttribute("long")));
               fromList.add(lPair);
            }
         }
         if (lToList.getLength() > 0){
            for (int i = 0; i < lToList.getLength() ; i++){
               Pair lPair = new Pair(Double.valueOf(((Element)lToList.item(i)).getAttribute("lat")),Double.valueOf(((Element)lToList.item(i)).getAttribute("long")));
               toList.add(lPair);
            }
         }
      }else{
         lFromList = fromValue.getElementsByTagName("list_el");
         lToList = toValue.getElementsByTagName("list_el");
         // Tripple fallback, used only when neither element has list_el either.
         if ((lFromList.getLength() <= 0) && (lToList.getLength() <= 0)){
            lFromList = fromValue.getElementsByTagName("tripple");
            for (int i = 0; i < lFromList.getLength() ; i++){
               fromList.add(new Tripple((Element)lFromList.item(i)));
            }
            lToList = toValue.getElementsByTagName("tripple");
            for (int i = 0; i < lToList.getLength() ; i++){
               toList.add(new Tripple((Element)lToList.item(i)));
            }
         }else{
            if (lFromList.getLength() > 0){
               for (int i = 0; i < lFromList.getLength() ; i++){
                  String el;
                  // An empty list_el has no text child and is added as "" rather than skipped,
                  // which keeps positions in the two lists aligned.
                  if (lFromList.item(i).getFirstChild() == null){
                     el  = "";
                  }else{
                     el  = lFromList.item(i).getFirstChild().getNodeValue();
                  }	
                  fromList.add(el);
               }
            }
            if (lToList.getLength() > 0){
               for (int i = 0; i < lToList.getLength() ; i++){
                  String el;
                  if (lToList.item(i).getFirstChild() == null){
                     el  = "";
                  }else{
                     el  = lToList.item(i).getFirstChild().getNodeValue();
                  }	
                  toList.add(el);
               }
            }
         }
      }
   }

   /**
    * Recursive handler for the children of an add root. The operation id is passed down: add_to_op
    * and add_to_res replace it with their own id attribute for all their children, so <add_to_op
    * id="7"><fact id="f"/></add_to_op> yields fact id "7.f". Unknown element names are ignored,
    * and any failure is logged here.
    */
   private void add(Element aNode,String aOperationID, long aTime){
      try{
         // Operations ignore the inherited id and use their own id attribute.
         if (aNode.getNodeName().equals("operation")){
            addOperation(aNode);
         }else if (aNode.getNodeName().equals("add_to_op") || aNode.getNodeName().equals("add_to_res")){
            String opName = aNode.getAttribute("id");
            List children = getChildElements(aNode);
            for(int i = 0; i < children.size() ; i++){
               try{
                  // Each child is tried on its own so one bad child does not stop its siblings.
                  add((Element)children.get(i),opName,aTime);
               }catch(Exception e){
                  Log.printStackTrace("Kunne ikke lage elemen for res/op", e);
               }
            }
         }else if (aNode.getNodeName().equals("fact")) {
            addFact(aNode,aOperationID,aTime);
         }else if (aNode.getNodeName().equals("check_el")) {
            addCheck(aNode,aOperationID);
         }else if (aNode.getNodeName().equals("message")) {
            addMessage(aNode,aOperationID);
         }else if (aNode.getNodeName().equals("resource")) {
            addResource(aNode,aOperationID,aTime);
         }else if (aNode.getNodeName().equals("searchPlanObject")) {
            addSearchPlanObject(aNode,aOperationID);
         }else if (aNode.getNodeName().equals("object")) {
            addObject(aNode,aOperationID);
         }
      }catch (Exception e){
         Log.printStackTrace(e);
      }
   }

   /**
    * Builds the Operation and sends, in a fixed order, the operation, its direct facts, its
    * checklist and then its objects, so dispatchers already know the operation when its parts
    * arrive. datetime_data and state are required numbers; failures there are not caught here but
    * by add.
    */
   private void addOperation(Element aNode){
      String lOperationID = aNode.getAttribute("id");
      long lStartTime = Long.parseLong( aNode.getAttribute("datetime_data"));
      Operation lOperation;
      if (aNode.getAttribute("creator")!=null){
         lOperation = new Operation(busName,lOperationID,Integer.parseInt( aNode.getAttribute("state")),aNode.getAttribute("creator") ,lStartTime);
      }else{
         lOperation = new Operation(busName,lOperationID,Integer.parseInt( aNode.getAttribute("state")),lStartTime);
      }
      // Objects are collected from the whole subtree, while facts are taken only from direct
      // children, so facts nested inside objects are not collected here.
      NodeList objects = aNode.getElementsByTagName("object");
      List facts = getChildElementsByTagName(aNode, "fact");
      ArrayList lFactList = new ArrayList();
      for(int i = 0; i < facts.size() ; i++){
         try{
            Fact lFact = createFact((Element)facts.get(i),lOperationID,busName);
            lFactList.add(lFact);
         }catch(Exception e){
            Log.printStackTrace("Kunne ikke lage faktapunkt", e);
         }
      }
      // The same list instance is given to the Operation and to addFactList.
      lOperation.addFactlist(lFactList);
      for (ElementDispatcher myElementDispatcher : dispatchers){
         if (myElementDispatcher != null ){
        	 myElementDispatcher.addOperation(lOperation);
         }
      }
      for (ElementDispatcher myElementDispatcher : dispatchers){
         if (myElementDispatcher != null ){
            myElementDispatcher.addFactList(lFactList,lOperationID);
         }
      }
      // check_el and check_list are searched in the whole subtree; front_URL comes from the first
      // check_list and is "" when there is none.
      NodeList checkEl = aNode.getElementsByTagName("check_el");
      String checkURL = "";
      Element list_el = (Element)aNode.getElementsByTagName("check_list").item(0);
      if (list_el != null){
         checkURL = list_el.getAttribute("front_URL");
      }
      ArrayList lCheckList = new ArrayList();
      for(int i = 0; i < checkEl.getLength() ; i++){
         try{ 
        	 ChecklistNode lCheck = createCheck((Element)checkEl.item(i),lOperationID,busName);
            lCheckList.add(lCheck);
         }catch(Exception e){
            Log.printStackTrace("Kunne ikke lage sjekklisteelement", e);
         }
      }
      // The checklist is sent even when empty or when every item failed to parse.
      for (ElementDispatcher myElementDispatcher : dispatchers){
         if (myElementDispatcher != null ){
            myElementDispatcher.addChecklist(lCheckList,checkURL,lOperationID);
         }
      }
      // Legg til objekter i operasjonen
      for(int i = 0; i < objects.getLength() ; i++){
         try{
            addObject((Element)objects.item(i),lOperationID);
         }catch(Exception e){
            Log.printStackTrace("Kunne ikke lage objekt", e);
         }
      }
   }

   /**
    * A single fact added under the inherited operation id with the add root's timestamp; a failure
    * is logged and nothing is sent.
    */
   private void addFact(Element aNode,String operationID, long aTime){
      try{
         Fact lFact = createFact(aNode,operationID,busName);
         for (ElementDispatcher myElementDispatcher : dispatchers){
            if (myElementDispatcher != null ){
            	myElementDispatcher.addFact(lFact,operationID, aTime);
            }
         }
      }catch (Exception e){
         Log.printStackTrace(e);
      }
   }

   private void addCheck(Element aNode,String operationID){
      try{
         ChecklistNode lChecklistNode = createCheck(aNode,operationID,busName);
         for (ElementDispatcher myElementDispatcher : dispatchers){
            if (myElementDispatcher != null ){
               myElementDispatcher.addCheck( lChecklistNode,operationID);
            }
         }
      }catch (Exception e){
         Log.printStackTrace(e);
      }
   }

   /**
    * SarObjectImpl decodes the element itself from the operation id and bus name; failures are
    * logged and nothing is sent.
    */
   private void addObject(Element aNode,String operationID){
      try{
         SarObject so = new SarObjectImpl(aNode,operationID,busName);
         for (ElementDispatcher myElementDispatcher : dispatchers){
            myElementDispatcher.addObject( so,operationID);
         }

      }catch (Exception e){
         Log.printStackTrace(e);
      }
   }
    /**
     * The dispatcher receives only the allocation; the operation id goes to the EffortAllocation
     * constructor.
     */
    private void addSearchPlanObject(Element aNode,String operationID){
      try{
         EffortAllocation so = new EffortAllocation(aNode,operationID,busName);
         for (ElementDispatcher myElementDispatcher : dispatchers){
            myElementDispatcher.addSearchPlanObject( so);
         }

      }catch (Exception e){
         Log.printStackTrace(e);
      }
   }

   /**
    * Returns a Resource built by createResource for resource elements and null for any other
    * element name.
    */
   private Object createObject(Element aElement, long aTime){
      String nodeName = aElement.getNodeName();
      if ( nodeName.equals("resource") ){
         return createResource(aElement,busName,aTime);
      }
      return null;
   }

   /**
    * One update child becomes one ChangeObject carrying the root timestamp; if construction fails,
    * the element and message are logged and the update is dropped.
    */
   private void updateObject(Element aNode,long aTime){
      try{
         ChangeObject o;
         o = new ChangeObject(aNode,aTime);
         for (ElementDispatcher myElementDispatcher : dispatchers){
            if (myElementDispatcher != null){
               myElementDispatcher.change(o);
            }
         }
      }catch(Exception e){
         Log.error("saraparse.updateobject: Unable to create changeobject\n" + XmlTool.xmlElementToString(aNode) + '\n' + e.getMessage());
      }
   }


   /**
    * Decodes a delete request from attributes: id and comment are passed as raw strings, field
    * defaults to "", and type falls back to 99 when missing or non-numeric.
    */
   private void deleteObject(Element aElement, long aTime){
      String objID = aElement.getAttribute("id");
      String comment = aElement.getAttribute("comment");
      int factType = 99;
      try{
         factType = Integer.parseInt(aElement.getAttribute("type"));
      }catch(NumberFormatException e){
      }
      String fieldName;
      if (!aElement.getAttribute("field").equals("")){
         fieldName = aElement.getAttribute("field");
      }else{
         fieldName = "";
      }
      for (ElementDispatcher myElementDispatcher : dispatchers){
         myElementDispatcher.delete(objID,fieldName,factType,comment, aTime);
      }
   }

   /**
    * Collects every fact and checklist item anywhere under the new_op_type root, all prefixed with
    * the root's id attribute, plus the front_URL of the first check_list. They go to each
    * dispatcher with the new type name and timestamp. A bad fact or check throws out of here and
    * cancels the whole notification through myParse's catch.
    */
   private void newOperationType(Element aNode){
      ArrayList factList = new ArrayList();
      ArrayList checkList = new ArrayList();
      long time = Long.parseLong(aNode.getAttribute("datetime_data"));
      String opType = aNode.getAttribute("newOpType");
      String operationId = aNode.getAttribute("id");
      NodeList lFactList = aNode.getElementsByTagName("fact");
      NodeList lCheckList = aNode.getElementsByTagName("check_el");
      String checkURL = "";
      Element list_el = (Element)aNode.getElementsByTagName("check_list").item(0);
      if (list_el != null){
         checkURL = list_el.getAttribute("front_URL");
      }
      if (lFactList.getLength() > 0){
         for(int i = 0; i < lFactList.getLength(); i++){
            factList.add(createFact((Element)lFactList.item(i), operationId, busName));
         }
      }
      if (lCheckList.getLength() > 0){
         for(int i = 0; i < lCheckList.getLength(); i++){
            checkList.add(createCheck((Element)lCheckList.item(i),operationId,busName));
         }
      }
      for (ElementDispatcher myElementDispatcher : dispatchers){
         myElementDispatcher.newOperationType(factList,checkList,checkURL,operationId, opType,time);
      }
   }

   /**
    * Builds one list per category: element 0 is the category's value string, followed by one
    * Pair(id, label) per opTypeName inside it. Example: <category value="Sea"><opTypeName id="1"
    * label="Boat"/></category> yields ["Sea", Pair("1","Boat")].
    */
   private void newOperationTypes(Element aNode){
      ArrayList categoryList = new ArrayList();
      NodeList categories = aNode.getElementsByTagName("category");
      for (int i = 0; i < categories.getLength() ; i++){
         ArrayList lArrayList = new ArrayList();
         lArrayList.add(((Element)categories.item(i)).getAttribute("value"));
         NodeList typeNodes = ((Element)categories.item(i)).getElementsByTagName("opTypeName");
         for (int j = 0; j < typeNodes.getLength() ; j++){
            lArrayList.add(createPair((Element)typeNodes.item(j)));
         }
         categoryList.add(lArrayList);
      }
      for (ElementDispatcher myElementDispatcher : dispatchers){
         myElementDispatcher.newOpTypes(categoryList);
      }
   }

   private final Pair createPair(Element aNode){
      return new Pair(aNode.getAttribute("id"),aNode.getAttribute("label"));
   }

   /**
    * Reads entries of one shape from a list element: numElem 1 gives value strings from list_el, 2
    * gives Pair from pair, and any other number gives Tripple from tripple. A null element yields
    * an empty list, which callers rely on when a section has no inner list or exec_list.
    */
   static public ArrayList getList(Element aNode, int numElem){
      ArrayList lList = new ArrayList();
      if (aNode != null){
         NodeList factlistNodes;
         if (numElem == 1){
            factlistNodes = aNode.getElementsByTagName("list_el");
         }else if (numElem == 2){
            factlistNodes = aNode.getElementsByTagName("pair");
         }else{
            factlistNodes = aNode.getElementsByTagName("tripple");
         }
      
         for (int i = 0; i < factlistNodes.getLength() ; i++){
            Element lElem = (Element) factlistNodes.item(i);
            if (numElem == 1){
               lList.add(lElem.getAttribute("value"));
            }else if (numElem == 2){
               lList.add(new Pair(lElem));
            }else{
               lList.add(new Tripple(lElem));
            }
         }
      }
      return lList;
   }

   /**
    * Keeps only element children, in document order; text, whitespace and comments are dropped, so
    * index 0 is the first real child element.
    */
   public static List getChildElements(Element aEl){
      List res = new ArrayList();
      NodeList nl = aEl.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++){
         if (nl.item(i).getNodeType() == Node.ELEMENT_NODE){
            res.add(nl.item(i));
         }
      }
      return res;
   }

   /**
    * Unlike getElementsByTagName, matches direct children only.
    */
   public static List getChildElementsByTagName(Element aEl, String aTagName){
      List res = new ArrayList();
      NodeList nl = aEl.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++){
         if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals( aTagName )){
            res.add(nl.item(i));
         }
      }
      return res;
   }
   /**
    * Builds a stand-alone resource that uses its raw id as both id and original id. Every direct
    * child element is taken as a fact, with fact ids prefixed by the resource id.
    */
   public static Resource createResource(Element aNode, String aBusName, long aTime){
      List children = getChildElements(aNode);
      String id = aNode.getAttribute("id");
      Resource lResource = new Resource(aBusName,id,id,aTime);
      Node lNode = null;
      for (int i = 0; i < children.size() ; i++){
         lResource.addFact(createFact((Element)children.get(i),id,aBusName));
      }

      return lResource;
   }

   /**
    * Builds one Fact subtype chosen by the name of the fact element's first child element. The
    * shared header attributes are read first, and pos1 and pos2 are required integers. The id is
    * aId + "." + id when aId is non-empty, else the raw id: aId "7" and id "f" give "7.f". Area,
    * track, marine-call and distance types receive aId and the whole element instead.
    */
   public static Fact createFact(Element aNode,String aId, String aBusName){
      Fact lFact = null;
      // A fact element with no child elements throws IndexOutOfBoundsException.
      Element typeNode = (Element) getChildElements(aNode).get(0);
    	  
      String id = "";
      if ( ! aId.equals("") ) {
         id = aId + "." + aNode.getAttribute("id");
      }else{
         id =  aNode.getAttribute("id");
      }
      String origId = aNode.getAttribute("id");
      int pos1 = Integer.parseInt(aNode.getAttribute("pos1"));
      int pos2 = Integer.parseInt(aNode.getAttribute("pos2"));
      String label = aNode.getAttribute("label");
      // Only the exact value "y" sets comp and edit; "Y", "yes" or a missing attribute give false.
      boolean comp = (aNode.getAttribute("comp").equals("y"))?true:false;
      boolean editable = (aNode.getAttribute("edit").equals("y"))?true:false;
      String relTo   = aNode.getAttribute("relTo");
      int version = 0;
      // A missing version means 0.
      if (!aNode.getAttribute("version").equals("")){
         version = Integer.parseInt(aNode.getAttribute("version"));
      }
      if (typeNode.getNodeName().equals("str_fact")){
         
         if (typeNode.getAttribute("value")==null){
            lFact = new FactString(aBusName,id,pos1,pos2,label,comp,relTo,editable,origId,version);
         }else{
        	lFact = new FactString(aBusName,id,pos1,pos2,label,comp,relTo,editable,origId,version,typeNode.getAttribute("value"));
         }
      }else if (typeNode.getNodeName().equals("num_fact")){
         // An empty or non-numeric value becomes NaN, but min, max and antdec must be valid
         // numbers or the fact fails.
         String aVal = typeNode.getAttribute("value");
         double value;
         if ( ! aVal.equals("")) {
            try {
               value = Double.valueOf(aVal);
            }catch(NumberFormatException ex) {
               value = Double.NaN;
            }
         }else{
            value = Double.NaN;
         }
         lFact = new FactNumerical(aBusName,id,pos1,pos2,label,comp,relTo,editable,origId,version,Double.valueOf(typeNode.getAttribute("min")).doubleValue(),Double.valueOf(typeNode.getAttribute("max")).doubleValue(),Integer.parseInt(typeNode.getAttribute("antdec")),value);
      }else if (typeNode.getNodeName().equals("date_fact")){
         // An empty value uses the constructor without a date; otherwise the value is epoch
         // milliseconds.
         if (!typeNode.getAttribute("value").equals("")){
            long lDate = Long.parseLong(typeNode.getAttribute("value"));
            lFact = new FactDate(aBusName,id,pos1,pos2,label,comp,relTo,editable,origId,version,lDate);
         }else{
            lFact = new FactDate(aBusName,id,pos1,pos2,label,comp,relTo,editable,origId,version);
         }
      }else if (typeNode.getNodeName().equals("loc_fact")){
         String lat_value  = typeNode.getAttribute("lat_value");
         String long_value = typeNode.getAttribute("long_value");
         String typeStr = typeNode.getAttribute("locationType");
         int type = 0;
         if (typeStr.length() >0) { //attribute may be missing
        	 type = Integer.parseInt(typeStr);
         } 
         String timePosStr = typeNode.getAttribute("timeAtPos");
         Calendar lCal = null;
         // timeAtPos in epoch milliseconds becomes a Calendar; it stays null when absent.
         if (timePosStr.length() > 0){
        	 lCal = Calendar.getInstance();
        	 lCal.setTimeInMillis(Long.parseLong(timePosStr));
         }
         // "", "0" or "NaN" on either axis gives a location without coordinates, and the time at
         // position is then not passed on. Only the literal "0" counts, so "0.0" is parsed as a
         // real coordinate.
         if (lat_value.equals("") || lat_value.equals("0") || lat_value.equals("NaN") || long_value.equals("") || long_value.equals("0") || long_value.equals("NaN"))
            lFact = new FactLocation(aBusName,id,pos1,pos2,label,comp,relTo,editable,origId,version,type);
         else{
            lFact = new FactLocation(aBusName,id,pos1,pos2,label,comp,relTo,editable,origId,version,type, Double.valueOf(lat_value).doubleValue(), Double.valueOf(long_value).doubleValue(),lCal);
         }
      }else if (typeNode.getNodeName().equals("combo_fact")){
         ArrayList values = new ArrayList();
         Node lNode = null;
         List choiceItems = getChildElements(typeNode);
         for (int i = 0; i < choiceItems.size() ; i++){
            lNode = (Node)choiceItems.get(i);
            String lvalue;
            // Each choice is the trimmed text of one child element; an empty child becomes a
            // single space so indices stay aligned with the elements.
            if (lNode.getFirstChild() != null && lNode.getFirstChild().getNodeValue()!= null){
               lvalue = lNode.getFirstChild().getNodeValue().trim();
            }else{
               lvalue = " ";
            }
            values.add(lvalue);
         }
         int sel;
         // selectedItem, matched by text, takes priority over selected, given as an index, and
         // unknown text falls back to 0. With values ["Ja","Nei"], selectedItem "Nei" gives 1 and
         // "Kanskje" gives 0. An index from selected is passed on as is.
         if (!typeNode.getAttribute("selectedItem").equals("")){
            String selIt = typeNode.getAttribute("selectedItem");
            sel = (values.indexOf( selIt) < 0) ? 0 : values.indexOf( selIt);
         }else if (!typeNode.getAttribute("selected").equals("")){
            sel = Integer.parseInt(typeNode.getAttribute("selected"));
         }else{
            sel = 0;
         }
         // The combo whose original id equals SpecialFacts.OPTYPE becomes the operation-type
         // combo.
         if (origId.equals(SpecialFacts.OPTYPE)){
            lFact = new FactComboOpType(aBusName,id,pos1,pos2,label,comp,relTo,editable, origId, version,values, sel);
         }else{
        	lFact = new FactCombo(aBusName,id,pos1,pos2,label,comp,relTo,editable, origId, version,values, sel);
         }
      }else if (typeNode.getNodeName().equals("list_fact")){
         ArrayList values = new ArrayList();
         Node lNode = null;
         List choiceItems = getChildElements(typeNode);
         for (int i = 0; i < choiceItems.size() ; i++){
            lNode = (Node)choiceItems.get(i);
            String lvalue;
            if (lNode.getFirstChild() != null && lNode.getFirstChild().getNodeValue()!= null){
               // Unlike combo choices, list values are kept untrimmed.
               lvalue = lNode.getFirstChild().getNodeValue();
            }else{
               lvalue = " ";
            }
            values.add(lvalue);
         }
         lFact = new FactList(aBusName,id,pos1,pos2,label,comp,relTo,editable,origId,version,values);
      }else if (typeNode.getNodeName().equals("search_fact") || typeNode.getNodeName().equals("fact_area") ){
         // Area, track, marine call and distance types read everything from the fact element
         // themselves, and receive the parent id, not the composed id.
         lFact = new FactArea(aBusName,aId,aNode);
      }else if (typeNode.getNodeName().equals("track_fact")) {
    	  lFact = new FactTrack(aBusName, aId, aNode);
      }else if ( typeNode.getNodeName().equals("fact_marine_call")) {
    	  lFact = new FactMarineCall(aBusName, aId, aNode);
      }else if ( typeNode.getNodeName().equals("fact_dist_ring")) {
    	  lFact = new FactDistRing(aBusName,aId,aNode);
      }else if ( typeNode.getNodeName().equals("fact_dist_ruler")) {
    	  lFact = new FactDistBearing(aBusName,aId,aNode);
      }else if ( typeNode.getNodeName().equals("fact_dist_mulutiring")) {
    	  lFact = new FactDistMultiRing(aBusName,aId,aNode);
      }else if ( typeNode.getNodeName().equals("text_fact") ) {
    	  if (typeNode.getAttribute("value")==null){
    	      lFact = new FactText(aBusName,id,pos1,pos2,label,comp,relTo,editable,origId,version);
    	    }else{
    	    	lFact = new FactText(aBusName,id,pos1,pos2,label,comp,relTo,editable,origId,version,typeNode.getAttribute("value"));
    	    }
      }
      // Any non-empty changed attribute marks the fact as changed.
      if (!aNode.getAttribute("changed").equals("")){
         lFact.setChanged();
      }
      return lFact;
   }

   /**
    * Builds a ChecklistNode with id operationID + "." + id. It takes an optional alarm from a
    * leading datetime_data child, the action text, the related message id, the type and three
    * state integers (all required), the command, and an exec_list read as tripples.
    */
   public static ChecklistNode createCheck(Element aNode,String operationID, String aBusName){
      Calendar aCalendar = null;
      // The first child element must exist; when it is not datetime_data, the item has no alarm
      // and the calendar stays null.
      Element dateNode = (Element) getChildElements(aNode).get(0);
      long alarmDelay = -1;
      boolean alarmRepeats = false;
      // The delay is read only for repeating alarms; a non-repeating item keeps -1.
      if (dateNode.getNodeName().equals("datetime_data")){
         aCalendar = createCalendarObject(dateNode);
         if (dateNode.getAttribute("repeats").equalsIgnoreCase("true")) {
            alarmRepeats = true;
            alarmDelay = Long.parseLong(dateNode.getAttribute("delay"));
         }
      }
      String actText = "";
      Element actionNode = (Element)aNode.getElementsByTagName("action_text").item(0);
      if (actionNode != null && actionNode.getFirstChild() != null){
         actText = actionNode.getFirstChild().getNodeValue();
      }
      String mesId = aNode.getAttribute("rel_mess_id");
      int typeint = Integer.parseInt(aNode.getAttribute("type"));
      int stateUn = Integer.parseInt(aNode.getAttribute("stateUncertanty"));
      int stateSt = Integer.parseInt(aNode.getAttribute("stateStandby"));
      int stateEm = Integer.parseInt(aNode.getAttribute("stateEmergency"));
      String com = aNode.getAttribute("command");
      ArrayList exList = new ArrayList();
      // When exec_list is absent, item(0) is null and getList returns an empty list.
      if (aNode.getElementsByTagName("exec_list") != null){
         exList = getList((Element)aNode.getElementsByTagName("exec_list").item(0),3);
      }
      ChecklistNode lChecklistNode = new ChecklistNode(aBusName,operationID + "." + aNode.getAttribute("id"),aNode.getAttribute("id"),aNode.getAttribute("label"),actText, mesId,
              typeint,stateUn,stateSt,stateEm,
              aCalendar,alarmRepeats,alarmDelay,com,exList);
      return lChecklistNode;
   }

   /**
    * Turns date_val in epoch milliseconds into a Calendar in the default time zone; an empty or
    * missing value gives null.
    */
   public static Calendar createCalendarObject(Element aNode){
      String lTimeStr = aNode.getAttribute("date_val");
      if (lTimeStr != null && !lTimeStr.equals("")){
         Calendar lCal = Calendar.getInstance();
         lCal.setTime(new Date(Long.parseLong(lTimeStr)));
         return lCal;
      }
      return null;
   }

   public static void xmlDocToFile(Document aDoc,String aFileName){
      FileUtils.xmlDocToFile(aDoc,aFileName,false);
   }
}
