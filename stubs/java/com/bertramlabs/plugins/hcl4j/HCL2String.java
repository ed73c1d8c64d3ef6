package com.bertramlabs.plugins.hcl4j;

/**
 * Stand-in for the hcl4j class, which served hcl4j lacks: writes an HCLObject as HCL text again.
 */
public class HCL2String {

    public String toHcl(HCLObject object) {
        return toHcl(object, "");
    }

    private String toHcl(HCLObject object, String indent) {
        StringBuilder text = new StringBuilder();
        object.attributes.forEach((name, expression) -> text.append(indent + name + " = " + expression + "\n"));
        for (HCLObject.Block block : object.blocks) {
            text.append(indent + block.type());
            block.labels().forEach(label -> text.append(" " + label));
            text.append(" {\n" + toHcl(block.body(), indent + "  ") + indent + "}\n");
        }
        return text.toString();
    }
}
