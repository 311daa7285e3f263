/*
 * Records one touch gesture and turns it into a JSON object for the controller's event queue.
 * setStartPoint and setEndPoint fill the began sequence, while moved is filled through its public
 * field. toJson scales every raw time by the controller's timeMultiplier as read at serialization
 * time, so a multiplier of 0.5 turns a start time of 400 into 200.0.
 */
package com.fenroza.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TouchEvent {
    /**
     * Captured when the event is created, which builds the controller if none exists yet.
     */
    ApxController controller = ApxController.getInstance();
    public String eventType = "multi-touch";
    private String direction;
    private boolean multiTouch = false;
    public String eventView;
    public int eventViewId;
    public String eventViewText;
    public long startTime = 0;
    private long endTime = 0;
    private int windowPosition = 0;
    private TouchSequence began = new TouchSequence();
    public TouchSequence moved = new TouchSequence();

    public final class TouchSequence {
        public TouchPoint start;
        public TouchPoint end;

        private TouchSequence() {
        }
    }

    /**
     * Inner class, so toJson can read the enclosing event's controller for time scaling.
     */
    public final class TouchPoint {
        private float posX;
        private float posY;
        private long timestamp;

        public TouchPoint(float x, float y, long timestamp) {
            this.posX = x;
            this.posY = y;
            this.timestamp = timestamp;
        }

        final JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("x", (double) this.posX);
                json.put("y", (double) this.posY);
                json.put("timestamp", ((double) this.timestamp) * TouchEvent.this.controller.timeMultiplier);
            } catch (JSONException e) {
            }
            return json;
        }
    }

    public final void setType(String type, String direction) {
        this.eventType = type;
        this.direction = direction;
    }

    /**
     * Resets endTime to the start time, so a gesture with no end point reports equal start and end
     * times.
     */
    public final void setStartPoint(float x, float y, long time) {
        this.startTime = time;
        this.endTime = time;
        TouchPoint touchPoint = new TouchPoint(x, y, time);
        this.began.start = touchPoint;
    }

    public final void setEndPoint(float x, float y, long time) {
        this.endTime = time;
        TouchPoint touchPoint = new TouchPoint(x, y, time);
        this.began.end = touchPoint;
    }

    /**
     * Serializes only the sequence's start point; callers add the end point where they need it.
     */
    private static JSONArray toJsonArray(TouchSequence touchSequence) {
        JSONArray points = new JSONArray();
        if (touchSequence.start != null) {
            points.put(touchSequence.start.toJson());
        }
        return points;
    }

    public final JSONObject toJson() {
        JSONArray movedArray;
        JSONObject json = new JSONObject();
        try {
            json.put("event_type", this.eventType);
            json.put("direction", this.direction);
            json.put("event_view", this.eventView == null ? "unknown" : this.eventView);
            json.put("event_view_text", this.eventViewText);
            json.put("event_view_id", this.eventViewId);
            json.put("is_multi_touch", this.multiTouch);
            json.put("start_time", ((double) this.startTime) * this.controller.timeMultiplier);
            json.put("began", toJsonArray(this.began));
            // Without a moved start point, moved is put as null, which leaves the key out of the
            // JSON.
            if (this.moved.start == null) {
                movedArray = null;
            } else {
                movedArray = toJsonArray(this.moved);
                if (this.moved.end != null) {
                    movedArray.put(this.moved.end.toJson());
                }
            }
            json.put("moved", movedArray);
            JSONArray endedArray = new JSONArray();
            // The began end point is reported under ended, while began holds only the start point.
            if (this.began.end != null) {
                endedArray.put(this.began.end.toJson());
            }
            json.put("ended", endedArray);
            json.put("end_time", ((double) this.endTime) * this.controller.timeMultiplier);
            json.put("window_position", this.windowPosition);
        } catch (Exception e) {
        }
        // An exception leaves a partly filled object, which is still returned.
        return json;
    }
}
