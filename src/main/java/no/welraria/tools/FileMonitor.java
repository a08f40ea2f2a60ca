package no.welraria.tools;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls one directory on a daemon timer and reports added, changed and deleted files matching the
 * filter to weakly held listeners.
 */
public class FileMonitor  {
	
	public static final int ADDED   = 0;
	public static final int UPDATED = 1;
	public static final int DELETED = 2;

  /** The timer that we use to keep firing until we are stopped */
  private Timer timer_;

  /** Contains the files in the directory along with the timestamps (Long) */
  private HashMap<File,Long> files_ = new HashMap<File, Long>();
  
  /** Contains the list of listeners */
  private Collection listeners_ = new ArrayList();
  
  /**
   * Must be set before start; the first timer run dereferences it.
   */
  private File monitor;
  private FilenameFilter filter;
  
	public FileMonitor() {
		// Daemon thread, so the monitor does not keep the JVM running.
		timer_ = new Timer(true);
	}
	
	/**
	 * First scan runs at once. Every file already present is reported as ADDED, because files_
	 * starts empty.
	 */
	public void start(long pollingInterval) {
		timer_.schedule(new FileMonitorNotifier(), 0, pollingInterval);
	}
	
	public void setMonitor(File monitor) {
		this.monitor = monitor;
	}
	
	public void setFilter(FilenameFilter filter) {
		this.filter = filter;
	}

  public void stop()  {
    timer_.cancel();
  }
  
  /** Allows a FileMonitorListener to register for file events.
   * A listener that is already registered is not added again. */
  public void addListener(FileMonitorListener fileListener) {

    Iterator i = listeners_.iterator();
    while (i.hasNext()) {
    	WeakReference reference = (WeakReference) i.next();
    	FileMonitorListener listener = (FileMonitorListener) reference.get();
    	if (listener == fileListener)
    		return;
    }
    listeners_.add(new WeakReference(fileListener));
  }
    
  /** Removes a listener from the internal list. We simply iterate over the 
   * list of WeakReferences until we find the one with the same reference as 
   * the one being passed in. Once we find this instance, we remove it from
   * the list.
   *
   * @param fileListener the listener to remove.
   */
  public void removeListener(FileMonitorListener fileListener) {

    Iterator i = listeners_.iterator();
    while (i.hasNext()) {
    	WeakReference reference = (WeakReference) i.next();
    	FileMonitorListener listener = (FileMonitorListener) reference.get();
    	if (listener == fileListener) {
    		i.remove();
    		break;
    	}
    }
  }

  /** FileMonitorNotifier is fired by our local Timer class.  It checks the
   * monitored directory and notifies the listeners of the changes.
   */
  private class FileMonitorNotifier extends TimerTask {

    /** For each file in our collection find out how many were added, modified,
     * or deleted.
     */
    public void run() {

      HashMap<File, Long> dirFiles = new HashMap<File, Long>();

      ArrayList tmpFiles = new ArrayList(files_.keySet());
      
      // listFiles returns null if monitor is not a readable directory; that poll is then skipped
      // and the previous snapshot is kept.
      File[] filesInDir = monitor.listFiles(filter);
      if (filesInDir == null)
          return;
     
      // Get all the files in the directory
      for (int i = 0; i < filesInDir.length; i++) {

          File file = filesInDir[i];
          Long lastMod = (Long)files_.get(file);
          long newModifiedTime = file.exists() ?
                file.lastModified() : -1;

          
          // If lastMod is null then this is a new File.
          if (lastMod == null) {
              notifyListeners(file, ADDED);
          }
          
          // The file has been modified since the last check
          else if (lastMod < newModifiedTime) {
              notifyListeners(file, UPDATED);
          }
          
          // Remove the element because we dont need it anymore.  
          // Eventually this should be everything
          files_.remove(file);
          dirFiles.put(file, newModifiedTime);
      }

      // The only thing that should be left is files that no longer exist
      // (the existing ones have been removed from files_)
      Collection remFiles = new ArrayList(files_.keySet()); 

      Iterator iterator = remFiles.iterator();
      while (iterator.hasNext()) {
          File file = (File) iterator.next();
          notifyListeners(file, DELETED);
      }
      
      // Replaced with this scan's snapshot, so each file is compared against the previous poll
      // only.
      files_ = dirFiles;
    } 
  }
  
  private void notifyListeners(File file, int operation){
      // Fire the event, dropping listeners that have been garbage collected
      Iterator j = listeners_.iterator();
      while (j.hasNext()) {
      	WeakReference reference = (WeakReference) j.next();
      	FileMonitorListener listener = (FileMonitorListener) reference.get();
      	// Listeners that have been garbage collected are removed while being notified.
      	if (listener == null) {
      		j.remove(); 
      		continue;
      	}
      	switch(operation){
      	case ADDED: listener.fileAdded(file);
      		continue;
      	case UPDATED: listener.fileChanged(file);
      		continue;
      	case DELETED: listener.fileDeleted(file);
      		continue;
      	}
      }  
  }

  public static void main(String[] args) {
  	FileMonitor monitor = new FileMonitor();
  	monitor.setMonitor(new File("C://temp"));
	  monitor.setFilter(new FilenameFilter(){
			public boolean accept(File dir, String name) {
	      	return name.endsWith(".xml") || name.endsWith(".pdf");
			}
	  });
  	// The monitor keeps only a weak reference, so main holds the listener while it runs. It is
  	// added before start so the first scan reports the files present.
  	FileMonitorListener listener = monitor.new TestListener();
  	monitor.addListener(listener);
  	monitor.start(5000);
  	while(true){
  		try {
				Thread.sleep(2000);
				Reference.reachabilityFence(listener);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
  	}
  }
  
  private class TestListener implements FileMonitorListener {

		public void fileAdded(File file) {
			System.out.println("fileAdded" + file.getName());
		}

		public void fileDeleted(File file) {
			System.out.println("fileDeleted" + file.getName());
		}

		public void fileChanged(File file) {
			System.out.println("fileChanged" + file.getName());
		}
  }
}
