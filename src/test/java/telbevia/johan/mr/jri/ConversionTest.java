package telbevia.johan.mr.jri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.junit.Test;

import telbevia.johan.mr.GenericArrayWritable;

public class ConversionTest {

	/**
	 * Hadoop reads map output values into instances it creates empty: the element class travels
	 * with the elements, and R's vectors come back as the same arrays.
	 */
	@Test
	public void arrayValuesSurviveSerialization() throws Exception {
		GenericArrayWritable ints = new GenericArrayWritable(IntWritable.class);
		JRI.set(ints, new int[] { 3, 4, 5 });
		GenericArrayWritable texts = new GenericArrayWritable(Text.class);
		JRI.set(texts, new String[] { "a", "b" });
		DataOutputBuffer out = new DataOutputBuffer();
		ints.write(out);
		// Two arrays, back to back in one buffer.
		texts.write(out);

		DataInputBuffer in = new DataInputBuffer();
		in.reset(out.getData(), out.getLength());
		// Created empty as Hadoop creates it. One instance reads both records, so each read must
		// replace both the class and the array.
		GenericArrayWritable read = new GenericArrayWritable();
		read.readFields(in);
		assertEquals(IntWritable.class, read.getValueClass());
		assertArrayEquals(new int[] { 3, 4, 5 }, (int[]) ConversionUtils.asPType(read));

		read.readFields(in);
		assertEquals(Text.class, read.getValueClass());
		assertArrayEquals(new String[] { "a", "b" }, (String[]) ConversionUtils.asPType(read));
	}

	/** A byte value whose buffer has grown past its length reaches R as its own bytes only. */
	@Test
	public void bytesValuesKeepTheirLength() throws Exception {
		BytesWritable bytes = new BytesWritable();
		// BytesWritable grows its buffer to size * 3 / 2, so 3 bytes leave a buffer of 4.
		// getBytes() then holds one byte more than getLength().
		bytes.set(new byte[] { 1, 2, 3 }, 0, 3);

		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) ConversionUtils.asPType(bytes));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ConversionUtils.asREXP(BytesWritable.class, bytes).asBytes());
	}
}
