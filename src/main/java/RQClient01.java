/*
 * Acts as an IBM MQ client that sends ten request messages and times each one, storing the
 * timestamps in a SQLite table keyed by the message id in hex. The constructor parses flag/value
 * arguments, sends stdout and stderr to a log file, creates the table if the database file is
 * missing, then calls begin. For each request that was put, begin calls getReplyMessage, which
 * waits for the confirm-on-arrival report, the confirm-on-delivery report and the reply, and fills
 * in one column per message. The fields set by initParms (params, mqht, qMgrName, outputQName)
 * must be set before begin runs. All output goes through the static logger.
 */
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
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

public class RQClient01 {

	private static final String HEX = "0123456789ABCDEF";
	/**
	 * Used only by logger, so each log line carries a full date and a millisecond time.
	 */
	private static final SimpleDateFormat LOGGER_TIMESTAMP = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

	private Hashtable<String, String> params = null;	//parameter values from command line
	private Hashtable<String, Object> mqht;				//parameters for MQQueueManager connection
	private String qMgrName;
	private String outputQName;

	/**
	 * Set by writeLogToFile; it stays null if the log file cannot be opened, and output then stays
	 * on the console.
	 */
	private static PrintStream ps = null;

	/**
	 * Turned on by main; each method then logs an empty entry when called, and logger tags that
	 * entry with the method's name.
	 */
	private static boolean debugMe = false;


	/**
	 * Order matters: "Starting" and any usage error from initParms go to the console, because the
	 * output is not sent to the log until writeLogToFile runs; qMgrName must be set before the
	 * database name is built.
	 */
	public RQClient01(String[] args) throws IllegalArgumentException, ClassNotFoundException {
		if ( debugMe ) logger("" );

		logger("Starting" );
		initParms(args);
		writeLogToFile();

		// Loads the SQLite JDBC driver; if the jar is absent, the ClassNotFoundException reaches
		// main, which logs it.
		Class.forName("org.sqlite.JDBC");	//SQLite
		// There is one database per queue manager in the working directory, e.g. -m QM1 gives
		// RQClient01_QM1.db.
		String dbName = "RQClient01_" + qMgrName + ".db";
		String dbURL = "jdbc:sqlite:" + dbName;
		// An existing file is reused as it is; the table is only created when the file is absent.
		if ( !new File(dbName).exists() ) {
			createNewTable(dbURL);
		}
		begin(dbURL);
	}


	/*
	 * Check the arguments for params and flags.
	 */
	private void initParms(String[] args) throws IllegalArgumentException {
		if ( debugMe ) logger("" );

		int port = 1414;
		params = new Hashtable<String, String>(10);
		// Arguments must come in flag/value pairs, so zero or an odd count is rejected. A repeated
		// flag keeps its last value, and unknown flags are stored but not read.
		if ( args.length <= 0 || (args.length % 2) != 0) {
			throw new IllegalArgumentException();
		}
		for ( int i=0; i < args.length; i+=2 ) {
			params.put(args[i], args[i+1]);
		}
		if ( !allParamsPresent() ) {
			throw new IllegalArgumentException();
		}
		qMgrName    = params.get("-m");
		outputQName = params.get("-q");

		try {
			// allParamsPresent has already checked that this parses, so the 1414 fallback is only
			// a default.
			port = Integer.parseInt( params.get("-p") );
		}
		catch (NumberFormatException e) {
			//keep quiet
			port = 1414;
		}

		// Keys are MQ client connection property names read by MQQueueManager; the port is stored
		// as a boxed Integer.
		mqht = new Hashtable<String, Object>();
		mqht.put( "channel"  , params.get("-c") );
		mqht.put( "hostname" , params.get("-h") );
		mqht.put( "port"     , port );
		mqht.put( "userID"   , params.get("-u") );
		mqht.put( "password" , params.get("-x") );

		//Don't put MQException errors in a file
		MQException.log = null;
	}


