package com.example.fundtracker

import com.example.fundtracker.model.WatchlistItem
import com.google.gson.reflect.TypeToken

/** Gson 反序列化时用于确定自选列表类型 */
class WatchlistItemListType : TypeToken<List<WatchlistItem>>()
