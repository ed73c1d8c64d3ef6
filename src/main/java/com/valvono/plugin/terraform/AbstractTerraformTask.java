/*
 * Runs a Terraform step on a remote host over SSH. execute creates a per-plan working directory,
 * can rewrite the HCL configuration to add owner and organization tags taken from the request,
 * uploads it as configuration.tf, runs terraform init, and then hands off to the subclass's
 * executeCommand. Each stage returns a WorkflowCommandResult, and the first unsuccessful one ends
 * the run and becomes the task result. init must fill the configuration fields, and the setters
 * must supply workflows, actions and labels, before execute. Comments, file writes and remote
 * commands all go through those services.
 */
package com.valvono.plugin.terraform;

import com.bertramlabs.plugins.hcl4j.HCL2String;
import com.bertramlabs.plugins.hcl4j.HCLObject;
import com.bertramlabs.plugins.hcl4j.HCLParser;
import com.bertramlabs.plugins.hcl4j.HCLParserException;
import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowCommandResult;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;
import com.valvono.workflow.plugin.services.Actions;
import com.valvono.workflow.plugin.services.Labels;
import com.valvono.workflow.plugin.services.Workflows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTerraformTask implements StepPluginTask,Constants {

    /**
     * One shared logger for every task instance, so log lines from all Terraform steps appear
     * under the same logger name.
     */
    protected static Logger log = LoggerFactory.getLogger("wfplugins.terraform");

    protected Workflows workflows;
    protected Actions actions;
    protected Labels labels;

    protected ManagedObjectReferenceWithProperties workflow;
    protected ManagedObjectReferenceWithProperties request;
    protected ManagedObjectReferenceWithProperties target;

    /**
     * These fields hold the step data read in init. timeout is passed unchanged to every remote
     * SSH call.
     */
    protected String configuration;
    protected String terraformBinary;
    protected String terraformHost;
    protected String workingDir;
    protected String planID;
    protected String variables;
    protected boolean injectMetadata;

    protected int timeout;

    @Override
    public WorkflowTaskResult execute() {

        // The directory is computed once so that mkdir, the file upload, init and the subclass
        // command all use the same path.
        String dir = getWorkingDir();

        WorkflowCommandResult res = createWorkingDirectory(dir);
        if (!res.isSuccess()) {
            return toTaskResult(res);
        }

        // With a blank configuration no file is written, and init runs against whatever the
        // directory already holds.
        if (StringUtils.isNotBlank(configuration)) {

            String cfg = configuration;

            if (injectMetadata) {
                res = injectMetadata(configuration, getTags());
                if (!res.isSuccess()) {
                    return toTaskResult(res);
                }
                // The tagged HCL replaces the raw configuration, so the uploaded file includes the
                // injected tags.
                cfg = res.getOutput();
            }

            res = createFile(String.format("%s/configuration.tf", dir), cfg.getBytes());
            if (!res.isSuccess()) {
                return toTaskResult(res);
            }
        }

        // Variables are not passed to init. Code 104 is used only if the SSH call throws; a
        // failing terraform run reports through the returned result instead.
        res = executeTerraformCommand(dir, "init -no-color -input=false", 104, false);
        if (!res.isSuccess()) {
            return toTaskResult(res);
        }

        res = executeCommand(dir);
        return toTaskResult(res);
    }

    /**
     * Builds tags from up to four request properties in a fixed order and skips blank ones. For
     * example, a request with only organization "ops" yields a single tag vcmdr:Organization=ops.
     */
    private Collection<Tag> getTags() {

        List<Tag> tags = new ArrayList<>();

        String tag = (String)request.getProperty("primaryOwnerEmail");
        if (StringUtils.isNotBlank(tag)) {
            tags.add(new Tag("vcmdr:PrimaryOwnerEmail", tag));
        }

        tag = (String)request.getProperty("primaryOwnerName");
        if (StringUtils.isNotBlank(tag)) {
            tags.add(new Tag("vcmdr:PrimaryOwnerName", tag));
        }

        tag = (String)request.getProperty("primaryOwnerLogin");
        if (StringUtils.isNotBlank(tag)) {
            tags.add(new Tag("vcmdr:PrimaryOwnerLogin", tag));
        }

        tag = (String)request.getProperty("organization");
        if (StringUtils.isNotBlank(tag)) {
            tags.add(new Tag("vcmdr:Organization", tag));
        }

        return tags;
    }

    /**
     * Parses the HCL, adds the tags to the parsed object and serialises it back to text. The
     * comment is recorded before parsing, so the tag list is logged even when parsing fails. It
     * returns 101 on a parse or IO error and 102 when serialisation yields blank text.
     */
    private WorkflowCommandResult injectMetadata(String cfg, Collection<Tag> tags) {

        recordComment("messageInjectTags", tags);

        try {
            HCLParser parser = new HCLParser();
            HCLObject configuration = parser.parse(cfg);
            new InjectMetadata().injectTags(configuration, tags.toArray(new Tag[tags.size()]));
            String hcl = new HCL2String().toHcl(configuration);

            int code = StringUtils.isNotBlank(hcl) ? 0 : 102;
            return new WorkflowCommandResult(hcl, code);

        } catch (HCLParserException | IOException e) {
            log.debug("Error injecting tags " + tags, e);
            return new WorkflowCommandResult(logError("errorInjectTags", e.getMessage()), 101);
        }
    }
    protected abstract WorkflowCommandResult executeCommand(String dir);

    protected WorkflowTaskResult toTaskResult(WorkflowCommandResult res) {
        return new WorkflowTaskResult(res.getOutput(), res.getCode(), res.isSuccess(), res.getOutput(), "");
    }

    /**
     * Returns code 0 with empty output on success and code 107 with the localised error text when
     * the file action throws.
     */
    protected WorkflowCommandResult createFile(String path, byte[] contents) {

        recordComment("messageCreateFile", path);
        try {
            actions.createFile(terraformHost, contents, path, true, true);
            return new WorkflowCommandResult("", 0);
        } catch (ValvonoException e) {
            log.debug("Error creating file " + path, e);
            return new WorkflowCommandResult(logError("errorCreateFile", labels.getExceptionText(e)), 107);
        }
    }

    /**
     * Builds a two-line script: a cd into the quoted directory, then the terraform command. The
     * code argument is only the fallback exit code used when the SSH call itself throws.
     */
    protected WorkflowCommandResult executeTerraformCommand(String dir, String command, int code, boolean addVariables) {
        List<String> commands = new ArrayList<>();
        commands.add("cd " + shellQuote(dir));

        String vars = "";
        // vars is what gets executed. printableVars is the version with secret values masked, used
        // only in the workflow comment.
        String printableVars = vars;

        if (addVariables && StringUtils.isNotBlank(variables)) {

            // Splits on runs of whitespace, so no variable value can contain a space. For example,
            // "region=eu api_key=abc" becomes " -var 'region=eu' -var 'api_key=abc'" and prints as
            // " -var region=eu -var api_key=*******".
            for (String var : variables.trim().split("\\s+|\\n|\\r")) {
                vars = vars + " -var " + shellQuote(var);
                printableVars = printableVars + " -var " + sanitizeVariable(var);
            }
        }

        commands.add(String.format("%s %s%s", terraformBinary, command, vars));
        // Records the masked form, so key and secret values do not reach the workflow comments or
        // the info log.
        recordComment("messageTerraformCommand", command + printableVars);

        try {
            WorkflowCommandResult wcr = actions.executeRemoteSSHCommand(terraformHost, true, timeout, StringUtils.join(commands, "\n"), new String[0]);
            log.debug(wcr.toString());
            return wcr;
        } catch (ValvonoException e) {
            log.debug("Error running terraform " + command, e);
            return new WorkflowCommandResult(logError("errorTerraformCommand", command, labels.getExceptionText(e)), code);
        }
    }

    /**
     * Wraps the text in single quotes and turns each embedded quote into '\'' so the shell keeps
     * it literal. For example, it's becomes 'it'\''s'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Masks the value when the name before the first '=' contains _key or _secret. Otherwise it
     * keeps only the text between the first and second '='. For example, "opts=a=b" prints as
     * "opts=a", and a bare "flag" prints as "flag=".
     */
    private String sanitizeVariable(String var) {

        String[] v = var.split("=");
        String value = "";

        if (v[0].contains("_key") || v[0].contains("_secret")) {
            value = "*******";
        }
        else {
            if (v.length > 1) {
                value = v[1];
            }
        }

        return String.format("%s=%s", v[0], value);
    }

    protected WorkflowCommandResult createWorkingDirectory(String dir) {
        recordComment("messageCreateDir", dir);

        try {
            // mkdir -p treats an existing directory as success, so repeated runs of the same plan
            // reuse it. The directory is passed as an argument rather than written into a script.
            return actions.executeRemoteSSHCommand(terraformHost, false, timeout, "/bin/mkdir", new String[]{"-p", dir});

        } catch (ValvonoException e) {
            log.debug("Error creating working directory", e);
            // Code 103 means the SSH call threw; a failing mkdir reports through the returned
            // result instead.
            return new WorkflowCommandResult(logError("errorCreateDir", labels.getExceptionText(e)), 103);
        }
    }

    protected String getWorkingDir() {
        String id = planID;

        // An empty plan_id falls back to the workflow id. For workflow 42 with the default
        // directory, the path is /tmp/valvono-terraform/w42.
        if (StringUtils.isEmpty(planID)) {
            id = "w" + workflow.getId();
        }

        return String.format("%s/%s", workingDir, id);
    }

    /**
     * Every progress message is both recorded as a workflow comment and logged at info level. The
     * text is returned for callers that want to reuse it.
     */
    protected String recordComment(String key, Object... args) {

        String text = labels.getLabel(key, args);
        workflows.recordComment(text, false);
        log.info(text);
        return text;
    }

    /**
     * Only logs the error; callers put the returned text into a WorkflowCommandResult so it
     * reaches the task output.
     */
    protected String logError(String key, Object... args) {

        String text = labels.getLabel(key, args);
        log.error(text);
        return text;
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
        Map<ManagedObjectReference, Boolean> lockables = new HashMap<>();
        // The target is the only locked resource, and it is mapped to true.
        lockables.put(target, true);
        return lockables;
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        Set<ManagedObjectReference> relatedResources = new HashSet<>();
        relatedResources.add(target);
        return relatedResources;
    }

    @Override
    public void init(ManagedObjectReferenceWithProperties target,
                     ManagedObjectReferenceWithProperties workflow,
                     ManagedObjectReferenceWithProperties request,
                     WorkflowStepConfig data) {

        // A missing timeout defaults to 300, and missing binary and directory values fall back to
        // terraform and /tmp/valvono-terraform.
        this.timeout = data.getDataAsInt("timeout", 300);
        this.configuration = data.getDataAsString("configuration");

        this.variables = data.getDataAsString("variables");

        //environment params
        this.terraformHost = data.getDataAsString("terraform_host");
        this.terraformBinary = data.getDataAsString("terraform_binary", "terraform");
        this.workingDir = data.getDataAsString("directory", "/tmp/valvono-terraform");
        // The plan_id default is the literal text shown. getWorkingDir falls back to the workflow
        // id only when plan_id is empty.
        this.planID = data.getDataAsString("plan_id", "#{request.id}");
        this.injectMetadata = data.getDataAsBoolean("inject_metadata", true);
        this.workflow = workflow;
        this.target = target;
        this.request = request;
    }

    @Override
    public void setWorkflows(Workflows workflows) {
        this.workflows = workflows;
    }

    @Override
    public void setActions(Actions actions) {
        this.actions = actions;
    }

    @Override
    public void setLabels(Labels labels) {
        this.labels = labels;
    }
}
