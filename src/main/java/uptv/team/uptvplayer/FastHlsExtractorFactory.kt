/*
 * Supplies HLS playback with a chunk extractor that always parses segments as MPEG-TS and ignores
 * the uri, format, headers and sniffed input. Each call builds a fresh payload reader factory and
 * TsExtractor that share the given timestamp adjuster, then wraps them so the HLS layer can drive
 * them.
 */
package uptv.team.uptvplayer

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.BundledHlsMediaChunkExtractor
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor

/**
 * Cria um extrator HLS baseado em TsExtractor com detecção de Access Units.
 */
internal class FastHlsExtractorFactory : HlsExtractorFactory {

    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: List<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        sniffingExtractorInput: ExtractorInput,
        playerId: PlayerId
    ): HlsMediaChunkExtractor {

        // The flags split video into access units, treat non-IDR keyframes as sync points, and
        // skip the splice info stream.
        val flags = DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS or
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM

        // A null caption format list is replaced by an empty one.
        val factory = DefaultTsPayloadReaderFactory(
            flags,
            muxedCaptionFormats ?: emptyList()
        )

        // Limite de bytes para encontrar o primeiro timestamp.
        val tsExtractor = TsExtractor(
            TsExtractor.MODE_HLS,
            timestampAdjuster,
            factory,
            338400
        )

        // The wrapper receives the same timestamp adjuster as the TsExtractor.
        return BundledHlsMediaChunkExtractor(tsExtractor, format, timestampAdjuster)
    }
}
