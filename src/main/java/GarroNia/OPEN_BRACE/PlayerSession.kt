package GarroNia.OPEN_BRACE

/**
 * What the signed-in session keeps in memory: the CDN signature of its last sign-in.
 */
object PlayerSession {
    var cdnSignature: String? = null

    fun clear() {
        cdnSignature = null
    }
}
