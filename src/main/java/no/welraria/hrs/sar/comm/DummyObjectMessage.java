package no.welraria.hrs.sar.comm;

import java.io.Serializable;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQObjectMessage;

/**
 * An in-memory JMS object message with properties, used by LoopbackExchange where no broker is
 * involved. The object is kept as it is, not serialized, so the receiver gets the same instance.
 */
public class DummyObjectMessage extends ActiveMQObjectMessage {

    /**
     * Fails once the body is read-only, like any ActiveMQ message; the instance is stored as
     * given.
     */
    public void setObject(Serializable aObject) throws JMSException {
        checkReadOnlyBody();
        object = aObject;
    }
}
