package org.tordetor.saraccess.model;

import java.util.Calendar;

/**
 * A message of an operation or of one of the message containers.
 */
public interface SarMessage extends SarBaseObject
{
    /**
     * Sender and recipient are given as text, not as objects.
     */
    public String getFrom();

    public String getTo();

    public String getText();

    public Calendar getDate();
}
