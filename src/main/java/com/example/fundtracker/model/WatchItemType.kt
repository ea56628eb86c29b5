/*
 * Tells fund entries from stock entries; WatchSearchResult holds it in type.
 */
package com.example.fundtracker.model

enum class WatchItemType {
    FUND,
    STOCK
}
