/*
 * Supplies object IDs in two ways. getObjectId builds a 12-digit ID locally from a random number
 * and the time of day. getReservedObjectId posts a get_id request through the message exchange,
 * then polls until handleIncommingRequest, running on another thread, stores the reply. The
 * volatile reservedObjectId field is the hand-off between the waiting thread and the thread
 * delivering the reply.
 */
package no.welraria.hrs.sar.tools;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import no.welraria.hrs.sar.comm.SaraMessageExchange;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class IDRequester {
    /**
     * Both formatters pad with leading zeros, to 4 and 8 digits.
     */
    static final NumberFormat randformatter = new DecimalFormat( "0000" ); 
    static final NumberFormat millisforma = new DecimalFormat( "00000000" ); 

    // Millis of one day
    static final int millisaday = 24*60*60*1000;
    /**
     * With the 100 ms sleep per check, a reserved ID is awaited for at most about 60 seconds.
     */
    private static final int NUM_ATTEMPTS = 600;

    private SaraMessageExchange msgExchange;

    /* OBJECTID */
    private String objectId;
    /* Reserved OBJECTID */
    private volatile String reservedObjectId;
    /* Lock serializing reserved ID requests on this instance */
    private final Object reservedLock = new Object();

    /* ---- Constructor -----------------------------------------------------
     * ---------------------------------------------------------------------- */
    public IDRequester( SaraMessageExchange aMsgExchange ) {
        msgExchange = aMsgExchange;
    }


    /* ---- postRequest -------------------------------------------------------------
     * ---------------------------------------------------------------------- */
    private final synchronized void postRequest( boolean aIsReserved ){
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try{
            DocumentBuilder parser = factory.newDocumentBuilder();
            Document lDoc = parser.newDocument();
            Element lRt = lDoc.createElement( "get_id" );
            // The request carries the current epoch milliseconds as a decimal string.
            lRt.setAttribute("datetime_data", Long.toString(Calendar.getInstance().getTime().getTime()));
            lRt.setAttribute( "id_type", aIsReserved ? "id_type_reserved" : "id_type_object" );
            lRt.setAttribute( "id_of_owner", "" );
            lRt.setAttribute("location", Props.getProperty("sara.local.location"));
            lDoc.appendChild( lRt );

            // A non-numeric sara.local.location makes parseInt throw here, so no message is sent.
            msgExchange.sendMessage( 
                65558,
                Props.getProperty("sara.jms.name.reply.queue"),
                "FACTORY", lDoc, 
                Integer.parseInt(Props.getProperty("sara.local.location")));
        }
        catch( Exception e ) {
            // Failures are only logged, so a caller of getReservedObjectId waits out its timeout
            // and gets null.
            Log.warning( "Greide ikke generere dokument i IDRequester posstrequest" );
        }
    }


    /* ---- handleIncommingRequest ------------------------------------------
     * ---------------------------------------------------------------------- */
    public final boolean handleIncommingRequest( Document aDoc ) {
        // Sökes det om vanligt ID eller reserverat ID?
        Element lRoot = aDoc.getDocumentElement();
        String lNewId = lRoot.getAttribute( "id" );
        String lIdType = lRoot.getAttribute( "id_type" );

        // DOM getAttribute returns an empty string for a missing attribute, so only the literal
        // Err is treated as a failure here.
        if( lNewId == null || lNewId.equals("Err") ) {
            Log.warning( "IDRequester unable to parse new ID: "+lNewId );
            if( "id_type_reserved".equals( lIdType ) )
                reservedObjectId = null;
            else
                objectId = null;
            return false;
        }


        // Any id_type other than id_type_reserved, including a missing one, is stored as a plain
        // object ID.
        if( "id_type_reserved".equals( lIdType ) )
            reservedObjectId = lNewId;
        else
            objectId = lNewId;
        return true;
    }


    /* ---- getObjectId -----------------------------------------------------
     * ---------------------------------------------------------------------- */
    public final synchronized String getObjectId() {

        int lCheckCount = 0;

        String id;

        // No request is posted; the ID is generated locally.
        id = createInstanceId();

        return id;
    }


    /* ---- createInstanceId -----------------------------------------------------
     * ---------------------------------------------------------------------- */
    public String createInstanceId() {

        StringBuffer id = new StringBuffer();

        int rnd = (int) (Math.random() * 10000); // 0-9999
        long millis = Calendar.getInstance().getTimeInMillis();
        // The remainder is milliseconds since midnight UTC (0 to 86399999), which fits in an int;
        // for example, millis 86400500 gives 500.
        int millisday = (int) (millis % millisaday); // 0-86399999 Integer.MAX_VALUE:      2147483647

        // DecimalFormat instances are not thread-safe, so the shared static formatters are used
        // under the class lock.
        synchronized( IDRequester.class ) {
            id.append( randformatter.format( rnd ) ); // 0-9999
            id.append( millisforma.format( millisday ) ); // 0-86399999
        }

        // For example, rnd 42 and millisday 500 give "0042" + "00000500" = "004200000500".
        return id.toString(); // 4+8 = 12
    }





    /* ---- getReservedObjectId ---------------------------------------------
     * ---------------------------------------------------------------------- */
    public final String getReservedObjectId() {
        synchronized( reservedLock ) {
            int lCheckCount = 0;

            // The field is cleared before posting so that an earlier reply is not returned; the
            // result is null on timeout or interrupt.
            reservedObjectId = null;
            postRequest( true );
            while( reservedObjectId == null &&  lCheckCount++ < NUM_ATTEMPTS ) {
                try{
                    Thread.currentThread().sleep( 100 );
                } catch( InterruptedException ex ){ 
                    return null; 
                }
            }
            return reservedObjectId;
        }
    }
}
