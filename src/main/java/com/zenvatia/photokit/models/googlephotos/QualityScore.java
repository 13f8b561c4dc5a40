/*
 * Constants that PrintMetadata matches the API's score string against by name.
 */
package com.zenvatia.photokit.models.googlephotos;

/**
 * Print quality score of a Google photo.
 */
public enum QualityScore {
    SCORE_UNSPECIFIED
}
