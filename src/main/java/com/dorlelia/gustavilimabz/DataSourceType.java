package com.dorlelia.gustavilimabz;

/**
 * How remote tracks are played: streamed from their address.
 */
enum DataSourceType {
    /**
     * The only value, so every holder of this type has STREAM.
     */
    STREAM
}
