/*
 * Converts between Hadoop Writable values and the value types of a key/value argument builder, in
 * both directions, through a fixed table of converters. getConverter scans that table in order and
 * returns the first entry whose jType accepts the requested class, so position in the table
 * settles overlaps. Each entry exposes three classes (jType, rType, pType) and three conversions:
 * j2r turns a Writable into an rType value, r2j turns that value back into a new Writable, and r2p
 * turns an rType value into a pType value. The scalar entries cover Text, the numeric Writables,
 * BooleanWritable and NullWritable, while every array entry reads and writes GenericArrayWritable
 * and checks its declared element class. toPrimitive and toWrapper are standalone helpers that
 * unbox or box an array element by element.
 */
package telbevia.johan.mr.jri;

import telbevia.johan.mr.GenericArrayWritable;

import java.lang.reflect.Array;

import org.apache.commons.lang.ObjectUtils;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.ByteWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.ShortWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class KeyValueArgumentBuilder extends ArgumentBuilder {
	
	/**
	 * Shared by every instance and searched front to back by getConverter, so moving an entry can
	 * change which converter a type receives. The eight array entries all have
	 * GenericArrayWritable as jType, so among them only position decides the match; their element
	 * class is checked later, inside j2r.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final WritableDataConverter[] converters = new WritableDataConverter[] {
		new TextString(),
		new IntInteger(),
		new DoubleDouble(),
		new FloatDouble(),
		new LongDouble(),
		new BooleanBoolean(),
		new ByteInteger(),
		new ShortInteger(),
		new NullNull(),
		new TextArrayStringArray(),
		new IntArrayIntArray(),
		new DoubleArrayDoubleArray(),
		new FloatArrayDoubleArray(),
		new LongArrayDoubleArray(),
		new BooleanArrayBooleanArray(),
		new ByteArrayIntArray(),
		new ShortArrayIntArray()
	};
	
	/**
	 * Forwards names, types and capacity unchanged; the factories below pass the two names k and v
	 * with their configured Writable classes.
	 */
	public KeyValueArgumentBuilder(String[] names, Class[] types, int capacity) {
		super(names, types, capacity);
	}
	
	/**
	 * Matches when an entry's jType equals type or is a supertype of it, so a subclass of
	 * IntWritable still gets IntInteger. A class that no entry accepts throws
	 * IllegalArgumentException with the class name.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DataConverter getConverter(Class type) {
		for(WritableDataConverter converter : converters) {
			if(converter.jType().isAssignableFrom(type))
				return converter;
		}
		
		throw new IllegalArgumentException(String.format("Unsupported type: %s", type.getName()));
	}
	
	/**
	 * Unboxes an Integer, Double, Float, Long, Boolean, Byte or Short array into the matching
	 * primitive array, e.g. Integer[]{3, 7} becomes int[]{3, 7}, and an empty Integer[] becomes an
	 * empty int[]. Component types are compared with ==, so only those exact wrapper classes
	 * match; a Number[] or Object[] holding Integers falls through to the final exception. A null
	 * element throws NullPointerException when it is unboxed, and a null obj fails at getClass.
	 */
	public static Object toPrimitive(Object obj) {
		Class clss = obj.getClass();
		if(!clss.isArray())
			throw new IllegalArgumentException("obj must be an array type");
		
		Class componentType = clss.getComponentType();
		// A primitive array is rejected here instead of being returned as it is.
		if(componentType.isPrimitive())
			throw new IllegalArgumentException(String.format("Unsupported obj type: %s", clss.getName()));
		
		int length = Array.getLength(obj);
		if(Integer.class == componentType) {
			int[] p = new int[length];
			for(int i=0; i<length; i++)
				p[i] = ((Integer)Array.get(obj, i)).intValue();
			return p;
		}
		else if(Double.class == componentType) {
			double[] p = new double[length];
			for(int i=0; i<length; i++)
				p[i] = ((Double)Array.get(obj, i)).doubleValue();
			return p;
		}
		else if(Float.class == componentType) {
			float[] p = new float[length];
			for(int i=0; i<length; i++)
				p[i] = ((Float)Array.get(obj, i)).floatValue();
			return p;
		}
		else if(Long.class == componentType) {
			long[] p = new long[length];
			for(int i=0; i<length; i++)
				p[i] = ((Long)Array.get(obj, i)).longValue();
			return p;
		}
		else if(Boolean.class == componentType) {
			boolean[] p = new boolean[length];
			for(int i=0; i<length; i++)
				p[i] = ((Boolean)Array.get(obj, i)).booleanValue();
			return p;
		}
		else if(Byte.class == componentType) {
			byte[] p = new byte[length];
			for(int i=0; i<length; i++)
				p[i] = ((Byte)Array.get(obj, i)).byteValue();
			return p;
		}
		else if(Short.class == componentType) {
			short[] p = new short[length];
			for(int i=0; i<length; i++)
				p[i] = ((Short)Array.get(obj, i)).shortValue();
			return p;
		}
		
		// Reached by reference arrays of any other element type, such as String[] or Character[].
		throw new IllegalArgumentException(String.format("Unsupported obj type: %s", clss.getName()));
	}
	
	/**
	 * Does the reverse of toPrimitive, boxing each element of a primitive array into a new wrapper
	 * array, e.g. double[]{1.5} becomes Double[]{1.5}. Array.get already returns each element
	 * boxed, so every branch casts it, unboxes it and boxes it again on assignment. char[] passes
	 * the primitive check but has no branch, so it reaches the final exception.
	 */
	public static Object toWrapper(Object obj) {
		Class clss = obj.getClass();
		if(!clss.isArray())
			throw new IllegalArgumentException("obj must be an array type");
		
		Class componentType = clss.getComponentType();
		if(!componentType.isPrimitive())
			throw new IllegalArgumentException(String.format("Unsupported obj type: %s", clss.getName()));
		
		int length = Array.getLength(obj);
		if(int.class == componentType) {
			Integer[] w = new Integer[length];
			for(int i=0; i<length; i++)
				w[i] = ((Integer)Array.get(obj, i)).intValue();
			return w;
		}
		else if(double.class == componentType) {
			Double[] w = new Double[length];
			for(int i=0; i<length; i++)
				w[i] = ((Double)Array.get(obj, i)).doubleValue();
			return w;
		}
		else if(float.class == componentType) {
			Float[] w = new Float[length];
			for(int i=0; i<length; i++)
				w[i] = ((Float)Array.get(obj, i)).floatValue();
			return w;
		}
		else if(long.class == componentType) {
			Long[] w = new Long[length];
			for(int i=0; i<length; i++)
				w[i] = ((Long)Array.get(obj, i)).longValue();
			return w;
		}
		else if(boolean.class == componentType) {
			Boolean[] w = new Boolean[length];
			for(int i=0; i<length; i++)
				w[i] = ((Boolean)Array.get(obj, i)).booleanValue();
			return w;
		}
		else if(byte.class == componentType) {
			Byte[] w = new Byte[length];
			for(int i=0; i<length; i++)
				w[i] = ((Byte)Array.get(obj, i)).byteValue();
			return w;
		}
		else if(short.class == componentType) {
			Short[] w = new Short[length];
			for(int i=0; i<length; i++)
				w[i] = ((Short)Array.get(obj, i)).shortValue();
			return w;
		}
		
		throw new IllegalArgumentException(String.format("Unsupported obj type: %s", clss.getName()));
	}
	
	/**
	 * Maps NullWritable to the ObjectUtils.NULL placeholder and back; j2r ignores its argument and
	 * r2j returns NullWritable.get() rather than building a new object.
	 */
	public static class NullNull implements WritableDataConverter<NullWritable, ObjectUtils.Null, ObjectUtils.Null> {
		@Override
		public Class<NullWritable> jType() {
			return NullWritable.class;
		}
		
		@Override
		public Class<ObjectUtils.Null> rType() {
			return ObjectUtils.Null.class;
		}
		
		@Override
		public Class<ObjectUtils.Null> pType() {
			return ObjectUtils.Null.class;
		}
		
		@Override
		public ObjectUtils.Null j2r(NullWritable obj) {
			return ObjectUtils.NULL;
		}
		
		@Override
		public NullWritable r2j(ObjectUtils.Null obj) {
			return NullWritable.get();
		}
		
		@Override
		public ObjectUtils.Null r2p(ObjectUtils.Null obj) {
			return obj;
		}
	}
	
	/**
	 * r2p passes the value through unchanged, and r2j unboxes its argument, so a null Boolean
	 * throws NullPointerException.
	 */
	public static class BooleanBoolean implements WritableDataConverter<BooleanWritable, Boolean, Boolean> {
		@Override
		public Class<BooleanWritable> jType() {
			return BooleanWritable.class;
		}
		
		@Override
		public Class<Boolean> rType() {
			return Boolean.class;
		}
		
		@Override
		public Class<Boolean> pType() {
			return Boolean.class;
		}
		
		@Override
		public Boolean j2r(BooleanWritable obj) {
			return obj.get();
		}
		
		@Override
		public BooleanWritable r2j(Boolean obj) {
			return new BooleanWritable(obj);
		}
		
		@Override
		public Boolean r2p(Boolean obj) {
			return obj;
		}
	}
	
	/**
	 * Widens a byte to Integer on the way out and narrows with byteValue on the way back, keeping
	 * only the low 8 bits: 300 becomes 44 and 200 becomes -56, the same in r2j and r2p.
	 */
	public static class ByteInteger implements WritableDataConverter<ByteWritable, Integer, Byte> {
		@Override
		public Class<ByteWritable> jType() {
			return ByteWritable.class;
		}
		
		@Override
		public Class<Integer> rType() {
			return Integer.class;
		}
		
		@Override
		public Class<Byte> pType() {
			return Byte.class;
		}
		
		@Override
		public Integer j2r(ByteWritable obj) {
			return Integer.valueOf(obj.get());
		}
		
		@Override
		public ByteWritable r2j(Integer obj) {
			return new ByteWritable(obj.byteValue());
		}
		
		@Override
		public Byte r2p(Integer obj) {
			return obj.byteValue();
		}
	}
	
	/**
	 * Same pattern with 16 bits: shortValue keeps the low 16 bits, so 70000 becomes 4464 and 40000
	 * becomes -25536 in both r2j and r2p.
	 */
	public static class ShortInteger implements WritableDataConverter<ShortWritable, Integer, Short> {
		@Override
		public Class<ShortWritable> jType() {
			return ShortWritable.class;
		}
		
		@Override
		public Class<Integer> rType() {
			return Integer.class;
		}
		
		@Override
		public Class<Short> pType() {
			return Short.class;
		}
		
		@Override
		public Integer j2r(ShortWritable obj) {
			return Integer.valueOf(obj.get());
		}
		
		@Override
		public ShortWritable r2j(Integer obj) {
			return new ShortWritable(obj.shortValue());
		}
		
		@Override
		public Short r2p(Integer obj) {
			return obj.shortValue();
		}
	}
	
	public static class IntInteger implements WritableDataConverter<IntWritable, Integer, Integer> {
		@Override
		public Class<IntWritable> jType() {
			return IntWritable.class;
		}
		
		@Override
		public Class<Integer> rType() {
			return Integer.class;
		}
		
		@Override
		public Class<Integer> pType() {
			return Integer.class;
		}
		
		@Override
		public Integer j2r(IntWritable obj) {
			return obj.get();
		}
		
		@Override
		public IntWritable r2j(Integer obj) {
			return new IntWritable(obj.intValue());
		}
		
		@Override
		public Integer r2p(Integer obj) {
			return obj;
		}
	}
	
	/**
	 * The rType side is Double, so j2r is exact only for magnitudes up to 2^53, e.g.
	 * 9007199254740993 comes back as 9007199254740992. r2j and r2p use longValue, which truncates
	 * toward zero (2.9 to 2, -2.9 to -2), turns NaN into 0 and clamps out-of-range values to
	 * Long.MIN_VALUE or Long.MAX_VALUE.
	 */
	public static class LongDouble implements WritableDataConverter<LongWritable, Double, Long> {
		@Override
		public Class<LongWritable> jType() {
			return LongWritable.class;
		}
		
		@Override
		public Class<Double> rType() {
			return Double.class;
		}
		
		@Override
		public Class<Long> pType() {
			return Long.class;
		}
		
		@Override
		public Double j2r(LongWritable obj) {
			return Long.valueOf(obj.get()).doubleValue();
		}
		
		@Override
		public LongWritable r2j(Double obj) {
			return new LongWritable(obj.longValue());
		}
		
		@Override
		public Long r2p(Double obj) {
			return obj.longValue();
		}
	}
	
	public static class DoubleDouble implements WritableDataConverter<DoubleWritable, Double, Double> {
		@Override
		public Class<DoubleWritable> jType() {
			return DoubleWritable.class;
		}
		
		@Override
		public Class<Double> rType() {
			return Double.class;
		}
		
		@Override
		public Class<Double> pType() {
			return Double.class;
		}
		
		@Override
		public Double j2r(DoubleWritable obj) {
			return obj.get();
		}
		
		@Override
		public DoubleWritable r2j(Double obj) {
			return new DoubleWritable(obj);
		}
		
		@Override
		public Double r2p(Double obj) {
			return obj;
		}
	}
	
	/**
	 * j2r widens float to double exactly, but r2j and r2p round to the nearest float, so 0.1 goes
	 * out as 0.1f and reads back through j2r as 0.10000000149011612; doubles beyond the float
	 * range become infinity.
	 */
	public static class FloatDouble implements WritableDataConverter<FloatWritable, Double, Float> {
		@Override
		public Class<FloatWritable> jType() {
			return FloatWritable.class;
		}
		
		@Override
		public Class<Double> rType() {
			return Double.class;
		}
		
		@Override
		public Class<Float> pType() {
			return Float.class;
		}
		
		@Override
		public Double j2r(FloatWritable obj) {
			return Float.valueOf(obj.get()).doubleValue();
		}
		
		@Override
		public FloatWritable r2j(Double obj) {
			return new FloatWritable(obj.floatValue());
		}
		
		@Override
		public Float r2p(Double obj) {
			return obj.floatValue();
		}
	}
	
	/**
	 * j2r decodes the Text's UTF-8 bytes into a String and r2j encodes a String into a new Text;
	 * r2p returns the same String.
	 */
	public static class TextString implements WritableDataConverter<Text, String, String> {
		@Override
		public Class<Text> jType() {
			return Text.class;
		}
		
		@Override
		public Class<String> rType() {
			return String.class;
		}
		
		@Override
		public Class<String> pType() {
			return String.class;
		}
		
		@Override
		public String j2r(Text obj) {
			return obj.toString();
		}
		
		@Override
		public Text r2j(String obj) {
			return new Text(obj);
		}
		
		@Override
		public String r2p(String obj) {
			return obj;
		}
	}
	
	public static class IntArrayIntArray implements WritableDataConverter<GenericArrayWritable, int[], int[]> {
		@Override
		public Class<GenericArrayWritable> jType() {
			return GenericArrayWritable.class;
		}
		
		@Override
		public Class<int[]> rType() {
			return int[].class;
		}
		
		@Override
		public Class<int[]> pType() {
			return int[].class;
		}
		
		/**
		 * The value class reported by obj is compared with !=, so it must be exactly IntWritable
		 * and an array declared for a subclass is rejected. The result keeps the length and order
		 * of obj.get().
		 */
		@Override
		public int[] j2r(GenericArrayWritable obj) {
			Class<? extends Writable> componentType = obj.getValueClass();
			if(componentType != IntWritable.class)
				throw new IllegalArgumentException("The elements of obj must all be IntWritable type");
			
			Writable[] writables = obj.get();
			int[] values = new int[writables.length];
			// Only the declared class was checked, so a null element or one of another Writable
			// class fails here with NullPointerException or ClassCastException.
			for(int i=0; i<writables.length; i++)
				values[i] = ((IntWritable)writables[i]).get();
			return values;
		}
		
		@Override
		public GenericArrayWritable r2j(int[] obj) {
			int length = Array.getLength(obj);
			// Declaring IntWritable here is what lets this class's own j2r accept the result when
			// it is read back.
			GenericArrayWritable arrayWritable = new GenericArrayWritable(IntWritable.class);
			IntWritable[] components = new IntWritable[length];
			for(int i=0; i<length; i++)
				components[i] = new IntWritable(obj[i]);
			arrayWritable.set(components);
			return arrayWritable;
		}
		
		@Override
		public int[] r2p(int[] obj) {
			return obj;
		}
	}
	
	/**
	 * Same shape as IntArrayIntArray for double and DoubleWritable: exact value-class check in
	 * j2r, a new DoubleWritable per element in r2j, and r2p returns its argument uncopied.
	 */
	public static class DoubleArrayDoubleArray implements WritableDataConverter<GenericArrayWritable, double[], double[]> {
		@Override
		public Class<GenericArrayWritable> jType() {
			return GenericArrayWritable.class;
		}
		
		@Override
		public Class<double[]> rType() {
			return double[].class;
		}
		
		@Override
		public Class<double[]> pType() {
			return double[].class;
		}
		
		@Override
		public double[] j2r(GenericArrayWritable obj) {
			Class<? extends Writable> componentType = obj.getValueClass();
			if(componentType != DoubleWritable.class)
				throw new IllegalArgumentException("The elements of obj must all be DoubleWritable type");
			
			Writable[] writables = obj.get();
			double[] values = new double[writables.length];
			for(int i=0; i<writables.length; i++)
				values[i] = ((DoubleWritable)writables[i]).get();
			return values;
		}
		
		@Override
		public GenericArrayWritable r2j(double[] obj) {
			int length = Array.getLength(obj);
			GenericArrayWritable arrayWritable = new GenericArrayWritable(DoubleWritable.class);
			DoubleWritable[] components = new DoubleWritable[length];
			for(int i=0; i<length; i++)
				components[i] = new DoubleWritable(obj[i]);
			arrayWritable.set(components);
			return arrayWritable;
		}
		
		@Override
		public double[] r2p(double[] obj) {
			return obj;
		}
	}
	
	/**
	 * Stores floats but exposes double[]: j2r widens each float exactly, while r2j and r2p narrow
	 * every double to the nearest float, so 1.1 reads back as 1.100000023841858. r2p returns a new
	 * float[] of the same length.
	 */
	public static class FloatArrayDoubleArray implements WritableDataConverter<GenericArrayWritable, double[], float[]> {
		@Override
		public Class<GenericArrayWritable> jType() {
			return GenericArrayWritable.class;
		}
		
		@Override
		public Class<double[]> rType() {
			return double[].class;
		}
		
		@Override
		public Class<float[]> pType() {
			return float[].class;
		}
		
		@Override
		public double[] j2r(GenericArrayWritable obj) {
			Class<? extends Writable> componentType = obj.getValueClass();
			if(componentType != FloatWritable.class)
				throw new IllegalArgumentException("The elements of obj must all be FloatWritable type");
			
			Writable[] writables = obj.get();
			double[] values = new double[writables.length];
			for(int i=0; i<writables.length; i++)
				values[i] = ((FloatWritable)writables[i]).get();
			return values;
		}
		
		@Override
		public GenericArrayWritable r2j(double[] obj) {
			int length = Array.getLength(obj);
			GenericArrayWritable arrayWritable = new GenericArrayWritable(FloatWritable.class);
			FloatWritable[] components = new FloatWritable[length];
			for(int i=0; i<length; i++)
				components[i] = new FloatWritable((float)obj[i]);
			arrayWritable.set(components);
			return arrayWritable;
		}
		
		@Override
		public float[] r2p(double[] obj) {
			float[] p = new float[obj.length];
			for(int i=0; i<obj.length; i++)
				p[i] = (float)obj[i];
			return p;
		}
	}
	
	/**
	 * Stores longs but exposes double[]: j2r is exact only up to 2^53 in magnitude, and r2j and
	 * r2p cast each double with (long), truncating toward zero, so 3.99 becomes 3 and -0.5 becomes
	 * 0.
	 */
	public static class LongArrayDoubleArray implements WritableDataConverter<GenericArrayWritable, double[], long[]> {
		@Override
		public Class<GenericArrayWritable> jType() {
			return GenericArrayWritable.class;
		}
		
		@Override
		public Class<double[]> rType() {
			return double[].class;
		}
		
		@Override
		public Class<long[]> pType() {
			return long[].class;
		}
		
		@Override
		public double[] j2r(GenericArrayWritable obj) {
			Class<? extends Writable> componentType = obj.getValueClass();
			if(componentType != LongWritable.class)
				throw new IllegalArgumentException("The elements of obj must all be LongWritable type");
			
			Writable[] writables = obj.get();
			double[] values = new double[writables.length];
			for(int i=0; i<writables.length; i++)
				values[i] = ((LongWritable)writables[i]).get();
			return values;
		}
		
		@Override
		public GenericArrayWritable r2j(double[] obj) {
			int length = Array.getLength(obj);
			GenericArrayWritable arrayWritable = new GenericArrayWritable(LongWritable.class);
			LongWritable[] components = new LongWritable[length];
			for(int i=0; i<length; i++)
				components[i] = new LongWritable((long)obj[i]);
			arrayWritable.set(components);
			return arrayWritable;
		}
		
		@Override
		public long[] r2p(double[] obj) {
			long[] p = new long[obj.length];
			for(int i=0; i<obj.length; i++)
				p[i] = (long)obj[i];
			return p;
		}
	}
	
	/**
	 * Same shape as IntArrayIntArray for boolean and BooleanWritable; r2p hands back the same
	 * array.
	 */
	public static class BooleanArrayBooleanArray implements WritableDataConverter<GenericArrayWritable, boolean[], boolean[]> {
		@Override
		public Class<GenericArrayWritable> jType() {
			return GenericArrayWritable.class;
		}
		
		@Override
		public Class<boolean[]> rType() {
			return boolean[].class;
		}
		
		@Override
		public Class<boolean[]> pType() {
			return boolean[].class;
		}
		
		@Override
		public boolean[] j2r(GenericArrayWritable obj) {
			Class<? extends Writable> componentType = obj.getValueClass();
			if(componentType != BooleanWritable.class)
				throw new IllegalArgumentException("The elements of obj must all be BooleanWritable type");
			
			Writable[] writables = obj.get();
			boolean[] values = new boolean[writables.length];
			for(int i=0; i<writables.length; i++)
				values[i] = ((BooleanWritable)writables[i]).get();
			return values;
		}
		
		@Override
		public GenericArrayWritable r2j(boolean[] obj) {
			int length = Array.getLength(obj);
			GenericArrayWritable arrayWritable = new GenericArrayWritable(BooleanWritable.class);
			BooleanWritable[] components = new BooleanWritable[length];
			for(int i=0; i<length; i++)
				components[i] = new BooleanWritable(obj[i]);
			arrayWritable.set(components);
			return arrayWritable;
		}
		
		@Override
		public boolean[] r2p(boolean[] obj) {
			return obj;
		}
	}
	
	/**
	 * j2r decodes each Text as UTF-8 into a new String[], r2j wraps each String in a new Text
	 * under a Text-declared array, and r2p returns the same array.
	 */
	public static class TextArrayStringArray implements WritableDataConverter<GenericArrayWritable, String[], String[]> {
		@Override
		public Class<GenericArrayWritable> jType() {
			return GenericArrayWritable.class;
		}
		
		@Override
		public Class<String[]> rType() {
			return String[].class;
		}
		
		@Override
		public Class<String[]> pType() {
			return String[].class;
		}
		
		@Override
		public String[] j2r(GenericArrayWritable obj) {
			Class<? extends Writable> componentType = obj.getValueClass();
			if(componentType != Text.class)
				throw new IllegalArgumentException("The elements of obj must all be Text type");
			
			Writable[] writables = obj.get();
			String[] values = new String[writables.length];
			for(int i=0; i<writables.length; i++)
				values[i] = ((Text)writables[i]).toString();
			return values;
		}
		
		@Override
		public GenericArrayWritable r2j(String[] obj) {
			int length = Array.getLength(obj);
			GenericArrayWritable arrayWritable = new GenericArrayWritable(Text.class);
			Text[] components = new Text[length];
			for(int i=0; i<length; i++)
				components[i] = new Text(obj[i]);
			arrayWritable.set(components);
			return arrayWritable;
		}
		
		@Override
		public String[] r2p(String[] obj) {
			return obj;
		}
	}
	
	/**
	 * Stores bytes but exposes int[]: j2r sign-extends each byte, so 0xF0 reads as -16, and r2j
	 * and r2p cast with (byte), keeping the low 8 bits, so 200 becomes -56 and 256 becomes 0.
	 */
	public static class ByteArrayIntArray implements WritableDataConverter<GenericArrayWritable, int[], byte[]> {
		@Override
		public Class<GenericArrayWritable> jType() {
			return GenericArrayWritable.class;
		}
		
		@Override
		public Class<int[]> rType() {
			return int[].class;
		}
		
		@Override
		public Class<byte[]> pType() {
			return byte[].class;
		}
		
		@Override
		public int[] j2r(GenericArrayWritable obj) {
			Class<? extends Writable> componentType = obj.getValueClass();
			if(componentType != ByteWritable.class)
				throw new IllegalArgumentException("The elements of obj must all be ByteWritable type");
			
			Writable[] writables = obj.get();
			int[] values = new int[writables.length];
			for(int i=0; i<writables.length; i++)
				values[i] = ((ByteWritable)writables[i]).get();
			return values;
		}
		
		@Override
		public GenericArrayWritable r2j(int[] obj) {
			int length = Array.getLength(obj);
			GenericArrayWritable arrayWritable = new GenericArrayWritable(ByteWritable.class);
			ByteWritable[] components = new ByteWritable[length];
			for(int i=0; i<length; i++)
				components[i] = new ByteWritable((byte)obj[i]);
			arrayWritable.set(components);
			return arrayWritable;
		}
		
		@Override
		public byte[] r2p(int[] obj) {
			byte[] p = new byte[obj.length];
			for(int i=0; i<obj.length; i++)
				p[i] = (byte)obj[i];
			return p;
		}
	}
	
	/**
	 * Stores shorts but exposes int[]: j2r widens each short, and r2j and r2p cast with (short),
	 * keeping the low 16 bits, so 40000 becomes -25536 and 65536 becomes 0.
	 */
	public static class ShortArrayIntArray implements WritableDataConverter<GenericArrayWritable, int[], short[]> {
		@Override
		public Class<GenericArrayWritable> jType() {
			return GenericArrayWritable.class;
		}
		
		@Override
		public Class<int[]> rType() {
			return int[].class;
		}
		
		@Override
		public Class<short[]> pType() {
			return short[].class;
		}
		
		@Override
		public int[] j2r(GenericArrayWritable obj) {
			Class<? extends Writable> componentType = obj.getValueClass();
			if(componentType != ShortWritable.class)
				throw new IllegalArgumentException("The elements of obj must all be ShortWritable type");
			
			Writable[] writables = obj.get();
			int[] values = new int[writables.length];
			for(int i=0; i<writables.length; i++)
				values[i] = ((ShortWritable)writables[i]).get();
			return values;
		}
		
		@Override
		public GenericArrayWritable r2j(int[] obj) {
			int length = Array.getLength(obj);
			GenericArrayWritable arrayWritable = new GenericArrayWritable(ShortWritable.class);
			ShortWritable[] components = new ShortWritable[length];
			for(int i=0; i<length; i++)
				components[i] = new ShortWritable((short)obj[i]);
			arrayWritable.set(components);
			return arrayWritable;
		}
		
		@Override
		public short[] r2p(int[] obj) {
			short[] p = new short[obj.length];
			for(int i=0; i<obj.length; i++)
				p[i] = (short)obj[i];
			return p;
		}
	}
}
