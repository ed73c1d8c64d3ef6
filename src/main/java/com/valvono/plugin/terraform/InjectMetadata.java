/*
 * Writes the tags as one HCL map into the tags attribute of each top-level resource block; a
 * resource with its own tags gets merge(own, injected), which keeps its keys that the tags don't
 * repeat.
 */
package com.valvono.plugin.terraform;

import com.bertramlabs.plugins.hcl4j.HCLObject;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Adds metadata tags to every top-level resource, keeping its own tags.
 */
public class InjectMetadata {

    public void injectTags(HCLObject configuration, Tag[] tags) {
        // For example, key vcmdr:Organization with value o gives { "vcmdr:Organization" = "o" }.
        String map = Arrays.stream(tags).map(tag -> quote(tag.key()) + " = " + quote(tag.value()))
                .collect(Collectors.joining(", ", "{ ", " }"));
        for (HCLObject.Block block : configuration.blocks) {
            // With no tags the map would be empty, so no block is changed.
            if (tags.length > 0 && block.type().equals("resource")) {
                // The last map wins a clash.
                block.body().attributes.merge("tags", map, (own, injected) -> "merge(" + own + ", " + injected + ")");
            }
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
