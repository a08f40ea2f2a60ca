package no.welraria.giscore;

import java.util.LinkedList;

/**
 * Undo and redo history of commands. Executed commands that can be undone are kept, the oldest
 * dropped beyond the maximum; a command that cannot be undone clears the history. Executing a new
 * command clears what could be redone.
 */
public class CommandList {

	private LinkedList<Command> done = new LinkedList<Command>();
	private LinkedList<Command> undone = new LinkedList<Command>();
	private int maxSize;

	/**
	 * @param aMaxSize the number of commands that can be undone
	 */
	public CommandList(int aMaxSize) {
		maxSize = aMaxSize;
	}

	public synchronized void execute(Command aCommand) {
		// The command runs before the check, so one that cannot be undone still runs, and then it
		// clears the history.
		aCommand.execute();
		if (aCommand.canUnexecute()) {
			done.addLast(aCommand);
			// With maxSize 0, each undoable command is dropped as soon as it is added.
			if (done.size() > maxSize) {
				done.removeFirst();
			}
		} else {
			done.clear();
		}
		// A new command leaves the undone ones with no place in the history, so they are dropped.
		undone.clear();
	}

	public synchronized boolean canUnexecuteCommand() {
		return !done.isEmpty();
	}

	/** Undoes the last command, if any. */
	public synchronized void unexecute() {
		if (done.isEmpty()) {
			return;
		}
		Command lCom = done.removeLast();
		lCom.unexecute();
		undone.addLast(lCom);
	}

	public synchronized boolean canReexecuteCommand() {
		return !undone.isEmpty();
	}

	/** Executes again the last undone command, if any. */
	public synchronized void reexecute() {
		if (undone.isEmpty()) {
			return;
		}
		Command lCom = undone.removeLast();
		// Redo calls execute again instead of a separate method.
		lCom.execute();
		done.addLast(lCom);
	}
}
