/*
 * Empty generic interface relating an input type to an output type.
 */
package app.functional;

public interface Converter<I, O> {
}