	/*
	 * We need all the parameters to proceed.
	 */
	private boolean allParamsPresent() {
		if ( debugMe ) logger("" );

		// All seven flags are required; for example, leaving out -x makes this false and main
		// prints the usage.
		boolean b = (params.containsKey("-h") &&
				params.containsKey("-p") &&
				params.containsKey("-c") &&
				params.containsKey("-m") &&
				params.containsKey("-q") &&
				params.containsKey("-u") &&
				params.containsKey("-x") );
		// A port such as "abc" also fails the check.
		if ( b ) {
			//validate
			try {
				//If this throws we want b set to false.
				Integer.parseInt( params.get("-p") );
			}
			catch (NumberFormatException e) {
				b = false;
			}
		}
		return b;
	}


	/*
	 * Start the MQ stuff.
	 */
	private void begin(String dbURL) {
		if ( debugMe ) logger("" );

		Connection dbConn = null;
		MQQueueManager qMgr = null;
		MQQueue outQ = null;
		MQQueue inQ = null;
		int outputOpenOptions = CMQC.MQOO_OUTPUT | CMQC.MQOO_FAIL_IF_QUIESCING;
		int inputOpenOptions = CMQC.MQOO_INPUT_SHARED |
				CMQC.MQOO_FAIL_IF_QUIESCING |
				CMQC.MQOO_INQUIRE;
		// Opening the model queue with a name ending in '*' creates a dynamic queue, and the queue
		// manager fills in the rest of its name.
		String modelQName = "SYSTEM.DEFAULT.MODEL.QUEUE";
		String dynamicQName = "AMQ.RQClient01.*";
		// Kept non-null so the close message in finally can be built even if the open failed.
		String replyQName = "";

		try {
			dbConn = DriverManager.getConnection(dbURL);
			qMgr = new MQQueueManager(qMgrName,mqht);
			logger("successfully connected to " + qMgrName );

			outQ = qMgr.accessQueue(outputQName,outputOpenOptions);
			logger("successfully opened " + outputQName );

			inQ = qMgr.accessQueue(modelQName,inputOpenOptions,null,dynamicQName,null);
			// Reads the name the queue manager generated, which becomes the reply-to queue for
			// every request.
			replyQName = inQ.getName();
			logger("successfully opened " + replyQName);

			// This is strictly one request at a time: each reply set is awaited, or times out,
			// before the next send. A failed put returns an empty id and has no replies to await.
			for ( int mCount = 1; mCount <= 10; mCount++ ) {
				byte[] msgId = sendRequestMessage(mCount, outQ, replyQName, dbConn);
				if ( msgId.length > 0 ) {
					getReplyMessage(inQ, msgId, dbConn);
				}
			}

		}
		catch (MQException mqex) {
			// Only failures to connect or open land here and end the run; errors on single puts
			// and gets are caught inside the helper methods.
			logger("cc=" + mqex.completionCode + " : rc=" + mqex.reasonCode);
		}
		catch (SQLException sqlex) {
			logger(sqlex.getLocalizedMessage());
		}
		finally {
			// Queues are closed before the disconnect, and the database is closed last; each step
			// catches its own error so the later steps still run.
			if (outQ != null) {
				try {
					outQ.close();
					logger("closed: " + outputQName);
				}
				catch (MQException mqex) {
					logger("close cc=" + mqex.completionCode + " : rc=" + mqex.reasonCode);
				}
			}
			if (inQ != null) {
				try {
					inQ.close();
					logger("closed: " + replyQName);
				}
				catch (MQException mqex) {
					logger("close cc=" + mqex.completionCode + " : rc=" + mqex.reasonCode);
				}
			}
			if (qMgr != null) {
				try {
					qMgr.disconnect();
					logger("disconnected from " + qMgrName);
				}
				catch (MQException mqex) {
					logger("disconnect cc=" + mqex.completionCode + " : rc=" + mqex.reasonCode);
				}
			}
			try {
				if (dbConn != null) {
					dbConn.close();
				}
			}
			catch (SQLException sqlex) {
				logger(sqlex.getLocalizedMessage());
			}
		}
	}


