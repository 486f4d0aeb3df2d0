// Stand-in for the TRTC Flutter plugin's audio frame listener, which no registry serves.
package com.tencent.trtcplugin.listener

import com.tencent.trtc.TRTCCloudDef

/**
 * Stand-in for the listener that passes captured audio frames to [sink].
 */
class AudioFrameListener(val sink: (TRTCCloudDef.TRTCAudioFrame) -> Unit) {
    companion object {
        /** Hands [frame] to [listener]'s sink; a null listener or frame does nothing. */
        @JvmStatic
        fun a(listener: AudioFrameListener?, frame: TRTCCloudDef.TRTCAudioFrame?) {
            if (listener != null && frame != null) listener.sink(frame)
        }
    }
}
