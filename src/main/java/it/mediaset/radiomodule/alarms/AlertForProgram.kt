package it.mediaset.radiomodule.alarms

/**
 * The programmes (id_programma) to notify when they go on air.
 */
class AlertForProgram(val ids: MutableSet<String> = mutableSetOf())

/**
 * The songs (Song.key()) to notify when they are played.
 */
class AlertForSong(val ids: MutableSet<String> = mutableSetOf())
