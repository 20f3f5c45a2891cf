package com.torvario.model;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a snapshot in the TorvaRio system.
 * A snapshot is a saved state of an arena that can be restored later.
 */
public final class Snapshot {

    private final String name;
    private final String arenaName;
    private final String worldName;
    private final LocalDateTime createdAt;
    private final String createdBy;
    private final String description;
    private final long blockCount;
    private final long fileSize;
    private final String fileName;
    private final Map<String, Object> metadata;
    private final SnapshotStatus status;

    /**
     * Snapshot status enumeration.
     */
    public enum SnapshotStatus {
        CREATING("Creating", "Snapshot is being created"),
        READY("Ready", "Snapshot is ready for use"),
        RESTORING("Restoring", "Snapshot is being restored"),
        ERROR("Error", "Snapshot has an error"),
        CORRUPTED("Corrupted", "Snapshot data is corrupted");

        private final String displayName;
        private final String description;

        SnapshotStatus(final String displayName, final String description) {
            this.displayName = displayName;
            this.description = description;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Creates a new snapshot instance.
     * This constructor is private - use the builder pattern for creation.
     *
     * @param name the snapshot name
     * @param arenaName the arena name
     * @param worldName the world name
     * @param createdAt creation timestamp
     * @param createdBy creator username
     * @param description snapshot description
     * @param blockCount number of blocks in snapshot
     * @param fileSize file size in bytes
     * @param fileName the schematic file name
     * @param metadata additional metadata
     * @param status snapshot status
     */
    private Snapshot(@NotNull final String name, @NotNull final String arenaName,
                   @NotNull final String worldName, @NotNull final LocalDateTime createdAt,
                   @NotNull final String createdBy, @Nullable final String description,
                   final long blockCount, final long fileSize,
                   @NotNull final String fileName,
                   @NotNull final Map<String, Object> metadata,
                   @NotNull final SnapshotStatus status) {
        this.name = name;
        this.arenaName = arenaName;
        this.worldName = worldName;
        this.createdAt = createdAt;
        this.createdBy = createdBy;
        this.description = description;
        this.blockCount = blockCount;
        this.fileSize = fileSize;
        this.fileName = fileName;
        // Metadata is copied before wrapping so the builder or caller can keep changing its map
        // without affecting this snapshot.
        this.metadata = Collections.unmodifiableMap(new HashMap<>(metadata));
        this.status = status;
    }

    /**
     * Gets the snapshot name.
     *
     * @return the snapshot name
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Gets the arena name associated with this snapshot.
     *
     * @return the arena name
     */
    @NotNull
    public String getArenaName() {
        return arenaName;
    }

    /**
     * Gets the world name where this snapshot was taken.
     *
     * @return the world name
     */
    @NotNull
    public String getWorldName() {
        return worldName;
    }

    /**
     * Gets the snapshot creation timestamp.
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
     * Gets the snapshot description.
     *
     * @return the description (may be null)
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * Gets the number of blocks in the snapshot.
     *
     * @return the block count
     */
    public long getBlockCount() {
        return blockCount;
    }

    /**
     * Gets the file size in bytes.
     *
     * @return the file size
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Gets the schematic file name.
     *
     * @return the file name
     */
    @NotNull
    public String getFileName() {
        return fileName;
    }

    /**
     * Gets the snapshot metadata.
     * This is an immutable copy of the metadata.
     *
     * @return the metadata map
     */
    @NotNull
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Gets the snapshot status.
     *
     * @return the status
     */
    @NotNull
    public SnapshotStatus getStatus() {
        return status;
    }

    /**
     * Gets a metadata value by key.
     *
     * @param key the metadata key
     * @return the metadata value or null if not found
     */
    @Nullable
    public Object getMetadata(@NotNull final String key) {
        return metadata.get(key);
    }

    /**
     * Gets the formatted file size as a human-readable string.
     *
     * @return the formatted file size
     */
    @NotNull
    public String getFormattedFileSize() {
        // Units step by 1024. For example, 1536 bytes gives "1.5 KB" and 5,242,880 bytes gives
        // "5.0 MB".
        if (fileSize < 1024) {
            return fileSize + " B";
        } else if (fileSize < 1024 * 1024) {
            return String.format("%.1f KB", fileSize / 1024.0);
        } else if (fileSize < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", fileSize / (1024.0 * 1024.0));
        } else {
            return String.format("%.1f GB", fileSize / (1024.0 * 1024.0 * 1024.0));
        }
    }

    /**
     * Gets the formatted block count as a human-readable string.
     *
     * @return the formatted block count
     */
    @NotNull
    public String getFormattedBlockCount() {
        // The %,d pattern adds grouping separators, so 1234567 becomes "1,234,567" in a locale
        // that uses commas.
        return String.format("%,d", blockCount);
    }

    /**
     * Checks if this snapshot is ready for use.
     *
     * @return true if the snapshot is ready, false otherwise
     */
    public boolean isReady() {
        return status == SnapshotStatus.READY;
    }

    /**
     * Checks if this snapshot has an error status.
     *
     * @return true if the snapshot has an error, false otherwise
     */
    public boolean hasError() {
        // Only ERROR and CORRUPTED count as errors; CREATING and RESTORING are neither ready nor
        // errors.
        return status == SnapshotStatus.ERROR || status == SnapshotStatus.CORRUPTED;
    }

    /**
     * Gets the full snapshot name (arena name + snapshot name).
     *
     * @return the full snapshot name
     */
    @NotNull
    public String getFullName() {
        // Arena and snapshot names joined with a colon, e.g. arena "Pit" and snapshot "start" give
        // "Pit:start"; a colon inside either name makes the result ambiguous.
        return arenaName + ":" + name;
    }

    /**
     * Creates a new snapshot instance with a different status.
     * This is useful for immutability when updating status.
     *
     * @param newStatus the new status
     * @return a new Snapshot instance with the updated status
     */
    @NotNull
    public Snapshot withStatus(@NotNull final SnapshotStatus newStatus) {
        // Returns a copy with only the status changed; this instance stays as it was.
        return new Snapshot(name, arenaName, worldName, createdAt, createdBy,
                          description, blockCount, fileSize, fileName, metadata, newStatus);
    }

    /**
     * Creates a new snapshot instance with a different file size.
     * This is useful for immutability when updating file size.
     *
     * @param newFileSize the new file size
     * @return a new Snapshot instance with the updated file size
     */
    @NotNull
    public Snapshot withFileSize(final long newFileSize) {
        return new Snapshot(name, arenaName, worldName, createdAt, createdBy,
                          description, blockCount, newFileSize, fileName, metadata, status);
    }

    /**
     * Creates a new snapshot instance with updated metadata.
     * This is useful for immutability when updating metadata.
     *
     * @param key the metadata key to update
     * @param value the new metadata value
     * @return a new Snapshot instance with the updated metadata
     */
    @NotNull
    public Snapshot withMetadata(@NotNull final String key, @Nullable final Object value) {
        final Map<String, Object> newMetadata = new HashMap<>(this.metadata);
        // A null value removes the key, so metadata values are never null after this call.
        if (value == null) {
            newMetadata.remove(key);
        } else {
            newMetadata.put(key, value);
        }
        return new Snapshot(name, arenaName, worldName, createdAt, createdBy,
                          description, blockCount, fileSize, fileName, newMetadata, status);
    }

    /**
     * Creates a new Builder instance for constructing Snapshot objects.
     *
     * @param name the snapshot name
     * @param arenaName the arena name
     * @return a new Builder instance
     */
    @NotNull
    public static Builder builder(@NotNull final String name, @NotNull final String arenaName) {
        return new Builder(name, arenaName);
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Snapshot snapshot = (Snapshot) obj;
        // Identity is name, arena and world; status, size and metadata are ignored, so a snapshot
        // and its withStatus copy are equal.
        return Objects.equals(name, snapshot.name) &&
               Objects.equals(arenaName, snapshot.arenaName) &&
               Objects.equals(worldName, snapshot.worldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, arenaName, worldName);
    }

    @Override
    @NotNull
    public String toString() {
        return "Snapshot{" +
                "name='" + name + '\'' +
                ", arena='" + arenaName + '\'' +
                ", world='" + worldName + '\'' +
                ", status=" + status +
                ", blocks=" + getFormattedBlockCount() +
                ", size=" + getFormattedFileSize() +
                ", created=" + createdAt +
                '}';
    }

    /**
     * Builder class for constructing Snapshot objects in a fluent manner.
     * This provides a clean, immutable approach to object construction.
     */
    public static final class Builder {
        private final String name;
        private final String arenaName;
        private String worldName;
        private LocalDateTime createdAt;
        private String createdBy;
        private String description;
        private long blockCount;
        private long fileSize;
        private String fileName;
        private final Map<String, Object> metadata = new HashMap<>();
        private SnapshotStatus status;

        private Builder(@NotNull final String name, @NotNull final String arenaName) {
            this.name = name;
            this.arenaName = arenaName;
            // Defaults: the current time, creator "Unknown", zero counts and status CREATING, so
            // only worldName has to be set before build().
            this.createdAt = LocalDateTime.now();
            this.createdBy = "Unknown";
            this.blockCount = 0;
            this.fileSize = 0;
            // The file name is fixed from the names passed to builder(); it stays as generated
            // unless fileName(...) replaces it.
            this.fileName = generateFileName(arenaName, name);
            this.status = SnapshotStatus.CREATING;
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
         * Sets the snapshot description.
         *
         * @param description the description
         * @return this builder for method chaining
         */
        @NotNull
        public Builder description(@Nullable final String description) {
            this.description = description;
            return this;
        }

        /**
         * Sets the block count.
         *
         * @param blockCount the block count
         * @return this builder for method chaining
         */
        @NotNull
        public Builder blockCount(final long blockCount) {
            this.blockCount = blockCount;
            return this;
        }

        /**
         * Sets the file size.
         *
         * @param fileSize the file size in bytes
         * @return this builder for method chaining
         */
        @NotNull
        public Builder fileSize(final long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        /**
         * Sets the file name.
         *
         * @param fileName the file name
         * @return this builder for method chaining
         */
        @NotNull
        public Builder fileName(@NotNull final String fileName) {
            this.fileName = fileName;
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
            // Passing null removes the key, matching Snapshot.withMetadata, so built metadata
            // never holds null values.
            if (value == null) {
                this.metadata.remove(key);
            } else {
                this.metadata.put(key, value);
            }
            return this;
        }

        /**
         * Sets the snapshot status.
         *
         * @param status the snapshot status
         * @return this builder for method chaining
         */
        @NotNull
        public Builder status(@NotNull final SnapshotStatus status) {
            this.status = status;
            return this;
        }

        /**
         * Builds the Snapshot object.
         *
         * @return the constructed Snapshot object
         * @throws IllegalStateException if required fields are not set
         */
        @NotNull
        public Snapshot build() {
            // worldName has no default, so build() fails until it is set.
            if (worldName == null) {
                throw new IllegalStateException("World name is required");
            }

            return new Snapshot(name, arenaName, worldName, createdAt, createdBy,
                               description, blockCount, fileSize, fileName, metadata, status);
        }

        /**
         * Generates a file name for the snapshot based on arena and snapshot names.
         *
         * @param arenaName the arena name
         * @param snapshotName the snapshot name
         * @return the generated file name
         */
        @NotNull
        private String generateFileName(@NotNull final String arenaName, @NotNull final String snapshotName) {
            // Both names are lower-cased with the default locale, so "Pit" and "pit" give the same
            // file name, e.g. "pit_start.schem", and can collide on disk.
            return arenaName.toLowerCase() + "_" + snapshotName.toLowerCase() + ".schem";
        }
    }
}
