/*
 * Reduces a query such as "基金 ABC 110" to "基金", which keeps Chinese fund names while dropping
 * Latin letters, spaces and digits.
 */
package com.example.fundtracker

// 查询同时含有汉字和拉丁字母时，只保留汉字部分；否则返回去掉首尾空白的查询。

internal fun extractCjkQuery(query: String): String {
    val normalized = query.trim()
    val chineseQuery = buildString {
        normalized.forEach { character ->
            if (character in '\u4E00'..'\u9FFF' ||
                character in '\u3400'..'\u4DBF'
            ) {
                append(character)
            }
        }
    }
    val containsChinese = chineseQuery.isNotEmpty()
    // Only ASCII letters trigger the reduction, so "基金110" comes back unchanged.
    val containsAscii = normalized.any { character ->
        character in 'a'..'z' || character in 'A'..'Z'
    }
    return if (containsChinese && containsAscii) {
        chineseQuery
    } else {
        normalized
    }
}
