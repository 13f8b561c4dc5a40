/*
 * Plain constants with no data: what each setup shows lives in the code that branches on them, and
 * their order matters only to code that uses ordinals.
 */
package com.zenvatia.printicularandroid.settings

/**
 * The pickup and delivery button setups that [ButtonResolver] picks from.
 */
enum class ButtonSettings
{
    DEFAULT_DELIVERY,
    NZ_DELIVERY,
    DEFAULT_PICKUP,
    GB_PICKUP,
    CVS,
    WALGREENS,
    DUANE_READE,
    WAREHOUSE,
    BARTELL,
    SAMSCLUB,
    FUJI_AFRICA,
    FUJI_UK,
    SUPER_FARMACIA,
    KITAMURA,
    FOTOFIRST,
    HENRYS_CA,
    KINNEY_DRUGS,
    NAVARRO,
    TEDS,
    STAPLES,
    LOBLAWS,
    FUJI_CA,
    GETPIX,
    KIOSK
}
