package com.valvono.plugin.terraform;

/**
 * One metadata tag, shown as key=value in the workflow's comments.
 */
public record Tag(String key, String value) {

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
