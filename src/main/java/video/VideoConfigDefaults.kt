/*
 * Fixed Agora video encoder settings: 640 by 360 frames at 15 frames per second.
 */
package video

import io.agora.rtc.video.VideoEncoderConfiguration

object VideoConfigDefaults {
    fun getDimensions(): VideoEncoderConfiguration.VideoDimensions = VideoEncoderConfiguration.VD_640x360

    fun getFrameRate() = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15
}
