package cyrevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The device stand-in of stubs/ started on a free port, and runs of the packaged
 * tool, each in a JVM and a working folder of its own, as users run it.
 */
class StandIn implements AutoCloseable {
	static final String BASEDIR = System.getProperty("basedir");
	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	final int port;
	private final Process process;
	private final List<String> console = new CopyOnWriteArrayList<>();

	/** Starts the device stand-in with these options (ssl, vmless). */
	StandIn(String... options) throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed so that the device process
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The java launcher runs the single source file directly, with no compile step.
		List<String> command = new ArrayList<>(Arrays.asList(JAVA, BASEDIR + "/stubs/StandInDevice.java", "" + port));
		command.addAll(Arrays.asList(options));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// Blocks until the ready line, so no test sends a request before the device listens. If
		// the process ends first, readLine gives null and start-up goes on.
		while ((line = out.readLine()) != null && !line.contains("ready")) {
		}
		// Drains the rest of the output, so the device never stalls on a full pipe and every line
		// reaches console.
		Thread reader = new Thread(() -> out.lines().forEach(console::add));
		reader.setDaemon(true);
		reader.start();
	}

	String ip() {
		return "127.0.0.1:" + port;
	}

	/** The device's console lines so far, once it has printed nothing new for a moment. */
	List<String> console() throws InterruptedException {
		int size;
		// Returns only once no line has arrived for 300 ms, since the device may print after the
		// tool's run has ended.
		do {
			size = console.size();
			Thread.sleep(300);
		} while (size != console.size());
		return new ArrayList<>(console);
	}

	/** The SP changes that the device printed from its console line number from on. */
	List<String> spChanges(int from) throws InterruptedException {
		List<String> lines = console();
		// from is a console index, such as console().size() taken before a run, so that only that
		// run's changes count.
		return lines.subList(from, lines.size()).stream().filter(l -> l.startsWith("SP ")).collect(Collectors.toList());
	}

	@Override
	public void close() {
		process.destroy();
	}

	/** A new working folder in target/, holding rxop-tools/ as built when asked. */
	static File folder(boolean withServlets) throws IOException {
		File folder = Files.createTempDirectory(Paths.get(BASEDIR, "target"), "run").toFile();
		if (withServlets) {
			File tools = new File(folder, "rxop-tools");
			tools.mkdir();
			for (String name : new String[] { "rxspServlet.zip", "rxspServletSOP.zip" }) {
				Files.copy(Paths.get(BASEDIR, "target", "rxop-tools", name), new File(tools, name).toPath());
			}
		}
		return folder;
	}

	/** Runs `java -jar target/rportal-rocli.jar` with these arguments in the folder. */
	static Run tool(File folder, String... arguments) throws Exception {
		List<String> jar = new ArrayList<>(Arrays.asList("-jar", BASEDIR + "/target/rportal-rocli.jar"));
		jar.addAll(Arrays.asList(arguments));
		return java(folder, jar.toArray(new String[0]));
	}

	static Run java(File folder, String... arguments) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(JAVA));
		command.addAll(Arrays.asList(arguments));
		// The working folder is where the tool finds rxop-tools/ and writes settings/ and
		// debug-logs/.
		Process run = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		// Reading to the end before waiting keeps a full pipe from stalling the tool. The
		// 60-second limit only starts once the output has closed.
		String out = new BufferedReader(new InputStreamReader(run.getInputStream())).lines()
				.collect(Collectors.joining("\n"));
		if (!run.waitFor(60, TimeUnit.SECONDS)) {
			run.destroyForcibly();
		}
		// Echoed so that the tool's output shows in the test log.
		System.out.println(out);
		return new Run(run.exitValue(), out);
	}

	static class Run {
		final int exit;
		final String out;

		Run(int exit, String out) {
			this.exit = exit;
			this.out = out;
		}

		/** The `N:NAME -> value OK display` lines that the tool printed. */
		long setLines() {
			// Lines printed for refused SPs ("SP: NAME -> ") and names with spaces do not match,
			// so they are not counted.
			return Arrays.stream(out.split("\n")).filter(l -> l.matches("\\d+:\\w+ -> .* OK .*")).count();
		}
	}
}
