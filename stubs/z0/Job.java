// Stand-in for the Job of the library that app.events.Scheduler names: a declaration only.
package z0;

public abstract class Job {

	public enum Priority {
	}
}
