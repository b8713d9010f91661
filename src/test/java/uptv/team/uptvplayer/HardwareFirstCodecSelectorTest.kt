/*
 * Checks that HardwareFirstCodecSelector lists hardware AVC decoders ahead of software ones. It
 * registers two identical High-profile 1080p decoders with Robolectric's codec list, differing
 * only in their hardware flags. It asks the selector for AVC decoders and compares the order of
 * their names. Clearing MediaCodecUtil's cache on both sides keeps these shadow decoders from
 * mixing with other tests' players.
 */
package uptv.team.uptvplayer

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class HardwareFirstCodecSelectorTest {
    /**
     * Both decoders get the same capabilities, so only the hardware flag can decide their order.
     */
    private fun addDecoder(name: String, hardware: Boolean) {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel4 }))
            .setColorFormats(intArrayOf(21))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware).setCapabilities(capabilities).build()
        )
    }

    @Test
    fun hardwareDecodersComeFirst() {
        addDecoder("c2.android.avc.decoder", hardware = false)
        // The software decoder is added first, so hardware-first ordering must actually move the
        // vendor decoder ahead.
        addDecoder("c2.vendor.avc.decoder", hardware = true)
        // Another test's player may have cached an empty answer.
        MediaCodecUtil.clearDecoderInfoCache()
        // The two false arguments ask for plain decoders, neither secure nor tunneling.
        val names = HardwareFirstCodecSelector().getDecoderInfos(MediaFormat.MIMETYPE_VIDEO_AVC, false, false).map { it.name }
        // Nor may later tests' players find these made-up decoders there.
        MediaCodecUtil.clearDecoderInfoCache()
        assertEquals(listOf("c2.vendor.avc.decoder", "c2.android.avc.decoder"), names)
    }
}
