package telbevia.johan.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.map.TokenCounterMapper;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.mapreduce.lib.partition.KeyFieldBasedPartitioner;
import org.apache.hadoop.mapreduce.lib.reduce.IntSumReducer;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapReduceDriverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A file: URI for -files. The -ms and -rs options then name the script by its file name alone.
	 */
	static final String WORDCOUNT_MAP = new File("examples/wordcount/map.R").toURI().toString();

	/** Sums the values of a key. */
	static final String SUM_REDUCE = new File("examples/wordcount/reduce.R").toURI().toString();

	/** The README's word count, with its example scripts. */
	@Test
	public void countsWordsWithRScripts() throws Exception {
		MiniCluster.put("/wc/in/text.txt", "the cat\nthe dog\nthe cat sat\n");

		assertEquals(0, rJob(WORDCOUNT_MAP + "," + SUM_REDUCE, "/wc/in", "/wc/out", "wordcount", "-ms", "map.R", "-rs", "reduce.R"));

		// The three lines hold "the" 3 times, "cat" 2, "dog" 1 and "sat" 1.
		assertEquals(Arrays.asList("cat\t2", "dog\t1", "sat\t1", "the\t3"), MiniCluster.output("/wc/out"));
	}

	/**
	 * An R combiner beside the mapper in the map task's JVM, writing the map output classes while
	 * the reduce writes another value class, batches of 2 records, JSON parameters for the map and
	 * the reduce, and a map setup function, run before the first record, that sees the map's own
	 * parameters and is not called by the combiner.
	 */
	@Test
	public void combinerBatchesParametersAndSetupReachR() throws Exception {
		File dir = tmp.getRoot();
		// setup stops the task if the map's parameters are missing. The map reads prefix from the
		// global environment, where setup left it.
		String map = MiniCluster.local(dir, "map.R",
				"setup <- function(context) {\n"
				+ "  if (is.null(context$weight)) stop('setup got a context without weight')\n"
				+ "  assign('prefix', context$prefix, envir = globalenv())\n"
				+ "}\n"
				+ "map <- function(k, v, context) {\n"
				+ "  words <- unlist(strsplit(v, ' '))\n"
				+ "  list(c(paste0(prefix, words), paste0('batch', length(v))),\n"
				+ "       c(rep(context$weight, length(words)), 1))\n"
				+ "}\n");
		String reduce = MiniCluster.local(dir, "bonus.R",
				"reduce <- function(k, v, context) list(k, sum(v) + context$bonus)\n");
		MiniCluster.put("/opts/in/text.txt", "a b\na\nb c\na\nc\n");

		// Lines "a b", "a", "b c", "a", "c" with -v 2 make batches of 2, 2 and 1. Key a: 3 words ×
		// 2 + 100 = 106. Key batch2: 1 + 1 + 100 = 102. The reduce output is DoubleWritable
		// because the bonus makes R's sum a double.
		rJob(map + "," + SUM_REDUCE + "," + reduce, "/opts/in", "/opts/out", "options",
				"-ms", "map.R", "-cs", "reduce.R", "-rs", "bonus.R", "-v", "2",
				"-mp", "{\"weight\": 2, \"prefix\": \"w's:\"}", "-rp", "{\"bonus\": 100}", "-rov", "org.apache.hadoop.io.DoubleWritable");

		// Words weigh 2 each and take the prefix, quote and all; the five lines come as batches of 2,
		// 2 and 1.
		assertEquals(Arrays.asList("batch1\t101.0", "batch2\t102.0", "w's:a\t106.0", "w's:b\t104.0", "w's:c\t104.0"),
				MiniCluster.output("/opts/out"));
		// A summing combiner does not change the output, so this counter is the only proof that
		// the combiner ran.
		assertTrue(counter("jri-options", TaskCounter.COMBINE_INPUT_RECORDS) > 0);
	}

	/** An R error of a class of its own, as packages raise them, fails the task with its message. */
	@Test
	public void rErrorsOfAnyClassFailTheJob() throws Exception {
		String map = MiniCluster.local(tmp.getRoot(), "map.R",
				"map <- function(k, v, context) stop(errorCondition('no map today', class = 'mapError'))\n");
		MiniCluster.put("/errors/in/text.txt", "a\n");

		// With one attempt, the job fails on the first error and the driver returns 1.
		assertEquals(1, rJob(map, "/errors/in", "/errors/out", "errors", "-ms", "map.R",
				"-D", "mapreduce.map.maxattempts=1"));
		assertTrue(MiniCluster.mapDiagnostics("jri-errors").contains("no map today"));
	}

	/**
	 * Java mapper and reducer win over R scripts; the formats, the partitioner and the job name
	 * reach the job, and -l is merged into child options that already hold a library path.
	 */
	@Test
	public void runsJavaClassesWithFormatsAndPartitioner() throws Exception {
		MiniCluster.put("/java/in/text.txt", "b a\na\n");

		// The scripts named by -ms and -rs are not shipped, so the job can only succeed if the
		// Java classes win. The -D sets the older key name, and the job file shows it under
		// mapreduce.map.java.opts.
		rJob(WORDCOUNT_MAP, "/java/in", "/java/out", "tokens",
				"-D", "mapred.map.child.java.opts=-Xmx256m -Djava.library.path=/opt/native",
				"-jm", TokenCounterMapper.class.getName(), "-jr", IntSumReducer.class.getName(),
				"-ms", "missing.R", "-rs", "missing.R",
				"-if", TextInputFormat.class.getName(), "-of", SequenceFileOutputFormat.class.getName(),
				"-p", KeyFieldBasedPartitioner.class.getName(), "-l", "/opt/jri");

		List<String> records = new ArrayList<String>();
		// The output is a SequenceFile, so output() cannot read it. A single part file is read,
		// since there is one reducer.
		try (SequenceFile.Reader reader = new SequenceFile.Reader(MiniCluster.conf(),
				SequenceFile.Reader.file(new Path("/java/out/part-r-00000")))) {
			Text key = new Text();
			IntWritable value = new IntWritable();
			while (reader.next(key, value)) {
				records.add(key + "=" + value);
			}
		}
		// "b a" and "a" hold a twice and b once.
		assertEquals(Arrays.asList("a=2", "b=1"), records);

		// Without defaults, a key missing from the job file reads as null instead of a default
		// value.
		Configuration job = new Configuration(false);
		String jobFile = MiniCluster.job("jri-tokens").getStatus().getJobFile();
		job.addResource(FileSystem.get(MiniCluster.conf()).open(new Path(jobFile)));
		assertEquals(KeyFieldBasedPartitioner.class.getName(), job.get("mapreduce.job.partitioner.class"));
		// -l is appended to an existing java.library.path with ':'. The reduce had no options, so
		// it gets the path alone.
		assertEquals("-Xmx256m -Djava.library.path=/opt/native:/opt/jri", job.get("mapreduce.map.java.opts"));
		assertEquals("-Djava.library.path=/opt/jri", job.get("mapreduce.reduce.java.opts"));
	}

	/** Arguments that do not parse start no job; a bad -v or class name stops before submission. */
	@Test
	public void argumentErrorsStopBeforeAnyJob() throws Exception {
		// A full, valid set of arguments; each case below changes one thing.
		String[] args = { "-i", "/in", "-o", "/out", "-j", "bad",
				"-mik", "org.apache.hadoop.io.LongWritable", "-miv", "org.apache.hadoop.io.Text",
				"-mok", "org.apache.hadoop.io.Text", "-mov", "org.apache.hadoop.io.Text",
				"-rik", "org.apache.hadoop.io.Text", "-riv", "org.apache.hadoop.io.Text",
				"-rok", "org.apache.hadoop.io.Text", "-rov", "org.apache.hadoop.io.Text",
				"-l", "/opt/jri", "-r", "/usr/lib/R" };
		Configuration conf = new Configuration();

		// Drops "-j bad", so "-i /in -o /out" plus the rest lacks only the job name.
		String[] noName = Arrays.copyOfRange(args, 6, args.length);
		// ToolRunner returns run's result: -1 when the options do not parse.
		assertEquals(-1, ToolRunner.run(conf, new MapReduceDriver(), concat(Arrays.copyOf(args, 4), noName)));
		assertEquals(-1, ToolRunner.run(conf, new MapReduceDriver(), concat(args, "-unknown", "x")));
		try {
			// These exceptions leave ToolRunner.run instead of turning into an exit code.
			ToolRunner.run(conf, new MapReduceDriver(), concat(args, "-v", "many"));
			fail("a -v that is no number");
		} catch (NumberFormatException expected) {
		}
		try {
			ToolRunner.run(conf, new MapReduceDriver(), concat(args, "-jm", "no.such.Mapper"));
			fail("a class that cannot be loaded");
		} catch (ClassNotFoundException expected) {
		}
	}

	private static String[] concat(String[] first, String... more) {
		List<String> all = new ArrayList<String>(Arrays.asList(first));
		all.addAll(Arrays.asList(more));
		return all.toArray(new String[0]);
	}

	/** An R map emits a vector of numbers per key; the R reduce gets them as a list of vectors. */
	@Test
	public void carriesArrayValuesFromRMapToRReduce() throws Exception {
		File dir = tmp.getRoot();
		// Each line becomes one key, its first word, and one numeric vector, the rest of the
		// words.
		String map = MiniCluster.local(dir, "map.R",
				"map <- function(k, v, context) {\n"
				+ "  parts <- strsplit(v, ' ')\n"
				+ "  list(sapply(parts, `[`, 1), lapply(parts, function(p) as.numeric(p[-1])))\n"
				+ "}\n");
		String reduce = MiniCluster.local(dir, "reduce.R",
				"reduce <- function(k, v, context) list(k, sum(sapply(v, sum)) * length(v))\n");
		MiniCluster.put("/arrays/in/text.txt", "x 1 2\ny 3 4 5\nx 10\n");

		// GenericArrayWritable carries each vector from the map to the reduce. The reduce
		// multiplies by the vector count, so it yields a double.
		rJob(map + "," + reduce, "/arrays/in", "/arrays/out", "arrays", "-ms", "map.R", "-rs", "reduce.R",
				"-mov", GenericArrayWritable.class.getName(), "-riv", GenericArrayWritable.class.getName(),
				"-rov", "org.apache.hadoop.io.DoubleWritable");

		// x: (1 + 2 + 10) * 2 vectors; y: (3 + 4 + 5) * 1 vector.
		assertEquals(Arrays.asList("x\t26.0", "y\t12.0"), MiniCluster.output("/arrays/out"));
	}

	/**
	 * A package named in -d that R lacks is installed from the -g git repository before the
	 * scripts are sourced; without -g the task fails. Packages that are there need nothing.
	 */
	@Test
	public void installsMissingRPackagesFromGit() throws Exception {
		File repo = tmp.newFolder("packages");
		File pkg = new File(repo, "tinypkg");
		new File(pkg, "R").mkdirs();
		// A minimal R source package whose twice() doubles its argument.
		MiniCluster.local(pkg, "DESCRIPTION", "Package: tinypkg\nVersion: 0.1\nTitle: Tiny\n"
				+ "Description: Doubles numbers.\nAuthor: A\nMaintainer: A <a@example.org>\nLicense: MIT\n");
		MiniCluster.local(pkg, "NAMESPACE", "export(twice)\n");
		MiniCluster.local(new File(pkg, "R"), "twice.R", "twice <- function(x) 2L * x\n");
		MiniCluster.run("git", "-C", repo.getPath(), "init", "-q");
		MiniCluster.run("git", "-C", repo.getPath(), "add", ".");
		// The commit identity is given inline, so committing needs no git configuration on the
		// machine.
		MiniCluster.run("git", "-C", repo.getPath(), "-c", "user.name=test", "-c", "user.email=test@example.org",
				"commit", "-q", "-m", "tinypkg");
		String map = MiniCluster.local(tmp.getRoot(), "map.R",
				"library(tinypkg)\nmap <- function(k, v, context) list(v, twice(nchar(v)))\n");
		MiniCluster.put("/deps/in/text.txt", "ab\nabc\n");
		// Removed before and after, so the first run always finds the package missing and the test
		// leaves it uninstalled.
		String remove = "if ('tinypkg' %in% rownames(installed.packages())) remove.packages('tinypkg')";
		MiniCluster.run("Rscript", "-e", remove);
		try {
			// Without -g, the missing package fails the only map attempt, and the driver returns
			// 1.
			assertEquals(1, rJob(map, "/deps/in", "/deps/none", "deps-none", "-ms", "map.R", "-d", "jsonlite,tinypkg",
					"-D", "mapreduce.map.maxattempts=1"));
			assertTrue(MiniCluster.mapDiagnostics("jri-deps-none").contains("Dependency not found: tinypkg"));

			rJob(map, "/deps/in", "/deps/out", "deps", "-ms", "map.R", "-d", "jsonlite,tinypkg",
					"-g", repo.toURI().toString().replace("file:/", "file:///"));
			// nchar gives 2 and 3; twice() doubles them to 4 and 6.
			assertEquals(Arrays.asList("ab\t4", "abc\t6"), MiniCluster.output("/deps/out"));
		} finally {
			MiniCluster.run("Rscript", "-e", remove);
		}
	}

	/**
	 * Runs MapReduceDriver with R scripts over text, Text keys and IntWritable values; an option
	 * given in options replaces its default. Returns the driver's exit code.
	 */
	static int rJob(String files, String input, String output, String name, String... options) throws Exception {
		// Each option in options replaces the matching default here; -D options go ahead of all.
		String[] defaults = { "-files", files, "-i", input, "-o", output, "-j", name,
				"-mik", "org.apache.hadoop.io.LongWritable", "-miv", "org.apache.hadoop.io.Text",
				"-mok", "org.apache.hadoop.io.Text", "-mov", "org.apache.hadoop.io.IntWritable",
				"-rik", "org.apache.hadoop.io.Text", "-riv", "org.apache.hadoop.io.IntWritable",
				"-rok", "org.apache.hadoop.io.Text", "-rov", "org.apache.hadoop.io.IntWritable",
				"-l", MiniCluster.JRI_LIB, "-r", MiniCluster.R_HOME };
		return MiniCluster.run(new MapReduceDriver(), MiniCluster.args(defaults, options));
	}

	static long counter(String jobName, TaskCounter counter) throws Exception {
		return MiniCluster.job(jobName).getCounters().findCounter(counter).getValue();
	}
}
