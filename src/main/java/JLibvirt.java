/*
 * Opens one libvirt connection, runs one task chosen by command-line flags, and prints its result
 * to stdout framed as FileSplitFlag...EndSplitFlag, with key=value pairs ended by "$". main parses
 * the flags into the static strings, sets the native library path, opens the shared static
 * connection, dispatches on the task type and closes. Failures go to stderr framed as
 * FileSplitFlagError=...EndSplitFlag. Every exit path uses status 0, so a caller must read the
 * framed text rather than the exit code.
 */
import java.util.Vector;

import org.libvirt.Connect;
import org.libvirt.Domain;
import org.libvirt.DomainInfo;
import org.libvirt.DomainInfo.DomainState;
import org.libvirt.LibvirtException;
import org.libvirt.NodeInfo;

public class JLibvirt {

	// connect url
	static String strConn = "";
	// libvirt native library path
	static String strLibPath = "";
	// task type
	static String strTaskType = "";
	// task param
	static String strTaskParam = "null";

	// input define
	// -A <conn> : conn string, required
	// -L <libpath> : libvirt native library path, required
	// -T <type> : task type : depend, hostInfo, vm, test
	// -C <para> : UUID of VM (for task type vm)
	private static Connect conn;

	// check input param
	private static void ProcessInput(String args[]) {
		if (args.length < 1) {
			die("no parameter");
		}

		// Flags may come in any order and each one takes the next argument. An unknown argument is
		// skipped, a repeated flag keeps its last value, and a flag given as the last argument
		// ends the run through die.
		for (int k = 0; k < args.length; k++) {
			if (args[k].equals("-L")) {
				k++;
				if (k < args.length)
					strLibPath = args[k];
				else
					die("no libvirt lib path param");

			} else if (args[k].equals("-A")) {
				k++;
				if (k < args.length)
					strConn = args[k];
				else
					die("no connect string");

			} else if (args[k].equals("-T")) {
				k++;
				if (k < args.length)
					strTaskType = args[k];
				else
					die("no task type");

			} else if (args[k].equals("-C")) {
				k++;
				if (k < args.length)
					strTaskParam = args[k];
				else
					die("no task param");

			}
		}

		// Required values are checked only after the loop, because the loop accepts any order. -C
		// is not checked: its default "null" selects the list of all VMs.
		try {
			if (strConn.isEmpty())
				die("no connect string");

			if (strLibPath.isEmpty())
				die("no libvirt lib path param");

			if (strTaskType.isEmpty())
				die("no task param");

		} catch (java.lang.NullPointerException e) {
			die("error parameter");
		}
	}

	// print stderr msg and exit
	public static void die(String strMsg) {
		// Exits without closing the connection; die_close closes it first.
		System.err.println("FileSplitFlagError=" + strMsg + "EndSplitFlag");
		 System.exit(0);
	}

	public static void die_close(String strMsg) {
		// safeClose calls die itself if close fails, so a close error replaces strMsg in the
		// output.
		safeClose();
		System.err.println("FileSplitFlagError=" + strMsg + "EndSplitFlag");
		 System.exit(0);
	}

	// init connection
	private static void initConnection() throws Exception {

		try {
			// Must be set before Connect is built, so that JNA loads the native libvirt library
			// from this path.
			System.setProperty("jna.library.path", strLibPath);

			// The true flag opens the connection read-only. Any failure here ends the run through
			// die.
			conn = new Connect(strConn, true);

		} catch (Exception e) {
			die(e.toString());

		}

	}

	// parse parameters
	private static void ProcessParameter(String args[]) {

		ProcessInput(args);
	}

	// do task
	private static void ExecuteTask() throws Exception {
		// 选择代码执行任务
		if (strTaskType.compareTo("depend") == 0) {
			// Reaching this point already proves the connection opened, since initConnection dies
			// otherwise.
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append("FileSplitFlag");
			stringbuffer.append("Connection=OK").append("$");
			stringbuffer.append("EndSplitFlag");
			System.out.println(stringbuffer.toString());
		}
		else if (strTaskType.compareTo("hostInfo") == 0)
			getHostInfo();
		else if (strTaskType.compareTo("vm") == 0) {
			// The literal "null" is the default from strTaskParam and means that no -C flag was
			// given.
			if (strTaskParam.compareTo("null") == 0)
				getVmInfo();
			else
				getVmInfo(strTaskParam);
		} else if (strTaskType.compareTo("test") == 0) {
			JLibvirt_test();
		} else {
			die("task type \"" + strTaskType + "\" is unknow.");
		}
	}

