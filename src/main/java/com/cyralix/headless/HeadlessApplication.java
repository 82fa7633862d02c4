/*
 * Drives one headless run that turns a .gdc configuration file into generated code and,
 * optionally, a built CDT project, and reports the outcome as a process exit code. start parses
 * the arguments into Options, and run then walks the steps in a fixed order: project import,
 * loading the file with the project name, the configuration check, generation and build. Each step
 * signals failure by throwing StepFailure with its exit code, and start turns that code into its
 * return value. Whatever the outcome, start then waits for background jobs and saves the
 * workspace, so state from partial runs is also persisted.
 */
package com.cyralix.headless;

import com.cyralix.codegenerate.filegenerate.GenerateCodeAction;
import com.cyralix.gdconfig.ui.access.GdcHeadlessLoader;
import com.cyralix.gdconfig.ui.access.GenerateCheck;
import com.cyralix.venustool.GlobalVariables;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Headless "generate and build" driver (application id {@code com.cyralix.headless.headless}).
 *
 * Pipeline for one .gdc file:
 * <ol>
 * <li>import the project containing the .gdc file into the workspace;</li>
 * <li>load the .gdc into the configuration state;</li>
 * <li>run the configuration check (GenerateCheck);</li>
 * <li>generate code;</li>
 * <li>build the imported project, reporting errors.</li>
 * </ol>
 *
 * {@code -quiet} selects the no-op CDT console instead of the system console.
 * <pre>
 * eclipse.exe -nosplash -application com.cyralix.headless.headless ^
 *     -data C:\tmp\gdWorkspace -gdc C:\proj\foo.gdc [-config Release] [-force] [-noBuild] [-quiet]
 * </pre>
 * Exit status: 0 on success, otherwise the exit code of the failed step (1..5).
 */
public class HeadlessApplication implements IApplication {

    /**
     * Exit codes returned by start through StepFailure. Unexpected throwables are reported with
     * EXIT_GENERATE_FAILED, and EXIT_BAD_ARGS also covers import failures and an unknown -config
     * name.
     */
    static final int EXIT_BUILD_FAILED = 1;
    static final int EXIT_CHECK_FAILED = 2;
    static final int EXIT_LOAD_FAILED = 3;
    static final int EXIT_GENERATE_FAILED = 4;
    static final int EXIT_BAD_ARGS = 5;

    /**
     * Caps only the printed error lines; the failure message still reports the full count, so 73
     * errors print 50 lines and "Build failed with 73 error(s)."
     */
    private static final int MAX_PRINTED_ERRORS = 50;
    /**
     * Upper bound for waitForBackgroundJobs; polling every 200 ms gives roughly 600 checks before
     * it gives up.
     */
    private static final long BACKGROUND_JOB_TIMEOUT_MS = 120_000;

    /** CDT console service ids. */
    private static final String CDT_CONSOLE_PROPERTY = "org.eclipse.cdt.core.console";
    private static final String CDT_SYSTEM_CONSOLE = "org.eclipse.cdt.core.systemConsole";
    /**
     * Selected by -quiet; a console already chosen through the system property is left untouched.
     */
    private static final String CDT_NULL_CONSOLE = "com.cyralix.headless.noConsole";

    @Override
    public Object start(IApplicationContext context) {
        // Set before any generation code runs, so AWT classes used along the way work without a
        // display.
        System.setProperty("java.awt.headless", "true");
        // APPLICATION_ARGS may be null, and hasArg and parseArgs both treat null as no arguments.
        String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        // Only fills the property when it is absent, so a value passed with -D on the command line
        // wins over -quiet.
        if (System.getProperty(CDT_CONSOLE_PROPERTY) == null) {
            // Quiet mode uses the no-op console, otherwise the system console.
            System.setProperty(CDT_CONSOLE_PROPERTY, hasArg(args, "-quiet") ? CDT_NULL_CONSOLE : CDT_SYSTEM_CONSOLE);
        }
        try {
            run(parseArgs(args));
            log("Done.");
            return IApplication.EXIT_OK;
        } catch (StepFailure e) {
            log("ERROR: " + e.getMessage());
            return Integer.valueOf(e.exitCode);
        } catch (Throwable t) {
            t.printStackTrace();
            log("ERROR: unexpected failure: " + t);
            return Integer.valueOf(EXIT_GENERATE_FAILED);
        } finally {
            // Runs on success and on every failure path, so jobs started by import, generation or
            // build settle before the workspace is saved.
            waitForBackgroundJobs();
            saveWorkspace();
        }
    }

