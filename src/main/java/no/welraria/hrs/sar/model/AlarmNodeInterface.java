package no.welraria.hrs.sar.model;

import java.util.Calendar;

/**
 * A node that AlarmTimer checks; it is fired once its alarm time has passed.
 */
public interface AlarmNodeInterface
{
  public String getID();

  /**
   * AlarmTimer compares this with the current time to decide when to fire.
   */
  public Calendar getAlarmTime();

  /**
   * Called once the alarm time has passed.
   */
  public void fireAlarm();
}
