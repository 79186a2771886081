/*
 * Registers RDP nodes with an admin server over HTTP, keeps one STOMP session to the admin shared
 * by all nodes, and tracks the nodes both in an in-memory list and in repository rows.
 * connectToAdmin collects this machine's system details, posts them to the admin, persists the
 * node, opens the socket only when no live session exists, and then adds the node to the list. At
 * startup, init clears the stored rows and starts two fixed-rate tasks on a shared pool. One task
 * sends the whole list to the admin every 10 seconds. The other marks a node disconnected once
 * pulseFrontend has not refreshed it for more than 60 seconds.
 */
package autobot.app.clientnode.services;

import autobot.app.clientnode.dto.ConnectToAdminResponseDTO;
import autobot.app.clientnode.dto.NodeSystemPropertyDTO;
import autobot.app.clientnode.dto.RDPClientDTO;
import autobot.app.clientnode.dto.ResponseMessage;
import autobot.app.clientnode.enums.ErrorMessagesEnum;
import autobot.app.clientnode.enums.ResponseCodes;
import autobot.app.clientnode.exceptions.InvalidInputException;
import autobot.app.clientnode.http.AutobotClient;
import autobot.app.clientnode.socket.AutobotStompSessionHandlerRDP;
import autobot.app.clientnode.storage.ClientNodeEntity;
import autobot.app.clientnode.storage.ClientNodeRepository;
import autobot.app.clientnode.util.IPAddress;
import autobot.app.clientnode.util.SystemInfoUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandler;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

@Service
public class ConnectServiceRDPImpl implements ConnectService {

    @Autowired
    private AutobotClient autobotClient;

    private static Logger logger = LoggerFactory.getLogger(ConnectServiceRDPImpl.class);
    /**
     * Converts the admin's untyped payload into ConnectToAdminResponseDTO by writing it to JSON
     * and reading it back.
     */
    private ObjectMapper mapper = new ObjectMapper();

    @Autowired
    ClientNodeRepository clientNodeRepository;

    /**
     * The qualifier selects the examServiceRDPImpl bean. This one instance is passed both to
     * registerNode and to the STOMP handler, so a running exam's notification and later socket
     * messages reach the same service.
     */
    @Qualifier("examServiceRDPImpl")
    @Autowired
    private ExamService examService;

    @Autowired
    private SystemInfoUtil systemInfoUtil;

    @Value("${admin.port}")
    private String adminPort;

    @Value("${app.version}")
    private String appVersion;

    @Autowired
    private TaskScheduler messageBrokerTaskScheduler;

    /**
     * Set only from the connect callback, so it stays null until the first handshake completes;
     * the pulse task sends nothing while it is null or disconnected.
     */
    private StompSession activeSession;
    /**
     * Handle of the 10-second pulse task started in init.
     */
    private ScheduledFuture<?> pulseCheckScheduledFuture;
    /**
     * Runs both background tasks, the pulse send and the connectivity check.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);

    /**
     * Request threads and scheduler threads share this list. It is copy-on-write, so a reader
     * iterates a snapshot while a node is added; addNodeToClientList takes the lock.
     */
    private List<RDPClientDTO> rdpClientList = new CopyOnWriteArrayList<>();

    /**
     * Makes the check-then-add in addNodeToClientList atomic, so two concurrent connects with the
     * same UUID produce one list entry.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * The node is registered with the admin, shares the one STOMP session and is added to the
     * client list.
     */
    @Override
    public NodeSystemPropertyDTO connectToAdmin(String adminIpAddress, String rdpNodeUUID) throws InvalidInputException, JsonProcessingException {
        // Registration comes first: if it throws, no socket is opened and the node is not added to
        // the list.
        NodeSystemPropertyDTO nodeSystemPropertyDTO = registerNode(adminIpAddress, rdpNodeUUID, examService);

        // A new connection is attempted only when there is no session or the existing one has
        // dropped; otherwise every node reuses the current session.
        if(activeSession == null || !activeSession.isConnected()) {
            ListenableFuture<StompSession> sessionFuture = connectToAdminSocket(adminIpAddress, examService);
            sessionFuture.addCallback(new ListenableFutureCallback<StompSession>() {
                @Override
                public void onSuccess(StompSession stompSession) {
                    activeSession = stompSession;
                }
                @Override
                public void onFailure(Throwable throwable) {}
            });
        }
        // The node is added even though the socket connect above may still be pending or may fail.
        addNodeToClientList(new RDPClientDTO(rdpNodeUUID));
        return nodeSystemPropertyDTO;
    }

