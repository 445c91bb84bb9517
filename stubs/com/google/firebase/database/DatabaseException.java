// Stand-in for firebase-database: a small local realtime tree (see README).
package com.google.firebase.database;

/** Thrown for bad paths, values that cannot be stored, and values that cannot be converted. */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) { super(message); }
    public DatabaseException(String message, Throwable cause) { super(message, cause); }
}
