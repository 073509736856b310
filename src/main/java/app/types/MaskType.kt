/*
 * Masking kinds, each holding the View class it applies to; EditText is itself a TextView
 * subclass.
 */
package app.types

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

enum class MaskType(val viewClass: Class<out View>) {
    TEXT_VIEW(TextView::class.java),
    EDIT_TEXT(EditText::class.java),
    IMAGE_VIEW(ImageView::class.java),
    WEB_VIEW(WebView::class.java),
    NO_MASK(TextView::class.java),
}
