/*
 * Stand-in for Firebase's FirebaseOptions (firebase-core is not served): the sender id that
 * the push code asks a token for.
 */
package com.google.firebase;

public class FirebaseOptions {

    private String gcmSenderId;

    public String getGcmSenderId() {
        return gcmSenderId;
    }
}
