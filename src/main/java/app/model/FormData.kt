package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The form met on a screen: built empty and filled in by the form tracking, which appends its
 * fields by assigning a new list.
 */
@Serializable
@SerialName("com.zenratro.core.data.models.FormData")
class FormData(
    var formId: String? = null,
    var title: String? = null,
    var description: String? = null,
    var version: Int = 0,
    var fields: List<FormElementData> = emptyList()
) : BaseEvent() {

    override fun toString(): String {
        return "FormData(formId=$formId, title=$title, description=$description, version=$version, fields=$fields)"
    }
}
