/*
 * A status code and its message, carried by MFResult.Fail.
 */
package com.cybefen.sdk.entity

data class MFError(val statusCode: Int, val errorMessage: String)
