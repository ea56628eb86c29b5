package com.example.fundtracker.ui.screens

/**
        懒加载列表的静态项提供器，对任何项都返回 null。
     */
object NullItemContentType : (Any?) -> Any? {
    /**
     * A null content type puts every item in the lazy list's one default type.
     */
    override fun invoke(item: Any?): Any? = null
}