    @Override
    public void stop() {
    }

    /**
     * Needs an exact, case-sensitive match anywhere in the list, so "-Quiet" does not count.
     */
    private static boolean hasArg(String[] args, String name) {
        for (int i = 0; args != null && i < args.length; i++) {
            if (name.equals(args[i])) {
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Steps
    // -------------------------------------------------------------------------

    private static Options parseArgs(String[] args) throws StepFailure {
        Options o = new Options();
        // Later occurrences overwrite earlier ones, so "-config Debug -config Release" yields
        // Release. A value-taking flag given as the last argument is skipped without an error.
        for (int i = 0; args != null && i < args.length; i++) {
            if ("-gdc".equals(args[i]) && i + 1 < args.length) {
                o.gdcPath = args[++i];
            } else if ("-config".equals(args[i]) && i + 1 < args.length) {
                o.config = args[++i];
            } else if ("-force".equals(args[i])) {
                o.force = true;
            } else if ("-noBuild".equals(args[i])) {
                o.noBuild = true;
            }
            // -application / -data / -quiet and other infrastructure args are ignored here.
        }
        // Only -gdc is required. For example, the argument "-gdc" on its own leaves gdcPath null
        // and fails here with EXIT_BAD_ARGS.
        if (o.gdcPath == null) {
            throw new StepFailure(EXIT_BAD_ARGS,
                "Missing -gdc < file>. Usage: -application com.cyralix.headless.headless -data <workspace> -gdc <file.gdc> "
                    + "[-force] [-config <name>] [-noBuild] [-quiet]");
        }
        return o;
    }

    private void run(Options opt) throws StepFailure {
        // 1. input
        File gdc = new File(opt.gdcPath).getAbsoluteFile();
        // The extension test is case-insensitive, so "FOO.GDC" passes. importProject relies on
        // this check when it strips exactly four characters from the name.
        if (!gdc.isFile() || !gdc.getName().toLowerCase().endsWith(".gdc")) {
            throw new StepFailure(EXIT_BAD_ARGS, "Not a .gdc file: " + gdc);
        }

        // 2. import project
        log("Step 1/4: import project from " + gdc);
        IProject project = importProject(gdc);

        // 3. load configuration
        log("Step 2/4: load " + gdc.getName());
        // Loading needs the project name, so the import has to come first. Any nonzero code
        // becomes EXIT_LOAD_FAILED, and describeLoadResult gives codes 1 and 3 specific wording.
        int loadResult = GdcHeadlessLoader.load(gdc.getPath(), project.getName());
        if (loadResult != 0) {
            throw new StepFailure(EXIT_LOAD_FAILED, "Failed to load the .gdc file: " + describeLoadResult(loadResult));
        }
        // The flag is raised before the support check and generation. It stays set on the shared
        // GlobalVariables instance even when the run stops here.
        GlobalVariables.getInstance().isCodeGenFlag = true;
        if (!GlobalVariables.getInstance().isSupportCodeGen()) {
            throw new StepFailure(EXIT_GENERATE_FAILED, "Code generation is not supported for this MCU series.");
        }

        // 4. configuration check
        GenerateCheck.Result check = GenerateCheck.run();
        // Warnings never stop the run. Errors are printed in full before the decision below, so
        // -force still shows what it overrode.
        for (String w : check.warnings) {
            log("WARNING: " + w);
        }
        for (String err : check.errors) {
            log((opt.force ? "WARNING (ignored by -force): " : "ERROR: ") + err);
        }
        if (!check.errors.isEmpty() && !opt.force) {
            throw new StepFailure(EXIT_CHECK_FAILED, "Configuration check failed, use -force to generate anyway.");
        }

        // 5. generate code
        log("Step 3/4: generate code");
        generate();

        // Builds are driven explicitly below, so workspace auto-build is turned off.
        disableAutoBuild();

        // 6. build
        if (opt.noBuild) {
            // With -noBuild the method returns right after auto-build is switched off, so the
            // workspace is saved with auto-build disabled in both cases.
            log("Step 4/4: build skipped (-noBuild)");
            return;
        }
        log("Step 4/4: build");
        build(project, opt.config);
    }

    /** Turn off workspace auto-build if it is enabled. */
    private static void disableAutoBuild() {
        // A CoreException here is only logged, and the run carries on with auto-build possibly
        // still enabled.
        try {
            IWorkspace ws = ResourcesPlugin.getWorkspace();
            IWorkspaceDescription d = ws.getDescription();
            if (d.isAutoBuilding()) {
                d.setAutoBuilding(false);
                ws.setDescription(d);
            }
        } catch (CoreException e) {
            log("WARNING: cannot disable auto build: " + e.getMessage());
        }
    }

    /**
     * Import the directory containing the .gdc file as a workspace project: an existing
     * .project is reused, otherwise the project name is derived from the .gdc file name.
     */
    private static IProject importProject(File gdc) throws StepFailure {
        // The parent directory becomes the project location; getAbsoluteFile in run makes sure a
        // parent exists.
        File dir = gdc.getParentFile();
        try {
            IWorkspace ws = ResourcesPlugin.getWorkspace();
            IProjectDescription desc;
            File dotProject = new File(dir, ".project");
            // An existing .project decides the name, so the project is imported under the name
            // stored there rather than the .gdc file name.
            if (dotProject.isFile()) {
                desc = ws.loadProjectDescription(new Path(dotProject.getAbsolutePath()));
            } else {
                // For "foo.gdc" this yields "foo", and for "Board.GDC" it yields "Board".
                String name = gdc.getName().substring(0, gdc.getName().length() - ".gdc".length());
                desc = ws.newProjectDescription(name);
                desc.setLocation(new Path(dir.getAbsolutePath()));
            }
            // A later run against the same workspace finds the project by name and skips creation,
            // but still opens it in case it was left closed.
            IProject project = ws.getRoot().getProject(desc.getName());
            if (!project.exists()) {
                project.create(desc, new NullProgressMonitor());
            }
            project.open(new NullProgressMonitor());
            return project;
        } catch (CoreException e) {
            // Import failures are reported as EXIT_BAD_ARGS, the same code as a bad -gdc path.
            throw new StepFailure(EXIT_BAD_ARGS, "Cannot import project from " + dir + ": " + e.getMessage());
        }
    }

    /**
     * Run code generation and translate the resulting tip into a failure unless it reports success.
     */
    private static void generate() throws StepFailure {
        GenerateCodeAction action = GenerateCodeAction.getInstance();
        GenerateCodeAction.GenerateCodeTips tips = action.onMenuItemGenerateCode(new NullProgressMonitor());
        switch (tips) {
            case GENERATE_SUCESS:
                // A success tip is not enough: a non-null failure message from the action still
                // fails the step with that message.
                if (action.getGenerateFailureMessage() != null) {
                    throw new StepFailure(EXIT_GENERATE_FAILED, action.getGenerateFailureMessage());
                }
                return;
            // The unassigned peripheral names come from a static accessor and are joined with ", "
            // into the failure message.
            case UNASSIGNED_PERIPHERALS:
                throw new StepFailure(EXIT_GENERATE_FAILED, "Peripherals without a code location: "
                    + String.join(", ", GenerateCodeAction.getUnassignedPeripherals()));
            default:
                throw new StepFailure(EXIT_GENERATE_FAILED, "Code generation failed: " + tips);
        }
    }

    /** Build the imported project and report errors. */
    private static void build(IProject project, String configName) throws StepFailure {
        try {
            // Make sure no auto-build Job is running or pending before the explicit build.
            IWorkspace ws = ResourcesPlugin.getWorkspace();
            // Auto-build is forced off again here whatever disableAutoBuild managed to do. join
            // then blocks until every queued or running auto-build job has finished.
            IWorkspaceDescription desc = ws.getDescription();
            desc.setAutoBuilding(false);
            ws.setDescription(desc);
            Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);

            // Pick up the freshly generated files before building.
            project.refreshLocal(IResource.DEPTH_INFINITE, null);

            // A null name keeps whichever configuration is currently active.
            if (configName != null) {
                activateConfiguration(project, configName);
            }

            // A full build rebuilds everything instead of relying on incremental state from
            // earlier runs.
            project.build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor());
            // Waits for manual build jobs before markers are read, so the error list reflects the
            // finished build.
            Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);

            List<String> errors = collectBuildErrors(project);
            if (!errors.isEmpty()) {
                for (int i = 0; i < errors.size() && i < MAX_PRINTED_ERRORS; i++) {
                    log("  " + errors.get(i));
                }
                throw new StepFailure(EXIT_BUILD_FAILED, "Build failed with " + errors.size() + " error(s).");
            }
        } catch (CoreException e) {
            throw new StepFailure(EXIT_BUILD_FAILED, "Build failed: " + e.getMessage());
        } catch (InterruptedException e) {
            // With the flag restored, the later waitForBackgroundJobs call returns at its first
            // sleep instead of waiting for jobs.
            Thread.currentThread().interrupt();
            throw new StepFailure(EXIT_BUILD_FAILED, "Build interrupted.");
        }
    }

