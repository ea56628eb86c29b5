/*
 * Gson type token for a string-keyed map of WatchPeriodReturnCache values.
 */
package com.example.fundtracker

import com.google.gson.reflect.TypeToken

class LoadWatchReturnCacheType : TypeToken<Map<String, FundViewModel.WatchPeriodReturnCache>>()
