/*
 * Holds twelve int resource id constants and nothing else. Because each is static final with a
 * constant value, the compiler copies the value into every class that reads it, so a changed value
 * only takes effect once those classes are recompiled.
 */
package app.res.ids;

/**
 * Resource id constants.
 */
public final class IdIds {
    public final static int idPrimary = 2131427335;
    public final static int idMuted = 2131427341;
    public final static int idHeader = 2131427342;
    public final static int idFooter = 2131427343;
    public final static int idMenu = 2131427362;
    public final static int idHolder = 2131427363;
    public final static int idPanel = 2131427336;
    public final static int idDefault = 2131427333;
    public final static int idForward = 2131427338;
    public final static int idInput = 2131427334;
    public final static int idNew = 2131427339;
    public final static int idTry = 2131427340;
}
