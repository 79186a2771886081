/*
 * A plain stand-in for the exam admin server. The real admin is another program, which commands
 * the exam's machines; this one only answers the client node's calls in the node's wire format so
 * that the node's jobs can be run here, and logs one line for each call.
 */
package adminstub;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * Gives each node, keyed by its nodeUUID, a candidate number on connect that stays the same on
 * later connects, and reports whatever exam is running. The exam in runningExam is shared by all
 * handlers: startExam sets it and pushes it to STOMP subscribers of /topic/start-exam,
 * submitAnswer compares a node's submissionCount with its question count to answer CONTINUE or
 * SUBMIT, and submitExam clears it for every node at once. Until startExam is called, or after any
 * node submits, each answer gets SUBMIT and connect reports no exam in progress.
 */
@SpringBootApplication
@RestController
public class AdminStandIn
{
    private static Logger logger = LoggerFactory.getLogger(AdminStandIn.class);

    /** The code the node's ResponseCodes.OK means. */
    private static final String OK = "00";

    record Reply(String code, String message, Object payload) {}

    record ExamNotification(String examUUID, int numberOfQuestions, int durationInMinutes, Date startDateTime,
        Date endDateTime, int submissionCountSoFar) {}

    @Value("${admin.subject}")
    private String subject;

    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    private final Map<String, Integer> candidateNumbers = new ConcurrentHashMap<>();
    private final AtomicInteger lastCandidateNumber = new AtomicInteger();
    private volatile ExamNotification runningExam;

    public static void main(String[] args)
    {
        SpringApplication.run(AdminStandIn.class, args);
    }

    @Configuration
    @EnableWebSocketMessageBroker
    static class BrokerConfig implements WebSocketMessageBrokerConfigurer
    {
        @Override
        public void registerStompEndpoints(StompEndpointRegistry registry)
        {
            registry.addEndpoint("/sock-endpoint").setAllowedOriginPatterns("*");
        }

        @Override
        public void configureMessageBroker(MessageBrokerRegistry registry)
        {
            registry.enableSimpleBroker("/topic");
            registry.setApplicationDestinationPrefixes("/sock");
        }
    }

    @PostMapping("/api/client/connect")
    public Reply connect(@RequestBody Map<String, Object> node)
    {
        int number = candidateNumbers.computeIfAbsent((String) node.get("nodeUUID"), uuid -> lastCandidateNumber.incrementAndGet());
        ExamNotification exam = runningExam;
        logger.info("connect: node {} at {} is candidate {}, cpu {}, {} cores, memory {}", node.get("nodeUUID"),
            node.get("ipAddress"), number, node.get("cpuBrand"), node.get("cpuCores"), node.get("memSizeStr"));
        Map<String, Object> answer = new HashMap<>();
        answer.put("candidateName", "Candidate " + number);
        answer.put("registrationNumber", String.format("REG-%04d", number));
        answer.put("subject", subject);
        answer.put("examInProgress", exam != null);
        answer.put("examSessionStartNotificationDTO", exam);
        return new Reply(OK, "OK", answer);
    }

    /** The stand-in's own control, in place of the admin's screen: starts an exam on every node. */
    @PostMapping("/api/exam/start")
    public ExamNotification startExam(@RequestParam int numberOfQuestions, @RequestParam int durationInMinutes)
    {
        Date start = new Date();
        runningExam = new ExamNotification(UUID.randomUUID().toString(), numberOfQuestions, durationInMinutes, start,
            new Date(start.getTime() + durationInMinutes * 60_000L), 0);
        logger.info("start-exam: {}", runningExam);
        messagingTemplate.convertAndSend("/topic/start-exam", runningExam);
        return runningExam;
    }

    @PostMapping("/api/client/exam/join-exam-rdp")
    public Reply joinExamRDP(@RequestBody Map<String, Object> request)
    {
        logger.info("join-exam-rdp: exam {}, nodes {}", request.get("examUUID"), nodes(request));
        return new Reply(OK, "OK", null);
    }

    @MessageMapping("/join-exam")
    public void joinExam(Map<String, Object> request)
    {
        logger.info("join-exam: exam {}, node {}", request.get("examUUID"), request.get("nodeUUID"));
    }

    /** SUBMIT once the count reaches the exam's number of questions, or when no exam runs. */
    @PostMapping({"/api/client/exam/submit-answer", "/api/client/exam/submit-answer-rdp"})
    public Reply submitAnswer(@RequestBody Map<String, Object> submission)
    {
        int count = (Integer) submission.get("submissionCount");
        ExamNotification exam = runningExam;
        logger.info("submit-answer: exam {}, nodes {}, count {}, cpu {}%, ram {}, sent {}, received {}",
            submission.get("examUUID"), nodes(submission), count, submission.get("cpuUsage"), submission.get("ramUsage"),
            submission.get("dataSent"), submission.get("dataReceived"));
        String instruction = exam == null || count >= exam.numberOfQuestions() ? "SUBMIT" : "CONTINUE";
        return new Reply(OK, "OK", Map.of("instruction", instruction));
    }

    @PostMapping({"/api/client/exam/submit-exam", "/api/client/exam/submit-exam-rdp"})
    public Reply submitExam(@RequestBody Map<String, Object> submission)
    {
        logger.info("submit-exam: exam {}, nodes {}, ended {}", submission.get("examUUID"), nodes(submission),
            submission.get("endTime"));
        runningExam = null;
        return new Reply(OK, "OK", null);
    }

    @MessageMapping("/pulse-check-rdp")
    public void pulseCheck(List<Map<String, Object>> clients)
    {
        logger.info("pulse-check-rdp: {}", clients.stream()
            .map(client -> client.get("rdpNodeUUID") + " connected=" + client.get("connected") + " submissions="
                + client.get("submissionCount"))
            .collect(Collectors.joining("; ")));
    }

    /** The single node's UUID, or the UUIDs of an RDP request's node list. */
    @SuppressWarnings("unchecked")
    private static Object nodes(Map<String, Object> request)
    {
        List<Map<String, Object>> clients = (List<Map<String, Object>>) request.get("rdpClientDTOList");
        if (clients == null)
        {
            return request.get("nodeUUID");
        }
        return clients.stream().map(client -> client.get("rdpNodeUUID")).collect(Collectors.toList());
    }
}
