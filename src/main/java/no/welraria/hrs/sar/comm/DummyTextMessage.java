package no.welraria.hrs.sar.comm;

import org.apache.activemq.command.ActiveMQTextMessage;

/**
 * An in-memory JMS text message with properties, used by LoopbackExchange where no broker is
 * involved.
 */
public class DummyTextMessage extends ActiveMQTextMessage {
}
