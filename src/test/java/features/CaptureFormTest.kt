/*
 * Tests form capture on CaptureFormActivity, a vertical form of eight views. With TRACK_SCREEN and
 * TRACK_FORM consent, capture attaches focus listeners to the fields and finds views added later
 * when a scroll triggers a rescan. When the screen pauses, it uploads form-view, form-meta,
 * field-view and error records. Without form consent, or when the session is out of the analysis
 * sample, no listener is attached. tearDown resets the API's session settings and the sampling
 * result, because both are shared between tests.
 */
package features

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import app.config.SamplingResult
import app.core.ScreenRegistry
import app.observers.idleUntil
import app.observers.records
import app.observers.startCapture
import app.observers.types
import app.observers.uploadedRecords
import app.sampling.SamplingResultDataSource
import app.types.RecordingScope
import app.ui.getWidgetTypeFromView
import com.teldefen.arlottery.R
import api.standin.ApiStandIn
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import upload.UploadTestSupport.api

/**
 * Both EditTexts share R.id.title and come out as id_title1 and id_title2. The other widgets are
 * numbered per type: Switch and SwitchCompat become switch_1 and switch_2, and the later CheckBox
 * becomes checkbox_2.
 */
class CaptureFormActivity : Activity() {
    lateinit var form: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The window's first focus goes to the form itself, so each field's focus-in comes from the test.
            isFocusable = true
            addView(EditText(context).apply { id = R.id.title })
            addView(EditText(context).apply { id = R.id.title })
            addView(CheckBox(context))
            addView(Switch(context))
            addView(SwitchCompat(context))
            addView(RadioButton(context))
            addView(SeekBar(context))
            // The Button gets no field-view, so the seven original fields plus the added checkbox
            // make the eight expected.
            addView(Button(context))
        }
        setContentView(form)
    }
}

@RunWith(RobolectricTestRunner::class)
class CaptureFormTest {

    @After
    fun tearDown() {
        // Restores the shared defaults, which the sampling test changes.
        api.sessionInfoSettings = ApiStandIn.SessionInfoSettings()
        SamplingResultDataSource.setSamplingResult(SamplingResult())
    }

    @Test
    fun theFieldsOfATrackedScreenGiveFormFieldAndErrorEvents() {
        startCapture(RecordingScope.TRACK_SCREEN, RecordingScope.TRACK_FORM)
        val controller = Robolectric.buildActivity(CaptureFormActivity::class.java).setup()
        val form = controller.get().form
        val (email, confirm) = form.getChildAt(0) as EditText to form.getChildAt(1) as EditText
        // Listeners are attached asynchronously, so the test waits for the first field before
        // going on.
        idleUntil("the form listeners") { email.onFocusChangeListener != null }

        // A field added later is found by the next scan, after a scroll; the others are kept once.
        val extra = CheckBox(form.context).also { form.addView(it) }
        // What the view root does after a view scrolled.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }
            .invoke(form.viewTreeObserver)
        idleUntil("the rescan") { extra.onFocusChangeListener != null }
        // email then confirm gain focus. The first field-view record is expected to carry "in" as
        // "1".
        email.requestFocus()
        confirm.requestFocus()
        // This error is expected to produce one field-view-error for id_title2 and one
        // form-view-error with "er" as "1".
        confirm.error = "required"
        val screenId = ScreenRegistry.findScreenByName("CaptureFormActivity").id

        // The pause ends the screen, and only then are the form records uploaded.
        controller.pause()

        fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content
        // The field-view-error record is awaited, and once it is present every other record type
        // is checked.
        idleUntil("the form records") { uploadedRecords(screenId).any { it.text("type") == "field-view-error" } }
        val records = uploadedRecords(screenId)
        fun data(type: String) = records.filter { it.text("type") == type }.map { it["d"]!!.jsonObject }
        assertEquals(
            listOf("id_title1", "id_title2", "checkbox_1", "switch_1", "switch_2", "radiobutton_1", "seekbar_1", "checkbox_2"),
            data("field-view").map { it.text("s") },
        )
        assertEquals("1", data("field-view").first().text("in"))
        // form-meta lists the same eight fields that got field-view records.
        assertEquals(8, data("form-meta").single()["fields"]!!.jsonArray.size)
        assertEquals(listOf("CaptureFormActivity"), data("form-view").map { it.text("h") })
        assertEquals(listOf("1"), data("form-view-error").map { it.text("er") })
        assertEquals(listOf("id_title2"), data("field-view-error").map { it.text("s") })
        // Error entries are labelled with the type string of the view they belong to.
        assertEquals(
            listOf("form-view", "field-view"),
            listOf("form-view-error", "field-view-error").map { type -> records.single { it.text("type") == type }.text("t") },
        )
    }

    @Test
    fun formsNeedTheFormConsentAndAnalysisSampling() {
        val sdk = startCapture(RecordingScope.TRACK_SCREEN)
        val withoutConsent = Robolectric.buildActivity(CaptureFormActivity::class.java).setup()
        val withoutConsentId = ScreenRegistry.findScreenByName("CaptureFormActivity").id
        // Waiting for the screen record shows that capture ran, so the missing listener below
        // means forms were skipped.
        idleUntil("the screen") { "screen" in sdk.records(withoutConsentId).types() }
        assertNull(withoutConsent.get().form.getChildAt(0).onFocusChangeListener)
        withoutConsent.pause()

        // The session information puts the session out of sample (server decision, random method).
        api.sessionInfoSettings = ApiStandIn.SessionInfoSettings(sessionCookieFlags = 4, leadCookieFlags = 4)
        startCapture(RecordingScope.TRACK_SCREEN, RecordingScope.TRACK_FORM)
        // Waits until the session information has put the session out of sample.
        idleUntil("the sampling") { !SamplingResultDataSource.samplingResult.isAnalysisDataCollectable }
        val outOfSample = Robolectric.buildActivity(CaptureFormActivity::class.java).setup()
        // There is nothing to wait on here, so the test runs the main looper and real time for
        // about 200 ms before checking.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        assertNull(outOfSample.get().form.getChildAt(0).onFocusChangeListener)
        outOfSample.pause()
    }

    @Test
    fun widgetTypesFollowTheClassName() {
        val context = RuntimeEnvironment.getApplication().apply { setTheme(R.style.AppTheme) }
        val views = listOf(
            EditText(context), AppCompatEditText(context), CheckBox(context), AppCompatCheckBox(context),
            Switch(context), SwitchCompat(context), RadioGroup(context), RadioButton(context), SeekBar(context),
            AppCompatSeekBar(context), DatePicker(context), Spinner(context), ProgressBar(context), Button(context),
        )
        // AppCompat subclasses take their base type, and SwitchCompat maps to "switch" though it
        // does not extend Switch. A plain Button maps to "other" even though CheckBox, Switch and
        // RadioButton extend it and get their own types.
        assertEquals(
            listOf(
                "text", "text", "checkbox", "checkbox", "switch", "switch", "radiogroup", "radiobutton", "seekbar",
                "seekbar", "datepicker", "spinner", "progressbar", "other",
            ),
            views.map { it.getWidgetTypeFromView() },
        )
    }
}
