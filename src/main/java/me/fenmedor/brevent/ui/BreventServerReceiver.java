package me.fenmedor.brevent.ui;

/**
 * The receiver the manifest registers for the server's broadcasts; all handling is in the base
 * class.
 */
public class BreventServerReceiver extends AbstractBreventReceiver {

}
