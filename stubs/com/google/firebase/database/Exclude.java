// Stand-in for firebase-database: a small local realtime tree (see README).
package com.google.firebase.database;

import java.lang.annotation.*;

/** Marks a getter, setter or field that setValue/getValue must skip. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
