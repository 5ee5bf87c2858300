/*
 * Immutable cache settings made through Builder: a disk location (system, a given directory or
 * off) and an image policy (default, a size cap in megabytes or off), kept as int codes for
 * package code to read. toBuilder copies all four fields, so a variant can be derived without
 * changing the original.
 */
package com.melritec.nsh;

import java.io.File;

/**
 * NSH cache configuration. */
public final class NshCacheOptions {

    static final int LOCATION_SYSTEM = 0;
    static final int LOCATION_DIRECTORY = 1;
    static final int LOCATION_OFF = 2;
    static final int POLICY_DEFAULT = 0;
    static final int POLICY_MAX_SIZE = 1;
    static final int POLICY_OFF = 2;
    /**
     * Built with no calls: system location, default image policy, cap 0.
     */
    public static final NshCacheOptions DEFAULT = builder().build();

    final int location;
    final File directory;
    final int images;
    /**
     * Set only by imagesMaxMegabytes; imagesOff leaves the last value in place.
     */
    final int imagesMaxMegabytes;

    private NshCacheOptions(Builder builder) {
        this.location = builder.location;
        this.directory = builder.directory;
        this.images = builder.images;
        this.imagesMaxMegabytes = builder.imagesMaxMegabytes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.location = this.location;
        builder.directory = this.directory;
        builder.images = this.images;
        builder.imagesMaxMegabytes = this.imagesMaxMegabytes;
        return builder;
    }

    public static final class Builder {
        private int location = LOCATION_SYSTEM;
        private File directory;
        private int images = POLICY_DEFAULT;
        private int imagesMaxMegabytes;

        private Builder() {
        }

        /**
         * Null is rejected. The other location setters reset directory to null, so a directory is
         * present only with LOCATION_DIRECTORY.
         */
        public Builder location(File directory) {
            if (directory == null) {
                throw new IllegalArgumentException("dir");
            }
            this.location = LOCATION_DIRECTORY;
            this.directory = directory;
            return this;
        }

        public Builder systemLocation() {
            this.location = LOCATION_SYSTEM;
            this.directory = null;
            return this;
        }

        public Builder noDiskCache() {
            this.location = LOCATION_OFF;
            this.directory = null;
            return this;
        }

        /**
         * Zero is accepted. The last policy call wins: imagesMaxMegabytes(50).imagesOff() gives
         * POLICY_OFF with 50 kept.
         */
        public Builder imagesMaxMegabytes(int megabytes) {
            if (megabytes < 0) {
                throw new IllegalArgumentException("megabytes");
            }
            this.images = POLICY_MAX_SIZE;
            this.imagesMaxMegabytes = megabytes;
            return this;
        }

        public Builder imagesOff() {
            this.images = POLICY_OFF;
            return this;
        }

        public NshCacheOptions build() {
            return new NshCacheOptions(this);
        }
    }
}
