package com.valvono.events.model;

/**
 * Stand-in for the Valvono engine's API: an error of its services.
 */
public class ValvonoException extends Exception {

    public ValvonoException(String message, Throwable cause) {
        super(message, cause);
    }
}
