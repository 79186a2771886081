/*
 * Exposes one GET endpoint that asks the connect service to link this node to an admin at the
 * given IP address, then wraps the returned node system properties in the shared response
 * envelope. Any exception is logged and handed to APIUtil.parseException, which builds the error
 * ResponseEntity in place of the OK one.
 */
package autobot.app.clientnode.controllers;

import autobot.app.clientnode.dto.NodeSystemPropertyDTO;
import autobot.app.clientnode.dto.ResponseMessage;
import autobot.app.clientnode.enums.ErrorMessagesEnum;
import autobot.app.clientnode.services.ConnectService;
import autobot.app.clientnode.util.APIUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Browsers from any origin may call these endpoints, and they may cache the preflight result for
 * 3600 seconds, which is one hour.
 */
@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequestMapping("/api/me/")
public class NodeController
{
    private static Logger logger = LoggerFactory.getLogger(NodeController.class);

    /**
     * Selects the non-RDP ConnectService bean; the RDP controller injects a different
     * implementation of the same interface.
     */
    @Qualifier("connectServiceImpl")
    @Autowired
    ConnectService connectService;

    @RequestMapping(value = "/connect/{adminIpAddress}", method = RequestMethod.GET)
    public ResponseEntity connectToAdmin(@PathVariable("adminIpAddress") String adminIpAddress)
    {
        try
        {
            NodeSystemPropertyDTO dtoResponse = connectService.connectToAdmin(adminIpAddress);

            // Passes the connectionError meaning text to the shared response builder along with
            // the DTO.
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse,
                ErrorMessagesEnum.connectionError.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        }
        catch (Exception e)
        {
            logger.error("NodeController->connectToAdmin:", e);
            return APIUtil.parseException(e);
        }
    }

}
