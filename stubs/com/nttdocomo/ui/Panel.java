// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

import java.util.ArrayList;
import java.util.List;

// A screen of components; its soft keys go to its SoftKeyListener.
public class Panel extends Frame
{
    final List<Component> components = new ArrayList<Component>();
    SoftKeyListener listener;

    public void add(final Component component) {
        components.add(component);
    }

    public void setSoftKeyListener(final SoftKeyListener softKeyListener) {
        listener = softKeyListener;
    }
}
