/*
 * Static helpers that bundle short, fixed sequences of calls: combining hash terms, chaining
 * PathBuilder segments, joining strings through StringBuilder, and steps on a Compose Composer
 * such as storing remembered values and opening replaceable groups. The class has no fields, so no
 * state is shared between calls. Some Composer helpers return while a replaceable group they
 * opened is still open, so the caller has to continue and end those groups itself.
 */
package unnamed;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.foundation.text.selection.BaseTextPreparedSelection;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.CompositionScopedCoroutineScopeCanceller;
import androidx.compose.runtime.SkippableUpdater;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.PathBuilder;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.platform.InspectorInfo;
import androidx.compose.ui.platform.ValueElementSequence;
import androidx.compose.ui.unit.IntOffsetKt;

import java.util.List;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.CoroutineScope;

/**
 * Abstract and made only of static methods, so callers use it without creating instances.
 */
public abstract class ComposeHelpers {
    // Any non-null value fails the expected cast
    public static void assertNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Same rule as assertNull, typed for a CoroutineContext: only null passes.
     */
    public static void assertNullContext(kotlin.coroutines.CoroutineContext value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Returns (hash + Float.hashCode(dp)) * multiplier, the same value hashFloatCombine gives.
     * Float.hashCode uses the float's bit pattern, so 0.0f and -0.0f give different terms; with dp
     * 0f, hash 7 and multiplier 31 the result is 217.
     */
    public static int hashDpCombine(float dp, int hash, int multiplier) {
        return (hash + Float.hashCode(dp)) * multiplier;
    }

    /**
     * Ends the current subpath before starting a new one at (x, y), then draws a relative vertical
     * segment followed by a relative horizontal one; note that dy comes before dx in the parameter
     * list.
     */
    public static void closeAndMoveTo(PathBuilder pathBuilder, float x, float y, float dy, float dx) {
        pathBuilder.close();
        pathBuilder.moveTo(x, y);
        pathBuilder.verticalLineToRelative(dy);
        pathBuilder.horizontalLineToRelative(dx);
    }

    /**
     * Computes (factor * value + offset) * scale; value 2, factor 3, offset 1 and scale 0.5 give
     * 3.5.
     */
    public static float multiplyAddScale(float value, float factor, float offset, float scale) {
        return (factor * value + offset) * scale;
    }

    public static int hashFloatCombine(float value, int hash, int multiplier) {
        return multiplier * (hash + Float.hashCode(value));
    }

    /**
     * Chaining works from the inside out: hashIntCombine(b, a * 31, 31) equals 31 * (31 * a + b).
     */
    public static int hashIntCombine(int value, int hash, int multiplier) {
        return multiplier * (hash + Integer.hashCode(value));
    }

    /**
     * Clears the cached x in the selection state before reading the text length.
     */
    public static int resetAndGetTextLength(BaseTextPreparedSelection baseTextPreparedSelection) {
        baseTextPreparedSelection.getState().resetCachedX();
        return baseTextPreparedSelection.getAnnotatedString().getText().length();
    }

    public static int hashBooleanCombine(boolean value, int hash, int multiplier) {
        return multiplier * (hash + Boolean.hashCode(value));
    }

    /**
     * The x of offset is dropped and replaced by x, while its y is shifted by dy; offset (5, 10)
     * with dy 3 and x 7 gives (7, 13).
     */
    public static long intOffsetWithYShift(long offset, int dy, int x) {
        return IntOffsetKt.IntOffset(x, ComposeInlineCalls.intOffsetY(offset) + dy);
    }

    /**
     * Stores the new canceller as the composer's remembered value at the current slot and returns
     * that same instance, so the caller can use what was remembered.
     */
    public static CompositionScopedCoroutineScopeCanceller rememberCompositionScopeCanceller(CoroutineScope scope, Composer composer) {
        CompositionScopedCoroutineScopeCanceller compositionScopedCoroutineScopeCanceller = new CompositionScopedCoroutineScopeCanceller(scope);
        composer.updateRememberedValue(compositionScopedCoroutineScopeCanceller);
        return compositionScopedCoroutineScopeCanceller;
    }

    /**
     * Starts a fresh builder at (x, y), then adds relative segments: horizontal by dx, vertical by
     * dy, horizontal by dx2. From (0, 0) with dx 4, dy 2 and dx2 -4, the path ends at (0, 2).
     */
    public static PathBuilder createPathBuilder(float x, float y, float dx, float dy, float dx2) {
        PathBuilder pathBuilder = new PathBuilder();
        pathBuilder.moveTo(x, y);
        pathBuilder.horizontalLineToRelative(dx);
        pathBuilder.verticalLineToRelative(dy);
        pathBuilder.horizontalLineToRelative(dx2);
        return pathBuilder;
    }

    /**
     * The top-start box policy is remembered before the group with key is opened. The group stays
     * open on return.
     */
    public static MeasurePolicy rememberTopStartBoxPolicy(Alignment.Companion companion, boolean propagateMinConstraints, Composer composer, int changed, int key) {
        MeasurePolicy rememberBoxMeasurePolicy = BoxKt.rememberBoxMeasurePolicy(companion.getTopStart(), propagateMinConstraints, composer, changed);
        composer.startReplaceableGroup(key);
        return rememberBoxMeasurePolicy;
    }

    /**
     * Writes the value, boxed as Dp, under name, then returns the inspector's properties for the
     * next entry.
     */
    public static ValueElementSequence inspectDpProperty(float value, ValueElementSequence valueElementSequence, String name, InspectorInfo inspectorInfo) {
        valueElementSequence.set(name, ComposeInlineCalls.boxDp(value));
        return inspectorInfo.getProperties();
    }

    public static ValueElementSequence inspectBooleanProperty(boolean value, ValueElementSequence valueElementSequence, String name, InspectorInfo inspectorInfo) {
        valueElementSequence.set(name, value);
        return inspectorInfo.getProperties();
    }

    /**
     * Opens the outer group and then the inner one before reading the remembered value at the
     * inner group's first slot. The caller ends both, inner first.
     */
    public static Object getRememberedGroupValue(Composer composer, int outerKey, int innerKey) {
        composer.startReplaceableGroup(outerKey);
        composer.startReplaceableGroup(innerKey);
        return composer.rememberedValue();
    }

    public static String concatStringInt(String prefix, int value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concatStringIntChar(String prefix, int value, char suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String concatStringIntString(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    /**
     * For ("size=", 3, "x", 4) the result is "size=3x4".
     */
    public static String concatStringIntStringInt(String prefix, int first, String separator, int second) {
        return new StringBuilder(prefix).append(first).append(separator).append(second).toString();
    }

    /**
     * The caller's builder is changed in place and keeps the appended text after this returns.
     */
    public static String appendFloatCharToString(StringBuilder sb, float value, char suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendIntCharToString(StringBuilder sb, int value, char suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Returns the builder instead of a String so the caller can keep appending.
     */
    public static StringBuilder newStringBuilderIntString(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    /**
     * Adds three relative segments, then an absolute vertical line to y, and closes the subpath.
     * The returned node list covers the whole builder, including nodes added before this call.
     */
    public static List buildPathNodes(PathBuilder pathBuilder, float dx, float dy, float dx2, float y) {
        pathBuilder.horizontalLineToRelative(dx);
        pathBuilder.verticalLineToRelative(dy);
        pathBuilder.horizontalLineToRelative(dx2);
        pathBuilder.verticalLineTo(y);
        pathBuilder.close();
        return pathBuilder.getNodes();
    }

    /**
     * Each updater goes through its own composer argument, measure policy first and then resolved
     * locals. The composite-key-hash setter is returned for the caller to apply.
     */
    public static Function2 setNodeUpdaters(ComposeUiNode.Companion companion, Composer composer, MeasurePolicy measurePolicy, Composer composer2, CompositionLocalMap compositionLocalMap) {
        ComposeInlineCalls.setUpdater(composer, measurePolicy, companion.getSetMeasurePolicy());
        ComposeInlineCalls.setUpdater(composer2, compositionLocalMap, companion.getSetResolvedCompositionLocals());
        return companion.getSetCompositeKeyHash();
    }

    /**
     * The spacer's only size rule is the given height, applied to the modifier in dp.
     */
    public static void addSpacer(float height, Modifier.Companion companion, Composer composer, int changed) {
        SpacerKt.Spacer(ComposeInlineCalls.heightDp(companion, height), composer, changed);
    }

    /**
     * Stores value in the current remembered slot first, then has the composer apply block with
     * applyValue.
     */
    public static void rememberAndApply(int value, Composer composer, int applyValue, Function2 block) {
        composer.updateRememberedValue(value);
        composer.apply(applyValue, block);
    }

    /**
     * The block runs with the updater before the group with key is opened, so what it emits falls
     * outside that group.
     */
    public static void invokeUpdaterBlock(int changed, Function3 block, SkippableUpdater skippableUpdater, Composer composer, int key) {
        block.invoke(skippableUpdater, composer, changed);
        composer.startReplaceableGroup(key);
    }

    /**
     * Only y is absolute; dx and dx2 are offsets from the current point.
     */
    public static void addHorizontalVerticalSegments(PathBuilder pathBuilder, float dx, float y, float dx2) {
        pathBuilder.horizontalLineToRelative(dx);
        pathBuilder.verticalLineTo(y);
        pathBuilder.horizontalLineToRelative(dx2);
    }

    /**
     * Closes the current subpath, starts a new one at (x, y), and moves horizontally by dx before
     * an absolute vertical line to y2.
     */
    public static void closeMoveHorizontalVertical(PathBuilder pathBuilder, float x, float y, float dx, float y2) {
        pathBuilder.close();
        pathBuilder.moveTo(x, y);
        pathBuilder.horizontalLineToRelative(dx);
        pathBuilder.verticalLineTo(y2);
    }
}
