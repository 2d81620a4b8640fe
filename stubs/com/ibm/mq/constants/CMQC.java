/*
 * Stand-in for IBM MQ's CMQC (not IBM's code): only the constants that the programs and the
 * stand-in in stubs/ use, with IBM's published values.
 */
package com.ibm.mq.constants;

public interface CMQC {
	int MQCC_FAILED = 2;
	int MQRC_CONNECTION_BROKEN = 2009;
	int MQRC_NO_MSG_AVAILABLE = 2033;
	int MQRC_Q_MGR_NAME_ERROR = 2058;
	int MQRC_UNKNOWN_OBJECT_NAME = 2085;
	int MQRC_HOST_NOT_AVAILABLE = 2538;
	int MQOO_INPUT_SHARED = 2;
	int MQOO_OUTPUT = 16;
	int MQOO_INQUIRE = 32;
	int MQOO_FAIL_IF_QUIESCING = 8192;
	int MQGMO_WAIT = 1;
	int MQGMO_FAIL_IF_QUIESCING = 8192;
	int MQMO_MATCH_MSG_ID = 1;
	int MQMO_MATCH_CORREL_ID = 2;
	int MQMT_REQUEST = 1;
	int MQMT_REPLY = 2;
	int MQMT_REPORT = 4;
	int MQMT_DATAGRAM = 8;
	int MQRO_NONE = 0;
	int MQRO_COA = 256;
	int MQRO_COD = 2048;
	int MQFB_NONE = 0;
	int MQFB_QUIT = 256;
	int MQFB_COA = 259;
	int MQFB_COD = 260;
	String MQFMT_NONE = "        ";
	String MQFMT_STRING = "MQSTR   ";
	byte[] MQMI_NONE = new byte[24];
	byte[] MQCI_NONE = new byte[24];
}
