package com.valvono.workflow.plugin.services;

/**
 * Stand-in for the Valvono engine's API: the workflow's history, printed.
 */
public class Workflows {

    public void recordComment(String text, boolean flag) {
        System.out.println("Comment: " + text);
    }
}
