// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.io;

import java.io.IOException;

// The network could not be reached.
public class ConnectionException extends IOException
{
    public ConnectionException(final String message) {
        super(message);
    }
}
