/*
 * Converts values between Hadoop Writables, plain Java values and REngine REXP vectors in both
 * directions. Writables become Java values through asPType, and those column arrays become R
 * vectors through asREXP keyed by the Writable class. Both sides must therefore agree on the array
 * shape for each class: long and float go to double[], byte and short go to int[]. Other overloads
 * turn Writables or boxed scalars straight into REXPs, read REXPs back into Java arrays, and wrap
 * Java arrays as Writables. Unsupported types raise IllegalArgumentException.
 */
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
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.ShortWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPDouble;
import org.rosuda.REngine.REXPInteger;
import org.rosuda.REngine.REXPList;
import org.rosuda.REngine.REXPLogical;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REXPNull;
import org.rosuda.REngine.REXPRaw;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.RList;

class ConversionUtils {
	
	/**
	 * Unwraps one Writable into its Java value by testing the runtime class in turn. Scalars come
	 * back boxed at their own width, so a LongWritable gives a Long. NullWritable gives null, and
	 * a GenericArrayWritable becomes a primitive or String array through the element-class
	 * overload. A null writable fails on getClass with a NullPointerException.
	 */
	public static Object asPType(Writable writable) {
		Class <? extends Writable> clss = writable.getClass();
		if (Text.class.isAssignableFrom(clss)) {
			return ((Text)writable).toString();
			
		} else if (IntWritable.class.isAssignableFrom(clss)) {
			return ((IntWritable)writable).get();
			
		} else if (LongWritable.class.isAssignableFrom(clss)) {
			return ((LongWritable)writable).get();
			
		} else if (DoubleWritable.class.isAssignableFrom(clss)) {
			return ((DoubleWritable)writable).get();
			
		} else if (FloatWritable.class.isAssignableFrom(clss)) {
			return ((FloatWritable)writable).get();
			
		} else if (BooleanWritable.class.isAssignableFrom(clss)) {
			return ((BooleanWritable)writable).get();
			
		} else if (ByteWritable.class.isAssignableFrom(clss)) {
			return ((ByteWritable)writable).get();
			
		} else if (ShortWritable.class.isAssignableFrom(clss)) {
			return ((ShortWritable)writable).get();
			
		} else if (NullWritable.class.isAssignableFrom(clss)) {
			return null;
			
		} else if (BytesWritable.class.isAssignableFrom(clss)) {
			// Only the valid bytes, not the whole backing buffer.
			return ((BytesWritable)writable).copyBytes();
			
		} else if (GenericArrayWritable.class.isAssignableFrom(clss)) {
			// The declared value class, not each element's runtime class, picks the array type, so
			// every element must be castable to that class.
			GenericArrayWritable aw = (GenericArrayWritable)writable;
			Class <? extends Writable> elementClass = aw.getValueClass();
			Writable[] elements = aw.get();
			return asPType(elementClass, elements);
			
		} else {
			throw new IllegalArgumentException(String.format("Invalid writable type: %s", clss.getName()));
		}
	}
	
	/**
	 * Builds one primitive or String array for the element class, widening to what the R side
	 * stores: long and float values go into double[], byte and short into int[]. For example, a
	 * LongWritable holding 3 yields 3.0. NullWritable, BytesWritable and nested array element
	 * classes reach the final branch and throw.
	 */
	private static Object asPType(Class <? extends Writable> clss, Writable[] writables) { 
		if (Text.class.isAssignableFrom(clss)) {
			String[] values = new String[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((Text)writables[i]).toString();
			}
			return values;
			
		} else if (IntWritable.class.isAssignableFrom(clss)) {
			int[] values = new int[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((IntWritable)writables[i]).get();
			}
			return values;
			
		} else if (LongWritable.class.isAssignableFrom(clss)) {
			// Longs beyond 2^53 lose precision in this widening: 9007199254740993 is stored as
			// 9007199254740992.
			double[] values = new double[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((LongWritable)writables[i]).get();
			}
			return values;
			
		} else if (DoubleWritable.class.isAssignableFrom(clss)) {
			double[] values = new double[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((DoubleWritable)writables[i]).get();
			}
			return values;
			
		} else if (FloatWritable.class.isAssignableFrom(clss)) {
			double[] values = new double[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((FloatWritable)writables[i]).get();
			}
			return values;
			
		} else if (BooleanWritable.class.isAssignableFrom(clss)) {
			boolean[] values = new boolean[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((BooleanWritable)writables[i]).get();
			}
			return values;
			
		} else if (ByteWritable.class.isAssignableFrom(clss)) {
			int[] values = new int[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((ByteWritable)writables[i]).get();
			}
			return values;
			
		} else if (ShortWritable.class.isAssignableFrom(clss)) {
			int[] values = new int[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((ShortWritable)writables[i]).get();
			}
			return values;
			
		} else {
			throw new IllegalArgumentException(String.format("Invalid clss type: %s", clss.getName()));
		}		
	}

