package com.cyvevel.iamok.push

/**
 * HONOR flavor 占位标记类。
 */
class HonorFlavorMarker
