package unnamed;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class DialogLambdas {
    /**
     * Static holders built once at class load with fixed keys and tracking off.
     */
    public static final ComposableLambda dialogLambda = ComposableLambdaKt.composableLambdaInstance(34861559, false, k0.e);
    public static final ComposableLambda sheetLambda = ComposableLambdaKt.composableLambdaInstance(-2084604704, false, l0.e);
    public static final ComposableLambda listLambda = ComposableLambdaKt.composableLambdaInstance(553254335, false, m0.e);
}
