package telbevia.johan.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.mapreduce.Cluster;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapReduceDriverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String REDUCE = "reduce <- function(k, v, context) list(k, sum(v))\n";

	@Test
	public void countsWordsWithRScripts() throws Exception {
		File dir = tmp.getRoot();
		String map = MiniCluster.local(dir, "map.R",
				"map <- function(k, v, context) {\n"
				+ "  words <- unlist(strsplit(v, '[[:space:]]+'))\n"
				+ "  words <- words[words != '']\n"
				+ "  list(words, rep(1L, length(words)))\n"
				+ "}\n");
		String reduce = MiniCluster.local(dir, "reduce.R", REDUCE);
		MiniCluster.put("/wc/in/text.txt", "the cat\nthe dog\nthe cat sat\n");

		rJob(map + "," + reduce, "/wc/in", "/wc/out", "wordcount", "-ms", "map.R", "-rs", "reduce.R");

		assertEquals(Arrays.asList("cat\t2", "dog\t1", "sat\t1", "the\t3"), MiniCluster.output("/wc/out"));
	}

	/**
	 * An R combiner beside the mapper in the map task's JVM, batches of 2 records, JSON parameters
	 * for the map and the reduce, and a setup function run before the first record.
	 */
	@Test
	public void combinerBatchesParametersAndSetupReachR() throws Exception {
		File dir = tmp.getRoot();
		String map = MiniCluster.local(dir, "map.R",
				"setup <- function(context) assign('prefix', 'w:', envir = globalenv())\n"
				+ "map <- function(k, v, context) {\n"
				+ "  words <- unlist(strsplit(v, ' '))\n"
				+ "  list(c(paste0(prefix, words), paste0('batch', length(v))),\n"
				+ "       c(rep(context$weight, length(words)), 1))\n"
				+ "}\n");
		String combine = MiniCluster.local(dir, "comb.R", REDUCE);
		String reduce = MiniCluster.local(dir, "reduce.R",
				"reduce <- function(k, v, context) list(k, sum(v) + context$bonus)\n");
		MiniCluster.put("/opts/in/text.txt", "a b\na\nb c\na\nc\n");

		rJob(map + "," + combine + "," + reduce, "/opts/in", "/opts/out", "options",
				"-ms", "map.R", "-cs", "comb.R", "-rs", "reduce.R", "-v", "2",
				"-mp", "{\"weight\": 2}", "-rp", "{\"bonus\": 100}");

		// Words weigh 2 each; the five lines come as batches of 2, 2 and 1.
		assertEquals(Arrays.asList("batch1\t101", "batch2\t102", "w:a\t106", "w:b\t104", "w:c\t104"),
				MiniCluster.output("/opts/out"));
		assertTrue(counter("jri-options", TaskCounter.COMBINE_INPUT_RECORDS) > 0);
	}

	/** Runs MapReduceDriver with R scripts over text, Text keys and IntWritable values. */
	static void rJob(String files, String input, String output, String name, String... options) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("-files", files,
				"-i", input, "-o", output, "-j", name,
				"-mik", "org.apache.hadoop.io.LongWritable", "-miv", "org.apache.hadoop.io.Text",
				"-mok", "org.apache.hadoop.io.Text", "-mov", "org.apache.hadoop.io.IntWritable",
				"-rik", "org.apache.hadoop.io.Text", "-riv", "org.apache.hadoop.io.IntWritable",
				"-rok", "org.apache.hadoop.io.Text", "-rov", "org.apache.hadoop.io.IntWritable",
				"-l", MiniCluster.JRI_LIB, "-r", MiniCluster.R_HOME));
		args.addAll(Arrays.asList(options));
		MiniCluster.run(new MapReduceDriver(), args.toArray(new String[0]));
	}

	static long counter(String jobName, TaskCounter counter) throws Exception {
		Cluster cluster = new Cluster(MiniCluster.conf());
		for (JobStatus status : cluster.getAllJobStatuses()) {
			if (status.getJobName().equals(jobName)) {
				return cluster.getJob(status.getJobID()).getCounters().findCounter(counter).getValue();
			}
		}
		throw new AssertionError("No job named " + jobName);
	}
}
