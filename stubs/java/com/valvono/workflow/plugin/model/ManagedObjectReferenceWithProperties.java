// Stand-in for the Valvono engine's API.
package com.valvono.workflow.plugin.model;

import com.valvono.events.model.ManagedObjectReference;

import java.util.Map;

/**
 * An object of the engine, its id and properties read from a step's <name>.* keys.
 */
public class ManagedObjectReferenceWithProperties extends ManagedObjectReference {

    private final Map<String, String> data;
    private final String name;

    public ManagedObjectReferenceWithProperties(Map<String, String> data, String name) {
        super(Long.parseLong(data.getOrDefault(name + ".id", "0")));
        this.data = data;
        this.name = name;
    }

    public Object getProperty(String property) {
        return data.get(name + "." + property);
    }
}
