package GarroNia.OPEN_BRACE

/**
 * The outcome of a logout: ended on the server, answered otherwise by the server, or not reached.
 */
interface LogoutCallback {
    fun onLogoutSuccess()
    fun onLogoutComplete()
    fun onLogoutError(errorMsg: String?)
}
