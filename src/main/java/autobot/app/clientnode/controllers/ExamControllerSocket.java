/*
 * Receives answer-submission acknowledgments over Spring messaging and hands each one, unchanged,
 * to the RDP exam service; the handler returns nothing, so no reply message is sent back.
 */
package autobot.app.clientnode.controllers;

import autobot.app.clientnode.dto.SubmitAcknowledgmentMessage;
import autobot.app.clientnode.services.ExamService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;

@Controller
public class ExamControllerSocket
{
    /**
     * The qualifier picks the RDP implementation among the ExamService beans.
     */
    @Qualifier("examServiceRDPImpl")
    @Autowired
    ExamService examService;

    @MessageMapping("/acknowledge-submit-answer")
    public void acknowledgeSubmitAnswer(SubmitAcknowledgmentMessage acknowledgmentMessage) throws Exception
    {
        examService.processAnswerSubmitAck(acknowledgmentMessage);
    }
}