	/**
	 * Wraps a column array produced for the given Writable class as an R vector. The cast for each
	 * class matches the shapes made by asPType, so a FloatWritable column must already be a
	 * double[] and a ByteWritable column an int[], or the cast throws ClassCastException.
	 * NullWritable ignores the array and gives R NULL.
	 */
	public static REXP asREXP(Class <? extends Writable> clss, Object array) {
		if (Text.class.isAssignableFrom(clss)) {
			return new REXPString((String[])array);

		} else if (IntWritable.class.isAssignableFrom(clss)) {
			return new REXPInteger((int[])array);
			
		} else if (DoubleWritable.class.isAssignableFrom(clss)) {
			return new REXPDouble((double[])array);
			
		} else if (FloatWritable.class.isAssignableFrom(clss)) {
			return new REXPDouble((double[])array);
			
		} else if (LongWritable.class.isAssignableFrom(clss)) {
			return new REXPDouble((double[])array);
			
		} else if (BooleanWritable.class.isAssignableFrom(clss)) {
			return new REXPLogical((boolean[])array);
			
		} else if (ByteWritable.class.isAssignableFrom(clss)) {
			return new REXPInteger((int[])array);
			
		} else if (ShortWritable.class.isAssignableFrom(clss)) {
			return new REXPInteger((int[])array);
			
		} else if (NullWritable.class.isAssignableFrom(clss)) {
			return new REXPNull();
		
		} else if (BytesWritable.class.isAssignableFrom(clss)) {
			// A BytesWritable column is a byte[][] that becomes an unnamed R list holding one raw
			// vector per row, so rows may differ in length.
			RList list = new RList();
			for (byte[] value : (byte[][])array) {
				list.add(new REXPRaw(value));
			}
			return new REXPList(list);
			
		} else if (GenericArrayWritable.class.isAssignableFrom(clss)) {
			// A GenericArrayWritable column holds one array per row. Each row's runtime array
			// class, not clss, picks its vector type, and the rows become separate vectors in an
			// unnamed list.
			RList list = new RList();
			for (Object value : (Object[])array) {
				Class <? extends Object> arrayClass = value.getClass();
				if (arrayClass.isAssignableFrom(String[].class)) {
					list.add(new REXPString((String[])value));
					
				} else if (arrayClass.isAssignableFrom(int[].class)) {
					list.add(new REXPInteger((int[])value));
					
				} else if (arrayClass.isAssignableFrom(double[].class)) {
					list.add(new REXPDouble((double[])value));
					
				} else if (arrayClass.isAssignableFrom(boolean[].class)) {
					list.add(new REXPLogical((boolean[])value));
					
				} else if (arrayClass.isAssignableFrom(byte[].class)) {
					list.add(new REXPRaw((byte[])value));
					
				} else {
					throw new IllegalArgumentException(String.format("Invalid array type: %s", clss.getName()));
				}
			}
			return new REXPList(list);
			
		} else {
			throw new IllegalArgumentException(String.format("Invalid clss type: %s", clss.getName()));
		}		
	}
	
