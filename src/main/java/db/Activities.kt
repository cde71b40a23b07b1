/*
 * Extension that finishes an activity and removes its whole task.
 */
package db

import android.app.Activity

fun Activity.closeAndRemoveTask() {
    finishAndRemoveTask()
}
