package app.events;

import java.io.Closeable;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.runtime.TransportContext;

/**
 * The store extends Closeable, so holders must close it when finished.
 */
public interface EventStore extends Closeable {

  /**
   * Loads all entries in the back end.
   */
  Iterable loadAll();

  /**
   * Loads events for a given transport context.
   *
   * @param transportContext event transport context
   */
  Iterable loadEvents(TransportContext transportContext);

  /**
   * Checks if in a given transport context there are any events available.
   *
   * @param transportContext event transport context
   */
  boolean hasEvents(TransportContext transportContext);

  void deleteEvents(Iterable events);

  void markSent(Iterable events);

  /**
   * Gets the last event time for a given context.
   *
   * @param transportContext transport context
   */
  long getLastEventTime(TransportContext transportContext);

  /**
   * Sets the last event time for a given transport context.
   *
   * @param transportContext transport context
   * @param timestamp last event time
   */
  void setLastEventTime(TransportContext transportContext, long timestamp);

  int getEventCount();

  PersistedEvent persist(TransportContext transportContext, Event event);
}
