package com.valvono.events.model;

/**
 * Stand-in for the Valvono engine's API: an object of the engine.
 */
public class ManagedObjectReference {

    private final long id;

    public ManagedObjectReference(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "object " + id;
    }
}
