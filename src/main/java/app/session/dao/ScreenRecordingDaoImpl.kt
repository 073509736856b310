/*
 * Stores and reads screen recordings in the default Realm, where each Screen row, keyed by
 * screenId, holds a list of Screenshot rows. Each write opens a Realm instance with use, so it is
 * closed once executeTransactionAwait returns. An exception inside the block cancels the whole
 * transaction. Reads send one detached copy into a callbackFlow and then wait for the collector to
 * leave. No later change is emitted.
 */
package app.session.dao

import app.config.ScreenInfo
import app.core.Logger
import app.model.ScreenRecording
import app.model2.Screen
import app.model2.Screenshot
import io.realm.Realm
import io.realm.RealmList
import io.realm.kotlin.executeTransactionAwait
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import java.util.concurrent.TimeUnit

class ScreenRecordingDaoImpl(val logger: Logger) : ScreenRecordingDao {

  /**
   * Deletes the screenshots through the first matching Screen before the Screen rows go. Deleting
   * a Realm object does not delete the objects its list links to.
   */
  override suspend fun removeScreenRecording(screenId: Long, screenName: String) {
    logger.log("💾 ScreenRecordingDao::removeScreen -> screenId: $screenId | screenName: $screenName")
    return Realm
        .getDefaultInstance().use { r ->
          r.executeTransactionAwait { realm ->
            realm
                .where(Screen::class.java)
                .equalTo("screenId", screenId)
                .findFirst()
                ?.screenshots
                ?.deleteAllFromRealm()

            realm
                .where(Screen::class.java,)
                .equalTo("screenId", screenId,)
                .findAll()
                .deleteAllFromRealm()
          }
        }
  }

  /**
   * Pairs screens and recordings by index with zip, and entries beyond the shorter list are
   * dropped. For example, 3 screens and 2 recordings write only 2 Screen rows.
   */
  override suspend fun addScreenshotsToScreen(
    screens: List<ScreenInfo>,
    recordings: List<ScreenRecording>
  ) {

    Realm.getDefaultInstance().use { r ->
      r.executeTransactionAwait { realm ->
        screens.zip(recordings)
            .forEach { (newScreen, newScreenRecording) ->
              val screenObject = Screen(
                  screenId = newScreen.id,
                  screenName = newScreen.name,
                  type = newScreen.type.value,
                  hasParentFragment = newScreen.hasParentFragment,
                  parent = newScreen.parent,
                  rootFilePath = newScreenRecording.rootFile.absolutePath
              )
              val screenshots = newScreenRecording.screenshots.map { newScreenshot ->
                Screenshot(
                    filePath = newScreenshot.file.absolutePath,
                    focusTime = newScreenshot.focusTimeInNanos
                )
                    .also {
                      logger.log("💾 REALM STACK saveScreenshots newScreenshotRealm: $it")
                    }
              }
                  .toList()
                  .toTypedArray()
                  .let { RealmList(*it) }

              // Passes screenId as the primary key value. If a Screen with that id already exists,
              // Realm throws and the transaction is rolled back.
              realm
                  .createObject(Screen::class.java, screenObject.screenId)
                  .apply {
                    screenName = screenObject.screenName
                    type = screenObject.type
                    hasParentFragment = screenObject.hasParentFragment
                    parent = screenObject.parent
                    rootFilePath = screenObject.rootFilePath
                  }
                  .screenshots
                  .apply {
                    screenshots.forEach {
                      logger.log("💾 ScreenRecordingDao::addScreenshotsToScreen filepath: ${it?.filePath} | focusTime: ${it?.focusTime}")
                    }
                    // Adding the unmanaged Screenshot objects to the managed list writes them into
                    // the Realm as new rows.
                    addAll(screenshots)
                  }
            }
      }
    }
  }

  override fun getAllScreenRecording(): Flow<RealmList<Screen>?> = callbackFlow {
    Realm.getDefaultInstance().use { realm ->
      val realmResults = realm
          .where(Screen::class.java)
          .findAll()

      // copyFromRealm detaches the rows so the collector can read them without this Realm
      // instance. The wrapped list is sent once, even when it is empty.
      trySend(realmResults?.let { RealmList(*realm.copyFromRealm(it).toList().toTypedArray()) }).isSuccess
      // keep the flow open until the collector goes away
      awaitClose {
        // Cancels the producer when the collector goes away, which lets use close the Realm.
        cancel()
      }
    }
  }

  override fun getScreenRecording(screenId: Long): Flow<Screen?> = callbackFlow {
    Realm.getDefaultInstance().use { realm ->
      val realmResults = realm
          .where(Screen::class.java)
          .equalTo("screenId", screenId)
          .findFirst()
      // Sends null when no Screen has this screenId.
      trySend(realmResults?.let { realm.copyFromRealm(it) }).isSuccess
      // keep the flow open until the collector goes away
      awaitClose {
        cancel()
      }
    }
  }

  override suspend fun removeAllScreenshotsExceptFirst(screenIds: List<Long>) {
    logger.log("💾 ScreenRecordingDao::removeAllScreenshotsExceptFirst -> screenId: $screenIds")
    return Realm
        .getDefaultInstance().use { r ->
          r.executeTransactionAwait { realm ->
            screenIds.forEach { id ->
              val screen = realm
                  .where(Screen::class.java)
                  .equalTo("screenId", id)
                  .findFirst()

              // Ids with no matching Screen, and screens with no screenshots, are skipped.
              screen
                  ?.screenshots
                  ?.takeIf { it.isNotEmpty() }
                  ?.let {
                    // the kept first screenshot gets a focus time of one second
                    it[0]?.focusTime = TimeUnit.SECONDS.toNanos(1L)
                    // The tail is copied into a plain list first, so removeAll does not read a
                    // view of the list it is shrinking. For example, 4 screenshots leave only the
                    // one at index 0 in the screen's list.
                    it.subList(1, it.size)
                        .toList()
                        .let(it::removeAll)
                  }
            }
          }
        }
  }
}
