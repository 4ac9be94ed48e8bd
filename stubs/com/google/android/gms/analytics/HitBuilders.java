// Stand-in for Google Analytics HitBuilders (the real analytics service can't be had here): TimingBuilder builds a
// timing hit as a map of its values.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class TimingBuilder {
        private final Map<String, String> map = new HashMap<>();
        public TimingBuilder setCategory(String category) { map.put("category", category); return this; }
        public TimingBuilder setVariable(String variable) { map.put("variable", variable); return this; }
        public TimingBuilder setValue(long value) { map.put("value", Long.toString(value)); return this; }
        public TimingBuilder setLabel(String label) { map.put("label", label); return this; }
        public Map<String, String> build() { return new HashMap<>(map); }
    }
}
