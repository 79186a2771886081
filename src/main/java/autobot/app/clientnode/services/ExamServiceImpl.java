/*
 * Drives one client node through an exam. On a start notification it informs local subscribers,
 * joins the exam over STOMP, then reports answer status to the admin's HTTP endpoint at a fixed
 * pace. Reporting stops when the question count is reached or the admin replies with a SUBMIT
 * instruction. beginAnswerSubmission sets up two fixed-rate schedules: one queues submissions onto
 * a single worker thread, the other refreshes the hardware stats map that each submission reads.
 * The shared counter advances only on an OK reply, and endExam cancels both schedules before
 * sending the final submit-exam request.
 */
package autobot.app.clientnode.services;

import autobot.app.clientnode.dto.ExamSessionStartNotificationDTO;
import autobot.app.clientnode.dto.JoinExamRequestDTO;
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
import java.util.Map;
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

/**
 * Spring keeps a single shared instance, so the counter, futures and stats fields below describe
 * one exam at a time.
 */
@Service
public class ExamServiceImpl implements ExamService {

    @Autowired
    private ClientNodeRepository clientNodeRepository;
    @Autowired
    SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    AutobotClient autobotClient;

    @Value("${admin.port}")
    private String adminPort;

    private static Logger logger = LoggerFactory.getLogger(ExamServiceImpl.class);

    private ObjectMapper mapper =new ObjectMapper();

    @Autowired
    private SystemInfoUtil systemInfoUtil;

    /**
     * Held only for callers through the setter and getter; the exam flow below uses the DTO passed
     * to startExam instead.
     */
    private ExamSessionStartNotificationDTO examSessionStartNotificationDTO;

    private boolean stopCurrentProcess=false;
    private boolean examInProgress = false;
    /**
     * These three threads run both fixed-rate schedules.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);

    /**
     * Submission tasks run here one at a time, so a slow reply never overlaps the next submission.
     */
    private final ExecutorService executorThreadService =  Executors.newSingleThreadExecutor();

    private ScheduledFuture<?> scheduledFutureSubmitAnswer;

    private ScheduledFuture<?> scheduledUpdateHardwareInfo;

    /**
     * Replaced by the refresh schedule and read by the submission worker, so each submission sends
     * the most recently fetched stats.
     */
    private Map<String,String> systemInformation;

    int numberOfQuestions;
    int durationInMinutes;
    /**
     * Atomic because it is reset on the caller's thread and read and incremented on the submission
     * worker.
     */
    AtomicInteger currentSubmissionCount = new AtomicInteger(0);

    @Override
    public void stopCurrentProcess(){
        // examInProgress becomes true only after both futures are assigned, so this guard keeps
        // cancel from running on unassigned futures.
        if(examInProgress) {
            stopCurrentProcess=true;
            scheduledFutureSubmitAnswer.cancel(true);
            scheduledUpdateHardwareInfo.cancel(true);
        }
    }
    @Override
    public void setExamSessionStartNotificationDTO(ExamSessionStartNotificationDTO examSessionStartNotificationDTO) {
        this.examSessionStartNotificationDTO=examSessionStartNotificationDTO;
    }

    @Override
    public ExamSessionStartNotificationDTO getExamSessionStartNotificationDTO() {
        return examSessionStartNotificationDTO;
    }

    @Override
    public void startExam(ExamSessionStartNotificationDTO examSessionStartNotificationDTO, StompSession session) {
        // Tells local subscribers on the client topic before joining, so they see the exam start
        // even if joining or scheduling fails later.
        simpMessagingTemplate.convertAndSend("/client-topic/start-exam",examSessionStartNotificationDTO);
        // Takes the first stored node record as this node's identity and admin address; an empty
        // repository makes get(0) throw before anything is sent.
        ClientNodeEntity entity = clientNodeRepository.findAll().get(0);
        JoinExamRequestDTO joinExamRequestDTO =new JoinExamRequestDTO();
        joinExamRequestDTO.setExamUUID(examSessionStartNotificationDTO.getExamUUID());
        joinExamRequestDTO.setNodeUUID(entity.getNodeUUID());
        logger.info("Received start exam from admin. My UUID ------->"+entity.getNodeUUID());
        session.send("/sock/join-exam",joinExamRequestDTO);
        logger.info("Message sent to websocket admin /sock/join-exam");

        try {
            // Failures here, such as a zero question count in the interval division, are logged
            // and no schedule starts.
            beginAnswerSubmission(examSessionStartNotificationDTO,entity);
        } catch (Exception e) {
            logger.error("Submission Execution Error:",e);
        }
    }


