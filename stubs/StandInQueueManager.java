import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.CMQC;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for an IBM MQ queue manager (not IBM MQ), for running the programs where no real one can
 * be had. It holds the named local queues and the model queue SYSTEM.DEFAULT.MODEL.QUEUE in memory
 * and serves the stand-in client classes of stubs/com/ibm/mq on a port of this machine, one thread
 * a connection. It makes the COA report as a message lands on its queue and the COD report as it
 * is got, when the message asks for them and its reply-to queue exists.
 *
 * Usage: java StandInQueueManager QueueManagerName port LocalQueueName...
 */
public class StandInQueueManager {
	private static final String MODEL_QUEUE = "SYSTEM.DEFAULT.MODEL.QUEUE";
	private static final long START = System.currentTimeMillis();
	private final String name;
	private final Map<String, LinkedList<MQMessage>> queues = new HashMap<>();
	private long count = 0;

	public StandInQueueManager(String name) {
		this.name = name;
	}

	public static void main(String[] args) throws IOException {
		StandInQueueManager qMgr = new StandInQueueManager(args[0]);
		for (int i = 2; i < args.length; i++) {
			qMgr.queues.put(args[i], new LinkedList<>());
		}
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("StandInQueueManager " + args[0] + " listening on port " + args[1]);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> qMgr.serve(socket)).start();
			}
		}
	}

	private void serve(Socket socket) {
		List<String> dynamicQueues = new ArrayList<>();
		try (socket; ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				Object reply;
				try {
					reply = handle((Object[]) in.readObject(), dynamicQueues);
				} catch (MQException e) {
					reply = e;
				}
				out.writeObject(reply);
				out.reset();
			}
		} catch (IOException | ClassNotFoundException | InterruptedException e) {
			// the connection has ended: its dynamic queues go with it
		} finally {
			synchronized (this) {
				dynamicQueues.forEach(queues::remove);
			}
		}
	}

	private synchronized Object handle(Object[] request, List<String> dynamicQueues) throws MQException, InterruptedException {
		switch ((String) request[0]) {
		case "CONNECT":
			if (!name.equals(request[1])) {
				throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_Q_MGR_NAME_ERROR);
			}
			return null;
		case "OPEN":
			if (MODEL_QUEUE.equals(request[1])) {
				String dynamicName = ((String) request[2]).replace("*", Long.toHexString(START) + ++count);
				queues.put(dynamicName, new LinkedList<>());
				dynamicQueues.add(dynamicName);
				return dynamicName;
			}
			queue((String) request[1]);
			return request[1];
		case "CLOSE":
			if (dynamicQueues.remove(request[1])) {
				queues.remove(request[1]);
			}
			return null;
		case "PUT":
			return put((String) request[1], (MQMessage) request[2]);
		default:
			return get((String) request[1], (byte[]) request[2], (byte[]) request[3], (Integer) request[4], (Integer) request[5]);
		}
	}

	private LinkedList<MQMessage> queue(String queueName) throws MQException {
		LinkedList<MQMessage> queue = queues.get(queueName);
		if (queue == null) {
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_UNKNOWN_OBJECT_NAME);
		}
		return queue;
	}

	private MQMessage put(String queueName, MQMessage message) throws MQException {
		LinkedList<MQMessage> queue = queue(queueName);
		if (Arrays.equals(message.messageId, CMQC.MQMI_NONE)) {
			message.messageId = ByteBuffer.allocate(24).put("AMQ ".getBytes(StandardCharsets.US_ASCII)).putLong(START).putLong(++count).array();
		}
		message.putDateTime = new GregorianCalendar();
		queue.add(message);
		notifyAll();
		report(message, CMQC.MQRO_COA, CMQC.MQFB_COA);
		return message;
	}

	private MQMessage get(String queueName, byte[] messageId, byte[] correlationId, int matchOptions, long waitInterval) throws MQException, InterruptedException {
		long end = System.currentTimeMillis() + waitInterval;
		for (long left = waitInterval; ; left = end - System.currentTimeMillis()) {
			for (Iterator<MQMessage> it = queue(queueName).iterator(); it.hasNext();) {
				MQMessage message = it.next();
				if (matches(matchOptions & CMQC.MQMO_MATCH_MSG_ID, messageId, message.messageId)
						&& matches(matchOptions & CMQC.MQMO_MATCH_CORREL_ID, correlationId, message.correlationId)) {
					it.remove();
					report(message, CMQC.MQRO_COD, CMQC.MQFB_COD);
					return message;
				}
			}
			if (left <= 0) {
				throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NO_MSG_AVAILABLE);
			}
			wait(left);
		}
	}

	/** An all-zero id, or an id that is not to be matched, matches any. */
	private static boolean matches(int matchOption, byte[] wanted, byte[] id) {
		return matchOption == 0 || Arrays.equals(wanted, CMQC.MQMI_NONE) || Arrays.equals(wanted, id);
	}

	/** Puts the report on the message's reply-to queue when the message asks for it; drops it when that queue is gone. */
	private void report(MQMessage message, int reportOption, int feedback) throws MQException {
		String replyQName = message.replyToQueueName.trim();
		if ((message.report & reportOption) != 0 && queues.containsKey(replyQName)) {
			MQMessage report = new MQMessage();
			report.messageType = CMQC.MQMT_REPORT;
			report.feedback = feedback;
			report.correlationId = message.messageId;
			put(replyQName, report);
		}
	}
}
