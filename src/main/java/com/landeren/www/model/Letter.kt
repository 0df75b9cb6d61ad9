package com.landeren.www.model

import java.io.Serializable

data class Letter(
    val id: Int,
    val parentId: Int?,
    var message: String,
    val timestamp: String,
    val incoming: Boolean,
    var readed: Boolean = false,
    var pending: Boolean = false,
    val author: String = ""
): Serializable {
    // Letters are equal when id, parent and direction match, so an edited text is still the same letter
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return if (Letter::class.java != other?.javaClass) {
            false
        } else {
            other as Letter
            id == other.id && parentId == other.parentId && incoming == other.incoming
        }
    }

    /**
     * The message is not hashed, so updateFrom keeps the hash; a null parentId counts as 0.
     */
    override fun hashCode(): Int {
        var result = this.id
        result = 31 * result + (this.parentId ?: 0)
        result = 31 * result + this.incoming.hashCode()
        return result
    }

    /**
     * Copies only text and read state; pending and identity fields are kept.
     */
    fun updateFrom(other: Letter) {
        message = other.message
        readed = other.readed
    }
}
