package com.brilelia.nativeapp.ui

// Default content type for lazy items: none.
internal object NativeAuthFormNullKey : (Any?) -> Void? {
    /**
     * The argument is ignored, so every item shares one null content type.
     */
    override fun invoke(value: Any?): Void? = null
}
