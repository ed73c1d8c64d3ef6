// Stand-in for the Valvono engine's API.
package com.valvono.workflow.plugin.model;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A step's data. Like the engine, it resolves #{name} in a value from the same data, or to empty.
 */
public class WorkflowStepConfig {

    private final Map<String, String> data;

    public WorkflowStepConfig(Map<String, String> data) {
        this.data = data;
    }

    public String getDataAsString(String key) {
        return getDataAsString(key, null);
    }

    public String getDataAsString(String key, String defaultValue) {
        String value = data.getOrDefault(key, defaultValue);
        return value == null ? null
                : Pattern.compile("#\\{([^}]*)}").matcher(value).replaceAll(m -> Matcher.quoteReplacement(data.getOrDefault(m.group(1), "")));
    }

    public int getDataAsInt(String key, int defaultValue) {
        return Integer.parseInt(getDataAsString(key, defaultValue + ""));
    }

    public boolean getDataAsBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getDataAsString(key, defaultValue + ""));
    }
}
