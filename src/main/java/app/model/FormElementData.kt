package app.model

import kotlinx.serialization.Serializable

/**
 * One tracked field of a form: its widget type and the generated resource name, which is also its
 * key.
 */
@Serializable
data class FormElementData(
    var elementType: String = "",
    var resourceName: String? = null,
    var resourceKey: String? = null
)
