/*
 * Sleeps until the next window boundary, where boundaries start at the top of the current hour and
 * repeat every window seconds.
 */
package com.ixvovia.common.util;

import com.ixvovia.common.log.Log;

import java.util.Calendar;
import java.util.Date;

public final class RunWindow {
  private final Calendar calendar;
  private final double window;

  public RunWindow(Calendar calendar, double window) {
    this.calendar = calendar;
    this.window = window;
  }

  public void waitWindow() {
    long t = System.currentTimeMillis();
    // Overwrites the passed Calendar. For a 900 s window at 10:07, it steps from 10:00 to 10:15,
    // the first boundary after now, and sleeps 8 minutes. A boundary equal to now is passed over
    // for the next one.
    calendar.setTime(new Date(t));
    calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
    calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
    calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
    while (true) {
      long to = calendar.getTime().getTime();
      if (to > t) {
        long toWait = to - t;
        if (Log.log().isInfoEnabled()) {
          Log.log().info("Waiting window: " + calendar.getTime() + " [" + toWait / 1000.0
                         + " seconds]");
        }
        try {
          Thread.sleep(toWait);
        } catch (InterruptedException ie) {
        }
        break;
      } else {
        calendar.add(Calendar.SECOND, (int) window);
      }
    }
  }
}
