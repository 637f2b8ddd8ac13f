package telbevia.johan.mr.jri;

import java.lang.reflect.Array;

import org.apache.commons.lang.ClassUtils;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPDouble;
import org.rosuda.REngine.REXPInteger;
import org.rosuda.REngine.REXPList;
import org.rosuda.REngine.REXPLogical;
import org.rosuda.REngine.REXPNull;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.RList;

/**
 * Buffers rows of column values and turns them into a named R list of column vectors
 * once the buffer capacity is reached.
 */
public abstract class ArgumentBuilder {
	
	/**
	 * One converter per column, in the same order as names; the constructor indexes both arrays by
	 * the same position.
	 */
	private DataConverter[] converters;
	
	private String[] names;
	
	private int capacity;
	
	private int pos;
	
	private Object[] args;
	
	private REXP empty = new REXPNull();

	public ArgumentBuilder(String[] names, Class[] types, int capacity) {
		converters = new DataConverter[types.length];
		this.names = names;
		this.capacity = capacity;
		for (int i = 0; i < types.length; i++) {
			converters[i] = getConverter(types[i]);
		}
		
		// Each column buffer is a primitive or String array of the converter's rType (a wrapper
		// rType such as Double gets its primitive) with room for capacity rows, so j2r must return
		// a value Array.set can unbox into that type.
		args = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			Class primitive = ClassUtils.wrapperToPrimitive(converters[i].rType());
			args[i] = Array.newInstance(primitive != null ? primitive : converters[i].rType(), capacity);
		}
	}
	
	public abstract DataConverter getConverter(Class type);

	/**
	 * Appends one row; returns the R list only on the call that fills the buffer, otherwise the
	 * shared REXPNull. With capacity 3, the third call returns three-element columns and the
	 * buffer restarts.
	 */
	public REXP args(Object... values) {
		if (names.length != values.length) {
			throw new IllegalArgumentException(String
					.format("Wrong number of arguments - expected: %d, actual: %d", names.length, values.length));
		}
		
		for (int i = 0; i < values.length; i++) {
			// Storing before the count check means a call after capacity without a flush would
			// index past the array end.
			Array.set(args[i], pos, converters[i].j2r(values[i]));
		}
		pos++;
		
		return hasRemaining() ? empty : asREXP();
	}
	
	/**
	 * Flushes whatever is buffered, so a final partial batch of, say, 2 rows yields length-2
	 * vectors; an empty buffer returns REXPNull.
	 */
	public REXP asREXP() {
		if (pos == 0) {
			return empty;
		}
		REXP[] rexps = new REXP[names.length];
		for (int i = 0; i < names.length; i++) {
			// Copies only the filled prefix so the R vectors carry no stale rows from an earlier
			// batch.
			Object arr = Array.newInstance(args[i].getClass().getComponentType(), pos);
			System.arraycopy(args[i], 0, arr, 0, pos);
			rexps[i] = asREXP(arr);
		}
		// Resetting only the position is enough because the copy above never reads past pos.
		reset();
		return new REXPList(new RList(rexps, names));
	}
	
	/**
	 * Only String, int, double and boolean column arrays map to R vectors; any other rType fails
	 * here at flush time, not at construction.
	 */
	private static REXP asREXP(Object arr) {
		Class type = arr.getClass().getComponentType();
		if (String.class.isAssignableFrom(type)) {
			return new REXPString((String[])arr);
		} else if (int.class.isAssignableFrom(type)) {
			return new REXPInteger((int[])arr);
		} else if (double.class.isAssignableFrom(type)) {
			return new REXPDouble((double[])arr);
		} else if (boolean.class.isAssignableFrom(type)) {
			return new REXPLogical((boolean[])arr);
		} else {
			throw new IllegalArgumentException(String.format("Unsupported argument type - %s", type.getName()));
		}
	}
	
	private boolean hasRemaining() {
		 if (pos < capacity) {
			 return true;
		 }
		 return false;
	}
	
	private void reset() {
		pos = 0;
	}
	
	public String[] names() {
		return names;
	}
}
