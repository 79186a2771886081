/*
 * The stored record of one node: a generated id as key, a unique nodeUUID for lookups, and the
 * node's addresses, candidate, connection flag and hardware facts.
 */
package autobot.app.clientnode.storage;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
public class ClientNodeEntity
{
    @Id
    @GeneratedValue
    private Long id;

    @Column(unique = true)
    private String nodeUUID;

    private String ipAddress;
    private String adminIpAddress;
    private String candidateName;
    private String registrationNumber;
    /**
     * An int flag: the tests read 1 for a connected node and 0 once a silent node is marked
     * disconnected.
     */
    private int isConnected;

    private String sysModel;
    private String sysOEM;
    private String sysSerial;
    private String osArchitecture;
    private String osDistribution;
    private String osHostname;

    private String cpuBrand;
    private int cpuCores;
    private String cpuManufacturer;
    private long cpuMaxSpeed;
    private long cpuSpeed;
    private int cpuPhysicalCores;
    private int cpuProcessors;

    /**
     * A number of bytes here, while NodeSystemPropertyDTO carries memory sizes as strings.
     */
    private long memSize;

    private String dskType;
    private String dskSerial;
    private String dskSize;

    private String netInterface;
    private String netMacAddress;
    private String netSpeed;
    private long netSpeedLong;

    private String uuidThinId;
    private String uuidUniqueId;
}
