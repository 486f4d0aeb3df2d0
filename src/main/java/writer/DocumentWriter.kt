/*
 * Keeps one document per path, so writing the same path again replaces the earlier document.
 */
package writer

import com.google.firebase.firestore.U_2

/**
 * Holds the documents written to it by path.
 */
class DocumentWriter {
    val documents = HashMap<String, U_2>()

    fun write(document: U_2) {
        documents[document.path] = document
    }
}