	/*
	 * Build and send a message to MQ.
	 */
	private byte[] sendRequestMessage(int mCount, MQQueue outQ, String replyQName, Connection dbConn) {
		if ( debugMe ) logger("" );

		// An empty array tells begin that the put failed.
		byte[] msgId = new byte[0];
		String msgText = "Message Request # " + mCount + " from RQClient01";
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		MQMessage requestMsg = new MQMessage();
		// With MQMI_NONE, the put generates a new message id, which is read back after the put.
		requestMsg.messageId = CMQC.MQMI_NONE;
		requestMsg.correlationId = CMQC.MQCI_NONE;
		// The MQ format field is eight characters, so the name is padded with spaces.
		requestMsg.format = "MQSTR   ";			//8 characters pls
		requestMsg.messageType = CMQC.MQMT_REQUEST;
		requestMsg.replyToQueueManagerName = qMgrName;
		requestMsg.replyToQueueName = replyQName;
		// Asks for COA and COD reports to the reply queue. With no correlation-id report option
		// set, the reports carry the request's message id as their correlation id, which
		// getReplyMessage matches on.
		requestMsg.report = CMQC.MQRO_COA | CMQC.MQRO_COD;

		try {
			requestMsg.writeString(msgText);
			// Taken just before the put, so the time between BeforePut_TS and Put_TS covers the
			// put call.
			Date beforePut_TS = new Date();
			outQ.put(requestMsg,pmo);
			logger("Sent request message: \"" + msgText + "\"");
			msgId = requestMsg.messageId;

			// putDateTime is filled in by the put. An insert failure is only logged, and the id is
			// still returned.
			insertToTable(dbConn, bytesToHex(requestMsg.messageId), beforePut_TS, requestMsg.putDateTime.getTime());
		}
		catch (MQException mqex) {
			logger("cc=" + mqex.completionCode + " : rc=" + mqex.reasonCode);
		}
		catch (IOException ioex) {
			logger(ioex.getLocalizedMessage());
		}
		return msgId;
	}


	/*
	 * Get a reply message from MQ.
	 * 
	 * Because we get COAs and CODs, we must get a set of
	 * three messages and differentiate among them.
	 */
	private void getReplyMessage(MQQueue inQ, byte[] requestMsgId, Connection dbConn) {
		if ( debugMe ) logger("");

		// The hex form is the MessageId key of the table row that the request's insert created.
		String msgIdAsStr = bytesToHex(requestMsgId);
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.options = CMQC.MQGMO_WAIT | CMQC.MQGMO_FAIL_IF_QUIESCING;
		// Each get waits up to 10 seconds, so a request with no responses takes up to 30 seconds.
		gmo.waitInterval = 10000;	//10 seconds
		gmo.matchOptions = CMQC.MQMO_MATCH_CORREL_ID ;

		// Three gets, one each for the COA, the COD and the reply, in whatever order they arrive.
		// A get that times out throws, is logged, and still uses up one attempt.
		for ( int i=0; i < 3; i++ ) {
			// A fresh message for each get, so fields left by the previous get do not carry over.
			MQMessage replyMsg = new MQMessage();
			replyMsg.messageId = CMQC.MQMI_NONE;
			replyMsg.correlationId = requestMsgId;
			try {
				inQ.get(replyMsg,gmo);

				// Reports are told apart by feedback code; their put time is when the queue
				// manager produced the report.
				if ( replyMsg.messageType == CMQC.MQMT_REPORT &&
						replyMsg.feedback == CMQC.MQFB_COA ) {
					updateTable(dbConn, msgIdAsStr, "COA_TS", replyMsg.putDateTime.getTime());
					logger("Received COA");
				}
				else if ( replyMsg.messageType == CMQC.MQMT_REPORT &&
						replyMsg.feedback == CMQC.MQFB_COD ) {
					updateTable(dbConn, msgIdAsStr, "COD_TS", replyMsg.putDateTime.getTime());
					logger("Received COD");
				}
				else {
					// Any message that is not a report counts as the reply. Received_TS is the
					// local time it was read, and Reply_TS is the put time of the reply.
					updateTable(dbConn, msgIdAsStr, "Received_TS", new Date());
					updateTable(dbConn, msgIdAsStr, "Reply_TS", replyMsg.putDateTime.getTime());

					byte[] b = new byte[replyMsg.getMessageLength()];
					replyMsg.readFully(b);
					// Decodes with the platform default charset.
					logger("Received reply message: \"" + (new String(b)) + "\"");
				}
			}
			catch (MQException mqex) {
				logger("cc=" + mqex.completionCode + " : rc=" + mqex.reasonCode);
			}
			catch (IOException ioex) {
				logger(ioex.getLocalizedMessage());
			}
		}
	}


