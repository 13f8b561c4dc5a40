/*
 * The four sources a Photo records in its sourceTypeEnum.
 */
package com.zenvatia.photokit;

/**
 * Where a photo comes from.
 */
public enum SourceTypeEnum {
    FACEBOOK,
    GOOGLE,
    INSTAGRAM,
    LOCAL
}
