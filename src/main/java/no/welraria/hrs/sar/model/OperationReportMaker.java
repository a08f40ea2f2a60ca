/*
 * Builds one HTML report string for an operation: a practice banner, closing and reopening times,
 * a fact table, a message table, a resource table with activation durations, checklist states and
 * the operator duty log. createHTMLreport sets the section order, and each private create method
 * returns an HTML fragment, or an empty string when it has nothing to show. Message timestamps
 * share state with the Operation: the report clears its last-full-report date first, and
 * getMessageReportDate then updates it so that a full date is shown only when the day changes. The
 * checklist section may read its front page over the network, and the operator log polls the
 * controller for up to about five and a half seconds.
 */
package no.welraria.hrs.sar.model;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import no.welraria.hrs.sar.tools.FactComparator;
import no.welraria.hrs.sar.tools.OperatorLogItem;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;
import no.welraria.tools.UTCOffsetGen;


public class OperationReportMaker {
  /**
   * A fact whose HTML equals this exact text counts as empty in createFactInfo, so it is left out
   * unless the report is detailed.
   */
  private final static String HRS_ONLY = "Fylles bare ut når HRS koordinerer noe";

  /**
   * Orders a sorted copy of the facts before the fact table is written; it is a raw Comparator,
   * which is why the unchecked warning is suppressed.
   */
  @SuppressWarnings("unchecked")
  private final Comparator factComparator = new FactComparator();

  /**
   * Shared by the closing and reopening lines, resource alarm times and activation times; it uses
   * the default locale and time zone with short date and time styles.
   */
  private DateFormat lDTFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

  /**
   * When true, the message tables leave out the Tiltak column, and createHTMLmessageAction emits
   * no action cell.
   */
  private boolean skipActions = false;

  public OperationReportMaker(){
  }

  public OperationReportMaker(boolean doSkipActions){
    this.skipActions = doSkipActions;
  }


  /**
   * Produces a full report, not a status report.
   */
  public String createHTMLreport(boolean aIsDetailed, Operation aOperation){
    return createHTMLreport(aIsDetailed,aOperation,false);
  }


  /**
   * A status report leaves out the message table and the operator log and always includes the
   * checklist; a full report includes the checklist only when detailed. The detailed flag also
   * shows internal messages, registration times, empty facts and per-resource fact tables.
   */
  @SuppressWarnings("unchecked")
  public String createHTMLreport(boolean aIsDetailed, Operation aOperation, boolean makeStatusReport){

    // Clears the day tracker used by getMessageReportDate so the first message row shows a full
    // date and time. Without this, a date left over from an earlier report on the same operation
    // could reduce that row to a time only.
    aOperation.setLastFullReportDate(null);

    String lReport = "\n";
 
    DateFormat lTFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);

    if(aOperation.getState() == Operation.STATE_PRACTICE){
      lReport += "<h2><center>Dette er en øvelseshendelse</center></h2>\n";
    }

    // The first entry of the active periods is skipped, and the remaining entries are read in turn
    // as a closing time followed by a reopening time. For example, [start, t1, t2] gives
    // "avsluttet t1" and then "gjenåpnet t2". The list must not be empty, or next() throws
    // NoSuchElementException.
    Iterator<Long> lActiveIt = aOperation.getActivePeriods().iterator();

    lActiveIt.next();

    while(lActiveIt.hasNext()){
      long lDateLong = (lActiveIt.next()).longValue();
      lReport += "Hendelsen ble avsluttet " + lDTFormatter.format(new Date(lDateLong)) + " " + UTCOffsetGen.computeOffset(lDateLong) + ".<BR>\n";
      if(lActiveIt.hasNext()){
        lDateLong = (lActiveIt.next()).longValue();
        lReport += "Hendelsen ble gjenåpnet " + lDTFormatter.format(new Date(lDateLong)) + " " + UTCOffsetGen.computeOffset(lDateLong) + ".<BR>\n";
      }
    }

