/* Stand-in for Paper's API: an invisible, clickable box of a set width and height. */
package org.bukkit.entity;

public class Interaction extends Entity {

    private float interactionWidth = 1f;
    private float interactionHeight = 1f;
    private boolean responsive;

    public float getInteractionWidth() {
        return interactionWidth;
    }

    public void setInteractionWidth(float interactionWidth) {
        this.interactionWidth = interactionWidth;
    }

    public float getInteractionHeight() {
        return interactionHeight;
    }

    public void setInteractionHeight(float interactionHeight) {
        this.interactionHeight = interactionHeight;
    }

    public boolean isResponsive() {
        return responsive;
    }

    public void setResponsive(boolean responsive) {
        this.responsive = responsive;
    }

    @Override
    public double width() {
        return interactionWidth;
    }

    @Override
    public double height() {
        return interactionHeight;
    }
}
