/*
 * Collects form-interaction analytics per screen name from the widgets of the current activity.
 * initialize must run first, because canTrackAnalytics and both public entry points read its
 * lateinit dependencies. trackForm checks form-tracking consent and sampling, then on the ui
 * dispatcher calls setupForm. setupForm creates the screen's FormData, FormView and name counter
 * once, then scanFormElements walks the view tree, names each new visible widget, records a
 * FieldView and hands the view to a type-specific listener helper. unTrackForm saves the screen's
 * events through saveForm, drops all per-screen state, then detaches the listeners; trackedViews
 * is shared across screens so that rescans skip views that already have listeners.
 */
package features

import android.content.res.Resources
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.descendants
import app.core.ScreenRegistry
import app.lifecycle.ActivityTracker
import app.model.BaseEvent
import app.model.FieldView
import app.model.FieldViewErrorEvent
import app.model.FormData
import app.model.FormElementData
import app.model.FormView
import app.model.FormViewError
import app.sampling.SamplingResultDataSource
import app.sdk.core.SdkCore
import app.types.ElementType
import app.types.MaskingMode
import app.ui.hasTrackForm
import app.ui.getWidgetTypeFromView
import customer.consent.MemoryConsentDataSource
import form.CheckBoxElement
import form.EditTextElement
import form.FormElement
import form.RadioButtonElement
import form.SeekBarElement
import form.SwitchElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date

object FormAnalytics {
    /**
     * Each lateinit dependency is assigned only in initialize; reading one earlier throws
     * UninitializedPropertyAccessException, which the first canTrackAnalytics call would do.
     */
    private lateinit var coreSdk: SdkCore
    private lateinit var sdkSession: CoroutineScope
    private lateinit var screenInfoDataSource: ScreenRegistry
    private lateinit var customerConsentDataSource: MemoryConsentDataSource
    private lateinit var samplingResultDataSource: SamplingResultDataSource

    /**
     * initialize always sets the mode to ALL and the screen list to empty; with ALL the list is
     * never consulted.
     */
    private lateinit var formTrackingType: MaskingMode
    private lateinit var formsToBeTracked: List<String>
    /**
     * These maps are keyed by screen name. setupForm and scanFormElements fill them, and
     * unTrackForm removes each screen's entries.
     */
    private val formsByScreen = mutableMapOf<String, FormData>()
    private val formViews = mutableMapOf<String, FormView>()
    /**
     * Each value is an immutable list that is replaced by a longer copy whenever a field is added,
     * never mutated in place.
     */
    private val formFieldViews = mutableMapOf<String, List<FieldView>>()
    private val formViewErrors = mutableMapOf<String, FormViewError>()
    private val fieldViewErrors = mutableMapOf<String, List<FieldViewErrorEvent>>()
    /**
     * Keyed by a field's label (its generated resource name); unTrackForm uses that label to find
     * the watcher to remove from the EditText and then deletes the entry.
     */
    val textWatchers = mutableMapOf<String, TextWatcher>()
    /**
     * For each screen, a count per base name; the count is appended to the base name so that
     * repeated ids or unnamed widgets still get distinct labels within one screen.
     */
    private val formResourceCounts = mutableMapOf<String, MutableMap<String, Int>>()
    /**
     * Every view that has already been given listeners, across all screens; lookups use
     * List.contains, so each check is linear in the number of tracked views.
     */
    private val trackedViews = mutableListOf<View>()

    /**
     * Builds a log line from the method name and, only when dataMap is non-empty, appends the
     * category and every entry. For example, ("saveForm", mapOf("events" to 3), "x") ends with "
     * -> x events: 3 | ". With an empty map the category is ignored.
     */
    private fun buildLogMessage(
        methodName: String,
        dataMap: Map<String, Any> = mutableMapOf(),
        category: String = "",
    ): String {
        var message = "\uD83D\uDCCB FeatureFormAnalytics::$methodName method called"

        if (dataMap.isNotEmpty()) {
            message += " -> $category "
            for ((key, value) in dataMap) {
                message += "$key: $value | "
            }
        }

        return message
    }

    /**
     * An absent key counts from 0, so the first occurrence of a name stores 1 and the next stores
     * 2. The map must be non-null; setupForm creates it before any scan of a new screen.
     */
    private fun incrementResourceCount(
        map: MutableMap<String, Int>?,
        key: String,
    ) {
        val hasKey = map?.containsKey(key)
        val currentCount = if (hasKey!!) map!![key] else 0
        map!![key] = currentCount!! + 1
    }

