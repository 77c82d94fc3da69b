package me.fenmedor.brevent.ui;

/**
 * Declares nothing itself; every behavior is inherited from the superclass under this name.
 */
public class BreventShortcutGms extends u3bcHP {

}
