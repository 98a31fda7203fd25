package ru.prinotix.ads.openrtb;

/**
 * Thrown when a part of a {@link BidRequest} holds data that cannot be sent.
 */
public class InvalidRequestException extends Exception {

    /**
     * Checked, so every toJSON caller must catch it or declare it.
     */
    public InvalidRequestException(String message) {
        super(message);
    }
}
