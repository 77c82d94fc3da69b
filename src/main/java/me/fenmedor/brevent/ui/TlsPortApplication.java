/*
 * Owns the application's one TlsPortManager and lets callers read the port or set its single
 * listener.
 */
package me.fenmedor.brevent.ui;

/**
 * Application part that follows adbd's wireless debugging port.
 */
public abstract class TlsPortApplication extends BreventBaseApplication {

    private final TlsPortManager tlsPortManager = new TlsPortManager();

    public int getTlsPort() {
        // Off the main thread the refresh is only posted, so the value returned may still be the
        // previous port.
        tlsPortManager.refresh();
        return tlsPortManager.getPort();
    }

    public void setPortListener(TlsPortManager.PortListener listener) {
        tlsPortManager.setPortListener(listener);
    }

}
