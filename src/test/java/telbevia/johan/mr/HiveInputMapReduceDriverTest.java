/*
 * Tests that HiveInputMapReduceDriver feeds Hive table columns to R scripts. createTables runs
 * once before the tests. It writes the CSV files into the mini HDFS, points Hive at an in-memory
 * Derby metastore, and declares the tables over those files. The run helper then starts the driver
 * with the same metastore settings, so the driver sees those tables. No input path is given: the
 * table named in -t supplies the input.
 */
package telbevia.johan.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Hive tables over files in the mini HDFS, their metadata in Hive's own metastore embedded in
 * this JVM (an in-memory Derby database).
 */
public class HiveInputMapReduceDriverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String[] METASTORE = { "-D", "javax.jdo.option.ConnectionURL=jdbc:derby:memory:metastore;create=true",
			"-D", "datanucleus.schema.autoCreateAll=true", "-D", "hive.metastore.schema.verification=false" };

	@BeforeClass
	public static void createTables() throws Exception {
		Configuration conf = MiniCluster.conf();
		String fs = conf.get("fs.defaultFS");
		// METASTORE alternates "-D" and "key=value", so starting at 1 and stepping by 2 visits
		// only the settings. Splitting at the first "=" keeps the later "=" in "create=true"
		// inside the URL value.
		for (int i = 1; i < METASTORE.length; i += 2) {
			String[] setting = METASTORE[i].split("=", 2);
			conf.set(setting[0], setting[1]);
		}
		MiniCluster.put("/hive/people/people.csv", "ann,34,1.5,7,true\nbob,27,2.0,8,false\ncid,41,3.0,9,true\n");
		MiniCluster.put("/hive/events/dt=2026-12-01/a.csv", "pen,2\ncup,3\n");
		MiniCluster.put("/hive/events/dt=2026-12-02/b.csv", "pen,5\n");
		MiniCluster.put("/hive/priced/priced.csv", "pen,1.25\n");

		// The HiveConf is built from the mini cluster's configuration, which now also holds the
		// metastore settings, so the DDL's locations and metadata land where the driver will look.
		SessionState.start(new HiveConf(conf, HiveInputMapReduceDriverTest.class));
		Driver hive = new Driver(SessionState.get().getConf());
		for (String sql : new String[] {
				"create external table people (name string, age int, score double, id bigint, active boolean)"
						+ " row format delimited fields terminated by ',' location '" + fs + "/hive/people'",
				"create database sales",
				"create external table sales.events (item string, n int) partitioned by (dt string)"
						+ " row format delimited fields terminated by ',' location '" + fs + "/hive/events'",
				"alter table sales.events add partition (dt='2026-12-01') location '" + fs + "/hive/events/dt=2026-12-01'",
				"alter table sales.events add partition (dt='2026-12-02') location '" + fs + "/hive/events/dt=2026-12-02'",
				"create external table priced (name string, price decimal(5,2))"
						+ " row format delimited fields terminated by ',' location '" + fs + "/hive/priced'" }) {
			// A nonzero response code fails the setup, and the failing statement is the assertion
			// message.
			assertEquals(sql, 0, hive.run(sql).getResponseCode());
		}
	}

	/**
	 * The R map gets one vector per column named in -c; -db and -f read one partition only; a
	 * column of a type R is not handed stops the task.
	 */
	@Test
	public void readsTableColumnsIntoR() throws Exception {
		String map = new File("examples/hive/map.R").toURI().toString();
		String reduce = MapReduceDriverTest.SUM_REDUCE;
		run(map + "," + reduce, "people", "-t", "people", "-c", "name,age,score", "-ms", "map.R", "-rs", "reduce.R");
		assertEquals(Arrays.asList("ann\t51.0", "bob\t54.0", "cid\t123.0"), MiniCluster.output("/hive/out/people"));

		map = MiniCluster.local(tmp.getRoot(), "events.R", "map <- function(item, n, context) list(item, n)\n");
		run(map + "," + reduce, "events", "-db", "sales", "-t", "events", "-c", "item,n", "-f", "dt='2026-12-01'",
				"-ms", "events.R", "-rs", "reduce.R");
		// Only the dt='2026-12-01' partition is read, giving cup 3 and pen 2; the pen 5 row in the
		// 2026-12-02 partition is excluded.
		assertEquals(Arrays.asList("cup\t3.0", "pen\t2.0"), MiniCluster.output("/hive/out/events"));

		// With one map attempt allowed, the unsupported decimal column fails the task once and the
		// driver returns 1; the cluster reports the job under the name jri-priced.
		assertEquals(1, run(map, "priced", "-t", "priced", "-c", "name,price", "-ms", "events.R", "-D", "mapreduce.map.maxattempts=1"));
		assertTrue(MiniCluster.mapDiagnostics("jri-priced").contains("Unsupported column type - price: decimal(5,2)"));
	}

	/**
	 * MiniCluster.args moves the METASTORE -D pairs to the front as generic options, and an option
	 * in options replaces the default of the same name.
	 */
	private static int run(String files, String name, String... options) throws Exception {
		List<String> defaults = new ArrayList<String>(Arrays.asList(METASTORE));
		defaults.addAll(Arrays.asList("-files", files, "-o", "/hive/out/" + name, "-j", name,
				"-mok", "org.apache.hadoop.io.Text", "-mov", "org.apache.hadoop.io.DoubleWritable",
				"-rik", "org.apache.hadoop.io.Text", "-riv", "org.apache.hadoop.io.DoubleWritable",
				"-rok", "org.apache.hadoop.io.Text", "-rov", "org.apache.hadoop.io.DoubleWritable",
				"-l", MiniCluster.JRI_LIB, "-r", MiniCluster.R_HOME));
		return MiniCluster.run(new HiveInputMapReduceDriver(), MiniCluster.args(defaults.toArray(new String[0]), options));
	}
}
