package unnamed;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Each holder is created once at class load with tracking off and shared by every use.
 */
public abstract class PreviewLambdas {
    public static final ComposableLambda headerLambda = ComposableLambdaKt.composableLambdaInstance(-1968044593, false, h0.f);
    public static final ComposableLambda footerLambda = ComposableLambdaKt.composableLambdaInstance(-782307000, false, i0.f);
    public static final ComposableLambda itemLambda = ComposableLambdaKt.composableLambdaInstance(1361129521, false, i0.g);
    public static final ComposableLambda emptyLambda = ComposableLambdaKt.composableLambdaInstance(1676603987, false, i0.h);
}
