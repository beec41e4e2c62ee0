/*
 * Declares an empty class with no fields or methods.
 */
package com.lorrirex.client.dto.findguide

class GuideLocationExternalSyntheticBackport0
