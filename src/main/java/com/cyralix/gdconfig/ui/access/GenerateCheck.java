/*
 * Checks the loaded configuration before generation: a pin that two peripherals use is an error,
 * a peripheral with no pins a warning.
 */
package com.cyralix.gdconfig.ui.access;

import com.cyralix.venustool.GlobalVariables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads GlobalVariables.peripherals and reports problems as text without changing the
 * configuration; callers decide what errors and warnings mean.
 */
public class GenerateCheck {

    public static final class Result {
        public final List<String> warnings = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();
    }

    public static Result run() {
        Result result = new Result();
        // Maps each pin to the first peripheral that named it, so a third user is reported against
        // that first owner; with LED on PC13 and USART0 on PA9,PC13 the error reads "Pin PC13 is
        // used by both LED and USART0."
        Map<String, String> pinOwners = new HashMap<>();
        GlobalVariables.getInstance().peripherals.forEach((name, keys) -> {
            String pins = keys.getOrDefault("Pins", "").trim();
            // A peripheral with a missing or blank Pins key adds a warning and claims no pins.
            if (pins.isEmpty()) {
                result.warnings.add("Peripheral " + name + " uses no pins.");
                return;
            }
            for (String pin : pins.split("\\s*,\\s*")) {
                String owner = pinOwners.putIfAbsent(pin, name);
                if (owner != null) {
                    result.errors.add("Pin " + pin + " is used by both " + owner + " and " + name + ".");
                }
            }
        });
        return result;
    }
}
