package com.torvario.model;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an arena in the TorvaRio system.
 * An arena is a region in a Minecraft world that can be snapshotted and restored.
 */
public final class Arena {

    private final String name;
    private final String worldName;
    private final ArenaRegion region;
    private final LocalDateTime createdAt;
    private final String createdBy;
    private final Map<String, Object> metadata;
    private final Set<String> snapshots;

    /**
     * Creates a new arena instance.
     * This constructor is private - use the builder pattern for creation.
     *
     * @param name the arena name
     * @param worldName the world name
     * @param region the arena region
     * @param createdAt creation timestamp
     * @param createdBy creator username
     * @param metadata additional metadata
     * @param snapshots set of snapshot names
     */
    private Arena(@NotNull final String name, @NotNull final String worldName, @NotNull final ArenaRegion region,
                  @NotNull final LocalDateTime createdAt, @NotNull final String createdBy,
                  @NotNull final Map<String, Object> metadata, @NotNull final Set<String> snapshots) {
        this.name = name;
        this.worldName = worldName;
        this.region = region;
        this.createdAt = createdAt;
        this.createdBy = createdBy;
        // Metadata and snapshots are copied before being wrapped, so later changes to the caller's
        // or builder's collections do not reach this arena.
        this.metadata = Collections.unmodifiableMap(new HashMap<>(metadata));
        this.snapshots = Collections.unmodifiableSet(new HashSet<>(snapshots));
    }

    /**
     * Gets the arena name.
     *
     * @return the arena name
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Gets the world name where this arena exists.
     *
     * @return the world name
     */
    @NotNull
    public String getWorldName() {
        return worldName;
    }

    /**
     * Gets the arena region.
     *
     * @return the arena region
     */
    @NotNull
    public ArenaRegion getRegion() {
        return region;
    }

    /**
     * Gets the arena creation timestamp.
     *
     * @return the creation timestamp
     */
    @NotNull
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    /**
     * Gets the username of the creator.
     *
     * @return the creator username
     */
    @NotNull
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Gets the arena metadata.
     * This is an immutable copy of the metadata.
     *
     * @return the metadata map
     */
    @NotNull
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Gets the set of snapshot names associated with this arena.
     * This is an immutable copy of the snapshot set.
     *
     * @return the snapshot names
     */
    @NotNull
    public Set<String> getSnapshots() {
        return snapshots;
    }

    /**
     * Gets the arena size in blocks.
     * This is a convenience method that delegates to the region.
     *
     * @return the volume in blocks
     */
    public long getBlockCount() {
        return region.getVolume();
    }

    /**
     * Gets the number of snapshots for this arena.
     *
     * @return the snapshot count
     */
    public int getSnapshotCount() {
        return snapshots.size();
    }

    /**
     * Checks if this arena has any snapshots.
     *
     * @return true if the arena has snapshots, false otherwise
     */
    public boolean hasSnapshots() {
        return !snapshots.isEmpty();
    }

    /**
     * Checks if this arena contains a specific snapshot.
     *
     * @param snapshotName the snapshot name to check for
     * @return true if the snapshot exists, false otherwise
     */
    public boolean hasSnapshot(@NotNull final String snapshotName) {
        return snapshots.contains(snapshotName);
    }

    /**
     * Creates a new Builder instance for constructing Arena objects.
     *
     * @param name the arena name
     * @return a new Builder instance
     */
    @NotNull
    public static Builder builder(@NotNull final String name) {
        return new Builder(name);
    }

    /**
     * Creates a new arena instance with the same properties but different snapshot set.
     * This is useful for immutability when adding/removing snapshots.
     *
     * @param newSnapshots the new snapshot set
     * @return a new Arena instance
     */
    @NotNull
    public Arena withSnapshots(@NotNull final Set<String> newSnapshots) {
        // Builds a new Arena that keeps every other field, including createdAt; this instance is
        // left unchanged.
        return new Arena(name, worldName, region, createdAt, createdBy, metadata, newSnapshots);
    }

    /**
     * Creates a new arena instance with an additional snapshot.
     *
     * @param snapshotName the snapshot name to add
     * @return a new Arena instance with the additional snapshot
     */
    @NotNull
    public Arena withAddedSnapshot(@NotNull final String snapshotName) {
        final Set<String> newSnapshots = new HashSet<>(snapshots);
        // Adding a name already present leaves the set unchanged but still returns a new Arena
        // instance.
        newSnapshots.add(snapshotName);
        return withSnapshots(newSnapshots);
    }

