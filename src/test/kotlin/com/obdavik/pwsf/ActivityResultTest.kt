/*
 * Checks that an ActivityResult survives a Parcel round trip, and that
 * ActivityResultLifecycleObserver, once added to a lifecycle, hands the stored results for its key
 * to the callback. The observer test seeds the registry's pendingResults and savedStates. It then
 * drives lifecycle events and checks both the delivered list and which registry maps still hold
 * the key.
 */
package com.obdavik.pwsf

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.activityresult.ActivityResult
import app.activityresult.ActivityResultLifecycleObserver
import app.activityresult.ActivityResultRegistry
import contract.ActivityResultContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityResultTest {
    private fun roundTrip(result: ActivityResult): ActivityResult {
        val parcel = Parcel.obtain()
        result.writeToParcel(parcel, 0)
        // Writing leaves the position at the end, so it must be rewound to 0 before the creator
        // reads the same bytes back.
        parcel.setDataPosition(0)
        return ActivityResult.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test fun parcelKeepsCodeAndIntent() {
        val back = roundTrip(ActivityResult(Intent("pick").putExtra("n", 3), Activity.RESULT_OK))
        assertEquals(Activity.RESULT_OK, back.resultCode)
        assertEquals("pick", back.data!!.action)
        assertEquals(3, back.data!!.getIntExtra("n", 0))
        val empty = roundTrip(ActivityResult(null, 42))
        assertEquals(42, empty.resultCode)
        assertNull(empty.data)
        assertEquals(2, ActivityResult.CREATOR.newArray(2).size)
    }

    private val contract = object : ActivityResultContract<String, String>() {
        // Encodes both inputs so the test can see that parsing happened: resultCode -1 with extra
        // v = "raw" gives "-1:raw", and a null Intent yields the text null after the colon.
        override fun parseResult(intent: Intent?, resultCode: Int) = "$resultCode:${intent?.getStringExtra("v")}"
    }

    @Test fun observerDeliversThroughLifecycle() {
        val registry = ActivityResultRegistry()
        val delivered = mutableListOf<String>()
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this)
        }
        owner.lifecycle.addObserver(ActivityResultLifecycleObserver(registry, "k", delivered::add, contract))
        registry.pendingResults["k"] = "parsed"
        registry.savedStates.putParcelable("k", ActivityResult(Intent().putExtra("v", "raw"), Activity.RESULT_OK))

        // Start first delivers the already parsed value unchanged, then runs the saved raw result
        // through the contract, and clears both stores for the key.
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals(listOf("parsed", "-1:raw"), delivered)
        assertTrue("k" in registry.keyToEntry)
        assertFalse("k" in registry.pendingResults || registry.savedStates.containsKey("k"))

        // Stop removes the entry, and a second start finds nothing stored, so the count stays at
        // two.
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertFalse("k" in registry.keyToEntry)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals(2, delivered.size)

        // A result still pending at destroy is dropped, not delivered.
        registry.pendingResults["k"] = "late"
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        assertFalse("k" in registry.keyToEntry || "k" in registry.pendingResults)
        assertEquals(2, delivered.size)
    }
}
