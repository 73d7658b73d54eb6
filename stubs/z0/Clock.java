// Stand-in for the Clock of the library that app.events.Scheduler names: a declaration only.
package z0;

public interface Clock {
}
