package contract

import android.content.Intent

/**
 * Turns a raw activity result into the output type O. The library's caller hands in its own
 * subclass.
 */
public abstract class ActivityResultContract<I, O> {

    public abstract fun parseResult(intent: Intent?, resultCode: Int): O
}