    /**
     * On an OK reply, the candidate and exam details are copied from the admin's response and the
     * node is persisted. Any other code throws InvalidInputException with the admin's message or
     * the connectionError text. A running exam's notification is handed to the given exam service.
     */
    NodeSystemPropertyDTO registerNode(String adminIpAddress, String nodeUUID, ExamService examService) throws InvalidInputException, JsonProcessingException {
        NodeSystemPropertyDTO nodeSystemPropertyDTO = getSystemDetails();
        nodeSystemPropertyDTO.setNodeUUID(nodeUUID);
        nodeSystemPropertyDTO.setAppVersion(appVersion);
        final String url = generateAdminHTTPUrl(adminIpAddress);
        final String path = "/api/client/connect";
        ResponseMessage responseMessage = autobotClient.connectToAdmin(URI.create(url), nodeSystemPropertyDTO, path);
        // The reply code is compared case-insensitively with the OK meaning; every other code goes
        // to the else branch.
        if (responseMessage.getCode().equalsIgnoreCase(ResponseCodes.OK.getMeaning())) {
            ConnectToAdminResponseDTO responseDTO = mapper.readValue(mapper.writeValueAsString(responseMessage.getPayload()),
                    new TypeReference<ConnectToAdminResponseDTO>() {
                    }
            );
            nodeSystemPropertyDTO.setCandidateName(responseDTO.getCandidateName());
            nodeSystemPropertyDTO.setRegistrationNumber(responseDTO.getRegistrationNumber());
            nodeSystemPropertyDTO.setSubject(responseDTO.getSubject());
            nodeSystemPropertyDTO.setAdminIpAddress(adminIpAddress);
            // Only when the admin reports a running exam is its notification stored in the exam
            // service and copied onto the returned DTO.
            if (responseDTO.isExamInProgress()) {
                examService.setExamSessionStartNotificationDTO(responseDTO.getExamSessionStartNotificationDTO());
                nodeSystemPropertyDTO.setExamInProgress(true);
                nodeSystemPropertyDTO.setExamSessionStartNotificationDTO(responseDTO.getExamSessionStartNotificationDTO());
            }
            nodeSystemPropertyDTO.setNodeUUID(nodeUUID);
            saveNodeDetails(nodeSystemPropertyDTO);
        } else {
            // When the admin sends no message, the generic connectionError text is used instead.
            throw new InvalidInputException(responseMessage.getMessage() != null ? responseMessage.getMessage() : ErrorMessagesEnum.connectionError.getMeaning());
        }
        return nodeSystemPropertyDTO;
    }

    /**
     * Opens a STOMP session to the admin whose start-exam notifications go to the given exam
     * service.
     */
    ListenableFuture<StompSession> connectToAdminSocket(String adminIpAddress, ExamService examService) {
        final String wsURL = String.format("%s/sock-endpoint", generateAdminWSUrl(adminIpAddress));
        WebSocketClient client = new StandardWebSocketClient();
        WebSocketStompClient stompClient = new WebSocketStompClient(client);
        // The JSON converter is what lets the pulse task send rdpClientList as a plain object
        // payload.
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
        StompSessionHandler sessionHandler = new AutobotStompSessionHandlerRDP(examService);
        return stompClient.connect(wsURL, sessionHandler);
    }

    /**
     * UUIDs are compared case-insensitively. A matching entry is only flagged connected again and
     * keeps its lastUpdated, and the passed DTO is discarded; otherwise the new DTO is appended.
     */
    private void addNodeToClientList(RDPClientDTO rdpClientDTO){
        lock.lock();
        try{
            for(RDPClientDTO client:rdpClientList){
                if(client.getRdpNodeUUID().equalsIgnoreCase(rdpClientDTO.getRdpNodeUUID())){
                    client.setConnected(true);
                    return;
                }
            }
            rdpClientList.add(rdpClientDTO);
        }finally {
            lock.unlock();
        }
    }

