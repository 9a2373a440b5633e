/*
 * Plain JUnit tests of the SmartView frame code, run without Robolectric. One sends a sensor
 * configuration frame built by SV_Request to SmartViewServer over a loopback socket, reads back
 * one answer frame and checks it with SV_Response and the server's counters. The other round-trips
 * a measurement frame through SV_Request.FromRaw.
 */
package raldavex.app.marwisapp.cloud.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import raldavex.measure.MeasChannel;
import standin.SmartViewServer;

/**
 * The SmartView stand-in answers a sensor configuration frame with a frame SV_Response accepts;
 * SV_Request.FromRaw reads back the frames SV_Request builds.
 */
public class SmartViewStandInTest {

    @Test
    public void standInAnswersSensorConfigWithValidResponse() throws Exception {
        SmartViewServer server = SmartViewServer.start(0);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            ArrayList<MeasChannel> channels = new ArrayList<>(List.of(
                    new MeasChannel(7, 40961, 100, "Road temperature", "°C", -40f, 80f, 16, 22, "ic_ch_road",
                            true, true, 1, false)));
            socket.getOutputStream().write(SV_Request.Gen_SensorConfig(channels, 7, "test station").RawFrame());

            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[8];
            // The fixed eight-byte header is read first because it carries the payload length.
            in.readFully(header);
            // Little-endian length in header bytes 6 and 7; for example 0x05, 0x00 gives 5.
            int len = (header[6] & 0xFF) | ((header[7] & 0xFF) << 8);
            // The whole frame is the 8 header bytes, then len payload bytes and 4 trailing bytes;
            // a len of 5 gives 17 bytes, 9 of them read after the header.
            byte[] answer = new byte[len + 12];
            System.arraycopy(header, 0, answer, 0, 8);
            in.readFully(answer, 8, len + 4);

            SV_Response response = new SV_Response(answer);
            assertTrue(response.isValid());
            // The status is cast to byte, so it is compared as a signed byte against 0.
            assertEquals(0, (byte) response.getStatus());
            assertEquals(SV_Command.SV_CMD_SENSOR_CONFIG, response.CmdVal());
            assertEquals(1, server.getFrameCount(SmartViewServer.CMD_SENSOR_CONFIG));
            assertEquals(7, server.getLastStationId());
            assertEquals(1, server.getLastChannelCount());
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void fromRawRebuildsTheSameFrame() {
        byte[] frame = new SV_Request(SV_Command.SV_CMD_MEAS_DATA, SV_Command.SV_CMDVER_10, new byte[]{5, 6, 7}, "").RawFrame();
        // Parsing with FromRaw and building the frame again must give back the same bytes.
        assertArrayEquals(frame, SV_Request.FromRaw(frame).RawFrame());
    }
}
