package no.welraria.hrs.sar.server;

import no.welraria.hrs.sar.comm.HRSReplyMsg;

/**
 * The server interface to in coming messages.
 *
 */
public interface HRSServerInterface {

	/**
	 * Handles an in coming message.
	 *
	 * 
	 * @param msgType The type of message or message ID.
	 * @param sender The sender of the message.
	 * @param receiver The receiver of the message.
	 * @param message The actual message.
	 * @param broadcast If the message is a broad cast to all.
	 * @param sarea The SAR area of interest.
	 * @param etype The encapuslation type, True is ASCII HEX coded, false is binary coded.
	 */
	HRSReplyMsg incommingServerMsg(int msgType, String sender, String receiver, Object message, boolean broadcast, int sarea, boolean etype);

}
