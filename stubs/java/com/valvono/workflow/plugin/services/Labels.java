// Stand-in for the Valvono engine's API.
package com.valvono.workflow.plugin.services;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The plug-in's texts, from its label bundle.
 */
public class Labels {

    private final ResourceBundle bundle = ResourceBundle.getBundle("labels");

    public String getLabel(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }

    public String getExceptionText(Exception e) {
        return e.getMessage();
    }
}
