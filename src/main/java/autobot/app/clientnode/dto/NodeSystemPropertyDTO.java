/*
 * Carries what a node reports about itself and what the admin tells it back. That is its ids and
 * addresses, hardware facts named like the keys of SystemInfoUtil's map, and the candidate and
 * exam state from the admin's connect reply. Values are filled through setters. Null fields are
 * omitted from the JSON, and unknown incoming ones are ignored.
 */
package autobot.app.clientnode.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeSystemPropertyDTO
{
    private String nodeUUID;
    private String appVersion;
    private String ipAddress;
    private String systemIPAddress;
    private String adminIpAddress;

    private String sysModel;
    private String sysOEM;
    private String sysSerial;
    private String osArchitecture;
    private String osDistribution;
    private String osHostname;

    private String cpuBrand;
    private int cpuCores;
    private String cpuManufacturer;
    /**
     * cpuMaxSpeed and cpuSpeed are hertz as numbers; the Str twins hold the same values formatted,
     * such as 2400000000 as "2.4 GHz".
     */
    private long cpuMaxSpeed;
    private String cpuMaxSpeedStr;
    private long cpuSpeed;
    private String cpuSpeedStr;
    private int cpuPhysicalCores;
    private int cpuProcessors;
    private String cpuProcessorID;

    /**
     * Memory sizes are kept as strings here, while ClientNodeEntity stores memSize as a long
     * number of bytes.
     */
    private String memSize;
    private String memSizeStr;
    private String memSizeTotalAvailable;
    private String memSizeTotalAvailableStr;

    private String dskSerial;
    private String dskSize;
    private String dskSizeStr;
    private String dskType;

    private String netSpeed;
    private String netSpeedLong;
    private String netInterface;
    private String netMacAddress;

    /**
     * uuidThinId is the first dash-separated group of uuidUniqueId, the machine's hardware UUID.
     */
    private String uuidThinId;
    private String uuidUniqueId;
    private String motherBoardSerial;

    private String candidateName;
    private String registrationNumber;
    private String subject;

    /**
     * In the tests, examInProgress is true when the admin reports a running exam, and the DTO
     * below then carries that exam.
     */
    private boolean examInProgress;
    private ExamSessionStartNotificationDTO examSessionStartNotificationDTO;

}
