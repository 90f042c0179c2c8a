/*
 * Stand-in for the Firebase Realtime Database client: a small working replacement that keeps one
 * in-memory tree per process in place of the server. Only the members the app calls are here.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** The whole tree: each node a sorted map of its children, each leaf a String, Number or Boolean. */
    final Map<String, Object> root = new TreeMap<>();
    private long pushCount;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /** A new key, unique and later in sort order than every key made before it. */
    synchronized String nextPushKey() {
        return String.format("-K%015d", ++pushCount);
    }
}
