/* Stand-in for Paper's API: a profile given by id and properties, as a mannequin wears it. */
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public record ResolvableProfile(UUID uuid, List<ProfileProperty> properties) {

    public static Builder resolvableProfile() {
        return new Builder();
    }

    /** Collects the id and properties of a profile. */
    public static final class Builder {

        private UUID uuid;
        private final List<ProfileProperty> properties = new java.util.ArrayList<>();

        public Builder uuid(UUID uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder addProperties(Collection<ProfileProperty> properties) {
            this.properties.addAll(properties);
            return this;
        }

        public ResolvableProfile build() {
            return new ResolvableProfile(uuid, List.copyOf(properties));
        }
    }
}