    private static void activateConfiguration(IProject project, String configName)
        throws CoreException, StepFailure
    {
        ICProjectDescription desc =
            CoreModel.getDefault().getProjectDescription(project, true);
        // A writable description is requested because the active configuration is changed and
        // written back. A project without CDT data gives null and is reported the same way as an
        // unknown name.
        ICConfigurationDescription cfg =
            (desc == null) ? null : desc.getConfigurationByName(configName);
        if (cfg == null) {
            throw new StepFailure(EXIT_BAD_ARGS, "Build configuration not found: " + configName);
        }
        desc.setActiveConfiguration(cfg);
        // The change only takes effect once the description is stored back.
        CoreModel.getDefault().setProjectDescription(project, desc);
    }

    private static List<String> collectBuildErrors(IProject project) throws CoreException {
        List<String> errors = new ArrayList<>();
        // Collects problem markers of every subtype at any depth of the project tree.
        for (IMarker m : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
            if (m.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR) {
                errors.add(m.getResource().getProjectRelativePath() + ":"
                    + m.getAttribute(IMarker.LINE_NUMBER, 0) + ": " + m.getAttribute(IMarker.MESSAGE, ""));
            }
        }
        return errors;
    }

    /**
     * Turns the loader's nonzero result into text. Only 1 and 3 have specific wording; every other
     * code is reported with its raw value.
     */
    private static String describeLoadResult(int result) {
        switch (result) {
            case 1:
                return "file is unreadable or has no valid FileVersion/MCUPartNo header";
            case 3:
                return "MCU/firmware type/version not found in the installed series bundles (com.gd.gdc.<series>)";
            default:
                return "configuration state incomplete after loading, result code " + result;
        }
    }

