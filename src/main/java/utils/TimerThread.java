/*
 * Thread that sleeps the initial delay, then runs the task and, unless the rate is 0, keeps
 * running it with a pause of m_rate after each run. The static factories build and start it in one
 * step, and cancel stops it by interrupting. An exception from the task is logged and does not end
 * the loop.
 */
package utils;

import app.threads.DumpableThread;

public class TimerThread extends DumpableThread{

    public final long m_delay;
    public final long m_rate;
    public final Runnable m_task;

    public TimerThread(String name, long delay, long rate, Runnable task) {
        super(name);
        m_delay = delay;
        m_rate = rate;
        m_task = task;
    }

    public static TimerThread startOneShot(String name, long delay, Runnable task) {
        TimerThread timerThread = new TimerThread(name, delay, 0, task);
        timerThread.start();
        return timerThread;
    }

    public static TimerThread startRepeating(String name, long delay, long rate, Runnable task) {
        TimerThread timerThread = new TimerThread(name, delay, rate, task);
        timerThread.start();
        return timerThread;
    }

    /**
     * An interrupt during the initial delay returns without running the task even once.
     */
    @Override
    public void runTarget() {
        try {
            sleep(m_delay);
        } catch (InterruptedException e) {
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage(StringUtils.concat3("Timer ", getName(), " interrupted"));
            }
            return;
        }

        while (isAlive() && isRunning()) {
            try {
                m_task.run();
            } catch (Throwable e) {
                CommonUtils2.logErrorWithCause(StringUtils.concat4("Error execution timer ", getName(), " task: ",
                        LogDispatcher.describeThrowable(e)), e);
            }
            if (m_rate == 0) {
                // one shot timers only
                break;
            }
            // The pause comes after the task finishes, so the period is run time plus m_rate. If
            // cancel interrupts while the task is running, the interrupt status stays set and this
            // sleep throws at once, ending the loop.
            try {
                sleep(m_rate);
            } catch (InterruptedException e) {
                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logMessage(StringUtils.concat3("Timer ", getName(), " interrupted"));
                }
                break;
            }
        }
    }

    /**
     * Does nothing once the thread has ended.
     */
    public void cancel() {
        if (isAlive()) {
            interrupt();
        }
    }

}
