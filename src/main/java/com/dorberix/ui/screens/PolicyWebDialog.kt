/*
 * Shows a web page inside a full-screen dialog, under a header row with the page title and a close
 * button. The close button, a back press and an outside tap all go through onDismiss, so the
 * caller decides whether the dialog stays shown. The WebView is built once in AndroidView's
 * factory and loads url there, so a later url from recomposition does not reload it. The plain
 * WebViewClient keeps link navigation inside this view.
 */
package com.dorberix.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** 站内阅读协议页：标题 + 关闭按钮，下方 WebView 加载 url */
@Composable
fun PolicyWebDialog(title: String, url: String, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the Surface fill the screen less its 16dp padding,
    // instead of the platform's narrower dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().padding(16.dp), shape = RoundedCornerShape(12.dp)) {
            Column {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = onDismiss, content = PolicyWebDialogCloseButton)
                }
                AndroidView(
                    factory = { ctx -> WebView(ctx).apply { webViewClient = WebViewClient(); loadUrl(url) } },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