    private void beginAnswerSubmission(ExamSessionStartNotificationDTO exam, ClientNodeEntity entity) throws InterruptedException {
        numberOfQuestions = exam.getNumberOfQuestions();
        durationInMinutes = exam.getDurationInMinutes();
        int secondsPerQuestion = (durationInMinutes*60)/numberOfQuestions;

        long startTimeMilliseconds = exam.getStartDateTime().getTime();
        long endTimeMilliseconds = exam.getEndDateTime().getTime();


        currentSubmissionCount.set(0);
        // Resumes a partly completed exam: with 3 submissions already made, the next request
        // carries count 4.
        if(exam.getSubmissionCountSoFar()>0){
            currentSubmissionCount.set( exam.getSubmissionCountSoFar() );
        }


        long durationInMilliseconds = (durationInMinutes*60*1000);
        // For a 30-minute exam with 10 questions: 30*60*1000 = 1,800,000 ms, divided by 10 gives
        // 180,000 ms between submissions.
        long submissionIntervalMilliseconds = durationInMilliseconds/numberOfQuestions;
        System.out.println("Submission interval submissionIntervalMilliseconds: "+submissionIntervalMilliseconds);

        String adminIpAddress =entity.getAdminIpAddress();
        String url = generateAdminHTTPUrl(adminIpAddress);

        // A single request object is built once and changed in place by every submission task.
        SubmitAnswerRequestDTO examSubmissionStatus = new SubmitAnswerRequestDTO();
        examSubmissionStatus.setIpAddress(entity.getIpAddress());
        examSubmissionStatus.setNodeUUID(entity.getNodeUUID());
        examSubmissionStatus.setExamUUID(exam.getExamUUID());
        examSubmissionStatus.setStartTime(new Date());
        logger.info("Submitting. My UUID: {}", examSubmissionStatus.getNodeUUID());

        String path = "/api/client/exam/submit-answer";
        // Fetched before scheduling, because the first submission runs at delay 0, long before the
        // refresh schedule first fires.
        systemInformation = systemInfoUtil.getCurrentStats();
        scheduledFutureSubmitAnswer =  executorService.scheduleAtFixedRate(() -> {
            try {

                submitAnswer(exam,examSubmissionStatus, url,path);

            } catch (Exception e) {
                logger.error("Error submitting answer", e);
            }
        }, 0, submissionIntervalMilliseconds, TimeUnit.MILLISECONDS);

        // Hardware stats are refreshed at half the submission rate
        scheduledUpdateHardwareInfo = executorService.scheduleAtFixedRate(()->{
            try {
                systemInformation = systemInfoUtil.getCurrentStats();
            } catch (Exception e) {
                logger.error("Error updating hardware info", e);
            }
        },submissionIntervalMilliseconds*2, submissionIntervalMilliseconds*2, TimeUnit.MILLISECONDS);
        // Set last, after both futures exist, which is what stopCurrentProcess relies on.
        examInProgress = true;
    }