    /**
     * Counts entries flagged connected over a snapshot of the copy-on-write list, so it needs no
     * lock.
     */
    private int getActiveConnectedNodesCount(){
        int count = 0;
        for(RDPClientDTO client: rdpClientList){
            if (client.isConnected()) count++;
        }
        return count;
    }

    @Override
    public NodeSystemPropertyDTO connectToAdmin(String adminIpAddress) throws InvalidInputException, JsonProcessingException {
        return null;
    }
    /**
     * If a row for the UUID already exists, only isConnected is set to 1 and saved; candidate and
     * hardware fields from this registration are not written to it.
     */
    private void saveNodeDetails(NodeSystemPropertyDTO requestDTO) throws InvalidInputException {
        ClientNodeEntity entity = getClientNodeEntityFromDatabase(requestDTO.getNodeUUID());
        if (entity != null) {
            entity.setIsConnected(1);
            clientNodeRepository.save(entity);
            return;
        }
        entity = new ClientNodeEntity();
        entity.setIpAddress(requestDTO.getIpAddress());
        entity.setSysModel(requestDTO.getSysModel());
        entity.setSysOEM(requestDTO.getSysOEM());
        entity.setSysSerial(requestDTO.getSysSerial());
        entity.setOsArchitecture(requestDTO.getOsArchitecture());
        entity.setOsDistribution(requestDTO.getOsDistribution());
        entity.setOsHostname(requestDTO.getOsHostname());
        entity.setCpuBrand(requestDTO.getCpuBrand());
        entity.setCpuCores(requestDTO.getCpuCores());
        entity.setCpuManufacturer(requestDTO.getCpuManufacturer());
        entity.setCpuMaxSpeed(requestDTO.getCpuMaxSpeed());
        entity.setCpuPhysicalCores(requestDTO.getCpuPhysicalCores());
        entity.setCpuProcessors(requestDTO.getCpuProcessors());
        entity.setCpuSpeed(requestDTO.getCpuSpeed());
        // A missing or non-numeric memSize is logged and the field is left unset; the row is still
        // saved.
        try {
            entity.setMemSize(Long.parseLong(requestDTO.getMemSize()));
        }catch (Exception e){logger.error("Error parsing memory size", e);}
        entity.setDskType(requestDTO.getDskType());
        entity.setDskSerial(requestDTO.getDskSerial());
        entity.setDskSize(requestDTO.getDskSize());
        entity.setNetInterface(requestDTO.getNetInterface());
        entity.setNetMacAddress(requestDTO.getNetMacAddress());
        entity.setNetSpeed(requestDTO.getNetSpeed());
        // Same as memSize: a netSpeedLong parse failure is logged and the save goes ahead without
        // it.
        try {
            entity.setNetSpeedLong(Long.parseLong(requestDTO.getNetSpeedLong()));
        }catch (Exception e){logger.error("Error parsing network speed", e);}
        entity.setUuidThinId(requestDTO.getUuidThinId());
        entity.setUuidUniqueId(requestDTO.getUuidUniqueId());
        entity.setNodeUUID(requestDTO.getNodeUUID());
        entity.setRegistrationNumber(requestDTO.getRegistrationNumber());
        entity.setCandidateName(requestDTO.getCandidateName());
        entity.setAdminIpAddress(requestDTO.getAdminIpAddress());
        entity.setIsConnected(1);
        // A constraint violation on insert is reported to the caller as a duplicate node UUID
        // rather than as a persistence exception.
        try {
            clientNodeRepository.save(entity);
        } catch (DataIntegrityViolationException ex) {
            throw new InvalidInputException("Duplicate entry for RDP node UUID.");
        }
    }

