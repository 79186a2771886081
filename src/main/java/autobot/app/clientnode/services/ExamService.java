/*
 * Defines the exam operations the connect service and its STOMP handler rely on: starting and
 * ending an exam from a session-start notification, holding that notification, stopping the
 * current process and handling answer-submit acknowledgments.
 */
package autobot.app.clientnode.services;

import autobot.app.clientnode.dto.ExamSessionStartNotificationDTO;
import autobot.app.clientnode.dto.SubmitAcknowledgmentMessage;

import org.springframework.messaging.simp.stomp.StompSession;

public interface ExamService {
    void stopCurrentProcess();
    void startExam(ExamSessionStartNotificationDTO examSessionStartNotificationDTO, StompSession stompSession);
    void endExam(ExamSessionStartNotificationDTO examSessionStartNotificationDTO);
    void setExamSessionStartNotificationDTO(ExamSessionStartNotificationDTO examSessionStartNotificationDTO) ;
    ExamSessionStartNotificationDTO getExamSessionStartNotificationDTO();
    void processAnswerSubmitAck(SubmitAcknowledgmentMessage acknowledgmentMessage);
}
