/*
 * Byte codes for SmartView commands, their versions and the no-subcommand marker; the command byte
 * follows STX in a request and sits at offset 8 of a response.
 */
package raldavex.app.marwisapp.cloud.protocol;

class SV_Command {
    public static final byte SV_CMD_SENSOR_CONFIG = (byte)0x0E;
    public static final byte SV_CMD_MEAS_DATA = (byte)0x0F;

    public static final byte SV_CMDVER_10  = (byte)0x10;
    public static final byte SV_CMDVER_11  = (byte)0x11;
    public static final byte SV_CMDVER_20  = (byte)0x20;

    public static final byte SV_SUBCMD_NONE = (byte)0x00;


    public SV_Command(byte commandByte) {

    }
}