	/**
	 * Converts a single Writable straight to a length-one R vector without the boxed step;
	 * LongWritable becomes a double, as in the array path. A GenericArrayWritable resolves to the
	 * Writable[] overload, because its elements are typed as Writable[].
	 */
	public static REXP asREXP(Class <? extends Writable> clss, Writable writable) { 
		if (Text.class.isAssignableFrom(clss)) {
			return new REXPString(((Text)writable).toString());

		} else if (IntWritable.class.isAssignableFrom(clss)) {
			return new REXPInteger(((IntWritable)writable).get());
			
        } else if (LongWritable.class.isAssignableFrom(clss)) {
			return new REXPDouble(((LongWritable)writable).get());
			
		} else if (DoubleWritable.class.isAssignableFrom(clss)) {
			return new REXPDouble(((DoubleWritable)writable).get());
			
		} else if (FloatWritable.class.isAssignableFrom(clss)) {
			return new REXPDouble(((FloatWritable)writable).get());
			
		} else if (BooleanWritable.class.isAssignableFrom(clss)) {
			return new REXPLogical(((BooleanWritable)writable).get());
			
		} else if (ByteWritable.class.isAssignableFrom(clss)) {
			return new REXPInteger(((ByteWritable)writable).get());
			
		} else if (ShortWritable.class.isAssignableFrom(clss)) {
			return new REXPInteger(((ShortWritable)writable).get());
			
		} else if (NullWritable.class.isAssignableFrom(clss)) {
			return new REXPNull();
			
		} else if (BytesWritable.class.isAssignableFrom(clss)) {
			return new REXPRaw(((BytesWritable)writable).copyBytes());
			
		} else if (GenericArrayWritable.class.isAssignableFrom(clss)) {
			// Only the six element classes handled by the Writable[] overload are accepted here;
			// any other element class throws IllegalArgumentException.
			GenericArrayWritable aw = (GenericArrayWritable)writable;
			Class <? extends Writable> elementClass = aw.getValueClass();
			Writable[] elements = aw.get();
			return asREXP(elementClass, elements);
			
		} else {
			throw new IllegalArgumentException(String.format("Invalid writable type: %s", clss.getName()));
		}		
	}
	
	/**
	 * Converts a homogeneous Writable array to one R vector by casting each element to clss. An
	 * empty array yields a zero-length vector of the matching type.
	 */
	public static REXP asREXP(Class <? extends Writable> clss, Writable[] writables) {
		if (Text.class.isAssignableFrom(clss)) {
			String[] values = new String[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((Text)writables[i]).toString();
			}
			return new REXPString(values);
			
		} else if (IntWritable.class.isAssignableFrom(clss)) {
			int[] values = new int[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((IntWritable)writables[i]).get();
			}
			return new REXPInteger(values);
			
		} else if (LongWritable.class.isAssignableFrom(clss)) {
			double[] values = new double[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((LongWritable)writables[i]).get();
			}
			return new REXPDouble(values);
			
		} else if (DoubleWritable.class.isAssignableFrom(clss)) {
			double[] values = new double[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((DoubleWritable)writables[i]).get();
			}
			return new REXPDouble(values);
			
		} else if (FloatWritable.class.isAssignableFrom(clss)) {
			double[] values = new double[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((FloatWritable)writables[i]).get();
			}
			return new REXPDouble(values);
			
		} else if (BooleanWritable.class.isAssignableFrom(clss)) {
			boolean[] values = new boolean[writables.length];
			for (int i = 0; i < writables.length; i++) {
				values[i] = ((BooleanWritable)writables[i]).get();
			}
			return new REXPLogical(values);
			
		} else {
			throw new IllegalArgumentException(String.format("Invalid clss type: %s", clss.getName()));
		}		
	}	
	
