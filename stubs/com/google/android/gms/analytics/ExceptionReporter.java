// Stand-in for Google Analytics' ExceptionReporter (the analytics service can't be had here): it
// sends an uncaught exception as a fatal exception hit, then hands it to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler
{
  final Tracker tracker;
  final Thread.UncaughtExceptionHandler previous;

  public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context)
  {
    this.tracker = tracker;
    this.previous = previous;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable error)
  {
    tracker.send(new HitBuilders.ExceptionBuilder()
      .setDescription(error + " in thread " + thread.getName())
      .setFatal(true)
      .build());
    // The process is about to end: hits waiting for the dispatch period go now.
    tracker.analytics.dispatchLocalHits();
    if (previous != null)
    {
      previous.uncaughtException(thread, error);
    }
  }
}