    private void submitAnswer(ExamSessionStartNotificationDTO exam,SubmitAnswerRequestDTO examSubmissionStatus, String url,String path) {
        // The scheduled tick only enqueues; with one worker, tasks run in order and each one reads
        // the counter as the previous one left it.
        executorThreadService.execute(()->{


            try {
                // Marks the end time on the last submission: with 10 questions, this happens when
                // 9 have succeeded and the 10th is being sent.
                if(currentSubmissionCount.get()==(numberOfQuestions-1)){
                   examSubmissionStatus.setEndTime(new Date());
                }
                examSubmissionStatus.setDataReceived( systemInformation.get("downloadSize") );
                examSubmissionStatus.setDataSent( systemInformation.get("uploadSize") );
                examSubmissionStatus.setRamUsage( systemInformation.get("ramUsage") );
                try {
                    logger.info("Currently CPU Load is: {}", systemInformation.get("cpuLoad"));
                    logger.info("Currently CPU Load Str is: {}", systemInformation.get("cpuLoadStr"));
                    String cpuLoad = systemInformation.get("cpuLoad");
                    // A load of "37.5" becomes "37" and then 37; a value with no dot gives index
                    // -1, so substring throws and the inner catch sends 0.
                    int decimalIndex = cpuLoad.indexOf(".");
                    String integerPart = cpuLoad.substring(0, decimalIndex);
                    long longValue = Long.parseLong(integerPart);

                    examSubmissionStatus.setCpuUsage(longValue);

                } catch (Exception e) {
                    logger.error("Inner System Info Error setCpuUsage",e);
                    examSubmissionStatus.setCpuUsage(0L);
                }

            } catch (Exception e) {
                logger.error("System Info Error",e);
            }

            // Sends the count this submission would reach; a failed one resends the same number on
            // the next tick.
            examSubmissionStatus.setSubmissionCount(currentSubmissionCount.get()+1);

            ResponseMessage responseMessage = autobotClient.submitAnswer(URI.create(url),examSubmissionStatus, path);

            // Only an OK reply advances the counter and records progress back on the exam DTO, so
            // a later restart can resume from it.
            if(responseMessage.getCode().equalsIgnoreCase(ResponseCodes.OK.getMeaning())){
                currentSubmissionCount.incrementAndGet();
                exam.setSubmissionCountSoFar(currentSubmissionCount.get());

                simpMessagingTemplate.convertAndSend("/client-topic/continue-exam",examSubmissionStatus);
                try {
                    // The payload arrives untyped, so it is written back to JSON and re-read to
                    // turn it into a SubmitAnswerResponseDTO.
                    SubmitAnswerResponseDTO submitAnswerResponseDTO = mapper.readValue(mapper.writeValueAsString(responseMessage.getPayload()), new TypeReference<SubmitAnswerResponseDTO>() {
                    });

                    // The exam ends after the last answer, or earlier on a SUBMIT instruction from
                    // the admin.
                    if (currentSubmissionCount.get() >= numberOfQuestions || submitAnswerResponseDTO != null && submitAnswerResponseDTO.getInstruction().equalsIgnoreCase(SubmitInstructionsEnum.SUBMIT.toString())) {
                        endExam(exam);
                    }
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }

        });

    }

    @Override
    public void processAnswerSubmitAck(SubmitAcknowledgmentMessage submitAcknowledgmentMessage) {

    }

    /**
     * For a date five seconds ago this returns about 5000; a null date throws inside the try, so 0
     * is returned after logging.
     */
    private long getElapsedTimeInMilliseconds(Date date){
        try{
            Instant dateInstant = date.toInstant();
            return Instant.now().toEpochMilli() - dateInstant.toEpochMilli();
        }catch (Exception e){
            logger.error("getElapsedTimeInMilliseconds error:",e);
            return 0;
        }
    }

    @Override
    public void endExam(ExamSessionStartNotificationDTO exam) {
        try {
            // Kept in a try so a failed cancel still lets the submit-exam request go out.
            scheduledFutureSubmitAnswer.cancel(true);
            scheduledUpdateHardwareInfo.cancel(true);
        } catch (Exception e) {
            logger.error("Error cancelling scheduledFutureSubmitAnswer:",e);
        }

        // Reloads the node record rather than reusing the one from startExam, so the same
        // empty-repository rule applies here.
        ClientNodeEntity entity = clientNodeRepository.findAll().get(0);

        String path = "/api/client/exam/submit-exam";
        String adminIpAddress =entity.getAdminIpAddress();
        String url = generateAdminHTTPUrl(adminIpAddress);

        SubmitAnswerRequestDTO examSubmissionStatus = new SubmitAnswerRequestDTO();
        examSubmissionStatus.setIpAddress(entity.getIpAddress());
        examSubmissionStatus.setNodeUUID(entity.getNodeUUID());
        examSubmissionStatus.setExamUUID(exam.getExamUUID());
        // Only the end time is set, unlike the per-answer request, which also carries the start
        // time and stats.
        examSubmissionStatus.setEndTime(new Date());


        simpMessagingTemplate.convertAndSend("/client-topic/end-exam",examSubmissionStatus);
        autobotClient.submitAnswer(URI.create(url),examSubmissionStatus, path);


        // Cleared last, so stopCurrentProcess stays active until the final request has been sent.
        examInProgress = false;
    }



    private String generateAdminHTTPUrl(String ipAddress){
        // Builds only scheme, host and port; callers pass the endpoint path separately to the
        // client.
        return String.format("http://%s:%s",ipAddress,adminPort);
    }
}
