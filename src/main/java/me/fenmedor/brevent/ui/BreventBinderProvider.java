package me.fenmedor.brevent.ui;

/**
 * The provider the manifest registers for the server's "sendBinder" call; all handling is in the
 * base class.
 */
public class BreventBinderProvider extends BinderProvider {

}