    /**
     * Reads an R value back into Java. NULL gives null, vectors give double[], int[], String[],
     * boolean[] or byte[], and a list gives Object[] with each element converted recursively, so
     * nested lists become nested Object[]. REngine's REXPMismatchException is rethrown as the
     * unchecked JRIException.
     */
    public static Object asPType(REXP rexp) {
    	try {
	    	if (rexp.isNull()) {
	    		return null;
	
			} else if (rexp.isNumeric()) {
				// The numeric test comes first, so any REXP that reports both numeric and integer
				// is returned as doubles rather than through the integer branch.
				return rexp.asDoubles();
				
			} else if (rexp.isInteger()) {
				return rexp.asIntegers();
				
			} else if (rexp.isString()) {
				return rexp.asStrings();
				
			} else if (rexp.isLogical()) {
				// Logicals are read as integers and only the value 1 maps to true, so FALSE and
				// any other code, NA included, become false.
				int[] v = rexp.asIntegers();
				boolean[] r = new boolean[v.length];
				for (int i = 0; i < v.length; i++) {
					r[i] = (v[i] == 1);
				}
				return r;
				
			} else if (rexp.isRaw()) {
				return rexp.asBytes();
				
			} else if (rexp.isList()) {
				RList list = rexp.asList();
				// Element order is kept, but the names of a named list are dropped.
				Object[] arr = new Object[list.size()];
				for (int i = 0; i < arr.length; i++) {
					arr[i] = asPType((REXP)list.get(i));
				}
				return arr;
				
			} else {
				throw new IllegalArgumentException(String.format("Invalid rexp type: %ss", rexp.getClass().getName()));
			}
    	} catch (REXPMismatchException e) {
    		throw new JRIException(e);
    	}
	}
	
    /**
     * Wraps each element of a String, int, double or boolean array in the matching Writable.
     * Reflective Array.get boxes primitives before the cast. The length is read before the type
     * test, so a non-array argument fails in Array.getLength with IllegalArgumentException rather
     * than reaching the final branch.
     */
    public static Writable[] asWritables(Object array) {
    	Class <? extends Object> valueClss = array.getClass();
        int n = Array.getLength(array);
        Writable[] writables = new Writable[n];
    	if (valueClss.isAssignableFrom(String[].class)) {
    		for (int i = 0; i < n; i++) {
    			writables[i] = new Text((String)Array.get(array, i));
    		}
    		return writables;
    		
    	} else if (valueClss.isAssignableFrom(int[].class)) {
    		for (int i = 0; i < n; i++) {
    			writables[i] = new IntWritable((Integer)Array.get(array, i));
    		}
    		return writables;
    		
    	} else if (valueClss.isAssignableFrom(double[].class)) {
    		for (int i = 0; i < n; i++) {
    			writables[i] = new DoubleWritable((Double)Array.get(array, i));
    		}
    		return writables;
    		
    	} else if (valueClss.isAssignableFrom(boolean[].class)) {
    		for (int i = 0; i < n; i++) {
    			writables[i] = new BooleanWritable((Boolean)Array.get(array, i));
    		}
    		return writables;
    		
    	} else {
    		throw new IllegalArgumentException(String.format("Invalid value type: %s", valueClss.getName()));
    	}
    }

    /**
     * Each element goes to the single-object overload, since array[i] is typed Object; a null
     * element fails on getClass.
     */
    public static REXP[] asREXP(Object[] array) {
        REXP[] res = new REXP[array.length];
        for (int i = 0; i < array.length; i++) {
            res[i] = asREXP(array[i]);
        }
        return res;
    }

    /**
     * Turns a boxed scalar into a length-one R vector. Integer is tested before the generic Number
     * branch so it stays an R integer, while Long, Float, Short and Byte all become doubles; for
     * example, a Short 7 yields 7.0.
     */
    public static REXP asREXP(Object obj) {
        Class<? extends Object> clss = obj.getClass();
        if (String.class.isAssignableFrom(clss)) {
            return new REXPString((String)obj);

        } else if (Double.class.isAssignableFrom(clss)) {
            return new REXPDouble(((Number)obj).doubleValue());

        } else if (Integer.class.isAssignableFrom(clss)) {
            return new REXPInteger(((Number)obj).intValue());

        } else if (Number.class.isAssignableFrom(clss)) {
            return new REXPDouble(((Number)obj).doubleValue());

        } else if (Boolean.class.isAssignableFrom(clss)) {
            return new REXPLogical((Boolean)obj);

        } else {
            throw new IllegalArgumentException(String.format("Invalid obj type: %s", clss.getName()));
        }
    }
}
