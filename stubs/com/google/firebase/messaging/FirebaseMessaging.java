// Stand-in for Firebase Cloud Messaging: not the real SDK; no messages arrive. It keeps the topics
// it is subscribed to in subscribedTopics, so a test can read them back. subscribeToTopic and
// unsubscribeFromTopic return nothing (the real ones return a Task that the app ignores).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    /** Topics currently subscribed, in the order first subscribed. */
    public final Set<String> subscribedTopics = Collections.synchronizedSet(new LinkedHashSet<>());

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public void subscribeToTopic(String topic) {
        // Keeps any string as given, whereas Firebase rejects topic names outside its allowed
        // characters and length.
        subscribedTopics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        subscribedTopics.remove(topic);
    }
}
