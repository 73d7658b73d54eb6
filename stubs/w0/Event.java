// Stand-in for the event-transport library's Event: a declaration only, for EventStore.
package w0;

public abstract class Event {
}
