// Stand-in for the Firebase Realtime Database client: see FirebaseDatabase.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The data as Map, List, String, number or Boolean; null where there is none. */
    public Object getValue() {
        return value;
    }
}
