package no.welraria.hrs.sar.comm;

/**
 * The answer of a server handler to one message: an object (or null for no answer) and whether it
 * shall be published to the location of the message (true) or sent back to the requester only
 * (false).
 */
public class HRSReplyMsg {
    private boolean distr;
    private Object obj;

    /** No answer: nothing is sent. */
    public HRSReplyMsg() {
        this(false, null);
    }

    /**
     * aObj null means no answer.
     */
    public HRSReplyMsg(boolean aShallDistr, Object aObj) {
        distr = aShallDistr;
        obj = aObj;
    }

    /** @return true if the answer is published to everyone at the location, false if it goes to the requester */
    public boolean shallDistr() {
        return distr;
    }

    public Object getObj() {
        return obj;
    }
}
