package quicktime.app.time;

import quicktime.QTException;

/** An object whose task() a TaskThread calls every few milliseconds while its tasking is started. */
public abstract class Tasking {
	/**
	 * All Taskings share this 20 ms thread unless setDefaultTasker gives another.
	 */
	private static final TaskThread defaultTasker = new TaskThread("QTJava Tasker", 20);
	private TaskThread tasker = defaultTasker;
	private TaskThread current;

	protected Tasking() {
	}

	public abstract void task() throws QTException;

	/** The thread that tasks this object from now on. */
	protected synchronized void setDefaultTasker(TaskThread t) {
		tasker = t;
		// A started object moves to the new thread at once; a stopped one uses it when it next
		// starts.
		if (current != null && current != t) {
			stopTasking();
			startTasking();
		}
	}

	protected synchronized void startTasking() {
		// Starting twice adds the object only once.
		if (current == null) {
			current = tasker;
			current.addMember(this);
		}
	}

	protected synchronized void stopTasking() {
		if (current != null) {
			current.removeMember(this);
			current = null;
		}
	}
}
