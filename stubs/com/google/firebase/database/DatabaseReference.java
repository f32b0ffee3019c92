// Stand-in for the Firebase Realtime Database client: see FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DatabaseReference {

    private final String path;
    private final Set<ValueEventListener> listeners = new HashSet<>();

    DatabaseReference(String path) {
        this.path = path;
    }

    /** Reads the document once and posts its child at this path to the main looper, as the client answers. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        listeners.add(listener);
        Handler main = new Handler(Looper.getMainLooper());
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("database.file", "stubs/database.json")))) {
            Object value = new Gson().fromJson(reader, Object.class);
            for (String key : path.split("/")) {
                if (!key.isEmpty()) {
                    value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
                }
            }
            DataSnapshot snapshot = new DataSnapshot(value);
            main.post(() -> {
                if (listeners.contains(listener)) listener.onDataChange(snapshot);
            });
        } catch (Exception e) {
            DatabaseError error = new DatabaseError(e.toString());
            main.post(() -> {
                if (listeners.contains(listener)) listener.onCancelled(error);
            });
        }
        return listener;
    }

    /** After this the listener hears nothing more, not even an answer already on its way. */
    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }
}
