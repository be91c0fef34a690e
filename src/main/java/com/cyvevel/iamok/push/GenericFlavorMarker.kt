package com.cyvevel.iamok.push

/**
 * Marker object for the generic push flavor.
 */
object GenericFlavorMarker
