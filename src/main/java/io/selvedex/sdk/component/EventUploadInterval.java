package io.selvedex.sdk.component;

import io.selvedex.sdk.configuration.ControllerListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * How queued events are uploaded besides at the end of a session: once the queue holds
 * countThreshold events (CUSTOM_TIME), or every intervalMillis (TIME_PERIOD); a timer left running
 * uploads only while the mode is TIME_PERIOD.
 */
public class EventUploadInterval {
    public enum Mode { NONE, CUSTOM_TIME, TIME_PERIOD }

    /**
     * NONE until configured; no count or timer upload applies then.
     */
    public Mode mode = Mode.NONE;
    public int countThreshold;
    public long intervalMillis;
    public Timer timer;
    public ControllerListener listener;

    public static class InstanceHolder {
        private static final EventUploadInterval INSTANCE = new EventUploadInterval();

        public static EventUploadInterval getInstance() {
            return INSTANCE;
        }
    }

    public static class UploadTask extends TimerTask {
        private final EventUploadInterval interval;

        public UploadTask(EventUploadInterval interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            // Checked on every tick, so leaving TIME_PERIOD stops uploads without cancelling the
            // timer.
            if (interval.mode == Mode.TIME_PERIOD) {
                interval.listener.onUploadTime();
            }
        }
    }
}
