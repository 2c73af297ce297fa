package com.nornedex.agent;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The local history: sessions and their messages in a SQLite database in the app's private
 * storage. The current session's id is kept in prefs so the next launch comes back to it.
 */
final class ConversationStore extends SQLiteOpenHelper {
    static final class Session {
        final String id;
        final String preview;
        Session(String id, String preview) { this.id = id; this.preview = preview; }
    }

    static final class Message {
        final String role;
        final String text;
        Message(String role, String text) { this.role = role; this.text = text; }
    }

    private final SharedPreferences prefs;

    ConversationStore(Context context) {
        super(context, "conversations.db", null, 1);
        prefs = context.getSharedPreferences("conversations", Context.MODE_PRIVATE);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sessions (id TEXT PRIMARY KEY, created INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, session TEXT NOT NULL, role TEXT NOT NULL, text TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) { }

    /** The session last selected or created, else a new one. */
    String ensureSession() {
        String id = prefs.getString("current_session", null);
        if (id != null) {
            try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM sessions WHERE id = ?", new String[]{id})) {
                if (c.moveToFirst()) return id;
            }
        }
        return newSession();
    }

    String newSession() {
        String id = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("created", System.currentTimeMillis());
        getWritableDatabase().insert("sessions", null, values);
        selectSession(id);
        return id;
    }

    void selectSession(String id) { prefs.edit().putString("current_session", id).apply(); }

    /** Sessions that hold at least one message, newest first; the preview is the first message. */
    List<Session> getSessions() {
        List<Session> sessions = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT s.id, (SELECT m.text FROM messages m WHERE m.session = s.id ORDER BY m.id LIMIT 1) AS preview FROM sessions s"
                + " WHERE EXISTS (SELECT 1 FROM messages m WHERE m.session = s.id) ORDER BY s.created DESC, s.rowid DESC", null)) {
            while (c.moveToNext()) sessions.add(new Session(c.getString(0), c.getString(1)));
        }
        return sessions;
    }

    List<Message> getMessages(String sessionId) {
        List<Message> messages = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT role, text FROM messages WHERE session = ? ORDER BY id", new String[]{sessionId})) {
            while (c.moveToNext()) messages.add(new Message(c.getString(0), c.getString(1)));
        }
        return messages;
    }

    void append(String sessionId, String role, String text) {
        ContentValues values = new ContentValues();
        values.put("session", sessionId);
        values.put("role", role);
        values.put("text", text);
        getWritableDatabase().insert("messages", null, values);
    }

    /** The latest turns, oldest first, one "用户：" or "帮老师：" line each, in at most maxChars. */
    String recentContext(String sessionId, int maxChars) {
        StringBuilder context = new StringBuilder();
        List<Message> messages = getMessages(sessionId);
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            String line = ("assistant".equals(m.role) ? "帮老师：" : "用户：") + m.text + "\n";
            if (context.length() + line.length() > maxChars) break;
            context.insert(0, line);
        }
        return context.toString();
    }

    void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("messages", null, null);
        db.delete("sessions", null, null);
        prefs.edit().remove("current_session").apply();
    }
}
