/*
 * Starts the whole messaging system once for the class and drives it through client sessions. It
 * brings up a directory on a free port, in-memory H2 status and report databases, the embedded
 * broker and an HRSserver. It then opens session a, whose listener records every change event.
 * Each test makes its own operations through newOp on that shared session and often opens more
 * sessions with client to see changes cross between them. Changes travel through the broker and
 * the server, so every check polls with waitFor rather than asserting at once. stop ends the
 * sessions before the server, then the broker and directory, clears the properties and deletes the
 * logs of the operations listed in made.
 */
package org.tordetor.saraccess.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import no.welraria.geo.PositionOccurrence;
import no.welraria.hrs.sar.comm.HRSMsgExchange;
import no.welraria.hrs.sar.dsc.DSCCall;
import no.welraria.hrs.sar.model.AlarmTimer;
import no.welraria.hrs.sar.model.ChecklistNode;
import no.welraria.hrs.sar.model.Fact;
import no.welraria.hrs.sar.model.FactArea;
import no.welraria.hrs.sar.model.FactCombo;
import no.welraria.hrs.sar.model.FactList;
import no.welraria.hrs.sar.model.FactMarineCall;
import no.welraria.hrs.sar.model.FactTrack;
import no.welraria.hrs.sar.model.FactText;
import no.welraria.hrs.sar.model.Message;
import no.welraria.hrs.sar.model.Operation;
import no.welraria.hrs.sar.model.Resource;
import no.welraria.hrs.sar.server.HRSserver;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.OperatorLogItem;
import no.welraria.hrs.sar.tools.SpecialFacts;
import no.welraria.jms.EmbeddedBroker;
import no.welraria.tools.Props;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tordetor.saraccess.except.SaraException;
import org.tordetor.saraccess.model.SarFact;
import org.tordetor.saraccess.model.SarFactLocation;
import org.tordetor.saraccess.model.SarFactString;
import org.tordetor.saraccess.model.SarMessage;
import org.tordetor.saraccess.model.SarObject;
import org.tordetor.saraccess.model.SarOperation;
import org.tordetor.saraccess.model.SarResource;
import org.tordetor.saraccess.model.TimePos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import standin.LdapDirectory;

/**
 * Client sessions (SaraApiController over HRSMsgExchange) against HRSserver on an
 * embedded broker, an in-memory status database and the directory stand-in; and the rules they
 * rest on: commit batching, change events for add/change/remove, subscription by location.
 */
public class SaraApiControllerTest {

    /**
     * Name of the location fact; used to fetch each operation's position fact.
     */
    private static final String POSITION = SpecialFacts.LOCATION;
    /**
     * System properties set for the server and sessions; stop clears each of them and reloads
     * Props.
     */
    private static final String[] PROPS = {"sara.database.url", "sara.report.database.url", "sara.create.local.id",
        "sara.resource.port", "sara.featureset"};

