// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database): why a read was cancelled.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) { this.message = message; }

    public DatabaseException toException() { return new DatabaseException("Firebase Database error: " + message); }
}
