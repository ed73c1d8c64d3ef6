/*
 * Runs terraform apply through the shared task code, skipping the approval prompt and interactive
 * input.
 */
package com.valvono.plugin.terraform;

import com.valvono.workflow.plugin.model.WorkflowCommandResult;

/**
 * Applies the plan's configuration.
 */
public class TerraformApplyTask extends AbstractTerraformTask {

    @Override
    protected WorkflowCommandResult executeCommand(String dir) {
        return executeTerraformCommand(dir, "apply -auto-approve -no-color -input=false", 105, true);
    }
}
