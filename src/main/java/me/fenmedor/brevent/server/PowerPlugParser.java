package me.fenmedor.brevent.server;

public class PowerPlugParser implements DumpPipeReader.LineListener {

    private Boolean pluggedIn;

    private static boolean parseFailureLogged;

    @Override
    public boolean onLine(String line) {
        ServerLog.logVerbose(line);
        if (line.contains("mPlugType=")) {
            // Any mPlugType value other than "0" counts as plugged. The added space ends a value
            // that ends the line.
            pluggedIn = !"0".equals(StringParser.substringBetween(line + " ", "mPlugType=", " "));
            return true;
        }
        return false;
    }

    boolean isPlugged() {
        // The flag is static, so the warning is logged at most once per process across all
        // parsers.
        if (!parseFailureLogged) {
            parseFailureLogged = true;
            if (pluggedIn == null) {
                ServerLog.logWarning("cannot parse power");
            }
        }
        // If no line was parsed, the device is reported as not plugged.
        return pluggedIn == null ? false : pluggedIn;
    }

}
