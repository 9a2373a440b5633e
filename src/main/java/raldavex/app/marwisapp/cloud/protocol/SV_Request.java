/*
 * Builds outgoing SmartView frames. Gen_MeasData and Gen_SensorConfig serialize a measurement set
 * or a channel list into a little-endian payload, then hand it to the private constructor, which
 * wraps it with address, category, zeroed header words, length, STX, command, version, ETX, CRC
 * and EOT. FromRaw extracts command, version and payload from received bytes and rebuilds a
 * request through that same constructor.
 */
package raldavex.app.marwisapp.cloud.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import raldavex.measure.MeasChannel;
import raldavex.measure.MeasValue;
import raldavex.measure.UploadMeasValueSet;

public class SV_Request extends SV_Frame {
    private static String TAG = "SV_Request";


    /**
     * Frames shorter than 15 bytes give null. Command and version are read from offsets 9 and 10.
     * The payload is everything from offset 11 except the last four bytes. The new request
     * rebuilds its own header and CRC.
     */
    public static SV_Request FromRaw(byte[] f) {
        int Payloadlength;
        int framelength = f.length;

        // 15 is the fixed wrapping around the payload: nine header bytes, command, version, ETX,
        // two CRC bytes and EOT.
        if (framelength < 15)
            return null;

        byte cmd        = f[9];
        byte cmdversion = f[10];

        // A 20-byte frame thus yields a 5-byte payload copied from offsets 11 to 15.
        Payloadlength  = framelength - 15;
        byte[] payload = new byte[Payloadlength];
        System.arraycopy(f, 11, payload, 0, Payloadlength);

        return new SV_Request(cmd, cmdversion, payload);
    }

    private SV_Request(byte cmd, byte cmdversion, byte[] payload){
        this(cmd,cmdversion,payload,"",SV_Command.SV_SUBCMD_NONE);
    }

    public SV_Request(byte cmd, byte cmdversion, byte[] payload, String description) {
        this(cmd,cmdversion,payload,description,SV_Command.SV_SUBCMD_NONE);
    }


