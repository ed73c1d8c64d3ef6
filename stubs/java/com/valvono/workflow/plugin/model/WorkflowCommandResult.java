package com.valvono.workflow.plugin.model;

/**
 * Stand-in for the Valvono engine's API: a command's output and exit code.
 */
public record WorkflowCommandResult(String output, int code) {

    public String getOutput() {
        return output;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
