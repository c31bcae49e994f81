/*
 * Receives the playback states that PlayerStateForwarder maps, with one method per state.
 */
package GarroNia.OPEN_BRACE

interface PlayerStateListener {
    fun onBuffering()
    fun onReady()
    fun onEnded()
    fun onIdle()
}
