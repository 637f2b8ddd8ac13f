/*
 * Maps values one-to-one between a Java type S and an R-side type T.
 */
package telbevia.johan.mr.jri;

public interface DataConverter<S, T> {
	
	Class<S> jType();
	
	Class<T> rType();
	
	T j2r(S value);
	
	S r2j(T value);
}
