/*
 * Top-level functions compiled into a ComposeInlineCalls class, each a thin pass-through to one
 * Compose call: reading IntOffset.y, boxing a Dp, setting a value through an Updater, and applying
 * a height modifier.
 */
@file:JvmName("ComposeInlineCalls")

package unnamed

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

// Java-callable forms of the Compose inline-class calls ComposeHelpers makes: their own JVM names
// (getY-impl, box-impl, set-impl, height-3ABfNKs) can't be written in Java.

@JvmName("intOffsetY")
fun intOffsetY(offset: IntOffset): Int = offset.y

/**
 * Returning Any forces the Dp to be boxed instead of passed as a raw float.
 */
fun boxDp(value: Float): Any = Dp(value)

fun <T, V> setUpdater(composer: Composer, value: V, block: T.(V) -> Unit) = Updater<T>(composer).set(value, block)

fun heightDp(modifier: Modifier, height: Float): Modifier = modifier.height(Dp(height))
