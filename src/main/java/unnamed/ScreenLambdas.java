package unnamed;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ScreenLambdas {
    /**
     * Static holders built once at class load with tracking off. Some reuse block sources that
     * also back the preview holders.
     */
    public static final ComposableLambda topBarLambda = ComposableLambdaKt.composableLambdaInstance(-1582487498, false, h0.g);
    public static final ComposableLambda actionLambda = ComposableLambdaKt.composableLambdaInstance(301285978, false, o0.e);
    public static final ComposableLambda contentLambda = ComposableLambdaKt.composableLambdaInstance(-1486328205, false, p0.e);
    public static final ComposableLambda fabLambda = ComposableLambdaKt.composableLambdaInstance(-564962504, false, q0.e);
    public static final ComposableLambda navLambda = ComposableLambdaKt.composableLambdaInstance(-2070461413, false, r0.e);
    public static final ComposableLambda drawerLambda = ComposableLambdaKt.composableLambdaInstance(-2070461413, false, s0.e);
    public static final ComposableLambda snackbarLambda = ComposableLambdaKt.composableLambdaInstance(1144857916, false, t0.e);
    public static final ComposableLambda bottomSheetLambda = ComposableLambdaKt.composableLambdaInstance(818822810, false, i0.i);
}
