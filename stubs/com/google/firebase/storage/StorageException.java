// Stand-in for firebase-storage: files copied to a local folder (see README).
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

/** Why a storage operation failed. */
public class StorageException extends FirebaseException {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    private final int errorCode;

    StorageException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
