/*
 * Builds and submits a Hadoop MapReduce job from command-line options. Each map, reduce and
 * combine step runs either a named Java class or one of the RMapper, RReducer and RCombiner
 * wrappers, which are handed script names through the configuration. run(String[]) registers every
 * option and then parses the arguments. run(Configuration) loads the named classes through the
 * configuration's class loader, writes jri.* and child JVM settings into the shared Configuration,
 * hands everything to prepareJob and waits for the job. The static builder methods define the
 * options, and their long names are the exact strings later passed to getOption.
 */
package telbevia.johan.mr;

import telbevia.johan.mr.jri.ArgumentBuilderFactory;
import telbevia.johan.mr.jri.MapperKeyValueArgumentBuilderFactory;

import java.io.IOException;

import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.ToolRunner;

/**
 * The map/reduce framework driver.
 *
 */
public class MapReduceDriver extends AbstractDriver {

	/**
	 * ToolRunner handles the generic Hadoop options and passes the remaining arguments to
	 * run(String[]). Its result (-1, 0 or 1) becomes the process exit code.
	 */
	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new MapReduceDriver(), args));
	}

	/**
	 * Every addOption call comes before parseArguments. A null parse result returns -1 before the
	 * configuration is read; otherwise the result is 0 if the job succeeds and 1 if it fails.
	 */
	@Override
	public int run(String[] args) throws Exception {
		
		// default options
		addInputOption();
		addOutputOption();
		
		// input and output format class options.
		addOption(inputFormatClass().create());
		addOption(outputFormatClass().create());

		// mapper/reducer input key/value class options.
		addOption(mapperInputKeyClass().create());
		addOption(mapperInputValueClass().create());
		addOption(reducerInputKeyClass().create());
		addOption(reducerInputValueClass().create());

		// mapper/reducer output key/value class options.
		addOption(mapperOutputKeyClass().create());
		addOption(mapperOutputValueClass().create());
		addOption(reducerOutputKeyClass().create());
		addOption(reducerOutputValueClass().create());

		// R script options.
		addOption(vectorization().create());
		addOption(name().create());
		addOption(javaMapper().create());
		addOption(mapper().create());
		addOption(javaReducer().create());
		addOption(reducer().create());
		addOption(combiner().create());
		addOption(mapParams().create());
		addOption(reduceParams().create());
		addOption(partitioner().create());
		addOption(dependencies().create());
		
		// R options.
		addOption(library().create());
		addOption(rhome().create());

		// git options.
		addOption(packageRepository().create());
		
		if (parseArguments(args) == null) {
			return -1;
		}

		Configuration conf = getConf();
		return run(conf) ? 0 : 1;
	}
	
	/**
	 * Turns each parsed option into a class or a configuration entry, using a default when an
	 * optional value is absent, and returns job.waitForCompletion's result. Class names are loaded
	 * with ClassUtils.getClass through the configuration's class loader, so a misspelt name throws
	 * ClassNotFoundException before any job is built.
	 */
	private boolean run(Configuration conf) throws ClassNotFoundException, 
	IOException, InterruptedException {		

		ClassLoader classLoader = conf.getClassLoader();
		
		Class<? extends InputFormat> inputFormat = null;
		
		// An absent input format falls back to TextInputFormat; the output format below falls back
		// to TextOutputFormat in the same way.
		String option = getOption("input-format");
		if (option == null) {
			inputFormat = TextInputFormat.class;
		}
		else {
			inputFormat = ClassUtils.getClass(classLoader, option);
		}

		Class<? extends OutputFormat> outputFormat = null; 
		
		option = getOption("output-format");
		if (option == null) {
			outputFormat = TextOutputFormat.class;
		}
		else {
			outputFormat = ClassUtils.getClass(classLoader, option);		
		}

		// The map and reduce input key/value classes are only recorded under jri.* keys and are
		// not passed to prepareJob. Passing Writable.class as the interface makes
		// Configuration.setClass throw a RuntimeException when the named class does not implement
		// Writable.
		option = getOption("map-input-key-class");
		if (option != null) {
			Class clss = ClassUtils.getClass(classLoader, option);
			conf.setClass("jri.map.input.key", clss, Writable.class);
		}

		option = getOption("map-input-value-class");
		if (option != null) {
			Class clss = ClassUtils.getClass(classLoader, option);
			conf.setClass("jri.map.input.value", clss, Writable.class);
		}

		option = getOption("reduce-input-key-class");
		if (option != null) {
			Class clss = ClassUtils.getClass(classLoader, option);
			conf.setClass("jri.reduce.input.key", clss, Writable.class);
		}

		option = getOption("reduce-input-value-class");
		if (option != null) {
			Class clss = ClassUtils.getClass(classLoader, option);
			conf.setClass("jri.reduce.input.value", clss, Writable.class);
		}
		
		// The four output key/value classes default to Text and go to prepareJob, not into jri.*
		// keys.
		Class<? extends Writable> mapperKeyOut = null; 
		
		option = getOption("map-output-key-class");
		if (option == null) {
			mapperKeyOut = Text.class;
		}
		else {
			mapperKeyOut = ClassUtils.getClass(classLoader, option);
		}
		
		Class<? extends Writable> mapperValueOut = null; 
		
		option = getOption("map-output-value-class");
		if (option == null) {
			mapperValueOut = Text.class;
		}
		else {
			mapperValueOut = ClassUtils.getClass(classLoader, option);
		}
		
		Class<? extends Writable> reducerKeyOut = null; 
		
		option = getOption("reduce-output-key-class");
		if (option == null) {
			reducerKeyOut = Text.class;
		}
		else {
			reducerKeyOut = ClassUtils.getClass(classLoader, option);
		}

		Class<? extends Writable> reducerValueOut = null; 
		
		option = getOption("reduce-output-value-class");
		if (option == null) {
			reducerValueOut = Text.class;
		}
		else {
			reducerValueOut = ClassUtils.getClass(classLoader, option);
		}
		
		// The JSON strings are stored exactly as given and are not parsed here.
		option = getOption("map-params");
		if (option != null) {
			conf.set("jri.map.params", option);
		}
		
		option = getOption("reduce-params");
		if (option != null) {
			conf.set("jri.reduce.params", option);
		}
		
		option = getOption("vectorization");
		if (option != null) {
			// Integer.valueOf throws NumberFormatException for a non-numeric value such as "ten",
			// which aborts run before the job exists.
			conf.setInt("jri.vectorization", Integer.valueOf(option));
		}
		
		option = getOption("jri-name");
		if (option != null) {
			conf.set("jri.name", option);
		}
		
		// A jmapper class wins. Only when it is absent does jri-mapper select RMapper and store
		// its scripts under jri.map.scripts, so with both options given the scripts are ignored.
		// With neither, Hadoop's base Mapper writes each pair through unchanged.
		Class<? extends Mapper> mapperClass = null;
		
		option = getOption("jmapper");	
		if (option != null) {
			mapperClass = ClassUtils.getClass(classLoader, option);
		}
			
		if (mapperClass == null) {
			option = getOption("jri-mapper");
			if (option != null) {
				conf.set("jri.map.scripts", option);
				mapperClass = RMapper.class;
			}
			else {
				mapperClass = Mapper.class;
			}
		}

		// The reducer follows the same precedence: jreducer first, then jri-reducer with RReducer.
		// Otherwise the base Reducer writes every value under its key unchanged.
		Class<? extends Reducer> reducerClass = null;
		
		option = getOption("jreducer");
		if (option != null) {
			reducerClass = ClassUtils.getClass(classLoader, option);
		}
		
		if (reducerClass == null) {
			option = getOption("jri-reducer");
			if (option != null) {
				conf.set("jri.reduce.scripts", option);
				reducerClass = RReducer.class;
			}
			else {
				reducerClass = Reducer.class;
			}
		}

		// Without jri-combiner, null goes to prepareJob as the combiner.
		Class<? extends Reducer> combinerClass = null;
		
		option = getOption("jri-combiner");
		if (option != null) {
			
			conf.set("jri.combine.scripts", option);
			combinerClass = RCombiner.class;			
		}
		
		Class<? extends Partitioner> partitionerClass = null; 
		
		option = getOption("partitioner-class");
		if (option != null) {
			partitionerClass = ClassUtils.getClass(classLoader, option);
		}
		
		option = getOption("jri-deps");
		if (option != null) {
			conf.set("jri.deps", option);
		}
		
		// The same directory is merged into both the map and the reduce child JVM options, keeping
		// any options already configured.
		option = getOption("jri-lib");
		if (option != null) {
			
			String libraryPathOption = String.format("-Djava.library.path=%s", option);
			
			String javaOpts = addLibraryPathOption(conf.get("mapred.map.child.java.opts"), libraryPathOption);
			conf.set("mapred.map.child.java.opts", javaOpts);
			
			javaOpts = addLibraryPathOption(conf.get("mapred.reduce.child.java.opts"), libraryPathOption);
			conf.set("mapred.reduce.child.java.opts", javaOpts);
		}
		
		option = getOption("r-home");
		if (option != null) {
			// conf.set replaces any mapred.child.env value already in the configuration with the
			// single entry R_HOME=<dir>.
			conf.set("mapred.child.env", String.format("R_HOME=%s", option));
		}
			
		option = getOption("jri-repository");
		if (option != null) {
			conf.set("jri.package.repository", option);
		}
			
		// Always set, whatever the options; setClass checks the factory against
		// ArgumentBuilderFactory.
		conf.setClass("jri.map.argumentbuilder.factory", MapperKeyValueArgumentBuilderFactory.class, ArgumentBuilderFactory.class);
		
		// Every configuration entry above is written before this call. The input and output paths
		// come from the default options registered in run(String[]).
		Job job = prepareJob(getInputPath(), 
				getOutputPath(), 
				inputFormat, 
				mapperClass, 
				mapperKeyOut, 
				mapperValueOut, 
				reducerClass, 
				reducerKeyOut, 
				reducerValueOut, 
				combinerClass,
				partitionerClass,
				outputFormat);

		// For example, --jri-name wordcount gives the job name jri-wordcount.
		job.setJobName(String.format("jri-%s", getOption("jri-name")));
				
		// The driver blocks until the job finishes, then returns whether the job succeeded.
		return job.waitForCompletion(true);
	}
	
	/**
	 * Merges a -Djava.library.path=<dir> option into existing child JVM options. For null options
	 * it returns the new option alone. Otherwise the first token starting with -Djava.library.path
	 * gets the new directory appended after a colon, or, if there is none, the whole option is
	 * appended after a space. Example: "-Xmx512m -Djava.library.path=/opt/a" plus
	 * "-Djava.library.path=/opt/b" gives "-Xmx512m -Djava.library.path=/opt/a:/opt/b".
	 */
	private String addLibraryPathOption(String javaOpts, String libraryPathOption) {
		
		if (javaOpts == null) {
			return libraryPathOption;
		}
		
		// The options are split on runs of whitespace and rejoined with single spaces, so a merged
		// result has its spacing normalised.
		String[] opts = javaOpts.split("\\s+");
		
		for (int i = 0; i < opts.length; i++) {
			
			// extend an existing library path with the new directory
			if (opts[i].startsWith("-Djava.library.path")) {
				
				// Only the text after the first '=' is appended. Returning at once leaves any
				// later library-path token as it was.
				opts[i] = String.format("%s:%s", opts[i], libraryPathOption.substring(libraryPathOption.indexOf('=') + 1));
				
				return StringUtils.join(opts, " ");
			}
		}
		
		// With no library-path token, "-Xmx512m" becomes "-Xmx512m -Djava.library.path=/opt/b".
		return String.format("%s %s", javaOpts, libraryPathOption);
	}
	
	/**
	 * Each builder defines one option that takes exactly one argument. Its long name, here
	 * vectorization, is the key run(Configuration) passes to getOption, so renaming it means
	 * changing that lookup too. The value is parsed as an int and stored as jri.vectorization.
	 */
	private static DefaultOptionBuilder vectorization() {
		
		return new DefaultOptionBuilder()
			.withLongName("vectorization")
				.withRequired(false)
					.withShortName("v")
						.withArgument(new ArgumentBuilder()
							.withName("vectorization")
								.withMinimum(1)
									.withMaximum(1)
										.create()
								)
									.withDescription("The size of the (key, value) buffer.");
	}
	
	/**
	 * Optional; run(Configuration) falls back to TextInputFormat when it is omitted.
	 */
	private static DefaultOptionBuilder inputFormatClass() {
		
		return new DefaultOptionBuilder()
		.withLongName("input-format")
			.withRequired(false)
				.withShortName("if")
					.withArgument(new ArgumentBuilder()
						.withName("input format class")
							.withMinimum(1)
								.withMaximum(1)
									.create()
							)
								.withDescription("A subclass of InputFormat.");
	}
	
	private static DefaultOptionBuilder outputFormatClass() {
		
		return new DefaultOptionBuilder()
		.withLongName("output-format")
			.withRequired(false)
				.withShortName("of")
					.withArgument(new ArgumentBuilder()
						.withName("output format class")
							.withMinimum(1)
								.withMaximum(1)
									.create()
							)
								.withDescription("A subclass of OutputFormat.");
	}

	/**
	 * Required, like the other seven key/value class options; the class is stored as
	 * jri.map.input.key.
	 */
	private static DefaultOptionBuilder mapperInputKeyClass() {
		
		return new DefaultOptionBuilder()
		.withLongName("map-input-key-class")
			.withRequired(true)
				.withShortName("mik")
					.withArgument(new ArgumentBuilder()
						.withName("mapper input key class")
							.withMinimum(1)
								.withMaximum(1)
									.create()
							)
								.withDescription("The class of the mapper input key.");
	}
	
	private static DefaultOptionBuilder mapperInputValueClass() {
		
		return new DefaultOptionBuilder()
		.withLongName("map-input-value-class")
			.withRequired(true)
				.withShortName("miv")
					.withArgument(new ArgumentBuilder()
						.withName("mapper input value class")
							.withMinimum(1)
								.withMaximum(1)
									.create()
							)
								.withDescription("The class of the mapper input value.");
	}

	private static DefaultOptionBuilder reducerInputKeyClass() {
		
		return new DefaultOptionBuilder()
		.withLongName("reduce-input-key-class")
			.withRequired(true)
				.withShortName("rik")
					.withArgument(new ArgumentBuilder()
						.withName("reducer input key class")
							.withMinimum(1)
								.withMaximum(1)
									.create()
							)
								.withDescription("The class of the reducer input key.");
	}
	
	private static DefaultOptionBuilder reducerInputValueClass() {
		
		return new DefaultOptionBuilder()
		.withLongName("reduce-input-value-class")
			.withRequired(true)
				.withShortName("riv")
					.withArgument(new ArgumentBuilder()
						.withName("reducer input value class")
							.withMinimum(1)
								.withMaximum(1)
									.create()
							)
								.withDescription("The class of the reducer input value.");
	}
	
	/**
	 * The loaded class goes to prepareJob as the map output key class.
	 */
	private static DefaultOptionBuilder mapperOutputKeyClass() {
		
		return new DefaultOptionBuilder()
		.withLongName("map-output-key-class")
			.withRequired(true)
				.withShortName("mok")
					.withArgument(new ArgumentBuilder()
						.withName("mapper output key class")
							.withMinimum(1)
								.withMaximum(1)
									.create()
							)
								.withDescription("The class of the mapper output key.");
	}
	
	private static DefaultOptionBuilder mapperOutputValueClass() {
		
		return new DefaultOptionBuilder()
		.withLongName("map-output-value-class")
			.withRequired(true)
				.withShortName("mov")
					.withArgument(new ArgumentBuilder()
						.withName("mapper output value class")
							.withMinimum(1)
								.withMaximum(1)
									.create()
							)
								.withDescription("The class of the mapper output value.");
	}
	
	private static DefaultOptionBuilder reducerOutputKeyClass() {
		
		return new DefaultOptionBuilder()
		.withLongName("reduce-output-key-class")
			.withRequired(true)
				.withShortName("rok")
					.withArgument(new ArgumentBuilder()
						.withName("reducer output key class")
							.withMinimum(1)
								.withMaximum(1)
									.create()
							)
								.withDescription("The class of the reducer output key.");
	}

	private static DefaultOptionBuilder reducerOutputValueClass() {
		
		return new DefaultOptionBuilder()
		.withLongName("reduce-output-value-class")
			.withRequired(true)
				.withShortName("rov")
					.withArgument(new ArgumentBuilder()
						.withName("reducer output value class")
							.withMinimum(1)
								.withMaximum(1)
									.create()
							)
								.withDescription("The class of the reducer output value.");
	}

	/**
	 * Required; its value sets jri.name and also forms the job name jri-<value>.
	 */
	private static DefaultOptionBuilder name() {

		return new DefaultOptionBuilder()
		.withLongName("jri-name")
			.withRequired(true)
				.withShortName("j")
					.withArgument(new ArgumentBuilder().withName("jri name")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("A user-specified job name.");
	}

	/**
	 * Takes precedence over jri-mapper when both are given.
	 */
	private static DefaultOptionBuilder javaMapper() {

		return new DefaultOptionBuilder()
		.withLongName("jmapper")
			.withRequired(false)
				.withShortName("jm")
					.withArgument(new ArgumentBuilder().withName("java mapper class")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("The mapper class name to run.");
	}

	/**
	 * The comma-separated list is stored whole under jri.map.scripts and is not split here.
	 */
	private static DefaultOptionBuilder mapper() {

		return new DefaultOptionBuilder()
		.withLongName("jri-mapper")
			.withRequired(false)
				.withShortName("ms")
					.withArgument(new ArgumentBuilder().withName("jri map scripts")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("The comma-separated file names of the R mapper scripts to run.");
	}
	
	/**
	 * Takes precedence over jri-reducer.
	 */
	private static DefaultOptionBuilder javaReducer() {

		return new DefaultOptionBuilder()
		.withLongName("jreducer")
			.withRequired(false)
				.withShortName("jr")
					.withArgument(new ArgumentBuilder().withName("java reducer class")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("The reducer class name to run.");
	}

	private static DefaultOptionBuilder reducer() {

		return new DefaultOptionBuilder()
		.withLongName("jri-reducer")
			.withRequired(false)
				.withShortName("rs")
					.withArgument(new ArgumentBuilder().withName("jri reduce scripts")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("The comma-separated file names of the R reducer scripts to run.");
	}
	
	/**
	 * Stored under jri.combine.scripts, and it makes RCombiner the combiner; no option names a
	 * Java combiner.
	 */
	private static DefaultOptionBuilder combiner() {

		return new DefaultOptionBuilder()
		.withLongName("jri-combiner")
			.withRequired(false)
				.withShortName("cs")
					.withArgument(new ArgumentBuilder().withName("jri combine scripts")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("The comma-separated file names of the R combiner scripts to run.");
	}

	private static DefaultOptionBuilder mapParams() {

		return new DefaultOptionBuilder()
		.withLongName("map-params")
			.withRequired(false)
				.withShortName("mp")
					.withArgument(new ArgumentBuilder().withName("map parameters")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("map parameters formatted using JSON");
	}
	
	private static DefaultOptionBuilder reduceParams() {

		return new DefaultOptionBuilder()
		.withLongName("reduce-params")
			.withRequired(false)
				.withShortName("rp")
					.withArgument(new ArgumentBuilder().withName("reduce parameters")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("reduce parameters formatted using JSON");
	}

	private static DefaultOptionBuilder partitioner() {

		return new DefaultOptionBuilder()
		.withLongName("partitioner-class")
			.withRequired(false)
				.withShortName("p")
					.withArgument(new ArgumentBuilder().withName("java Partitioner class")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("The class that determines which reduce a key is sent to");
	}
	
	/**
	 * Stored unsplit under jri.deps.
	 */
	private static DefaultOptionBuilder dependencies() {

		return new DefaultOptionBuilder()
		.withLongName("jri-deps")
			.withRequired(false)
				.withShortName("d")
					.withArgument(new ArgumentBuilder().withName("jri dependencies")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("The comma-separated list of the required R packages.");
	}

	/**
	 * Required; the path is merged into both the map and the reduce child JVM options as a
	 * java.library.path entry.
	 */
	private static DefaultOptionBuilder library() {
		
		return new DefaultOptionBuilder()
		.withLongName("jri-lib")
			.withRequired(true)
				.withShortName("l")
					.withArgument(new ArgumentBuilder().withName("jri library path")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("The path of the JRI native library.");
	}
	
	/**
	 * Required; it becomes the child environment entry R_HOME=<dir>.
	 */
	private static DefaultOptionBuilder rhome() {
		
		return new DefaultOptionBuilder()
		.withLongName("r-home")
			.withRequired(true)
				.withShortName("r")
					.withArgument(new ArgumentBuilder().withName("r home directory")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("The top-level directory of the R installation.");
	}
	
	private static DefaultOptionBuilder packageRepository() {
		
		return new DefaultOptionBuilder()
		.withLongName("jri-repository")
			.withRequired(false)
				.withShortName("g")
					.withArgument(new ArgumentBuilder().withName("package repository url")
						.withMinimum(1)
							.withMaximum(1)
								.create())
								.withDescription("The git repository which contains R packages.");
	}

}
