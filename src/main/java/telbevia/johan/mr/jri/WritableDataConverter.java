/*
 * Extends DataConverter with r2p, which turns T data into U, and pType, which returns U's class.
 */
package telbevia.johan.mr.jri;

public interface WritableDataConverter<S, T, U> extends DataConverter<S, T> {
	U r2p(T data);
	Class<U> pType();
}
