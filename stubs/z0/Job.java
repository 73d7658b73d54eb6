// Stand-in for the event-transport library's Job: a declaration only, for Scheduler.
package z0;

public abstract class Job {

	public enum Priority {
	}
}
