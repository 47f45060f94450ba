/*
 * Maps a list index to the key keyProvider computes for that track.
 */
package app.welvabex

class ItemKeyAt(
    private val keyProvider: (Track) -> Any,
    private val trackList: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return keyProvider(trackList[index])
    }
}
