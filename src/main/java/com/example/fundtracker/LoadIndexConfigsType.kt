/*
 * Gson type token for reading a list of IndexConfig entries.
 */
package com.example.fundtracker

import com.example.fundtracker.model.IndexConfig
import com.google.gson.reflect.TypeToken

class LoadIndexConfigsType : TypeToken<List<IndexConfig>>()
