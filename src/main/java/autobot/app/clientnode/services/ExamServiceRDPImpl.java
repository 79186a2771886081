/*
 * Runs one exam on a client node that reports for a set of remote-desktop nodes. startExam gathers
 * the stored nodes, asks the admin to join them to the exam, and on an OK reply starts four
 * periodic tasks. The submission task posts one progress report per interval to the admin, mirrors
 * each accepted report to the local frontend over the messaging template, and calls endExam after
 * the last question or on a SUBMIT instruction. The other tasks refresh hardware stats, mark
 * silent nodes as disconnected and send the node list as a pulse over the STOMP session. Node
 * state lives in rdpClientList, which acknowledgements update and the submission, connectivity and
 * pulse tasks read.
 */
package autobot.app.clientnode.services;

import autobot.app.clientnode.dto.ExamSessionStartNotificationDTO;
import autobot.app.clientnode.dto.JoinExamRequestDTO;
import autobot.app.clientnode.dto.RDPClientDTO;
import autobot.app.clientnode.dto.ResponseMessage;
import autobot.app.clientnode.dto.SubmitAcknowledgmentMessage;
import autobot.app.clientnode.dto.SubmitAnswerRequestDTO;
import autobot.app.clientnode.dto.SubmitAnswerResponseDTO;
import autobot.app.clientnode.enums.ResponseCodes;
import autobot.app.clientnode.enums.SubmitInstructionsEnum;
import autobot.app.clientnode.http.AutobotClient;
import autobot.app.clientnode.storage.ClientNodeEntity;
import autobot.app.clientnode.storage.ClientNodeRepository;
import autobot.app.clientnode.util.SystemInfoUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.stereotype.Service;

@Service
public class ExamServiceRDPImpl implements ExamService{

    @Autowired
    private ClientNodeRepository clientNodeRepository;

    @Autowired
    SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    AutobotClient autobotClient;

    @Value("${admin.port}")
    private String adminPort;

    private static Logger logger = LoggerFactory.getLogger(ExamServiceRDPImpl.class);

    private ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private SystemInfoUtil systemInfoUtil;

    /**
     * Kept only for callers through the setter and getter; the exam methods take their DTO as a
     * parameter and never read this field.
     */
    private ExamSessionStartNotificationDTO examSessionStartNotificationDTO;
    private boolean stopCurrentProcess = false;
    /**
     * Set true only after beginAnswerSubmission has created all four futures and false at the end
     * of endExam, so stopCurrentProcess cancels only when the futures exist.
     */
    private boolean examInProgress = false;
    /**
     * Three threads are shared by four periodic tasks. The submission work queued from
     * submitAnswer runs one task at a time on its own thread, so slow replies never overlap.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);
    private final ExecutorService executorThreadService = Executors.newSingleThreadExecutor();
    private ScheduledFuture<?> scheduledFutureSubmitAnswer;
    private ScheduledFuture<?> scheduledFuturePulseCheck;
    private ScheduledFuture<?> scheduledFutureUpdateStatistics;
    private ScheduledFuture<?> scheduledUpdateHardwareInfo;
    private Map<String, String> systemInformation;
    private String adminIPAddress;
    private String myIPAddress;
    /**
     * Copied from the exam in beginAnswerSubmission and read by the submit worker to spot the last
     * report and to cap the reported count.
     */
    int numberOfQuestions;
    int durationInMinutes;
    /**
     * Counts reports the admin accepted. It is atomic because the submit thread writes it while
     * the connectivity task reads it on a scheduler thread.
     */
    AtomicInteger currentSubmissionCount = new AtomicInteger(0);

    /**
     * Shared node state: acknowledgements change entries in place, and the submission,
     * connectivity and pulse tasks read it.
     */
    private List<RDPClientDTO> rdpClientList = new CopyOnWriteArrayList<>();


