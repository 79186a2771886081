package autobot.app.clientnode.services;

import autobot.app.clientnode.dto.NodeSystemPropertyDTO;
import autobot.app.clientnode.exceptions.InvalidInputException;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Registers nodes with the admin: this machine as one node, or RDP sessions by the UUID the
 * frontend gives.
 */
public interface ConnectService
{
    NodeSystemPropertyDTO connectToAdmin(String adminIpAddress) throws InvalidInputException, JsonProcessingException;
    NodeSystemPropertyDTO connectToAdmin(String adminIpAddress, String rdpNodeUUID) throws InvalidInputException, JsonProcessingException;
    void pulseFrontend(String rdpNodeUUID) throws InvalidInputException, JsonProcessingException;
}
