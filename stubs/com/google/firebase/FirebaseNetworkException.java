// Stand-in for com.google.firebase.FirebaseNetworkException (Firebase): the failure of a call that could not reach the network.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) { super(message); }
}
