/*
 * Holds fixed composable lambdas that draw the journey screen's Chinese labels, titles,
 * placeholders and one spacer. Each is an object field, so it is built once and every caller gets
 * the same instance rather than a new lambda on each call. The receiver type decides where each
 * one fits: RowScope lambdas go in row-content slots, the LazyItemScope one is a lazy list item,
 * and plain ones fit any slot.
 */
package app.welvabex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsJourneyScreenKt {
  internal val saveNoteLabel: @Composable RowScope.() -> Unit = { Text("保存") }

  internal val cancelNoteLabel: @Composable RowScope.() -> Unit = { Text("取消") }

  internal val noteTitle: @Composable () -> Unit = { Text("记一笔") }

  internal val notePlaceholder: @Composable () -> Unit = { Text("此刻有什么想记下的？") }

  internal val descriptionPlaceholder: @Composable () -> Unit = { Text("给照片写两句…") }

  /**
   * Same text as cancelNoteLabel but a separate value, so editing one label leaves the other
   * unchanged.
   */
  internal val cancelDescriptionLabel: @Composable RowScope.() -> Unit = { Text("取消") }

  internal val saveDescriptionLabel: @Composable RowScope.() -> Unit = { Text("保存") }

  internal val exportLabel: @Composable RowScope.() -> Unit = { Text("导出") }

  internal val exportBundleLabel: @Composable () -> Unit = { Text("旅程与照片 ZIP") }

  internal val exportGpxLabel: @Composable () -> Unit = { Text("仅轨迹 GPX") }

  /**
   * Adds a 12 dp vertical gap when used as a lazy list item.
   */
  internal val timelineEndSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }

  /**
   * maxLines = 1 here and in the next two labels keeps each on one line instead of wrapping.
   */
  internal val addNoteLabel: @Composable RowScope.() -> Unit = { Text("记一笔", maxLines = 1) }

  internal val takePhotoLabel: @Composable RowScope.() -> Unit = { Text("拍照", maxLines = 1) }

  internal val stopRecordingLabel: @Composable RowScope.() -> Unit = { Text("结束记录", maxLines = 1) }

  internal val settingsDoneLabel: @Composable RowScope.() -> Unit = { Text("完成") }

  internal val settingsTitle: @Composable () -> Unit = { Text("记录设置") }

  internal val aboutLabel: @Composable RowScope.() -> Unit = { Text("关于与致谢") }

  internal val aboutCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

  internal val aboutTitle: @Composable () -> Unit = { Text("WelvaBex · 遛弯日志") }
}
