// Stand-in for IBM MQ, the JMS provider SARA's servers and clients talk through (queue manager with
// the server queues and the change topics). Not served here: an Apache ActiveMQ broker takes its place.
package standin;

import org.apache.activemq.broker.BrokerService;

/**
 * Starts an ActiveMQ broker on tcp://localhost:&lt;port&gt; (default 61616), without persistence
 * and without JMX, and runs until the process is stopped. Queues and topics are made when first
 * used, so the dynamicQueues/ and dynamicTopics/ names of jndi.properties need no set-up.
 * <p>
 * Usage: java standin.JmsBroker [port]
 */
public class JmsBroker {

    public static void main(String[] args) throws Exception {
        int lPort = args.length > 0 ? Integer.parseInt(args[0]) : 61616;
        final BrokerService lBroker = new BrokerService();
        lBroker.setBrokerName("sara");
        lBroker.setPersistent(false);
        lBroker.setUseJmx(false);
        lBroker.addConnector("tcp://localhost:" + lPort);
        lBroker.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    lBroker.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        System.out.println("JMS broker on tcp://localhost:" + lPort);
        lBroker.waitUntilStopped();
    }
}
