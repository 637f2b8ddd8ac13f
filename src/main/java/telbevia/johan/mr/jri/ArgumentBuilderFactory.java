/*
 * Builds an ArgumentBuilder from the settings in a Hadoop Configuration.
 */
package telbevia.johan.mr.jri;

import org.apache.hadoop.conf.Configuration;

public interface ArgumentBuilderFactory {

	public ArgumentBuilder getArgumentBuilder(Configuration conf) throws Exception;
	
}
