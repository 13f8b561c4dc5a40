/*
 * Its single constant is the only kind a component image has.
 */
package com.zenvatia.printicularandroid.model

/**
 * The part of a template a component image fills.
 */
enum class ComponentImageType {
    IMAGE_REGION
}
