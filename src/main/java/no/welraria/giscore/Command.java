package no.welraria.giscore;

/**
 * A user action that can be carried out and, if it says so, undone (command pattern).
 */
public interface Command {

	/**
	 * CommandList calls this again to redo an undone command, so it may run more than once.
	 */
	public void execute();

	public void unexecute();

	public boolean canExecute();

	/** True when the command, once executed, can be undone. */
	public boolean canUnexecute();
}
