package quicktime.app.time;

import java.util.Vector;

import quicktime.QTException;
import quicktime.QTRuntimeException;

/**
 * A thread that calls task() on its Taskings every sleepTime milliseconds; it runs while it has
 * members. A Tasking whose task() fails is no longer tasked.
 */
public class TaskThread {
	private final String name;
	private final int sleepTime;
	private final Vector members = new Vector();
	private Thread thread;

	public TaskThread(String name, int sleepTime) {
		this.name = name;
		this.sleepTime = sleepTime;
	}

	synchronized void addMember(Tasking t) {
		if (!members.contains(t))
			members.addElement(t);
		// The first member starts the thread. It clears itself when no members remain, so a later
		// add starts a new one.
		if (thread == null) {
			thread = new Thread(name) {
				public void run() {
					taskAll();
				}
			};
			// A daemon, so tasking does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	synchronized void removeMember(Tasking t) {
		members.removeElement(t);
	}

	private void taskAll() {
		while (true) {
			Object[] now;
			synchronized (this) {
				if (members.isEmpty()) {
					thread = null;
					return;
				}
				// A snapshot is taken under the lock, so members can be added or removed while
				// tasks run.
				now = members.toArray();
			}
			for (int i = 0; i < now.length; i++) {
				Tasking t = (Tasking) now[i];
				try {
					t.task();
				} catch (QTException e) {
					// stopTasking removes the failing member from this thread.
					t.stopTasking();
				} catch (QTRuntimeException e) {
					t.stopTasking();
				}
			}
			// An interrupt only cuts the sleep short, and the loop goes on.
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
			}
		}
	}
}
