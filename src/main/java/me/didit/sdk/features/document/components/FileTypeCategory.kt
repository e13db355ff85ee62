/*
 * Sorts a file into a category by MIME type or file name extension and gives the drawable for it.
 * IMAGE is the fallback for anything unmatched, including a null MIME type and name, and it is the
 * only category whose icon is flagged not to show.
 */
package me.didit.sdk.features.document.components

import me.didit.sdk.R

/**
 * Document file type category for icon mapping.
 */
enum class FileTypeCategory {
    PDF,
    TIFF,
    CSV,
    XLSX,
    DOC,
    PPT,
    IMAGE;

    val iconResId: Int
        get() = when (this) {
            PDF -> R.drawable.ic_file_pdf
            TIFF -> R.drawable.ic_file_tiff
            CSV -> R.drawable.ic_file_csv
            XLSX -> R.drawable.ic_file_xlsx
            DOC -> R.drawable.ic_file_doc
            PPT -> R.drawable.ic_file_ppt
            IMAGE -> R.drawable.ic_document_upload
        }

    val shouldShowIcon: Boolean get() = this != IMAGE

    companion object {
        fun from(mimeType: String?, fileName: String? = null): FileTypeCategory {
            // Both inputs are lowercased, so "APPLICATION/PDF" or "SCAN.PDF" still match, and
            // nulls become empty strings that match no branch.
            val mime = mimeType?.lowercase() ?: ""
            val name = fileName?.lowercase() ?: ""
            // Branches are checked in order and the first match wins, so MIME "application/pdf"
            // with the name "a.docx" gives PDF.
            return when {
                mime == "application/pdf" || name.endsWith(".pdf") -> PDF
                mime == "image/tiff" || name.endsWith(".tiff") || name.endsWith(".tif") -> TIFF
                mime == "text/csv" || name.endsWith(".csv") -> CSV
                mime.contains("spreadsheet") || mime.contains("ms-excel") ||
                    name.endsWith(".xlsx") || name.endsWith(".xls") -> XLSX
                mime.contains("msword") || mime.contains("wordprocessingml") ||
                    name.endsWith(".doc") || name.endsWith(".docx") -> DOC
                mime.contains("powerpoint") || mime.contains("presentationml") ||
                    name.endsWith(".ppt") || name.endsWith(".pptx") -> PPT
                else -> IMAGE
            }
        }
    }
}
