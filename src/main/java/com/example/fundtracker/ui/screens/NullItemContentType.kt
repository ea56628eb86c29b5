package com.example.fundtracker.ui.screens

/**
        懒加载列表的静态项提供器，对任何项都返回 null。
     */
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key lets the lazy list fall back to its default position-based key.
     */
    override fun invoke(item: Any?): Any? = null
}
