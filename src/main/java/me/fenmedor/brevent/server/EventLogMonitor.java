/*
 * Reads event-log records from system_server through a native reader, filters them by tag and user
 * switch, and forwards them to the handler bridge as messages. run() loops over passes: it marks
 * the system property "ko", gets the pid from LogReader and hands this object to readEvents as the
 * callback. accept() sets the property to "ok" the first time it runs in a pass, and onEvent()
 * turns each record into a map through EventParser and queues messages by event type. The fields
 * ready, switchId, lastData and reclaimRequested carry state between these callbacks and passes.
 */
package me.fenmedor.brevent.server;

import android.os.Message;
import android.os.SystemProperties;
import android.util.EventLog;

import java.io.IOException;
import java.util.Objects;

import android.util.ArrayMap;
import me.fenmedor.EventHandler;
import me.fenmedor.LogReader;

class EventLogMonitor implements Runnable, EventHandler {

    private final EventHandlerBridge handler;
    private final EventParser eventParser;
    private final int switchTag;
    private int switchId;
    private volatile boolean ready;
    private ArrayMap<String, Object> lastData;
    private boolean reclaimRequested;

    /**
     * switchId starts as the current user id, and switchTag holds whatever register(3) returns;
     * both accept() and onEvent() compare incoming tags against that tag.
     */
    EventLogMonitor(EventHandlerBridge handler) throws IOException {
        this.handler = handler;
        this.eventParser = new EventParser();
        this.switchId = EventSupport.currentUserId();
        this.switchTag = eventParser.register(3);
    }

    private boolean isActivityEvent(int type, ArrayMap<String, Object> data) {
        return type == 1 && "activity".equals(data.get("type"));
    }

    public static boolean isLogTagKo() {
        return "ko".equals(SystemProperties.get("log.tag.brevent.event", ""));
    }

    /**
     * The payload can be null, an array or a single value; a single value is wrapped so
     * EventParser always gets an Object[], and null yields an empty map.
     */
    private ArrayMap<String, Object> toData(int tag, EventLog.Event event) {
        Object data = event.getData();
        if (data == null) {
            return new ArrayMap<>();
        } else if (data.getClass().isArray()) {
            return eventParser.toData(tag, (Object[]) data);
        } else {
            return eventParser.toData(tag, new Object[]{data});
        }
    }

    public static boolean isLogTagOk() {
        return "ok".equals(SystemProperties.get("log.tag.brevent.event", ""));
    }

    @Override
    public boolean accept(int tag) {
        // run() resets ready before each pass, so the property is written once per pass, on the
        // first tag offered.
        if (!ready) {
            ready = true;
            SystemProperties.set("log.tag.brevent.event", "ok");
        }
        // && binds tighter than ||: the switch tag is always accepted, other tags only while the
        // switch id is filterUserId and the parser does not ignore them.
        return tag == switchTag || switchId == EventSupport.filterUserId && !eventParser.isIgnored(tag);
    }

    @Override
    public void onEvent(EventLog.Event event) {
        int tag = event.getTag();
        int type = eventParser.typeOf(tag);
        ArrayMap<String, Object> data = toData(tag, event);
        ServerLog.logSeparator();
        if (tag == switchTag) {
            // A switch event changes the switch id that accept() compares for later tags.
            switchId = (Integer) data.get("id");
            ServerLog.logVerbosePair("switch event: {}, data: {}", EventParser.nameOf(type), data);
        } else if (handler.shouldHandle(type, data)) {
            // The duplicate check compares map contents through ArrayMap equals, and only type-13
            // maps are kept in lastData.
            if (type == 13) {
                // skip repeated events with identical data
                if (Objects.equals(lastData, data)) {
                    return;
                }
                lastData = data;
            }
            ServerLog.logVerbosePair("event: {}, data: {}", EventParser.nameOf(type), data);
            Message message = handler.obtainMessage(1);
            message.arg1 = type;
            message.obj = data;
            boolean activity = isActivityEvent(type, data);
            // The finally block sends the type-1 message even if a notification call throws; for
            // an activity event, message 11 goes out both before and after it.
            try {
                if (activity || isProcessDeath(type)) {
                    handler.sendEmptyMessage(11);
                } else if (type == 13) {
                    handler.sendEmptyMessage(12);
                } else if (type == 4) {
                    // reclaimRequested is set only here, so this monitor calls requestReclaim at
                    // most once.
                    if (!reclaimRequested) {
                        reclaimRequested = true;
                        handler.requestReclaim();
                    }
                }
            } finally {
                handler.sendMessage(message);
                if (activity) {
                    handler.sendEmptyMessage(11);
                }
            }
        } else {
            ServerLog.logVerbosePair("ignore event: {}, data: {}", EventParser.nameOf(type), data);
        }
    }

    @Override
    public void onMessage(String message) {
        // Text from the reader is forwarded as a what-17 message that carries the string.
        Message msg = handler.obtainMessage(17);
        msg.obj = message;
        msg.sendToTarget();
    }

    @Override
    public void run() {
        int pid;
        int n;
        try {
            while (true) {
                ready = false;
                pid = LogReader.getPid();
                SystemProperties.set("log.tag.brevent.event", "ko");
                ServerLog.logInfo("system_server: " + pid);
                n = LogReader.readEvents(pid, this);
                ServerLog.logWarning("read events: " + n);
                // Still "ko" means this pass accepted nothing, so the reader is treated as
                // unusable and reading stops; the app is told.
                if (!isLogTagOk()) {
                    break;
                }
                // n is the count returned by readEvents; a pass that reports zero skips
                // handleEvents.
                if (n != 0) {
                    handler.handleEvents(n);
                }
            }
            ServerLog.logError("cannot read events");
            EventSupport.stop();
        } catch (UnsatisfiedLinkError e) {
            ServerLog.logWarningException("cannot load native reader", e);
            SystemProperties.set("log.tag.brevent.event", "ko");
        }
    }

    /**
     * Types 2 and 10 both count as process death, which triggers message 11 just as an activity
     * event does.
     */
    private boolean isProcessDeath(int type) {
        return type == 2 || type == 10;
    }
}
