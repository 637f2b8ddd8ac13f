package telbevia.johan.mr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapReduceDriverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void countsWordsWithRScripts() throws Exception {
		File dir = tmp.getRoot();
		String map = MiniCluster.local(dir, "map.R",
				"map <- function(k, v, context) {\n"
				+ "  words <- unlist(strsplit(v, '[[:space:]]+'))\n"
				+ "  words <- words[words != '']\n"
				+ "  list(words, rep(1L, length(words)))\n"
				+ "}\n");
		String reduce = MiniCluster.local(dir, "reduce.R",
				"reduce <- function(k, v, context) list(k, sum(v))\n");
		MiniCluster.put("/wc/in/text.txt", "the cat\nthe dog\nthe cat sat\n");

		MiniCluster.run(new MapReduceDriver(), "-files", map + "," + reduce,
				"-i", "/wc/in", "-o", "/wc/out", "-j", "wordcount",
				"-mik", "org.apache.hadoop.io.LongWritable", "-miv", "org.apache.hadoop.io.Text",
				"-mok", "org.apache.hadoop.io.Text", "-mov", "org.apache.hadoop.io.IntWritable",
				"-rik", "org.apache.hadoop.io.Text", "-riv", "org.apache.hadoop.io.IntWritable",
				"-rok", "org.apache.hadoop.io.Text", "-rov", "org.apache.hadoop.io.IntWritable",
				"-ms", "map.R", "-rs", "reduce.R", "-l", MiniCluster.JRI_LIB, "-r", MiniCluster.R_HOME);

		assertEquals(Arrays.asList("cat\t2", "dog\t1", "sat\t1", "the\t3"), MiniCluster.output("/wc/out"));
	}
}
