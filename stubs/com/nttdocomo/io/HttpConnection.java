// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.io;

import java.io.IOException;

import javax.microedition.io.ContentConnection;

public interface HttpConnection extends ContentConnection
{
    void setRequestMethod(String method) throws IOException;

    // sends the request and receives the whole answer, as the phone does
    void connect() throws IOException;

    int getResponseCode() throws IOException;
}
