/*
 * Routes messages from other servers to a handler chosen by receiver name. Keep-alive messages are
 * answered directly. "DB", "FACTORY" and "RESOURCE" are forwarded to the logger, factory and
 * resource server, and their reply is returned. Any other receiver also goes to the logger, but a
 * generic reply is returned instead. setMsgRelay hands one relay to all three handlers. Both
 * message methods are synchronized, so each instance handles one message at a time.
 */
package no.welraria.hrs.sar.server;

import no.welraria.hrs.sar.comm.HRSReplyMsg;
import no.welraria.hrs.sar.database.Logger;
import no.welraria.hrs.sar.factory.Factory;
import no.welraria.tools.Log;

/**
 * Mottar meldinger fra andre servere og starter videre håndtering av meldingene.
 */
class ServRecvMsg implements HRSServerInterface {
  int i;
  Factory m_Factory;
  Logger m_Logger;
  ResourceServer m_ResourceServer;

  public ServRecvMsg(final Factory fac, final Logger db_con, final ResourceServer res_serv) {
    this.m_Factory = fac;
    this.m_Logger = db_con;
    this.m_ResourceServer = res_serv;
  }

  /**
   * @see HRSServerInterface#setMsgRelay(HRSMsgRelay)
   */
  public void setMsgRelay(final HRSMsgRelay aRelay) {
    m_Factory.setRelay(aRelay);
    // Only the logger is shut down here.
    m_Logger.setRelay(aRelay);
    m_ResourceServer.setRelay(aRelay);
  }
  
  public void shutDown() {
  	m_Logger.shutDown();
  }

  /**
   * @see HRSServerInterface#incommingMessage(int,String,String,Object)
   */
  public synchronized Object incommingMessage(final int msgType, final String sender, final String receiver, final Object msg) {
    // Plain messages are ignored and get a null reply.
    return null;
  }

  /**
   * @see HRSServerInterface#incommingServerMsg(int,String,String,Object,boolean,int,boolean)
   */
  public synchronized HRSReplyMsg incommingServerMsg(final int aMsgType, final String aSender, final String aReceiver, final Object aMsg,
      final boolean isReplicated, final int aLocation, final boolean toLog) {
    try {
      // 65576: HRS_ALIVE
      if (aMsgType == 65576) {        
        Log.info("Svarer p\u00e5 HRS_ALIVE");
        return new HRSReplyMsg(false, "OK");
      } else if (aReceiver.equals("DB")) {
      	
        return m_Logger.incommingServerMsg(aMsgType, aSender, aReceiver, aMsg, isReplicated, aLocation, toLog);
      } else if (aReceiver.equals("FACTORY")) {
        return m_Factory.incommingServerMsg(aMsgType, aSender, aReceiver, aMsg, isReplicated, aLocation, toLog);
      } else if (aReceiver.equals("RESOURCE")) {
        return m_ResourceServer.incommingServerMsg(aMsgType, aSender, aReceiver, aMsg, isReplicated, aLocation, toLog);
      } else {
        // The logger's reply is discarded; the code falls through to the generic reply below.
        m_Logger.incommingServerMsg(aMsgType, aSender, aReceiver, aMsg, isReplicated, aLocation, toLog);        
      }
      
      return new HRSReplyMsg(true, null);
    } catch (final Exception ex) {
      if (aMsg != null) {
        Log.printStackTrace("Feil ved melding " + aMsg.toString(),ex);
      }else {
        Log.printStackTrace(ex.getMessage(),ex);
      }
      // Any exception from a handler becomes a no-argument reply instead of reaching the caller.
      return new HRSReplyMsg();
    }
  }

}
