/*
 * Exception carrying the HTTP status code of an unsuccessful response.
 */
package com.lorrirex.guide.rest.errorhandling

class ApiException(val code: Int) : Exception()
