/*
 * Answer-submission request carrying the node's identity, the exam, a start and end time, resource
 * readings and the RDP client list; null fields are left out on write and unknown fields are
 * skipped on read.
 */
package autobot.app.clientnode.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubmitAnswerRequestDTO
{
    private String ipAddress;
    private String nodeUUID;
    private String examUUID;

    private int submissionCount;
    private Date startTime;
    private Date endTime;
    /**
     * CPU usage is numeric, while the RAM and traffic figures travel as text.
     */
    private long cpuUsage;
    private String ramUsage;
    private String dataSent;
    private String dataReceived;

    private List<RDPClientDTO> rdpClientDTOList;

}
