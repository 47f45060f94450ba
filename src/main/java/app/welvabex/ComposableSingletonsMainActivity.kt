/*
 * Holds fixed composable lambdas, each drawing one Text with a constant string. Because they are
 * vals of an object, each lambda is created once when the object is first used, and every caller
 * shares that same instance. The receiver type decides where a lambda fits: RowScope ones go only
 * inside a row scope, the LazyItemScope one only as lazy-list item content, and plain ones in any
 * composable slot.
 */
package app.welvabex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas (button labels, titles and texts) used by the main activity.
 */
object ComposableSingletonsMainActivityKt {
  /**
   * Text given no style or colour takes its size and colour from the caller's current local text
   * style, so these labels blend with the enclosing component.
   */
  internal val `lambda$_1397920782`: @Composable RowScope.() -> Unit = @Composable {
    Text("\u77E5\u9053\u4E86")
  }

  internal val `lambda$_2028712117`: @Composable () -> Unit = @Composable {
    Text("\u905B\u5F2F\u65E5\u5FD7")
  }

  /**
   * The error colour is read from the theme at each composition, not when the object is built, so
   * it follows whichever MaterialTheme wraps the caller.
   */
  internal val `lambda$334419901`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "\u5220\u9664\u8F68\u8FF9",
      color = MaterialTheme.colorScheme.error
    )
  }

  internal val `lambda$_7259013`: @Composable RowScope.() -> Unit = @Composable {
    Text("\u53D6\u6D88")
  }

  internal val `lambda$1204386774`: @Composable () -> Unit = @Composable {
    Text("\u5220\u9664\u8FD9\u6761\u8F68\u8FF9\uFF1F")
  }

  internal val `lambda$986020395`: @Composable RowScope.() -> Unit = @Composable {
    Text("\u4FDD\u5B58")
  }

  internal val `lambda$118093033`: @Composable RowScope.() -> Unit = @Composable {
    Text("\u653E\u5F03")
  }

  internal val `lambda$385936196`: @Composable () -> Unit = @Composable {
    Text("\u672A\u5B8C\u6210\u7684\u7167\u7247")
  }

  internal val `lambda$_48027485`: @Composable () -> Unit = @Composable {
    Text("\u4E0A\u6B21\u62CD\u6444\u7684\u7167\u7247\u8FD8\u672A\u5904\u7406\uFF0C\u53EF\u4EE5\u4FDD\u5B58\u6216\u653E\u5F03\u3002")
  }

  internal val `lambda$_1556153176`: @Composable () -> Unit = @Composable {
    // The size is in sp, so 22 scales with the user's font setting. Only this lambda and the next
    // one set a size; the rest inherit it.
    Text("\u2301", fontSize = 22.sp)
  }

  internal val `lambda$1807109893`: @Composable () -> Unit = @Composable {
    Text("\u51FA\u53D1")
  }

  internal val `lambda$1572134943`: @Composable () -> Unit = @Composable {
    Text("\u2261", fontSize = 22.sp)
  }

  internal val `lambda$_442429636`: @Composable () -> Unit = @Composable {
    Text("\u8F68\u8FF9")
  }

  internal val `lambda$34951270`: @Composable RowScope.() -> Unit = @Composable {
    Text("\u8BBE\u7F6E")
  }

  internal val `lambda$_764175837`: @Composable RowScope.() -> Unit = @Composable {
    Text("\u8BB0\u5F55\u4E2D")
  }

  /**
   * onSurfaceVariant is likewise looked up from the theme in effect at composition time.
   */
  internal val `lambda$_2106860188`: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
      text = "\u8D70\u5B8C\u4E00\u6BB5\u8DEF\uFF0C\u518D\u6765\u8FD9\u91CC\u56DE\u770B\u3002",
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }
}
