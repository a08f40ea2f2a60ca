/*
 * Declares everything the model side asks of the client controller, on top of the message handling
 * it inherits. A type that implements it hands out ids, operations and helpers, keeps the alarm
 * nodes, removes or adds objects, and carries outgoing documents to the server. Resources.remove
 * calls removeObject with the item name of each resource before that resource removes itself.
 */
package no.welraria.hrs.sar.model;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import no.welraria.hrs.sar.comm.ServerCommand;
import no.welraria.tools.RegionHelpInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What the model asks of the client controller that holds the operations: ids, messages, alarms,
 * object lookup and sending to the server.
 */
public interface ControllerInterface extends MessageControllerInterface
{
  public String getBusName();

  public int getLocation();

  public DocumentBuilder getDocumentBuilder();

  public String createInstanceId();

  public Operation getOperation(String aOperationId);

  public Operation getDefaultOperation();

  public ReportMaker getReportMaker();

  public RegionHelpInterface getRegionHelper();

  public List getCurrentOperatorLog();

  public List<String> getOperationsForResource(String aResId);

  public void removeObject(String aId);

  public void addToOp(String aOpId, Element aObjectDescr);

  /**
   * Nodes given here are checked until removeAlarmNode is called with the same node.
   */
  public void addAlarmNode(AlarmNodeInterface aNode);

  public void removeAlarmNode(AlarmNodeInterface aNode);

  /**
   * basedOn may name a fact the new operation starts from.
   */
  public void initiateNewOperation(String opName, boolean practice, Fact basedOn, Integer location);

  /**
   * The send overloads differ in whether a recipient is named, whether logMsg is given, and
   * whether the payload is a DOM Document or a ServerCommand; FactComboOpType uses the recipient
   * form with "FACTORY" and the location of the operation.
   */
  public void send(int type, String sender, Document aDoc, int aLocation);

  public void send(int type, String sender, Document aDoc, int aLocation, boolean logMsg);

  public void send(int type, String sender, String recipient, Document aDoc, int aLocation);

  public void send(int type, String sender, String recipient, Document aDoc, int aLocation, boolean logMsg);

  public void send(int type, String sender, String recipient, ServerCommand command, int aLocation);
}
