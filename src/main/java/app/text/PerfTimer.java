package app.text;

import java.util.concurrent.TimeUnit;

/**
 * Measures intervals between start and stop: how many there were, their summed and longest
 * duration. While inactive, start and stop measure nothing.
 */
public class PerfTimer {
   // Number of measured intervals since the last reset.
   public long total;

   public long m_totalNanos;
   public long m_maxNanos;
   public long m_startNanos;
   public boolean m_running;
   public final String m_name;
   public boolean enabled;

   public PerfTimer() {
      this("", true);
   }

   /**
    * The name starts the summary text; a timer built disabled measures nothing until enabled.
    */
   public PerfTimer(String name, boolean enabled) {
      m_name = name;
      this.enabled = enabled;
   }

   public void setActive(boolean active) {
      enabled = active;
   }

   public void start() {
      if (enabled) {
         m_startNanos = System.nanoTime();
         m_running = true;
      }
   }

   public void stop() {
      if (enabled && m_running) {
         long nanos = System.nanoTime() - m_startNanos;
         m_running = false;
         total++;
         m_totalNanos += nanos;
         m_maxNanos = Math.max(m_maxNanos, nanos);
      }
   }

   public void reset() {
      total = 0;
      m_totalNanos = 0;
      m_maxNanos = 0;
      m_running = false;
   }

   /**
    * Time since the last start while running, else the summed length of the measured intervals.
    */
   public long elapsedNanos() {
      return m_running ? System.nanoTime() - m_startNanos : m_totalNanos;
   }

   public String elapsedText() {
      return TimeUnit.NANOSECONDS.toMillis(elapsedNanos()) + "ms";
   }

   public String summary() {
      long avgMicros = total > 0 ? TimeUnit.NANOSECONDS.toMicros(m_totalNanos / total) : 0;
      return m_name + " count=" + total + " total=" + TimeUnit.NANOSECONDS.toMillis(m_totalNanos) + "ms avg=" + avgMicros
            + "us max=" + TimeUnit.NANOSECONDS.toMicros(m_maxNanos) + "us";
   }
}
