package app.text

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.URLSpan

/**
 * Writes styled text (as HtmlCompat.fromHtml gives it) as markdown: bold as **text**, italic as
 * _text_, links as [text](url); other styles are dropped and the paragraph breaks that end the
 * text are trimmed.
 */
fun htmlToMarkdown(text: Spanned): String {
    val opens = HashMap<Int, StringBuilder>()
    val closes = HashMap<Int, StringBuilder>()
    fun mark(start: Int, end: Int, open: String, close: String) {
        if (start >= end) return
        opens.getOrPut(start) { StringBuilder() }.append(open)
        // Closing marks at one offset go in reverse order of their opening, so nesting holds.
        closes.getOrPut(end) { StringBuilder() }.insert(0, close)
    }
    for (span in text.getSpans(0, text.length, Any::class.java)) {
        val start = text.getSpanStart(span)
        val end = text.getSpanEnd(span)
        when {
            span is URLSpan -> mark(start, end, "[", "](" + span.url + ")")
            span is StyleSpan && span.style == Typeface.BOLD -> mark(start, end, "**", "**")
            span is StyleSpan && span.style == Typeface.ITALIC -> mark(start, end, "_", "_")
            span is StyleSpan && span.style == Typeface.BOLD_ITALIC -> mark(start, end, "**_", "_**")
        }
    }
    val out = StringBuilder()
    for (i in 0..text.length) {
        closes[i]?.let { out.append(it) }
        opens[i]?.let { out.append(it) }
        if (i < text.length) out.append(text[i])
    }
    return out.toString().trimEnd()
}
