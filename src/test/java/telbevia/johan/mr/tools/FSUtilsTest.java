/*
 * Drives FSUtils commands against the mini HDFS as the current user, one step after another on the
 * same tree under /fs. Each step checks the state the earlier steps left: listings and sizes, then
 * rename, ownership and permissions, a tail window, a copy back to local disk, a health report,
 * and finally deletion. Commands that print rather than return are captured through stdout.
 */
package telbevia.johan.mr.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rosuda.REngine.REXPList;
import org.rosuda.REngine.RList;

import telbevia.johan.mr.MiniCluster;

public class FSUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This user is passed to every FSUtils call.
	 */
	private final String user = System.getProperty("user.name");

	@Test
	public void commandsWorkOnHdfsAsTheUser() throws Exception {
		FSUtils fs = new FSUtils(MiniCluster.conf().get("fs.defaultFS"));
		StringBuilder text = new StringBuilder();
		// Each line is "line NNNN\n", 10 bytes, so 300 lines make the 3000-byte file the size
		// checks and the tail window rely on.
		for (int i = 0; i < 300; i++) {
			text.append(String.format("line %04d\n", i));
		}
		File a = tmp.newFile("a.txt");
		Files.write(a.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		File b = tmp.newFile("b.txt");
		Files.write(b.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

		assertTrue(fs.mkdirs("/fs/dir", user));
		fs.copyFromLocal(false, true, a.getPath(), "/fs/dir/a.txt", user);
		fs.copyFromLocal(false, true, b.getPath(), "/fs/dir/b.txt", user);

		// A glob that matches the directory lists its children.
		RList ls = fs.ls("/fs/d*", user).asList();
		assertArrayEquals(new String[] { "/fs/dir/a.txt", "/fs/dir/b.txt" }, ls.at("file").asStrings());
		assertArrayEquals(new double[] { 3000, 5 }, ls.at("length").asDoubles(), 0);
		assertArrayEquals(new double[] { 3000, 5 }, fs.du("/fs/dir", user).asList().at("length").asDoubles(), 0);
		// dus totals the directory: 3000 + 5 = 3005.
		assertArrayEquals(new double[] { 3005 }, fs.dus("/fs/dir", user).asList().at("length").asDoubles(), 0);

		assertTrue(fs.rename("/fs/dir/b.txt", "/fs/dir/c.txt", user));
		// The chmod is recursive, so the renamed c.txt also shows rwx------ below.
		fs.chmod("/fs/dir", "700", true, user);
		fs.chown("/fs/dir/c.txt", "alice", false, user);
		fs.chgrp("/fs/dir/c.txt", "staff", false, user);
		ls = fs.ls("/fs/dir/c.txt", user).asList();
		assertArrayEquals(new String[] { "rwx------" }, ls.at("permission").asStrings());
		assertArrayEquals(new String[] { "alice" }, ls.at("owner").asStrings());
		assertArrayEquals(new String[] { "staff" }, ls.at("group").asStrings());

		// One kB window of a 3000-byte file: its last 1024 bytes.
		String tail = stdout(() -> fs.tail("/fs/dir/a.txt", 1, user));
		// The window starts at 3000 - 1024 = 1976.
		assertEquals(text.substring(3000 - 1024), tail);

		File copy = new File(tmp.getRoot(), "copy.txt");
		fs.copyToLocal(false, "/fs/dir/c.txt", copy.getPath(), user);
		assertEquals("hello", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

		assertTrue(stdout(() -> fs.info("/fs", user)).contains("is HEALTHY"));

		assertTrue(fs.delete("/fs", user));
		assertFalse(fs.exists("/fs", user));
	}

	/**
	 * Swaps System.out for a UTF-8 buffer while the command runs and restores the original in
	 * finally, so a throwing command does not leave output redirected.
	 */
	private static String stdout(Callable<?> command) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			command.call();
		} finally {
			System.setOut(out);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}
}
