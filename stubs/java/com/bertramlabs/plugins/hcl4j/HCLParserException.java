package com.bertramlabs.plugins.hcl4j;

/**
 * Stand-in for the hcl4j class, which served hcl4j lacks: text that isn't HCL.
 */
public class HCLParserException extends Exception {

    public HCLParserException(String message) {
        super(message);
    }
}
