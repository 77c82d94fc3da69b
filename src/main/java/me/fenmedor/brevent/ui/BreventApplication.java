package me.fenmedor.brevent.ui;

/**
 * The manifest's application class.
 */
public class BreventApplication extends BreventPairApplication {

}
