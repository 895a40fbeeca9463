package it.mediaset.radiomodule.application

/**
 * What a media id points at. PODCAST_AUDIO and PLAYLIST_AUDIO are podcast episodes and chart songs.
 */
enum class MusicType { ONAIR, WEBRADIO_AUDIO, REPLICA_AUDIO, PODCAST_AUDIO, PLAYLIST_AUDIO }

/**
 * The media id is "<type>/<id>"; the id is everything after the first '/', so it may be a URL.
 */
data class MusicId(val type: MusicType, val id: String = "_") {
    val isOnAir: Boolean
        get() = type == MusicType.ONAIR
    val isWebRadio: Boolean
        get() = type == MusicType.WEBRADIO_AUDIO

    fun isRadio(): Boolean = isOnAir || isWebRadio

    override fun toString(): String = "${type.name}/$id"

    companion object {
        fun from(mediaId: String?): MusicId? {
            if (mediaId == null || !mediaId.contains('/')) return null
            val type = MusicType.values().firstOrNull { it.name == mediaId.substringBefore('/') } ?: return null
            return MusicId(type, mediaId.substringAfter('/'))
        }
    }
}
