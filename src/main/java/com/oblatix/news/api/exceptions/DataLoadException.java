package com.oblatix.news.api.exceptions;

/**
 * Thrown when news data cannot be fetched from the site or cannot be read.
 */
public class DataLoadException extends Exception {
    /**
     * The message names the path or channel that failed, and the cause carries the I/O or parse
     * error.
     */
    public DataLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
