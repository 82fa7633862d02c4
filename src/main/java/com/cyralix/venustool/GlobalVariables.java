/*
 * The one configuration state of a run: what GdcHeadlessLoader read from the .gdc file and the
 * series bundle that serves its MCU.
 */
package com.cyralix.venustool;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.Bundle;

public class GlobalVariables {

    private static final GlobalVariables INSTANCE = new GlobalVariables();

    public boolean isCodeGenFlag;
    public String projectName;
    public File gdcFile;
    public String mcuPartNo;
    /** The com.gd.gdc.* bundle that lists the MCU, and its series.properties. */
    public Bundle seriesBundle;
    public Properties seriesProperties;
    public String firmwareType;
    public String firmwareVersion;
    /** Peripheral name to its keys without the "name." prefix (Kind, Location, Pins, parameters), in file order. */
    public Map<String, Map<String, String>> peripherals = new LinkedHashMap<>();

    public static GlobalVariables getInstance() {
        return INSTANCE;
    }

    public boolean isSupportCodeGen() {
        return Boolean.parseBoolean(seriesProperties.getProperty("SupportCodeGen"));
    }
}
