package androidx.fragment.app

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import app.activityresult.ActivityResult

/**
 * Parcelable.Creator of app.activityresult.ActivityResult (created as b_2(6)). It reads the
 * layout ActivityResult.writeToParcel writes: resultCode, a 0/1 flag, then the Intent when the
 * flag is 1.
 */
public class b_2(@JvmField public val a: Int) : Parcelable.Creator<ActivityResult> {

    override fun createFromParcel(source: Parcel): ActivityResult {
        val resultCode = source.readInt()
        val data = if (source.readInt() == 0) null else Intent.CREATOR.createFromParcel(source)
        return ActivityResult(data, resultCode)
    }

    override fun newArray(size: Int): Array<ActivityResult?> = arrayOfNulls(size)
}
