package telbevia.johan.mr;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.mahout.common.AbstractJob;

/**
 * The base of the drivers: Mahout's option handling, and a job that may also have a combiner and a
 * partitioner.
 */
public abstract class AbstractDriver extends AbstractJob {

	/**
	 * The job is built on a copy of getConf(), so settings made there before this call reach it. A
	 * null input path (the input format finds its own input), combiner or partitioner is left unset.
	 */
	@SuppressWarnings("rawtypes")
	protected Job prepareJob(Path inputPath, Path outputPath, Class<? extends InputFormat> inputFormat,
			Class<? extends Mapper> mapper, Class<? extends Writable> mapperKey, Class<? extends Writable> mapperValue,
			Class<? extends Reducer> reducer, Class<? extends Writable> reducerKey, Class<? extends Writable> reducerValue,
			Class<? extends Reducer> combiner, Class<? extends Partitioner> partitioner,
			Class<? extends OutputFormat> outputFormat) throws IOException {

		// The job gets its own copy of the driver's configuration, so settings made on getConf()
		// before this call are included.
		Job job = Job.getInstance(new Configuration(getConf()));
		// Tasks are given the jar that holds the concrete driver class, not the one holding this
		// base class.
		job.setJarByClass(getClass());

		job.setInputFormatClass(inputFormat);
		if (inputPath != null) {
			FileInputFormat.setInputPaths(job, inputPath);
		}

		job.setMapperClass(mapper);
		job.setMapOutputKeyClass(mapperKey);
		job.setMapOutputValueClass(mapperValue);

		if (combiner != null) {
			job.setCombinerClass(combiner);
		}
		if (partitioner != null) {
			job.setPartitionerClass(partitioner);
		}

		job.setReducerClass(reducer);
		job.setOutputKeyClass(reducerKey);
		job.setOutputValueClass(reducerValue);

		job.setOutputFormatClass(outputFormat);
		// Unlike the input path, the output path is always set, whatever the output format.
		FileOutputFormat.setOutputPath(job, outputPath);
		return job;
	}
}
