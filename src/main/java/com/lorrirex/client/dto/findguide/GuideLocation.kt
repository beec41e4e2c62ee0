/*
 * Guide location with id, coordinates, and nullable address and altName.
 */
package com.lorrirex.client.dto.findguide

data class GuideLocation(val id: Long, val longitude: Double, val latitude: Double, val address: String?, val altName: String?)
