/*
 * Stand-in for CDT's managed build and the MCU cross toolchain, neither served here: prints the
 * active configuration to CDT's console, checks every .c file of the project with the host's
 * "cc -fsyntax-only", and turns the compiler's errors into problem markers with CDT's GCC parser.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICModelMarker;
import org.eclipse.cdt.core.resources.ACBuilder;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class HostSyntaxBuilder extends ACBuilder {

    @Override
    protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
        IProject project = getProject();
        project.deleteMarkers(ICModelMarker.C_MODEL_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
        List<String> command = new ArrayList<>(List.of("cc", "-fsyntax-only"));
        List<String> sources = new ArrayList<>();
        project.accept(r -> {
            if ("h".equals(r.getFileExtension()) && !command.contains("-I" + r.getParent().getLocation())) {
                command.add("-I" + r.getParent().getLocation());
            } else if ("c".equals(r.getFileExtension())) {
                sources.add(r.getProjectRelativePath().toString());
            }
            return true;
        });
        command.addAll(sources);
        IConsole console = CCorePlugin.getDefault().getConsole();
        console.start(project);
        ConsoleOutputStream out = console.getOutputStream();
        ErrorParserManager epm = new ErrorParserManager(project, project.getLocationURI(), this,
            new String[] {"org.eclipse.cdt.core.GCCErrorParser"});
        epm.setOutputStream(out);
        try (OutputStream parsed = epm.getOutputStream()) {
            out.write("Building configuration "
                + CoreModel.getDefault().getProjectDescription(project, false).getActiveConfiguration().getName() + "\n");
            out.write(String.join(" ", command) + "\n");
            Process cc = new ProcessBuilder(command).directory(project.getLocation().toFile())
                .redirectErrorStream(true).start();
            cc.getInputStream().transferTo(parsed);
            cc.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new CoreException(CCorePlugin.createStatus("Cannot run cc", e));
        } finally {
            epm.shutdown();
        }
        return null;
    }
}
