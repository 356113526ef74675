/*
 * Stand-in for the device's metrics service (not part of this app), which the OS serves as the
 * system service "com.amazon.client.metrics.api". Recorded events are kept and logged.
 */
package com.amazon.client.metrics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MetricsFactory {

    private final List<MetricEvent> mRecorded = new ArrayList<>();

    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    public synchronized void record(MetricEvent event) {
        mRecorded.add(event);
        Log.i("MetricsService", "recorded " + event);
    }

    public synchronized List<MetricEvent> getRecordedEvents() {
        return new ArrayList<>(mRecorded);
    }
}
