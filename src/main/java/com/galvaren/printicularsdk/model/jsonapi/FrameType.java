/*
 * Enumerates the two frame colours a framed product can take.
 */
package com.galvaren.printicularsdk.model.jsonapi;

/**
 * The frame colour a framed product is shown with.
 */
public enum FrameType {
    BLACK,
    WHITE
}
