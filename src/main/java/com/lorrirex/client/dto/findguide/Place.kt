/*
 * Meeting place name and coordinates, all nullable and Serializable.
 */
package com.lorrirex.client.dto.findguide

import java.io.Serializable

data class Place(val meetingPlace: String?, val meetingPlaceLatitude: Double?, val meetingPlaceLongitude: Double?) : Serializable
