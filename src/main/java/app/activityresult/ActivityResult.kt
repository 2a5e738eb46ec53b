/*
 * Holds an activity's result code and optional returned Intent so they can travel in a Parcel and
 * print readably. The companion exposes the Parcelable.Creator that Android looks up by the
 * CREATOR name.
 */
package app.activityresult

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

public class ActivityResult(
    @JvmField public val data: Intent?,
    @JvmField public val resultCode: Int
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun toString(): String = "ActivityResult{" +
            "resultCode=" + when (resultCode) {
                // Known codes print by name, e.g. -1 as RESULT_OK and 0 as RESULT_CANCELED; any
                // other code prints as its number.
                Activity.RESULT_OK -> "RESULT_OK"
                Activity.RESULT_CANCELED -> "RESULT_CANCELED"
                else -> "$resultCode"
            } + ", " +
            "data=${data}}"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // Field order is fixed: resultCode, then a presence flag (1 if data is set, 0 if null),
        // then the Intent's own fields only when present.
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<ActivityResult> = androidx.fragment.app.b_2(6)
    }
}
