/*
 * Exercises the JLibvirt command-line program end to end by starting it in a separate JVM that
 * uses this test's class path and pointing it at libvirt's test driver, which is loaded from an
 * XML node description. run adds the connection and library-directory options, exec builds and
 * starts the java command, and read collects each stream whole. Output comes as records between
 * FileSplitFlag and EndSplitFlag, with fields separated by $, so the assertions match substrings
 * or regexes of them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

// runs JLibvirt as its users do, in a child JVM, against libvirt's test driver
public class JLibvirtTest {

	/**
	 * The relative path is resolved against the working directory, so the tests must run from the
	 * project root.
	 */
	static final String NODE = "test://" + new File("src/test/resources/node.xml").getAbsolutePath();
	static final String WEB = "11111111-1111-1111-1111-111111111111";

	// directory of libvirt.so.0, whatever the architecture
	static String libDir() {
		// Only the immediate subdirectories of /usr/lib are searched, and the first one holding
		// the library wins.
		for (File d : new File("/usr/lib").listFiles())
			if (new File(d, "libvirt.so.0").exists())
				return d.getPath();
		throw new IllegalStateException("libvirt.so.0 not found: install libvirt0");
	}

	// { stdout, stderr } of JLibvirt -A conn -L <libdir> args
	static String[] run(String conn, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("-A", conn, "-L", libDir()));
		cmd.addAll(Arrays.asList(args));
		return exec(cmd);
	}

	// { stdout, stderr } of JLibvirt args
	static String[] exec(List<String> args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp",
				System.getProperty("java.class.path"), "JLibvirt"));
		cmd.addAll(args);
		Process p = new ProcessBuilder(cmd).start();
		// Both streams are read to their end before waiting, and the exit status is never checked.
		String[] out = { read(p.getInputStream()), read(p.getErrorStream()) };
		p.waitFor();
		return out;
	}

	static String read(InputStream in) {
		// The \A delimiter makes the whole stream a single token; an empty stream has no token, so
		// "" is returned.
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	static void has(String text, String... parts) {
		for (String part : parts)
			assertTrue(part + " not in: " + text, text.contains(part));
	}

	@Test
	public void depend() throws Exception {
		has(run(NODE, "-T", "depend")[0], "FileSplitFlagConnection=OK$EndSplitFlag");
	}

	@Test
	public void hostInfo() throws Exception {
		String out = run(NODE, "-T", "hostInfo")[0];
		// running and paused domains: 1024 + 2048 + 512 MiB of 8 GiB
		assertTrue(out, out.matches("(?s).*FileSplitFlaghostName=[^$]+\\$CpuCount=6\\$CpuUsage=[0-9.E-]+"
				+ "\\$Memory=3584.0\\$MemUsage=43.75\\$EndSplitFlag.*"));
		// the test driver's cpuTime follows the clock: the 3 active domains keep 3 of the 6 host CPUs busy
		assertEquals(50.0, Double.parseDouble(out.replaceAll("(?s).*CpuUsage=([^$]+).*", "$1")), 5.0);
	}

	@Test
	public void vmList() throws Exception {
		has(run(NODE, "-T", "vm")[0], "web=" + WEB + "*@", "db=22222222-2222-2222-2222-222222222222*@",
				"idle=33333333-3333-3333-3333-333333333333*@", "old=44444444-4444-4444-4444-444444444444*@");
	}

	@Test
	public void vmRunning() throws Exception {
		// MemUsage is the domain's share of host memory: 1024 / 8192 MiB gives 12.5.
		assertTrue(run(NODE, "-T", "vm", "-C", WEB)[0].matches("(?s).*FileSplitFlagCpuUsage=[0-9.E-]+"
				+ "\\$CpuCount=2\\$Memory=1024.0\\$MemUsage=12.5\\$VmState=RUNNING\\$EndSplitFlag.*"));
	}

	@Test
	public void vmShutOffAndNoDomain() throws Exception {
		has(run(NODE, "-T", "vm", "-C", "44444444-4444-4444-4444-444444444444")[0],
				"$CpuCount=1$Memory=256.0$MemUsage=0.0$VmState=SHUTOFF$EndSplitFlag");
		String empty = "test://" + new File("src/test/resources/empty.xml").getAbsolutePath();
		// With a node holding no domains, the vm task writes an error record to stdout instead of
		// a list.
		has(run(empty, "-T", "vm")[0], "FileSplitFlagerror=ElementIsNullEndSplitFlag");
	}

	@Test
	public void testTask() throws Exception {
		String out = run(NODE, "-T", "test")[0];
		has(out, "$Memory=3584.0$MemUsage=43.75$EndSplitFlag", "old=44444444-4444-4444-4444-444444444444*@",
				"$CpuCount=2$Memory=1024.0$MemUsage=12.5$VmState=RUNNING$",
				"$CpuCount=4$Memory=2048.0$MemUsage=25.0$VmState=RUNNING$",
				"$CpuCount=1$Memory=512.0$MemUsage=0.0$VmState=PAUSED$");
		// The -1 limit keeps trailing empty pieces, so the piece count minus one is the number of
		// markers; for example, "aEndSplitFlag" splits into 2 pieces, giving 1.
		assertEquals(5, out.split("EndSplitFlag", -1).length - 1);
	}

	@Test
	public void badInput() throws Exception {
		// exec is used here so that -L is left out; the error then goes to stderr, ending in a
		// newline.
		assertEquals("FileSplitFlagError=no libvirt lib path paramEndSplitFlag\n",
				exec(Arrays.asList("-A", NODE, "-T", "vm"))[1]);
		has(run(NODE, "-T", "foo")[1], "FileSplitFlagError=task type \"foo\" is unknow.EndSplitFlag");
		// An unknown UUID leaves stdout empty and reports the libvirt exception on stderr.
		String[] out = run(NODE, "-T", "vm", "-C", "55555555-5555-5555-5555-555555555555");
		assertEquals("", out[0]);
		has(out[1], "FileSplitFlagError=Exception: org.libvirt.LibvirtException: Domain not found$EndSplitFlag");
	}
}