    lReport += "<P>\n";

    lReport += createFactInfo(aIsDetailed,aOperation);

    if(!makeStatusReport){
      // Messages are taken in given-date order, which lets getMessageReportDate detect each change
      // of day as the rows are written.
      Iterator<Message> lIt = ((List<Message>)aOperation.getMessages().getMessagesByGivenDate()).iterator();

      if(lIt.hasNext()){
        lReport += createHTMLheader("Melding");

        lReport += "<TABLE width=100% BORDER>\n";
        lReport += "<COLGROUP>\n";
        lReport += "<COL width=\"8%\">\n";
        lReport += "<COL width=\"46%\">\n";
        lReport += "<COL width=\"46%\">\n";
        lReport += "</COLGROUP>\n";
        if(!skipActions){
          lReport += "<TR><TH NOWRAP >Tid</TH><TH >Melding</TH><TH >Tiltak</TH></TR>\n";
        }
        else{
          lReport += "<TR><TH NOWRAP >Tid</TH><TH >Melding</TH></TR>\n";
        }

        Message lMessage;
        while(lIt.hasNext()){
          lMessage = lIt.next();
          lReport += createHTMLmessage(lMessage, aIsDetailed, aOperation);
        }
        lReport += "</TABLE>\n";
      }
    }

    lReport += createResourceInfo(aIsDetailed,aOperation);

    if(aIsDetailed || makeStatusReport){
      lReport += createChecklistInfo(aOperation);
    }

    if(!makeStatusReport){
      lReport += createHTMLoperatorLog(aOperation);
    }

