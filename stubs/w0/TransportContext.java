// Stand-in for the event-transport library's TransportContext: a declaration only, for EventStore.
package w0;

public abstract class TransportContext {
}
