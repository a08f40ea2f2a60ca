/*
 * Declares the lifecycle, per-location subscription and publisher operations that a message
 * exchange offers on top of Sender; LoopbackExchange in this package implements every one of them,
 * most as empty methods.
 */
package no.welraria.hrs.sar.comm;

import java.io.IOException;
import java.util.List;

import javax.jms.JMSException;
import javax.naming.NamingException;

public interface SaraMessageExchange extends Sender {
    public boolean isOk();


    public void shutDown(List aSubscribesTo);

    public void startReceive(String aReceiverName);

    public void shutDownJMSConnection();

    public void subscribe(Integer aLocation)
            throws IOException, NamingException;

    public void subscribeAll(Integer localLocation) throws IOException, NamingException;

    public void unsubscribe(Integer aLocation);

    public void addPublisher(Integer aLocation) throws IOException, NamingException, JMSException;
}
