/*
 * Describes an exam session the admin starts: its id, question count, duration, start and end
 * times, and how many answers were already submitted. Lombok generates accessors, equals and
 * hashCode.
 */
package autobot.app.clientnode.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

import java.util.Date;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExamSessionStartNotificationDTO
{
    private String examUUID;
    private int numberOfQuestions;
    private int durationInMinutes;
    private Date startDateTime;
    private Date endDateTime;
    private int submissionCountSoFar;

}
