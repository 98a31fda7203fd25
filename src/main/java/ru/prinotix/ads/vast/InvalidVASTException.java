package ru.prinotix.ads.vast;

/**
 * Thrown when a VAST document cannot be parsed or holds an invalid ad.
 */
public class InvalidVASTException extends Exception {

	public InvalidVASTException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is not lost.
	 */
	public InvalidVASTException(String message, Throwable cause) {
		super(message, cause);
	}
}
