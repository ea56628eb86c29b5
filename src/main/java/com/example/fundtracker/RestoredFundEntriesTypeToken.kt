/*
 * Captures List<FundEntry> as a Gson TypeToken for deserializing restored entry lists.
 */
package com.example.fundtracker

import com.example.fundtracker.model.FundEntry
import com.google.gson.reflect.TypeToken

class RestoredFundEntriesTypeToken : TypeToken<List<FundEntry>>()
