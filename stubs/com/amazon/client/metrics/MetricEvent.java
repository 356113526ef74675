/* Stand-in for the device's metrics service (not part of this app): one event of named values. */
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {

    private final String mProgram;
    private final String mSource;
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public void addCounter(String name, double value) {
        mValues.put(name, value);
    }

    public void addTimer(String name, double millis) {
        mValues.put(name, millis);
    }

    public void addString(String name, String value) {
        mValues.put(name, value);
    }

    @Override
    public String toString() {
        return mProgram + "/" + mSource + mValues;
    }
}
