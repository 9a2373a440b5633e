/*
 * Integer tags marking a frame as unknown, request or response, passed when request and response
 * frames are built.
 */
package raldavex.app.marwisapp.cloud.protocol;

class SV_FrameType {
    /** Unbekannter Telegram-Typ */
    public static final int Frametype_UNKNOWN = 0;
    /** Request */
    public static final int Frametype_Request = 1;
    /** Response */
    public static final int Frametype_Response = 2;

    public SV_FrameType(int frametype) {

    }
}