    return lReport;
  }

 
  @SuppressWarnings("unchecked")
  public String createMessages(Operation aOperation, boolean aIsDetailed){
    String lReport = "";
    List msgs = aOperation.getMessages().getMessagesByGivenDate();
    if(msgs.size() > 0){
      lReport += createHTMLheader("Melding");

      lReport += "<TABLE width=100% BORDER>\n";
      lReport += "<COLGROUP>\n";
      lReport += "<COL width=\"8%\">\n";
      lReport += "<COL width=\"46%\">\n";
      lReport += "<COL width=\"46%\">\n";
      lReport += "</COLGROUP>\n";
      if(!skipActions){
        lReport += "<TR><TH NOWRAP >Tid</TH><TH >Melding</TH><TH >Tiltak</TH></TR>\n";
      }
      else{
        lReport += "<TR><TH NOWRAP >Tid</TH><TH >Melding</TH></TR>\n";
      }

      Message lMessage;
      for(int i = 0 ; i < msgs.size() ; i++){
        lMessage = (Message)msgs.get(i);
        lReport += createHTMLmessage(lMessage, aIsDetailed, aOperation);
      }
      lReport += "</TABLE>\n";
    }
    return lReport;
  }

  /**
   * Messages addressed to the action marker are never shown, and internal-type messages appear
   * only in detailed reports. A checklist message gets a blank message cell and its content in the
   * last column. A message from the internal marker gets its content in the middle cell and a
   * blank action cell. Any other message gets a time cell and a main cell that span one row per
   * action.
   */
  private String createHTMLmessage(Message aMessage, boolean aIsDetailed, Operation aOp){
    if(aMessage.getTo().equals("\u00a4 TILTAK") ||
       (!aIsDetailed && aMessage.getType() == Message.TYPE_INTERNAL) ){
      return "";
    }

    String lReport = "<TR>";

    if(aMessage.getTo().equalsIgnoreCase("\u00a4 SJEKKLISTE")){
      lReport += "<TD NOWRAP ALIGN=RIGHT VALIGN=TOP >" + getMessageReportDate(aMessage,aOp) + "</TD><TD >&nbsp;</TD>" + createHTMLmessageMain(aMessage,aIsDetailed,1);
    }
    else if(aMessage.getFrom().equalsIgnoreCase("\u00a4 INTERN")){
      lReport += "<TD NOWRAP ALIGN=RIGHT VALIGN=TOP>" + getMessageReportDate(aMessage,aOp) + "</TD>"
                   + createHTMLmessageInternal(aMessage,aIsDetailed) + "<TD>&nbsp;</TD>";
    }
    else{
      // For example, three actions give ROWSPAN=3; createHTMLmessageAction closes and opens a row
      // between actions, so the two spanning cells cover all three action rows.
      int lRowSpan = 1;
      if(aMessage.getActionList() != null && aMessage.getActionList().size() > 1){
        lRowSpan = aMessage.getActionList().size();
      }

      lReport += "<TD NOWRAP ALIGN=RIGHT VALIGN=TOP ROWSPAN=" + lRowSpan + ">" + getMessageReportDate(aMessage,aOp) + "</TD>"
                   + createHTMLmessageMain(aMessage,aIsDetailed,lRowSpan)
                   + createHTMLmessageAction(aMessage,aIsDetailed);
    }
    lReport += "</TR>\n";
 
    return lReport;
  }

  private String createHTMLoperatorLog(Operation aOperation){
    DateFormat lDTFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    StringBuffer lRet = new StringBuffer("");

    int lNumTries = 0;
    List<OperatorLogItem> lOperators = null;
    // The controller may return null while the log is not yet available. Each null result sleeps
    // 500 ms, and the loop gives up after the eleventh failed try (++lNumTries reaches 11), which
    // is roughly 5.5 seconds in total. An interrupt during the sleep is ignored and polling goes
    // on.
    while(lOperators == null){
      lOperators = aOperation.getController().getCurrentOperatorLog();
      
      if(lOperators == null){
        try{
          Thread.sleep(500);
        }
        catch(InterruptedException ex){
        }
      
        if(++lNumTries > 10){
          Log.warning("Could not get operator log for operation " + aOperation.getItemName());
          break;
        }
      }
    }

    if(lOperators == null){
      return "";
    }

    Iterator<OperatorLogItem> lIt = lOperators.iterator();

    // The heading and table start are written only when there is at least one operator entry.
    if(lIt.hasNext()){
      lRet.append(createHTMLheader("Vaktlogg") + "\n");
      lRet.append("<TABLE width=100% BORDER>\n");
      lRet.append("<COLGROUP>\n");
      lRet.append("<COL width=\"40%\">\n");
      lRet.append("<COL width=\"20%\">\n");
      lRet.append("<COL width=\"20%\">\n");
      lRet.append("<COL width=\"20%\">\n");
      lRet.append("</COLGROUP>\n");
      lRet.append("<TR><TH>Navn</TH><TH>Funksjon</TH><TH>På vakt</TH><TH>Av vakt</TH></TR>\n");
    }

    while(lIt.hasNext()){
      OperatorLogItem lOperator = (OperatorLogItem) lIt.next();
      String lName = lOperator.getOperator();
      if(lName == null || lName.length() == 0){
        lName = "&nbsp;";
      }
      else{
        lName = escapeHTML(lName);
      }

      String lRole = lOperator.getRole();
      if(lRole == null || lRole.length() == 0){
        lRole = "&nbsp;";
      }
      else{
        lRole = escapeHTML(lRole);
      }

      long lLogon = lOperator.getOnDate();
      String lLogonStr;
      // A zero on-duty or off-duty time is shown as a blank cell instead of the epoch.
      if(lLogon == 0){
        lLogonStr = "&nbsp;";
      }else{
        lLogonStr = lDTFormatter.format(new Date(lLogon)) + " " + UTCOffsetGen.computeOffset(lLogon);
      }

      long lLogoff = lOperator.getOffDate();
      String lLogoffStr;
      if(lLogoff == 0){
        lLogoffStr = "&nbsp;";
      }else{
        lLogoffStr = lDTFormatter.format(new Date(lLogoff)) + " " + UTCOffsetGen.computeOffset(lLogoff);
      }

      lRet.append("<TR><TD>");
      lRet.append(lName);
      lRet.append("</TD><TD>");
      lRet.append(lRole);
      lRet.append("</TD><TD>");
      lRet.append(lLogonStr);
      lRet.append("</TD><TD>");
      lRet.append(lLogoffStr);
      lRet.append("</TD></TR>");
    }
    // Closes the table only when one was opened above, so an empty log adds nothing to the report.
    if(lOperators != null && lOperators.iterator().hasNext()){
      lRet.append("</TABLE>\n");
    }
    return lRet.toString();
  }

  /**
   * Wraps a section title in a grey full-width banner. The title is inserted without escaping;
   * every caller here passes fixed text.
   */
  private String createHTMLheader(String aHeader){
    return "<p><table border=0 width=100%><tr><td align=center bgcolor=#999999><h2><font color=#FFFFFF>" + aHeader + "</font></h2></td></tr></table><p>\n";
  }

  /**
   * Escapes &, <, > and " character by character, so an ampersand that was already escaped is not
   * escaped twice; single quotes are left as they are. For example, "a<b & c" becomes "a&lt;b
   * &amp; c". Null passes through as null.
   */
  private static String escapeHTML(String aText){
    if(aText == null){
      return null;
    }
    StringBuilder lOut = new StringBuilder(aText.length());
    for(int i = 0 ; i < aText.length() ; i++){
      char c = aText.charAt(i);
      switch(c){
        case '&': lOut.append("&amp;"); break;
        case '<': lOut.append("&lt;"); break;
        case '>': lOut.append("&gt;"); break;
        case '"': lOut.append("&quot;"); break;
        default: lOut.append(c);
      }
    }
    return lOut.toString();
  }

  private String createHTMLmessageMain(Message aMessage, boolean aIsDetailed, int lRowSpan){
    String lReport = "<TD VALIGN=TOP ROWSPAN=" + lRowSpan + ">\n";

    int lIndex;
    String lTemp;

    boolean lNewLine = false;

    lTemp = aMessage.getTo();
    if(lTemp != null && lTemp.length() != 0){
      if((lIndex = lTemp.indexOf('\u00a4')) != -1){
        if(lTemp.indexOf("\u00a4 SJEKKLISTE") == -1 &&
           lTemp.indexOf("\u00a4 RAPPORT") == -1){
          lTemp = lTemp.substring(lIndex + 1).trim();
          lReport += escapeHTML(lTemp) + " ";
          lNewLine = true;
        }
      }
      else{
        lReport += "<I>Til: " + escapeHTML(lTemp) + "</I> ";
        lNewLine = true;
      }
    }
    lTemp = aMessage.getFrom();
    if(lTemp != null && lTemp.length() != 0 && lTemp.indexOf("\u00a4 INTERN") == -1){
      if((lIndex = lTemp.indexOf('\u00a4'))!= -1){
        lTemp = lTemp.substring(lIndex + 1).trim();
      }
      lReport += "<I>Fra: " + escapeHTML(lTemp) + "</I>";
      lNewLine = true;
    }
    lTemp = aMessage.getSubject();
    if(lTemp != null && lTemp.length() != 0){
      lReport += "<I>Emne: " + escapeHTML(lTemp) + "</I>";
      lNewLine = true;
    }
 
    // The line break is added only if a recipient, sender or subject was printed, so an empty
    // header adds no blank line.
    if(lNewLine){
      lReport += "<BR>\n";
    }

    lTemp = aMessage.getDisplayNumString();
    // A message number is shown only when it is nonzero. A non-empty previous ID marks the message
    // as a modification and adds its registration time.
    if(aMessage.getDisplayNum() != 0){
      lReport += "<I>Melding nr: " + lTemp + "</I>";
      if(aMessage.getPrevID() != null && aMessage.getPrevID().length() > 0){
        DateFormat lDTFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        lReport += " (Modifikasjon, utført: " + lDTFormatter.format(aMessage.getRegisteredAsDate()) + ")\n";
      }
      lNewLine = true;
    }

    if(lNewLine){
      lReport += "<BR>\n";
    }

    if(aIsDetailed){
      DateFormat lDTFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
      lReport += "Registrering startet: " + lDTFormatter.format(aMessage.getStartAsDate());
      lReport += ", utført: " + lDTFormatter.format(aMessage.getRegisteredAsDate()) + "<BR>\n";
    }
 
    lTemp = aMessage.getExpandedMultUrl();
    if(lTemp != null && lTemp.length() != 0){
      lReport += "<A HREF=\"" + escapeHTML(lTemp) + "\">" + escapeHTML(lTemp) + "</A><BR>\n";
    }

    // The text is escaped before the quote check; single quotes are not escaped, so they survive.
    // If the text starts with a quote and has another quote later, the part between them becomes
    // italic, and the last quote also ends the italic part. For example, "'Haster' ring" becomes
    // "<I>Haster</I> ring".
    lTemp = escapeHTML(aMessage.getText());

    int lFirstIndex = lTemp.indexOf("\'");
    int lLastIndex = lTemp.lastIndexOf("\'");
    if(lFirstIndex == 0 && lLastIndex != -1 && lFirstIndex != lLastIndex){
      String lItalicText = lTemp.substring(1, lLastIndex);
      lTemp = "<I>" + lItalicText + "</I>" + lTemp.substring(lLastIndex + 1);
    }

    // Line breaks in the message text become HTML breaks so multi-line messages keep their layout.
    lTemp = lTemp.replaceAll("\n", "<br>\n");

    lReport += lTemp + "</TD>\n";

    return lReport;
  }

  /**
   * Each action is escaped and written in its own cell. Between actions the current row is closed
   * and a new one opened, which matches the ROWSPAN set in createHTMLmessage. A message with no
   * actions gets one blank cell. When skipActions is set, only a newline is returned and no cell
   * is written.
   */
  private String createHTMLmessageAction(Message aMessage, boolean aIsDetailed){
    String lReport;
    if (!skipActions){
      lReport = "<TD VALIGN=TOP >\n";
      List<String> lActionList = aMessage.getActionList();
      if(lActionList != null && lActionList.size() != 0){
        Iterator<String> lIt=lActionList.iterator();
        while(lIt.hasNext()){
        	String text = escapeHTML(lIt.next());
        	text = text.replaceAll("\n", "<br>\n");
          lReport += text + "\n";
          if(lIt.hasNext()){
            lReport += "</TD></TR><TR><TD VALIGN=TOP >\n";
          }
        }
      }
      else{
        lReport += "&nbsp;";
      }
      lReport += "</TD>\n";
    }
    else{
      lReport = "\n";
    }
    return lReport;
  }

  /**
   * In detailed reports, an internal message uses the full main cell. Otherwise only its escaped
   * text is shown, with any link appended in parentheses.
   */
  private String createHTMLmessageInternal(Message aMessage, boolean aIsDetailed){
    if(aIsDetailed){
      return createHTMLmessageMain(aMessage,aIsDetailed,1);
    }

    String lLink = "";

    String lTemp = aMessage.getExpandedMultUrl();
    if(lTemp != null && lTemp.length() != 0){
      lLink = " (<A HREF=\"" + escapeHTML(lTemp) + "\">" + escapeHTML(lTemp) + "</A>)";
    }
    return "<TD>" + escapeHTML(aMessage.getText()) + lLink + "</TD>\n";    
  }

  /**
   * Only the day-of-month field is compared with the tracked date. A message on the tracked day
   * shows its time only. A message on any other day shows date and time and moves the tracker to
   * that day; for example, with the tracker on the 5th, a message on the 6th prints the full date
   * and moves the tracker to the 6th. The tracker Calendar is created the first time it is needed
   * and then changed in place.
   */
  private String getMessageReportDate(Message aMessage, Operation aOp){
    Date lMessageDate = aMessage.getGivenAsDate();

    Calendar lMessageCal = Calendar.getInstance();
    lMessageCal.setTime(lMessageDate);
      
    DateFormat lFormatter;
    if(aOp.getLastFullReportDate() != null && 
       aOp.getLastFullReportDate().get(Calendar.DAY_OF_MONTH) == lMessageCal.get(Calendar.DAY_OF_MONTH)){
      lFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
    }
    else{
      if(aOp.getLastFullReportDate() == null){
        aOp.setLastFullReportDate(Calendar.getInstance());
      }
      aOp.getLastFullReportDate().setTime(lMessageCal.getTime());
      lFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }
    return lFormatter.format(lMessageDate);
  }

  /**
   * Each resource row shows its name, call sign, alarm time and first activation, and each later
   * activation starts a new row with blank name and alarm cells. An activation that has not ended
   * is measured up to the current time and leaves its end cell empty. Durations are cut to whole
   * minutes and split into hours and minutes; for example, 5,400,000 ms gives 90 min, shown as "1
   * t 30 min".
   */
  @SuppressWarnings("unchecked")
