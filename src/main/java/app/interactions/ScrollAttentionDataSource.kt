package app.interactions

import app.model.Attention

/**
 * Scroll attention spans per screen id, in the order they were opened.
 */
object ScrollAttentionDataSource {
    private val attentions = mutableMapOf<Long, MutableList<Attention>>()

    /**
     * A copy of the list; the Attention objects are the stored ones, so changing one changes the
     * stored span.
     */
    @Synchronized
    fun getAttentions(screenId: Long): List<Attention> = attentions[screenId]?.toList() ?: emptyList()

    @Synchronized
    fun putAttention(screenId: Long, attention: Attention) {
        attentions.getOrPut(screenId) { mutableListOf() }.add(attention)
    }

    @Synchronized
    fun clear(screenId: Long) {
        attentions.remove(screenId)
    }
}
