/*
 * The CDT build console that -quiet selects (id com.cyralix.headless.noConsole): every stream it
 * hands out discards what is written to it.
 */
package com.cyralix.headless;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;

public class NoConsole implements IConsole {

    private final ConsoleOutputStream discard = new ConsoleOutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }

        @Override
        public void write(String s) {
        }
    };

    @Override
    public void start(IProject project) {
    }

    @Override
    public ConsoleOutputStream getOutputStream() {
        return discard;
    }

    @Override
    public ConsoleOutputStream getInfoStream() {
        return discard;
    }

    @Override
    public ConsoleOutputStream getErrorStream() {
        return discard;
    }
}
