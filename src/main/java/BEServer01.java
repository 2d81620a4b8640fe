/*
 * Runs an echo-style request/reply server over IBM MQ that records each exchange's timing in an
 * SQLite table named MQSLA. The constructor parses flag/value arguments, redirects output to a log
 * file, creates the table if the database file is absent, then runs begin. In begin, a
 * COGetHandler thread opens a dynamic queue, and the main thread reads requests, inserts a row per
 * request and puts a reply asking for COA and COD reports on that dynamic queue. The handler
 * thread reads those reports and stamps their times on the row whose ReplyMessageId matches. Both
 * threads share one JDBC connection, which is closed only after the handler thread has been
 * joined.
 */
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

/*
 * A simple IBM MQ Echo server.
 * It will receive request messages as bytes streams and send reply messages with the COA and COD report options set.
 * A count will be added to the reply message.
 * Timestamps are kept in an SQLite table; COA and COD report messages are received on a dynamic queue.
 */

public class BEServer01 {

	/**
	 * Digit table for byteToHex, indexed by a nibble value from 0 to 15.
	 */
	private static final String HEX = "0123456789ABCDEF"; 
	/**
	 * One formatter shared by every logger call; logger is synchronized, so only one thread uses
	 * it at a time.
	 */
	private static final SimpleDateFormat LOGGER_TIMESTAMP = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	/**
	 * Flag-to-value map filled by initParms, e.g. "-m" to the queue manager name.
	 */
	private Hashtable<String, String> params = null;
	/**
	 * Connection properties passed to every MQQueueManager constructor here and in COGetHandler,
	 * so both connections use the same channel, host, port and credentials.
	 */
	private Hashtable<String, Object> mqht;
	private String qMgrName;
	private String requestQName;
	/**
	 * Log-file stream that replaces System.out and System.err once writeLogToFile opens it; until
	 * then logger writes to the console.
	 */
	private static PrintStream ps = null;
	/**
	 * Set by main from a system property; when true, many methods log an empty message on entry so
	 * the log shows each method called.
	 */
	private static boolean debugMe = false;


	/**
	 * Runs the whole server and returns only after begin has finished. Throws
	 * IllegalArgumentException on bad arguments, which main turns into a usage line, and
	 * ClassNotFoundException if the SQLite driver can't be loaded.
	 */
	public BEServer01(final String[] args) throws IllegalArgumentException, ClassNotFoundException {
		if (debugMe) {logger("");}
		logger("Starting");
		// Arguments are parsed before the log file is opened, so "Starting" and any usage error
		// appear on the console.
		initParms(args);
		writeLogToFile();
		// Load the JDBC driver
		Class.forName("org.sqlite.JDBC");
		// Example: -m QM1 gives the file BEServer01_QM1.db in the working directory, so each queue
		// manager gets its own database.
		String dbName = "BEServer01_" + qMgrName + ".db";
		String dbURL = "jdbc:sqlite:" + dbName;
		
		// The table is created only when the file doesn't exist yet; an existing file is used as
		// it is.
		File f = new File(dbName);
		if (!f.exists()) {
			createNewTable(dbURL);
		}
		begin(dbURL);
	}

