package telbevia.johan.mr.jri;

import telbevia.johan.mr.GenericArrayWritable;

import java.lang.reflect.Array;

import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.ByteWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.ShortWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPList;
import org.rosuda.REngine.REXPNull;
import org.rosuda.REngine.RList;

/**
 * Buffers key/value pairs and hands them to R as a list of two vectors ("k" and "v").
 */
class Vectorization<KEY extends Writable, VALUE extends Writable> {

	private int capacity;
	private int size;
	private REXP empty = new REXPNull();
	
	private Class<KEY> keyClass;
	private Class<VALUE> valueClass;
	
	private Object keys;
	private Object values;
	
	public Vectorization(int capacity, Class<KEY> keyClass, Class<VALUE> valueClass) {
		this.capacity = capacity;
		this.size = 0;
		this.keyClass = keyClass;
		this.valueClass = valueClass;
		this.keys = initBuffer(keyClass, capacity);
		this.values = initBuffer(valueClass, capacity);
	}
	
	/**
	 * Initialize an array buffer to store keys and values in the type of primitives in Java
	 * which are handled by Rserve internally.
	 */
	@SuppressWarnings("rawtypes")
	private Object initBuffer(Class writableClass, int capacity) {
		// Order matters only for subclasses; the first matching Writable type wins.
		if (Text.class.isAssignableFrom(writableClass)) {
			return Array.newInstance(String.class, capacity);
		} else if (IntWritable.class.isAssignableFrom(writableClass)) {
			return Array.newInstance(int.class, capacity);
		} else if (LongWritable.class.isAssignableFrom(writableClass)) {
			// Long values are buffered as double, so very large longs lose precision.
			return Array.newInstance(double.class, capacity);
		} else if (DoubleWritable.class.isAssignableFrom(writableClass)) {
			return Array.newInstance(double.class, capacity);
		} else if (FloatWritable.class.isAssignableFrom(writableClass)) {
			return Array.newInstance(double.class, capacity);
		} else if (BooleanWritable.class.isAssignableFrom(writableClass)) {
			return Array.newInstance(boolean.class, capacity);
		} else if (ByteWritable.class.isAssignableFrom(writableClass)) {
			// Byte and short widen to int, matching IntWritable's buffer type.
			return Array.newInstance(int.class, capacity);
		} else if (ShortWritable.class.isAssignableFrom(writableClass)) {
			return Array.newInstance(int.class, capacity);
		} else if (BytesWritable.class.isAssignableFrom(writableClass)) {
			return Array.newInstance(byte[].class, capacity);
		} else if (GenericArrayWritable.class.isAssignableFrom(writableClass)) {
			return Array.newInstance(Object.class, capacity);
		} else {
			throw new IllegalArgumentException(String.format("Invalid writableClass type: %s", writableClass.getName()));
		}
	}
	
	/**
	 * Every element between 0 and (size - 1) in both 'keys' and 'values' must be guaranteed to be non-null
	 * before invoking this method.
	 * 
	 * Call this after the last asREXP(KEY, VALUE) to flush the pairs still in the buffer.
	 */
	public REXP asREXP() {
		// The same shared REXPNull instance is returned whenever nothing is buffered.
		if (size == 0) {
			return empty;
		}
		
		// Copy only the filled prefix so R receives vectors of exactly size elements.
		Object keyArray = Array.newInstance(keys.getClass().getComponentType(), size);
		Object valueArray = Array.newInstance(values.getClass().getComponentType(), size);
		System.arraycopy(keys, 0, keyArray, 0, size);
		System.arraycopy(values, 0, valueArray, 0, size);
		// Resetting only zeroes size; stale entries are overwritten before being read again.
		reset();
		
		return new REXPList(new RList(
				new REXP[] {
						ConversionUtils.asREXP(keyClass, keyArray),
						ConversionUtils.asREXP(valueClass, valueArray)},
				new String[] {"k", "v"}));
	}
	
	public REXP asREXP(KEY key, VALUE value) {
		// Capacity must be at least 1; with 0 this set throws ArrayIndexOutOfBoundsException.
		Array.set(keys, size, ConversionUtils.asPType(key));
		Array.set(values, size, ConversionUtils.asPType(value));
		size++;
		// With capacity 3, the first two calls return the empty REXP and the third returns a
		// three-pair list and resets the buffer.
		return hasRemaining() ? empty : asREXP();
	}
	
	private boolean hasRemaining() {
		if (size < capacity) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Buffers are reused, not reallocated, so each flush copies out before resetting.
	 */
	private void reset() {
		size = 0;
	}
	
}
