// Stand-in for the event-transport library's Clock: a declaration only, for Scheduler.
package z0;

public interface Clock {
}