    private static InMemoryDirectoryServer dir;
    private static HRSserver server;
    private static SaraApiController a;
    /**
     * Filled by session a's listener while the tests read it, hence the synchronized list. Readers
     * lock on it or copy it first, since a synchronized list is not safe to iterate unlocked.
     */
    private static final List<SaraChangeEvent> events = Collections.synchronizedList(new ArrayList<SaraChangeEvent>());
    /**
     * Ids of the operations made here. stop deletes their log files from the active folder and
     * from the finished folder of their year.
     */
    private static final List<String> made = new ArrayList<String>();
    /**
     * Every session started, so that stop can end each one's threads.
     */
    private static final List<SaraApiController> clients = new ArrayList<SaraApiController>();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the directory pick a free port, which is then handed on through
        // sara.resource.port.
        dir = LdapDirectory.start(0);
        System.setProperty("sara.resource.port", Integer.toString(dir.getListenPort()));
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // and INIT runs the schema script from the classpath on connect. MODE=DB2 with
        // NON_KEYWORDS=VALUE lets VALUE be used as a plain identifier.
        System.setProperty("sara.database.url", "jdbc:h2:mem:sara-api;MODE=DB2;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1;"
            + "INIT=RUNSCRIPT FROM 'classpath:sara-schema.sql'");
        System.setProperty("sara.report.database.url", "jdbc:h2:mem:sara-api-rapport;MODE=DB2;DB_CLOSE_DELAY=-1");
        System.setProperty("sara.create.local.id", "true");
        EmbeddedBroker.start();
        // The reload follows every setProperty and comes before the server is built, so the server
        // starts with these values.
        Props.reload();
        // The server's no-argument constructor is reached through reflection with setAccessible.
        Constructor<HRSserver> lServer = HRSserver.class.getDeclaredConstructor();
        lServer.setAccessible(true);
        server = lServer.newInstance();
        a = client();
        // The listener only records events; exceptions reported to it are ignored.
        a.AddChangeListener(new SaraChangeListener() {
            public void saraChanged(SaraChangeEvent anEvent) { events.add(anEvent); }
            public void saraException(SaraException anException) { }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        for (SaraApiController lClient : clients) {
            lClient.stopThreads();                         // deaf to "server stopped", which ends the program
        }
        // The server stops only after every session, and then the broker and the directory stop.
        server.stop();
        EmbeddedBroker.stop();
        dir.shutDown(true);
        for (String lKey : PROPS) {
            System.clearProperty(lKey);
        }
        Props.reload();
        new File(Const.LOG_DIR + "DSC.xml").delete();     // the log of the DSC receiver's call
        for (String lId : made) {
            // Each log lies under a folder named after the operation's location. Both the active
            // path and the finished path under its year are tried, and File.delete returns false
            // for the one that does not exist.
            String lDir = Const.LOG_DIR + IDHelper.getLocationOfOperation(lId) + "/";
            new File(lDir + lId + ".xml").delete();
            new File(lDir + "AvsluttedeHendelser/" + IDHelper.getOperationYear(lId) + "/" + lId + ".xml").delete();
        }
    }

    /** A connected session that has loaded the active operations. */
    private static SaraApiController client() throws Exception {
        final SaraApiController lClient = new SaraApiController();
        // Recorded before starting, so stop ends the session even if its loading never finishes.
        clients.add(lClient);
        lClient.startRecvMessages();
        // Fails the calling test if the session has not finished loading within the waitFor limit.
        assertTrue(waitFor(() -> lClient.isFinishedLoading()));
        return lClient;
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 s, and stops early once the condition holds. The
     * final call is made outside holds, so an exception thrown then reaches the test instead of
     * turning into false.
     */
    private static boolean waitFor(Callable<Boolean> aCondition) throws Exception {
        for (int i = 0; i < 300 && !holds(aCondition); i++) {
            Thread.sleep(100);
        }
        return aCondition.call();
    }

    /** The condition, read while the session's message thread may still be changing what it reads. */
    private static boolean holds(Callable<Boolean> aCondition) {
        try {
            return aCondition.call();
        } catch (Exception e) {
            // Any exception, such as a null or a list changing underneath while it is read, counts
            // as not yet.
            return false;
        }
    }

    /** A new operation of the type, as session a gets it back from the server. */
    private static Operation newOp(String aType) throws Exception {
        // Not a practice operation.
        return newOp(aType, false);
    }

    private static Operation newOp(String aType, boolean aPractice) throws Exception {
        // The ids known before the create, so that the new one can be told apart. The one-element
        // array carries the result out of the lambda, which can only capture final variables.
        final List<String> lBefore = a.getOpIdList(false);
        a.createNewOperation(aType, aPractice);
        final Operation[] lNew = new Operation[1];
        // Waits until an id not in the old list appears and its operation counts as started. If
        // several new ids appear, the last one in the list is taken.
        assertTrue(waitFor(() -> {
            for (String lId : a.getOpIdList(false)) {
                if (!lBefore.contains(lId)) lNew[0] = a.getOperation(lId);
            }
            return lNew[0] != null && isStarted(lNew[0]);
        }));
        // Recorded only once found, so stop can delete its log files.
        made.add(lNew[0].getID());
        return lNew[0];
    }

    /** Whether the session has given the operation's facts their owner and loaded its check list. */
    private static boolean isStarted(Operation anOp) {
        // An operation with no facts passes on its check list alone, and any fact without an owner
        // makes the result false at once.
        for (SarFact lFact : anOp.getFactList()) {
            if (!((Fact) lFact).hasOwner()) return false;
        }
        return !anOp.getChecklist().getCheckElements().isEmpty();
    }

    private static Message message(String aText) {
        // Sender, receiver and text are set, with start and date both at the current time.
        Message lMessage = a.createNewMessage();
        lMessage.setFrom("Skøyta");
        lMessage.setTo("HRS");
        lMessage.setMessage(aText);
        lMessage.setStartTime(Calendar.getInstance());
        lMessage.setDateTime(Calendar.getInstance());
        return lMessage;
    }

    /** Asks the resource server (65569) to add RS Skomvær III of the directory to the operation. */
    private static void addSkomvaer(Operation anOp) throws Exception {
        // The request names the operation by id and the resource by its directory DN. The answer
        // shows up as the resource joining the operation's list, which the tests wait for.
        Document lDoc = a.getDocumentBuilder().newDocument();
        Element lGet = lDoc.createElement("get_resource");
        lGet.setAttribute("id", anOp.getID());
        lGet.setAttribute("dn", "ou=RS Skomvær III,ou=Region Sør,o=Redningsselskapet,cn=hrsResources");
        lDoc.appendChild(lGet);
        a.send(65569, a.getClientId(), "RESOURCE", lDoc, 1);
    }

    private static boolean hasMessage(SarOperation anOp, String aText) {
        // Substring match, so any longer note that contains the text counts too.
        for (Object lMessage : anOp.getMessageList()) {
            if (((Message) lMessage).getText().contains(aText)) return true;
        }
        return false;
    }

    /** Whether an event of the type about the object (its source, or for a change its parent) comes. */
    private static boolean heard(final int aType, final Object anObject) throws Exception {
        // Iterates under the events lock because the listener may add events meanwhile. A fact
        // change can be reported with the fact as parent rather than as source, so for TYPE_CHANGE
        // either one counts.
        return waitFor(() -> {
            synchronized (events) {
                for (SaraChangeEvent lEvent : events) {
                    if (lEvent.getChangeType() == aType && (lEvent.getSource() == anObject
                        || aType == SaraChangeEvent.TYPE_CHANGE && lEvent.getParent() == anObject)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /** A new session loads the active operations with their messages; a second client's change reaches the listener. */
    @Test
    public void sessionLoadsAndHearsASecondClient() throws Exception {
        // The second message is added only after the first has arrived, and the first must still
        // be there once the second has.
        final Operation lOp = newOp("Ambulanse");
        lOp.addSarMessage(message("Pasient hentes på Utsira"));
        assertTrue(waitFor(() -> hasMessage(lOp, "Utsira")));
        ((Message) lOp.getMessageList().get(0)).setMessageCollection(lOp.getID());   // filed again where it is: stays
        lOp.addSarMessage(message("Pasient levert"));
        assertTrue(waitFor(() -> hasMessage(lOp, "levert")));
        assertTrue(hasMessage(lOp, "Utsira"));

        // A session opened now must load the existing operation with its messages from the server.
        SaraApiController lB = client();
        SarOperation lLoaded = lB.getOperation(lOp.getID());
        assertNotNull(lLoaded);
        assertTrue(hasMessage(lLoaded, "Utsira"));
        ((SarFactLocation) lLoaded.getFact(POSITION)).updateLocation(Double.valueOf(59.3), Double.valueOf(4.88), true);
        // The position the second session just moved must reach session a as a change of its own
        // fact, with the new latitude within 1e-4.
        final SarFact lPos = lOp.getFact(POSITION);
        assertTrue(heard(SaraChangeEvent.TYPE_CHANGE, lPos));
        assertEquals(59.3, ((SarFactLocation) lPos).getLatValue(), 1e-4);
    }

    /** The events and the commit batching: add, change in one commit, delete, finish. */
    @Test
    public void clientEditsWithEvents() throws Exception {
        final Operation lOp = newOp("Leteaksjon");
        // A fact made from a template id and a Person object, each with a fresh instance id, are
        // added together with a message and the resource. The wait covers all four because they
        // arrive independently.
        final SarFact lNew = (SarFact) a.createInstance("00000000000001026", "", SarBaseObjectFactory.TYPE_FACT, a.createInstanceId());
        lOp.addSarFact(lNew);
        lOp.addSarObject((SarObject) a.createInstance("Person", lOp.getID(), SarBaseObjectFactory.TYPE_OBJECT, a.createInstanceId()));
        lOp.addSarMessage(message("Motorstopp"));
        addSkomvaer(lOp);
        assertTrue(waitFor(() -> lOp.getFact(lNew.getID()) != null && lOp.getObjectList().size() == 1
            && lOp.getResourceList().size() == 1 && hasMessage(lOp, "Motorstopp")));
        assertEquals("RS Skomvær III", lOp.getResourceList().get(0).getName());
        final SarFactString lCall = (SarFactString) lOp.getFact(lNew.getID());
        // Each added fact and object raises an ADD event with itself as source.
        assertTrue(heard(SaraChangeEvent.TYPE_ADD, lCall) && heard(SaraChangeEvent.TYPE_ADD, lOp.getObjectList().get(0)));

        final SarFactLocation lPos = (SarFactLocation) lOp.getFact(POSITION);
        // Between beginCommit and commit the changes are collected. The 700 ms pause gives any
        // change sent too early time to show before the check.
        a.beginCommit(lOp.getID());
        lCall.setStringValue("LK-4711", true);
        lPos.updateLocation(Double.valueOf(58.95), Double.valueOf(5.6), true);
        Thread.sleep(700);
        assertEquals("", lCall.getStringValue());          // held back until commit
        a.commit(lOp.getID());
        assertTrue(waitFor(() -> "LK-4711".equals(lCall.getStringValue()) && Math.abs(lPos.getLatValue() - 58.95) < 1e-4));
        assertTrue(heard(SaraChangeEvent.TYPE_CHANGE, lCall) && heard(SaraChangeEvent.TYPE_CHANGE, lPos));
        // After the commit the session's list of collected changes is empty.
        assertTrue(a.changes.isEmpty());
        // A plain relation keeps a list of objects under its name, while a named relation holds
        // the single object; both must come back through the server.
        lCall.addRelation("ressurser", lOp.getResourceList().get(0));
        lCall.addNamedRelation("hendelse", lOp);
        assertTrue(waitFor(() -> lCall.getNamedRelation("hendelse") == lOp
            && lCall.getRelations().get("ressurser").contains(lOp.getResourceList().get(0))));

        final SarObject lObject = lOp.getObjectList().get(0);
        // Each removal carries a reason. The fact and the object must vanish from the operation
        // and raise a REMOVE event each.
        lOp.removeSarFact(lCall, "feil");
        lOp.removeSarObject(lObject, "funnet");
        assertTrue(waitFor(() -> lOp.getFact(lNew.getID()) == null && lOp.getObjectList().isEmpty()));
        assertTrue(heard(SaraChangeEvent.TYPE_REMOVE, lCall) && heard(SaraChangeEvent.TYPE_REMOVE, lObject));
        final SarResource lRes = lOp.getResourceList().get(0);
        lOp.removeSarResource(lRes, "ikke brukt");
        assertTrue(heard(SaraChangeEvent.TYPE_REMOVE, lRes));
        // Removing the resource writes a note with its reason into the operation, checked in a
        // fresh session's loaded copy.
        assertTrue(hasMessage(client().getOperation(lOp.getID()), "Ressurs RS Skomvær III slettet: ikke brukt"));
        // Loops over a copy because removing a message changes the operation's message list.
        for (final SarMessage lMess : new ArrayList<SarMessage>(lOp.getMessageList())) {
            if (((Message) lMess).getText().contains("Motorstopp")) {
                lOp.removeSarMessage(lMess, "feil");
                // The copy of the events is taken through the list's own toArray, which runs under
                // its lock; the event must also name this operation.
                assertTrue(waitFor(() -> new ArrayList<SaraChangeEvent>(events).stream().anyMatch(e -> e.getSource() == lMess
                    && e.getChangeType() == SaraChangeEvent.TYPE_REMOVE && e.getSarOp() == lOp)));
            }
        }

        // A finished operation leaves the session's active operations and raises a REMOVE event
        // with itself as source.
        a.finishOperation(lOp.getID());
        assertTrue(waitFor(() -> a.getOperation(lOp.getID()) == null));
        assertTrue(heard(SaraChangeEvent.TYPE_REMOVE, lOp));
    }

    /** Closing a practice operation selects the finished phase of its type and finishes it. */
    @Test
    public void closePracticeOperation() throws Exception {
        // Made as a practice operation; closeOperation must return true and the operation must
        // leave session a.
        final Operation lOp = newOp("Ambulanse", true);
        assertTrue(lOp.closeOperation());
        assertTrue(waitFor(() -> a.getOperation(lOp.getID()) == null));
    }

    /** An area's corners, name and state set with setArea reach the other session. */
    @Test
    public void areaReachesTheOtherSession() throws Exception {
        final Operation lOp = newOp("Leteaksjon");
        final String lId = a.createInstanceId();
        final List<TimePos> lThree = Arrays.<TimePos>asList(new PositionOccurrence(59.0, 5.0, null, ""),
            new PositionOccurrence(59.1, 5.1, null, ""), new PositionOccurrence(59.0, 5.2, null, ""));
        final String lItem = lOp.getID() + "." + lId;       // the fact's name in the sessions
        lOp.addSarFact(new FactArea(Const.busName, lId, 999, 999, "Område", false, "", true, lId, 0, lThree, "Sone A", 0, "blå"));
        assertTrue(waitFor(() -> a.getObject(lItem) != null));
        // Session a's copy is the one edited and lB's copy is only read, so every check shows the
        // change crossing sessions.
        final FactArea lMine = (FactArea) a.getObject(lItem);
        final SaraApiController lB = client();
        assertTrue(waitFor(() -> lB.getObject(lItem) != null));
        final FactArea lArea = (FactArea) lB.getObject(lItem);
        // Two corners, a new name and state 2 are sent in one call. The wait checks both copies,
        // and the local copy is awaited too rather than read at once.
        lMine.setArea(lThree.subList(0, 2), "Sone B", 2, true);
        assertTrue(waitFor(() -> lMine.getState() == 2 && lArea.getArea().size() == 2));
        assertEquals("Sone B", lArea.getName());
        assertEquals(2, lArea.getState());
        // The overload without a name keeps Sone B and restores three corners.
        lMine.setArea(lThree, 1, true);
        assertTrue(waitFor(() -> lArea.getState() == 1));
        assertEquals("Sone B", lArea.getName());
        assertEquals(3, lArea.getArea().size());
        assertTrue(waitFor(() -> lMine.getArea().size() == 3));
        lMine.createRandomChange();                           // adds a point
        assertTrue(waitFor(() -> lArea.getArea().size() == 4));
    }

    /** A track's name, style and attachment reach the other session and stay through later changes. */
    @Test
    public void trackReachesTheOtherSession() throws Exception {
        final Operation lOp = newOp("Leteaksjon");
        final String lId = a.createInstanceId();
        final List<TimePos> lTwo = Arrays.<TimePos>asList(new PositionOccurrence(59.0, 5.0, null, ""),
            new PositionOccurrence(59.1, 5.1, null, ""));
        final String lItem = lOp.getID() + "." + lId;       // the fact's name in the sessions
        lOp.addSarFact(new FactTrack(Const.busName, lId, 999, 999, "Spor", false, "", true, lId, 0, lTwo, 0, "blå", null, null, "Spor A"));
        assertTrue(waitFor(() -> a.getObject(lItem) != null));
        final FactTrack lMine = (FactTrack) a.getObject(lItem);
        final SaraApiController lB = client();
        assertTrue(waitFor(() -> lB.getObject(lItem) != null));
        final FactTrack lTrack = (FactTrack) lB.getObject(lItem);
        // One point, a new name and style, a time and an empty text are sent in one call.
        lMine.setTrack(lTwo.subList(0, 1), "Spor B", "rød", Calendar.getInstance(), "", true);
        assertTrue(waitFor(() -> "Spor B".equals(lMine.getName()) && "rød".equals(lTrack.getStyle()) && lTrack.getTrack().size() == 1));
        // Attaching to a resource id must show on both copies.
        lMine.attachToResource("res1", System.currentTimeMillis(), "");
        assertTrue(waitFor(() -> lMine.isAttached() && lTrack.isAttached()));
        // A change with two points and a speed must keep the name, style and attachment. The
        // arriving speed marks that the change has got through.
        lMine.changeTrack(lTwo, Integer.valueOf(12), System.currentTimeMillis(), "");
        assertTrue(waitFor(() -> lTrack.getSpeed() != null));
        assertEquals("Spor B|rød|true|2", lTrack.getName() + "|" + lTrack.getStyle() + "|" + lTrack.isAttached() + "|" + lTrack.getTrack().size());
        assertTrue(waitFor(() -> lMine.getTrack().size() == 2));
        lMine.createRandomChange();                           // adds a point
        assertTrue(waitFor(() -> lTrack.getTrack().size() == 3));
    }

    /** A resource's fact changes are noted in its operation's log, the activation time as activated. */
    @Test
    public void resourceChangesReachTheOperationsLog() throws Exception {
        final Operation lOp = newOp("Leteaksjon");
        addSkomvaer(lOp);
        assertTrue(waitFor(() -> lOp.getResourceList().size() == 1));
        // Setting the status and activating the resource must each write a note, prefixed with the
        // resource's name, into the operation's messages.
        Resource lRes = (Resource) lOp.getResourceList().get(0);
        ((SarFactString) lRes.getFact(SpecialFacts.RESSTATUS)).setStringValue("Underveis", true);
        lRes.activate();
        assertTrue(waitFor(() -> hasMessage(lOp, "RS Skomvær III: Status:Underveis") && hasMessage(lOp, "RS Skomvær III aktivert")));
    }

    /** Users of logon.properties; an operator logged on and off by another is seen so. */
    @Test
    public void operatorLog() throws Exception {
        assertEquals("[operator, vaktleder]", Arrays.toString(a.getUserNames()));
        // A wrong password is refused and the right one accepted.
        assertFalse(a.logOn("operator", "feil"));
        assertTrue(a.logOn("operator", "operator"));
        long lOn = System.currentTimeMillis();
        // Another operator is logged on, then logged off 5000 ms later by a second user; the off
        // entry must keep both the off time and that user.
        a.logOn("testoperatør", lOn, "operatør", 1);
        a.logOff("testoperatør", lOn + 5000, "vaktleder", 1);
        Thread.sleep(500);
        // Asks for the log from 1 ms before the log-on, so the entry falls inside it. The answer
        // arrives later as the current operator log.
        a.getLoggedOn(1, Arrays.asList(Long.valueOf(lOn - 1)));
        assertTrue(waitFor(() -> a.getCurrentOperatorLog() != null));
        OperatorLogItem lFound = null;
        // Keeps the last entry for that operator, whose off time and off user must match what was
        // sent.
        for (Object lItem : a.getCurrentOperatorLog()) {
            if (((OperatorLogItem) lItem).getOperator().equals("testoperatør")) lFound = (OperatorLogItem) lItem;
        }
        assertNotNull(lFound);
        assertEquals(lOn + 5000, lFound.getOffDate());
        assertEquals("vaktleder", lFound.getLoggedOffBy());
    }

    /** A postponed alarm, a repeating one from its delay, execution and removal of an alarm. */
    @Test
    public void checklistAlarms() throws Exception {
        final Operation lOp = newOp("Leteaksjon");
        // The first two check elements of a new operation of this type.
        final ChecklistNode lPolice = lOp.getChecklist().getCheckElements().get(0);
        final ChecklistNode lHeli = lOp.getChecklist().getCheckElements().get(1);
        final Calendar lSoon = Calendar.getInstance();
        lSoon.add(Calendar.MINUTE, 5);
        lPolice.postpone(lSoon);
        // Given a count of 30 and no time, the alarm repeats and falls 30 × 60000 = 1800000 ms
        // from now, checked within 10 s.
        lHeli.postpone(null, Integer.valueOf(30));
        assertTrue(waitFor(() -> lPolice.getAlarmTime() != null && lHeli.getAlarmTime() != null));
        assertEquals(lSoon.getTimeInMillis(), lPolice.getAlarmTime().getTimeInMillis());
        assertTrue(lHeli.isAlarmRepeats());
        assertEquals(System.currentTimeMillis() + 30 * 60000, lHeli.getAlarmTime().getTimeInMillis(), 10000);

        // Executing the node writes its text as a note in the operation.
        lPolice.execute("politiet varslet", System.currentTimeMillis());
        assertTrue(waitFor(() -> hasMessage(lOp, "politiet varslet")));
        // An empty reason is refused, and a given one removes the alarm.
        assertFalse(lPolice.deleteAlarm(""));
        assertTrue(lPolice.deleteAlarm("ikke aktuelt"));
        // postponed, executed and alarm removed, each told as a change of the operation's node
        assertTrue(waitFor(() -> {
            int lHeard = 0;
            synchronized (events) {
                for (SaraChangeEvent lEvent : events) {
                    if (lEvent.getParent() == lPolice && lEvent.getSarOp() == lOp) lHeard++;
                }
            }
            return lHeard == 3;
        }));
        // After removal the node has no alarm time.
        assertNull(lPolice.getAlarmTime());

        lHeli.deleteAlarm("senere");                       // a repeating alarm goes on and stays with the timer
        assertTrue(waitFor(() -> hasMessage(lOp, "senere")));
        // The session's alarm timer and its node list are read through reflection with
        // setAccessible. The list is then checked live while waiting.
        Field lTimer = SaraApiController.class.getDeclaredField("alarmTimer");
        Field lNodes = AlarmTimer.class.getDeclaredField("alarmNodeList");
        lTimer.setAccessible(true);
        lNodes.setAccessible(true);
        final List<?> lAlarms = (List<?>) lNodes.get(lTimer.get(a));
        assertTrue(waitFor(() -> lAlarms.contains(lHeli)));
    }

    /** The report template and the operation report filled from a live operation. */
    @Test
    public void reportsFromALiveOperation() throws Exception {
        final Operation lOp = newOp("Leteaksjon");
        ((SarFactLocation) lOp.getFact(POSITION)).updateLocation(Double.valueOf(58.95), Double.valueOf(5.6), true);
        a.logOn("rapportør", System.currentTimeMillis(), "operatør", 1);
        // 58.95 degrees is 58 degrees plus 0.95 × 60 = 57.000 minutes, so the value starts with
        // 58°57 once the position has come back.
        assertTrue(waitFor(() -> lOp.getFact(POSITION).getValueAsString().startsWith("58°57")));
        // Loads the operator log for the operation's active periods, so the reports can list the
        // operator logged on above.
        a.getLoggedOn(1, lOp.getActivePeriods());
        assertTrue(waitFor(() -> a.getCurrentOperatorLog() != null));

        String lName = IDHelper.formatOperationID(lOp.getID());
        // The template is filled from the live operation and must name it by its formatted id and
        // show the position as 58°57.000'N.
        String lReport = a.getReportMaker().createReport("Hendelsesrapport.htm", lOp, true);
        assertTrue(lReport, lReport.contains("hendelse " + lName) && lReport.contains("58°57.000'N"));
        // The HTML report must hold the id, a Vaktlogg section and the operator's name.
        String lHtml = lOp.createHTMLreport(true, false);
        assertTrue(lHtml.contains(lName) && lHtml.contains("Vaktlogg") && lHtml.contains("rapportør"));
    }

    /** In feature set KR a marine call published by the DSC receiver reaches the session and is loaded by the next. */
    @Test
    public void marineCallReachesTheClient() throws Exception {
        // The receiver's XML is turned into a marine call whose text begins with name, call sign
        // and MMSI joined by slashes.
        assertTrue(FactMarineCall.newFromDSC(DSCCall.unmarshal(new StringReader("<DSCCall mmsi=\"257123450\" callTime=\"10.05.2007 14:22:10\">"
            + "<Ship name=\"Skøyta\" callSign=\"LK4711\"/></DSCCall>"))).toString().startsWith("Skøyta/LK4711/257123450"));
        // Feature set and default type hold only for this test; finally clears them, and Props is
        // reloaded after both the set and the clear.
        System.setProperty("sara.featureset", "KR");
        System.setProperty("default.operation.type", "Ambulanse");    // the calls' notes go to the newest Ambulanse
        Props.reload();
        try {
            // A separate exchange with its own inbox publishes an add document carrying the call,
            // then closes.
            HRSMsgExchange lDsc = new HRSMsgExchange(true, new EmbeddedBroker.Inbox());
            // ms % 1000 + 100 lies between 100 and 1099, so repeated runs mostly get different
            // ids.
            final String lId = "00100000000077" + (System.currentTimeMillis() % 1000 + 100);
            FactMarineCall lCall = new FactMarineCall("dsc", lId, 0, 0, "Nødanrop", false, "", true, lId, 0,
                Double.valueOf(58.91), Double.valueOf(5.55), "257123450", "LK4711", "Skøyta", new HashMap(), "n",
                Long.valueOf(System.currentTimeMillis()), "Nød", Integer.valueOf(1), null);
            Document lDoc = a.getDocumentBuilder().newDocument();
            Element lAdd = lDoc.createElement("add");
            lAdd.setAttribute("datetime_data", "" + System.currentTimeMillis());
            lAdd.appendChild(lCall.getFactAsXmlElement(lDoc));
            lDoc.appendChild(lAdd);
            lDsc.sendMessage(65546, "DSC", "ALL", lDoc, 1);
            lDsc.shutDownJMSConnection();
            // Session a must build a FactMarineCall from the message, raise an ADD event for it
            // and list it among its marine calls.
            assertTrue(waitFor(() -> a.getObject(lId) instanceof FactMarineCall));
            assertTrue(heard(SaraChangeEvent.TYPE_ADD, a.getObject(lId)));
            assertTrue(a.getMarineCalls().contains(a.getObject(lId)));

            // A session opened afterwards must load the call with its MMSI.
            final SaraApiController lNext = client();
            assertTrue(waitFor(() -> lNext.getObject(lId) != null));
            assertEquals("257123450", ((FactMarineCall) lNext.getObject(lId)).getMMSI());

            // Made just before the acknowledgement, so this is the operation that must receive the
            // note.
            final Operation lDefault = newOp("Ambulanse");
            FactMarineCall lGot = (FactMarineCall) a.getObject(lId);
            // All values but the two status strings and the time are passed back unchanged.
            lGot.setValues(lGot.getLatValue(), lGot.getLongValue(), lGot.getMMSI(), lGot.getName(), lGot.getCallSign(), lGot.getAttributes(),
                "a", "kvittert", Long.valueOf(System.currentTimeMillis()), lGot.getDistressType(), lGot.getResponsible(), false);
            assertTrue(waitFor(() -> hasMessage(lDefault, "kvittert")));
        } finally {
            System.clearProperty("sara.featureset");
            System.clearProperty("default.operation.type");
            Props.reload();
        }
    }

    /** Subscribing to a location loads its operations; unsubscribing removes them and stops its changes. */
    @Test
    public void subscribeAndUnsubscribeByLocation() throws Exception {
        final SaraApiController lOther = client();
        // This session subscribes to location 3 before creating an operation there, so it loads
        // that operation.
        lOther.subscribe(Integer.valueOf(3));
        lOther.initiateNewOperation("Ambulanse", false, null, Integer.valueOf(3));
        final String[] lThree = new String[1];
        assertTrue(waitFor(() -> {
            for (String lId : lOther.getOpIdList(false)) {
                // The location is read from the operation id, and the last id found at location 3
                // is kept.
                if (IDHelper.getLocationOfOperation(lId) == 3) lThree[0] = lId;
            }
            return lThree[0] != null;
        }));
        made.add(lThree[0]);
        // Session a does not subscribe to location 3 and must not have the operation.
        assertNull(a.getOperation(lThree[0]));
        final SaraApiController lAll = client();
        // Subscribing to all loads the operation, and a later change from another session must
        // reach it with 67.28 within 1e-4.
        lAll.subScribeAll();
        assertTrue(waitFor(() -> lAll.getOperation(lThree[0]) != null));
        ((SarFactLocation) lOther.getOperation(lThree[0]).getFact(POSITION)).updateLocation(Double.valueOf(67.28), Double.valueOf(14.4), true);
        assertTrue(waitFor(() -> Math.abs(((SarFactLocation) lAll.getOperation(lThree[0]).getFact(POSITION)).getLatValue() - 67.28) < 1e-4));

        // After subscribing, a loads the operation. Unsubscribing removes it with a REMOVE event
        // and leaves a subscribed only to location 1.
        a.subscribe(Integer.valueOf(3));
        assertTrue(a.isSubscribingTo(Integer.valueOf(3)));
        assertTrue(waitFor(() -> a.getOperation(lThree[0]) != null));
        final Operation lOp = a.getOperation(lThree[0]);

        a.unsubscribe(Integer.valueOf(3));
        assertTrue(waitFor(() -> a.getOperation(lThree[0]) == null && !a.isSubscribingTo(Integer.valueOf(3))));
        assertTrue(heard(SaraChangeEvent.TYPE_REMOVE, lOp));
        assertEquals("[1]", Arrays.toString(a.getSubscription()));
    }

    /** A position sent without a time at position leaves the time at position as it was, and a time and type without a position the position, also in its note. */
    @Test
    public void positionWithoutTimeAtPosition() throws Exception {
        final Operation lOp = newOp("Ambulanse");
        final SarFactLocation lPos = (SarFactLocation) lOp.getFact(POSITION);
        lPos.updateLocation(Double.valueOf(59.1), Double.valueOf(5.2), true);
        assertTrue(waitFor(() -> Math.abs(lPos.getLatValue() - 59.1) < 1e-4));
        assertEquals(5.2, lPos.getLongValue(), 0);
        // The first update carries no time at position.
        assertNull(lPos.getTimeAtPos());
        // The second update carries no position, so the latitude and longitude stay at 59.1 and
        // 5.2 and only the time at position is filled.
        lPos.updateLocation(null, null, Calendar.getInstance(), Integer.valueOf(2), Calendar.getInstance(), "", true);
        // Both updates write a note with the position. 0.1 degree is 6.000 minutes and 0.2 degree
        // is 12.000 minutes, giving 59°06.000'N 005°12.000'E twice; the second note takes the kept
        // position.
        assertTrue(waitFor(() -> lPos.getTimeAtPos() != null && lOp.getMessageList().stream()
            .filter(m -> ((Message) m).getText().contains(":59°06.000'N 005°12.000'E")).count() == 2));
        assertEquals(59.1, lPos.getLatValue(), 1e-4);
        assertEquals(5.2, lPos.getLongValue(), 0);
    }

    /** Strings added to an empty list and an empty choice fact reach the session. */
    @Test
    public void stringsAddedToEmptyListAndCombo() throws Exception {
        final Operation lOp = newOp("Ambulanse");
        final String lList = a.createInstanceId(), lCombo = a.createInstanceId();
        lOp.addSarFact(new FactList(a.getBusName(), lList, 9, 0, "Utstyr", false, "", true, lList, 0, new ArrayList()));
        lOp.addSarFact(new FactCombo(a.getBusName(), lCombo, 9, 1, "Fartøy", false, "", true, lCombo, 0, new ArrayList(), -1));
        assertTrue(waitFor(() -> lOp.getFact(lList) != null && lOp.getFact(lCombo) != null));
        // Each string goes to both facts in turn, and both must end with the two strings in the
        // order added.
        for (String lItem : new String[] {"Radio", "VHF"}) {
            ((FactList) lOp.getFact(lList)).addString(lItem);
            ((FactCombo) lOp.getFact(lCombo)).addString(lItem);
        }
        assertTrue(waitFor(() -> "[Radio, VHF]".equals(lOp.getFact(lList).getValue().toString())
            && "[Radio, VHF]".equals(Arrays.toString(((FactCombo) lOp.getFact(lCombo)).getItems()))));
    }

    /** A changed phase and a filled-in fact survive a new operation type, and later phase changes reach the checklist. */
    @Test
    public void phaseAfterNewOperationType() throws Exception {
        final Operation lOp = newOp("Leteaksjon");
        final FactCombo lPhase = (FactCombo) lOp.getFact(SpecialFacts.PHASE);
        final FactText lMissing = (FactText) lOp.getFact("00000000000080001");
        // Phase index 2 must read back as Nød.
        lPhase.setSelectedValue(2);
        lMissing.setStringValue("rød jakke");
        assertTrue(waitFor(() -> "Nød".equals(lOp.getPhase()) && "rød jakke".equals(lMissing.getValueAsString())));
        ((FactCombo) lOp.getFact(SpecialFacts.OPTYPE)).setSelectedValue(1);
        // Changing the operation type replaces the check list, and the wait ends once it mentions
        // luftambulansen. The phase must survive, and the main facts must hold no null.
        assertTrue(waitFor(() -> new ArrayList<ChecklistNode>(lOp.getChecklist().getCheckElements()).toString().contains("luftambulansen")));
        assertEquals("Nød", lOp.getPhase());
        assertFalse(lOp.getFacts().getMainFacts().contains(null));
        // Phase index 1 must reach the second check element as Beredskap.
        lPhase.setSelectedValue(1);
        assertTrue(waitFor(() -> "Beredskap".equals(lOp.getChecklist().getCheckElements().get(1).getPhase())));
        // back to the first type: the kept main facts are found under their groups again
        ((FactCombo) lOp.getFact(SpecialFacts.OPTYPE)).setSelectedValue(0);
        assertTrue(waitFor(() -> "Savnet".equals(lOp.getFacts().getMainLabel(4))));
    }

    /** Two changes of one fact in one commit: the clients end with the second, as the database does. */
    @Test
    public void twoChangesOfOneFactInOneCommit() throws Exception {
        final Operation lOp = newOp("Leteaksjon");
        final FactText lText = (FactText) lOp.getFact("00000000000080001");
        // Both sets fall inside one commit and the second must win; the assertion message shows
        // the value actually seen.
        a.beginCommit(lOp.getID());
        lText.setStringValue("rød jakke");
        lText.setStringValue("blå jakke");
        a.commit(lOp.getID());
        assertTrue(lText.getValueAsString(), waitFor(() -> "blå jakke".equals(lText.getValueAsString())));
    }

    /** Removing a point of an area leaves the area, alone and in a commit with an update, here and in a later session. */
    @Test
    public void areaPointRemoval() throws Exception {
        final Operation lOp = newOp("Leteaksjon");
        final String lId = a.createInstanceId();
        List<TimePos> lPoints = new ArrayList<TimePos>();
        // Four corners at latitudes 59.0, 59.1, 59.2 and 59.3, all at 5.5 E.
        for (int i = 0; i < 4; i++) lPoints.add(new PositionOccurrence(59 + i / 10.0, 5.5, null, ""));
        lOp.addSarFact(new FactArea(a.getBusName(), lId, 9, 0, "Område", false, "", true, lId, 0, lPoints, "", 0, ""));
        assertTrue(waitFor(() -> lOp.getFact(lId) != null));
        final FactArea lArea = (FactArea) lOp.getFact(lId);
        final FactText lText = (FactText) lOp.getFact("00000000000080001");
        // One removal is made outside a commit, then two inside one with a text change between
        // them, so 4 - 3 leaves 1 corner.
        lArea.removePairAt(0);
        a.beginCommit(lOp.getID());
        lArea.removePairAt(0);
        lText.setStringValue("rød jakke");
        lArea.removePairAt(0);
        a.commit(lOp.getID());
        assertTrue(waitFor(() -> "rød jakke".equals(lText.getValueAsString()) && ((List) lArea.getValue()).size() == 1));
        // The session must keep the same area object in the operation and in its object map. A
        // fresh session must load the area with its single corner.
        assertTrue(lOp.getFact(lId) == lArea && a.getObject(lArea.getID()) == lArea);
        assertEquals(1, ((List) client().getOperation(lOp.getID()).getFact(lId).getValue()).size());
    }

    /** A checklist node made from its template joins the operation's checklist on the server and every client. */
    @Test
    public void checklistNodeFromTemplate() throws Exception {
        final Operation lOp = newOp("Leteaksjon");
        final SaraApiController lB = client();
        // A fresh instance id names the node made from the template, and createOut sends it out to
        // join the operation.
        final String lId = a.createInstanceId();
        ((ChecklistNode) a.createInstance("RekvirerHelikopter", lOp.getID(), SarBaseObjectFactory.TYPE_CHECKLISTEL, lId)).createOut();
        // Both sessions must go from the new operation's two check elements to three.
        assertTrue(waitFor(() -> lOp.getChecklist().getCheckElements().size() == 3
            && lB.getOperation(lOp.getID()).getChecklist().getCheckElements().size() == 3));
        // The new element's item name is the operation id, a dot and the instance id. A fresh
        // session must show the template's label.
        assertEquals(lOp.getID() + "." + lId, lOp.getChecklist().getCheckElements().get(2).getItemName());
        assertEquals("Rekvirer helikopter", client().getOperation(lOp.getID()).getChecklist().getCheckElements().get(2).getLabel());
    }
}
