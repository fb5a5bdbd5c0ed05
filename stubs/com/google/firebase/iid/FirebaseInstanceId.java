/*
 * Stand-in for Firebase Instance ID. On a device, registration tokens come from Google Play
 * services, which no machine here has. This hands out one new random token per sender and scope
 * and keeps it for later calls.
 */
package com.google.firebase.iid;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final Map<String, String> tokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never blocks or throws here, unlike Firebase, where this call can throw IOException.
     */
    public synchronized String getToken(String senderId, String scope) {
        String key = senderId + "/" + scope;
        if (!tokens.containsKey(key))
            tokens.put(key, UUID.randomUUID().toString());
        return tokens.get(key);
    }
}
