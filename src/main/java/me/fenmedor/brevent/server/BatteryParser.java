/*
 * Scans a battery dump for the powered state and the maximum charging current and voltage, then
 * reduces them to one power figure. onLine trims each line and returns true once both maxima are
 * positive; getPower is read afterwards and falls back to 1 or 0 from the powered flag when a
 * maximum is missing.
 */
package me.fenmedor.brevent.server;

class BatteryParser implements DumpPipeReader.LineListener {

    private long maxCurrent = -1;
    private long maxVoltage = -1;
    private boolean powered;
    private static boolean parseFailureLogged;

    private boolean parseLine(String trimmedLine) {
        // Sticky: once any line reports "powered: true" the flag stays set.
        if (!powered && trimmedLine.contains("powered: true")) {
            powered = true;
        }
        if (trimmedLine.startsWith("Max charging current:")) {
            maxCurrent = parseValue(trimmedLine, "Max charging current:");
        } else if (trimmedLine.startsWith("Max charging voltage:")) {
            maxVoltage = parseValue(trimmedLine, "Max charging voltage:");
        }
        return this.maxCurrent > 0 && maxVoltage > 0;
    }

    private long parseValue(String s, String prefix) {
        String value = StringParser.substringBetween(s, prefix, "");
        value = value.trim();
        // Text that fails the digit check, or digits that overflow a long, yield -1, the same
        // value as "not seen".
        if (StringParser.isDigits(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return -1;
    }

    @Override
    public boolean onLine(String line) {
        return parseLine(line.trim());
    }

    long getPower() {
        if (!parseFailureLogged) {
            parseFailureLogged = true;
            if (maxCurrent == -1) {
                ServerLog.logError("cannot parse Max charging current:");
            }
            if (maxVoltage == -1) {
                ServerLog.logError("cannot parse Max charging voltage:");
            }
        }
        if (maxVoltage > 0 && maxCurrent > 0) {
            // Both values are divided by 1000 before multiplying, with integer truncation; e.g.
            // 2000000 and 5000000 give 2000 * 5000 = 10000000, and any value under 1000 makes the
            // product 0.
            return maxCurrent / 1000 * (maxVoltage / 1000);
        } else {
            return powered ? 1 : 0;
        }
    }

}
