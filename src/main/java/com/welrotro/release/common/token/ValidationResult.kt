/*
 * Pairs a validity flag with an optional error message for the caller.
 */
package com.welrotro.release.common.token

data class ValidationResult(
    val isValid: Boolean,
    val errorMessage: String?
)
