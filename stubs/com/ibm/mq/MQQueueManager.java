/*
 * Stand-in for IBM MQ's MQQueueManager (not IBM's code): a connection to the stand-in queue
 * manager (stubs/StandInQueueManager.java) at the properties "hostname" and "port". Each call is a
 * request object written to the socket and answered by its result or an MQException. The
 * "channel", "userID" and "password" properties are taken and not checked.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;

public class MQQueueManager {
	private final Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;

	public MQQueueManager(String queueManagerName, Hashtable<String, Object> properties) throws MQException {
		try {
			socket = new Socket((String) properties.get("hostname"), (Integer) properties.get("port"));
			out = new ObjectOutputStream(socket.getOutputStream());
			in = new ObjectInputStream(socket.getInputStream());
		} catch (IOException e) {
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_HOST_NOT_AVAILABLE);
		}
		call("CONNECT", queueManagerName);
	}

	synchronized Object call(Object... request) throws MQException {
		Object reply;
		try {
			out.writeObject(request);
			out.reset();
			reply = in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_CONNECTION_BROKEN);
		}
		if (reply instanceof MQException) {
			throw (MQException) reply;
		}
		return reply;
	}

	public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
		return accessQueue(queueName, openOptions, null, null, null);
	}

	/** Opening the model queue SYSTEM.DEFAULT.MODEL.QUEUE makes a temporary dynamic queue named from dynamicQueueName. */
	public MQQueue accessQueue(String queueName, int openOptions, String queueManagerName, String dynamicQueueName, String alternateUserId) throws MQException {
		return new MQQueue(this, (String) call("OPEN", queueName, dynamicQueueName));
	}

	/** There is one queue manager, so queueManagerName is not used. The message's new id and put time are set on it. */
	public void put(String queueName, String queueManagerName, MQMessage message) throws MQException {
		MQMessage put = (MQMessage) call("PUT", queueName, message);
		message.messageId = put.messageId;
		message.putDateTime = put.putDateTime;
	}

	/** The stand-in deletes the dynamic queues that this connection left open. */
	public void disconnect() throws MQException {
		try {
			socket.close();
		} catch (IOException e) {
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_CONNECTION_BROKEN);
		}
	}
}
