// Stand-in for Google Analytics HitBuilders (the real analytics service can't be had here): TimingBuilder builds a
// timing hit as a parameter map with the usual keys (&t, &utc, &utv, &utt, &utl).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class TimingBuilder {
        private final Map<String, String> map = new HashMap<>();
        public TimingBuilder() { map.put("&t", "timing"); }
        public TimingBuilder setCategory(String category) { map.put("&utc", category); return this; }
        public TimingBuilder setVariable(String variable) { map.put("&utv", variable); return this; }
        public TimingBuilder setValue(long value) { map.put("&utt", Long.toString(value)); return this; }
        public TimingBuilder setLabel(String label) { map.put("&utl", label); return this; }
        public Map<String, String> build() { return new HashMap<>(map); }
    }
}
