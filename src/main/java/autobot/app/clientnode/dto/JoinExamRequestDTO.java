/*
 * Request body naming an exam and a node, plus a list of RDP client states; null fields are left
 * out on write and unknown JSON fields are ignored on read.
 */
package autobot.app.clientnode.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JoinExamRequestDTO
{
    private String examUUID;
    private String nodeUUID;

    private List<RDPClientDTO> rdpClientDTOList;

}
