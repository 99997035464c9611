/*
 * Renders a form for changing the account password, gated by a code sent by email. Local Compose
 * state holds the three password fields, the code, a sending flag, a resend countdown, a loading
 * flag and one status message; every field edit clears that message. The send button calls the
 * nested sendCode, which requests a code for the stored account email and starts a 60-second
 * countdown on success. A LaunchedEffect keyed on the countdown ticks it down. The confirm button
 * validates the input locally, launches the change request, and on success returns to the previous
 * screen after a short pause.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.dorberix.SettingsManager
import com.dorberix.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ChangePasswordScreen(navController: NavController, settings: SettingsManager) {
    var currentPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var confirmPwd by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sendingCode by remember { mutableStateOf(false) }
    // Seconds left before another code may be requested; only 0 enables the send button.
    var countdown by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    // An empty msg hides the status line, and isError picks its colour.
    var msg by remember { mutableStateOf("") }
    var isError by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Each decrement changes the key, so the effect relaunches and waits another second. For
    // example, 60 reaches 0 after about 60 seconds, and then the effect does nothing until the
    // countdown is set again.
    LaunchedEffect(countdown) { if (countdown > 0) { kotlinx.coroutines.delay(1000); countdown-- } }

    // The email is checked before sendingCode is set, so a missing login shows an error and never
    // leaves the button stuck in its sending state.
    fun sendCode(scope: CoroutineScope) {
        val email = settings.authEmail
        if (email.isNullOrEmpty()) { msg = "未登录账号"; isError = true; return }
        sendingCode = true
        scope.launch {
            val api = ApiClient(settings.cloudUrl)
            // The result is split into a success flag and optional error text; a null error falls
            // back to a generic failure message.
            val (ok, err) = api.sendCode(email, "password")
            // Cleared before branching, so the button label reverts on either outcome.
            sendingCode = false
            // Setting countdown to 60 both disables the send button and starts the ticking effect.
            if (ok) { msg = "验证码已发送至 $email，5分钟内有效"; isError = false; countdown = 60 }
            else { msg = err ?: "验证码发送失败"; isError = true }
        }
    }

    Column(modifier = Modifier.fillMaxSize().screenTopInset()) {
        Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = { navController.popBackStack() }) { Text("←") }
            Spacer(Modifier.weight(1f))
            Text("修改账号密码", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.width(64.dp))
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Password fields keep only printable ASCII, at most 24 characters
            OutlinedTextField(
                value = currentPwd,
                onValueChange = { currentPwd = it.filter { c -> c >= ' ' && c < '\u007f' }.take(24); msg = ""; isError = false },
                label = { Text("当前密码") },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                enabled = !loading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Spacer(Modifier.height(12.dp))
            // This field uses the same filter, and its 24-character cap means the submit check can
            // only fail on the lower bound of 10.
            OutlinedTextField(
                value = newPwd,
                onValueChange = { newPwd = it.filter { c -> c >= ' ' && c < '\u007f' }.take(24); msg = ""; isError = false },
                label = { Text("新密码 (10-24 位)") },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                enabled = !loading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = confirmPwd,
                onValueChange = { confirmPwd = it.filter { c -> c >= ' ' && c < '\u007f' }.take(24); msg = ""; isError = false },
                label = { Text("确认新密码") },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                enabled = !loading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keeps the first 6 characters without filtering digits. The number keyboard does
                // not stop pasted text, and submit only trims the value.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.take(6); msg = ""; isError = false },
                    label = { Text("邮箱验证码") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    enabled = !loading,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // Enabled only while no change request or code request is running and no countdown
                // is active, so duplicate code requests cannot be sent.
                OutlinedButton(
                    onClick = { sendCode(scope) },
                    enabled = !loading && !sendingCode && countdown == 0,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    // Sending takes priority over the countdown, which takes priority over the
                    // default label.
                    Text(when { sendingCode -> "发送中..."; countdown > 0 -> "${countdown}s"; else -> "发送验证码" })
                }
            }
            if (msg.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(msg, color = if (isError) MaterialTheme.colorScheme.error else Color(0xFF16A34A), fontSize = 13.sp)
            }
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = {
                    when {
                        // Checks run in order and the first failing rule sets the message; the
                        // current password is not checked locally and may be empty.
                        newPwd.length !in 10..24 -> { msg = "新密码长度须为 10-24 位"; isError = true }
                        newPwd != confirmPwd -> { msg = "两次输入的新密码不一致"; isError = true }
                        code.isBlank() -> { msg = "请输入邮箱验证码"; isError = true }
                        else -> {
                            val email = settings.authEmail
                            // The login is checked again here because it is read at submit time;
                            // return@Button leaves only this click handler.
                            if (email.isNullOrEmpty()) { msg = "未登录账号"; isError = true; return@Button }
                            // While loading, all fields and both buttons are disabled until the
                            // request returns.
                            loading = true
                            scope.launch {
                                val api = ApiClient(settings.cloudUrl)
                                val (ok, err) = api.changePassword(email, currentPwd, newPwd, code.trim())
                                loading = false
                                // The 1200 ms delay keeps the success message visible before
                                // navigating back. Loading is already false, so the form is
                                // enabled again during that pause.
                                if (ok) { msg = "密码已修改"; isError = false; kotlinx.coroutines.delay(1200); navController.popBackStack() }
                                else { msg = err ?: "修改失败"; isError = true }
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
                enabled = !loading,
            ) {
                // A spinner replaces the label while the request runs.
                if (loading) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                else Text("确认修改")
            }
        }
    }
}