	/**
	 * Arguments must come in flag/value pairs; no arguments or an odd count throws. A repeated
	 * flag keeps its last value, since put overwrites.
	 */
	private void initParms(final String[] args) throws IllegalArgumentException {
		if (debugMe) {logger("");}
		int port = 1414;
		params = new Hashtable<String, String>(10);
		if (args.length > 0 && args.length % 2 == 0) {
			for (int i = 0; i < args.length; i+=2) {
				params.put(args[i], args[i + 1]);
			}
			if (allParamsPresent()) {
				qMgrName = params.get("-m");
				requestQName = params.get("-q");
				try {
					port = Integer.parseInt(params.get("-p"));
				} catch (NumberFormatException np1) {
					port = 1414;
				}
				
				// Property keys are the MQ client connection property names; the port is stored as
				// an Integer.
				mqht = new Hashtable<String, Object>();
				mqht.put("channel", params.get("-c"));
				mqht.put("hostname", params.get("-h"));
				mqht.put("port", port);
				mqht.put("userID", params.get("-u"));
				mqht.put("password", params.get("-x"));
				MQException.log = null;  // suppress MQException logging
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * True only when all seven flags are present and -p parses as an int; e.g. "-p abc" gives
	 * false, so initParms throws.
	 */
	private boolean allParamsPresent() {
		if (debugMe) {logger("");}
		boolean b = params.containsKey("-h") &&
				params.containsKey("-p") &&
				params.containsKey("-c") &&
				params.containsKey("-m") &&
				params.containsKey("-q") &&
				params.containsKey("-u") &&
				params.containsKey("-x");
		if (b) {
			try {
				Integer.parseInt(params.get("-p"));
			}
			catch( NumberFormatException np ){
				b = false;
			}
		}
		return b;
	}

	/**
	 * Owns the JDBC connection for the whole run: the report thread is started before the request
	 * loop, and it is stopped and joined before the connection is closed.
	 */
	private void begin(String dbURL) {
		if (debugMe) {logger("");}
		Connection dbConn = null;
		MQQueueManager qMgr = null;
		MQQueue requestQ = null;
		String coQName;

		// Shared input lets other programs get from the same request queue at the same time.
		int inputOpenOptions = CMQC.MQOO_FAIL_IF_QUIESCING + CMQC.MQOO_INQUIRE + CMQC.MQOO_INPUT_SHARED;

		try {
			dbConn = DriverManager.getConnection(dbURL);
			// The handler connects and opens the dynamic queue in its constructor; on an MQ
			// failure its queue name stays "".
			COGetHandler cogh = new COGetHandler(dbConn);
			coQName = cogh.getCOQName().trim();
			logger("CO reply Q name " + coQName);
			// An empty name means the dynamic queue couldn't be opened, so begin returns without
			// starting the thread; the outer finally still closes dbConn.
			if (coQName == null || "".equals(coQName)) {
				return;
			}
			// Started before any reply is sent, so reports are read as soon as they arrive.
			cogh.start();
			try {
				qMgr = new MQQueueManager(qMgrName, mqht);  // connect with password
				logger("successfully connected to " + qMgrName);
				requestQ = qMgr.accessQueue(requestQName, inputOpenOptions);
				logger("successfully opened " + requestQName);
				getRequestMessages(qMgr, requestQ, coQName, dbConn);
			} catch (MQException e) {
				logger("cc=" + e.completionCode + " : rc=" + e.reasonCode);
			} finally {
				// Only sets the flag; the handler sees it within its 2-second get wait.
				cogh.setStop();
				if (requestQ != null) {
					try {
						requestQ.close();
						logger("closed: " + requestQName);
					} catch (MQException e) {
						logger("close cc=" + e.completionCode + " : rc=" + e.reasonCode);
					}
				}
				if (qMgr != null) {
					try {
						qMgr.disconnect();
						logger("disconnected from " + qMgrName);
					} catch (MQException e) {
						logger("disconnect cc=" + e.completionCode + " : rc=" + e.reasonCode);
					}
				}
				// The join comes after this thread's MQ handles are closed and before the outer
				// finally closes dbConn.
				try {
					cogh.join();  // the handler writes to dbConn until its loop ends
				} catch (InterruptedException e) {}
			}
		} catch (SQLException es) {
			logger(es.getLocalizedMessage());
		} finally {
			try {
				if (dbConn != null) {dbConn.close();}
			} catch (SQLException e) {
				logger(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Loops until a quit message, any MQException or an IOException. A 60-second wait with no
	 * message raises MQRC_NO_MSG_AVAILABLE as an MQException, which also ends the loop. mCount
	 * numbers the non-quit requests from 1.
	 */
	private void getRequestMessages(MQQueueManager qMgr, MQQueue inQ, String coQName, Connection dbConn) {
		if (debugMe) {logger("");}
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.options = CMQC.MQGMO_WAIT + CMQC.MQGMO_FAIL_IF_QUIESCING;
		gmo.waitInterval = 60000; // set 1 min

		MQMessage requestMsg = null;
		boolean more = true;
		int mCount = 1;

		while (more) {
			requestMsg = new MQMessage();
			// Clearing both ids makes get take the next available message instead of matching a
			// specific one.
			requestMsg.messageId = CMQC.MQMI_NONE;
			requestMsg.correlationId = CMQC.MQCI_NONE;
			try {
				inQ.get(requestMsg, gmo);
				// A message with MQFB_QUIT feedback ends the loop and gets no table row and no
				// reply.
				if (requestMsg.feedback == CMQC.MQFB_QUIT) {
					more  = false;
					logger("Quit message received.");
				} else {
					Date received_TS = new Date();
					// The hex form of the message id is the table key; e.g. bytes 0x41 0x4D start
					// it with "414D".
					String msgIdAsStr = bytesToHex(requestMsg.messageId);
					// readFully consumes the whole body; new String(b) uses the platform default
					// charset.
					byte[] b = new byte[requestMsg.getMessageLength()];
					requestMsg.readFully(b);
					logger("Received request message: \"" + new String(b) + "\"");
					// Received_TS is local time at the get; putDateTime is when the sender put the
					// request.
					insertToTable(dbConn, msgIdAsStr, received_TS, requestMsg.putDateTime.getTime());
					try {
						Random rand = new Random();
						int sleepMS = 100 + rand.nextInt(200); 
						Thread.sleep(sleepMS);  // simulate random request processing delay from 100 - 300 ms
					} catch (Exception e) {}
					// Example: requests 1, 2, 3 and 5 onward get replies, while the 4th gets only
					// a row, so its Reply_TS stays empty.
					if (mCount != 4 ) {		 // skip sending the 4th reply
						// The reply goes to the queue and queue manager named in the request's
						// reply-to fields.
						sendReplyMessage(qMgr, requestMsg.replyToQueueManagerName.trim(), requestMsg.replyToQueueName.trim(), coQName, requestMsg.messageId, msgIdAsStr, mCount, dbConn);
					}
					mCount++;
				}
			} catch (MQException e) {
				logger("cc=" + e.completionCode + " : rc=" + e.reasonCode);
				more = false;
			} catch (IOException e) {
				logger(e.getLocalizedMessage());
				more = false;
			}
		}
	}

	/**
	 * Builds a reply correlated to the request, puts it, then records the reply's id and put time.
	 * MQ and I/O errors are logged, and the row is then left without reply data.
	 */
	private void sendReplyMessage(MQQueueManager qMgr, String replyQMgr, String replyQ, String coQName, byte[] messageId, String msgIdAsStr, int mCount, Connection dbConn) {
		if (debugMe) {logger("");}
		try {
			// The text uses the value passed in, e.g. 3 gives "This is reply message # 3".
			String replyText = "This is reply message # " + mCount++;
			MQMessage replyMsg = new MQMessage();
			replyMsg.messageId = CMQC.MQMI_NONE;  // new message id
			replyMsg.correlationId = messageId; // request message id
			replyMsg.messageType = CMQC.MQMT_REPLY;
			// Reports triggered by the COA and COD options are sent to this reply-to queue, which
			// is the dynamic queue COGetHandler reads.
			replyMsg.replyToQueueManagerName = qMgrName;
			replyMsg.replyToQueueName = coQName;
			replyMsg.report = CMQC.MQRO_COA + CMQC.MQRO_COD;  // request COA and COD reports
			replyMsg.writeString(replyText);

			// The put fills in the reply's messageId and putDateTime, which updateTable reads, so
			// the update must come after it.
			qMgr.put(replyQ, replyQMgr, replyMsg);
			logger("Sent reply message: \"" + replyText + "\"" + " to " + replyQ + " of " + replyQMgr);
			// The stored ReplyMessageId is what later reports match on, since by default a
			// report's correlation id is the message id of the message it reports on.
			updateTable(dbConn, msgIdAsStr, bytesToHex(replyMsg.messageId), replyMsg.putDateTime.getTime());
		} catch (MQException e) {
			logger("cc=" + e.completionCode + " : rc=" + e.reasonCode);
		} catch (IOException e) {
			logger(e.getLocalizedMessage());
		}
	}

	/**
	 * Uses its own short-lived connection; an SQL error such as an existing table is logged, not
	 * thrown.
	 */
	private void createNewTable(String dbURL) {
		if (debugMe) {logger("");}
		Connection dbConn = null;
		try {
			dbConn = DriverManager.getConnection(dbURL);
			Statement statement = dbConn.createStatement();
			// MessageId is the primary key, so a second insert with the same request id fails.
			statement.executeUpdate("CREATE TABLE 'MQSLA' ( "
					+ "   'MessageId'      TEXT NOT NULL PRIMARY KEY UNIQUE,"
					+ "   'Received_TS'    TEXT,"
					+ "   'Request_TS'     TEXT,"
					+ "   'Reply_TS'       TEXT,"
					+ "   'ReplyMessageId' TEXT KEY UNIQUE,"
					+ "   'COA_TS'         TEXT,"
					+ "   'COD_TS'         TEXT);");
			logger("MQSLA table created.");
		} catch (SQLException e) {
			logger(e.getLocalizedMessage());
		} finally {
			try {
				if(dbConn != null)
					dbConn.close();
			} catch(SQLException e) {
				logger(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Inserts a row keyed by request id, then reads it back only to log it. An SQL error, such as
	 * a duplicate key, is logged and no row is added.
	 */
	private void insertToTable(Connection dbConn, String msgId, Date received_TS, Date request_TS) {
		if (debugMe) {logger("");}
		// Only the time of day is kept, e.g. 14:03:07.250; a local formatter isn't shared with the
		// handler thread.
		SimpleDateFormat dtFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		PreparedStatement pStmt = null;
		PreparedStatement pStmt2 = null;
		try {
			pStmt = dbConn.prepareStatement("INSERT INTO MQSLA (MessageId,received_TS,request_TS) VALUES (?, ?, ?)");
			pStmt.setString(1, msgId);
			pStmt.setString(2, dtFormat.format(received_TS));
			pStmt.setString(3, dtFormat.format(request_TS));
			int rcode = pStmt.executeUpdate();
			logger("Insert rcode=" + rcode);
			pStmt2 = dbConn.prepareStatement("SELECT MessageId,received_TS,request_TS FROM MQSLA WHERE MessageId = ?");
			pStmt2.setString(1, msgId);
			ResultSet rs = pStmt2.executeQuery();
			while(rs.next()) {
				logger("MessageId    = " + rs.getString("MessageId"));
				logger("received_TS  = " + rs.getString("received_TS"));
				logger("request_TS   = " + rs.getString("request_TS"));
			}
		} catch (SQLException e) {
			logger(e.getLocalizedMessage());
		} finally {
			closePStmt(pStmt);
			closePStmt(pStmt2);
		}
	}

	/**
	 * Adds reply time and reply id to the request's row; the logged rcode is 0 when no row has
	 * that id.
	 */
	private void updateTable(Connection dbConn, String msgId, String replyMsgId, Date reply_TS) {
		if (debugMe) {logger("");}
		SimpleDateFormat dtFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		PreparedStatement pStmt = null;
		PreparedStatement pStmt2 = null;
		try {
			pStmt = dbConn.prepareStatement("UPDATE MQSLA SET Reply_TS= ?, ReplyMessageId = ? WHERE MessageId = ?");
			pStmt.setString(1, dtFormat.format(reply_TS));
			pStmt.setString(2, replyMsgId);
			pStmt.setString(3, msgId);
			int rcode = pStmt.executeUpdate();
			logger("Update rcode=" + rcode);
			pStmt2 = dbConn.prepareStatement("SELECT MessageId,received_TS,request_TS,Reply_TS,ReplyMessageId FROM MQSLA WHERE MessageId = ?");
			pStmt2.setString(1, msgId);
			ResultSet rs = pStmt2.executeQuery();
			while(rs.next()) {
				logger("MessageId      = " + rs.getString("MessageId"));
				logger("Received_TS    = " + rs.getString("Received_TS"));
				logger("Request_TS     = " + rs.getString("Request_TS"));
				logger("Reply_TS       = " + rs.getString("Reply_TS"));
				logger("ReplyMessageId = " + rs.getString("ReplyMessageId"));
			}
		} catch (SQLException e) {
			logger(e.getLocalizedMessage());
		} finally {
			closePStmt(pStmt);
			closePStmt(pStmt2);
		}
	}

	/**
	 * Errors from closing are logged, so the caller's second close still runs.
	 */
	private void closePStmt(PreparedStatement pStmt) {
		try {
			if (pStmt != null) {pStmt.close();}
		} catch (SQLException e) {
			logger(e.getLocalizedMessage());
		}
	}

	/**
	 * Two uppercase hex digits per byte, so a 24-byte MQ id gives a 48-character string.
	 */
	private String bytesToHex(byte[] data) {
		if (debugMe) {logger("");}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			buf.append(byteToHex(data[i]));
		}
		return (buf.toString());
	}

	/**
	 * Masking before the shift keeps sign bits out, so indexes stay 0–15; e.g. byte -1 (0xFF)
	 * gives hi 15, lo 15 and "FF".
	 */
	private String byteToHex(byte data) {
		int hi = (data & 0xF0) >> 4;
		int lo = (data & 0x0F);
		return new StringBuilder().append(HEX.charAt(hi)).append(HEX.charAt(lo)).toString();
	}

	/**
	 * A file over 1 MB is truncated, otherwise it is appended to; a missing file has length 0 and
	 * is created. If opening fails, ps stays null and output stays on the console.
	 */
	private void writeLogToFile() {
		if (debugMe) {logger("");}
		try {
			String logFile = "BEServer01.log";
			File f = new File(logFile);
			if (f.length() > (1024*1024)) {  // if size > 1MB, overwrite
				ps = new PrintStream(new FileOutputStream(logFile, false));
			} else {
				ps = new PrintStream(new FileOutputStream(logFile, true));  // append
			}
		} catch (Exception e) {
			logger(e.getLocalizedMessage());
		}
		if (ps != null) {
			System.setOut(ps);
			System.setErr(ps);
		}
	}

	/**
	 * Stack index 2 is the caller: 0 is getStackTrace and 1 is logger. A nested class keeps its $
	 * name, e.g. "BEServer01$COGetHandler: run: ...".
	 */
	public static synchronized void logger(String data) {
		// build className string && remove package name
		String className = Thread.currentThread().getStackTrace()[2].getClassName();
		if (className != null && className.lastIndexOf('.') != -1) {
			className = className.substring(className.lastIndexOf('.') + 1);
		}
		System.out.println(LOGGER_TIMESTAMP.format(new Date()) + " " // current timestamp
				+ className + ": " // name of the class calling logger()
				+ Thread.currentThread().getStackTrace()[2].getMethodName() // caller's method
				+ ": " + data); // caller supplied message
	}

	public static void main(String[] args) {
		// Any value, e.g. -DBEServer01_DEBUG=1, turns debug logging on.
		if (System.getProperty("BEServer01_DEBUG") != null) {
			debugMe = true;
		}
		try {
			new BEServer01(args);
		} catch (ClassNotFoundException e) {
			logger(e.getLocalizedMessage());
		} catch(IllegalArgumentException iae) {
			// Output is still the console here, because writeLogToFile runs only after arguments
			// parse.
			System.err.println("Usage: java BEServer01 -m QueueManagerName -h host -p port -c channel -q RequestQueueName -u userId -x password");
		}
		// Logged whether the constructor returned normally or threw one of the caught exceptions.
		logger("Ending");
	} 

	/**
	 * Inner class that reads the outer qMgrName and mqht and holds its own MQ connection, separate
	 * from begin's. It reads COA and COD reports from a dynamic queue and writes their times to
	 * the shared dbConn.
	 */
	class COGetHandler extends Thread {
		private MQQueueManager qMgr = null;
		private MQQueue inQ = null;
		private String coQName = "";
		/**
		 * Volatile so the flag set by setStop on the main thread is seen by run.
		 */
		private volatile boolean running = true;
		private Connection dbConn = null;

		public COGetHandler(Connection dbConn) {
			if (debugMe) {logger("");}
			this.dbConn = dbConn;
			int inputOpenOptions = CMQC.MQOO_FAIL_IF_QUIESCING + CMQC.MQOO_INQUIRE
					+ CMQC.MQOO_INPUT_SHARED;
			String modelQName = "SYSTEM.DEFAULT.MODEL.QUEUE";
			// The queue manager completes the name from this prefix; inQ.getName returns the
			// actual name.
			String dynamicQName = "AMQ.BEServer01.*";

			try {
				qMgr = new MQQueueManager(qMgrName, mqht);
				logger("successfully connected to " + qMgrName);
				inQ = qMgr.accessQueue(modelQName, inputOpenOptions, null, dynamicQName, null);
				coQName = inQ.getName();
				logger("successfully opened " + coQName);
			} catch (MQException e) {
				logger("cc=" + e.completionCode + " : rc=" + e.reasonCode);
				if (inQ != null) {
					try {
						inQ.close();
						logger("closed: " + coQName);
					} catch (MQException e2) {
						logger("close cc=" + e2.completionCode + " : rc=" + e2.reasonCode);
					}
				}
				if (qMgr != null) {
					try {
						qMgr.disconnect();
						logger("disconnected from " + qMgrName);
					} catch (MQException e2) {
						logger("disconnect cc=" + e2.completionCode + " : rc=" + e2.reasonCode);
					}
				}
			}
		}

		public void run() {
			if (debugMe) {logger("");}
			MQMessage coMsg = null;
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			gmo.options = CMQC.MQGMO_WAIT + CMQC.MQGMO_FAIL_IF_QUIESCING;
			// The 2-second wait bounds how long run takes to notice setStop.
			gmo.waitInterval = 2000; // set 2 sec	
			while (running) {
				coMsg = new MQMessage();
				coMsg.messageId = CMQC.MQMI_NONE;
				coMsg.correlationId = CMQC.MQCI_NONE;
				try {
					if (debugMe) {logger("Attempting to get a message.");}
					inQ.get(coMsg, gmo);
					// The report's correlation id is the reply's message id, matching the
					// ReplyMessageId column.
					String replyMsgIdAsStr = bytesToHex(coMsg.correlationId);
					if (coMsg.messageType == CMQC.MQMT_REPORT && coMsg.feedback == CMQC.MQFB_COA) {
						logger("Received COA");
						try {
							Thread.sleep(75);
						} catch (Exception e) {}
						updateTableForReply(dbConn, replyMsgIdAsStr, "COA_TS", coMsg.putDateTime.getTime());
					} else if (coMsg.messageType == CMQC.MQMT_REPORT && coMsg.feedback == CMQC.MQFB_COD) {
						logger("Received COD");
						updateTableForReply(dbConn, replyMsgIdAsStr, "COD_TS", coMsg.putDateTime.getTime());
					} else {
						logger("Unknown message type: " + coMsg.messageType);
					}
				} catch (MQException e) {
					// An empty wait is normal and loops back to check running; any other MQ error
					// ends the loop and falls through to cleanup.
					if (e.completionCode == CMQC.MQCC_FAILED && e.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE) {
						continue;
					} else {
						running = false;
						logger("close cc=" + e.completionCode + " : rc=" + e.reasonCode);
					}
				}
			}
			// Cleanup runs on this thread after the loop ends, which is what begin's join waits
			// for.
			if (inQ != null) {
				try {
					inQ.close();
					logger("closed: " + coQName);
				} catch (MQException e) {
					logger("close cc=" + e.completionCode + " : rc=" + e.reasonCode);
				}
			}
			if (qMgr != null) {
				try {
					qMgr.disconnect();
					logger("disconnected from " + qMgrName);
				} catch (MQException e) {
					logger("disconnect cc=" + e.completionCode + " : rc=" + e.reasonCode);
				}
			}
		}
		
		/**
		 * colName is spliced into the SQL text rather than bound, and callers pass only "COA_TS"
		 * or "COD_TS". rcode is 0 when no row carries that reply id, e.g. when its reply's update
		 * failed.
		 */
		private void updateTableForReply(Connection dbConn, String replyMsgId, String colName, Date colValue) {
			if (debugMe) {logger("");}
			SimpleDateFormat dtFormat = new SimpleDateFormat("HH:mm:ss.SSS");
			PreparedStatement pStmt = null;
			PreparedStatement pStmt2 = null;
			try {
				pStmt = dbConn.prepareStatement("UPDATE MQSLA SET " + colName + " = ? WHERE ReplyMessageId = ?");
				pStmt.setString(1, dtFormat.format(colValue));
				pStmt.setString(2, replyMsgId);
				int rcode = pStmt.executeUpdate();
				logger("Update rcode=" + rcode);
				// open another statement to check the new updated values
				pStmt2 = dbConn.prepareStatement("SELECT * FROM MQSLA WHERE ReplyMessageId = ?");
				pStmt2.setString(1, replyMsgId);
				ResultSet rs = pStmt2.executeQuery();
				while(rs.next()) {
					logger("MessageId      = " + rs.getString("MessageId"));
					logger("Received_TS    = " + rs.getString("Received_TS"));
					logger("Request_TS     = " + rs.getString("Request_TS"));
					logger("Reply_TS       = " + rs.getString("Reply_TS"));
					logger("ReplyMessageId = " + rs.getString("ReplyMessageId"));
					logger("COA_TS         = " + rs.getString("COA_TS"));
					logger("COD_TS         = " + rs.getString("COD_TS"));
				}
			} catch (SQLException e) {
				logger(e.getLocalizedMessage());
			} finally {
				closePStmt(pStmt);
				closePStmt(pStmt2);
			}
		}

		/**
		 * Same close-and-log pattern as the outer closePStmt.
		 */
		private void closePStmt(PreparedStatement pStmt) {
			try {
				if (pStmt != null) {pStmt.close();}
			} catch (SQLException e) {
				logger(e.getLocalizedMessage());
			}
		}

		/**
		 * Returns "" when the constructor failed to open the dynamic queue.
		 */
		public String getCOQName() {
			if (debugMe) {logger("");}
			return coQName;
		}

		/**
		 * Only clears the flag; run closes the queue and disconnects after its current get
		 * returns.
		 */
		public void setStop() {
			if (debugMe) {logger("");}
			running = false;
		}
	}
}
