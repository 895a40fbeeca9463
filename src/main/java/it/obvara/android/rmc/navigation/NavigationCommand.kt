/*
 * Pairs a navigation target section id with an optional payload of any type.
 */
package it.obvara.android.rmc.navigation

data class NavigationCommand(val sectionId: Int, val data: Any? = null)
