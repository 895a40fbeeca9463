package it.mediaset.radiomodule.firebase

/**
 * The ad placements; value is the key into AdvSettings' ad unit map ("ADUnitsID").
 */
enum class AdUnitKey(val value: String) {
    home("home"),
    other("other")
}
