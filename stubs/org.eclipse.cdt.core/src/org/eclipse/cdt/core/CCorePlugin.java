/*
 * Stand-in for CDT core's activator, which the served CDT core jar holds only cut down: just the
 * members that CDT's code calls on the paths of a headless load, configuration switch and build,
 * each answered by CDT's own manager classes.
 */
package org.eclipse.cdt.core;

import java.util.ResourceBundle;

import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.core.resources.IPathEntryVariableManager;
import org.eclipse.cdt.internal.core.CConfigBasedDescriptorManager;
import org.eclipse.cdt.internal.core.CContentTypes;
import org.eclipse.cdt.internal.core.CdtVarPathEntryVariableManager;
import org.eclipse.cdt.internal.core.cdtvariables.CdtVariableManager;
import org.eclipse.cdt.internal.core.envvar.EnvironmentVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;

public class CCorePlugin extends Plugin {

    public static final String PLUGIN_ID = "org.eclipse.cdt.core";

    private static CCorePlugin plugin;
    private CdtVarPathEntryVariableManager pathEntryVariableManager;

    public CCorePlugin() {
        plugin = this;
    }

    public static CCorePlugin getDefault() {
        return plugin;
    }

    /** The CBuildConsole extension whose id the system property org.eclipse.cdt.core.console names. */
    public IConsole getConsole() {
        String id = System.getProperty("org.eclipse.cdt.core.console");
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(PLUGIN_ID, "CBuildConsole")) {
            if (e.getAttribute("id").equals(id)) {
                try {
                    return (IConsole) e.createExecutableExtension("class");
                } catch (CoreException ex) {
                    log(ex);
                }
            }
        }
        // When no CBuildConsole extension has the requested id, this stub throws, while CDT's own
        // getConsole falls back to a console that discards all output.
        throw new IllegalStateException("No CDT build console " + id);
    }

    public static String getResourceString(String key) {
        return ResourceBundle.getBundle("org.eclipse.cdt.internal.core.CCorePluginResources").getString(key);
    }

    public static IStatus createStatus(String msg) {
        return createStatus(msg, null);
    }

    public static IStatus createStatus(String msg, Throwable e) {
        return new Status(IStatus.ERROR, PLUGIN_ID, msg, e);
    }

    public static void log(String msg) {
        log(createStatus(msg));
    }

    public static void log(int severity, String msg) {
        log(new Status(severity, PLUGIN_ID, msg));
    }

    public static void log(String msg, Throwable e) {
        log(createStatus(msg, e));
    }

    public static void log(Throwable e) {
        log(String.valueOf(e.getMessage()), e);
    }

    public static void log(IStatus status) {
        plugin.getLog().log(status);
    }

    public ICDescriptorManager getCDescriptorManager() {
        return CConfigBasedDescriptorManager.getInstance();
    }

    public ICDescriptor getCProjectDescription(IProject project, boolean create) throws CoreException {
        return getCDescriptorManager().getDescriptor(project, create);
    }

    public synchronized IPathEntryVariableManager getPathEntryVariableManager() {
        if (pathEntryVariableManager == null) {
            pathEntryVariableManager = new CdtVarPathEntryVariableManager();
            pathEntryVariableManager.startup();
        }
        return pathEntryVariableManager;
    }

    public IEnvironmentVariableManager getBuildEnvironmentManager() {
        return EnvironmentVariableManager.getDefault();
    }

    public ICdtVariableManager getCdtVariableManager() {
        return CdtVariableManager.getDefault();
    }

    public IContentType getContentType(IProject project, String filename) {
        return CContentTypes.getContentType(project, filename);
    }
}
