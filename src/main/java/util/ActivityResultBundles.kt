package util

import android.os.Bundle
import android.os.Parcelable

public object ActivityResultBundles {

    /**
     * Reads the Parcelable stored under key, or null when the bundle holds none.
     */
    @Suppress("DEPRECATION")
    public fun getParcelable(key: String, bundle: Bundle): Parcelable? = bundle.getParcelable(key)
}