    /**
     * True only when the stored consents allow form tracking and the sampling result marks
     * analysis data as collectable; each step is logged, and sampling is not read when consent is
     * missing.
     */
    private fun canTrackAnalytics(): Boolean {
        val acceptFormTracking = customerConsentDataSource.consents.hasTrackForm()
        coreSdk.logger.log(
            buildLogMessage(
                "canCollectAnalysisData acceptFormTracking: $acceptFormTracking",
            ),
        )
        if (acceptFormTracking) {
            val isAnalysisDataCollectable = samplingResultDataSource.samplingResult.isAnalysisDataCollectable
            coreSdk.logger.log(buildLogMessage("isAnalysisDataCollectable: $isAnalysisDataCollectable"))
            if (isAnalysisDataCollectable) {
                return true
            }
            return false
        }
        return false
    }

    /**
     * Returns the same object, so the call can be chained; the assignments happen inside apply.
     */
    fun initialize(
        coreSdk: SdkCore,
        sdkSession: CoroutineScope,
        screenInfoDataSource: ScreenRegistry,
        customerConsentDataSource: MemoryConsentDataSource,
        samplingResultDataSource: SamplingResultDataSource,
    ): FormAnalytics =
        this.apply {
            this.coreSdk = coreSdk
            this.sdkSession = sdkSession
            this.screenInfoDataSource = screenInfoDataSource
            this.customerConsentDataSource = customerConsentDataSource
            this.samplingResultDataSource = samplingResultDataSource
            // Calling initialize again replaces every dependency and resets the mode and screen
            // list. The per-screen maps and trackedViews are left as they were. Forms are tracked
            // on every screen; the form-tracking consent and sampling decide (canTrackAnalytics).
            formTrackingType = MaskingMode.ALL
            formsToBeTracked = listOf()
        }

    /**
     * The consent and sampling check runs on the caller's thread before launching. The scan itself
     * runs in sdkSession on coreSdk's ui dispatcher, where the view tree is read and listeners are
     * attached.
     */
    internal fun trackForm(screenName: String) {
        if (canTrackAnalytics()) {
            sdkSession.launch {
                withContext(coreSdk.dispatchers.ui) {
                    // form tracking has been activated for all screens
                    if (formTrackingType == MaskingMode.ALL) {
                        coreSdk.logger.log(buildLogMessage("trackForm"))
                        coreSdk.logger.log(
                            buildLogMessage(
                                "trackForm",
                                mapOf("currentScreen" to screenName),
                            ),
                        )
                        setupForm(screenName)
                    } else {
                        // form tracking active only on specific screens
                        if (formsToBeTracked.contains(screenName)) {
                            coreSdk.logger.log(buildLogMessage("trackForm"))
                            coreSdk.logger.log(
                                buildLogMessage(
                                    "trackForm",
                                    mapOf("currentScreen" to screenName),
                                ),
                            )
                            setupForm(screenName)
                        }
                    }
                }
            }
        }
    }

    /**
     * On the first call for a screen, this creates its form metadata, resource counter and
     * FormView, then scans. Later calls only rescan, so views that appeared since the last scan
     * are picked up. For screen "Login", both title and description become "form-for-Login" and
     * formId becomes "Login".
     */
    private fun setupForm(screenName: String) {
        coreSdk.logger.log(buildLogMessage("addForm"))
        if (!formsByScreen.containsKey(screenName)) {
            val meta =
                FormData().apply {
                    title = "form-for-$screenName"
                    description = "form-for-$screenName"
                    fields = mutableListOf()
                    version = 1
                    formId = screenName
                }
            formsByScreen[screenName] = meta
            // A fresh counter for each new form makes label numbering restart at 1 for every
            // screen that is tracked again after unTrackForm.
            formResourceCounts[screenName] = mutableMapOf()
            formViews[screenName] =
                FormView().apply {
                    header = screenName
                }
            val formElements = formsByScreen[screenName]
            scanFormElements(screenName, formElements!!)
        } else {
            coreSdk.logger.log(buildLogMessage("addForm scroll"))
            // if form is already regitered will get the current one
            // and will rescan the layout to find possible new views
            // do not re attaches listeners on views that already has listeners
            // attached
            formsByScreen[screenName]?.let { formElements ->
                scanFormElements(screenName, formElements)
            }
        }
        // trackedViews spans all screens, so this count includes views tracked on other screens
        // that are still registered.
        coreSdk.logger.log(
            buildLogMessage(
                "Form views",
                mapOf(
                    "count" to trackedViews.size,
                    "views" to trackedViews.toString(),
                ),
            ),
        )
    }

