/*
 * Callback contract of LogReader.readEvents: every event read is first offered by tag to accept,
 * accepted ones go to onEvent, and failures of the read itself arrive as text through onMessage.
 */
package me.fenmedor;

import android.util.EventLog;

/**
 * Receives what LogReader reads from the event log.
 */
public interface EventHandler {

    /**
     * Whether the event with this tag is wanted; asked for every event read.
     */
    boolean accept(int tag);

    void onEvent(EventLog.Event event);

    /**
     * A message of the reader itself (an error that ended the read).
     */
    void onMessage(String message);

}
