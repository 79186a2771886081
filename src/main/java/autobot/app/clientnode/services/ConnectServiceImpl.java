package autobot.app.clientnode.services;

import autobot.app.clientnode.dto.NodeSystemPropertyDTO;
import autobot.app.clientnode.exceptions.InvalidInputException;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.stereotype.Service;

/**
 * Connects this machine as one node. Registration and the STOMP session come from the RDP
 * service; start-exam notifications on this node's session go to ExamServiceImpl.
 */
@Service
public class ConnectServiceImpl implements ConnectService
{
    @Autowired
    private ConnectServiceRDPImpl connectServiceRDPImpl;

    @Qualifier("examServiceImpl")
    @Autowired
    private ExamService examService;

    private StompSession activeSession;

    /**
     * The node keeps the stored UUID, or takes a new one when none is stored. A session is opened
     * only when none is connected; a failed one is tried again on the next call.
     */
    @Override
    public NodeSystemPropertyDTO connectToAdmin(String adminIpAddress) throws InvalidInputException, JsonProcessingException
    {
        String nodeUUID = connectServiceRDPImpl.getClientNodeUUIDFromDatabase();
        if (nodeUUID == null)
        {
            nodeUUID = UUID.randomUUID().toString();
        }
        NodeSystemPropertyDTO nodeSystemPropertyDTO = connectServiceRDPImpl.registerNode(adminIpAddress, nodeUUID, examService);
        if (activeSession == null || !activeSession.isConnected())
        {
            connectServiceRDPImpl.connectToAdminSocket(adminIpAddress, examService)
                .addCallback(stompSession -> activeSession = stompSession, throwable -> {});
        }
        return nodeSystemPropertyDTO;
    }

    @Override
    public NodeSystemPropertyDTO connectToAdmin(String adminIpAddress, String rdpNodeUUID)
    {
        return null;
    }

    @Override
    public void pulseFrontend(String rdpNodeUUID)
    {
    }
}
