// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.HitBuilders), written from the app's calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders of hit parameter maps. */
public final class HitBuilders {
    private HitBuilders() {
    }

    /** Collects hit parameters. */
    protected static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> mParams = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        T set(String key, String value) {
            mParams.put(key, value);
            return (T) this;
        }

        /** Keeps the campaign URL with the hit. */
        public T setCampaignParamsFromUrl(String url) {
            return set("&cu", url);
        }

        /** A copy of the parameters. */
        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    /** A screen view hit. */
    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("&t", "screenview");
        }
    }

    /** An event hit. */
    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder(String category, String action) {
            this();
            setCategory(category);
            setAction(action);
        }

        /** Sets the category. */
        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        /** Sets the action. */
        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        /** Sets the label. */
        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        /** Sets the value. */
        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    /** A timing hit. */
    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder(String category, String variable, long value) {
            set("&t", "timing");
            set("&utc", category);
            set("&utv", variable);
            set("&utt", Long.toString(value));
        }
    }
}
