/*
 * Declares an empty class that has no members, fields or behavior of its own.
 */
package com.obtevan.myandroidauto.music

class `LiveTrack$$ExternalSyntheticBackport0`
