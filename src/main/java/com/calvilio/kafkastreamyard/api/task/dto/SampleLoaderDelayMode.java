/*
 * The two delay modes a sample loader can use.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

public enum SampleLoaderDelayMode {
    FIXED,
    RANDOM
}
