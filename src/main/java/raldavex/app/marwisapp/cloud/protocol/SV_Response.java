/*
 * Parses a received SmartView response: command from offset 8, version from 9, length field from
 * 6, status from 10 and the CRC pair right after the payload, after which CheckAndParse sets
 * validity and name. With status 0, the frame is valid only for the sensor-config or
 * measurement-data command with a one-byte payload; with any other status the flag stays as the
 * CRC step left it and the name stays empty.
 */
package raldavex.app.marwisapp.cloud.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import raldavex.protocol.L2PUMB_DataValue;
import raldavex.protocol.datatypes.UInt16;

class SV_Response extends SV_Frame {
    private final Byte m_Status;

    public Byte getStatus() {
        return m_Status;
    }

    public SV_Response(byte[] SV_Response){
        this(SV_Response,"");
    }

    private SV_Response(byte[] SV_Response, String _Name) {
        // The array is indexed directly, so one shorter than the header plus CRC throws an
        // out-of-bounds exception.
        super(SV_Response[8],
                SV_Command.SV_SUBCMD_NONE,
                SV_Response[9],
                _Name,
                new SV_FrameType(SV_FrameType.Frametype_Response));

        m_rawFrame = ByteBuffer.wrap(SV_Response);
        m_rawFrame.order(ByteOrder.LITTLE_ENDIAN);

        // Length field minus command and version: a field of 3 gives payload 1, the status byte,
        // with the CRC read from offsets 12 and 13.
        m_PayloadLength = m_rawFrame.getShort(6);

        // Remove length of CommandField
        m_PayloadLength -= 2;

        // Get Status
        m_Status = m_rawFrame.get(10);

        // CRC auslesen
        m_rawFrameCRC = ByteBuffer.wrap(new byte[]{m_rawFrame.get(m_PayloadLength + 11), m_rawFrame.get(m_PayloadLength + 12)});

        CheckAndParse();
    }

    private boolean CheckAndParse() {

        // Check CRC ...
        m_Valid = CheckCRC();
        if (!m_Valid)
            return m_Valid;

        // Check Status, noetig?
        if (m_Status != 0x00)
            return m_Valid;

        // Check, and parse maybe inherited objects ...
        if (CheckAndParse_Hook())
            return m_Valid;

        // Invalidate
        m_Valid = false;

        // Reaching here means status 0; m_Valid was just reset, so any command other than the two
        // below stays invalid.
        switch (m_Cmd) {
            case SV_Command.SV_CMD_SENSOR_CONFIG: {
                m_Name = "Push sensor config response";
                if (m_PayloadLength == 1)
                    m_Valid = true;

                break;
            }
            case SV_Command.SV_CMD_MEAS_DATA: {
                m_Name = "Push meas data response";
                if (m_PayloadLength == 1)
                    m_Valid = true;

                break;
            }
            default: {
                m_Name = "UNKNOWN Response";
            }
        }

        return m_Valid;
    }

    private boolean CheckCRC() {
        byte[] CRC = CalcCRC();
        return (CRC[0] == m_rawFrameCRC.get(0)) && (CRC[1] == m_rawFrameCRC.get(1));
    }

    private boolean CheckAndParse_Hook(){
        return false;
    }

    private class UMB_ChannelInfo {
        public byte   ChannelGroup;
        public byte   MeasureType;
        public UInt16 Channel;
        public String Name;
        public byte   DataType;
        public L2PUMB_DataValue MinValue;
        public L2PUMB_DataValue MaxValue;
        public String UnitName;
    }
}
