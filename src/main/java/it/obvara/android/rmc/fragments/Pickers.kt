/*
 * One compile-time constant: a tag string equal to the time picker's class name.
 */
package it.obvara.android.rmc.fragments

const val TIME_PICKER_TAG = "TimePickerFragment"
