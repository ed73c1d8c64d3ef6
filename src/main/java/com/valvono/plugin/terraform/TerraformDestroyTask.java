package com.valvono.plugin.terraform;

import com.valvono.workflow.plugin.model.WorkflowCommandResult;

/**
 * Destroys the plan; with a blank configuration, what its directory holds.
 */
public class TerraformDestroyTask extends AbstractTerraformTask {

    @Override
    protected WorkflowCommandResult executeCommand(String dir) {
        return executeTerraformCommand(dir, "destroy -auto-approve -no-color -input=false", 106, true);
    }
}
