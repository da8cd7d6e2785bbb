/*
 * Asks for motion access through Senses.reach, then listens to the default step-counter sensor.
 * Each reading feeds one shared Round, whose count and words go to the Steps callback; stop
 * unregisters and returns the Round's count.
 */
package io.torrafen.arc.alpha2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns step-counter ticks into the Round and publishes them, while a
 * round runs.
 */
final class MotionRound implements SensorEventListener {

  interface Steps {
    /** steps < 0 means there is no step count; the reason reads in words. */
    void steps(long steps, String words);
  }

  private final Context app;
  private final DrivingRules.Round round = new DrivingRules.Round();
  private Steps out;
  private boolean on;
  /**
   * Cleared by stop, so a grant that arrives after stop registers nothing.
   */
  private boolean wanted;

  MotionRound(Context c) { this.app = c.getApplicationContext(); }

  void start(Context c, Steps out) {
    this.out = out;
    wanted = true;
    Senses.reach(c, "motion",
        "Steps make the round: the walk is the round, and nothing says where.",
        granted -> {
          if (!granted) {
            // Reads the callback at answer time, since a later start may have replaced it.
            Steps so = this.out;
            if (so != null) so.steps(-1, "Motion & steps is off or not allowed");
            return;
          }
          if (!wanted) return;
          SensorManager mgr = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
          Sensor sensor = (mgr == null) ? null : mgr.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
          if (sensor != null) {
            // Records whether registration took, so stop only unregisters a live listener.
            on = mgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
          } else {
            Steps so = this.out;
            if (so != null) so.steps(-1, "This phone has no step counter");
          }
        });
  }

  long stop() {
    if (on) {
      SensorManager mgr = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
      if (mgr != null) mgr.unregisterListener(this);
    }
    on = false;
    wanted = false;
    // The Round is never reset here, so a later start keeps adding to this count.
    return round.steps;
  }

  @Override public void onSensorChanged(SensorEvent e) {
    // The step counter reports a running total since boot as a float.
    round.step((long) e.values[0]);
    Steps so = out;
    if (so != null) so.steps(round.steps, round.words());
  }

  @Override public void onAccuracyChanged(Sensor s, int a) {}
}