private String createResourceInfo(boolean aIsDetailed, Operation aOperation){
    String lReport = "";

    List<Resource> lResourceList = (List<Resource>) aOperation.getResources().getValueAsObject();
    if(lResourceList.size() > 0){
      lReport += createHTMLheader("Ressurs");

      Iterator<Resource> lIt = lResourceList.iterator();
      lReport += "\n<TABLE width=100% BORDER=1 >\n";
      lReport += "<TR><TH>Navn</TH><TH>Alarm</TH><TH>Aktivert</TH><TH>Deaktivert</TH><TH>Varighet</TH><TH>Totalt</TH></TR>\n";

      while(lIt.hasNext()){
        Resource lResource = (Resource) lIt.next();
        if(lResource == null){
          continue;
        }

        String lCallSign = lResource.getCallSign();
        Calendar lAlarmTime = lResource.getAlarmTime();

        lReport += "<tr><td>" + escapeHTML(lResource.getName());
        if(lCallSign != null){
          lReport += " (" + escapeHTML(lCallSign) + ")";
        }
        lReport += "</td><td>";
 
        if(lAlarmTime != null){
          lReport += lDTFormatter.format(lAlarmTime.getTime());
        }
        lReport += "</td>";
   
        List<Pair<Long,Long> > actList = lResource.getActivationLog();

        String lDuration;

        if(actList.size() > 0){
          long lTotalDuration = 0;

          Date lDate = new Date();

          for(int actNum = 0 ; actNum < actList.size() ; ++actNum){
            long lDateLongFrom = 0;
            long lDateLongTo = 0;
            String lFrom = "";
            String lTo = "";

            Pair<Long,Long> lPair = (Pair<Long,Long>)actList.get(actNum);
            Object lFirstValue = lPair.getFirst();
            if(lFirstValue != null){
              lDateLongFrom = ((Long)lFirstValue).longValue();
              lDate.setTime(lDateLongFrom);
              lFrom = lDTFormatter.format(lDate);
            }

            Object lSecondValue = lPair.getSecond();
            if(lSecondValue != null){
              lDateLongTo = ((Long)lSecondValue).longValue();
              lDate.setTime(lDateLongTo);
              lTo = lDTFormatter.format(lDate);
            }else{
              Date lDateNow = new Date();
              lDateLongTo = lDateNow.getTime();
            }

            long lDur = lDateLongTo - lDateLongFrom;
            // The total adds raw milliseconds before any rounding down. For example, two periods
            // of 90,000 ms each show "0 t 1 min", while the total shows "0 t 3 min".
            lTotalDuration += lDur;
            lDur = lDur/60000;
            long lHours = lDur/60;
            long lMinutes = lDur%60;
            lDuration = lHours + " t " + lMinutes + " min";

            if(actNum  == 0){
              lReport += "<TD>" + lFrom + "</TD><TD>" + lTo + "</TD><TD>" + lDuration + "</TD>";
            }
            else{
              // Before a later activation starts its own row, the previous row is closed with a
              // blank Totalt cell.
              lReport += "<td>&nbsp;</td></tr>\n";
              lReport += "<TR><td>&nbsp;</td><td>&nbsp;</td><TD>" + lFrom + "</TD><TD>" + lTo + "</TD><TD>" + lDuration + "</TD>";
            }
          }

          // The Totalt cell, which also closes the row, is written only when the summed duration
          // is positive.
          if(lTotalDuration > 0){
            lTotalDuration = lTotalDuration/60000;
            long lHours = lTotalDuration/60;
            long lMinutes = lTotalDuration%60;
            lDuration = lHours + " t " + lMinutes + " min";
            lReport += "<td>" + lDuration + "</td></TR>\n";
          }
        }
      }
      lReport += "</TABLE>\n";

      // Detailed reports add a fact table for each resource. Labels and the HTML from toHTML are
      // inserted without escaping.
      if(aIsDetailed){
        lIt = lResourceList.iterator();
        while(lIt.hasNext()){
          Resource lResource = (Resource)lIt.next();
          if(lResource == null){
            continue;
          }

          String lTemp;

          lReport += "<BLOCKQUOTE>\n";
          lReport += "<p><H4>Data om ressurs " + escapeHTML(lResource.getName()) + " </H4>\n<TABLE width=100% BORDER=1>\n";
          lReport += "<TR><TH>Faktapunkt</TH><TH>Verdi</TH></TR>\n";

          Iterator<Fact> lResIt = lResource.getFactsAboutResource().iterator();
          while(lResIt.hasNext()){
            Fact lFact = (Fact)lResIt.next();
            lTemp = lFact.toHTML();

            if(lTemp.length() == 0 && !aIsDetailed){
              continue;
            }

            lReport += "<tr><td>" + lFact.getLabel() + "</td><td>" + lTemp + "</td></tr>\n";
          }
          lReport += "</TABLE></p>\n";
          lReport += "</BLOCKQUOTE>\n";
        }
      }
    }
    return lReport;
  }

  @SuppressWarnings("unchecked")
  private String createChecklistInfo(Operation aOperation){
    String lChecklistPart = "";
    boolean lAddChecklistPart = false;

    Checklist myChecklist = aOperation.getChecklist();
    
    Iterator<ChecklistNode> lIt = ((List<ChecklistNode>)myChecklist.getValueAsObject()).iterator();

    if(lIt.hasNext()){
      lChecklistPart += createHTMLheader("Sjekkliste");
  
      String lInfoURL = myChecklist.getFrontPageURL();

      // Include the body of the checklist front page, if it can be read
      try{
        URL lURL = new URL(lInfoURL);
        URLConnection lURLConnection = lURL.openConnection();
        BufferedReader lReader = new BufferedReader(new InputStreamReader(lURLConnection.getInputStream()));
        String lLine;
        for(lLine = lReader.readLine(); lLine != null && lLine.toLowerCase().indexOf("<body") == -1; lLine = lReader.readLine()){
        }
        for(lLine = lReader.readLine(); lLine != null && lLine.toLowerCase().indexOf("</body>") == -1; lLine = lReader.readLine()){
          lChecklistPart += lLine;
        }
      }
      catch(Exception e){
        lChecklistPart += "Mer informasjon: " + lInfoURL + " (ikke tilgjengelig da rapporten ble laget)";
      }
    }


    lChecklistPart += "<TABLE width=100% BORDER>\n";
    lChecklistPart += "<COLGROUP>\n";
    lChecklistPart += "<COL width=\"50%\">\n";
    lChecklistPart += "<COL width=\"5%\">\n";
    lChecklistPart += "<COL width=\"5%\">\n";
    lChecklistPart += "<COL width=\"5%\">\n";
    lChecklistPart += "<COL width=\"35%\">\n";
    lChecklistPart += "</COLGROUP>\n";
    lChecklistPart += "<TR><TH>&nbsp;</TH><TH>" + "N&oslash;d" + "</TH><TH>Beredskap</TH><TH>Usikkerhet</TH><TH>Alarm</TH><TR>";


    while(lIt.hasNext()){
      ChecklistNode lChecklistNode = (ChecklistNode)lIt.next();

      // A node is listed only if its emergency, standby or uncertainty state equals 1, or if it
      // has an alarm time.
      if(lChecklistNode.getEmergencyState()      != 1 &&
         lChecklistNode.getStandbyState()        != 1 &&
         lChecklistNode.getUncertainState()      != 1 &&
         lChecklistNode.getAlarmTime() == null){
        continue;
      }   

      lAddChecklistPart = true;

      lChecklistPart += lChecklistNode.toHTML();
    }

    lChecklistPart += "</TABLE>\n";

    // If no node qualifies, the whole section is dropped, including any front-page text already
    // read.
    return (lAddChecklistPart ? lChecklistPart : "");
  }

  @SuppressWarnings("unchecked")
