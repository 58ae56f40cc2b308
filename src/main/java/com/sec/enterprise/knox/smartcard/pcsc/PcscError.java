/*
 * Names PC/SC status results as int constants so returned codes can be compared by name. Success
 * is zero. The error and warning codes lie in the 0x8010xxxx range, which is above
 * Integer.MAX_VALUE, so each hex literal is stored as its negative two's-complement int. Because
 * of that, a failing code read as an int is below zero, and results must be matched with equality
 * against these names.
 */
package com.sec.enterprise.knox.smartcard.pcsc;

/**
 * Class for the definition of input and return parameters for the PC/SC API.
 */

public class PcscError {

	public static final int SCARD_AUTOALLOCATE = -1;
	/**
	 * Entries are ordered by name, not by value, so search for a value before adding a new code to
	 * avoid reusing one already taken.
	 */
	public static final int SCARD_E_BAD_SEEK = 0x80100029;
	public static final int SCARD_E_CANCELLED = 0x80100002;
	public static final int SCARD_E_CANT_DISPOSE = 0x8010000E;
	public static final int SCARD_E_CARD_UNSUPPORTED = 0x8010001C;
	public static final int SCARD_E_CERTIFICATE_UNAVAILABLE = 0x8010002D;
	public static final int SCARD_E_COMM_DATA_LOST = 0x8010002F;
	public static final int SCARD_E_DIR_NOT_FOUND = 0x80100023;
	public static final int SCARD_E_DUPLICATE_READER = 0x8010001B;
	public static final int SCARD_E_FILE_NOT_FOUND = 0x80100024;
	public static final int SCARD_E_ICC_CREATEORDER = 0x80100021;
	public static final int SCARD_E_ICC_INSTALLATION = 0x80100020;
	public static final int SCARD_E_INSUFFICIENT_BUFFER = 0x80100008;
	public static final int SCARD_E_INVALID_ATR = 0x80100015;

	public static final int SCARD_E_INVALID_CHV = 0x8010002A;
	public static final int SCARD_E_INVALID_HANDLE = 0x80100003;
	public static final int SCARD_E_INVALID_PARAMETER = 0x80100004;
	public static final int SCARD_E_INVALID_TARGET = 0x80100005;
	public static final int SCARD_E_INVALID_VALUE = 0x80100011;
	public static final int SCARD_E_NO_ACCESS = 0x80100027;
	public static final int SCARD_E_NO_DIR = 0x80100025;

	public static final int SCARD_E_NO_FILE = 0x80100026;
	public static final int SCARD_E_NO_KEY_CONTAINER = 0x80100030;

	public static final int SCARD_E_NO_MEMORY = 0x80100006;
	public static final int SCARD_E_NO_READERS_AVAILABLE = 0x8010002E;
	public static final int SCARD_E_NO_SERVICE = 0x8010001D;
	public static final int SCARD_E_NO_SMARTCARD = 0x8010000C;
	public static final int SCARD_E_NO_SUCH_CERTIFICATE = 0x8010002C;
	public static final int SCARD_E_NOT_READY = 0x80100010;
	public static final int SCARD_E_NOT_TRANSACTED = 0x80100016;
	public static final int SCARD_E_NOTIMPL = -1;
	public static final int SCARD_E_PCI_TOO_SMALL = 0x80100019;
	public static final int SCARD_E_PROTO_MISMATCH = 0x8010000F;
	public static final int SCARD_E_READER_UNAVAILABLE = 0x80100017;
	public static final int SCARD_E_READER_UNSUPPORTED = 0x8010001A;
	public static final int SCARD_E_SERVER_TOO_BUSY = 0x80100031;

	public static final int SCARD_E_SERVICE_STOPPED = 0x8010001E;

	public static final int SCARD_E_SHARING_VIOLATION = 0x8010000B;
	public static final int SCARD_E_SYSTEM_CANCELLED = 0x80100012;
	public static final int SCARD_E_TIMEOUT = 0x8010000A;
	public static final int SCARD_E_UNEXPECTED = 0x8010001F;
	public static final int SCARD_E_UNKNOWN_CARD = 0x8010000D;
	public static final int SCARD_E_UNKNOWN_READER = 0x80100009;

	public static final int SCARD_E_UNKNOWN_RES_MNG = 0x8010002B;
	public static final int SCARD_E_UNSUPPORTED_FEATURE = 0x8010001F; /*
																		 * Same
																		 * value
																		 * as
																		 * SCARD_E_UNEXPECTED
																		 */
	public static final int SCARD_E_WRITE_TOO_MANY = 0x80100028;
	/**
	 * The F_ codes share the same numeric range as the E_ codes and sit between them (0x80100001,
	 * 0x80100007, 0x80100013, 0x80100014), so only the name prefix tells the groups apart.
	 */
	public static final int SCARD_F_COMM_ERROR = 0x80100013;
	/**
	 * Worked example: 0x80100001 is 2148532225 as an unsigned value, which exceeds
	 * Integer.MAX_VALUE, so as an int it is 2148532225 − 4294967296 = −2146435071. Every
	 * 0x8010xxxx constant here turns negative in the same way.
	 */
	public static final int SCARD_F_INTERNAL_ERROR = 0x80100001;
	public static final int SCARD_F_UNKNOWN_ERROR = 0x80100014;
	public static final int SCARD_F_WAITED_TOO_LONG = 0x80100007;
	public static final int SCARD_P_SHUTDOWN = 0x80100018;
	/**
	 * Success is the only zero code; apart from the -1 entries, every other status here uses the
	 * 0x8010xxxx range.
	 */
	public static final int SCARD_S_SUCCESS = 0x00000000;
	/**
	 * The W_ codes occupy a separate block, 0x80100065 to 0x8010006F, above the highest E_ code,
	 * 0x80100031.
	 */
	public static final int SCARD_W_CANCELLED_BY_USER = 0x8010006E;

	public static final int SCARD_W_CARD_NOT_AUTHENTICATED = 0x8010006F;
	public static final int SCARD_W_CHV_BLOCKED = 0x8010006C;
	public static final int SCARD_W_EOF = 0x8010006D;
	public static final int SCARD_W_REMOVED_CARD = 0x80100069;
	public static final int SCARD_W_RESET_CARD = 0x80100068;
	public static final int SCARD_W_SECURITY_VIOLATION = 0x8010006A;
	public static final int SCARD_W_UNPOWERED_CARD = 0x80100067;
	public static final int SCARD_W_UNRESPONSIVE_CARD = 0x80100066;
	public static final int SCARD_W_UNSUPPORTED_CARD = 0x80100065;
	public static final int SCARD_W_WRONG_CHV = 0x8010006B;

}
