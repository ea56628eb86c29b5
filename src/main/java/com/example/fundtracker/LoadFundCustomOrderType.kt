/*
 * Gson type token that keeps the List<String> element type past erasure.
 */
package com.example.fundtracker

import com.google.gson.reflect.TypeToken

class LoadFundCustomOrderType : TypeToken<List<String>>()
