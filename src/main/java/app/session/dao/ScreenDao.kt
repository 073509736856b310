package app.session.dao

import app.config.ScreenInfo
import app.model.ScreenRecording
import app.model2.Screen
import io.realm.RealmList
import kotlinx.coroutines.flow.Flow

interface ScreenDao {

    suspend fun saveScreens(screens: List<ScreenInfo>, recordings: List<ScreenRecording>)

    /**
     * This emits a non-null Screen, while observeScreens may emit a null list.
     */
    fun observeScreen(screenId: Long): Flow<Screen>

    fun observeScreens(): Flow<RealmList<Screen>?>

    suspend fun saveScreenName(screenId: Long, screenName: String)

    suspend fun deleteScreens(screenIds: List<Long>)
}
