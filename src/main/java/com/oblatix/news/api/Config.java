/*
 * Configuration with final fields: a required sections list plus optional radio and tv strings,
 * created through the Lombok builder.
 */
package com.oblatix.news.api;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class Config {
    /**
     * Lombok throws a NullPointerException at construction if this list is null.
     */
    @NonNull
    private final List<Section>
            sections;

    private final String radio;

    private final String tv;
}
