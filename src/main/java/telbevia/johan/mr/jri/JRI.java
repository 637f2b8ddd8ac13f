/*
 * Runs Hadoop map, combine and reduce steps by calling R functions in an embedded R engine that is
 * shared across the JVM. At setup a task finds its R scripts among the local distributed-cache
 * files, checks or installs the listed R packages, and sources the scripts into its own R
 * environment. It then builds an R environment named context from the JSON params and cluster
 * settings, and calls the R setup function if one exists. Records or key groups are converted to
 * an R value bound as args, the R map or reduce function is evaluated, and the returned list of
 * key and value vectors is turned back into Writables pair by pair and written. Every R evaluation
 * goes through eval, which wraps the text in tryCatch and throws JRIException when R returns an
 * error.
 */
package telbevia.johan.mr.jri;

import telbevia.johan.mr.GenericArrayWritable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.ByteWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.ShortWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.rosuda.REngine.JRI.JRIEngine;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPList;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REngine;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.RList;

/**
 * Holds one R environment on the shared engine; the task classes are inner, non-static classes, so
 * each mapper, reducer or combiner is created from a JRI instance and evaluates in that instance's
 * environment.
 */
public class JRI {

    /**
     * Configuration keys read by the task classes below.
     */
    public static class Properties {
        /**
         * Name of this job
         */
        public static final String NAME = "jri.name";
        /**
         * R scripts for mapping
         */
        public static final String MAPPER = "jri.map.scripts";

        /**
         * Class implementing ArgumentBuilderFactory whose getArgumentBuilder(Configuration) builds
         * the map arguments; MapperKeyValueArgumentBuilderFactory when unset.
         */
        public static final String ARGUMENT_BUILDER_FACTORY = "jri.map.argumentbuilder.factory";
        /**
         * R scripts for reducing
         */
        public static final String REDUCER = "jri.reduce.scripts";
        /**
         * R scripts for combining
         */
        public static final String COMBINER = "jri.combine.scripts";
        /**
         * R packages to depend on.
         * Missing packages are installed from the package repository.
         */
        public static final String DEPS = "jri.deps";
        /**
         * Whether or not runs in the vectorization mode.
         */
        public static final String VECTORIZATION = "jri.vectorization";
        /**
         * The mapper input key type.
         */
        public static final String MAPPER_KEYIN = "jri.map.input.key";
        /**
         * The mapper input value type.
         */
        public static final String MAPPER_VALUEIN = "jri.map.input.value";
        /**
         * The map step context variables in a form of a JSON object.
         */
        public static final String MAP_PARAMS = "jri.map.params";

        /**
         * Writable class used to convert reduce input keys for R; Text when unset.
         */
        public static final String REDUCER_KEYIN = "jri.reduce.input.key";

        /**
         * Writable class used to convert reduce input values for R; Text when unset.
         */
        public static final String REDUCER_VALUEIN = "jri.reduce.input.value";
        /**
         * The reduce step context variables in a form of a JSON object.
         */
        public static final String REDUCE_PARAMS = "jri.reduce.params";

        /**
         * Git URL that install_git reads missing packages from, one subdirectory per package; when
         * empty, a missing package fails the setup.
         */
        public static final String PACKAGE_REPOSITORY = "jri.package.repository";

        /**
         * Comma-separated Hive column names whose values, in this order, become the map arguments.
         */
        public static final String INPUT_COLUMNS = "jri.hive.input.columns";
    }

    /**
     * Task lifecycle shared by the map, combine and reduce classes: R setup, conversion of R
     * results to Writables, writing them, and R cleanup.
     */
    protected abstract class MR<KEYIN extends Writable, VALUEIN extends Writable, KEYOUT extends Writable, VALUEOUT extends Writable> {

        /**
         * Order matters: scripts are sourced before this setup assigns context, and the R setup
         * function is called only after assignContext, receiving context as its argument. A job
         * with no scripts configured sources nothing, and a missing setup function is skipped.
         */
        public void setup(String[] scripts, String params, TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> context) {
            // source
            Configuration conf = context.getConfiguration();
            String name = conf.get(Properties.NAME);

            // Names are resolved to local paths of distributed-cache files; setup fails with
            // JRIException if any name has no match.
            String[] paths = findScripts(context, scripts);
            // Comma-separated package names; null when unset, which skips the dependency check.
            String[] dependencies = conf.getStrings(Properties.DEPS);

            String repository = conf.get(Properties.PACKAGE_REPOSITORY);
            source(new R(name, paths, dependencies), repository);

            assignContext(conf, params);
            // setup
            eval("if (exists('setup')) { setup(context) }", false);
        }

