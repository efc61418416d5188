/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.exception;

/**
 * A business error with the code that the platform answers with.
 */
public class WelneTorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public WelneTorException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
