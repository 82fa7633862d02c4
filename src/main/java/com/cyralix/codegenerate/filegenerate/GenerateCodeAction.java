/*
 * Generates the C code of the loaded configuration into its workspace project: the series'
 * firmware folder into Firmware/, and each peripheral's filled template into Src/<Location>.c.
 */
package com.cyralix.codegenerate.filegenerate;

import com.cyralix.venustool.GlobalVariables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;

/**
 * Singleton that turns the configuration held in GlobalVariables into files of the workspace
 * project; the results of the last call stay readable through getUnassignedPeripherals and
 * getGenerateFailureMessage until the next call.
 */
public class GenerateCodeAction {

    /**
     * GENERATE_SUCESS is also returned when some file could not be written, so a caller must check
     * getGenerateFailureMessage as well; the other two values are returned before anything is
     * written.
     */
    public enum GenerateCodeTips {
        GENERATE_SUCESS, UNASSIGNED_PERIPHERALS, TEMPLATE_NOT_FOUND
    }

    private static final GenerateCodeAction INSTANCE = new GenerateCodeAction();
    /**
     * Static and cleared at the start of every call, so it holds only the peripherals of the
     * latest run, in the order of GlobalVariables.peripherals.
     */
    private static final List<String> unassignedPeripherals = new ArrayList<>();

    private String generateFailureMessage;

    public static GenerateCodeAction getInstance() {
        return INSTANCE;
    }

    public static List<String> getUnassignedPeripherals() {
        return unassignedPeripherals;
    }

    /** The first file that could not be written, or null when all were. */
    public String getGenerateFailureMessage() {
        return generateFailureMessage;
    }

    /**
     * Works in a fixed order: check every Location, fill every template in memory, then copy the
     * firmware, then write the sources; a missing template therefore stops before the project is
     * touched.
     */
    public GenerateCodeTips onMenuItemGenerateCode(IProgressMonitor monitor) {
        GlobalVariables gv = GlobalVariables.getInstance();
        Bundle series = gv.seriesBundle;
        generateFailureMessage = null;
        unassignedPeripherals.clear();
        gv.peripherals.forEach((name, keys) -> {
            // A missing Location key counts as unassigned just like an empty one, and every such
            // peripheral is collected before returning.
            if (keys.getOrDefault("Location", "").isEmpty()) {
                unassignedPeripherals.add(name);
            }
        });
        if (!unassignedPeripherals.isEmpty()) {
            return GenerateCodeTips.UNASSIGNED_PERIPHERALS;
        }
        Map<String, StringBuilder> sources = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> p : gv.peripherals.entrySet()) {
            // The template is chosen by Kind, for example Kind=GPIO reads templates/GPIO.c from
            // the series bundle.
            URL template = series.getEntry("templates/" + p.getValue().get("Kind") + ".c");
            if (template == null) {
                return GenerateCodeTips.TEMPLATE_NOT_FOUND;
            }
            String code;
            try (InputStream in = template.openStream()) {
                // ${name} becomes the peripheral name; afterwards each of its keys replaces
                // ${Key}, for example Pins=PC13 fills ${Pins} with PC13.
                code = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${name}", p.getKey());
            } catch (IOException e) {
                return GenerateCodeTips.TEMPLATE_NOT_FOUND;
            }
            for (Map.Entry<String, String> k : p.getValue().entrySet()) {
                code = code.replace("${" + k.getKey() + "}", k.getValue());
            }
            // Peripherals that share a Location go into one file: the first one creates the header
            // comment and include line, and each code block is appended after a blank line, in
            // file order.
            sources.computeIfAbsent(p.getValue().get("Location"), l -> new StringBuilder("/* Generated from "
                + gv.gdcFile.getName() + " for " + gv.mcuPartNo + ". */\n#include \""
                + gv.seriesProperties.getProperty("Header") + "\"\n")).append('\n').append(code);
        }
        File dir = ResourcesPlugin.getWorkspace().getRoot().getProject(gv.projectName).getLocation().toFile();
        // For example FirmwareType std and FirmwareVersion 1.0 give the folder firmware/std/1.0/.
        String firmware = "firmware/" + gv.firmwareType + "/" + gv.firmwareVersion + "/";
        // findEntries returns null when the folder has no entries, which the null check turns into
        // an empty copy.
        for (Enumeration<URL> e = series.findEntries(firmware, "*", true); e != null && e.hasMoreElements();) {
            URL url = e.nextElement();
            String path = url.getPath();
            // Folder entries end with a slash and are skipped; write creates the folders a file
            // needs.
            if (!path.endsWith("/")) {
                try (InputStream in = url.openStream()) {
                    // Only the part after the firmware folder is kept, so
                    // .../firmware/std/1.0/inc/a.h is written to Firmware/inc/a.h.
                    write(new File(dir, "Firmware/" + path.substring(path.indexOf(firmware) + firmware.length())), in.readAllBytes());
                } catch (IOException ex) {
                    // A failed copy does not stop the loop; later files are still tried.
                    fail(ex);
                }
            }
        }
        sources.forEach((location, code) -> {
            try {
                write(new File(dir, "Src/" + location + ".c"), code.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                fail(ex);
            }
        });
        return GenerateCodeTips.GENERATE_SUCESS;
    }

    /**
     * Creates missing parent folders and replaces an existing file of the same name.
     */
    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * Only the first failure is kept, so later errors of the same run do not hide it.
     */
    private void fail(IOException e) {
        if (generateFailureMessage == null) {
            generateFailureMessage = "Cannot write " + e.getMessage();
        }
    }
}
