/*
 * Scheduling contract: schedule by delta, priority and tag, expose a clock, and flush.
 */
package app.events;

import z0.Clock;
import z0.Job;

public interface Scheduler {
  void schedule(long delta, Job.Priority priority, String tag);

  Clock getClock();

  void flush();
}