    /**
     * Cancels the four periodic tasks with interruption. It does nothing when no exam was started
     * through beginAnswerSubmission.
     */
    @Override
    public void stopCurrentProcess() {
        if(examInProgress) {
            this.stopCurrentProcess = true;
            scheduledFutureSubmitAnswer.cancel(true);
            scheduledUpdateHardwareInfo.cancel(true);
            scheduledFutureUpdateStatistics.cancel(true);
            scheduledFuturePulseCheck.cancel(true);
        }
    }

    @Override
    public void setExamSessionStartNotificationDTO(ExamSessionStartNotificationDTO examSessionStartNotificationDTO) {
        this.examSessionStartNotificationDTO = examSessionStartNotificationDTO;
    }

    @Override
    public ExamSessionStartNotificationDTO getExamSessionStartNotificationDTO() {
        return this.examSessionStartNotificationDTO;
    }

    @Override
    public void startExam(ExamSessionStartNotificationDTO examSessionStartNotificationDTO, StompSession session) {

        // The local frontend hears of the start before the join request, whatever the admin later
        // replies.
        simpMessagingTemplate.convertAndSend("/client-topic/start-exam",examSessionStartNotificationDTO);

        System.out.println("------->HERE!!! ExamServiceRDPImpl: startExam: examSessionStartNotificationDTO: " + examSessionStartNotificationDTO);

        JoinExamRequestDTO joinExamRequestDTO = new JoinExamRequestDTO();
        joinExamRequestDTO.setExamUUID(examSessionStartNotificationDTO.getExamUUID());
        // A new list for each start, so nodes from an earlier exam are dropped and only current
        // repository entries are sent. It is copy-on-write, so tasks sending it never see it change.
        rdpClientList = new CopyOnWriteArrayList<>();
        List<ClientNodeEntity> clientNodeEntityList = clientNodeRepository.findAll();
        for(ClientNodeEntity entity: clientNodeEntityList){
            logger.info("Received start exam from admin. My UUID rdp------->" + entity.getNodeUUID());

            // The admin and own addresses come from the first stored node that has them and are
            // kept for later exams, because these fields are never reset.
            if(adminIPAddress==null){
                adminIPAddress = entity.getAdminIpAddress();
            }

            if(myIPAddress == null){
                myIPAddress = entity.getIpAddress();
            }
            RDPClientDTO rdpClientDTO = new RDPClientDTO(entity.getNodeUUID());
            addNodeToClientList(rdpClientDTO);
        }
        joinExamRequestDTO.setRdpClientDTOList(rdpClientList);

        String path = "/api/client/exam/join-exam-rdp";
        String url = generateAdminHTTPUrl(adminIPAddress);
        ResponseMessage responseMessage = autobotClient.joinExam(URI.create(url), joinExamRequestDTO ,path);
        // Any code other than OK, compared without case, only logs, so no task is scheduled and
        // examInProgress stays false.
        if(responseMessage.getCode().equalsIgnoreCase(ResponseCodes.OK.getMeaning())){
            logger.info("Message POSTED to admin - join-exam-rdp");

            try {
                beginAnswerSubmission(examSessionStartNotificationDTO, session);
            }catch (Exception e){
                logger.error("Submission Execution Error:", e);
            }

        } else {
            logger.error("Exam join failed");
        }
    }

