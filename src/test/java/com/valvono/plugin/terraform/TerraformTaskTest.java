/*
 * Drives the apply and destroy tasks through RunStep.run with one shared map of step data,
 * pointing terraform_binary at the stubs/terraform script, and collects each recorded comment in a
 * buffer. Tests change that map between runs, so a later run within a test sees every earlier
 * change.
 */
package com.valvono.plugin.terraform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvono.workflow.plugin.RunStep;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.services.Workflows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tasks as the runner does, with stubs/terraform.
 */
class TerraformTaskTest {

    /**
     * The first resource has its own tags and the second has none, so a run covers both the merge
     * and the plain insertion.
     */
    static final String CONFIG = "resource \"a\" \"b\" {\n  tags = { n = 1 }\n}\nresource \"a\" \"c\" {\n}\n";

    @TempDir
    Path tmp;
    StringBuilder comments = new StringBuilder();
    /**
     * The ids 7 and 12 name the work folders checked later (w7/ and 12/), and db_secret lets the
     * apply test check how the comment shows its value.
     */
    Map<String, String> data = new HashMap<>(Map.of("workflow.id", "7", "request.id", "12", "request.organization", "o",
            "terraform_host", "localhost", "variables", "a=1 db_secret=s3", "configuration", CONFIG,
            "terraform_binary", Path.of("stubs/terraform").toAbsolutePath().toString()));

    StepPluginTask.WorkflowTaskResult run(StepPluginTask task) {
        data.put("directory", tmp.toString());
        comments.setLength(0);
        return RunStep.run(task, data, new Workflows() {
            @Override
            public void recordComment(String text, boolean flag) {
                comments.append(text + "\n");
            }
        });
    }

    @Test
    void apply() throws Exception {
        // The binary prints each argument on its own line, so this checks the command and that
        // each word of variables became its own -var pair.
        assertTrue(run(new TerraformApplyTask()).output().contains("apply\n-auto-approve\n-no-color\n-input=false\n-var\na=1\n-var\ndb_secret=s3\n"));
        // The tagged resource keeps its map inside merge(), the other gets the injected map alone,
        // and the file lands under the request id.
        assertEquals("resource \"a\" \"b\" {\n  tags = merge({ n = 1 }, { \"vcmdr:Organization\" = \"o\" })\n}\nresource \"a\" \"c\" {\n"
                + "  tags = { \"vcmdr:Organization\" = \"o\" }\n}\n", Files.readString(tmp.resolve("12/configuration.tf")));
        // The secret's value appears only masked in the recorded command.
        assertTrue(comments.toString().contains("Running terraform apply -auto-approve -no-color -input=false -var a=1 -var db_secret=*******\n"));
    }

    @Test
    void destroy() {
        run(new TerraformApplyTask());
        // With no configuration, destroy runs on what the earlier apply left in the folder, and no
        // file is written.
        data.remove("configuration");
        assertTrue(run(new TerraformDestroyTask()).output().matches("terraform\ndestroy\n(?s).*resource.*"));
        assertFalse(comments.toString().contains("Writing"));
        data.put("plan_id", "none");
        // With this plan_id the run fails with code 1 before terraform destroy produces output.
        var result = run(new TerraformDestroyTask());
        assertTrue(result.code() == 1 && !result.output().contains("destroy"), result.output());
    }

    @Test
    void errorPaths() throws Exception {
        // An unclosed block fails parsing with 101, before any file is written.
        data.put("configuration", "a {\n");
        assertEquals(101, run(new TerraformApplyTask()).code());
        assertFalse(Files.exists(tmp.resolve("12/configuration.tf")));
        // A configuration of only a comment parses to nothing and gives 102.
        data.put("configuration", "# none\n");
        assertEquals(102, run(new TerraformApplyTask()).code());
        // With injection off and a blank plan_id, the configuration is written unchanged under the
        // workflow's folder instead.
        data.putAll(Map.of("configuration", CONFIG, "inject_metadata", "false", "plan_id", ""));
        run(new TerraformApplyTask());
        assertEquals(CONFIG, Files.readString(tmp.resolve("w7/configuration.tf")));
        // A blank host is rejected with 103.
        data.put("terraform_host", " ");
        assertEquals(103, run(new TerraformApplyTask()).code());
    }
}
