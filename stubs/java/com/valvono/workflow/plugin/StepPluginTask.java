// Stand-in for the Valvono engine's API.
package com.valvono.workflow.plugin;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;
import com.valvono.workflow.plugin.services.Actions;
import com.valvono.workflow.plugin.services.Labels;
import com.valvono.workflow.plugin.services.Workflows;

import java.util.Collection;
import java.util.Map;

/**
 * A step that a plug-in provides.
 */
public interface StepPluginTask {

    void init(ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties workflow,
            ManagedObjectReferenceWithProperties request, WorkflowStepConfig data);

    void setWorkflows(Workflows workflows);

    void setActions(Actions actions);

    void setLabels(Labels labels);

    WorkflowTaskResult execute();

    Map<ManagedObjectReference, Boolean> getLockableResources();

    Collection<? extends ManagedObjectReference> getRelatedObjects();

    record WorkflowTaskResult(String message, int code, boolean success, String output, String error) {
    }
}