	/*
	 * Create the MQSLA table in the database.
	 */
	private void createNewTable(String dbURL) {
		if ( debugMe ) logger("" );

		Connection dbConn = null;
		try {
			dbConn = DriverManager.getConnection(dbURL);
			Statement statement = dbConn.createStatement();
			// MessageId is the primary key, so each request has one row. The timestamp columns
			// start as NULL and are filled by later updates.
			statement.executeUpdate(
					"CREATE TABLE 'MQSLA' ( " +
							"   'MessageId'     TEXT NOT NULL PRIMARY KEY UNIQUE," +
							"   'BeforePut_TS'  TEXT," +					// format: hh:mm:ss.nnn
							"   'Put_TS'        TEXT," +
							"   'COA_TS'        TEXT," +
							"   'COD_TS'        TEXT," +
							"   'Reply_TS'      TEXT," +
							"   'Received_TS'   TEXT" +
							");"
					);
			logger("MQSLA table created.");
		}
		catch (SQLException sqlex) {
			logger(sqlex.getLocalizedMessage());
		}
		finally {
			try {
				if (dbConn != null) {
					dbConn.close();
				}
			}
			catch (SQLException sqlex) {
				logger(sqlex.getLocalizedMessage());
			}
		}
	}


	/*
	 * Insert row.
	 */
	private void insertToTable(Connection dbConn, String msgId, Date beforePut_TS, Date put_TS) {
		if ( debugMe ) logger("" );

		// Time of day only, with no date, e.g. 14:03:07.125, so values from different days cannot
		// be told apart.
		SimpleDateFormat dtFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		PreparedStatement pStmt = null;
		PreparedStatement pStmt2 = null;
		try {
			pStmt = dbConn.prepareStatement("INSERT INTO MQSLA (MessageId,BeforePut_TS,Put_TS) VALUES (?, ?, ?)");
			pStmt.setString(1, msgId);
			pStmt.setString(2, dtFormat.format(beforePut_TS));
			pStmt.setString(3, dtFormat.format(put_TS));
			// rcode is the number of rows inserted; an insert with an existing id throws and is
			// logged instead.
			int rcode = pStmt.executeUpdate();
			logger("Insert rcode=" + rcode);

			// Reads the row back only to log it.
			pStmt2 = dbConn.prepareStatement("SELECT MessageId,BeforePut_TS,Put_TS FROM MQSLA WHERE MessageId = ?");
			pStmt2.setString(1, msgId);
			ResultSet rs = pStmt2.executeQuery();
			while (rs.next()) {
				logger("MessageId    = " + rs.getString("MessageId"));
				logger("BeforePut_TS = " + rs.getString("BeforePut_TS"));
				logger("Put_TS       = " + rs.getString("Put_TS"));
			}
		}
		catch (SQLException sqlex) {
			logger(sqlex.getLocalizedMessage());
		}
		finally {
			closePStmt(pStmt);
			closePStmt(pStmt2);
		}
	}


	/*
	 * Update row.
	 */
	private void updateTable(Connection dbConn, String msgId, String colName, Date colValue) {
		if ( debugMe ) logger("" );

		SimpleDateFormat dtFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		PreparedStatement pStmt = null;
		PreparedStatement pStmt2 = null;
		try {
			// The column name is joined into the SQL because a column cannot be a bind parameter.
			// The only callers are in getReplyMessage, and they pass fixed column names.
			pStmt = dbConn.prepareStatement("UPDATE MQSLA SET " + colName + "= ? WHERE MessageId = ?");
			pStmt.setString(1, dtFormat.format(colValue));
			pStmt.setString(2, msgId);
			// rcode is 0 if no row has this id, for example when the insert failed.
			int rcode = pStmt.executeUpdate();
			logger("Update rcode=" + rcode);

			pStmt2 = dbConn.prepareStatement("SELECT * FROM MQSLA WHERE MessageId = ?");
			pStmt2.setString(1, msgId);
			ResultSet rs = pStmt2.executeQuery();
			while (rs.next()) {
				logger("MessageId    = " + rs.getString("MessageId"));
				logger("BeforePut_TS = " + rs.getString("BeforePut_TS"));
				logger("Put_TS       = " + rs.getString("Put_TS"));
				logger("COA_TS       = " + rs.getString("COA_TS"));
				logger("COD_TS       = " + rs.getString("COD_TS"));
				logger("Reply_TS     = " + rs.getString("Reply_TS"));
				logger("Received_TS  = " + rs.getString("Received_TS"));
			}
		}
		catch (SQLException sqlex) {
			logger(sqlex.getLocalizedMessage());
		}
		finally {
			closePStmt(pStmt);
			closePStmt(pStmt2);
		}
	}


