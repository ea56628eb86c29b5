/*
 * An Exception that carries an AiErrorType, so callers can branch on the kind of failure.
 */
package com.example.fundtracker.model

class AiImportException(
    message: String,
    val errorType: AiErrorType,
    cause: Throwable? = null
) : Exception(message, cause)
