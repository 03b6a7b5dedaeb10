/*
 * Posted by LoadTask once a rebuild finishes. It passes the refreshed URL to the owner's observer
 * and does nothing when no observer is set.
 */
package com.meltario.freeway.android;

class NotifyTask implements Runnable {
  final LoadTask task;

  NotifyTask(LoadTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    if (this.task.owner.observer != null) {
      this.task.owner.observer.onRefreshed(this.task.url);
    }
  }
}