	// run every task on the open connection
	private static void JLibvirt_test() throws Exception {
		// Prints host totals and the VM list, then one detail block for each running domain.
		getHostInfo();
		getVmInfo();
		for (String strUuid : getActiveUuid())
			getVmInfo(strUuid);
	}

	private static void getHostInfo() throws Exception {

		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("FileSplitFlag");

		NodeInfo NI = conn.nodeInfo();

		stringbuffer.append("hostName=").append(conn.getHostName()).append("$");
		// CPU个数
		stringbuffer.append("CpuCount=").append(NI.cpus).append("$");

		// CPU使用率
		Vector<String> vUuid = getActiveUuid();

		// The vectors are filled in getActiveUuid order, so index i refers to the same domain in
		// every vector.
		Vector<Long> vStartCpuTime = new Vector<Long>();
		Vector<Long> vEndCpuTime = new Vector<Long>();
		Vector<Long> vStartRealTime = new Vector<Long>();
		Vector<Long> vEndRealTime = new Vector<Long>();
		Vector<Integer> vCoreCount = new Vector<Integer>();

		double dCpuUsage = 0;

		for (int i = 0; i < vUuid.size(); i++) {
			Domain domain = conn.domainLookupByUUIDString(vUuid.get(i));

			vCoreCount.addElement(domain.getInfo().nrVirtCpu);
			vStartCpuTime.addElement(domain.getInfo().cpuTime);
			vStartRealTime.addElement(System.nanoTime());
		}

		// cpuTime is cumulative, so usage comes from its change over this one-second wall-clock
		// window.
		Thread.sleep(1000);

		for (int i = 0; i < vUuid.size(); i++) {
			Domain domain = conn.domainLookupByUUIDString(vUuid.get(i));

			vEndCpuTime.addElement(domain.getInfo().cpuTime);
			vEndRealTime.addElement(System.nanoTime());
		}

		long startCpuTime = 0;
		long endCpuTime = 0;
		long startRealTime = 0;
		long endRealTime = 0;
		int nCoreCount = 1;

		for (int i = 0; i < vUuid.size(); i++) {

			startCpuTime = vStartCpuTime.get(i);
			endCpuTime = vEndCpuTime.get(i);
			startRealTime = vStartRealTime.get(i);
			endRealTime = vEndRealTime.get(i);
			nCoreCount = vCoreCount.get(i);

			// Prints usage per vCPU of each domain on its own bare line before the framed block.
			System.out.println((endCpuTime - startCpuTime) * 1.0 / nCoreCount
					/ (endRealTime - startRealTime) * 100.0);

			// Each domain adds its CPU delta divided by the host CPU count. Example: two domains
			// each using 0.5e9 ns over 1e9 ns on a 4-CPU host add 12.5 each, giving CpuUsage=25.0.
			dCpuUsage += (endCpuTime - startCpuTime) * 1.0 / NI.cpus
					/ (endRealTime - startRealTime) * 100.0;
		}

		stringbuffer.append("CpuUsage=").append(dCpuUsage).append("$");

		// 已使用内存
		long lUsedMemory = 0;
		// libvirt reports domain and node memory in KiB, so /1024.0 gives MiB. Example: 2097152
		// KiB used of 8388608 gives Memory=2048.0 and MemUsage=25.0.
		for (int id : conn.listDomains()) {
			Domain domain = conn.domainLookupByID(id);
			DomainInfo DI = domain.getInfo();
			lUsedMemory += DI.memory;
		}

		stringbuffer.append("Memory=")
				.append(lUsedMemory / 1024.0).append("$");
		// 内存使用率
		stringbuffer.append("MemUsage=").append(1.0 * lUsedMemory / NI.memory * 100.0)
				.append("$");

		stringbuffer.append("EndSplitFlag");

		System.out.println(stringbuffer.toString());
	}

	private static Vector<String> getActiveUuid() throws Exception {
		Vector<String> vUuid = new Vector<String>();

		// listDomains returns IDs of running domains only. Each ID is turned into a UUID string so
		// that domains can be looked up again later by UUID.
		for (int id : conn.listDomains()) {

			Domain domain = conn.domainLookupByID(id);
			vUuid.addElement(domain.getUUIDString());
		}
		return vUuid;
	}

