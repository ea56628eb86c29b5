/*
 * Failure categories an AI import can report, from configuration through network to server.
 */
package com.example.fundtracker.model

enum class AiErrorType {
    CONFIG,
    NETWORK_TIMEOUT,
    NETWORK_DNS,
    NETWORK_CONNECT,
    NETWORK_SSL,
    NETWORK,
    GATEWAY_TIMEOUT,
    GLM_ERROR,
    GLM_EMPTY,
    SERVER,
}
