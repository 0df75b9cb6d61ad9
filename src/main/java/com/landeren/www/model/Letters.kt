/*
 * Holds one page of a user's letters plus the total count and a blocked flag, parsed from a JSON
 * response with Gson. Later pages are added with append, and refreshed data with merge. Both end
 * in applyChanges, which copies the scalar fields and sets hasArch. hasArch is true only when the
 * latest response carried letters.
 */
package com.landeren.www.model

import com.github.kittinunf.fuel.json.FuelJson
import com.google.gson.Gson
import java.io.Serializable

data class Letters(var totalLettersCount: Int, var lettersBlocked: Boolean, var letters: ArrayList<Letter>?, val error: String = "") : Serializable {
    companion object {

        const val SENT_LETTER_ID = 0

        fun fromJson(data: FuelJson?): Letters? {
            return if (data != null) {
                val letters = Gson().safeFromJson(data.content, Letters::class.java)
                // hasArch is set directly after parsing instead of relying on the field
                // initializer.
                letters?.hasArch = true
                letters
            } else null
        }
    }

    var hasArch: Boolean = true

    private fun applyChanges(other: Letters) {
        this.lettersBlocked = other.lettersBlocked
        this.totalLettersCount = other.totalLettersCount
        // An empty or null incoming list gives false, which marks that no further letters arrived.
        this.hasArch = (other.letters?.size ?: 0) > 0
    }

    private fun indexForLetter(letter: Letter): Int {
        if (letters == null) return 0
        // && binds tighter than ||, so this matches either the incoming letter this one replies
        // to, or, for an incoming letter, the outgoing entry with the same id; with no match it
        // inserts at 0, the front.
        return letters!!.firstOrNull { letter.parentId == it.id && it.incoming || letter.incoming && !it.incoming && letter.id == it.id }?.let { letters!!.indexOf(it) } ?: 0
    }

    fun append(other: Letters) {
        if (letters == null) {
            letters = other.letters
        } else if (other.letters != null)
            letters!!.addAll(other.letters!!)
        applyChanges(other)
    }

    val offset: Int
        get() {
            var offset = 0
            letters?.let { letters ->
                letters.forEach { if (!it.incoming && !it.pending) ++offset }
            }
            return offset
        }

    fun merge(other: Letters) {
        val newLetters = other.letters ?: return
        if (letters == null) {
            letters = newLetters
        } else {
            // Sent placeholders with SENT_LETTER_ID are dropped once they are not pending, so the
            // server's copies replace them.
            letters!!.removeAll { it.id == SENT_LETTER_ID && !it.pending }
            newLetters.forEach { letter ->
                letters!!.indexOf(letter).let { index ->
                    if (index >= 0)
                        // An equal entry already in the list is updated in place rather than
                        // duplicated.
                        letters!![index].updateFrom(letter)
                    else
                        letters!!.add(indexForLetter(letter), letter)
                }
            }
        }
        applyChanges(other)
    }

    fun removeLetter(letterId: Int) {
        // Only the first letter with the given id is removed.
        letters?.let { letters ->
            letters.find { it.id == letterId }?.let { letters.remove(it) }
        }
    }
}
