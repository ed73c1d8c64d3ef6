// Stand-in for the Valvono engine's API.
package com.valvono.workflow.plugin.services;

import com.valvono.events.model.ValvonoException;
import com.valvono.workflow.plugin.model.WorkflowCommandResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Runs on this machine what the engine would run over SSH on the host.
 */
public class Actions {

    public WorkflowCommandResult executeRemoteSSHCommand(String host, boolean throughShell, int timeoutSeconds, String command,
            String[] args) throws ValvonoException {
        checkHost(host);
        String[] cmd = throughShell ? new String[]{"/bin/sh", "-c", command} : ArrayUtils.insert(0, args, command);
        try {
            // timeout(1) kills what runs too long, with all it started, and exits 124.
            Process p = new ProcessBuilder(ArrayUtils.insert(0, cmd, "timeout", timeoutSeconds + "")).redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() == 124) {
                throw new ValvonoException("Timed out: " + command, null);
            }
            return new WorkflowCommandResult(output, p.exitValue());
        } catch (IOException | InterruptedException e) {
            throw new ValvonoException(e.getMessage(), e);
        }
    }

    public void createFile(String host, byte[] contents, String path, boolean ignored1, boolean ignored2) throws ValvonoException {
        checkHost(host);
        try {
            Files.write(Path.of(path), contents);
        } catch (IOException e) {
            throw new ValvonoException(e.getMessage(), e);
        }
    }

    private static void checkHost(String host) throws ValvonoException {
        if (StringUtils.isBlank(host)) {
            throw new ValvonoException("No host given", null);
        }
    }
}
