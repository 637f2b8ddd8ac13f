/*
 * Builds the mapper's key/value argument builder from configuration: classes from
 * jri.map.input.key and jri.map.input.value (default LongWritable, Text) and jri.vectorization
 * capacity clamped to 1–65536, so 0 becomes 1.
 */
package telbevia.johan.mr.jri;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

public class MapperKeyValueArgumentBuilderFactory implements ArgumentBuilderFactory {
	@Override
	public ArgumentBuilder getArgumentBuilder(Configuration conf) {
		return new KeyValueArgumentBuilder(new String[] { "k", "v" },
				new Class[] {conf.getClass("jri.map.input.key", LongWritable.class), conf.getClass("jri.map.input.value", Text.class)},
				Math.min(Math.max(1, conf.getInt("jri.vectorization", 4096)), 65536));
	}
}