    // -------------------------------------------------------------------------
    // Plumbing
    // -------------------------------------------------------------------------

    /** Lets pending background jobs settle, up to a timeout. */
    private static void waitForBackgroundJobs() {
        // Elapsed time is checked between polls, so the wait can exceed the timeout by up to one
        // 200 ms sleep.
        long deadline = System.currentTimeMillis() + BACKGROUND_JOB_TIMEOUT_MS;
        try {
            while (!Job.getJobManager().isIdle()) {
                if (System.currentTimeMillis() > deadline) {
                    log("WARNING: background jobs still running after " + (BACKGROUND_JOB_TIMEOUT_MS / 1000)
                        + "s, exiting anyway.");
                    return;
                }
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Persist everything created during the run. */
    private static void saveWorkspace() {
        try {
            // A failure to save is only logged, so it cannot change the exit code already chosen
            // in start.
            ResourcesPlugin.getWorkspace().save(true, new NullProgressMonitor());
        } catch (CoreException e) {
            log("WARNING: cannot save workspace: " + e.getMessage());
        }
    }

    /**
     * Progress and error output goes to standard output with a fixed prefix; only unexpected
     * throwables also print a stack trace to standard error.
     */
    private static void log(String message) {
        System.out.println("[GDHeadless] " + message);
    }

    /**
     * Parsed command-line values. gdcPath is non-null once parseArgs returns, and config stays
     * null unless -config was given.
     */
    private static final class Options {
        String gdcPath;
        String config;
        boolean force;
        boolean noBuild;
    }

    /**
     * Checked exception that ends the run at the failing step; start logs its message and returns
     * exitCode boxed as an Integer.
     */
    private static final class StepFailure extends Exception {
        private static final long serialVersionUID = 1L;

        final int exitCode;

        StepFailure(int exitCode, String message) {
            super(message);
            this.exitCode = exitCode;
        }
    }
}
