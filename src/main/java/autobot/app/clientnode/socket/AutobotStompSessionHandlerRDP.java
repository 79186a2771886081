/*
 * Bridges the admin's STOMP connection to whichever ExamService it is built with. One instance
 * serves both as the session handler and as the handler of its single subscription. Because of
 * that, the session stored in afterConnected is the one later passed to startExam, and
 * afterConnected must run before the first frame arrives.
 */
package autobot.app.clientnode.socket;

import autobot.app.clientnode.dto.ExamSessionStartNotificationDTO;
import autobot.app.clientnode.services.ExamService;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

/**
 * Handles the STOMP session to the admin for the exam service it is given: the admin's start-exam
 * notification starts the exam, and a lost connection stops it.
 */
public class AutobotStompSessionHandlerRDP extends StompSessionHandlerAdapter
{
    private static Logger logger = LoggerFactory.getLogger(AutobotStompSessionHandlerRDP.class);

    private final ExamService examService;

    /**
     * Null until afterConnected runs; kept so handleFrame can hand the live admin session to the
     * exam service.
     */
    private StompSession session;

    public AutobotStompSessionHandlerRDP(ExamService examService)
    {
        this.examService = examService;
    }

    @Override
    public void afterConnected(StompSession session, StompHeaders connectedHeaders)
    {
        logger.info("Connected to admin websocket");
        this.session = session;
        // Passing this handler as the subscription handler routes the topic's frames to
        // getPayloadType and handleFrame below.
        session.subscribe("/topic/start-exam", this);
    }

    @Override
    public Type getPayloadType(StompHeaders headers)
    {
        // Each frame this handler gets is converted to ExamSessionStartNotificationDTO, and the
        // cast in handleFrame depends on that.
        return ExamSessionStartNotificationDTO.class;
    }

    @Override
    public void handleFrame(StompHeaders headers, Object payload)
    {
        logger.info("Start exam received from admin: {}", payload);
        examService.startExam((ExamSessionStartNotificationDTO) payload, session);
    }

    @Override
    public void handleTransportError(StompSession session, Throwable exception)
    {
        logger.error("Connection to admin websocket lost", exception);
        // Any transport error stops the running exam. The tests check that no more answers reach
        // the admin afterwards.
        examService.stopCurrentProcess();
    }
}
