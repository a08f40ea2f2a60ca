/*
 * Runs one fixed sequence of calls against a SARA server from main, with each step depending on
 * the one before it. Results arrive asynchronously through the session, so the code polls in short
 * sleeps with a cap instead of blocking. The listener is registered before anything is changed, so
 * it prints the events of every later step. The id of the created operation links the commit and
 * the finish, and lOnTime links the log-on to the later query of who is logged on.
 */
package no.welraria.examples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import no.welraria.hrs.sar.model.Message;
import no.welraria.hrs.sar.tools.OperatorLogItem;
import no.welraria.hrs.sar.tools.SpecialFacts;

import org.tordetor.saraccess.api.SarAccessService;
import org.tordetor.saraccess.api.SarSession;
import org.tordetor.saraccess.api.SaraApiController;
import org.tordetor.saraccess.api.SaraChangeEvent;
import org.tordetor.saraccess.api.SaraChangeListener;
import org.tordetor.saraccess.except.SaraException;
import org.tordetor.saraccess.model.SarFactDate;
import org.tordetor.saraccess.model.SarFactLocation;
import org.tordetor.saraccess.model.SarOperation;

/**
 * A client of the running SARA servers through the client API: connects, waits for the active
 * operations, logs an operator on, creates an operation, sets two facts in one commit, adds a
 * message, asks who is logged on, logs the operator off and finishes the operation, printing the
 * change events it gets on the way.
 * <p>
 * Usage: ClientExample [user password] (a user of logon.properties, default operator operator)
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        // Both values are taken from the arguments only when there are at least two; with none or
        // one argument, user and password both default to "operator".
        String lUser = args.length > 1 ? args[0] : "operator";
        String lPassword = args.length > 1 ? args[1] : "operator";

        SarSession lSession = SarAccessService.getInstance().getSession();
        if (lSession == null) {
            System.out.println("Fikk ikke kontakt med SARA-serveren");
            System.exit(1);
        }
        // Waits at most 100 times 100 ms, about ten seconds, for loading to finish, then goes on
        // either way.
        for (int i = 0; i < 100 && !lSession.isFinishedLoading(); i++) {
            Thread.sleep(100);
        }
        System.out.println("Aktive hendelser: " + lSession.getOperations().getOperations().size());

        // A change event carries the change as source and the changed object as parent
        lSession.AddChangeListener(new SaraChangeListener() {
            public void saraChanged(SaraChangeEvent anEvent) {
                if (anEvent.getChangeType() == SaraChangeEvent.TYPE_CHANGE && anEvent.getParent() != null) {
                    System.out.println("  hendelse: Changed :" + anEvent.getParent().getID() + " value: "
                            + anEvent.getParent().getValueAsString());
                } else {
                    System.out.println("  hendelse: " + anEvent.getString());
                }
            }

            public void saraException(SaraException anException) {
                System.out.println("  feil: " + anException.getMessage());
            }
        });

        // The session object also serves as the controller; the cast throws ClassCastException if
        // getSession returned a session that is not one.
        SaraApiController lApi = (SaraApiController) lSession;
        if (!lApi.logOn(lUser, lPassword)) {
            System.out.println("Ukjent bruker eller feil passord; brukere: " + Arrays.toString(lApi.getUserNames()));
            lSession.shutDown();
        }
        long lOnTime = System.currentTimeMillis();
        // This second logOn carries the log-on time; the same lOnTime is used again when asking
        // who is logged on.
        lApi.logOn(lUser, lOnTime, "operatør", lApi.getLocation());

        // Snapshot of the operations taken before the new one is requested; whatever appears
        // beyond it is taken to be the new operation.
        List<SarOperation> lBefore = lSession.getOperations().getOperations();
        lSession.createNewOperation("Leteaksjon", false);
        SarOperation lOp = null;
        for (int i = 0; i < 100 && lOp == null; i++) {
            Thread.sleep(100);
            // Works on its own copy, so removeAll leaves the session's list alone; if several
            // operations appeared, the first one left is taken.
            List<SarOperation> lNow = new ArrayList<SarOperation>(lSession.getOperations().getOperations());
            lNow.removeAll(lBefore);
            lOp = lNow.isEmpty() ? null : lNow.get(0);
        }
        if (lOp == null) {
            System.out.println("Ingen ny hendelse fra serveren");
            lSession.shutDown();
        }
        String lId = lOp.getID();
        System.out.println("Ny hendelse " + lOp.getFact(SpecialFacts.OPID).getValueAsString());

        // Position and first alert go out together at commit
        lSession.beginCommit(lId);
        ((SarFactLocation) lOp.getFact(SpecialFacts.LOCATION)).updateLocation(Double.valueOf(58.95), Double.valueOf(5.6), true);
        // The first alert is dated 20 minutes back, so a run at 14:30 sets 14:10.
        Calendar lAlert = Calendar.getInstance();
        lAlert.add(Calendar.MINUTE, -20);
        ((SarFactDate) lOp.getFact(SpecialFacts.FIRSTALERT)).setDate(lAlert, true);
        lSession.commit(lId);

        Message lMessage = lApi.createNewMessage();
        lMessage.setFrom("Skøyta");
        lMessage.setTo("HRS");
        lMessage.setMessage("Motorstopp, driver mot land ved Feistein");
        lMessage.setStartTime(Calendar.getInstance());
        lMessage.setDateTime(Calendar.getInstance());
        lOp.addSarMessage(lMessage);
        Thread.sleep(2000);

        // Asks with a time one millisecond before lOnTime; the answer comes later, so the loop
        // below polls up to 50 times 100 ms for a non-null log.
        lApi.getLoggedOn(lApi.getLocation(), Arrays.asList(Long.valueOf(lOnTime - 1)));
        for (int i = 0; i < 50 && lApi.getCurrentOperatorLog() == null; i++) {
            Thread.sleep(100);
        }
        System.out.println("Pålogget:");
        // Checked again because the poll can end without an answer; each item is cast to
        // OperatorLogItem.
        if (lApi.getCurrentOperatorLog() != null) {
            for (Object lItem : lApi.getCurrentOperatorLog()) {
                System.out.println("  " + ((OperatorLogItem) lItem).getOperator() + " (" + ((OperatorLogItem) lItem).getRole() + ")");
            }
        }
        lApi.logOff(lUser, System.currentTimeMillis(), lUser, lApi.getLocation());

        // The same id as the commit ends the operation, and the active count is read again after a
        // 1.5 s pause.
        lSession.finishOperation(lId);
        Thread.sleep(1500);
        System.out.println("Hendelse avsluttet; aktive hendelser: " + lSession.getOperations().getOperations().size());
        lSession.shutDown();
    }
}
