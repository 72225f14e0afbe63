// Stand-in for Firebase Analytics: not the real SDK; sends nothing. It keeps what it is told:
// loggedEvents lists each logEvent call in order, userProperties holds the latest value of each
// user property, so a test can read them back.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Every logged event, oldest first. */
    public final List<Event> loggedEvents = Collections.synchronizedList(new ArrayList<>());
    /** Name to value; setting null removes the property. */
    public final Map<String, String> userProperties = Collections.synchronizedMap(new LinkedHashMap<>());

    private FirebaseAnalytics() {
    }

    /** One instance per process, whatever the context. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /** The bundle is kept as given (null when the event has no parameters). */
    public void logEvent(String name, Bundle params) {
        // Keeps any name and bundle, whereas Firebase checks event names and parameters and drops
        // invalid events.
        loggedEvents.add(new Event(name, params));
    }

    public void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public static final class Event {
        public final String name;
        public final Bundle params;

        public Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }
}
