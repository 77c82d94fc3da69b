/*
 * Entry point kept through shrinking by @Keep; each of its three main overloads hands its
 * arguments straight to the matching ServerBootstrap starter.
 */
package me.fenmedor.brevent.server;

import androidx.annotation.Keep;

import java.lang.reflect.InvocationTargetException;

@Keep
public class BreventServer {

    /**
     * Private, since only the static entry points are used.
     */
    private BreventServer() {

    }

    public static void main(String[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ServerBootstrap.startFromArgs(args);
    }

    public static void main(int sdk, String version) {
        ServerBootstrap.startWithVersion(sdk, version);
    }

    public static void main(int sdk, String version, long code, boolean testClass) {
        ServerBootstrap.startServer(sdk, version, code, testClass);
    }

}