    /**
     * Creates a new arena instance with a removed snapshot.
     *
     * @param snapshotName the snapshot name to remove
     * @return a new Arena instance without the specified snapshot
     */
    @NotNull
    public Arena withRemovedSnapshot(@NotNull final String snapshotName) {
        final Set<String> newSnapshots = new HashSet<>(snapshots);
        // Removing a name that is absent is not an error; the result holds the same snapshots.
        newSnapshots.remove(snapshotName);
        return withSnapshots(newSnapshots);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final Arena arena = (Arena) obj;
        // Identity is name plus world only, so two arenas differing only in region, creator or
        // snapshots are equal and collide in sets and map keys.
        return Objects.equals(name, arena.name) &&
               Objects.equals(worldName, arena.worldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, worldName);
    }

    @Override
    @NotNull
    public String toString() {
        return "Arena{" +
                "name='" + name + '\'' +
                ", worldName='" + worldName + '\'' +
                ", region=" + region +
                ", createdAt=" + createdAt +
                ", createdBy='" + createdBy + '\'' +
                ", snapshots=" + snapshots.size() +
                '}';
    }

    /**
     * Builder class for constructing Arena objects in a fluent manner.
     * This provides a clean, immutable approach to object construction.
     */
    public static final class Builder {
        private final String name;
        private String worldName;
        private ArenaRegion region;
        private LocalDateTime createdAt;
        private String createdBy;
        private final Map<String, Object> metadata = new HashMap<>();
        private final Set<String> snapshots = new HashSet<>();

        /**
         * Creates a new Builder instance.
         *
         * @param name the arena name
         */
        private Builder(@NotNull final String name) {
            this.name = name;
            // createdAt defaults to the moment the builder is created, not the moment build()
            // runs, unless createdAt(...) overrides it.
            this.createdAt = LocalDateTime.now();
        }

        /**
         * Sets the world name.
         *
         * @param worldName the world name
         * @return this builder for method chaining
         */
        @NotNull
        public Builder worldName(@NotNull final String worldName) {
            this.worldName = worldName;
            return this;
        }

        /**
         * Sets the world using a Bukkit world object.
         *
         * @param world the world
         * @return this builder for method chaining
         */
        @NotNull
        public Builder world(@NotNull final World world) {
            this.worldName = world.getName();
            return this;
        }

        /**
         * Sets the arena region.
         *
         * @param region the arena region
         * @return this builder for method chaining
         */
        @NotNull
        public Builder region(@NotNull final ArenaRegion region) {
            this.region = region;
            return this;
        }

        /**
         * Sets the creation timestamp.
         *
         * @param createdAt the creation timestamp
         * @return this builder for method chaining
         */
        @NotNull
        public Builder createdAt(@NotNull final LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /**
         * Sets the creator username.
         *
         * @param createdBy the creator username
         * @return this builder for method chaining
         */
        @NotNull
        public Builder createdBy(@NotNull final String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        /**
         * Adds a metadata entry.
         *
         * @param key the metadata key
         * @param value the metadata value
         * @return this builder for method chaining
         */
        @NotNull
        public Builder metadata(@NotNull final String key, @Nullable final Object value) {
            // Unlike Snapshot.Builder, a null value is stored here as a null entry rather than
            // removing the key.
            this.metadata.put(key, value);
            return this;
        }

        /**
         * Adds multiple metadata entries.
         *
         * @param metadata the metadata map
         * @return this builder for method chaining
         */
        @NotNull
        public Builder metadata(@NotNull final Map<String, Object> metadata) {
            // Entries with an existing key overwrite earlier values; the caller's map is not kept.
            this.metadata.putAll(metadata);
            return this;
        }

        /**
         * Adds a snapshot name.
         *
         * @param snapshotName the snapshot name
         * @return this builder for method chaining
         */
        @NotNull
        public Builder addSnapshot(@NotNull final String snapshotName) {
            this.snapshots.add(snapshotName);
            return this;
        }

        /**
         * Adds multiple snapshot names.
         *
         * @param snapshots the snapshot names
         * @return this builder for method chaining
         */
        @NotNull
        public Builder addSnapshots(@NotNull final Collection<String> snapshots) {
            this.snapshots.addAll(snapshots);
            return this;
        }

        /**
         * Builds the Arena object.
         *
         * @return the constructed Arena object
         * @throws IllegalStateException if required fields are not set
         */
        @NotNull
        public Arena build() {
            // name, set by builder(), is not checked here; worldName, region and createdBy must be
            // set or build() fails.
            if (worldName == null) {
                throw new IllegalStateException("World name is required");
            }
            if (region == null) {
                throw new IllegalStateException("Region is required");
            }
            if (createdBy == null) {
                throw new IllegalStateException("Creator is required");
            }

            // The builder's collections are copied by the constructor, so reusing this builder
            // later does not change arenas already built.
            return new Arena(name, worldName, region, createdAt, createdBy, metadata, snapshots);
        }
    }
}
