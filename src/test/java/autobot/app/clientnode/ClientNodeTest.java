/*
 * Boots the whole node on a random port and drives it through its REST endpoints, its STOMP broker
 * and the admin-side session handler. It then checks what reached the fake admin, the services'
 * in-memory lists and the repository. Static fields steer the fake admin's replies and are reset
 * before each test. The admin session mock is put into both connect services so connects reuse it,
 * except where a test clears it. Tests poll with Awaitility because exams run on scheduled tasks.
 * With exam() an answer goes out every two seconds, and an exam's end shows as a submit-exam
 * request.
 */
package autobot.app.clientnode;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import autobot.app.clientnode.dto.ExamSessionStartNotificationDTO;
import autobot.app.clientnode.dto.JoinExamRequestDTO;
import autobot.app.clientnode.dto.RDPClientDTO;
import autobot.app.clientnode.dto.SubmitAcknowledgmentMessage;
import autobot.app.clientnode.services.ConnectServiceImpl;
import autobot.app.clientnode.services.ConnectServiceRDPImpl;
import autobot.app.clientnode.services.ExamService;
import autobot.app.clientnode.services.ExamServiceImpl;
import autobot.app.clientnode.services.ExamServiceRDPImpl;
import autobot.app.clientnode.socket.AutobotStompSessionHandlerRDP;
import autobot.app.clientnode.storage.ClientNodeRepository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.stomp.ConnectionLostException;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * The node as it starts, against a fake admin on loopback that records each request and answers
 * in the admin's wire format. The admin's STOMP sessions are Mockito mocks.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ClientNodeTest
{
    /**
     * The loopback address as text, used as the admin IP in connect URLs because the fake admin
     * listens there.
     */
    static final String ADMIN = InetAddress.getLoopbackAddress().getHostAddress();
    static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Each request the fake admin receives, in arrival order. It is thread-safe because the
     * server's thread appends while tests read. It is never cleared, so queries filter by path and
     * examUUID.
     */
    static final List<AdminRequest> adminRequests = new CopyOnWriteArrayList<>();
    /**
     * Started when the class initializes, so its port exists before adminPort publishes it to the
     * Spring context.
     */
    static final HttpServer admin = startFakeAdmin();
    /**
     * Knobs read by the fake admin on its own thread, hence volatile: the connect reply code, the
     * exam reported as running, the submissionCount that gets SUBMIT, and a delay before each
     * answer reply.
     */
    static volatile String connectCode;
    static volatile ExamSessionStartNotificationDTO runningExam;
    static volatile int submitAtCount;
    static volatile long answerDelayMillis;

    @Autowired
    TestRestTemplate rest;

    @LocalServerPort
    int port;

    @Autowired
    ClientNodeRepository clientNodeRepository;

    @Autowired
    ConnectServiceRDPImpl connectServiceRDPImpl;

    @Autowired
    ConnectServiceImpl connectServiceImpl;

    @Autowired
    ExamServiceRDPImpl examServiceRDPImpl;

    @Autowired
    ExamServiceImpl examServiceImpl;

    @Autowired
    SimpMessagingTemplate simpMessagingTemplate;

    /**
     * JUnit creates one test instance per test method, so each test gets a fresh mock and verify
     * counts start from zero.
     */
    StompSession adminSession = mock(StompSession.class);

    record AdminRequest(String path, JsonNode body) {}

    @DynamicPropertySource
    static void adminPort(DynamicPropertyRegistry registry)
    {
        // Sets admin.port to the fake admin's ephemeral port, so the node's admin calls reach it.
        registry.add("admin.port", () -> admin.getAddress().getPort());
    }

    @BeforeEach
    void resetAdmin()
    {
        // Defaults: connect succeeds, no exam is running, the second answer gets SUBMIT, and
        // answers are not delayed.
        connectCode = "00";
        runningExam = null;
        submitAtCount = 2;
        answerDelayMillis = 0;
        // The admin's STOMP session is a connected mock, so connects open no real session.
        when(adminSession.isConnected()).thenReturn(true);
        ReflectionTestUtils.setField(connectServiceRDPImpl, "activeSession", adminSession);
        // Each connect service keeps its own session field, so both are set.
        ReflectionTestUtils.setField(connectServiceImpl, "activeSession", adminSession);
    }

    @AfterAll
    static void stopAdmin()
    {
        admin.stop(0);
    }

    static HttpServer startFakeAdmin()
    {
        try
        {
            // Port 0 lets the system choose a free port, and a backlog of 0 means the default.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                JsonNode body = mapper.readTree(exchange.getRequestBody().readAllBytes());
                adminRequests.add(new AdminRequest(path, body));
                Object payload = null;
                String code = "00";
                // Connect replies use connectCode and report runningExam. With no exam running
                // they send an empty map, because Map.of rejects null values.
                if (path.equals("/api/client/connect"))
                {
                    code = connectCode;
                    payload = Map.of("candidateName", "Ada Lovelace", "registrationNumber", "REG-7", "subject", "Mathematics",
                        "examInProgress", runningExam != null, "examSessionStartNotificationDTO", runningExam != null ? runningExam : Map.of());
                }
                else if (path.startsWith("/api/client/exam/submit-answer"))
                {
                    // Holds back the answer reply to act as a slow admin; a delay of 0 returns at
                    // once.
                    LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(answerDelayMillis));
                    // With submitAtCount 2, answer 1 gets CONTINUE and answer 2 gets SUBMIT. At
                    // 1000, no answer of a 30-question exam reaches it.
                    boolean last = body.get("submissionCount").asInt() >= submitAtCount;
                    payload = Map.of("instruction", last ? "SUBMIT" : "CONTINUE");
                }
                // Other /api/ paths, such as join and submit-exam, get code 00 and an empty
                // payload. The message is "Unknown centre" whenever the code is not 00.
                byte[] reply = mapper.writeValueAsBytes(Map.of("code", code, "message", code.equals("00") ? "OK" : "Unknown centre",
                    "payload", payload != null ? payload : Map.of()));
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // Paths outside /api/, such as the node's /sock-endpoint handshake, get 404 but
                // are still recorded. The machine-connect test relies on that to see a socket
                // attempt.
                exchange.sendResponseHeaders(path.startsWith("/api/") ? 200 : 404, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            server.start();
            return server;
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static List<JsonNode> adminRequests(String path)
    {
        // Bodies posted to exactly this path, in the order they arrived.
        return adminRequests.stream().filter(request -> request.path().equals(path)).map(AdminRequest::body)
            .collect(Collectors.toList());
    }

    static List<JsonNode> adminRequests(String path, ExamSessionStartNotificationDTO exam)
    {
        // Narrows to one exam's requests, since requests from earlier tests stay in the list.
        return adminRequests(path).stream().filter(sent -> sent.get("examUUID").asText().equals(exam.getExamUUID()))
            .collect(Collectors.toList());
    }

    /** An exam of 1 minute and 30 questions: an answer every 2 s. */
    static ExamSessionStartNotificationDTO exam()
    {
        ExamSessionStartNotificationDTO exam = new ExamSessionStartNotificationDTO();
        // nanoTime keeps examUUIDs distinct across tests, which the per-exam filters depend on.
        exam.setExamUUID("exam-" + System.nanoTime());
        exam.setDurationInMinutes(1);
        exam.setNumberOfQuestions(30);
        exam.setStartDateTime(new Date());
        // The end is set one minute after the start, to match durationInMinutes of 1.
        exam.setEndDateTime(new Date(System.currentTimeMillis() + 60_000));
        return exam;
    }

    JsonNode get(String path, HttpStatus expectedStatus)
    {
        // TestRestTemplate prefixes relative paths with the node's random port.
        ResponseEntity<JsonNode> response = rest.getForEntity(path, JsonNode.class);
        assertThat(response.getStatusCode()).isEqualTo(expectedStatus);
        return response.getBody();
    }

    @SuppressWarnings("unchecked")
    static List<RDPClientDTO> clientList(Object service)
    {
        // Reads the private rdpClientList field directly; tests change its entries in place to
        // make clients look stale or disconnected.
        return (List<RDPClientDTO>) ReflectionTestUtils.getField(service, "rdpClientList");
    }

    static RDPClientDTO clientListEntry(Object service, String nodeUUID)
    {
        // Matching uses String.equals, so it is case-sensitive, and the result is null when no
        // entry has that UUID.
        return clientList(service).stream().filter(client -> client.getRdpNodeUUID().equals(nodeUUID)).findFirst().orElse(null);
    }

    /**
     * The frontend's STOMP session to the node, recording each destination with the examUUID of
     * what arrives there. It returns once the broker delivers to all three subscriptions.
     */
    StompSession frontendSession(List<String> received) throws Exception
    {
        WebSocketStompClient stompClient = new WebSocketStompClient(new StandardWebSocketClient());
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
        StompSession session = stompClient.connect("ws://localhost:" + port + "/sock-endpoint", new StompSessionHandlerAdapter() {})
            .get(10, TimeUnit.SECONDS);
        List<String> topics = List.of("/client-topic/start-exam", "/client-topic/continue-exam", "/client-topic/end-exam");
        for (String topic : topics)
        {
            session.subscribe(topic, new StompSessionHandlerAdapter()
            {
                @Override
                public Type getPayloadType(StompHeaders headers)
                {
                    // Payloads are read as maps so that only examUUID needs to be picked out.
                    return Map.class;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload)
                {
                    // Records text such as "/client-topic/end-exam exam-123", or the topic
                    // followed by " null" for the empty probe messages below.
                    received.add(headers.getDestination() + " " + ((Map<?, ?>) payload).get("examUUID"));
                }
            });
        }
        // Subscriptions settle asynchronously, so empty probes are resent to each topic until
        // every one comes back. Their missing examUUID gives the " null" suffix.
        await().atMost(10, TimeUnit.SECONDS).until(() -> {
            topics.forEach(topic -> simpMessagingTemplate.convertAndSend(topic, Map.of()));
            return received.containsAll(topics.stream().map(topic -> topic + " null").collect(Collectors.toList()));
        });
        return session;
    }

    static void awaitExamEnd(String path, ExamSessionStartNotificationDTO exam)
    {
        // 20 s is enough only because each test arranges for its exam to end after a few answers.
        await().atMost(20, TimeUnit.SECONDS).until(() -> !adminRequests(path, exam).isEmpty());
    }

    static boolean cancelled(Object service, String future)
    {
        // Looks up a private ScheduledFuture by field name; the result is true once the service
        // has cancelled that periodic task.
        return ((ScheduledFuture<?>) ReflectionTestUtils.getField(service, future)).isCancelled();
    }

    /** The admin's start-exam notification arriving on an admin session, as the handler receives it. */
    void startExam(ExamService examService, ExamSessionStartNotificationDTO exam)
    {
        // Replays what the real STOMP client does: afterConnected stores the mock session and
        // subscribes, then handleFrame delivers the exam as if it came from the topic.
        AutobotStompSessionHandlerRDP handler = new AutobotStompSessionHandlerRDP(examService);
        handler.afterConnected(adminSession, new StompHeaders());
        verify(adminSession).subscribe("/topic/start-exam", handler);
        handler.handleFrame(new StompHeaders(), exam);
    }

    /** The admin's start-exam notification arriving on the RDP session, as the handler receives it. */
    ExamSessionStartNotificationDTO startRDPExam()
    {
        ExamSessionStartNotificationDTO exam = exam();
        startExam(examServiceRDPImpl, exam);
        return exam;
    }

    @Test
    void nodeServesItsStompEndpointToTheFrontend() throws Exception
    {
        assertThat(frontendSession(new CopyOnWriteArrayList<>()).isConnected()).isTrue();
    }

    @Test
    void connectsThisMachineAsOneNodeAndOpensItsAdminSession()
    {
        // Clearing the injected session makes connectToAdmin open a real socket to the fake admin.
        ReflectionTestUtils.setField(connectServiceImpl, "activeSession", null);

        JsonNode reply = get("/api/me/connect/" + ADMIN, HttpStatus.OK);

        assertThat(reply.get("code").asText()).isEqualTo("00");
        JsonNode node = reply.get("payload");
        assertThat(node.get("candidateName").asText()).isEqualTo("Ada Lovelace");
        assertThat(node.get("registrationNumber").asText()).isEqualTo("REG-7");
        assertThat(node.get("subject").asText()).isEqualTo("Mathematics");
        // A positive core count shows that facts from SystemInfoUtil reached the reply.
        assertThat(node.get("cpuCores").asInt()).isPositive();
        String nodeUUID = node.get("nodeUUID").asText();
        assertThat(adminRequests("/api/client/connect")).anyMatch(sent -> sent.get("nodeUUID").asText().equals(nodeUUID));
        // 1 means the stored row is marked connected.
        assertThat(clientNodeRepository.findByNodeUUID(nodeUUID).getIsConnected()).isEqualTo(1);
        // The socket attempt shows up on the fake admin as a request to /sock-endpoint.
        await().atMost(10, TimeUnit.SECONDS).until(() -> !adminRequests("/sock-endpoint").isEmpty());
    }

    @Test
    void connectsAnRDPNodeThatJoinsARunningExam()
    {
        // The fake admin reports this exam as in progress in its connect reply.
        runningExam = exam();

        JsonNode node = get("/api/meRDP/connect/" + ADMIN + "/rdp-late", HttpStatus.OK).get("payload");

        assertThat(node.get("examInProgress").asBoolean()).isTrue();
        assertThat(node.get("examSessionStartNotificationDTO").get("examUUID").asText()).isEqualTo(runningExam.getExamUUID());
        // The RDP exam service takes the running exam from the connect reply, without any start
        // notification.
        assertThat(examServiceRDPImpl.getExamSessionStartNotificationDTO().getExamUUID()).isEqualTo(runningExam.getExamUUID());
        assertThat(clientListEntry(connectServiceRDPImpl, "rdp-late").isConnected()).isTrue();
        assertThat(clientNodeRepository.findByNodeUUID("rdp-late")).isNotNull();
    }

    @Test
    void connectingOneRDPNodeTwiceKeepsOneRowAndOneListEntry()
    {
        get("/api/meRDP/connect/" + ADMIN + "/rdp-twice", HttpStatus.OK);
        // Marking the entry disconnected lets the second connect show that the same entry is
        // reconnected rather than a new one added.
        clientListEntry(connectServiceRDPImpl, "rdp-twice").setConnected(false);

        assertThat(get("/api/meRDP/connect/" + ADMIN + "/rdp-twice", HttpStatus.OK).get("code").asText()).isEqualTo("00");

        assertThat(clientList(connectServiceRDPImpl)).filteredOn(client -> client.getRdpNodeUUID().equals("rdp-twice")).hasSize(1)
            .allMatch(RDPClientDTO::isConnected);
        assertThat(clientNodeRepository.findAll()).filteredOn(entity -> entity.getNodeUUID().equals("rdp-twice")).hasSize(1);
    }

    @Test
    void connectFailsWithAnErrorMessageWhenTheAdminIsUnreachableOrRefuses()
    {
        JsonNode unreachable = get("/api/meRDP/connect/127.0.0.2/rdp-unreachable", HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(unreachable.get("code").asText()).isEqualTo("01");
        assertThat(unreachable.get("message").asText()).contains("Connection refused");

        // The admin now answers connect with code 01, which the node turns into a 400 carrying the
        // admin's message.
        connectCode = "01";
        JsonNode refused = get("/api/meRDP/connect/" + ADMIN + "/rdp-refused", HttpStatus.BAD_REQUEST);
        assertThat(refused.get("code").asText()).isEqualTo("01");
        assertThat(refused.get("message").asText()).isEqualTo("Unknown centre");
        assertThat(get("/api/me/connect/" + ADMIN, HttpStatus.BAD_REQUEST).get("message").asText()).isEqualTo("Unknown centre");

        // Neither failure leaves a stored row, and the refused node gets no list entry.
        assertThat(clientNodeRepository.findByNodeUUID("rdp-unreachable")).isNull();
        assertThat(clientNodeRepository.findByNodeUUID("rdp-refused")).isNull();
        assertThat(clientListEntry(connectServiceRDPImpl, "rdp-refused")).isNull();
    }

    @Test
    void frontendPulseMarksAKnownNodeConnectedAndIgnoresAnUnknownOne()
    {
        get("/api/meRDP/connect/" + ADMIN + "/rdp-pulse", HttpStatus.OK);
        RDPClientDTO client = clientListEntry(connectServiceRDPImpl, "rdp-pulse");
        // 30 s old, so an update shows as a later timestamp.
        Date stale = new Date(System.currentTimeMillis() - 30_000);
        client.setConnected(false);
        client.setLastUpdated(stale);

        // An unknown UUID still gets code 00 but changes nothing. Because matching is
        // case-sensitive, RDP-PULSE does not find rdp-pulse.
        assertThat(get("/api/meRDP/pulse/RDP-PULSE", HttpStatus.OK).get("code").asText()).isEqualTo("00");
        assertThat(client.isConnected()).isFalse();
        assertThat(client.getLastUpdated()).isEqualTo(stale);

        get("/api/meRDP/pulse/rdp-pulse", HttpStatus.OK);
        assertThat(client.isConnected()).isTrue();
        assertThat(client.getLastUpdated()).isAfter(stale);
        assertThat(clientNodeRepository.findByNodeUUID("rdp-pulse").getIsConnected()).isEqualTo(1);
    }

    @Test
    void pulsesTheClientListToTheAdminAndMarksSilentNodesDisconnected()
    {
        get("/api/meRDP/connect/" + ADMIN + "/rdp-silent", HttpStatus.OK);
        RDPClientDTO silent = clientListEntry(connectServiceRDPImpl, "rdp-silent");
        // Two minutes without an update, so the node's periodic check should treat it as silent.
        silent.setLastUpdated(new Date(System.currentTimeMillis() - 120_000));

        // Allows up to 15 s for the next pulse to the admin, which must still list the silent
        // client.
        verify(adminSession, timeout(15_000)).send(eq("/sock/pulse-check-rdp"), argThat(clients -> ((List<?>) clients).contains(silent)));
        // Marking it disconnected, both in the list and in storage, may take up to 70 s.
        await().atMost(70, TimeUnit.SECONDS)
            .until(() -> !silent.isConnected() && clientNodeRepository.findByNodeUUID("rdp-silent").getIsConnected() == 0);
    }

    @Test
    void runsAnRDPExamForEveryStoredNodeUntilTheAdminSaysSubmit() throws Exception
    {
        get("/api/meRDP/connect/" + ADMIN + "/rdp-exam", HttpStatus.OK);
        List<String> frontend = new CopyOnWriteArrayList<>();
        // Subscribed before the exam starts, so all three relay topics can be seen.
        frontendSession(frontend);

        ExamSessionStartNotificationDTO exam = startRDPExam();

        awaitExamEnd("/api/client/exam/submit-exam-rdp", exam);
        JsonNode joined = adminRequests("/api/client/exam/join-exam-rdp", exam).get(0);
        // The join request lists the stored RDP nodes, and this one is among them.
        assertThat(joined.get("rdpClientDTOList").findValuesAsText("rdpNodeUUID")).contains("rdp-exam");
        List<JsonNode> answers = adminRequests("/api/client/exam/submit-answer-rdp", exam);
        // Exactly two answers, because the fake admin returns SUBMIT on submissionCount 2.
        assertThat(answers).extracting(sent -> sent.get("submissionCount").asInt()).containsExactly(1, 2);
        assertThat(answers.get(0).get("ramUsage").asText()).isNotEmpty();
        assertThat(answers.get(0).get("dataSent").asText()).isNotEmpty();
        assertThat(answers.get(0).has("cpuUsage")).isTrue();
        // The pulse-check task is cancelled once the exam ends.
        assertThat(cancelled(examServiceRDPImpl, "scheduledFuturePulseCheck")).isTrue();
        await().atMost(5, TimeUnit.SECONDS).until(() -> frontend.containsAll(List.of("/client-topic/start-exam " + exam.getExamUUID(),
            "/client-topic/continue-exam " + exam.getExamUUID(), "/client-topic/end-exam " + exam.getExamUUID())));
    }

    @Test
    void runsASingleNodeExamUntilTheAdminSaysSubmit()
    {
        String nodeUUID = get("/api/me/connect/" + ADMIN, HttpStatus.OK).get("payload").get("nodeUUID").asText();
        ExamSessionStartNotificationDTO exam = exam();

        startExam(examServiceImpl, exam);

        // A single-node exam is joined through the admin session, not over HTTP.
        verify(adminSession).send(eq("/sock/join-exam"),
            argThat(request -> ((JoinExamRequestDTO) request).getExamUUID().equals(exam.getExamUUID())));
        awaitExamEnd("/api/client/exam/submit-exam", exam);
        // Each answer carries this node's UUID, and the counts run on from 1.
        assertThat(adminRequests("/api/client/exam/submit-answer", exam)).extracting(sent -> sent.get("submissionCount").asInt() + " " + sent.get("nodeUUID").asText())
            .containsExactly("1 " + nodeUUID, "2 " + nodeUUID);
        assertThat(cancelled(examServiceImpl, "scheduledUpdateHardwareInfo")).isTrue();
    }

    @Test
    void singleNodeExamEndsAfterItsLastAnswerWithoutASubmitInstruction()
    {
        // SUBMIT never comes, so only the question count can end the exam.
        submitAtCount = 1000;
        get("/api/me/connect/" + ADMIN, HttpStatus.OK);
        ExamSessionStartNotificationDTO exam = exam();
        // With 28 of 30 already submitted, the node sends answers 29 and 30 and then submit-exam.
        exam.setSubmissionCountSoFar(28);

        startExam(examServiceImpl, exam);

        awaitExamEnd("/api/client/exam/submit-exam", exam);
        assertThat(adminRequests("/api/client/exam/submit-answer", exam)).extracting(sent -> sent.get("submissionCount").asInt())
            .containsExactly(29, 30);
    }

    @Test
    void aSlowAdminGetsEachAnswerOnceInTurn()
    {
        submitAtCount = 1000;
        // Each answer reply takes 2.5 s, longer than the 2 s between answers.
        answerDelayMillis = 2500;
        get("/api/me/connect/" + ADMIN, HttpStatus.OK);
        ExamSessionStartNotificationDTO exam = exam();

        startExam(examServiceImpl, exam);

        await().atMost(15, TimeUnit.SECONDS).until(() -> adminRequests("/api/client/exam/submit-answer", exam).size() >= 3);
        // Stops the exam so it does not keep posting answers during later tests.
        examServiceImpl.stopCurrentProcess();
        // The first three counts are 1, 2 and 3, so a slow reply neither repeats nor skips an
        // answer.
        assertThat(adminRequests("/api/client/exam/submit-answer", exam)).extracting(sent -> sent.get("submissionCount").asInt())
            .startsWith(1, 2, 3);
    }

    @Test
    void frontendAcknowledgmentUpdatesTheNodeInTheExamListAndTheNextPulse() throws Exception
    {
        submitAtCount = 1000;
        get("/api/meRDP/connect/" + ADMIN + "/rdp-ack", HttpStatus.OK);
        ExamSessionStartNotificationDTO exam = startRDPExam();
        RDPClientDTO entry = clientListEntry(examServiceRDPImpl, "rdp-ack");
        // Marked disconnected first, so the acknowledgment can be seen to reconnect it.
        entry.setConnected(false);

        frontendSession(new CopyOnWriteArrayList<>()).send("/sock/acknowledge-submit-answer",
            new SubmitAcknowledgmentMessage("m-1", "OK", "RDP-ACK", 5));

        // The acknowledgment must set the entry's submissionCount to 5 and mark it connected
        // again.
        await().atMost(5, TimeUnit.SECONDS).until(() -> entry.getSubmissionCount() == 5 && entry.isConnected());
        verify(adminSession, timeout(15_000)).send(eq("/sock/pulse-check-rdp"), argThat(clients -> ((List<?>) clients).contains(entry)));
        // At 0 the next answer gets SUBMIT, so the exam ends before the test returns.
        submitAtCount = 0;
        awaitExamEnd("/api/client/exam/submit-exam-rdp", exam);
    }

    @Test
    void lostAdminConnectionStopsTheRunningExam()
    {
        submitAtCount = 1000;
        get("/api/meRDP/connect/" + ADMIN + "/rdp-lost", HttpStatus.OK);
        ExamSessionStartNotificationDTO exam = startRDPExam();
        await().atMost(10, TimeUnit.SECONDS).until(() -> !adminRequests("/api/client/exam/submit-answer-rdp", exam).isEmpty());

        // Raises the transport error the STOMP client reports when the admin goes away.
        new AutobotStompSessionHandlerRDP(examServiceRDPImpl).handleTransportError(adminSession, new ConnectionLostException("admin gone"));

        int sent = adminRequests("/api/client/exam/submit-answer-rdp", exam).size();
        // during() requires the answer count to stay unchanged for the full 5 s, which shows the
        // exam stopped.
        await().during(5, TimeUnit.SECONDS).atMost(6, TimeUnit.SECONDS)
            .until(() -> adminRequests("/api/client/exam/submit-answer-rdp", exam).size() == sent);
    }
}
