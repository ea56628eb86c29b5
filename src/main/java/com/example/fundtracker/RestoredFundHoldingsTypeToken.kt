/*
 * Captures List<FundHolding> as a Gson TypeToken for deserializing restored holding lists.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundHolding
import com.google.gson.reflect.TypeToken

class RestoredFundHoldingsTypeToken : TypeToken<List<FundHolding>>()
