/* Stand-in for Paper's API: a display showing text. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public class TextDisplay extends Display {

    private Component text = Component.empty();

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text;
    }
}
