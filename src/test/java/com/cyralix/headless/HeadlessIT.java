/*
 * Launches the assembled runtime in target/eclipse as the README does, in a fresh workspace, on a
 * temporary copy of example/blinky edited for the case, and reads the exit status, output and files.
 */
package com.cyralix.headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every run starts a separate JVM through the Equinox launcher with its own new workspace, and
 * each example() call makes a new project copy, so cases do not share state.
 */
public class HeadlessIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both hold the values of the latest run() and example() calls; read() looks in the latest
     * project.
     */
    private File ws;
    private Path project;

    /**
     * exit is the process status; out is standard output and standard error merged.
     */
    record Run(int exit, String out) {
    }

    /** Copies example/blinky and replaces in its .gdc each pair's first text by the second. */
    private String example(String... edits) throws Exception {
        // Each call uses a new temporary folder, so a test may build several copies.
        project = tmp.newFolder().toPath().resolve("blinky");
        try (Stream<Path> files = Files.walk(Paths.get("example/blinky"))) {
            // Files.walk yields a folder before its contents, so copying a folder creates it empty
            // before its files arrive.
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, project.resolve(Paths.get("example/blinky").relativize(f).toString()));
            }
        }
        Path gdc = project.resolve("blinky.gdc");
        for (int i = 0; i < edits.length; i += 2) {
            // Pairs are applied in turn and replace every occurrence, for example ("PA9,PA10",
            // "PA9,PC13") moves USART0 onto PC13.
            Files.writeString(gdc, Files.readString(gdc).replace(edits[i], edits[i + 1]));
        }
        return gdc.toString();
    }

    private Run run(String... args) throws Exception {
        ws = tmp.newFolder();
        List<String> cmd = new ArrayList<>(List.of("java", "-jar", "target/eclipse/plugins/org.eclipse.equinox.launcher.jar",
            "-nosplash", "-application", "com.cyralix.headless.headless", "-data", ws.getPath()));
        cmd.addAll(List.of(args));
        // All output is read before waitFor, so a full pipe cannot leave the child process
        // blocked.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return new Run(p.waitFor(), out);
    }

    private String read(String path) throws Exception {
        return Files.readString(project.resolve(path));
    }

    private static void assertRun(Run run, int exit, String... texts) {
        // The output is the assertion message, so a failing case shows what the tool printed.
        assertEquals(run.out, exit, run.exit);
        for (String text : texts) {
            assertTrue(run.out, run.out.contains(text));
        }
    }

    @Test
    public void exampleGeneratesAndBuilds() throws Exception {
        assertRun(run("-gdc", example()), 0, "Step 3/4: generate code", "Building configuration Debug",
            "cc -fsyntax-only", "[GDHeadless] Done.");
        String gpio = read("Src/gpio.c");
        String usart = read("Src/usart.c");
        assertTrue(gpio, gpio.contains("#include \"gd32f30x.h\"") && gpio.contains("void LED_init(void)")
            && gpio.contains("gpio_init(GPIOC, GPIO_MODE_OUT_PP, GPIO_OSPEED_50MHZ, BIT(13));"));
        // No remaining "${" means every template placeholder got a value.
        assertTrue(usart, usart.contains("usart_baudrate_set(USART0, 115200U);") && !(gpio + usart).contains("${"));
        assertTrue(Files.isRegularFile(project.resolve("Firmware/gd32f30x.h")));
        File log = new File(ws, ".metadata/.log");
        // The workspace log must not show a missing class or method.
        assertFalse(log.exists() && Files.readString(log.toPath()).matches("(?s).*(NoSuchMethodError|NoClassDefFoundError).*"));
    }

    @Test
    public void badArguments() throws Exception {
        // Argument errors end with status 5.
        assertRun(run(), 5, "Missing -gdc", "Usage: -application com.cyralix.headless.headless");
        File txt = tmp.newFile("blinky.txt");
        assertRun(run("-gdc", txt.getPath()), 5, "Not a .gdc file: " + txt);
    }

    @Test
    public void importsFolderWithoutProjectFile() throws Exception {
        example();
        // Without a .project file the folder is still imported, and the project is expected to be
        // named after the .gdc file, board.
        Files.delete(project.resolve(".project"));
        Path gdc = Files.move(project.resolve("blinky.gdc"), project.resolve("board.gdc"));
        assertRun(run("-gdc", gdc.toString(), "-noBuild"), 0, "[GDHeadless] Done.");
        assertTrue(new File(ws, ".metadata/.plugins/org.eclipse.core.resources/.projects/board").isDirectory());
        assertTrue(read("Src/gpio.c").contains("LED_init"));
    }

    @Test
    public void loadFailures() throws Exception {
        // Loader results 1, 3 and 2 all end with status 3; the first edit blanks MCUPartNo, the
        // second names an MCU no series lists, the third drops LED's Kind.
        assertRun(run("-gdc", example("MCUPartNo=GD32F303RCT6", "")), 3, "no valid FileVersion/MCUPartNo header");
        assertRun(run("-gdc", example("GD32F303RCT6", "GD32F999")), 3, "not found in the installed series bundles");
        assertRun(run("-gdc", example("LED.Kind=GPIO", "")), 3, "result code 2");
    }

    @Test
    public void checkRules() throws Exception {
        String pinTwice = "ERROR: Pin PC13 is used by both LED and USART0.";
        // Check errors end with status 2 unless -force, which prints them as ignored warnings and
        // goes on.
        assertRun(run("-gdc", example("PA9,PA10", "PA9,PC13")), 2, pinTwice,
            "Configuration check failed, use -force to generate anyway.");
        assertRun(run("-gdc", example("PA9,PA10", "PA9,PC13"), "-force", "-noBuild"), 0,
            "WARNING (ignored by -force): Pin PC13", "[GDHeadless] Done.");
        // A warning alone does not fail the run.
        assertRun(run("-gdc", example("LED.Pins=PC13", ""), "-noBuild"), 0, "WARNING: Peripheral LED uses no pins.",
            "[GDHeadless] Done.");
    }

    @Test
    public void generationFailures() throws Exception {
        // Generation problems end with status 4; both unassigned peripherals are listed in file
        // order.
        assertRun(run("-gdc", example("LED.Location=gpio", "", "USART0.Location=usart", "")), 4,
            "Peripherals without a code location: LED, USART0");
        // The series has no CAN template, so the kind change gives TEMPLATE_NOT_FOUND.
        assertRun(run("-gdc", example("USART0.Kind=USART", "USART0.Kind=CAN")), 4,
            "Code generation failed: TEMPLATE_NOT_FOUND");
        String gdc = example();
        // A folder at Src/usart.c makes writing that file fail; gpio.c is still written, and the
        // status is 4 because of the failure message.
        Files.createDirectories(project.resolve("Src/usart.c"));
        assertRun(run("-gdc", gdc), 4, "ERROR: Cannot write " + project.resolve("Src/usart.c"));
        assertTrue(read("Src/gpio.c").contains("LED_init"));
    }

    @Test
    public void buildOptions() throws Exception {
        String gdc = example();
        // Dropping the semicolon makes the host compiler report one syntax error, so the build
        // ends with status 1.
        Files.writeString(project.resolve("Src/main.c"), read("Src/main.c").replace("LED_init();", "LED_init()"));
        assertRun(run("-gdc", gdc), 1, "  Src/main.c:7: expected", "Build failed with 1 error(s).");
        assertRun(run("-gdc", example(), "-config", "Release"), 0, "Building configuration Release");
        assertRun(run("-gdc", example(), "-config", "Nope"), 5, "Build configuration not found: Nope");
        Run noBuild = run("-gdc", example(), "-noBuild");
        assertRun(noBuild, 0, "Step 4/4: build skipped (-noBuild)");
        Run quiet = run("-gdc", example(), "-quiet");
        assertRun(quiet, 0, "Step 4/4: build", "[GDHeadless] Done.");
        // Neither -noBuild nor -quiet shows the compiler command: the first skips the build, the
        // second runs it into a console that discards output.
        assertFalse(noBuild.out + quiet.out, (noBuild.out + quiet.out).contains("cc -fsyntax-only"));
    }
}