private String createFactInfo(boolean aIsDetailed, Operation aOperation){
    StringBuffer lRep = new StringBuffer();

    List<Fact> lFactList = (List<Fact>)aOperation.getFacts().getValueAsObject();
    if(lFactList.size() > 0 || aIsDetailed){
      lRep.append(createHTMLheader("Faktapunkt"));

      lRep.append("<TABLE BORDER width=100%>\n");
      lRep.append("<COLGROUP>\n");
      lRep.append("<COL width=\"20%\">\n");
      lRep.append("<COL width=\"20%\">\n");
      lRep.append("<COL width=\"60%\">\n");
      lRep.append("</COLGROUP>\n");
      lRep.append("<TR><TH>Hoved</TH><TH>Detalj</TH><TH>Verdi</TH></TR>\n");

      List<Fact> lSortedFactList = new ArrayList<Fact>();
      lSortedFactList.addAll(lFactList);
      Collections.sort(lSortedFactList,factComparator);

      Iterator<Fact> lIt = lSortedFactList.iterator();
      String lTemp;

      String lTempReport = "";
      boolean lAddCurrent = false;

      while(lIt.hasNext()){
        Object lObj = lIt.next();
        if(lObj instanceof FactDistBearing || lObj instanceof FactDistMultiRing || lObj instanceof FactDistRing){
          continue;
        }

        Fact lFact = (Fact) lObj;

        lTemp = lFact.toHTML();

        // A main fact (pos2 of 0) starts a new pending row, replacing any pending row that was
        // never written. A filled detail fact is appended to the pending text, and an empty one is
        // skipped. For example: main A is empty and pending; detail B is filled, so rows A and B
        // are written together. Main D empty then replaces the pending text, so a main fact with
        // no filled details is dropped unless the report is detailed.
        if(lFact.getPos2() == 0){

          lTempReport = "<tr><td>" + lFact.getLabel() + "</td><td>&nbsp;</td><td>" + lTemp + "</td></tr>\n";

          if((lTemp != null && lTemp.trim().length() != 0 && !lTemp.equals(HRS_ONLY)) || aIsDetailed){
            lAddCurrent = true;
          }
          else{
            lAddCurrent = false;
          }
 	}
        else if((lTemp != null && lTemp.trim().length() != 0 && !lTemp.equals(HRS_ONLY)) || aIsDetailed){
          lTempReport += "<tr><td>&nbsp;</td><td>" + lFact.getLabel() + "</td><td>" + lTemp + "</td></tr>\n";
          lAddCurrent = true;
        }

        // The pending text is written as soon as the main fact or a detail has a value. It is then
        // cleared, so later details of a main fact that was already written appear as single
        // detail rows.
        if(lAddCurrent){
          lRep.append(lTempReport);
          lTempReport = "";
          lAddCurrent = false;
        }
      }

      lRep.append("</TABLE>\n");
    }

    return lRep.toString();
  }
}
