// Stand-in for a class that served hcl4j lacks.
package com.bertramlabs.plugins.hcl4j;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One body of a configuration: its attributes, each expression as its source text, and its blocks.
 */
public class HCLObject {

    public final Map<String, String> attributes = new LinkedHashMap<>();
    public final List<Block> blocks = new ArrayList<>();

    // A nested block, its labels as written.
    public record Block(String type, List<String> labels, HCLObject body) {
    }
}
