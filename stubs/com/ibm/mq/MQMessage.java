/*
 * Stand-in for IBM MQ's MQMessage (not IBM's code): the descriptor fields that the programs use,
 * with IBM's defaults, and a body written as UTF-8 and read from the start. It travels to and from
 * the stand-in queue manager by Java serialization.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.GregorianCalendar;

public class MQMessage implements Serializable {
	public int report = CMQC.MQRO_NONE;
	public int messageType = CMQC.MQMT_DATAGRAM;
	public int feedback = CMQC.MQFB_NONE;
	public String format = CMQC.MQFMT_NONE;
	public byte[] messageId = CMQC.MQMI_NONE;
	public byte[] correlationId = CMQC.MQCI_NONE;
	public String replyToQueueName = "";
	public String replyToQueueManagerName = "";
	public GregorianCalendar putDateTime;
	private byte[] data = new byte[0];
	private int position = 0;

	public void writeString(String str) throws IOException {
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		data = Arrays.copyOf(data, data.length + bytes.length);
		System.arraycopy(bytes, 0, data, data.length - bytes.length, bytes.length);
	}

	public int getMessageLength() {
		return data.length;
	}

	public void readFully(byte[] b) throws IOException {
		if (position + b.length > data.length) {
			throw new EOFException();
		}
		System.arraycopy(data, position, b, 0, b.length);
		position += b.length;
	}

	/** Makes this message the one that a get returned. */
	void copy(MQMessage got) {
		report = got.report;
		messageType = got.messageType;
		feedback = got.feedback;
		format = got.format;
		messageId = got.messageId;
		correlationId = got.correlationId;
		replyToQueueName = got.replyToQueueName;
		replyToQueueManagerName = got.replyToQueueManagerName;
		putDateTime = got.putDateTime;
		data = got.data;
		position = 0;
	}
}
