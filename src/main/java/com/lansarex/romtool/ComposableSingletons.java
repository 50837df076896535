package com.lansarex.romtool;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableSingletons {

    /**
     * Each key must stay unique and fixed for its lambda to keep its identity across
     * recompositions.
     */
    public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(
            -1713319479, false, ScreenContentLambda.toggleScreen);

    public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(
            -314187461, false, ScreenContentLambda.iconScreen);

    public static final ComposableLambda lambda3 = ComposableLambdaKt.composableLambdaInstance(
            425560816, false, AnimatedContentLambda.instance);
}
