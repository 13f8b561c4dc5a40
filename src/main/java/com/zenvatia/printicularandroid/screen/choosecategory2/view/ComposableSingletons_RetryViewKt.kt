/*
 * Keeps one shared composable lambda instance for a RowScope content slot, under a fixed key and
 * with tracking off, so every use reuses the same object.
 */
package com.zenvatia.printicularandroid.screen.choosecategory2.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$RetryViewKt` {
   internal val `lambda$1538206684`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
         1538206684,
         false,
         `ComposableSingletons$RetryViewKt$lambda$1538206684$1`.INSTANCE
      ) as Function3<RowScope, Composer, Int, Unit>
}
