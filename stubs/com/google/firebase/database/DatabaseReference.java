// Stand-in for the Firebase Realtime Database client: see FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /** Reads the document once and posts its child at this path to the main looper, as the client answers. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("database.file", "stubs/database.json")))) {
            Object value = new Gson().fromJson(reader, Object.class);
            for (String key : path.split("/")) {
                if (!key.isEmpty()) {
                    value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
                }
            }
            DataSnapshot snapshot = new DataSnapshot(value);
            main.post(() -> listener.onDataChange(snapshot));
        } catch (Exception e) {
            DatabaseError error = new DatabaseError(e.toString());
            main.post(() -> listener.onCancelled(error));
        }
        return listener;
    }
}
