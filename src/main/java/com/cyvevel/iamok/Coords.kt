package com.cyvevel.iamok

/** Latitude/longitude pair. */
data class Coords(val lat: Double, val lng: Double)
