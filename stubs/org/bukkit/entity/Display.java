/* Stand-in for Paper's API: an entity that only shows something, with no hitbox. */
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public abstract class Display extends Entity {

    /** How a display turns toward the viewer. */
    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    /** Block and sky light levels a display is drawn with. */
    public record Brightness(int blockLight, int skyLight) {
    }

    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;
    private float viewRange = 1f;
    private Transformation transformation;

    public Billboard getBillboard() {
        return billboard;
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public Brightness getBrightness() {
        return brightness;
    }

    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }

    public float getViewRange() {
        return viewRange;
    }

    public void setViewRange(float viewRange) {
        this.viewRange = viewRange;
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    @Override
    public double width() {
        return 0;
    }

    @Override
    public double height() {
        return 0;
    }
}
