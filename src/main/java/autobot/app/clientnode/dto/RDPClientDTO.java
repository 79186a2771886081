/*
 * Holds a snapshot of one RDP client: its UUID, a connection flag, network, RAM and CPU readings,
 * the last update time and a submission count.
 */
package autobot.app.clientnode.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Date;

@EqualsAndHashCode
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class RDPClientDTO
{
    private String rdpNodeUUID;
    private boolean isConnected;

    private long currentNetworkSpeed;
    private long currentRAMUsage;
    private long currentCPUUsage;

    private Date lastUpdated;

    private int submissionCount;

    /**
     * Starts a client as connected and stamped with the current time; the readings and
     * submissionCount stay at zero.
     */
    public RDPClientDTO(String rdpNodeUUID)
    {
        this.rdpNodeUUID = rdpNodeUUID;
        this.isConnected = true;
        this.lastUpdated = new Date();
    }
}