    private SV_Request(byte cmd, byte cmdversion, byte[] payload, String description, byte subcommand){
        super(cmd,subcommand,cmdversion,description,new SV_FrameType(SV_FrameType.Frametype_Request));

        int payloadLen = payload.length;

        m_Valid = true;
        m_PayloadLength = payloadLen;

        // Create and prepare Frame
        if (this.HasSubcommand())
            m_PayloadLength++;          // 1st Payload-Byte is Subcommand

        // payloadLen is reused as the length field value, counting command and version: a 10-byte
        // payload gives 12 and a 25-byte buffer.
        payloadLen = m_PayloadLength + 2;

        // The buffer is sized exactly, so its last three positions are the CRC and EOT slots that
        // CalcCRC leaves out.
        m_rawFrame = ByteBuffer.allocate(1 + 8 + payloadLen + 1 + 2 + 1);
        // Little-endian order also governs the length field, which is written low byte first.
        m_rawFrame.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) m_rawFrame).position(0);

        m_rawFrame.put((byte) 0x01);                                    // UMBRella Adresse
        m_rawFrame.put((byte) 0x20);                                    // UMBRella Kommandokategorie

        // Offsets 2 to 5 are always zero.
        m_rawFrame.putShort((short) 0);                                 // Dummy CPC-Header
        m_rawFrame.putShort((short) 0);

        m_rawFrame.putShort((short) payloadLen);                        // Laenge UMB-Kommandoframe
        m_rawFrame.put((byte) 0x02);                                    // UMB STX
        m_rawFrame.put(m_Cmd);                                          // UMB Kommando

        // Command Version
        m_rawFrame.put(m_CmdVersion);

        // Subcommand
        if (this.HasSubcommand())
            m_rawFrame.put(this.Subcommand());

        // Daten
        m_rawFrame.put(payload, 0, payload.length);

        // ETX
        m_rawFrame.put((byte) 0x03);

        // CRC
        m_rawFrameCRC = ByteBuffer.wrap(CalcCRC());

        // CalcCRC has to run after ETX is written and before these puts, since it hashes all bytes
        // but the final three; the low CRC byte goes first.
        m_rawFrame.put(m_rawFrameCRC.get(0));
        m_rawFrame.put(m_rawFrameCRC.get(1));

        // EOT
        m_rawFrame.put((byte) 0x04);
    }

    public static SV_Request Gen_MeasData(UploadMeasValueSet measValues) {
        short MeasCount;
        ByteBuffer SuMGSM_Payload;
        short ChannelCount;

        MeasCount = (short) measValues.MeasValues.size();
        // The payload size assumes this count equals the entries whose ValueStatus is 0: 64 bytes
        // of station and position data, 6 per status-only entry, 15 per entry with a value, plus
        // the 2-byte count. Three entries, two with values, give 64+6+30+2 = 102 bytes; a mismatch
        // overflows the buffer or leaves trailing zeros.
        ChannelCount = (short) measValues.getNumValidMeasValues();

        // Baue Payload fuer SU-MGSM-Frame
        SuMGSM_Payload = ByteBuffer.allocate( 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + (MeasCount-ChannelCount) *    6
                                                                          + ChannelCount             *   15
                                            + 2);

        ((Buffer) SuMGSM_Payload).position(0);
        SuMGSM_Payload.order(ByteOrder.LITTLE_ENDIAN);

        SuMGSM_Payload.putLong(measValues.Station);
        SuMGSM_Payload.putLong(measValues.Meta.Timestamp.getTime()/1000);
        SuMGSM_Payload.putDouble(measValues.Meta.Latitude);
        SuMGSM_Payload.putDouble(measValues.Meta.Longitude);
        SuMGSM_Payload.putDouble(measValues.Meta.Altitude);
        SuMGSM_Payload.putDouble(measValues.Meta.Course);
        SuMGSM_Payload.putDouble(measValues.Meta.Speed);
        SuMGSM_Payload.putDouble(measValues.Meta.LocAccuracy);


        // Counts, device and channel numbers are cast to short, so values above 32767 are
        // truncated to 16 bits.
        SuMGSM_Payload.putShort(MeasCount); // Anzahl Module

        for (MeasValue meas : measValues.MeasValues) {
            SuMGSM_Payload.putShort((short) meas.MeasChannel_ID.Device);

            // A nonzero status selects the 6-byte form without a value; status 0 adds a marker
            // byte and an 8-byte double.
            if (meas.ValueStatus != 0x00) {
                // Wenn kein Messwert vorliegt, wird statt "Float" "Byte" mit dem Status uebermittelt
                SuMGSM_Payload.put((byte) 3);
                SuMGSM_Payload.put(meas.ValueStatus);
                SuMGSM_Payload.putShort((short) meas.MeasChannel_ID.Channel);
            }
            else {
                // Wenn ein Messwert vorliegt, wird "Float" und "Byte" mit dem Messwert-Status uebermittelt
                SuMGSM_Payload.put((byte) 12);
                SuMGSM_Payload.put(meas.ValueStatus);
                SuMGSM_Payload.putShort((short) meas.MeasChannel_ID.Channel);

                SuMGSM_Payload.put((byte) 23);
                SuMGSM_Payload.putDouble(meas.Value);
            }
        }


        // Verpacke die Daten in ein UMBRella-Telegram
        return new SV_Request(SV_Command.SV_CMD_MEAS_DATA, SV_Command.SV_CMDVER_10, SuMGSM_Payload.array(), "Push measure data", SV_Command.SV_SUBCMD_NONE);
    }

    public static SV_Request Gen_SensorConfig(ArrayList<MeasChannel> sensorInfos, int Station, String Marwis_Name) {
        ByteBuffer SuSC_Payload;    // Sensor Config
        byte[]    Sens_Info_Name       = new byte[20];
        byte[]    Sens_Info_Unit       = new byte[15];

        // Each channel takes 57 bytes: device and channel shorts, 20 name bytes, 15 unit bytes,
        // type, marker and two doubles. Two channels and the name "AB" give 10+114+2+2 = 128
        // bytes.
        short NumOfSensorChannels = (short) sensorInfos.size();

        // Characters outside US-ASCII are encoded as '?', and the length prefix counts the encoded
        // bytes.
        byte[] Marwis_Name_bytes = Marwis_Name.getBytes(Charset.forName("US-ASCII"));

        // Baue Payload fuer SU-SC-Frame
        SuSC_Payload = ByteBuffer.allocate( 8 + 2 +
                                           (NumOfSensorChannels) * (2 + 2 + 20 + 15 + 1 + 1 + 8 + 8) +
                                           (2 + /* Marwis Name Lns */
                                            Marwis_Name_bytes.length));

        ((Buffer) SuSC_Payload).position(0);
        SuSC_Payload.order(ByteOrder.LITTLE_ENDIAN);

        // DeviceID
        SuSC_Payload.putLong(Station);

        // Anzahl Module
        SuSC_Payload.putShort(NumOfSensorChannels);

        for (MeasChannel sensInfo : sensorInfos) {
            byte[] name = sensInfo.Name.getBytes(Charset.forName("ISO-8859-1"));
            byte[] unit = sensInfo.Unit.getBytes(Charset.forName("ISO-8859-1"));

            // Pad fill with 0
            Arrays.fill(Sens_Info_Name, (byte) 00);
            // Both scratch arrays are reused for every channel, so zeroing them keeps a longer
            // earlier name or unit from leaking into a shorter one.
            Arrays.fill(Sens_Info_Unit, (byte) 00);

            // Copy chars
            System.arraycopy(name, 0, Sens_Info_Name, 0, Math.min(name.length, 20) );
            // Longer names and units are cut to 20 and 15 bytes; a field filled completely has no
            // trailing zero.
            System.arraycopy(unit, 0, Sens_Info_Unit, 0, Math.min(unit.length, 15));


            SuSC_Payload.putShort((short)sensInfo.MeasChannel_ID.Device);
            SuSC_Payload.putShort((short)sensInfo.MeasChannel_ID.Channel);

            SuSC_Payload.put(Sens_Info_Name);
            SuSC_Payload.put(Sens_Info_Unit);

            SuSC_Payload.put((byte) sensInfo.ChannelType);
            SuSC_Payload.put((byte) 23);
            SuSC_Payload.putDouble(Float.valueOf(sensInfo.MinValue).doubleValue());
            SuSC_Payload.putDouble(Float.valueOf(sensInfo.MaxValue).doubleValue());
        }

        SuSC_Payload.putShort((short) Marwis_Name_bytes.length);
        SuSC_Payload.put(Marwis_Name_bytes);

        // Sensor config goes out with command version 0x11, measurement data with 0x10.
        return new SV_Request(SV_Command.SV_CMD_SENSOR_CONFIG, SV_Command.SV_CMDVER_11, SuSC_Payload.array(), "Push channel configuration", SV_Command.SV_SUBCMD_NONE);
    }
}
