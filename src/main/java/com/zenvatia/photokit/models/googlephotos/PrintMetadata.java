/*
 * The score is kept as a raw string and mapped on each read, so a value with no matching constant
 * still parses.
 */
package com.zenvatia.photokit.models.googlephotos;

/**
 * How well a photo prints, as the partner API scores it.
 */
public class PrintMetadata {
    private String qualityScore;

    /**
     * The score, or SCORE_UNSPECIFIED when it is missing or not one this app knows.
     */
    public QualityScore getQualityScore() {
        // Matches by exact, case-sensitive constant name; a null field matches nothing and falls
        // through to the default.
        for (QualityScore score : QualityScore.values()) {
            if (score.name().equals(qualityScore)) {
                return score;
            }
        }
        return QualityScore.SCORE_UNSPECIFIED;
    }
}
