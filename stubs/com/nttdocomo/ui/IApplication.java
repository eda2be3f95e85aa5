// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

// The application: Phone creates it with its two arguments and calls start().
public abstract class IApplication
{
    static String[] args = new String[0];
    static Runnable onTerminate;

    public final String[] getArgs() {
        return args;
    }

    public final void terminate() {
        if (onTerminate != null) {
            onTerminate.run();
        }
    }

    public abstract void start();
}
