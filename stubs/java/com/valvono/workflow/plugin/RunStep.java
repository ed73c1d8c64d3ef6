// Stand-in for the Valvono engine running a step.
package com.valvono.workflow.plugin;

import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;
import com.valvono.workflow.plugin.services.Actions;
import com.valvono.workflow.plugin.services.Labels;
import com.valvono.workflow.plugin.services.Workflows;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Runs a step: RunStep task-class step-file. The file's keys are its data; @path reads that file.
 */
public class RunStep {

    public static void main(String[] args) throws Exception {
        Properties step = new Properties();
        step.load(new FileReader(args[1]));
        Map<String, String> data = new HashMap<>();
        for (String key : step.stringPropertyNames()) {
            String value = step.getProperty(key);
            data.put(key, value.startsWith("@") ? Files.readString(Path.of(value.substring(1))) : value);
        }
        System.exit(run((StepPluginTask) Class.forName(args[0]).getConstructor().newInstance(), data, new Workflows()).success() ? 0 : 1);
    }

    public static StepPluginTask.WorkflowTaskResult run(StepPluginTask task, Map<String, String> data, Workflows workflows) {
        task.setWorkflows(workflows);
        task.setActions(new Actions());
        task.setLabels(new Labels());
        task.init(new ManagedObjectReferenceWithProperties(data, "target"), new ManagedObjectReferenceWithProperties(data, "workflow"),
                new ManagedObjectReferenceWithProperties(data, "request"), new WorkflowStepConfig(data));
        System.out.println("Lock: " + task.getLockableResources() + "\nRelated: " + task.getRelatedObjects());
        StepPluginTask.WorkflowTaskResult result = task.execute();
        System.out.println(result);
        return result;
    }
}
