/*
 * Checked exception thrown by interpret that carries one of the integer cause codes below, fixed
 * at construction and read through getCauseCode.
 */
package jp.co.pellarex.mail;

class MessageFactoryException extends Exception {
	public static final int NONE = 1;
	public static final int GENERIC = 2;
	public static final int END_OF_DATA = 3;
	public static final int END_OF_MESSAGE = 4;
	public static final int DECODE_FAIL = 5;
	public static final int END_OF_DATA_LINE_OVER = 6;
	
	public MessageFactoryException( int cause) {
		this.causeCode = cause;
	}

	public int getCauseCode() {
		return causeCode;
	}

	private int causeCode = NONE;
}
