/*
 * Supplies the column converters for ArgumentBuilder, whose constructor calls getConverter once
 * per column and uses each converter's rType to size a primitive or String buffer. Converters pass
 * String, double, int and boolean values through, widen float and long to double, and widen short
 * and byte to int; r2j narrows the other way.
 */
package telbevia.johan.mr.jri;

public class HiveTableColumnsArgumentBuilder extends ArgumentBuilder {
	
	public HiveTableColumnsArgumentBuilder(String[] names, Class[] types, int capacity) {
		super(names, types, capacity);
	}

	/**
	 * Runs inside the superclass constructor, before this subclass's constructor body, so it must
	 * not read subclass fields. Matching is against primitive class literals, so a boxed class
	 * such as Double.class matches none and throws.
	 */
	@Override
	public DataConverter getConverter(Class type) {
		if (String.class.isAssignableFrom(type)) {
			return new StringString();
		} else if (double.class.isAssignableFrom(type)) {
			return new DoubleDouble();
		} else if (float.class.isAssignableFrom(type)) {
			return new FloatDouble();
		} else if (long.class.isAssignableFrom(type)) {
			return new LongDouble();
		} else if (int.class.isAssignableFrom(type)) {
			return new IntInt();
		} else if (short.class.isAssignableFrom(type)) {
			return new ShortInt();
		} else if (byte.class.isAssignableFrom(type)) {
			return new ByteInt();
		} else if (boolean.class.isAssignableFrom(type)) {
			return new BooleanBoolean();
		} else {
			throw new IllegalArgumentException(String.format("Unsupported type: %s", type.getName()));
		}
	}
	
	/**
	 * Pass-through for String columns. A null value is stored as is, whereas Array.set rejects
	 * null for the primitive buffers the other converters fill.
	 */
	public static class StringString implements DataConverter {

		@Override
		public Class jType() {
			return String.class;
		}

		@Override
		public Class rType() {
			return String.class;
		}

		@Override
		public Object j2r(Object obj) {
			return obj;
		}

		@Override
		public Object r2j(Object obj) {
			return obj;
		}
	}
	
	public static class DoubleDouble implements DataConverter {

		@Override
		public Class jType() {
			return double.class;
		}

		@Override
		public Class rType() {
			return double.class;
		}

		@Override
		public Object j2r(Object obj) {
			return obj;
		}

		@Override
		public Object r2j(Object obj) {
			return obj;
		}
	}
	
	public static class FloatDouble implements DataConverter {

		@Override
		public Class jType() {
			return float.class;
		}

		@Override
		public Class rType() {
			return double.class;
		}

		@Override
		public Object j2r(Object obj) {
			// Widening a float keeps its binary value, so 0.1f arrives as 0.10000000149011612
			// rather than 0.1.
			return ((Number)obj).doubleValue();
		}

		@Override
		public Object r2j(Object obj) {
			return ((Number)obj).floatValue();
		}
	}
	
	public static class LongDouble implements DataConverter {

		@Override
		public Class jType() {
			return long.class;
		}

		@Override
		public Class rType() {
			return double.class;
		}

		@Override
		public Object j2r(Object obj) {
			return ((Number)obj).doubleValue();
		}

		@Override
		public Object r2j(Object obj) {
			// longValue truncates toward zero, so an R value of 2.9 comes back as 2.
			return ((Number)obj).longValue();
		}
	}
	
	public static class IntInt implements DataConverter {

		@Override
		public Class jType() {
			return int.class;
		}

		@Override
		public Class rType() {
			return int.class;
		}

		@Override
		public Object j2r(Object obj) {
			// A Long or Double box cannot be narrowed by Array.set into the int[] buffer and
			// throws IllegalArgumentException.
			return obj;
		}

		@Override
		public Object r2j(Object obj) {
			return obj;
		}
	}
	
	public static class ShortInt implements DataConverter {

		@Override
		public Class jType() {
			return short.class;
		}

		@Override
		public Class rType() {
			return int.class;
		}

		@Override
		public Object j2r(Object obj) {
			return ((Number)obj).intValue();
		}

		@Override
		public Object r2j(Object obj) {
			// shortValue keeps the low 16 bits, so 70000 comes back as 4464.
			return ((Number)obj).shortValue();
		}
	}
	
	public static class ByteInt implements DataConverter {

		@Override
		public Class jType() {
			return byte.class;
		}

		@Override
		public Class rType() {
			return int.class;
		}

		@Override
		public Object j2r(Object obj) {
			return ((Number)obj).intValue();
		}

		@Override
		public Object r2j(Object obj) {
			// byteValue keeps the low 8 bits, so 300 comes back as 44.
			return ((Number)obj).byteValue();
		}
	}
	
	public static class BooleanBoolean implements DataConverter {

		@Override
		public Class jType() {
			return boolean.class;
		}

		@Override
		public Class rType() {
			return boolean.class;
		}

		@Override
		public Object j2r(Object obj) {
			return obj;
		}

		@Override
		public Object r2j(Object obj) {
			return obj;
		}
	}
}
