/*
 * Lays out the login form from state the caller owns: each field reads and writes its own
 * MutableState, and each field's TextStateUpdater is also given errorMessage. The done key and the
 * login button each get their own action object. Both are built from the same scope, loading flag,
 * error and result states, credentials and success callback, so both routes start a login with the
 * same inputs. The error and result lines appear only while their state is non-null, and the
 * button label is drawn from the loading state.
 */
package unnamed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The login form: account, password (hidden unless shown) and authorization-code fields, the
 * error and status texts, and the login button. The button and the keyboard's done action both
 * run validateAndLogin.
 */
@Composable
fun LoginFormContent(
    account: MutableState<String>,
    errorMessage: MutableState<String?>,
    password: MutableState<String>,
    authCode: MutableState<String>,
    loading: MutableState<Boolean>,
    showPassword: MutableState<Boolean>,
    scope: CoroutineScope,
    loginResult: MutableState<String?>,
    onLoginSuccess: () -> Unit
) {
    // One KeyboardActions value is built per composition and shared by the password and code
    // fields, so the done key on either field submits the form.
    val submit = KeyboardActions(onDone = KeyboardSubmitAction(scope, loading, errorMessage, loginResult, account, password, authCode, onLoginSuccess, 0))
    val fieldModifier = Modifier.fillMaxWidth()
    // The same 12dp rounded shape is used for all three fields and for the button, so they match.
    val fieldShape = RoundedCornerShape(12.dp)
    OutlinedTextField(
        value = account.value, onValueChange = TextStateUpdater(account, errorMessage),
        placeholder = { LoginAccountHint() }, singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        colors = InputFieldColors, shape = fieldShape, modifier = fieldModifier,
    )
    Spacer(Modifier.height(12.dp))
    // The visual transformation is chosen from showPassword on every recomposition. Flipping it
    // through the trailing toggle redraws the text masked or plain, while password.value stays the
    // same.
    OutlinedTextField(
        value = password.value, onValueChange = TextStateUpdater(password, errorMessage),
        placeholder = { LoginPasswordHint() }, singleLine = true,
        visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { VisibilityToggleButton(showPassword) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = submit,
        colors = InputFieldColors, shape = fieldShape, modifier = fieldModifier,
    )
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = authCode.value, onValueChange = TextStateUpdater(authCode, errorMessage),
        placeholder = { LoginAuthCodeHint() }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = submit,
        colors = InputFieldColors, shape = fieldShape, modifier = fieldModifier,
    )
    // Setting errorMessage back to null removes both this line and its spacer.
    errorMessage.value?.let {
        Spacer(Modifier.height(12.dp))
        Text(it, color = Color(0xFFDC2626), fontSize = 13.sp)
    }
    loginResult.value?.let {
        Spacer(Modifier.height(12.dp))
        Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
    }
    Spacer(Modifier.height(20.dp))
    Button(
        onClick = LoginButtonAction(scope, loading, errorMessage, loginResult, account, password, authCode, onLoginSuccess),
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = fieldShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF667EEA), contentColor = Color.White),
    ) {
        // with() enters the LoginButtonContent built around the loading state, so its Content
        // member is called in that object's scope.
        with(LoginButtonContent(loading)) { Content() }
    }
}
