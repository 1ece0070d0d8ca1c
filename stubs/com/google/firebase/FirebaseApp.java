/*
 * Stand-in for Firebase's FirebaseApp (firebase-core is not served): the members the push
 * code calls.
 */
package com.google.firebase;

public class FirebaseApp {

    private FirebaseOptions options;

    public FirebaseOptions getOptions() {
        return options;
    }
}
