/*
 * Ok holds the request code, result code and a non-null Intent; Empty holds nothing.
 */
package app.result

import android.content.Intent

sealed class ActivityResult {
    class Ok(val requestCode: Int, val resultCode: Int, val data: Intent) : ActivityResult()
    class Empty : ActivityResult()
}
