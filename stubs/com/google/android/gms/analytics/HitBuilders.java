// Stand-in for the Google Analytics hit builders: the tracker drops hits, so a built hit is empty.
package com.google.android.gms.analytics;

import java.util.Collections;
import java.util.Map;

public class HitBuilders {
    public static class AppViewBuilder {
        public Map<String, String> build() {
            return Collections.emptyMap();
        }
    }

    public static class EventBuilder {
        /**
         * Setters keep nothing; the real hit carries category, action and label.
         */
        public EventBuilder setCategory(String category) {
            return this;
        }

        public EventBuilder setAction(String action) {
            return this;
        }

        public EventBuilder setLabel(String label) {
            return this;
        }

        public Map<String, String> build() {
            return Collections.emptyMap();
        }
    }
}
