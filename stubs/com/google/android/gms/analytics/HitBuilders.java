// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders: builds the field map
// of an event or a screen view hit for Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder() {
            fields.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public ScreenViewBuilder() {
            fields.put("&t", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }
}
