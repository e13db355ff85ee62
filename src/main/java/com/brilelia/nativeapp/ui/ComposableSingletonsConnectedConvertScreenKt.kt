/*
 * Holds fixed pieces of Compose UI for conversion flows: button labels, lazy-list rows, and dialog
 * titles and prompts. Each piece is a stateless composable lambda stored in a val. Because they
 * live in an object, each lambda is built once, when the object is first accessed, and the same
 * instance is returned on every use. The receiver type decides where a lambda fits: RowScope for
 * row-based slots such as Material 3 button content, LazyItemScope for lazy-list items, and no
 * receiver for plain slots.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.muted

/**
 * Members are referenced by their exact backticked names, so renaming one means every reference to
 * it must change too.
 */
internal object ComposableSingletonsConnectedConvertScreenKt {
  internal val `lambda$1061789080`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Sign in")
  }

  /**
   * No progress value is passed, so Material 3 draws an indeterminate animation stretched to the
   * item's full width.
   */
  internal val `lambda$-1092742576`: @Composable LazyItemScope.() -> Unit = @Composable {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val `lambda$-612542585`: @Composable LazyItemScope.() -> Unit = @Composable {
    StatusNote(text = "The request outcome is uncertain. Check conversion history before submitting another request.", error = true)
  }

  internal val `lambda$-2146963091`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "I reviewed conversion history")
  }

  internal val `lambda$-767188734`: @Composable LazyItemScope.() -> Unit = @Composable {
    // muted comes from the design package; the 30-day period is literal text, not derived from any
    // value in this code.
    Text(
        text = "Funds stay reserved until execution, cancellation or expiry after 30 days.",
        color = muted
    )
  }

  internal val `lambda$-1843715281`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Review limit conversion")
  }

  internal val `lambda$-1594817810`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Preview conversion")
  }

  internal val `lambda$-234920860`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Review conversion")
  }

  internal val `lambda$-1351947889`: @Composable LazyItemScope.() -> Unit = @Composable {
    EmptyState(title = "No conversion pairs", text = "Try again later to see supported conversion pairs.")
  }

  internal val `lambda$1534023880`: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(text = "Recent conversions",
        style = MaterialTheme.typography.titleMedium)
  }

  internal val `lambda$-614376951`: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(text = "Active limit conversions",
        style = MaterialTheme.typography.titleMedium)
  }

  /**
   * Same label as lambda$2135273855 but a separate instance, so editing one text leaves the other
   * unchanged.
   */
  internal val `lambda$249004135`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel order")
  }

  /**
   * Has no receiver, unlike the button labels, so it fits plain composable slots rather than row
   * content.
   */
  internal val `lambda$-1889457492`: @Composable () -> Unit = @Composable {
    Text(text = "Confirm conversion")
  }

  internal val `lambda$1731818327`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Convert now")
  }

  internal val `lambda$-1027752299`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
  }

  /**
   * A question-form title with no receiver, in the same shape as the other dialog titles here.
   */
  internal val `lambda$2139897346`: @Composable () -> Unit = @Composable {
    Text(text = "Place limit conversion?")
  }

  internal val `lambda$744034605`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Place limit order")
  }

  internal val `lambda$-1221952149`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Back")
  }

  internal val `lambda$-1379321782`: @Composable () -> Unit = @Composable {
    Text(text = "Cancel conversion order?")
  }

  internal val `lambda$2135273855`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel order")
  }

  internal val `lambda$276865793`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Keep order")
  }
}