        /**
         * Builds the R environment context that is passed to the R setup, map, reduce and cleanup
         * functions.
         */
        private void assignContext(Configuration conf, String params) {
            // The params JSON is inserted between single quotes in the R source text, with its
            // backslashes and single quotes escaped.
            if (params != null) {
                // params is a JSON object
                eval("library(jsonlite)", false);
                // fromJSON turns the top-level JSON object into a named list, and list2env makes
                // each field a variable of a new hashed environment whose parent is the empty
                // environment. Example: {"n": 3} gives context$n equal to 3.
                assign("context",
                        eval(String.format("list2env(fromJSON('%s'), hash = TRUE, parent = emptyenv())",
                                params.replace("\\", "\\\\").replace("'", "\\'")), true));
            } else {
                // Without params the context is an empty environment of the same kind, so context
                // exists either way.
                assign("context", eval("new.env(hash = TRUE, parent = emptyenv())", true));
            }

            // fs.defaultFS is preferred and fs.default.name is the fallback; when neither is set,
            // default.fs is left undefined in the context.
            String defaultFS = conf.get("fs.defaultFS");
            if (defaultFS == null) {
                defaultFS = conf.get("fs.default.name");
            }

            if (defaultFS != null) {
                eval(String.format("assign(x = 'default.fs', value = '%s', envir = context)", defaultFS), false);
            }

            // Stored as context$job.tracker only when mapred.job.tracker is set.
            String jobTracker = conf.get("mapred.job.tracker");
            if (jobTracker != null) {
                eval(String.format("assign(x = 'job.tracker', value = '%s', envir = context)", jobTracker), false);
            }
        }

        /**
         * Calls the R cleanup function with the context if the scripts defined one.
         */
        public void cleanup(TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> context) {
            eval("if (exists('cleanup')) { cleanup(context) }", false);
        }

        /**
         * kv is what the R function returned. NULL writes nothing; otherwise it must be a list
         * whose first element holds the keys and whose second holds the values, paired by
         * position.
         */
        public void emit(REXP kv, Class keyClass, Class valueClass, TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> context) {
            if (kv.isNull()) {
            	return;
            }
            
            Object[] kvw = null;
            // Each pair is written before the iterators move on; each iterator reuses one Writable
            // instance and overwrites it on the next call.
            for (Object obj : keyValueIterator(kv, keyClass, valueClass)) {
                kvw = (Object[]) obj;
                try {
                    context.write((KEYOUT) kvw[0], (VALUEOUT) kvw[1]);
                } catch (IOException | InterruptedException e) {
                    // Write failures, including interruption, surface as the unchecked
                    // JRIException.
                    throw new JRIException(e);
                }
            }
        }
        
        /**
         * Converts both list elements to Java arrays with ConversionUtils.asPType and walks them
         * in step.
         */
        private Iterable keyValueIterator(REXP kv, Class keyClass, Class valueClass) {
            RList list = null;
            try {
                list = kv.asList();
            } catch (REXPMismatchException e) {
                throw new JRIException(e);
            }


            Object key = ConversionUtils.asPType(list.at(0));
            Object value = ConversionUtils.asPType(list.at(1));

            final Iterator keyIterator = writableIterator(keyClass, key);
            final Iterator valueIterator = writableIterator(valueClass, value);

            // The returned Iterable wraps the same two iterators each time, so it can be walked
            // only once.
            return new Iterable() {
                @Override
                public Iterator iterator() {
                    return new Iterator() {

                        @Override
                        public boolean hasNext() {
                            // Only the key iterator is consulted, so the number of pairs is the
                            // number of keys and the value vector needs at least as many elements.
                            // Example: keys c('a','b') with values c(1,2) give the pairs (a,1) and
                            // (b,2).
                            return keyIterator.hasNext();
                        }

                        @Override
                        public Object next() {
                            return new Object[]{keyIterator.next(), valueIterator.next()};
                        }

                        @Override
                        public void remove() {
                            throw new UnsupportedOperationException();
                        }
                    };
                }
            };
        }
        
