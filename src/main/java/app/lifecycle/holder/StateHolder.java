/*
 * Declares an empty generic class with type parameter D and no members.
 */
package app.lifecycle.holder;

public class StateHolder<D> {
}
