package mraid.power

/** Handed in by the library's caller. */
interface PowerSaveModeListener
