package app.welvabex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each value is created once with the object, so every use passes the same lambda instance rather
 * than a new one. Receiver types must match the slot each one fills.
 */
object ComposableSingletonsJourneyScreenKt {
  internal val lambda_1812414660: @Composable RowScope.() -> Unit = { Text("保存") }

  internal val lambda_1325340934: @Composable RowScope.() -> Unit = { Text("取消") }

  internal val lambda_1741311445: @Composable () -> Unit = { Text("记一笔") }

  internal val lambda_592396187: @Composable () -> Unit = { Text("此刻有什么想记下的？") }

  internal val lambda_1944236923: @Composable () -> Unit = { Text("给照片写两句…") }

  /**
   * Same text as lambda_1325340934 but a separate value, so editing one label leaves the other
   * unchanged.
   */
  internal val lambda_695981651: @Composable RowScope.() -> Unit = { Text("取消") }

  internal val lambda_1905923772: @Composable RowScope.() -> Unit = { Text("保存") }

  internal val lambda_1193522942: @Composable RowScope.() -> Unit = { Text("导出") }

  internal val lambda_1344564842: @Composable () -> Unit = { Text("旅程与照片 ZIP") }

  internal val lambda_1135952385: @Composable () -> Unit = { Text("仅轨迹 GPX") }

  /**
   * The LazyItemScope receiver means this only fits lazy-list item content.
   */
  internal val lambda_457290068: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }

  /**
   * maxLines = 1 keeps these labels from wrapping onto a second line.
   */
  internal val lambda_1846271597: @Composable RowScope.() -> Unit = { Text("记一笔", maxLines = 1) }

  internal val lambda_429180060: @Composable RowScope.() -> Unit = { Text("拍照", maxLines = 1) }

  internal val lambda_1707023253: @Composable RowScope.() -> Unit = { Text("结束记录", maxLines = 1) }

  internal val lambda_549877121: @Composable RowScope.() -> Unit = { Text("完成") }

  internal val lambda_1533606664: @Composable () -> Unit = { Text("记录设置") }

  internal val lambda_1211562492: @Composable RowScope.() -> Unit = { Text("关于与致谢") }

  internal val lambda_292870496: @Composable RowScope.() -> Unit = { Text("关闭") }

  internal val lambda_1189644761: @Composable () -> Unit = { Text("WelvaBex · 遛弯日志") }
}
