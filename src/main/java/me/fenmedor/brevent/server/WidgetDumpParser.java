/*
 * Scans a widget dump line by line as a LineListener and collects, for one user, the packages of
 * widget providers hosted by one target package. A "Widgets:" line opens the section. Each HostId
 * line then selects or clears the current host, and ProviderId lines under a matching host add
 * their component package. A "Hosts:" line ends the read early.
 */
package me.fenmedor.brevent.server;

import java.util.Collection;

import android.util.ArraySet;

class WidgetDumpParser implements DumpPipeReader.LineListener {

    /**
     * Static, so the empty-result warning is logged at most once per process, not once per parser.
     */
    private static boolean warned;

    private final int userId;
    private final String targetPackage;

    private final Collection<String> widgetNames;

    private boolean inWidgets;

    /**
     * Null after a HostId line for another user or with a non-numeric user, which blocks provider
     * lines until the next matching host.
     */
    private String currentHostPackage;

    WidgetDumpParser(int userId, String packageName) {
        this.userId = userId;
        this.targetPackage = packageName;
        this.widgetNames = new ArraySet<>();
    }

    private boolean parseLine(String line) {
        if (line.startsWith("Widgets:")) {
            inWidgets = true;
        } else if (inWidgets) {
            if (line.startsWith("Hosts:")) {
                return true;
            }
            if (line.contains("HostId")) {
                String user = StringParser.substringBetween(line, "user:", ",");
                // isDigits keeps non-numeric text away from parseUserId.
                if (StringParser.isDigits(user) && EventSupport.parseUserId(user) == userId) {
                    currentHostPackage = StringParser.substringBetween(line, "pkg:", "}");
                } else {
                    currentHostPackage = null;
                }
            } else if (targetPackage.equals(currentHostPackage)
                    && line.contains("ProviderId")) {
                String user = StringParser.substringBetween(line, "user:", ",");
                if (StringParser.isDigits(user) && EventSupport.parseUserId(user) == userId) {
                    // The set drops repeats, so a provider hosted several times is listed once.
                    widgetNames.add(StringParser.substringBetween(line, "ComponentInfo{", "/"));
                }
            }
        }
        return false;
    }

    @Override
    public boolean onLine(String line) {
        return parseLine(line.trim());
    }

    Collection<String> getWidgetNames() {
        if (!warned) {
            warned = true;
            if (widgetNames.isEmpty()) {
                ServerLog.logWarning("no widgets");
            }
        }
        ServerLog.logCollection("widgets: {}", widgetNames);
        return widgetNames;
    }

}
