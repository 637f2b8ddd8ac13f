package telbevia.johan.mr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.mapreduce.Cluster;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.v2.MiniMRYarnCluster;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * One mini HDFS + YARN cluster for the whole test run, started on first use; each task runs in
 * its own JVM, as on a site's cluster. Also writes R scripts and reads job output.
 */
public class MiniCluster {

	/**
	 * Runs R when the class loads. If R cannot be run, the class fails to initialise and so does
	 * every test using it.
	 */
	public static final String R_HOME = run("R", "RHOME");

	/**
	 * The directory of rJava's JRI, passed as -l.
	 */
	public static final String JRI_LIB = run("Rscript", "-e", "cat(system.file('jri', package='rJava'))");

	private static Configuration conf;

	/**
	 * Synchronized, so test classes share one cluster started once. Callers get a copy, so their
	 * settings do not leak into the shared one.
	 */
	public static synchronized Configuration conf() throws IOException {
		if (conf == null) {
			Configuration base = new Configuration();
			// The namenode's HTTP address is the default one, which FSUtils.info finds with a
			// configuration of its own.
			MiniDFSCluster dfs = new MiniDFSCluster.Builder(base).numDataNodes(1).nameNodeHttpPort(50070).build();
			MiniMRYarnCluster yarn = new MiniMRYarnCluster("jri", 1);
			// Set before yarn.init, so the YARN cluster and its jobs use the mini HDFS.
			base.set("fs.defaultFS", dfs.getURI().toString());
			yarn.init(base);
			yarn.start();
			conf = new Configuration(yarn.getConfig());
			// The cluster outlives each test class and is stopped only when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				yarn.stop();
				dfs.shutdown();
			}));
		}
		return new Configuration(conf);
	}

	/** Runs a driver as its main method does, with the generic options given first. */
	public static int run(Tool driver, String... args) throws Exception {
		return ToolRunner.run(conf(), driver, args);
	}

	/**
	 * The defaults, each replaced by the same option in options, with generic options (-D) first:
	 * every option takes one value.
	 */
	public static String[] args(String[] defaults, String... options) {
		// Insertion order keeps a replaced option at its default's position. Every array must have
		// even length, or the loop below reads past its end.
		Map<String, String> own = new LinkedHashMap<String, String>();
		List<String> args = new ArrayList<String>();
		for (String[] pairs : new String[][] { defaults, options }) {
			for (int i = 0; i < pairs.length; i += 2) {
				if (pairs[i].equals("-D")) {
					// Generic options are parsed only ahead of the tool's own, so -D pairs go to
					// the front. Each pair inserted at index 0 lands before the pairs added
					// earlier.
					args.addAll(0, Arrays.asList(pairs[i], pairs[i + 1]));
				} else {
					own.put(pairs[i], pairs[i + 1]);
				}
			}
		}
		for (Map.Entry<String, String> option : own.entrySet()) {
			args.add(option.getKey());
			args.add(option.getValue());
		}
		return args.toArray(new String[0]);
	}

	/** The job of that name, as the cluster reports it after it ran. */
	public static Job job(String jobName) throws Exception {
		// Returns the first job with that name. Jobs share the cluster for the whole run, so test
		// job names must differ.
		Cluster cluster = new Cluster(conf());
		for (JobStatus status : cluster.getAllJobStatuses()) {
			if (status.getJobName().equals(jobName)) {
				return cluster.getJob(status.getJobID());
			}
		}
		throw new AssertionError("No job named " + jobName);
	}

	/** What went wrong in the first map task of a job. */
	public static String mapDiagnostics(String jobName) throws Exception {
		// Only the first map task is read; the failing tests use one small input file, so one map.
		return Arrays.toString(job(jobName).getTaskReports(TaskType.MAP)[0].getDiagnostics());
	}

	/** Writes text to a local file and returns its file: URI, as -files takes it. */
	public static String local(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.toURI().toString();
	}

	public static void put(String path, String text) throws IOException {
		FileSystem fs = FileSystem.get(conf());
		// Overwrites any file already at that path.
		try (java.io.OutputStream out = fs.create(new Path(path), true)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The lines of every part file under an output folder, sorted. */
	public static List<String> output(String dir) throws IOException {
		FileSystem fs = FileSystem.get(conf());
		List<String> lines = new ArrayList<String>();
		// Only part files; _SUCCESS and other files are skipped.
		for (FileStatus part : fs.globStatus(new Path(dir, "part-*"))) {
			try (java.io.InputStream in = fs.open(part.getPath())) {
				String text = new String(org.apache.commons.io.IOUtils.toByteArray(in), StandardCharsets.UTF_8);
				lines.addAll(Arrays.asList(text.split("\n")));
			}
		}
		// An empty part file splits into one empty string, which would otherwise count as a line.
		lines.removeIf(String::isEmpty);
		// Sorted, so results do not depend on which part file or reducer wrote them.
		lines.sort(null);
		return lines;
	}

	/** Runs a command and returns what it printed; it fails when the command fails. */
	public static String run(String... command) {
		try {
			Process process = new ProcessBuilder(command).start();
			String out = new String(org.apache.commons.io.IOUtils.toByteArray(process.getInputStream()), StandardCharsets.UTF_8);
			if (process.waitFor() != 0) {
				throw new IllegalStateException(String.join(" ", command) + " failed");
			}
			// Trimmed, so "R RHOME" gives the bare path without its newline.
			return out.trim();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
