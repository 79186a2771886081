/*
 * Holds the candidate's details and the exam state as the admin returns them on connect. Null
 * fields are left out of the JSON, and unknown incoming fields are ignored.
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
public class ConnectToAdminResponseDTO
{
    private String candidateName;
    private String registrationNumber;
    private String subject;

    private boolean examInProgress;
    private ExamSessionStartNotificationDTO examSessionStartNotificationDTO;

}