    /**
     * Requires numberOfQuestions above zero, since both interval values divide by it.
     */
    private void beginAnswerSubmission(ExamSessionStartNotificationDTO exam, StompSession session) throws InterruptedException {

        this.numberOfQuestions = exam.getNumberOfQuestions();
        this.durationInMinutes = exam.getDurationInMinutes();
        int secondsPerQuestion = (durationInMinutes * 60) / numberOfQuestions; // FOR EXAMPLE if duration is 10minutes and has 2 questions, then there is 5 minutes per questions

        long startTimeMilliseconds = exam.getStartDateTime().getTime();
        long endTimeMilliseconds = exam.getEndDateTime().getTime();

        // Reset, then resume from the count carried in the DTO: with 3 of 5 already submitted, the
        // next report carries 4.
        currentSubmissionCount.set(0);

        if(exam.getSubmissionCountSoFar() > 0){
            currentSubmissionCount.set(exam.getSubmissionCountSoFar());
        }

        long durationInMilliseconds = durationInMinutes * 60 * 1000;
        // For 30 minutes and 6 questions: 1,800,000 ms / 6 = 300,000 ms between reports.
        long submissionIntervalMilliseconds = durationInMilliseconds / numberOfQuestions;

        System.out.println("Submission interval submissionIntervalMilliseconds: " + submissionIntervalMilliseconds);

        String url = generateAdminHTTPUrl(adminIPAddress);

        SubmitAnswerRequestDTO examSubmissionStatus = new SubmitAnswerRequestDTO();
        examSubmissionStatus.setIpAddress(myIPAddress);
        examSubmissionStatus.setExamUUID(exam.getExamUUID());
        // Start time is set once; this one request object is reused and updated by every later
        // report.
        examSubmissionStatus.setStartTime(new Date());
        String path = "/api/client/exam/submit-answer-rdp";

        systemInformation = systemInfoUtil.getCurrentStats();

        // Initial delay 0 sends the first report at once. The scheduler thread only queues work in
        // submitAnswer, so a slow admin reply never holds a scheduler thread.
        scheduledFutureSubmitAnswer = executorService.scheduleAtFixedRate(() -> {
            try {
                submitAnswer(exam, examSubmissionStatus, url, path);
            } catch (Exception e) {
                logger.error("Error submitting answer", e);
            }
        }, 0, submissionIntervalMilliseconds, TimeUnit.MILLISECONDS);

        // Stats refresh every two intervals, first after two intervals (600,000 ms in the example
        // above). Until then submissions reuse the snapshot taken above.
        scheduledUpdateHardwareInfo = executorService.scheduleAtFixedRate(() -> {
            try {
                systemInformation = systemInfoUtil.getCurrentStats();
            } catch (Exception e) {
                logger.error("Error updating hardware info", e);
            }
        }, submissionIntervalMilliseconds * 2, submissionIntervalMilliseconds * 2, TimeUnit.MILLISECONDS);

        // Read as seconds by the schedule call below; it matches the 30-second silence limit in
        // scheduleUpdateRDPNodeConnectStatus.
        long connectivityCheckDelay = 30;

        scheduledFutureUpdateStatistics = executorService.scheduleAtFixedRate(() -> {
            try {
                scheduleUpdateRDPNodeConnectStatus();
            } catch (Exception e) {
                logger.error("Error checking connectivity", e);
            }
        }, connectivityCheckDelay, connectivityCheckDelay, TimeUnit.SECONDS);

        // Every 10 seconds until stopCurrentProcess or endExam cancels it.
        scheduledFuturePulseCheck = executorService.scheduleAtFixedRate(() -> {
            try {
                sendPulseCheckToAdmin(session);
            } catch (Exception e) {
                logger.error("Error sending pulse to admin", e);
            }
        }, 10, 10, TimeUnit.SECONDS);
        this.examInProgress = true;
    }

