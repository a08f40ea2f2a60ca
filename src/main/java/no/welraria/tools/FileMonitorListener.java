package no.welraria.tools;

import java.io.File;

/**
 * Callbacks run on the monitor's timer thread.
 */
public interface FileMonitorListener  {

  
  /** Called when a file is changed. */
  public void fileChanged(File file);

  /** Called when a file is added. */
  public void fileAdded(File file);

  /** Called when a file is deleted. */
  public void fileDeleted(File file);

}
