package app.activityresult

import android.os.Bundle

/**
 * Holds, per key, the live entry, the raw ActivityResults saved in a Bundle and the results
 * already parsed but not yet delivered.
 */
public class ActivityResultRegistry {
    @JvmField public val keyToEntry: MutableMap<String, RegistryEntry<*>> = HashMap()
    @JvmField public val savedStates: Bundle = Bundle()
    @JvmField public val pendingResults: MutableMap<String, Any?> = HashMap()

    public fun unregister(key: String) {
        keyToEntry -= key
        pendingResults -= key
        savedStates.remove(key)
    }
}
