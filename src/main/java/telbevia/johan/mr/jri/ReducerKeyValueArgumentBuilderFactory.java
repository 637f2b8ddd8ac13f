/*
 * Builds the reducer's key/value argument builder from configuration: classes from
 * jri.reduce.input.key and jri.reduce.input.value (default LongWritable, Text) and
 * jri.vectorization capacity clamped to 1–65536, so 100000 becomes 65536.
 */
package telbevia.johan.mr.jri;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

public class ReducerKeyValueArgumentBuilderFactory implements ArgumentBuilderFactory {
	@Override
	public ArgumentBuilder getArgumentBuilder(Configuration conf) {
		return new KeyValueArgumentBuilder(new String[] { "k", "v" },
				new Class[] {conf.getClass("jri.reduce.input.key", LongWritable.class), conf.getClass("jri.reduce.input.value", Text.class)},
				Math.min(Math.max(1, conf.getInt("jri.vectorization", 4096)), 65536));
	}
}
