package no.welraria.hrs.sar.server;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import no.welraria.tools.Log;

/**
 * Serializable wrapper class for JMS messages.
 *
 */
@SuppressWarnings("serial")
public class MessageSerializer implements Serializable {

	private boolean isTextMessage;
	private Serializable message;
	private int msgType;
	private String sender, receiver;
	private boolean replicated;
	private int location;

	/** For XMLEncoder and XMLDecoder, which store and read the message through its bean accessors. */
	public MessageSerializer() {
	}

	/**
	 * Anything that is not a TextMessage is cast to ObjectMessage, so other JMS message types
	 * throw ClassCastException. Under JMS, a missing MSGTYPE or LOCATION property makes
	 * getIntProperty throw, while a missing REPLICATED reads as false.
	 */
	public MessageSerializer(Message message) throws JMSException {
		if(message instanceof TextMessage) {
			isTextMessage = true;
			this.message = ((TextMessage) message).getText();
		} else {
			isTextMessage = false;
			this.message = ((ObjectMessage) message).getObject();
		}
		this.msgType = message.getIntProperty("MSGTYPE");
		this.sender = message.getStringProperty("SENDER");
		this.receiver = message.getStringProperty("RECEIVER");
		this.replicated = message.getBooleanProperty("REPLICATED");
		this.location = message.getIntProperty("LOCATION");
	}


	/**
	 * Checks if message is of type text.
	 *
	 * @return True if message is of type text.
	 */
	public boolean isTextMessage() {
		return isTextMessage;
	}

	public void setTextMessage(boolean textMessage) {
		isTextMessage = textMessage;
	}

	public Serializable getMessage() {
		return message;
	}

	public void setMessage(Serializable message) {
		this.message = message;
	}

	/**
	 * This method returns the message type taken from the MSGTYPE property.
	 *
	 * @return The message type.
	 */
	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	/**
	 * This method returns the sender taken from the SENDER property.
	 *
	 * @return The sender.
	 */
	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * Return the receiver of the message.
	 *
	 * @return The receiver of the message.
	 */
	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	/**
	 * Returns true if the message is a replica.
	 * @return True if the message is a replica.
	 */
	public boolean isReplicated() {
		return replicated;
	}

	public void setReplicated(boolean replicated) {
		this.replicated = replicated;
	}

	/**
	 * Returns the JMS location the message originates from.
	 *
	 * @return The JMS location the message originates from.
	 */
	public int getLocation() {
		return location;

	}

	public void setLocation(int location) {
		this.location = location;
	}

	/**
	 * Return the format of this message as a JMS message.
	 *
	 * @param sess The session for which to create the message.
	 * @return The format of this message as a JMS message.
	 */
	public Message getJmsMessage(Session sess) {
		try {
			Message lMess = null;

			// When isTextMessage is true, message must hold a String. The cast error is not caught
			// here, because only JMSException is handled.
			if(isTextMessage)
				lMess = sess.createTextMessage((String) message);
			else
				lMess = sess.createObjectMessage(message);
			// These are the same five property names the constructor reads, so a wrapped message
			// gets back its type, sender, receiver, replica flag and location.
			lMess.setIntProperty("MSGTYPE", msgType);
			lMess.setStringProperty("SENDER", sender);
			lMess.setStringProperty("RECEIVER", receiver);
			lMess.setBooleanProperty("REPLICATED", replicated);
			lMess.setIntProperty("LOCATION", location);

			return lMess;
		} catch (JMSException e) {
			Log.printStackTrace(e);
		}
		// Returns null when JMS fails to build or tag the message, so callers must check for null.
		return null;
	}
}
