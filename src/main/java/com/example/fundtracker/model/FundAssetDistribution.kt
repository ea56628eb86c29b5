/*
 * Asset-mix shares held as display strings, each defaulting to "--".
 */
package com.example.fundtracker.model

data class FundAssetDistribution(
    val stock: String = "--",
    val cash: String = "--",
    val fund: String = "--",
    val other: String = "--"
)
