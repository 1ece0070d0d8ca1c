/*
 * Stand-in for Firebase's FirebaseInstanceId (a push token service): one random id per
 * FirebaseApp, and tokens made from it.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final Map<FirebaseApp, FirebaseInstanceId> instances = new HashMap<>();

    private final String id = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instance = instances.get(app);
        if (instance == null) {
            instance = new FirebaseInstanceId();
            instances.put(app, instance);
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // Unlike Firebase, which gets each token from its servers, this stub builds the token
        // locally from the random id, scope and sender.
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
