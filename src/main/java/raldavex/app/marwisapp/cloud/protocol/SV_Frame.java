/*
 * Shared state for SmartView request and response frames: raw byte buffer, command, command
 * version, payload length, validity flag and two-byte CRC. Subclasses fill m_rawFrame and
 * m_PayloadLength in their constructors; CalcCRC, GetPayload and RawFrame all read m_rawFrame, so
 * it must be set before any of them is called.
 */
package raldavex.app.marwisapp.cloud.protocol;

import java.nio.ByteBuffer;
import java.util.Arrays;

import raldavex.protocol.datatypes.CheckSumCalculator;

/**
 * Defines the SmartView Request / Response Frame Datatype
 */
public class SV_Frame {
    static final String FrameCharset = "ISO-8859-1";

    private final byte m_SubCommand;
    private final boolean m_hasSubCommand;

    ByteBuffer m_rawFrame;
    ByteBuffer m_rawFrameCRC;

    final byte m_Cmd;
    final byte m_CmdVersion;
    String m_Name;

    boolean m_Valid;
    int m_PayloadLength;
    private byte FrameLength;
    private byte[] CRC;

    protected byte[] m_Payload;

    protected int m_DecodeForm_xPos;
    protected int m_DecodeForm_yPos;


    SV_Frame(byte _Cmd, byte _SubCmd, byte _CmdVersion, String _Name, SV_FrameType frametype) {
        // Fixed to false, so HasSubcommand reports no subcommand and the subcommand byte is never
        // written into requests.
        m_hasSubCommand = false;
        m_Cmd = _Cmd;
        m_SubCommand = _SubCmd;
        m_CmdVersion = _CmdVersion;
        m_Name = _Name;
        m_Valid = false;
    }

    public byte[] getCRC() {
        return m_rawFrameCRC.array();
    }

    public byte[] GetPayload() {
        byte[] ret = null;
        // A zero payload length yields null rather than an empty array.
        if (m_PayloadLength != 0) {
            ret = new byte[m_PayloadLength];
            System.arraycopy(m_rawFrame.array(), 10, ret, 0, m_PayloadLength);
        }
        return ret;
    }

    public byte GetFrameLength() {
        // Payload plus the command and version bytes, cut to a byte: a 1-byte payload gives 3,
        // while 254 wraps to 0.
        return (byte)((byte)m_PayloadLength + 2);
    }


    /**
     * Check if the datatype contains a valid UMBRella Frame
     * @return True if the UMBRella Frame is valid. Validation also covers checksum validation
     */
    public boolean isValid() {
        return m_Valid;
    }

    /** Checksumme generieren */
    byte[] CalcCRC() {
        CheckSumCalculator crccalc = new CheckSumCalculator();
        int crc = 0xffff;

        // Seeds with 0xFFFF and runs over every byte except the last three, which are the CRC pair
        // and the EOT slot.
        for (byte a : Arrays.copyOf(m_rawFrame.array(), m_rawFrame.array().length - 3)) {
            crc = crccalc.UpdCRC16(a, crc);
        }
        m_rawFrameCRC = ByteBuffer.allocate(2);
        // Stored low byte first, replacing m_rawFrameCRC: 0x1234 becomes {0x34, 0x12}.
        m_rawFrameCRC.put(0, (byte)(crc & 0x00FF));
        m_rawFrameCRC.put(1, (byte) ((crc & 0xFF00) >> 8));

        return m_rawFrameCRC.array();
    }




    public byte CmdVal() {
        return m_Cmd;
    }

    public byte CmdVersionVal(){
        return m_CmdVersion;
    }

    byte Subcommand(){
        return m_SubCommand;
    }

    boolean HasSubcommand(){
        return m_hasSubCommand;
    }

    public byte[] RawFrame() {
        return m_rawFrame.array();
    }
}
