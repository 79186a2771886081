/*
 * Acknowledgment payload received over messaging for a submitted answer; it ties a message id and
 * a status to a node UUID and its submission count.
 */
package autobot.app.clientnode.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SubmitAcknowledgmentMessage {
    private String messageId;
    private String status;
    private String nodeUUID;
    private int submissionCount;
}
