/* Stand-in for Paper's API: a player's id, name and profile properties. */
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

public record PlayerProfile(UUID getId, String getName, Set<ProfileProperty> getProperties) {
}