    /**
     * Called on a scheduler thread; the body runs later on the single submit thread. It fills the
     * shared request with the latest stats and the node list, posts it, and only on OK advances
     * the count, notifies the frontend and checks for the end.
     */
    private void submitAnswer(ExamSessionStartNotificationDTO exam, SubmitAnswerRequestDTO examSubmissionStatus, String url, String path) {
        executorThreadService.execute(() -> {
            try {
                // Marks the last report: with 5 questions the end time is set when 4 reports have
                // been accepted.
                if(currentSubmissionCount.get() == (numberOfQuestions-1)) {
                    examSubmissionStatus.setEndTime(new Date());
                }

                // Values come from the latest snapshot taken by the hardware task, read without
                // locking.
                examSubmissionStatus.setDataReceived(systemInformation.get("downloadSize"));

                examSubmissionStatus.setDataSent(systemInformation.get("uploadSize"));

                examSubmissionStatus.setRamUsage(systemInformation.get("ramUsage"));

                try {
                    logger.info("Currently CPU Load is: {}", systemInformation.get("cpuLoad"));
                    logger.info("Currently CPU Load Str is: {}", systemInformation.get("cpuLoadStr"));

                    // only the integer part of the CPU load is reported
                    String cpuLoad = systemInformation.get("cpuLoad");
                    // "37.82" gives index 2, substring "37", value 37. A load with no decimal
                    // point makes substring throw, so the inner catch reports 0.
                    int decimalIndex = cpuLoad.indexOf(".");
                    String integerPart = cpuLoad.substring(0, decimalIndex);
                    long longValue = Long.parseLong(integerPart);
                    examSubmissionStatus.setCpuUsage(longValue);

                } catch (Exception e) {
                    logger.error("Inner System Info Error setCpuUsage", e);
                    examSubmissionStatus.setCpuUsage(0L);
                }
            }catch (Exception e){
                logger.error("System Info Error", e);
            }

            // Set again on every run because a successful send below clears it on this same reused
            // object.
            examSubmissionStatus.setRdpClientDTOList(rdpClientList);

            // Reported number is one past the accepted count, capped at numberOfQuestions: with 5
            // questions and 5 accepted it still reports 5.
            int displaySubmissionCount = currentSubmissionCount.get()+1;

            displaySubmissionCount = (displaySubmissionCount > numberOfQuestions)? numberOfQuestions: displaySubmissionCount;

            examSubmissionStatus.setSubmissionCount(displaySubmissionCount);
            ResponseMessage responseMessage = autobotClient.submitAnswer(URI.create(url), examSubmissionStatus, path);
            // On any other code the count stays the same, so the next tick resends the same
            // submission number.
            if(responseMessage.getCode().equalsIgnoreCase(ResponseCodes.OK.getMeaning())){

                currentSubmissionCount.incrementAndGet();

                exam.setSubmissionCountSoFar(currentSubmissionCount.get());

                // the node list is not sent to the frontend
                examSubmissionStatus.setRdpClientDTOList(null);

                simpMessagingTemplate.convertAndSend("/client-topic/continue-exam", examSubmissionStatus);

                try {
                    // Writing the payload out and reading it back maps whatever type it was
                    // decoded as onto SubmitAnswerResponseDTO.
                    SubmitAnswerResponseDTO submitAnswerResponseDTO = mapper.readValue(mapper.writeValueAsString(responseMessage.getPayload()),new TypeReference<SubmitAnswerResponseDTO>(){});
                    // The exam ends after the last answer, or earlier on a SUBMIT instruction from
                    // the admin.
                    if(currentSubmissionCount.get() >= numberOfQuestions || submitAnswerResponseDTO != null && submitAnswerResponseDTO.getInstruction().equalsIgnoreCase(SubmitInstructionsEnum.SUBMIT.toString())){
                        endExam(exam);
                    }
                } catch (JsonProcessingException e) {
                    // A payload that cannot be mapped skips the end check for this report.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void processAnswerSubmitAck(SubmitAcknowledgmentMessage submitAcknowledgmentMessage) {
        System.out.println("Received submit ack from node " + submitAcknowledgmentMessage.getNodeUUID());
        for(RDPClientDTO rdpClientDTO: rdpClientList){
            if(rdpClientDTO.getRdpNodeUUID().equalsIgnoreCase(submitAcknowledgmentMessage.getNodeUUID())){
                rdpClientDTO.setLastUpdated(new Date());
                rdpClientDTO.setConnected(true);
                rdpClientDTO.setSubmissionCount(submitAcknowledgmentMessage.getSubmissionCount());
                return;
            }
        }
    }

    /**
     * Does nothing until 4 reports are accepted. After that, any node not acknowledged for over 30
     * seconds is marked disconnected, and only a later ack sets it back.
     */
    private void scheduleUpdateRDPNodeConnectStatus() {
        if(currentSubmissionCount.get() >= 4){
            for(RDPClientDTO rdpClientDTO: rdpClientList){
                // A null lastUpdated makes the helper return 0, so a node never acknowledged is
                // not marked disconnected here.
                long elapsedTime = getElapsedTimeInMilliseconds(rdpClientDTO.getLastUpdated());
                if(elapsedTime > (30*1000)){ // more than 30 seconds in milliseconds
                    rdpClientDTO.setConnected(false);
                }
                System.out.println(String.format("Node %s connection status %s and last updated %s", rdpClientDTO.getRdpNodeUUID(), rdpClientDTO.isConnected(), rdpClientDTO.getLastUpdated()));
            }
        }
    }

    /**
     * Skips this tick without error when there is no session or it is disconnected; the next tick
     * tries again.
     */
    private void sendPulseCheckToAdmin(StompSession session) {
        if(session != null && session.isConnected()){
            logger.info("Sending pulse check to admin-rdp");
            session.send("/sock/pulse-check-rdp", rdpClientList);
            logger.info("Message sent to websocket admin /sock/pulse-check-rdp");
        }
    }

    /**
     * Returns now minus the date in milliseconds, negative for a future date, and 0 when the
     * conversion throws, as on a null date.
     */
    private long getElapsedTimeInMilliseconds(Date date){
        try{
            Instant dateInstant = date.toInstant();
            return (Instant.now().toEpochMilli() - dateInstant.toEpochMilli());
        } catch (Exception e){
            logger.error("getElapsedTimeInMilliseconds error:", e);
            return 0;
        }
    }

    /**
     * Stops the periodic tasks, tells the local frontend the exam ended, then posts the final
     * report with the node list to the admin. It is reached from the submit thread or from outside
     * callers.
     */
    @Override
    public void endExam(ExamSessionStartNotificationDTO exam) {

        // Cancelling stops further runs. A submission already handed to the pool still runs.
        try {
            scheduledFutureSubmitAnswer.cancel(true);
            scheduledFutureUpdateStatistics.cancel(true);
            scheduledUpdateHardwareInfo.cancel(true);
            scheduledFuturePulseCheck.cancel(true);
        } catch (Exception e){
            logger.error("Error cancelling scheduledFutureSubmitAnswer:", e);
        }

        String path = "/api/client/exam/submit-exam-rdp";
        String url = generateAdminHTTPUrl(adminIPAddress);

        SubmitAnswerRequestDTO examSubmissionStatus = new SubmitAnswerRequestDTO();
        examSubmissionStatus.setIpAddress(myIPAddress);
        examSubmissionStatus.setExamUUID(exam.getExamUUID());
        examSubmissionStatus.setEndTime(new Date());
        examSubmissionStatus.setRdpClientDTOList(rdpClientList);

        simpMessagingTemplate.convertAndSend("/client-topic/end-exam",examSubmissionStatus);

        // The admin's reply is not checked; examInProgress is cleared whatever it returns.
        autobotClient.submitAnswer(URI.create(url), examSubmissionStatus, path);
        this.examInProgress = false;
    }

    private String generateAdminHTTPUrl(String ipAddress){
        return String.format("http://%s:%s", ipAddress, adminPort);
    }

    /**
     * Deduplicates by UUID without case: a known node is marked connected again instead of being
     * added twice.
     */
    private void addNodeToClientList(RDPClientDTO rdpClientDTO){
        for(RDPClientDTO client: rdpClientList){
            if(client.getRdpNodeUUID().equalsIgnoreCase(rdpClientDTO.getRdpNodeUUID())){
                client.setConnected(true);
                return;
            }
        }
        rdpClientList.add(rdpClientDTO);
    }
}
