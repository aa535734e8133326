/*
 * Empty generic marker interface parameterised by a single type.
 */
package app.functional;

public interface Placeholder<T> {
}
