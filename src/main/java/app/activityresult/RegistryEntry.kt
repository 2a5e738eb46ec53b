/*
 * Pairs a contract that parses raw results into O with the callback that receives them.
 */
package app.activityresult

import contract.ActivityResultContract

public class RegistryEntry<O>(
    @JvmField public val contract: ActivityResultContract<*, O>,
    @JvmField public val callback: ActivityResultCallback<O>
)
