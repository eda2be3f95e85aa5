// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

import java.io.IOException;

// use() loads the resource from its URL; unuse() lets it go.
public interface MediaResource
{
    void use() throws IOException;

    void unuse();
}
