/*
 * Runs each program as its own JVM process in a temporary folder and checks the logs and SQLite
 * databases it leaves there. The end-to-end test starts StandInQueueManager on a free local port
 * and waits for its first output line. Only then does it start BEServer01, run RQClient01 and end
 * the server with PutQuit. The other tests cover bad argument lists and the log file's append and
 * restart rules.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * The jobs of shared/JOBS.md as their users run them: each program is its own process in a
 * temporary working folder, against the stand-in queue manager of stubs/ on a free port of this
 * machine.
 */
class JobsTest {
	@TempDir
	Path dir;

	@Test
	void serverAnswersTheClientAndEndsOnTheQuitMessage() throws Exception {
		String port = freePort();
		Process qMgr = start("StandInQueueManager", "QM1", port, "REQUEST.Q");
		try {
			// Reading the first line blocks until the queue manager prints that it listens, so no
			// program connects before it accepts.
			new BufferedReader(new InputStreamReader(qMgr.getInputStream())).readLine();  // listening
			// The server is started, not run, since it only ends on the quit message that PutQuit
			// sends after the client has finished.
			Process server = start(flags("BEServer01", port));
			run(flags("RQClient01", port));
			run(flags("PutQuit", port));
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		} finally {
			// Destroying the queue manager in finally keeps it from outliving a failed test.
			qMgr.destroy();
		}
		// all rows, then the rows with each timestamp, then the rows that lack one
		assertEquals("10 9 9 9 9 4", query("BEServer01_QM1.db", "SELECT COUNT(*), COUNT(Reply_TS), COUNT(ReplyMessageId), COUNT(COA_TS), COUNT(COD_TS),"
				+ " group_concat(rowid) FILTER (WHERE Reply_TS IS NULL OR ReplyMessageId IS NULL OR COA_TS IS NULL OR COD_TS IS NULL) FROM MQSLA"));
		// The query joins its columns with spaces, so "10 10 10 9 9 4" means 10 rows, 10 COA and
		// 10 COD times, 9 reply and 9 received times, and only rowid 4 lacking one.
		assertEquals("10 10 10 9 9 4", query("RQClient01_QM1.db", "SELECT COUNT(*), COUNT(COA_TS), COUNT(COD_TS), COUNT(Reply_TS), COUNT(Received_TS),"
				+ " group_concat(rowid) FILTER (WHERE COA_TS IS NULL OR COD_TS IS NULL OR Reply_TS IS NULL OR Received_TS IS NULL) FROM MQSLA"));
		String serverLog = Files.readString(dir.resolve("BEServer01.log"));
		assertTrue(serverLog.contains("Received request message: \"Message Request # 10 from RQClient01\""), serverLog);
		assertTrue(serverLog.contains("getRequestMessages: Quit message received."), serverLog);
		String clientLog = Files.readString(dir.resolve("RQClient01.log"));
		assertTrue(clientLog.contains("Received reply message: \"This is reply message # 10\""), clientLog);
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one is
		// exactly how often rc=2033 (no message available) appears.
		assertEquals(1, clientLog.split("rc=2033", -1).length - 1, clientLog);
		assertTrue(Files.readString(dir.resolve("PutQuit.log")).contains("PutQuit: begin: Sent QUIT message."));
	}

	@Test
	void badArgumentListsGetTheUsageLineAndStartNothing() throws Exception {
		for (String program : List.of("BEServer01", "RQClient01", "PutQuit")) {
			String usage = "Usage: java " + program + " -m QueueManagerName -h host -p port";
			// A flag with no value leaves an odd argument count.
			String oddCount = run(program, "-m", "QM1", "-h");
			assertTrue(oddCount.contains(usage), oddCount);
			// Every flag but -x is given.
			String missingFlag = run(program, "-m", "QM1", "-h", "localhost", "-p", "1414", "-c", "CH", "-q", "REQUEST.Q", "-u", "user");
			assertTrue(missingFlag.contains(usage), missingFlag);
			String[] badPort = flags(program, "port");
			// Index 0 of flags holds a JVM option, so this sets the program's debug property while
			// the port "port" is not a number.
			badPort[0] = "-D" + program + "_DEBUG";
			String debug = run(badPort);
			assertTrue(debug.contains(usage) && debug.contains(program + ": initParms: ") && debug.contains(program + ": allParamsPresent: "), debug);
		}
		// An empty folder shows that no log or database was made.
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	void logFileIsAppendedToAndStartedFreshOverOneMiB() throws Exception {
		Path log = dir.resolve("PutQuit.log");
		Files.writeString(log, "earlier run\n");
		// Nothing listens on the new port, so the connect fails with rc 2538, appended after the
		// earlier line.
		run(flags("PutQuit", freePort()));
		assertTrue(Files.readString(log).startsWith("earlier run\n"));
		assertTrue(Files.readString(log).contains("PutQuit: begin: cc=2 : rc=2538"));
		// Over 1 MiB, the next run must drop these zero bytes and start the file with its own
		// output.
		Files.write(log, new byte[1024 * 1024 + 1]);
		run(flags("PutQuit", freePort()));
		assertTrue(Files.readString(log).startsWith("20"));
	}

	/** The program's name, then its flags; the place before the name is left for a JVM option. */
	private static String[] flags(String program, String port) {
		return new String[] {"-Dunused", program, "-m", "QM1", "-h", "localhost", "-p", port, "-c", "CH", "-q", "REQUEST.Q", "-u", "user", "-x", "secret"};
	}

	private static String freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		}
	}

	private Process start(String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets one read collect all output, and the working folder
		// keeps each file the program writes inside dir.
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	private String run(String... args) throws Exception {
		Process process = start(args);
		// Reading to end of stream before waitFor keeps the child from blocking on a full pipe.
		String out = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	private String query(String db, String sql) throws SQLException {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve(db)); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.append(i > 1 ? " " : "").append(rs.getString(i));
			}
			return row.toString();
		}
	}
}
