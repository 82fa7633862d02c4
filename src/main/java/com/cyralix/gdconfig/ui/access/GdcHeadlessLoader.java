/*
 * Loads a .gdc file (java.util.Properties text) into GlobalVariables, with the installed series
 * bundle (symbolic name com.gd.gdc.*) that lists its MCU and holds its firmware.
 */
package com.cyralix.gdconfig.ui.access;

import com.cyralix.venustool.GlobalVariables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Reads the file, picks the series bundle, then builds the peripheral map; GlobalVariables is
 * written only after all of these succeed, so any non-zero result leaves the previous state as it
 * was.
 */
public class GdcHeadlessLoader {

    /**
     * Returns 0 when loaded, 1 when the file is unreadable or FileVersion/MCUPartNo is missing or
     * blank, 3 when no series bundle serves the MCU and firmware, 2 when a peripheral has no Kind.
     */
    public static int load(String gdcPath, String projectName) {
        Properties gdc = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(gdcPath), StandardCharsets.UTF_8)) {
            gdc.load(in);
        } catch (IOException e) {
            return 1;
        }
        String mcu = gdc.getProperty("MCUPartNo", "").trim();
        // FileVersion only has to be non-blank; its value is not checked further.
        if (gdc.getProperty("FileVersion", "").isBlank() || mcu.isEmpty()) {
            return 1;
        }
        String type = gdc.getProperty("FirmwareType", "").trim();
        String version = gdc.getProperty("FirmwareVersion", "").trim();
        Bundle series = null;
        Properties seriesProperties = null;
        // The first bundle, in the order getBundles gives, that passes every test is used.
        for (Bundle b : FrameworkUtil.getBundle(GdcHeadlessLoader.class).getBundleContext().getBundles()) {
            URL entry = b.getEntry("series.properties");
            if (b.getSymbolicName().startsWith("com.gd.gdc.") && entry != null
                && b.getEntry("firmware/" + type + "/" + version + "/") != null) {
                Properties p = new Properties();
                try (InputStream in = entry.openStream()) {
                    p.load(in);
                } catch (IOException e) {
                    // A bundle whose series.properties cannot be read is passed over rather than
                    // ending the search.
                    continue;
                }
                // MCUs is split on commas with spaces around them, so "A, B" matches A or B; the
                // comparison is exact and case-sensitive.
                if (Arrays.asList(p.getProperty("MCUs", "").split("\\s*,\\s*")).contains(mcu)) {
                    series = b;
                    seriesProperties = p;
                    break;
                }
            }
        }
        if (series == null) {
            return 3;
        }
        Map<String, Map<String, String>> peripherals = new LinkedHashMap<>();
        // Empty names between commas are skipped; a name listed twice keeps its first place in the
        // map and is filled again with the same keys.
        for (String name : gdc.getProperty("Peripherals", "").split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            Map<String, String> keys = new LinkedHashMap<>();
            for (String key : gdc.stringPropertyNames()) {
                // Keys lose the "name." prefix, so LED.Kind=GPIO becomes Kind=GPIO for LED; values
                // are trimmed.
                if (key.startsWith(name + ".")) {
                    keys.put(key.substring(name.length() + 1), gdc.getProperty(key).trim());
                }
            }
            // The first peripheral without a Kind ends the load with 2.
            if (keys.getOrDefault("Kind", "").isEmpty()) {
                return 2;
            }
            peripherals.put(name, keys);
        }
        GlobalVariables gv = GlobalVariables.getInstance();
        gv.projectName = projectName;
        gv.gdcFile = new File(gdcPath);
        gv.mcuPartNo = mcu;
        gv.seriesBundle = series;
        gv.seriesProperties = seriesProperties;
        gv.firmwareType = type;
        gv.firmwareVersion = version;
        gv.peripherals = peripherals;
        return 0;
    }
}
