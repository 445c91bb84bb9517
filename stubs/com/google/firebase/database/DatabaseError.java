// Stand-in for firebase-database: a small local realtime tree (see README).
package com.google.firebase.database;

/** Why a listener was cancelled. The local tree never cancels; fromException is for callers. */
public class DatabaseError {
    public static final int UNKNOWN_ERROR = -999;
    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(UNKNOWN_ERROR, "An unknown error occurred: " + e);
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public DatabaseException toException() { return new DatabaseException("Firebase Database error: " + message); }
}

