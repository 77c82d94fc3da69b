/*
 * Wraps one payment server answer: an error text when there was no reply, otherwise the reply's
 * JSON object. getMessage and getStatus read the reply when it is present, and otherwise fall back
 * to the error text or to -1.
 */
package me.fenmedor.brevent.ui;

import org.json.JSONObject;

/**
 * Answer of the payment server: either an error text, or the JSON object of a successful reply.
 */
public class AlipayResult {

    private final String error;

    private final JSONObject object;

    public AlipayResult(String error, JSONObject object) {
        this.error = error;
        this.object = object;
    }

    public String getError() {
        return error;
    }

    public JSONObject getObject() {
        return object;
    }

    /**
     * The error on failure, else the reply's own message (may be empty).
     */
    public String getMessage() {
        if (object == null) {
            return error;
        }
        // optString gives an empty string when the reply has no "message" key.
        return object.optString("message");
    }

    /**
     * The reply's status; -1 when there is no reply.
     */
    public int getStatus() {
        if (object == null) {
            return -1;
        }
        // optInt also falls back to -1 when "status" is missing or cannot be read as a number, so
        // -1 cannot tell "no reply" from "reply without status".
        return object.optInt("status", -1);
    }

}
