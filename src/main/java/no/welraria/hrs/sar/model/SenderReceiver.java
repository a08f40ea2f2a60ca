/*
 * Holds one sender or receiver string and implements BinSearchInterface, and getSenderReceiver and
 * getID both return that string unchanged.
 */
package no.welraria.hrs.sar.model;

import org.tordetor.tools.BinSearchInterface;

public class SenderReceiver implements BinSearchInterface {

	String senderReceiver;

	public SenderReceiver(String value) {
		this.senderReceiver = value;
	}

	/**
	 * @return Returns the senderReceiver.
	 */
	public String getSenderReceiver() {
		return senderReceiver;
	}

	public String getID() {
		return senderReceiver;
	}
}