    /**
     * Nothing is scanned when ActivityTracker has no current activity. Candidates are all
     * descendants of the window's root view whose widget type is not OTHER and whose own
     * visibility flag is VISIBLE; a parent's visibility is not checked.
     */
    private fun scanFormElements(
        screenName: String,
        formMeta: FormData,
    ) {
        coreSdk.logger.log(buildLogMessage("findFormElements"))
        coreSdk.logger.log(
            buildLogMessage(
                "findFormElements",
                mapOf(
                    "screenName" to screenName,
                    "formMeta" to formMeta,
                ),
            ),
        )
        // Guarantees the field-view list exists before any append for this screen.
        if (!formFieldViews.containsKey(screenName)) {
            formFieldViews[screenName] = mutableListOf()
        }

        ActivityTracker.activity?.let { activity ->
            var visibleFormViewElements =
                (
                    activity.window.decorView.rootView as ViewGroup
                )
                    .descendants
                    .toList()
                    .filter { it ->
                        it.getWidgetTypeFromView() != ElementType.OTHER.value &&
                            it.visibility == View.VISIBLE
                    }
            coreSdk.logger.log(
                buildLogMessage("COUNT VISIBLE FORM ELEMENTS -> ${visibleFormViewElements.size}"),
            )

            visibleFormViewElements.forEachIndexed { index, formView ->
                coreSdk.logger.log(
                    buildLogMessage(
                        "WIDGET CLASS -> ${formView::class.simpleName} | ${formView::class.qualifiedName}",
                    ),
                )

                // Views seen in an earlier scan are skipped, so a rescan neither duplicates fields
                // nor attaches listeners twice. index still counts the skipped views.
                if (trackedViews.contains(formView)) return@forEachIndexed

                trackedViews.add(formView)

                val formElementType = formView.getWidgetTypeFromView()

                coreSdk.logger.log(
                    buildLogMessage(
                        "findFormElements",
                        mapOf(
                            "activity" to activity::class.java.simpleName,
                            "formElementType" to formElementType,
                            "view" to formView.toString(),
                            "index" to index,
                        ),
                    ),
                )

                val formElement =
                    FormElementData().apply {
                        elementType = formElementType
                    }

                coreSdk.logger.log(buildLogMessage("getResourceName", mapOf("form type" to formElementType)))
                // The label is resource type plus entry name plus the per-screen count. A view
                // with id entry "email" of type "id" becomes "id_email1", and a second view with
                // the same id becomes "id_email2". When the id has no resource (for example
                // View.NO_ID), Resources throws NotFoundException, and the widget type string T is
                // counted instead, giving "T_1", "T_2".
                val resourceName =
                    try {
                        val name =
                            "${formView.resources.getResourceTypeName(formView.id)}_" +
                                formView.resources.getResourceEntryName(formView.id)

                        incrementResourceCount(formResourceCounts[screenName], name)
                        "$name${formResourceCounts[screenName]?.get(name)}".also {
                            coreSdk.logger.log(
                                buildLogMessage(
                                    "getResourceName",
                                    mapOf(
                                        "resourceName" to it,
                                        "formResourcesNames" to formResourceCounts.toString(),
                                    ),
                                ),
                            )
                        }
                    } catch (e: Resources.NotFoundException) {
                        coreSdk.logger.log(buildLogMessage("getResourceName RESOURCE NOT FOUND!!!!"))

                        incrementResourceCount(formResourceCounts[screenName], formElementType)
                        ("${formElementType}_${formResourceCounts[screenName]?.get(
                            formElementType,
                        )}" +
                            "")
                            .also {
                                coreSdk.logger.log(
                                    buildLogMessage(
                                        "getResourceName",
                                        mapOf(
                                            "resourceName" to it,
                                            "formResourcesNames" to formResourceCounts.toString(),
                                        ),
                                    ),
                                )
                            }
                    }

                // The resource key is the same string as the label, so fields are identified by
                // this generated name.
                formElement.resourceName = resourceName
                formElement.resourceKey = formElement.resourceName

                coreSdk.logger.log(
                    buildLogMessage(
                        "findFormElements",
                        mapOf(
                            "formElement" to formElement.toString(),
                        ),
                    ),
                )

                // The element is appended by building a new list; if the form's fields are null,
                // the list starts with just this element.
                val currentScreenFormFields = formsByScreen[screenName]?.fields
                val updatedFormFields =
                    if (currentScreenFormFields == null) {
                        listOf(formElement)
                    } else {
                        (currentScreenFormFields + formElement)
                    }
                formsByScreen[screenName]?.let { formFields ->
                    formFields.fields = updatedFormFields
                }

                // fieldHeader is the form id, which equals the screen name. startTime is the
                // discovery moment in epoch milliseconds from Date().time.
                val fView =
                    FieldView().apply {
                        fieldHeader = formMeta.formId
                        label = formElement.resourceName
                        view = formView
                        startTime = Date().time
                    }

                coreSdk.logger.log(buildLogMessage("findFormElements", mapOf("fView" to fView.toString())))
                // The list was created above; the null branch only covers a concurrent removal of
                // the key.
                val fieldViews = formFieldViews[screenName]
                formFieldViews[screenName] =
                    (
                        if (fieldViews == null) {
                            listOf(fView)
                        } else {
                            (fieldViews + fView)
                        }
                    )

                coreSdk.logger.log(
                    buildLogMessage(
                        "enableFieldViewListeners",
                        mapOf(
                            "fieldView" to fView.toString(),
                            "type" to formView.getWidgetTypeFromView(),
                        ),
                    ),
                )
                // Each helper receives the view, its FieldView and the logger. Types not matched
                // here, such as BUTTON, get only FormElement's focus-listener setup.
                when (formView.getWidgetTypeFromView()) {
                    ElementType.TEXT.value -> EditTextElement(formView, fView, coreSdk.logger).attachListeners()
                    ElementType.CHECKBOX.value -> CheckBoxElement(formView, fView, coreSdk.logger).init()
                    ElementType.SWITCH.value -> SwitchElement(formView, fView, coreSdk.logger).init()
                    ElementType.SEEK_BAR.value -> SeekBarElement(formView, fView, coreSdk.logger).bindSeekBarListener()
                    ElementType.RADIO_BUTTON.value -> RadioButtonElement(formView, fView, coreSdk.logger).init()
                    else -> FormElement<String>(formView, fView, coreSdk.logger).setupFocusListener()
                }

                // update form data
                formsByScreen[screenName]?.let {
                    // formId is set to the same screen name that setupForm assigned.
                    it.formId = screenName
                }
            }
        }
    }

    /**
     * Saves the screen's form (form-meta), its view (form-view) and each tracked field
     * (field-view) under the id of the screen registered with this name. Each field still
     * showing an error (TextView.error) adds a field-view-error, and the form then a
     * form-view-error whose code counts them. A screen without form fields saves nothing.
     */
    private suspend fun saveForm(screenName: String) {
        // Returns without saving when the screen was never set up or has no recorded fields.
        val formData = formsByScreen[screenName] ?: return
        val fieldViews = formFieldViews[screenName].orEmpty()
        if (fieldViews.isEmpty()) return
        // Errors are recomputed from the views' current state at save time, replacing any earlier
        // list. For example, with three fields of which two show an error, there are two
        // FieldViewErrorEvents with errorCode 1 and one FormViewError with errorCode 2.
        fieldViewErrors[screenName] =
            fieldViews
                .filter { (it.view as? TextView)?.error != null }
                .map { FieldViewErrorEvent(fieldHeader = it.fieldHeader, label = it.label, errorCode = 1) }
        val fieldErrors = fieldViewErrors[screenName].orEmpty()
        if (fieldErrors.isNotEmpty()) {
            formViewErrors[screenName] = FormViewError(header = screenName, errorCode = fieldErrors.size)
        }
        // Event order is form data, form view, field views, form error, then field errors;
        // listOfNotNull drops a missing form view or form error.
        val events: List<BaseEvent> =
            listOfNotNull(formData, formViews[screenName]) + fieldViews + listOfNotNull(formViewErrors[screenName]) + fieldErrors
        // Events are stored under the registered screen's id, not under the screen name used as
        // the key in this object.
        val screenId = screenInfoDataSource.findScreenByName(screenName).id
        coreSdk.logger.log(buildLogMessage("saveForm", mapOf("screenId" to screenId, "events" to events.size)))
        coreSdk.realmRepository.saveCollections(screenId, events)
    }

    /**
     * Suspends while saveForm stores the events; saving must come before the removals below,
     * because saveForm reads the very entries that are then deleted.
     */
    internal suspend fun unTrackForm(screenName: String) {
        if (canTrackAnalytics()) {
            coreSdk.logger.log(
                buildLogMessage(
                    "unTrackForm",
                    mapOf("screenName" to screenName),
                ),
            )
            // form tracking has been activated for all screens
            if (formTrackingType == MaskingMode.ALL) {
            } else {
                // form tracking active only on specific screens
                if (formsToBeTracked.contains(screenName).not()) return
            }

            saveForm(screenName)
            // Removing the resource counter means a later trackForm for this screen restarts label
            // numbering at 1.
            formsByScreen.remove(screenName)
            formViews.remove(screenName)
            val removedFieldViews = formFieldViews.remove(screenName)
            formResourceCounts.remove(screenName)
            // Only this screen's views are released; those of a still-registered screen stay
            // tracked, so its next scan does not take them as new.
            removedFieldViews?.forEach { trackedViews.remove(it.view) }

            // # remove all view listeners
            coreSdk.logger.log(buildLogMessage("removeFieldViewListeners"))
            // Listeners are detached by widget type, only for the views this screen recorded; the
            // casts below assume that each type value matches the corresponding widget class.
            removedFieldViews?.forEach { fieldView ->

                val widgetType = fieldView.view?.getWidgetTypeFromView()

                // The click listener is cleared only when one is set. Every tracked type also had
                // a focus listener attached.
                if (widgetType == ElementType.BUTTON.value || widgetType == ElementType.RADIO_BUTTON.value) {
                    fieldView.view?.onFocusChangeListener = null
                    fieldView.view?.takeIf { it.hasOnClickListeners() }?.let {
                        coreSdk.logger.log(
                            buildLogMessage(
                                "removeFieldViewListeners",
                                mapOf("type" to fieldView.view?.getWidgetTypeFromView().toString()),
                                "remove OnClickListeners",
                            ),
                        )
                        it.setOnClickListener(null)
                    }
                } else if (widgetType == ElementType.TEXT.value) {
                    // The focus listener is cleared only when one is present, and that step is
                    // logged.
                    if (fieldView.view?.onFocusChangeListener != null) {
                        coreSdk.logger.log(
                            buildLogMessage(
                                "removeFieldViewListeners",
                                mapOf("type" to fieldView.view?.getWidgetTypeFromView().toString()),
                                "remove onFocusChangeListener",
                            ),
                        )
                        fieldView.view?.onFocusChangeListener = (null)
                    }

                    // The watcher is removed only when one was registered under this field's
                    // label; the map entry is deleted too, so a later field with the same label
                    // starts clean.
                    if (textWatchers.containsKey(fieldView.label)) {
                        coreSdk.logger.log(
                            buildLogMessage(
                                "removeFieldViewListeners",
                                mapOf("type" to fieldView.view?.getWidgetTypeFromView().toString()),
                                "remove AfterTextChangedListener",
                            ),
                        )
                        (fieldView.view as EditText)
                            .removeTextChangedListener(textWatchers[fieldView.label])
                        textWatchers.remove(fieldView.label)
                    }
                } else if (widgetType == ElementType.CHECKBOX.value) {
                    coreSdk.logger.log(
                        buildLogMessage(
                            "removeFieldViewListeners",
                            mapOf("type" to fieldView.view?.getWidgetTypeFromView().toString()),
                            "remove OnCheckedChangeListener",
                        ),
                    )
                    (fieldView.view as CheckBox)
                        .setOnCheckedChangeListener(null)
                    // Checkbox and switch views lose both their checked-change and focus
                    // listeners.
                    fieldView.view?.onFocusChangeListener = null
                } else if (widgetType == ElementType.SWITCH.value) {
                    coreSdk.logger.log(
                        buildLogMessage(
                            "removeFieldViewListeners",
                            mapOf("type" to fieldView.view?.getWidgetTypeFromView().toString()),
                            "remove OnCheckedChangeListener",
                        ),
                    )
                    (fieldView.view as CompoundButton)
                        .setOnCheckedChangeListener(null)
                    fieldView.view?.onFocusChangeListener = null
                } else if (widgetType == ElementType.SEEK_BAR.value) {
                    coreSdk.logger.log(
                        buildLogMessage(
                            "removeFieldViewListeners",
                            mapOf("type" to fieldView.view?.getWidgetTypeFromView().toString()),
                            "remove OnSeekBarChangeListener",
                        ),
                    )
                    (fieldView.view as SeekBar)
                        .setOnSeekBarChangeListener(null)
                    // Seek bars lose both their seek-bar and focus listeners.
                    fieldView.view?.onFocusChangeListener = null
                } else {
                    // Any other widget type had only a focus listener set up, so only that
                    // listener is cleared.
                    fieldView
                        .view
                        ?.let { it.onFocusChangeListener = null }
                }
            }
            // The error entries are cleared last, so errors saved for this screen are not carried
            // into a later form that reuses the same screen name.
            formViewErrors.remove(screenName)
            fieldViewErrors.remove(screenName)
        }
    }
}
