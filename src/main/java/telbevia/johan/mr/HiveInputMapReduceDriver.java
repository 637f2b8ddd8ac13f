/*
 * Builds and runs one Hadoop MapReduce job that reads a Hive table through HCatalog and runs
 * either Java classes or R scripts as mapper, reducer and combiner. The run(String[]) method
 * registers the command-line options and parses them, then hands the driver's Configuration to
 * run(Configuration). That method turns each option into class choices or "jri.*" and "mapred.*"
 * configuration keys, passes them to prepareJob, and waits for the job to finish. The
 * addLibraryPathOption helper merges the JRI native library path into the child JVM options, and
 * the static builder methods each define one option.
 */
package telbevia.johan.mr;

import telbevia.johan.mr.jri.ArgumentBuilderFactory;
import telbevia.johan.mr.jri.HiveTableColumnsArgumentBuilderFactory;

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
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;

/**
 * Command-line driver; each option read in run(Configuration) by long name must be registered in
 * run(String[]) with the same long name, or getOption cannot return its value.
 */
public class HiveInputMapReduceDriver extends AbstractDriver {

    /**
     * ToolRunner applies Hadoop's generic options to the configuration before calling
     * run(String[]), and its return value becomes the exit status; the -1 returned on bad
     * arguments shows up as 255 on Unix shells.
     */
    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(new HiveInputMapReduceDriver(), args));
    }

    @Override
    public int run(String[] args) throws Exception {
        // Every option must be added before parseArguments is called, because parsing only
        // recognises options registered up to that point.
        addOutputOption();

        addOption(database().create());
        addOption(table().create());
        addOption(columns().create());
        addOption(filter().create());

        addOption(outputFormatClass().create());

        addOption(reducerInputKeyClass().create());
        addOption(reducerInputValueClass().create());

        addOption(mapperOutputKeyClass().create());
        addOption(mapperOutputValueClass().create());

        addOption(reducerOutputKeyClass().create());
        addOption(reducerOutputValueClass().create());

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
        addOption(library().create());
        addOption(rhome().create());
        addOption(packageRepository().create());

        // A null result means parsing failed, for example because a required option such as table,
        // columns, jri-lib or r-home is missing, so the job is never configured.
        if(parseArguments(args) == null) {
            return -1;
        }

        Configuration conf = getConf();

        // Returns 0 when the job succeeded, 1 when it failed or was killed.
        return run(conf) ? 0 : 1;
    }

    /**
     * Configure HCatInputFormat and MapReduce then run it.
     * @param conf
     * @throws ClassNotFoundException
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean run(Configuration conf) throws ClassNotFoundException, IOException, InterruptedException {
        // Classes named on the command line are loaded through the configuration's class loader,
        // so classes on the job's configured classpath can be found.
        ClassLoader classLoader = conf.getClassLoader();

        Class<? extends InputFormat> inputFormat = HCatInputFormat.class;

        Class<? extends OutputFormat> outputFormat = null;
        String option = getOption("output-format");
        // With no output-format option the job writes plain text through TextOutputFormat.
        if(option == null) {
            outputFormat = TextOutputFormat.class;
        }
        else {
            // ClassUtils.getClass throws ClassNotFoundException for an unknown name, and the
            // unchecked assignment means a class that is not an OutputFormat is not rejected here.
            outputFormat = ClassUtils.getClass(classLoader, option);
        }

        final String database = getOption("database");
        final String table = getOption("table");
        final String filter = getOption("filter");

        // The four-argument setInput also passes the partition filter so that only matching
        // partitions are read. The database value is null when the option is absent.
        if(filter != null) {
            HCatInputFormat.setInput(conf, database, table, filter);
        }
        else {
            HCatInputFormat.setInput(conf, database, table);
        }

        option = getOption("columns");
        // Stored so the column list can be read back in the tasks by the argument builder factory
        // registered below.
        conf.set("jri.hive.input.columns", option);

        option = getOption("reduce-input-key-class");
        // setClass checks that the class is assignable to Writable and throws a RuntimeException
        // if it is not, so a wrong class fails here rather than inside a task.
        if(option != null) {
            Class clss = ClassUtils.getClass(classLoader, option);
            conf.setClass("jri.reduce.input.key", clss, Writable.class);
        }

        option = getOption("reduce-input-value-class");
        if(option != null) {
            Class clss = ClassUtils.getClass(classLoader, option);
            conf.setClass("jri.reduce.input.value", clss,  Writable.class);
        }

        Class<? extends Writable> mapperKeyOut = null;
        option = getOption("map-output-key-class");
        // This falls back to Text when the option is absent; the same pattern follows for the
        // other three key and value classes below.
        if(option == null) {
            mapperKeyOut = Text.class;
        }
        else {
            mapperKeyOut = ClassUtils.getClass(classLoader, option);
        }

        Class<? extends Writable> mapperValueOut = null;
        option = getOption("map-output-value-class");
        if(option == null) {
            mapperValueOut = Text.class;
        }
        else {
            mapperValueOut = ClassUtils.getClass(classLoader, option);
        }

        Class<? extends Writable> reducerKeyOut = null;
        option = getOption("reduce-output-key-class");
        if(option == null) {
            reducerKeyOut = Text.class;
        }
        else {
            reducerKeyOut = ClassUtils.getClass(classLoader, option);
        }

        Class<? extends Writable> reducerValueOut = null;
        option = getOption("reduce-output-value-class");
        if(option == null) {
            reducerValueOut = Text.class;
        }
        else {
            reducerValueOut = ClassUtils.getClass(classLoader, option);
        }

        // If map/reduce parameters are specified, store them in the job configuration.
        option = getOption("map-params");
        if(option != null) {
            conf.set("jri.map.params", option);
        }

        option = getOption("reduce-params");
        if(option != null) {
            conf.set("jri.reduce.params", option);
        }

        // Integer.valueOf throws NumberFormatException for a non-numeric value; for example "-v
        // 100" stores jri.vectorization=100.
        option = getOption("vectorization");
        if(option != null) {
            conf.setInt("jri.vectorization", Integer.valueOf(option));
        }

        // The value is also used below to build the Hadoop job name.
        option= getOption("jri-name");
        if(option != null) {
            conf.set("jri.name", option);
        }

        Class<? extends Mapper> mapperClass = null;
        option = getOption("jmapper");
        // A Java mapper class takes precedence, so when jmapper is given any jri-mapper scripts
        // are ignored and jri.map.scripts is not set.
        if(option != null) {
            mapperClass = ClassUtils.getClass(classLoader, option);
        }

        if(mapperClass == null) {
            option = getOption("jri-mapper");
            // The script list is stored only when RMapper is chosen. With neither option, the base
            // Mapper class is used, which passes each record through unchanged.
            if(option != null) {
                conf.set("jri.map.scripts", option);
                mapperClass = RMapper.class;
            }
            else {
                mapperClass = Mapper.class;
            }
        }

        Class<? extends Reducer> reducerClass = null;
        option = getOption("jreducer");
        // This uses the same precedence as the mapper: jreducer wins over jri-reducer, and the
        // base Reducer is used when neither is given.
        if(option != null) {
            reducerClass = ClassUtils.getClass(classLoader, option);
        }

        if(reducerClass == null) {
            option = getOption("jri-reducer");
            if(option != null) {
                conf.set("jri.reduce.scripts", option);
                reducerClass = RReducer.class;
            }
            else {
                reducerClass = Reducer.class;
            }
        }

        // The combiner is left null unless R combiner scripts are given, and there is no Java
        // combiner option.
        Class<? extends Reducer> combinerClass = null;
        option = getOption("jri-combiner");
        if(option != null) {
            conf.set("jri.combine.scripts", option);
            combinerClass = RCombiner.class;
        }

        // Left null when no partitioner-class option is given; that null is passed on to
        // prepareJob.
        Class<? extends Partitioner> partitionerClass = null;
        option = getOption("partitioner-class");
        if(option != null) {
            partitionerClass = ClassUtils.getClass(classLoader, option);
        }

        option = getOption("jri-deps");
        if(option != null) {
            conf.set("jri.deps", option);
        }

        // The map and reduce child JVM options are updated separately, and each keeps any settings
        // already in the configuration.
        option = getOption("jri-lib");
        if(option != null) {
            String libraryPathOption = String.format("-Djava.library.path=%s", option);

            String javaOpts = addLibraryPathOption(conf.get("mapred.map.child.java.opts"), libraryPathOption);
            conf.set("mapred.map.child.java.opts", javaOpts);

            javaOpts = addLibraryPathOption(conf.get("mapred.reduce.child.java.opts"), libraryPathOption);
            conf.set("mapred.reduce.child.java.opts", javaOpts);
        }

        option = getOption("r-home");
        if(option != null) {
            // This replaces any existing mapred.child.env value instead of appending to it, so
            // other environment variables set there are lost.
            conf.set("mapred.child.env", String.format("R_HOME=%s", option));
        }

        option = getOption("jri-repository");
        if(option != null) {
            conf.set("jri.package.repository", option);
        }

        // The class is stored under a bound of ArgumentBuilderFactory, so setClass fails at once
        // if the Hive-columns factory did not implement it.
        conf.setClass("jri.map.argumentbuilder.factory", HiveTableColumnsArgumentBuilderFactory.class, ArgumentBuilderFactory.class);

        // Every configuration key above is set before the Job is prepared.
        Job job = prepareJob(getInputPath(), getOutputPath(), inputFormat,
                             mapperClass, mapperKeyOut, mapperValueOut,
                             reducerClass, reducerKeyOut, reducerValueOut, combinerClass,
                             partitionerClass, outputFormat);

        // The name is set after prepareJob so it is the one the job runs under. For example, "-j
        // wordcount" produces the job name "jri-wordcount".
        job.setJobName(String.format("jri-%s", getOption("jri-name")));

        // Waits and prints progress, then returns the job's success flag.
        return job.waitForCompletion(true);
    }

    /**
     * Adds a -Djava.library.path setting to a JVM option string. If there is no existing string,
     * the setting itself is returned. If a library path is already present, the new directory is
     * appended to it with ':'. Otherwise the setting is appended after a space. For example,
     * "-Xmx1g -Djava.library.path=/a" with "/b" gives "-Xmx1g -Djava.library.path=/a:/b", and
     * "-Xmx1g" gives "-Xmx1g -Djava.library.path=/b".
     */
    private String addLibraryPathOption(String javaOpts, String libraryPathOption) {
        if(javaOpts == null) {
            return libraryPathOption;
        }

        // Splitting on runs of whitespace and rejoining with single spaces collapses repeated
        // spaces in the existing options.
        String[] opts = javaOpts.split("\\s+");
        for(int i = 0; i < opts.length; i++) {
            // Only the first matching token is extended; any later library path tokens are left as
            // they are.
            if(opts[i].startsWith("-Djava.library.path")) {
                // Append only the path part to the existing library path.
                opts[i] = String.format("%s:%s", opts[i], libraryPathOption.substring(libraryPathOption.indexOf('=') + 1));
                return StringUtils.join(opts, " ");
            }
        }

        return String.format("%s %s", javaOpts, libraryPathOption);
    }

    /**
     * Database option, optional. Like every option built here, it takes exactly one argument
     * (minimum and maximum are both 1).
     */
    private static DefaultOptionBuilder database() {
        return new DefaultOptionBuilder()
        .withLongName("database").withRequired(false)
        .withShortName("db")
        .withArgument(new ArgumentBuilder()
            .withName("database")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("database name, which if null 'default' is used");
    }

    /**
     * Required, so parsing fails without it.
     */
    private static DefaultOptionBuilder table() {
        return new DefaultOptionBuilder()
        .withLongName("table").withRequired(true)
        .withShortName("t")
        .withArgument(new ArgumentBuilder()
            .withName("table")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("table name");
    }

    /**
     * Required. The single argument is stored unchanged under jri.hive.input.columns.
     */
    private static DefaultOptionBuilder columns() {
        return new DefaultOptionBuilder()
        .withLongName("columns").withRequired(true)
        .withShortName("c")
        .withArgument(new ArgumentBuilder()
            .withName("columns")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("column names");
    }

    /**
     * Optional partition filter. When present, it selects the four-argument
     * HCatInputFormat.setInput call.
     */
    private static DefaultOptionBuilder filter() {
        return new DefaultOptionBuilder()
        .withLongName("filter").withRequired(false)
        .withShortName("f")
        .withArgument(new ArgumentBuilder()
            .withName("filter")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("partition filter clause");
    }

    /**
     * Optional, and must parse as an int when given.
     */
    private static DefaultOptionBuilder vectorization() {
        return new DefaultOptionBuilder()
        .withLongName("vectorization").withRequired(false)
        .withShortName("v")
        .withArgument(new ArgumentBuilder()
            .withName("vectorization")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The size of the (key, value) buffer.");
    }

    /**
     * Optional. It defaults to TextOutputFormat when absent.
     */
    private static DefaultOptionBuilder outputFormatClass() {
        return new DefaultOptionBuilder()
        .withLongName("output-format").withRequired(false)
        .withShortName("of")
        .withArgument(new ArgumentBuilder()
            .withName("output format class")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("A subclass of OutputFormat.");

    }

    /**
     * Required. The class is stored as a Writable under jri.reduce.input.key.
     */
    private static DefaultOptionBuilder reducerInputKeyClass() {
        return new DefaultOptionBuilder()
        .withLongName("reduce-input-key-class").withRequired(true)
        .withShortName("rik")
        .withArgument(new ArgumentBuilder()
            .withName("reducer input key class")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The class of the reducer input key.");
    }

    /**
     * Required. The class is stored as a Writable under jri.reduce.input.value.
     */
    private static DefaultOptionBuilder reducerInputValueClass() {
        return new DefaultOptionBuilder()
        .withLongName("reduce-input-value-class").withRequired(true)
        .withShortName("riv")
        .withArgument(new ArgumentBuilder()
            .withName("reducer input value class")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The class of the reducer input value.");
    }

    /**
     * Required. The class is passed to prepareJob as the mapper output key class.
     */
    private static DefaultOptionBuilder mapperOutputKeyClass() {
        return new DefaultOptionBuilder()
        .withLongName("map-output-key-class").withRequired(true)
        .withShortName("mok")
        .withArgument(new ArgumentBuilder()
            .withName("mapper output key class")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The class of the mapper output key.");
    }

    /**
     * Required. The class is passed to prepareJob as the mapper output value class.
     */
    private static DefaultOptionBuilder mapperOutputValueClass() {
        return new DefaultOptionBuilder()
        .withLongName("map-output-value-class").withRequired(true)
        .withShortName("mov")
        .withArgument(new ArgumentBuilder()
            .withName("mapper output value class")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The class of the mapper output value.");
    }

    /**
     * Required. The class is passed to prepareJob as the reducer output key class.
     */
    private static DefaultOptionBuilder reducerOutputKeyClass() {
        return new DefaultOptionBuilder()
        .withLongName("reduce-output-key-class").withRequired(true)
        .withShortName("rok")
        .withArgument(new ArgumentBuilder()
            .withName("reducer output key class")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The class of the reducer output key.");
    }

    /**
     * Required. The class is passed to prepareJob as the reducer output value class.
     */
    private static DefaultOptionBuilder reducerOutputValueClass() {
        return new DefaultOptionBuilder()
        .withLongName("reduce-output-value-class").withRequired(true)
        .withShortName("rov")
        .withArgument(new ArgumentBuilder()
            .withName("reducer output value class")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The class of the reducer output value.");

    }

    /**
     * Required. The value is used both for jri.name and for the "jri-" job name.
     */
    private static DefaultOptionBuilder name() {
        return new DefaultOptionBuilder()
        .withLongName("jri-name").withRequired(true)
        .withShortName("j")
        .withArgument(new ArgumentBuilder()
            .withName("jri name")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("A user-specified job name.");
    }

    /**
     * Optional. When given, it overrides jri-mapper.
     */
    private static DefaultOptionBuilder javaMapper() {
        return new DefaultOptionBuilder()
        .withLongName("jmapper").withRequired(false)
        .withShortName("jm")
        .withArgument(new ArgumentBuilder()
            .withName("java mapper class")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The mapper class name to run.");
    }

    /**
     * Optional. It is used only when jmapper is absent, and then selects RMapper.
     */
    private static DefaultOptionBuilder mapper() {
        return new DefaultOptionBuilder()
        .withLongName("jri-mapper").withRequired(false)
        .withShortName("ms")
        .withArgument(new ArgumentBuilder()
            .withName("jri map scripts")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The comma-separated file names of the R mapper scripts to run.");
    }

    /**
     * Optional. When given, it overrides jri-reducer.
     */
    private static DefaultOptionBuilder javaReducer() {
        return new DefaultOptionBuilder()
        .withLongName("jreducer").withRequired(false)
        .withShortName("jr")
        .withArgument(new ArgumentBuilder()
            .withName("java reducer class")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The reducer class name to run.");
    }

    /**
     * Optional. It is used only when jreducer is absent, and then selects RReducer.
     */
    private static DefaultOptionBuilder reducer() {
        return new DefaultOptionBuilder()
        .withLongName("jri-reducer").withRequired(false)
        .withShortName("rs")
        .withArgument(new ArgumentBuilder()
            .withName("jri reduce scripts")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The comma-separated file names of the R reducer scripts to run.");
    }

    /**
     * Optional. When given, it selects RCombiner.
     */
    private static DefaultOptionBuilder combiner() {
        return new DefaultOptionBuilder()
        .withLongName("jri-combiner").withRequired(false)
        .withShortName("cs")
        .withArgument(new ArgumentBuilder()
            .withName("jri combine scripts")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The comma-separated file names of the R combiner scripts to run.");
    }

    /**
     * Optional. The text is stored unchanged under jri.map.params without being parsed here.
     */
    private static DefaultOptionBuilder mapParams() {
        return new DefaultOptionBuilder()
        .withLongName("map-params").withRequired(false)
        .withShortName("mp")
        .withArgument(new ArgumentBuilder()
            .withName("map parameters")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("map parameters formatted using JSON");
    }

    /**
     * Optional. The text is stored unchanged under jri.reduce.params without being parsed here.
     */
    private static DefaultOptionBuilder reduceParams() {
        return new DefaultOptionBuilder()
        .withLongName("reduce-params").withRequired(false)
        .withShortName("rp")
        .withArgument(new ArgumentBuilder()
            .withName("reduce parameters")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("reduce parameters formatted using JSON");
    }

    /**
     * Optional. The class is loaded by name and passed to prepareJob.
     */
    private static DefaultOptionBuilder partitioner() {
        return new DefaultOptionBuilder()
        .withLongName("partitioner-class").withRequired(false)
        .withShortName("p")
        .withArgument(new ArgumentBuilder()
            .withName("java Partitioner class")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The class that determines which reduce a key is sent to");
    }

    /**
     * Optional. The list is stored unchanged under jri.deps.
     */
    private static DefaultOptionBuilder dependencies() {
        return new DefaultOptionBuilder()
        .withLongName("jri-deps").withRequired(false)
        .withShortName("d")
        .withArgument(new ArgumentBuilder()
            .withName("jri dependencies")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The comma-separated list of the required R packages.");
    }

    /**
     * Required. The path is merged into both the map and the reduce child JVM options.
     */
    private static DefaultOptionBuilder library() {
        return new DefaultOptionBuilder()
        .withLongName("jri-lib").withRequired(true)
        .withShortName("l")
        .withArgument(new ArgumentBuilder()
            .withName("jri library path")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The path of the JRI native library.");
    }

    /**
     * Required. The value becomes the R_HOME entry in mapred.child.env.
     */
    private static DefaultOptionBuilder rhome() {
        return new DefaultOptionBuilder()
        .withLongName("r-home").withRequired(true)
        .withShortName("r")
        .withArgument(new ArgumentBuilder()
            .withName("r home directory")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The top-level directory of the R installation.");
    }

    /**
     * Optional. The value is stored unchanged under jri.package.repository.
     */
    private static DefaultOptionBuilder packageRepository() {
        return new DefaultOptionBuilder()
        .withLongName("jri-repository").withRequired(false)
        .withShortName("g")
        .withArgument(new ArgumentBuilder()
            .withName("package repository url")
            .withMinimum(1)
            .withMaximum(1)
            .create()).withDescription("The git repository which contains R packages.");
    }


}