	private static void getVmInfo() throws Exception {

		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("FileSplitFlag");

		int nCount = 0;

		// Inactive domains come back as names and running domains as IDs. Each one adds
		// "name=uuid*@" to the block.
		for (String name : conn.listDefinedDomains()) {
			if (name != null) {
				nCount++;
				Domain domain = conn.domainLookupByName(name);
				stringbuffer.append(name).append("=")
						.append(domain.getUUIDString());
				stringbuffer.append("*@");
			}
		}

		for (int id : conn.listDomains()) {
			nCount++;
			Domain domain = conn.domainLookupByID(id);

			stringbuffer.append(domain.getName()).append("=")
					.append(domain.getUUIDString());
			stringbuffer.append("*@");
		}
		
		// An empty result still prints a framed block, with an error marker in place of entries.
		if (nCount == 0) {
			stringbuffer.append("error=ElementIsNull");
		}
		
		stringbuffer.append("EndSplitFlag");
		System.out.println(stringbuffer.toString());

	}

	private static void getVmInfo(String strUuid) throws Exception {

		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("FileSplitFlag");

		Domain domain = conn.domainLookupByUUIDString(strUuid);

		long startCpuTime = 0;
		long endCpuTime = 0;
		long startRealTime = 0;
		long endRealTime = 0;
		double CpuUsage = 0;
		int nCoreCount = 1;

		startCpuTime = domain.getInfo().cpuTime;
		startRealTime = System.nanoTime();

		// The sampling window is 500 ms. Example: 2 vCPUs using 0.5e9 ns of CPU over 0.5e9 ns of
		// wall time give CpuUsage=50.0.
		Thread.sleep(500);

		endCpuTime = domain.getInfo().cpuTime;
		endRealTime = System.nanoTime();

		nCoreCount = domain.getInfo().nrVirtCpu;

		CpuUsage = (endCpuTime - startCpuTime) * 1.0 / nCoreCount
				/ (endRealTime - startRealTime) * 100.0;

		stringbuffer.append("CpuUsage=").append(CpuUsage).append("$");

		// CPU个数
		stringbuffer.append("CpuCount=").append(nCoreCount).append("$");

		NodeInfo NI = conn.nodeInfo();
		DomainInfo DI = domain.getInfo();

		// The enum ordinal is the number that getVmState maps back to a name.
		int nState = DI.state.ordinal();

		// 内存 - 已使用
		stringbuffer.append("Memory=").append(DI.memory / 1024.0).append("$");

		// 内存使用率 - 未开启的虚拟机已使用内存为0,故内存使用率为0
		if (DI.state != DomainState.VIR_DOMAIN_RUNNING && DI.state != DomainState.VIR_DOMAIN_BLOCKED) {
			// Memory= above is still printed, but usage counts as zero unless the domain is
			// running or blocked.
			stringbuffer.append("MemUsage=").append(0.0).append("$");
		} else {
			stringbuffer.append("MemUsage=")
					.append(DI.memory * 1.0 / NI.memory * 100.0).append("$");
		}

		stringbuffer.append("VmState=").append(getVmState(nState)).append("$");

		stringbuffer.append("EndSplitFlag");

		System.out.println(stringbuffer.toString());
	}

	public static void safeClose() {
		try {
			conn.close();
		} catch (LibvirtException e) {
			die(e.toString());
		}
	}

	public static String getVmState(int nState) {
		// Writes the raw number on its own stdout line before the framed output. Any value outside
		// 0 to 8 maps to NOSTATE.
		System.out.println(nState);
		switch (nState) {
		case 0:
			return "NOSTATE";
		case 1:
			return "RUNNING";
		case 2:
			return "BLOCKED";
		case 3:
			return "PAUSED";
		case 4:
			return "SHUTDOWN";
		case 5:
			return "SHUTOFF";
		case 6:
			return "CRASHED";
		case 7:
			return "PMSUSPENDED";
		case 8:
			return "LAST";
		default:
			return "NOSTATE";
		}

	}

	public static void main(String args[]) throws Exception {
		try {
			ProcessParameter(args);

			initConnection();
			ExecuteTask();
			safeClose();
			System.exit(0);
		} catch (Exception e) {
			// Any exception from the task is framed with an "Exception: " prefix. The connection
			// is still closed before exit.
			System.err.println("FileSplitFlagError=Exception: " + e.toString() + "$EndSplitFlag");
			safeClose();
			System.exit(0);
		}

	}
}
