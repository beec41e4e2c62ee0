/*
 * Excursion request with a required startDate plus nullable tourist position, meeting place and
 * duration.
 */
package com.lorrirex.client.dto.findguide

data class FreeExcursionRequest(val startDate: Long, val touristLatitude: Double?, val touristLongitude: Double?,
                                val meetingPlace: String?, val meetingPlaceLatitude: Double?,
                                val meetingPlaceLongitude: Double?, val duration: Int?)
