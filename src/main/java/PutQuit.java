/*
 * Sends one QUIT message to an IBM MQ queue over a client connection. The constructor runs three
 * steps in order: parse the arguments into the connection table, send stdout and stderr to a log
 * file, then connect, put the message and disconnect. Bad arguments raise
 * IllegalArgumentException, which main turns into a usage line. All output goes through logger,
 * which adds a timestamp and the calling class and method.
 */
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class PutQuit {
	private static final SimpleDateFormat LOGGER_TIMESTAMP = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	private Hashtable<String, String> params = null;
	private Hashtable<String, Object> mqht;
	private String qMgrName;
	private String outputQName;
	private static PrintStream ps = null; 
	private static boolean debugMe = false;

	public PutQuit(String[] args) throws IllegalArgumentException, ClassNotFoundException {
		if (debugMe) { logger(""); }

		// This line runs before writeLogToFile, so it still prints to the console.
		logger("Starting");
		initParms(args);
		writeLogToFile();
		begin();
	}

	private void initParms(String[] args) throws IllegalArgumentException {
		if (debugMe) { logger(""); }

		int port=1414;
		params = new Hashtable<String, String>(10);
		// Arguments are read as flag/value pairs, so the count must be even and nonzero. For
		// example, "-m QM1 -q Q1" gives two entries. A repeated flag keeps its last value.
		if ( args.length > 0 && args.length % 2 == 0 ) {
			for (int i = 0; i < args.length;i += 2) {
				params.put(args[i], args[i+1]);
			}
			if (allParamsPresent()) {
				qMgrName = params.get("-m");
				outputQName = params.get("-q");
				try {
					// allParamsPresent has already parsed "-p", so this catch is only a fallback.
					port = Integer.parseInt(params.get("-p"));
				} catch (NumberFormatException e) {
					port = 1414; // should not happen, the port was already checked
				}
 
				mqht = new Hashtable<String,Object>();

				// These keys form the client connection table passed to the MQQueueManager
				// constructor in begin.
				mqht.put("channel", params.get("-c"));
				mqht.put("hostname", params.get("-h"));
				mqht.put("port", port);
				mqht.put("userID",params.get("-u"));
				mqht.put("password",params.get("-x"));
				MQException.log = null;
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	private boolean allParamsPresent() {
		if (debugMe) { logger(""); }

		// All seven flags are required, and the port must parse as an integer.
		boolean b = params.containsKey("-h") &&
					params.containsKey("-p") &&
					params.containsKey("-c") &&
					params.containsKey("-m") &&
					params.containsKey("-q") &&
					params.containsKey("-u") &&
					params.containsKey("-x");
		if (b) {
			// make sure that port param is numeric
			try {
				Integer.parseInt(params.get("-p"));
			} catch (NumberFormatException e) {
				b = false;
			}
		}
		return b;
	}
	private void begin() {
		if (debugMe) { logger(""); }

		MQQueueManager qMgr = null;
		try {

			// The connection uses the channel, host, port and credentials in mqht.
			qMgr = new MQQueueManager(qMgrName,mqht);

			logger("successfully connected to " + qMgrName);

			MQMessage quitMsg = new MQMessage(); // data message inside the mq message

			// set the mq message descriptor up with some fields
			quitMsg.messageId = CMQC.MQMI_NONE;
			quitMsg.correlationId = CMQC.MQCI_NONE;
			quitMsg.feedback = CMQC.MQFB_QUIT;
			quitMsg.format = CMQC.MQFMT_STRING;
			quitMsg.messageType = CMQC.MQMT_DATAGRAM;
			quitMsg.writeString("QUIT");

			// The message is put by queue name, with qMgrName as the target queue manager.
			qMgr.put(outputQName, qMgrName, quitMsg );

			logger("Sent QUIT message.");


		} catch (MQException e) {
			logger("cc=" + e.completionCode + " : rc=" + e.reasonCode );
		} catch (IOException e) {
			logger(e.getLocalizedMessage());
		} finally {

			// disconnect from the queue manager
			if (qMgr != null) {
				// The finally block runs on success and on failure; qMgr is non-null only if the
				// connect succeeded.
				try {
					qMgr.disconnect();
					logger("disconnected from " + qMgrName );
				} catch (MQException e) {
					logger("disconnect cc=" + e.completionCode + " : rc=" + e.reasonCode );
				}
			}
		}
	}
	private void writeLogToFile() {
		if (debugMe) { logger(""); }

		try {			
			String logFile = "PutQuit.log";
			// A log over 1048576 bytes is truncated, and a smaller one is appended to. A missing
			// file has length 0, so it is created in append mode.
			if (new File(logFile).length() > (1024*1024)) { // 1M file size
				ps = new PrintStream(new FileOutputStream(logFile,false));	
			} else {
				ps = new PrintStream(new FileOutputStream(logFile,true));				
			}
		} catch (Exception ioe) {
			logger(ioe.getLocalizedMessage());
		}
		// If the stream could not be opened, ps stays null and output stays on the console.
		if ( ps != null) {
			System.setOut(ps);
			System.setErr(ps);
		}		
	}		
	public static void logger(String data) {
		// Stack index 2 is the caller of logger, because 0 is getStackTrace and 1 is logger
		// itself. The package is cut off, so "a.b.PutQuit" becomes "PutQuit".
		String className = Thread.currentThread().getStackTrace()[2].getClassName();
		if (className != null && className.lastIndexOf('.') != -1) {
			className = className.substring(className.lastIndexOf('.')+1);
		}
		System.out.println(LOGGER_TIMESTAMP.format(new Date()) + " " + className + ": " + Thread.currentThread().getStackTrace()[2].getMethodName() + ": " + data); 
	}	

    public static void main(String[] args) {
		// Any value of the system property turns on debug mode, in which each method logs its own
		// entry.
		if (System.getProperty("PutQuit_DEBUG") != null) {
			debugMe = true;
		}

		try {
			new PutQuit(args);				
		} catch (ClassNotFoundException cnfe) {
			logger(cnfe.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
            // Argument errors are thrown before the redirect, so this usage line reaches the real
            // stderr.
            System.err.println("Usage: java PutQuit -m QueueManagerName -h host -p port -c channel -q RequestQueueName -u userId -x password");
		}
		logger("Ending");
	}

}