    /**
     * Builds the DTO from the systemInfoUtil map by fixed keys; only the OS architecture and
     * version come from commons-lang SystemUtils instead.
     */
    private NodeSystemPropertyDTO getSystemDetails() {
        NodeSystemPropertyDTO nodeSystemPropertyDTO = new NodeSystemPropertyDTO();
        Map<String, String> systemInformation = systemInfoUtil.getSystemInformation();
        nodeSystemPropertyDTO.setIpAddress(IPAddress.getMyIpAddress());
        nodeSystemPropertyDTO.setSystemIPAddress(systemInformation.get("systemIPAddress"));
        nodeSystemPropertyDTO.setSysModel(systemInformation.get("sysModel"));
        nodeSystemPropertyDTO.setSysOEM(systemInformation.get("sysOEM"));
        nodeSystemPropertyDTO.setSysSerial(systemInformation.get("sysSerial"));
        nodeSystemPropertyDTO.setOsArchitecture(SystemUtils.OS_ARCH);
        nodeSystemPropertyDTO.setOsDistribution(SystemUtils.OS_VERSION);
        nodeSystemPropertyDTO.setOsHostname(systemInformation.get("osHostname"));
        nodeSystemPropertyDTO.setCpuBrand(systemInformation.get("cpuBrand"));
        // Unlike the parses below, this one is not wrapped, so a missing or non-numeric cpuCores
        // value propagates out through registerNode and connectToAdmin.
        nodeSystemPropertyDTO.setCpuCores(Integer.parseInt(systemInformation.get("cpuCores")));
        nodeSystemPropertyDTO.setCpuManufacturer(systemInformation.get("cpuManufacturer"));
        nodeSystemPropertyDTO.setCpuMaxSpeedStr(systemInformation.get("cpuMaxSpeedStr"));
        nodeSystemPropertyDTO.setCpuSpeedStr(systemInformation.get("cpuSpeedStr"));
        // Each of these four numeric parses fails on its own: the stack trace is printed and that
        // field keeps its default while the rest are still filled.
        try {
            nodeSystemPropertyDTO.setCpuMaxSpeed(Long.parseLong(systemInformation.get("cpuMaxSpeed")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            nodeSystemPropertyDTO.setCpuPhysicalCores(Integer.parseInt(systemInformation.get("cpuPhysicalCores")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            nodeSystemPropertyDTO.setCpuProcessors(Integer.parseInt(systemInformation.get("cpuProcessors")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            nodeSystemPropertyDTO.setCpuSpeed(Long.parseLong(systemInformation.get("cpuSpeed")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        nodeSystemPropertyDTO.setMemSize(systemInformation.get("memSize"));
        nodeSystemPropertyDTO.setMemSizeStr(systemInformation.get("memSizeStr"));
        nodeSystemPropertyDTO.setMemSizeTotalAvailable(systemInformation.get("memSizeTotalAvailable"));
        nodeSystemPropertyDTO.setMemSizeTotalAvailableStr(systemInformation.get("memSizeTotalAvailableStr"));
        nodeSystemPropertyDTO.setDskSerial(systemInformation.get("dskSerial"));
        nodeSystemPropertyDTO.setDskSize(systemInformation.get("dskSize"));
        nodeSystemPropertyDTO.setDskSizeStr(systemInformation.get("dskSizeStr"));
        nodeSystemPropertyDTO.setDskType(systemInformation.get("dskType"));
        nodeSystemPropertyDTO.setNetSpeed(systemInformation.get("netSpeed"));
        nodeSystemPropertyDTO.setNetSpeedLong(systemInformation.get("netSpeedLong"));
        nodeSystemPropertyDTO.setNetInterface(systemInformation.get("netInterface"));
        nodeSystemPropertyDTO.setNetMacAddress(systemInformation.get("netMacAddress"));
        nodeSystemPropertyDTO.setUuidThinId(systemInformation.get("uuidThinId"));
        nodeSystemPropertyDTO.setUuidUniqueId(systemInformation.get("uuidUniqueId"));
        nodeSystemPropertyDTO.setMotherBoardSerial(systemInformation.get("motherBoardSerial"));
        nodeSystemPropertyDTO.setCpuProcessorID(systemInformation.get("cpuProcessorID"));
        return nodeSystemPropertyDTO;
    }

    /**
     * Returns the UUID of the first row findAll yields, or null when the table is empty.
     */
    String getClientNodeUUIDFromDatabase() {
        List<ClientNodeEntity> clientNodeEntities = clientNodeRepository.findAll();
        if (clientNodeEntities != null && clientNodeEntities.size() > 0) {
            return clientNodeEntities.get(0).getNodeUUID();
        }
        return null;
    }

    private ClientNodeEntity getClientNodeEntityFromDatabase(String nodeUUID) {
        return clientNodeRepository.findByNodeUUID(nodeUUID);
    }

    /**
     * The first send happens 10 seconds after init, then every 10 seconds. The full list is sent,
     * disconnected entries included. If send throws, scheduleAtFixedRate suppresses all later
     * runs.
     */
    private void sendPulseCheckToAdmin() {
        pulseCheckScheduledFuture = executorService.scheduleAtFixedRate(()->{
            if(activeSession!= null && activeSession.isConnected()) {
                logger.info("Sending pulse check to admin-rdp");
                activeSession.send("/sock/pulse-check-rdp", rdpClientList);
                logger.info("Message sent to websocket admin /sock/pulse-check-rdp");
            }
        }, 10, 10L, TimeUnit.SECONDS);
    }

    /**
     * Refreshes only the first entry whose UUID matches exactly, case-sensitively, unlike
     * addNodeToClientList. An unknown UUID changes nothing. saveAndFlush writes the connected flag
     * at once.
     */
    @Override
    public void pulseFrontend(String rdpNodeUUID) throws InvalidInputException, JsonProcessingException{
        //Iterate through the active list and reset lastupdated date
        for(RDPClientDTO rdpClientDTO:rdpClientList){

            if(!rdpClientDTO.getRdpNodeUUID().equals(rdpNodeUUID))
                continue;

            rdpClientDTO.setConnected(true);
            // This timestamp is what the connectivity check compares against; a node that never
            // pulses keeps a null timestamp and is skipped by the check.
            rdpClientDTO.setLastUpdated(new Date());
            ClientNodeEntity entity = getClientNodeEntityFromDatabase(rdpNodeUUID);
            if (entity != null) {
                entity.setIsConnected(1);
                clientNodeRepository.saveAndFlush(entity);
            }
            break;
        }
    }

    /**
     * Runs in the background and checks the in-memory RDP client list at a fixed rate.
     * A node whose last update is older than the check delay is marked as disconnected
     * and its stored record gets isConnected set to zero.
     * **/
    private void scheduleUpdateRDPNodeConnectStatus(){

        // Serves as initial delay, period and timeout. Example: a pulse lands 0.5 s after a check;
        // the next check sees 59.5 s, which is not above 60000 ms, and the one after sees 119.5 s
        // and disconnects. A silent node is therefore marked after somewhere between 60 and 120
        // seconds.
        long connectivityCheckDelay = 60;

        executorService.scheduleAtFixedRate(()->{
            for(RDPClientDTO rdpClientDTO:rdpClientList){
                if(rdpClientDTO.getLastUpdated() != null){
                    long timeDiff = new Date().getTime() - rdpClientDTO.getLastUpdated().getTime();
                    long lapseSecondsInMillis = connectivityCheckDelay * 1000;
                    if(timeDiff > lapseSecondsInMillis) {
                        // The entry stays in the list; a later pulseFrontend or reconnect flags it
                        // connected again.
                        rdpClientDTO.setConnected(false);
                        ClientNodeEntity entity = getClientNodeEntityFromDatabase(rdpClientDTO.getRdpNodeUUID());
                        if (entity != null) {
                            entity.setIsConnected(0);
                            // Uses save, not saveAndFlush as pulseFrontend does.
                            clientNodeRepository.save(entity);
                            System.out.println(String.format("Node %s is disconnected and last updated %s", rdpClientDTO.getRdpNodeUUID(), rdpClientDTO.getLastUpdated()));
                        }
                    }
                }
            }
        }, connectivityCheckDelay, connectivityCheckDelay, TimeUnit.SECONDS);
    }

    private String generateAdminUrl(String ipAddress) {
        // Gives host:port with no scheme.
        return String.format("%s:%s", ipAddress, adminPort);
    }

    private String generateAdminHTTPUrl(String ipAddress) {
        return String.format("http://%s:%s", ipAddress, adminPort);
    }

    private String generateAdminWSUrl(String ipAddress) {
        return String.format("ws://%s:%s", ipAddress, adminPort);
    }

    /**
     * Every stored node row is deleted at startup, so rows reflect only connections made by this
     * instance, matching the empty in-memory list. The pulse task and the connectivity check start
     * here.
     */
    @PostConstruct
    public void init() {
        // Runs before either task is scheduled, so the tasks never see rows from an earlier run.
        clientNodeRepository.deleteAll();
        sendPulseCheckToAdmin();
        scheduleUpdateRDPNodeConnectStatus();
    }

}
