// Stand-in for the Firebase Realtime Database client (firebase-database is not served and its server
// can't be had): the database is the JSON document at the path that the system property "database.file"
// gives, by default stubs/database.json.
package com.google.firebase.database;

public class FirebaseDatabase {

    public static FirebaseDatabase getInstance() {
        return new FirebaseDatabase();
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
