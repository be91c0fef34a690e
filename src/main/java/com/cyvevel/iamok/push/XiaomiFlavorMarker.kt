package com.cyvevel.iamok.push

/**
 * 小米版 flavor 标记类。
 */
class XiaomiFlavorMarker
