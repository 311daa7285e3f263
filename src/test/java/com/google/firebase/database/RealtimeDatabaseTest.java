package com.google.firebase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contract of the in-memory realtime database replacement that the app's screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeDatabaseTest {

    private final List<Object> seen = new ArrayList<>();

    private ValueEventListener recordValues() {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                seen.add(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
    }

    @Test
    public void valueListenerSeesWritesUnderItFromAnotherReference() {
        DatabaseReference room = FirebaseDatabase.getInstance().getReferenceFromUrl("https://one.example/rooms/r1");
        room.addValueEventListener(recordValues());
        FirebaseDatabase.getInstance().getReferenceFromUrl("https://two.example/rooms/r1/users/u1/status").setValue("Online");
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(seen.get(0));
        Map<?, ?> users = (Map<?, ?>) ((Map<?, ?>) seen.get(1)).get("users");
        assertEquals("Online", ((Map<?, ?>) users.get("u1")).get("status"));

        room.child("users/u1/status").removeValue();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, seen.size());
        assertNull(seen.get(2));
    }

    @Test
    public void childAddedFiresForEachPushInOrder() {
        DatabaseReference messages = FirebaseDatabase.getInstance().getReferenceFromUrl("https://db.example/rooms/r2/messages");
        final List<String> added = new ArrayList<>();
        messages.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                added.add(snapshot.child("text").getValue(String.class) + "<" + previousChildName);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                added.add("changed " + snapshot.getKey());
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Map<String, Object> first = new HashMap<>();
        first.put("text", "hi");
        DatabaseReference firstRef = messages.push();
        firstRef.setValue(first);
        Map<String, Object> second = new HashMap<>();
        second.put("text", "there");
        messages.push().setValue(second);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("hi<null", added.get(0));
        assertEquals("there<" + firstRef.getKey(), added.get(1));
        assertEquals(2, added.size());
    }

    @Test
    public void goOfflineRunsOnDisconnectWritesAndClearsConnected() {
        DatabaseReference status = FirebaseDatabase.getInstance().getReferenceFromUrl("https://db.example/users/u3/status");
        status.onDisconnect().setValue("Offline");
        status.setValue("Online");
        FirebaseDatabase.getInstance().getReferenceFromUrl("https://db.example/.info/connected").addValueEventListener(recordValues());
        status.addValueEventListener(recordValues());
        shadowOf(Looper.getMainLooper()).idle();
        DatabaseReference.goOffline();
        shadowOf(Looper.getMainLooper()).idle();
        DatabaseReference.goOnline();

        assertEquals(true, seen.get(0));
        assertEquals("Online", seen.get(1));
        assertEquals(false, seen.get(2));
        assertEquals("Offline", seen.get(3));
    }

    @Test
    public void limitToLastKeepsTheNewestChildren() {
        DatabaseReference viewing = FirebaseDatabase.getInstance().getReferenceFromUrl("https://db.example/posts/p4/viewing");
        viewing.child("a").setValue("first");
        viewing.child("b").setValue("second");
        final List<String> events = new ArrayList<>();
        viewing.limitToLast(1).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                events.add("+" + snapshot.getKey());
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                events.add("-" + snapshot.getKey());
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        viewing.child("c").setValue("third");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(java.util.Arrays.asList("+b", "-b", "+c"), events);
    }

    public static class Message {
        private String text;
        private boolean hidden;
        private long count;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }
    }

    @Test
    public void objectsAreStoredByTheirPropertiesAndReadBack() {
        Message message = new Message();
        message.setText("hello");
        message.setHidden(true);
        message.setCount(3);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://db.example/rooms/r5/messages").push();
        ref.setValue(message);
        final List<DataSnapshot> read = new ArrayList<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read.add(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        Message back = read.get(0).getValue(Message.class);
        assertEquals("hello", back.getText());
        assertEquals(true, back.isHidden());
        assertEquals(3L, back.getCount());
        assertEquals(3L, ((Map<?, ?>) read.get(0).getValue()).get("count"));
    }
}
