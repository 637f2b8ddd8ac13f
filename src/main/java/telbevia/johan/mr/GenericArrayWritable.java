package telbevia.johan.mr;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableFactories;

/**
 * An array of Writables of one element class. Unlike ArrayWritable it writes the element class
 * with the elements, so an instance that Hadoop creates empty can read any array back.
 */
public class GenericArrayWritable implements Writable {

	/**
	 * Null for an instance made with no argument until readFields sets it. Calling write before
	 * then throws a NullPointerException at getName().
	 */
	private Class<? extends Writable> valueClass;

	/**
	 * An instance whose array was never set writes a count of 0 and no elements.
	 */
	private Writable[] values = new Writable[0];

	public GenericArrayWritable() {
	}

	public GenericArrayWritable(Class<? extends Writable> valueClass) {
		this.valueClass = valueClass;
	}

	public Class<? extends Writable> getValueClass() {
		return valueClass;
	}

	public Writable[] get() {
		return values;
	}

	/**
	 * The array is kept as given. Every element should be of valueClass, because readFields
	 * rebuilds all elements as that class.
	 */
	public void set(Writable[] values) {
		this.values = values;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		Text.writeString(out, valueClass.getName());
		out.writeInt(values.length);
		for (Writable value : values) {
			value.write(out);
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		String className = Text.readString(in);
		try {
			// A class that loads but is not a Writable throws ClassCastException, not IOException.
			valueClass = Class.forName(className).asSubclass(Writable.class);
		} catch (ClassNotFoundException e) {
			throw new IOException(String.format("Element class not found: %s", className), e);
		}
		// A new array on every read, so one instance can read several records in turn.
		values = new Writable[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = WritableFactories.newInstance(valueClass);
			values[i].readFields(in);
		}
	}
}
