/*
 * A source of a value of type T, asked for through get().
 */
package games.my.mrgs.internal.functions;

public interface Provider<T> {
    T get();
}
