package app.session.dao

import app.config.ScreenInfo
import app.model.ScreenRecording
import app.model2.Screen
import io.realm.RealmList
import kotlinx.coroutines.flow.Flow

interface ScreenRecordingDao {

    suspend fun addScreenshotsToScreen(screens: List<ScreenInfo>, recordings: List<ScreenRecording>)

    /**
     * This emits null when no Screen has the id, and getAllScreenRecording may emit a null list.
     */
    fun getScreenRecording(screenId: Long): Flow<Screen?>

    fun getAllScreenRecording(): Flow<RealmList<Screen>?>

    suspend fun removeScreenRecording(screenId: Long, screenName: String)

    suspend fun removeAllScreenshotsExceptFirst(screenIds: List<Long>)
}
