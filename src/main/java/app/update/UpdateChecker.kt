/*
 * Reads update info once from a Firebase database reference, decides whether this build needs
 * updating, and stores the answer in the private "update" shared preferences. checkForUpdate
 * builds a Maybe chain that goes from snapshot to UpdateInfo, through a filter and the version
 * rule, and then saves the result on success. shouldUpdate reads the saved flag back.
 */
package app.update

import android.content.Context
import android.content.SharedPreferences
import app.chat.FirebaseRefs
import com.google.firebase.database.DataSnapshot
import db.observeSingleValue
import io.reactivex.Maybe
import xyz.garvira.vxm.utils.update.UpdateInfo

internal class UpdateChecker(context: Context) {

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("update", Context.MODE_PRIVATE)

    /**
     * Проверяет, нужно ли обновить приложение, и сохраняет результат
     */
    fun checkForUpdate(): Maybe<Boolean> {
        // The flag lives in the companion, so one check runs across all instances, and an
        // overlapping call gets Maybe.empty().
        if (checkInProgress) return Maybe.empty()
        checkInProgress = true
        val ref = FirebaseRefs.updateRef
        // The block passed to doFinally clears the flag so later calls can read again.
        return ref.observeSingleValue()
            .map(ParseUpdateInfo::toUpdateInfo)
            .filter(UpdateInfoToTrue::toBoolean)
            .map(ShouldUpdateCheck::isUpdateNeeded)
            .doOnSuccess(::saveShouldUpdate)
            .doFinally { checkInProgress = false }
    }

    /**
     * Maps the snapshot onto UpdateInfo with Firebase's class mapping.
     */
    private object ParseUpdateInfo {
        fun toUpdateInfo(snapshot: DataSnapshot): UpdateInfo {
            return snapshot.getValue(UpdateInfo::class.java)
        }
    }


    /**
     * Accepts every UpdateInfo, so the filter never turns a success into an empty Maybe.
     */
    private object UpdateInfoToTrue {
        fun toBoolean(updateInfo: UpdateInfo): Boolean {
            return true
        }
    }

    private object ShouldUpdateCheck {
        fun isUpdateNeeded(updateInfo: UpdateInfo): Boolean {
            var result = false
            val latestVersion = updateInfo.latestVersion
            // versionCode этой сборки
            val version = 59
            val versionsToUpdate = updateInfo.versionsToUpdate
            // The first matching branch wins, and a version equal to latestVersion means no update
            // whatever the condition. Otherwise, with versionsToUpdate = 60, exact gives false,
            // lessOrEqual gives false because 59 >= 60 fails, and greaterOrEqual gives true
            // because 59 <= 60. A condition that matches no branch leaves false.
            when {
                version == latestVersion -> result = false
                updateInfo.updateCondition == UpdateCondition.exact() -> if (version == versionsToUpdate) result = true
                updateInfo.updateCondition == UpdateCondition.lessOrEqual() -> if (version >= versionsToUpdate) result = true
                updateInfo.updateCondition == UpdateCondition.greaterOrEqual() -> if (version <= versionsToUpdate) result = true
                updateInfo.updateCondition == UpdateCondition.never() -> result = false
            }
            return result
        }
    }


    /**
     * Сохранить в shared preferences флаг устаревания приложения
     */
    private fun saveShouldUpdate(shouldUpdate: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean("shouldUpdate", shouldUpdate)
        // apply writes to disk asynchronously, but the in-memory value is visible to shouldUpdate
        // at once.
        editor.apply()
    }

    fun shouldUpdate(): Boolean {
        // Returns false until some check has saved a result.
        return sharedPreferences.getBoolean("shouldUpdate", false)
    }

    companion object {

        /**
         * Set when checkForUpdate is called, and cleared by doFinally when the chain succeeds,
         * fails, completes empty or is disposed.
         */
        private var checkInProgress: Boolean = false
    }
}
