/*
 * Holds seventeen composable lambdas that are created once, when the object is initialized, so
 * every caller reuses the same instances instead of building a new lambda on each recomposition.
 * Each field wraps a block object through composableLambdaInstance with a fixed key and tracked
 * set to false. It then casts the result to the shape its callers expect: content with a RowScope
 * receiver, or plain content. Callers only read these fields, and nothing else here holds state or
 * needs a call order.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the logcat screen.
internal object `ComposableSingletons$LogcatComposeScreenKt` {

    /**
     * The key must stay distinct among these fields and unchanged between builds, because the
     * runtime uses it to identify this lambda's group. With tracked = false the instance does not
     * record its recompose scope, which suits a block that never changes. The cast is unchecked,
     * so a block of the wrong shape shows up only when it is invoked.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1740632551,
        tracked = false,
        block = LogcatLambda1,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Field index and block number do not match here: lambda_2 wraps LogcatLambda10 and lambda_10
     * wraps LogcatLambda2. Check the block name rather than assuming it from the field name.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1590769426,
        tracked = false,
        block = LogcatLambda10,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 945676647,
        tracked = false,
        block = LogcatLambda11,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1369504880,
        tracked = false,
        block = LogcatLambda12,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Function2 without RowScope: callers pass only the Composer and the Int change flags. The
     * same holds for lambda_9, lambda_12 and lambda_17.
     */
    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 76931132,
        tracked = false,
        block = LogcatLambda13,
    ) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1623377410,
        tracked = false,
        block = LogcatLambda14,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -89913459,
        tracked = false,
        block = LogcatLambda15,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -354560949,
        tracked = false,
        block = LogcatLambda16,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -2009222841,
        tracked = false,
        block = LogcatLambda17,
    ) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1715548202,
        tracked = false,
        block = LogcatLambda2,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 648917268,
        tracked = false,
        block = LogcatLambda3,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1731209456,
        tracked = false,
        block = LogcatLambda4,
    ) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -722564888,
        tracked = false,
        block = LogcatLambda5,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1534467311,
        tracked = false,
        block = LogcatLambda6,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1704051991,
        tracked = false,
        block = LogcatLambda7,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -376531687,
        tracked = false,
        block = LogcatLambda8,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * A new shared lambda follows this same pattern, with its own distinct key and a cast that
     * matches how its slot invokes it.
     */
    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1240703389,
        tracked = false,
        block = LogcatLambda9,
    ) as Function2<Composer, Int, Unit>
}
