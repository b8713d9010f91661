/*
 * Decoder selector that returns the decoders the default lookup finds for a MIME type, with
 * hardware-accelerated ones ordered before software ones.
 */
package uptv.team.uptvplayer

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

internal class HardwareFirstCodecSelector : MediaCodecSelector {
    /**
     * sortedBy is stable, so each group keeps the lookup's order; e.g. [sw A, hw B, sw C] becomes
     * [hw B, sw A, sw C].
     */
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean,
    ): List<MediaCodecInfo> {
        // Get all decoders
        val decoderInfos =
            MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        // Ascending sort: hardware-accelerated decoders first, software ones last
        return decoderInfos.sortedBy { if (it.hardwareAccelerated) 0 else 1 }.toMutableList()
    }
}
