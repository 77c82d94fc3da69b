/*
 * Parses a window dump line by line as a LineListener, finding for one user the package that owns
 * each window line and whether it is visible. Window types are resolved by name through a table
 * read by reflection from the debug annotation on the type field, or by decoding a number. Only
 * six system types and the first application type are used. getPackageNames returns the visible
 * packages, unless the dump said Interactive false and nothing was visible. In that case it
 * returns the invisible packages that were also in the last saved visible set. lastTopPackages,
 * hasWindows and reported are static and shared by every parser.
 */
package me.fenmedor.brevent.server;

import android.text.TextUtils;
import android.view.ViewDebug;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import android.util.ArraySet;

public class WindowDumpParser implements DumpPipeReader.LineListener {

    /**
     * Built once at class load; empty if the type field cannot be found.
     */
    private static final Map<String, Integer> typeValues =
            Collections.unmodifiableMap(getWindowTypes());

    private final int userId;

    /**
     * Null until an Interactive: line appears; that line must come before the window lines for
     * invisible packages to be recorded.
     */
    private Boolean interactive;

    private final Collection<String> visiblePackages;
    private final Collection<String> invisiblePackages;

    private boolean inWindows;

    /**
     * Visible set saved from the most recent getPackageNames call whose dump was not reported as
     * non-interactive.
     */
    private static final Collection<String> lastTopPackages = new ArraySet<>();

    private static boolean hasWindows;
    /**
     * Process-wide, so getPackageNames logs at most one anomaly message for the life of the
     * process.
     */
    private static boolean reported;

    public WindowDumpParser(int userId) {
        this.userId = userId;
        this.visiblePackages = new ArraySet<>();
        this.invisiblePackages = new ArraySet<>();
    }

    /**
     * Maps the window type names from the ExportedProperty mapping of
     * WindowManager.LayoutParams.type to their values.
     */
    private static Map<String, Integer> getWindowTypes() {
        Field field;
        try {
            field = WindowManager.LayoutParams.class.getDeclaredField("type");
        } catch (NoSuchFieldException e) {
            return Collections.emptyMap();
        }
        ViewDebug.ExportedProperty exportedProperty = field.getAnnotation(ViewDebug.ExportedProperty.class);
        Map<String, Integer> result = new LinkedHashMap<>();
        if (exportedProperty != null) {
            for (ViewDebug.IntToString intToString : exportedProperty.mapping()) {
                // Keyed by the name with the int as value, the reverse of the annotation's
                // direction, so names from the dump can be looked up.
                result.put(intToString.to(), intToString.from());
            }
        }
        // Makes sure the one type that isApplicationType tests can still be resolved by name when
        // the annotation lacks it.
        if (!result.containsKey("FIRST_APPLICATION_WINDOW")) {
            result.put("FIRST_APPLICATION_WINDOW", WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW);
        }
        return result;
    }

    private String parsePackageName(String line) {
        int type = parseWindowType(line);
        if (isSystemWindowType(type) || isApplicationType(type)) {
            String window = StringParser.substringBetween(line, "Window{", "}");
            String title;
            if (!TextUtils.isEmpty(window)) {
                // The title is what follows "u<userId> " inside Window{...}; for userId 0 the
                // marker is "u0 ".
                title = StringParser.substringBetween(window, "u" + userId + " ", "");
            } else {
                // Fallback form name='...', where the title is whatever follows the first space.
                window = StringParser.substringBetween(line, "name='", "'");
                if (!TextUtils.isEmpty(window)) {
                    title = StringParser.substringBetween(window, " ", "");
                } else {
                    title = "";
                }
            }
            // A title with a slash is reduced by toPackageName, a dotted title without one is
            // taken as the package, and anything else gives null.
            if (title.contains("/")) {
                return EventSupport.toPackageName(title);
            } else if (title.contains(".")) {
                return title;
            }
        }
        return null;
    }

    private static int parseWindowType(String line) {
        int type = -1;
        String value = StringParser.substringBetween(line, "type=", ",");
        // -1 matches none of the accepted types, so the line is skipped.
        if ("UNKNOWN".equalsIgnoreCase(value)) {
            return type;
        }
        Integer id = typeValues.get(value);
        if (id != null) {
            return id;
        }

        try {
            // long, not int
            type = (int) (Long.decode(value) & 0x7FFFFFFF);
        } catch (NumberFormatException e) {
            ServerLog.logWarning("cannot decode " + value + " as long");
        }
        return type;
    }

    @Override
    public boolean onLine(String line) {
        return parseLine(line.trim());
    }

    protected final boolean parseLine(String line) {
        // Either header ends parsing: the reader stops calling onLine and only drains the rest.
        if (line.startsWith("MonitoringChannels:") || line.startsWith("RecentQueue:")) {
            return true;
        }
        if (line.startsWith("Interactive:")) {
            interactive = line.contains("true");
        } else if (line.startsWith("Windows:")) {
            inWindows = true;
        } else if (inWindows && line.contains("visible=")) {
            String packageName = parsePackageName(line);
            if (packageName == null) {
                return false;
            }
            // Set only after a line yields a package, so getPackageNames can tell an unparseable
            // dump from an empty screen.
            if (!hasWindows) {
                hasWindows = true;
            }
            if (!TextUtils.isEmpty(packageName)) {
                if (line.contains("visible=true")) {
                    visiblePackages.add(packageName);
                } else if (Boolean.FALSE.equals(interactive) && line.contains("visible=false")) {
                    invisiblePackages.add(packageName);
                }
            }
        }
        return false;
    }

    public Collection<String> getPackageNames() {
        // The checks run in order, only the first that matches logs, and after that reported skips
        // them all.
        if (!reported) {
            if (interactive == null) {
                reported = true;
                ServerLog.logError("cannot parse input, interactive is null");
            } else if (!hasWindows) {
                reported = true;
                ServerLog.logError("cannot parse input");
            } else if (interactive && visiblePackages.isEmpty() && invisiblePackages.isEmpty()) {
                reported = true;
                ServerLog.logWarning("no apps on screen");
            }
        }
        ServerLog.logDebugPair("packageNames: {}, invisible packageNames: {}",
                visiblePackages, invisiblePackages);
        // Both true and null replace the shared set.
        if (!Boolean.FALSE.equals(interactive)) {
            lastTopPackages.clear();
            lastTopPackages.addAll(visiblePackages);
        }
        if (Boolean.FALSE.equals(interactive)) {
            if (visiblePackages.isEmpty()) {
                // Example: the saved set was {a, b}; now Interactive is false, nothing is visible
                // and the invisible set is {b, c}, so {b} is returned.
                invisiblePackages.retainAll(lastTopPackages);
                if (!invisiblePackages.isEmpty()) {
                    ServerLog.logInfo("regard invisible as top: " + invisiblePackages);
                }
                return invisiblePackages;
            }
        }
        return visiblePackages;
    }

    /**
     * Only these six types count as system windows when looking up a package.
     */
    static boolean isSystemWindowType(int type) {
        switch (type) {
            case WindowManager.LayoutParams.TYPE_PHONE:
            case WindowManager.LayoutParams.TYPE_SYSTEM_ALERT:
            case WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY:
            case WindowManager.LayoutParams.TYPE_PRIORITY_PHONE:
            case WindowManager.LayoutParams.TYPE_SYSTEM_ERROR:
            case WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:
                return true;
            default:
                return false;
        }
    }

    /**
     * FIRST_APPLICATION_WINDOW has the value 1, the same as TYPE_BASE_APPLICATION; no other
     * application type is accepted.
     */
    static boolean isApplicationType(int type) {
        return type == WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW;
    }

}
