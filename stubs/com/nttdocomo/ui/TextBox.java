// Stand-in for the phone (DoJa runtime), in plain Java SE: only the members the game calls.
package com.nttdocomo.ui;

public final class TextBox extends Component
{
    final String text;

    public TextBox(final String text, final int columns, final int rows, final int mode) {
        this.text = text;
    }

    public void setEditable(final boolean b) {
    }
}
