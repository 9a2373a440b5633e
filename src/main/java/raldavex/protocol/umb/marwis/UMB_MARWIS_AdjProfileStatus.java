package raldavex.protocol.umb.marwis;

/**
 * State of a MARWIS adjustment calibration: AdjStatus error bits, AdjCalStatus 0 stopped, 1 error,
 * 2 running, 3 finished.
 */
public class UMB_MARWIS_AdjProfileStatus {

    public final int AdjStatus;
    public final int AdjCalStatus;

    public UMB_MARWIS_AdjProfileStatus(int adjStatus, int adjCalStatus) {
        AdjStatus = adjStatus;
        AdjCalStatus = adjCalStatus;
    }
}
