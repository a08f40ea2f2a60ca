package no.welraria.jms;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;

import no.welraria.hrs.sar.comm.HRSMsgExchangeInterface;

import org.apache.activemq.broker.BrokerService;

/**
 * Test support: an embedded, non-persistent broker (vm://sara-test) that JNDIContext is pointed at
 * through -Djava.naming.provider.url, and an Inbox that records what a message exchange hands over.
 */
public class EmbeddedBroker {

    private static BrokerService broker;

    public static void start() throws Exception {
        // In-memory only: nothing is written to disk, and with JMX off no management port is
        // opened.
        broker = new BrokerService();
        broker.setBrokerName("sara-test");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        System.setProperty(Context.PROVIDER_URL, "vm://sara-test?create=false");
        // Called after the property is set, so a context made from now on uses the embedded
        // broker's URL.
        JNDIContext.destroy();
    }

    public static void stop() throws Exception {
        broker.stop();
        // Waiting for the stop means a later start can reuse the broker name.
        broker.waitUntilStopped();
        System.clearProperty(Context.PROVIDER_URL);
        JNDIContext.destroy();
    }

    /** Records each incoming message as {type, sender, receiver, content}; server alive as type 65576. */
    public static class Inbox implements HRSMsgExchangeInterface {
        public final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<Object[]>();
        public final BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();

        /**
         * The int type is boxed, so next() can read it back as an Integer.
         */
        public Object incommingMessage(int msgType, String sender, String receiver, Object msg) {
            messages.add(new Object[] {msgType, sender, receiver, msg});
            return null;
        }

        public void setServerAlive() {
            messages.add(new Object[] {65576, null, null, "alive"});
        }

        public void handleMessageException(Exception e, Object o) {
            errors.add(e);
        }

        /** The next message of the given type within five seconds (others are dropped), or null. */
        public Object[] next(int aType) throws InterruptedException {
            // A single deadline across all polls: five seconds in total, not five seconds per
            // message.
            long lEnd = System.currentTimeMillis() + 5000;
            Object[] lMsg;
            // The wait shrinks on each pass; once the deadline has passed, poll returns null at
            // once.
            while ((lMsg = messages.poll(lEnd - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                // A message of another type is taken off the queue here and is lost to later
                // calls.
                if (((Integer) lMsg[0]).intValue() == aType) {
                    return lMsg;
                }
            }
            return null;
        }
    }
}
