/*
 * Ties one registry key's callback to a lifecycle owner. On start it publishes the contract and
 * callback in the registry and delivers any result that arrived while stopped. On stop it drops
 * only the live entry, and on destroy it unregisters the key entirely.
 */
package app.activityresult

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import contract.ActivityResultContract

public class ActivityResultLifecycleObserver<I, O>(
    @JvmField val registry: ActivityResultRegistry,
    @JvmField val key: String,
    @JvmField val callback: ActivityResultCallback<O>,
    @JvmField val contract: ActivityResultContract<I, O>
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val keyToEntry = registry.keyToEntry

        if (Lifecycle.Event.ON_START == event) {
            val keyToSavedStates = registry.savedStates
            val pendingResults = registry.pendingResults
            keyToEntry[key] = RegistryEntry(contract, callback)
            // A result already stored as O is delivered once and removed first, so a later
            // ON_START does not deliver it again.
            if (pendingResults.containsKey(key)) {
                @Suppress("UNCHECKED_CAST")
                val pendingResult = pendingResults[key] as O
                pendingResults -= key
                callback.onActivityResult(pendingResult)
            }
            @Suppress("DEPRECATION")
            val activityResult: ActivityResult? = keyToSavedStates.getParcelable(key)
            if (activityResult != null) {
                keyToSavedStates.remove(key)
                callback.onActivityResult(contract.parseResult(activityResult.data, activityResult.resultCode))
            }
        } else if (Lifecycle.Event.ON_STOP == event) {
            // Pending and saved results are left untouched, so the next ON_START can still deliver
            // them.
            keyToEntry -= key
        } else if (Lifecycle.Event.ON_DESTROY == event) {
            registry.unregister(key)
        }
    }
}