	/*
	 * Close a prepare statement.
	 */
	private void closePStmt(PreparedStatement pStmt) {
		// Accepts null, because a prepare step that failed leaves its statement null.
		try {
			if (pStmt != null) {
				pStmt.close();
			}
		}
		catch (SQLException sqlex) {
			logger(sqlex.getLocalizedMessage());
		}
	}


	/*
	 * Change the bytes in an array to a Hex String representation.
	 */
	private String bytesToHex(byte[] data) {
		if ( debugMe ) logger("" );

		StringBuffer buf = new StringBuffer();
		// Two uppercase characters per byte, e.g. {0x1F, (byte)0xA0} gives "1FA0"; an empty array
		// gives "".
		for (int i=0; i<data.length; i++) {
			buf.append(byteToHex(data[i]));
		}
		return (buf.toString());
	}


	/*
	 * Change one byte into a pair of Hex characters.
	 */
	private String byteToHex(byte data) {
		// Masking before the shift drops the sign bits: (byte)0xA0 is -96, but -96 & 0xF0 is 0xA0,
		// and shifting right by 4 gives 10, which is 'A'.
		int hi = (data & 0x00F0) >> 4;			//isolate
		int lo = (data & 0x000F);				//high and low nibbles

		return ""+HEX.charAt(hi)+HEX.charAt(lo);
	}


	/*
	 * Change our STDOUT and STDERR to log to a file.
	 */
	private void writeLogToFile() {
		if ( debugMe ) logger("");

		try {
			String logFile = "RQClient01.log";
			// File.length is 0 for a missing file, which then gets created in append mode. Once
			// the file passes 1048576 bytes, it is truncated and started again.
			if ( (new File(logFile)).length() > 1048576 ) {
				// 1Mbyte = 1048576
				//If file size is more than a megabyte, start a new one.
				ps = new PrintStream( new FileOutputStream(logFile,false) );
			}
			else {
				ps = new PrintStream( new FileOutputStream(logFile,true) );
			}
		}
		catch (Exception e) {
			// If the stream cannot be opened, the error is logged to the console and the output
			// stays there.
			logger(e.getLocalizedMessage());
		}
		if ( ps != null ) {
			System.setOut(ps);
			System.setErr(ps);
		}
	}


	/*
	 * Simple logger each line with date-time, class and method names.
	 */
	public static void logger(String data) {
		// In the stack trace, index 0 is getStackTrace, 1 is logger and 2 is the caller, whose
		// class name has its package prefix removed.
		String className = Thread.currentThread().getStackTrace()[2].getClassName();
		if ( className != null && className.lastIndexOf('.') != -1) {
			className = className.substring(className.lastIndexOf('.') + 1);
		}
		// Example line: "<timestamp> RQClient01: begin: successfully connected to QM1".
		System.out.println(
				LOGGER_TIMESTAMP.format(new Date()) +
						" " + className +
						": " + Thread.currentThread().getStackTrace()[2].getMethodName() +
						": " + data
				);
	}


	public static void main(String[] args) {
		// Only whether the property exists is checked, so -DRQClient01_DEBUG with any value turns
		// on entry logging.
		if ( System.getProperty("RQClient01_DEBUG") != null ) {
			debugMe = true;
		}

		try {
			new RQClient01(args);
		}
		catch (ClassNotFoundException cnfex) {
			logger(cnfex.getLocalizedMessage());
		}
		catch (IllegalArgumentException iaex) {
			// Goes to the console, since the constructor throws before the output is sent to the
			// log file.
			System.err.println("Usage: java RQClient01 -m QueueManagerName -h host -p port" +
					" -c channel -q RequestQueueName -u userId -x password");
		}

		// Logged after every outcome, including a usage error.
		logger("Ending" );
	}

}