        /**
         * Produces one Writable per element of the array obj. Array.getLength requires obj to be a
         * Java array and throws IllegalArgumentException otherwise; an empty array yields no
         * elements.
         */
        private Iterator writableIterator(Class clss, Object obj) {
            final Writable w = newInstance(clss);
            final int size = Array.getLength(obj);

            // For NullWritable the singleton is returned once per element, so the element count
            // still matches the other side of the pair while the values themselves are ignored.
            if (clss.isAssignableFrom(NullWritable.class)) {
                return new Iterator() {
                    int position = 0;

                    @Override
                    public boolean hasNext() {
                        if (position < size) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public Object next() {
                        position += 1;
                        return w;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            } else if (clss.isAssignableFrom(GenericArrayWritable.class)) {

                // newInstance gives null for this class, so the array writable is built lazily
                // from the first element's type and then reused for every later element.
                return new Iterator() {

                    int position = 0;

                    Writable aw = null;

                    @Override
                    public boolean hasNext() {
                        if (position < size) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public Object next() {
                        Object elem = Array.get(obj, position++);

                        if (aw == null) {
                            try {
                                // Uses a constructor that takes the element Writable class. An
                                // element type that getGenericArrayWritableElementType does not
                                // recognize raises IllegalArgumentException, which is caught here
                                // and rethrown as JRIException.
                                aw =
                                        (Writable) clss.getConstructor(Class.class).newInstance(
                                                getGenericArrayWritableElementType(elem));
                            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                                    | SecurityException e) {
                                throw new JRIException(e);
                            }
                        }

                        return JRI.set(aw, elem);
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            } else // primitives
            {
                return new Iterator() {
                    int position = 0;

                    @Override
                    public boolean hasNext() {
                        if (position < size) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public Object next() {
                        // The single instance w is filled by JRI.set with the next element and
                        // returned, so every call hands back the same object with new contents.
                        return JRI.set(w, Array.get(obj, position++));
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        }
        
        /**
         * Returns the NullWritable singleton, null for GenericArrayWritable because its element
         * type is only known from data, or a new instance made through the public no-argument
         * constructor.
         */
        private Writable newInstance(Class<? extends Writable> clss) {
            try {
                if (clss.isAssignableFrom(NullWritable.class)) {
                    return NullWritable.get();
                } else if (clss.isAssignableFrom(GenericArrayWritable.class)) {
                    return null;
                } else {
                    return clss.newInstance();
                }
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
                throw new JRIException(e);
            }
        }
        
        /**
         * Maps the Java array type of an element to the Writable class of its items: String[] to
         * Text, int[] to IntWritable, double[] to DoubleWritable and boolean[] to BooleanWritable;
         * anything else throws.
         */
        private Class<? extends Writable> getGenericArrayWritableElementType(Object array) {
            Class<? extends Object> clss = array.getClass();
            if (clss.isAssignableFrom(String[].class)) {
                return Text.class;
            } else if (clss.isAssignableFrom(int[].class)) {
                return IntWritable.class;
            } else if (clss.isAssignableFrom(double[].class)) {
                return DoubleWritable.class;
            } else if (clss.isAssignableFrom(boolean[].class)) {
                return BooleanWritable.class;
            } else {
                throw new IllegalArgumentException(String.format("Invalid value type: %s", clss.getName()));
            }
        }
        
        /**
         * Packs the converted values into a Java array type chosen from the Writable class. Long,
         * double and float values share double[], and byte and short values share int[]. Array.set
         * unboxes and widens each element, and throws IllegalArgumentException when it cannot, for
         * example for a String put into int[]. Example: IntWritable with [1, 2] gives int[]{1, 2};
         * an empty list gives a zero-length array.
         */
        public Object toPTypeArray(Class<? extends Writable> clss, List list) {
            Object array = null;
            if (Text.class.isAssignableFrom(clss)) {
                array = new String[list.size()];
            } else if (IntWritable.class.isAssignableFrom(clss)) {
                array = new int[list.size()];
            } else if (LongWritable.class.isAssignableFrom(clss)) {
                array = new double[list.size()];
            } else if (DoubleWritable.class.isAssignableFrom(clss)) {
                array = new double[list.size()];
            } else if (FloatWritable.class.isAssignableFrom(clss)) {
                array = new double[list.size()];
            } else if (BooleanWritable.class.isAssignableFrom(clss)) {
                array = new boolean[list.size()];
            } else if (ByteWritable.class.isAssignableFrom(clss)) {
                array = new int[list.size()];
            } else if (ShortWritable.class.isAssignableFrom(clss)) {
                array = new int[list.size()];
            } else if (BytesWritable.class.isAssignableFrom(clss)) {
                array = new byte[list.size()][];
            } else if (GenericArrayWritable.class.isAssignableFrom(clss)) {
                array = new Object[list.size()];
            } else {
                throw new IllegalArgumentException(String.format("Invalid clss type: %s", clss.getName()));
            }
            
            for (int i=0; i < list.size(); i ++) {
                Object obj = list.get(i);
                Array.set(array, i, obj);
            }
            
            return array;
        }

    }

    /**
     * Calls the R function map with arguments made by a configurable ArgumentBuilder and writes
     * the results as map output.
     */
    public class Mapper<KEYIN extends Writable, VALUEIN extends Writable, KEYOUT extends Writable, VALUEOUT extends Writable> extends
            MR<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {

        /**
         * Built in setup from the configured factory; turns map inputs into the R list that is
         * bound as args.
         */
        private ArgumentBuilder argumentBuilder;

        /**
         * R call text, computed once in setup from the builder's argument names.
         */
        private String callExpression;


        public void setup(TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> context) {
            Configuration conf = context.getConfiguration();
            String params = conf.get(Properties.MAP_PARAMS);
        	try {
        		super.setup(conf.getStrings(Properties.MAPPER), params, context);

            // conf.getClass fails if the configured class does not implement
            // ArgumentBuilderFactory; the default factory is used when the key is unset.
            Class factoryClass =
                    conf.getClass(Properties.ARGUMENT_BUILDER_FACTORY, MapperKeyValueArgumentBuilderFactory.class,
                            ArgumentBuilderFactory.class);

            // The factory is created through its no-argument constructor and
            // getArgumentBuilder(Configuration) is called reflectively. Any failure in this block,
            // including one in the R setup above, is rethrown as JRIException.
            Method method = factoryClass.getMethod("getArgumentBuilder", Configuration.class);
			 argumentBuilder = (ArgumentBuilder) method.invoke(factoryClass.newInstance(), conf);

			// Must follow the builder assignment, because the expression is built from the
			// builder's names.
			callExpression = functionCallExpression();
            
        	} catch (Exception e) {
        		throw new JRIException(e);
        	} 
        }
        
        /**
         * When the builder returns R NULL for a record, map is not called and nothing is written
         * for that record.
         */
        public void map(KEYIN key, VALUEIN value, TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> context) {
            REXP args = args(key, value);
            if (!args.isNull()) {
            	emit(rmap(args), context.getMapOutputKeyClass(), context.getMapOutputValueClass(), context);
            }
        }

        protected REXP args(Object... objs) {
            return argumentBuilder.args(objs);
        }

        /**
         * Binds args in this JRI's environment, evaluates the call, and releases the reference in
         * finally so it is freed even when R raises an error.
         */
        protected REXP rmap(REXP args) {
            REXP reference = assign("args", args);
            try {
                return eval(callExpression, true);
            } finally {
                free(reference);
            }
        }

        /**
         * Example: names k and v give map(args$k, args$v, context = context); each name must be a
         * field of the list that the builder binds as args.
         */
        protected String functionCallExpression() {
            String[] names = argumentBuilder.names();

            StringBuilder sb = new StringBuilder();
            for (int i=0; i < names.length; i ++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(String.format("args$%s", names[i]));
            }

            return String.format("map(%s, context = context)", sb.toString());
        }

        /**
         * Before R cleanup runs, map is called one last time with whatever the builder's asREXP
         * returns, unless that is NULL, and its results are written.
         */
        @Override
        public void cleanup(TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> context) {
            REXP args = argumentBuilder.asREXP();
            if (!args.isNull()) {
                emit(rmap(args), context.getMapOutputKeyClass(), context.getMapOutputValueClass(), context);
            }
            super.cleanup(context);
        }

    }

    /**
     * Calls the R function reduce once per key, with the key and all of its values as one vector.
     */
    public class Reducer<KEYIN extends Writable, VALUEIN extends Writable, KEYOUT extends Writable, VALUEOUT extends Writable> extends
            MR<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {
        private String callExpression;

        /**
         * Key and value classes are read from the reduce input properties, with Text as the
         * default. Combiner inherits them, so the same properties describe its input.
         */
        private Class<KEYIN> keyClass;

        private Class<VALUEIN> valueClass;

        @SuppressWarnings("unchecked")
        public void setup(TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> context) {
            Configuration conf = context.getConfiguration();
            String params = conf.get(Properties.REDUCE_PARAMS);
            super.setup(scripts(conf), params, context);

            callExpression = functionCallExpression();
            keyClass = (Class<KEYIN>) conf.getClass(Properties.REDUCER_KEYIN, Text.class);
            valueClass = (Class<VALUEIN>) conf.getClass(Properties.REDUCER_VALUEIN, Text.class);
        }
        /**
         * Writes R's result with the job's final output key and value classes; a NULL result
         * writes nothing.
         */
        public void reduce(KEYIN key, Iterable<VALUEIN> values, TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> context) {

        	REXPList args = asREXP(key, values);
			emit(rreduce(args), context.getOutputKeyClass(), context.getOutputValueClass(), context);
        }

        protected REXP rreduce(REXP args) {
            REXP reference = assign("args", args);
            try {
                return eval(callExpression, true);
            } finally {
                free(reference);
            }
        }

        protected String functionCallExpression() {
            return "reduce(args$k, args$v, context = context)";
        }

        @Override
        public void cleanup(TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> context) {
            super.cleanup(context);
        }

        /**
         * Values are converted one by one into a list, packed by toPTypeArray into a single array
         * for valueClass, and passed to R as the vector args$v beside the key args$k. The names k
         * and v match functionCallExpression.
         */
        public REXPList asREXP(KEYIN key, Iterable<VALUEIN> values) {
        	List list = new ArrayList();
        	for (VALUEIN value : values) {
        		list.add(ConversionUtils.asPType(value));
        	}
        	
            return
            new REXPList(
                new RList(
                    new REXP[]{
                        ConversionUtils.asREXP(keyClass, key),
                        ConversionUtils.asREXP(valueClass, toPTypeArray(valueClass, list))
                    }, 
                    new String[]{"k", "v"}));
        }

        /**
         * Combiner overrides this to read its own script list; null when unset, which sources no
         * scripts.
         */
        protected String[] scripts(Configuration conf) {
            return conf.getStrings(Properties.REDUCER);
        }
    }

    /**
     * Differs from Reducer in reading the combine scripts instead of the reduce scripts, and in
     * writing the map output classes, which the reduce reads.
     */
    public class Combiner<KEYIN extends Writable, VALUEIN extends Writable, KEYOUT extends Writable, VALUEOUT extends Writable> extends
            Reducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {

        @Override
        public void reduce(KEYIN key, Iterable<VALUEIN> values, TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> context) {
            emit(rreduce(asREXP(key, values)), context.getMapOutputKeyClass(), context.getMapOutputValueClass(), context);
        }

        @Override
        protected String[] scripts(Configuration conf) {
            return conf.getStrings(Properties.COMBINER);
        }
    }

    /**
     * Feeds selected columns of each HCatalog record to the R map function instead of the raw key
     * and value.
     */
    public class HiveInputMapper<KEYIN extends Writable, VALUEIN extends HCatRecord, KEYOUT extends Writable, VALUEOUT extends Writable> extends
            Mapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {
        private HCatSchema tableSchema;

        private String[] columns;

        /**
         * super.setup runs first, so scripts, context and the argument builder exist before the
         * schema and column list are read.
         */
        public void setup(TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> context) {
            super.setup(context);
            Configuration conf = context.getConfiguration();
            try {
                // The table schema is needed to look up fields by column name in get.
                tableSchema = HCatInputFormat.getTableSchema(conf);
            } catch (IOException e) {
                throw new JRIException(e);
            }
            columns = conf.getStrings(Properties.INPUT_COLUMNS);
        }

        /**
         * The input key is ignored; only the column values are passed to the builder.
         */
        public void map(KEYIN key, VALUEIN value, TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> context) {
            REXP args = args(get(value, columns));
            if (!args.isNull()) {
                emit(rmap(args), context.getMapOutputKeyClass(), context.getMapOutputValueClass(), context);
            }
        }

        /**
         * Example: columns id,name give {id value, name value} in that order; a lookup failure
         * surfaces as JRIException.
         */
        private Object[] get(HCatRecord record, String[] columns) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                try {
                    values[i] = record.get(columns[i], tableSchema);
                } catch (HCatException e) {
                    throw new JRIException(e);
                }
            }
            return values;
        }
    }

    /**
     * Writes value into the given Writable, choosing the branch by its runtime class, and returns
     * the same instance. Only Text accepts null, which it stores as an empty string. Other
     * branches cast value directly, so it must be a Number for numeric types (narrowed, so 3.7
     * into IntWritable gives 3), a Boolean, a byte[], or a value that ConversionUtils.asWritables
     * accepts.
     */
    public static Writable set(Writable writable, Object value) {
        Class<? extends Object> clss = writable.getClass();

        if (Text.class.isAssignableFrom(clss)) {
            if (value == null) {
                ((Text) writable).set("");
            } else {
                ((Text) writable).set(String.valueOf(value));
            }
        } else if (IntWritable.class.isAssignableFrom(clss)) {
            ((IntWritable) writable).set(((Number) value).intValue());
        } else if (LongWritable.class.isAssignableFrom(clss)) {
            ((LongWritable) writable).set(((Number) value).longValue());
        } else if (DoubleWritable.class.isAssignableFrom(clss)) {
            ((DoubleWritable) writable).set(((Number) value).doubleValue());
        } else if (FloatWritable.class.isAssignableFrom(clss)) {
            ((FloatWritable) writable).set(((Number) value).floatValue());
        } else if (BooleanWritable.class.isAssignableFrom(clss)) {
            ((BooleanWritable) writable).set((Boolean) value);
        } else if (ByteWritable.class.isAssignableFrom(clss)) {
            ((ByteWritable) writable).set(((Number) value).byteValue());
        } else if (ShortWritable.class.isAssignableFrom(clss)) {
            ((ShortWritable) writable).set(((Number) value).shortValue());
        } else if (BytesWritable.class.isAssignableFrom(clss)) {
            // The whole array is copied into the BytesWritable, and its length becomes the
            // writable's size.
            byte[] arr = (byte[]) value;
            ((BytesWritable) writable).set(arr, 0, arr.length);
        } else if (GenericArrayWritable.class.isAssignableFrom(clss)) {
        	((GenericArrayWritable) writable).set(ConversionUtils.asWritables(value));
        } else {
            throw new IllegalArgumentException(String.format("Invalid writable type: %s", clss.getName()));
        }

        return writable;
    }

    /**
     * One embedded R per JVM: JRI refuses a second engine, and R cannot start again in a process
     * once it has ended. Every JRI in a task JVM, the mapper's and the combiner's, shares it.
     */
    private static REngine sharedEngine;

    /**
     * The shared engine, kept per instance for the calls below.
     */
    private REngine engine;


    /**
     * This instance's R environment; assign and eval both work in it.
     */
    private REXP environment;

    public JRI() {
        try {
            synchronized (JRI.class) {
                if (sharedEngine == null) {
                    // --vanilla starts R without reading site or user profiles or a saved
                    // workspace. The class lock keeps two threads from each creating an engine.
                    sharedEngine = JRIEngine.createEngine(new String[] { "--vanilla" }, null, false);
                }
            }
            engine = sharedEngine;
            // Each JRI has an environment of its own. All assignments and evaluations run in this one
            // environment, so script definitions, the context and the args are shared across calls.
            environment = engine.newEnvironment(null, false);
        } catch (REngineException | REXPMismatchException e) {
            throw new JRIException(e);
        }
    }

    /**
     * Values not yet in R are pushed with createReference, and existing references are bound as
     * they are. The returned reference is what callers later pass to free.
     */
    public REXP assign(String symbol, REXP value) {
        try {
            REXP reference = null;
            if (value.isReference()) {
                reference = value;
            } else {
                reference = engine.createReference(value);
            }
            engine.assign(symbol, reference, environment);
            return reference;
        } catch (REngineException | REXPMismatchException e) {
            throw new JRIException(e);
        }
    }

    /**
     * With resolve false the result stays a reference to the R object, as used for calls made only
     * for their side effects; true converts it into Java. An R error caught by the tryCatch
     * wrapper becomes a JRIException carrying R's description.
     */
    public REXP eval(String text, boolean resolve) {
        try {
            REXP res = engine.parseAndEval(tryCatch(text), environment, resolve);
            // A value whose class includes error is treated as a failure, whether R raised it or
            // the code returned it.
            if (res.inherits("error")) {
                throw new JRIException(res.toDebugString());
            }

            return res;
        } catch (REngineException | REXPMismatchException e) {
            throw new JRIException(e);
        }
    }

    /**
     * Non-reference values hold nothing in R and are ignored.
     */
    public void free(REXP value) {
        if (value.isReference()) {
            try {
                engine.finalizeReference(value);
            } catch (REngineException | REXPMismatchException e) {
                throw new JRIException(e);
            }
        }
    }


    /**
     * Example: 1 + 1 becomes tryCatch({ 1 + 1 }, error = function(e) { e }), so an R error is
     * returned as the condition object instead of aborting the evaluation.
     */
    public String tryCatch(String text) {
        return String.format("tryCatch({ %s }, error = function(e) { e })", text);
    }

    /**
     * Leaves the shared engine running for the next JRI in this JVM; only this JRI's environment
     * is let go.
     */
    public void close() {
        environment = null;
    }

    /**
     * Packages are checked before any script runs. Scripts are then sourced in the configured
     * order into this environment, so later scripts can use or replace what earlier ones define.
     */
    public void source(R r, String repository) {
        checkDependencies(r.getDependencies(), repository);

        for (String script : r.getScripts()) {
            eval(String.format("source(\"%s\", local = TRUE)", script), false);
        }
    }

    /**
     * Each package name is tested against installed.packages(). A missing one is installed from
     * the git repository, using the package name as the subdirectory, or fails with
     * IllegalStateException when no repository is set. Packages are only installed here, not
     * attached.
     */
    public void checkDependencies(String[] dependencies, String repository) {
        if (dependencies == null) {
            return;
        }
        for (String dependency : dependencies) {
            REXP r = eval(String.format("is.element(\"%s\", installed.packages()[,1])", dependency), true);
            try {
                // is.element returns a logical value, and TRUE converts to the integer 1.
                if (r.asInteger() != 1) {
                    if (StringUtils.isEmpty(repository)) {
                        throw new IllegalStateException(String.format("Dependency not found: %s", dependency));
                    }

                    eval("library(devtools)", false);
                    eval(String.format("install_git(url = \"%s\", subdir = \"%s\", dependencies = FALSE, quick = TRUE)", repository, dependency), false);
                }
            } catch (REXPMismatchException e) {
                throw new JRIException(e);
            }
        }
    }

    /**
     * A null list, meaning the script property is unset, yields no paths.
     */
    private static String[] findScripts(JobContext context, String[] scripts) {
        if (scripts == null) {
            return new String[0];
        }

        return findScripts(context.getConfiguration(), scripts);
    }

    /**
     * Matches each script name against the file names of the localized cache files that exist on
     * disk, and the first match wins. Example: map.R with the cache file /tmp/cache/map.R resolves
     * to that full path. A name with no match throws JRIException naming it.
     */
    public static String[] findScripts(Configuration conf, String[] scripts) {
        Path[] cacheFiles = null;

        try {
            cacheFiles = DistributedCache.getLocalCacheFiles(conf);
        } catch (IOException e) {
            throw new JRIException(e);
        }

        String[] paths = new String[scripts.length];

        for (int i=0; i < scripts.length; i ++) {
            paths[i] = null;
            for (Path cacheFile : cacheFiles) {
                String path = cacheFile.toString();
                File f = new File(path);
                if (f.exists()) {
                    if (scripts[i].equals(f.getName())) {
                        paths[i] = path;
                        break;
                    }
                }
            }

            if (paths[i] == null) {
                throw new JRIException( String.format("%s not found", scripts[i]));
            }
        }

        return paths;
    }

}
