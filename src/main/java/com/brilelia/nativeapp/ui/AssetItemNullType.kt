package com.brilelia.nativeapp.ui

// Default content type: every item shares the null type.
object AssetItemNullType : (Any?) -> Any? {
    /**
     * The argument is ignored; any value, including null, yields null.
     */
    override fun invoke(index: Any?): Any? = null
}
