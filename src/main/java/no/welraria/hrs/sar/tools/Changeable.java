package no.welraria.hrs.sar.tools;

/**
 * An object of the model that applies a change received from the server.
 */
public interface Changeable {

    /**
     * Applies the change described by aChangeObj to this object.
     */
    public void change(ChangeObject aChangeObj);
}
