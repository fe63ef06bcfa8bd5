/* Stand-in for Paper's API: one property of a player profile, such as the skin textures. */
package com.destroystokyo.paper.profile;

public record ProfileProperty(String getName, String getValue, String getSignature) {
}
