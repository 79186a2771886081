/*
 * Serves REST endpoints for RDP nodes, each identified by a UUID in the path. The connect endpoint
 * calls the two-argument connectToAdmin of the RDP ConnectService, so the node UUID travels with
 * the admin IP, and answers with the wrapped node system properties. The pulse endpoint forwards a
 * frontend pulse for that UUID and answers with a plain OK envelope that carries no data. Both
 * handlers log failures and let APIUtil.parseException build the error response.
 */
package autobot.app.clientnode.controllers;

import autobot.app.clientnode.dto.NodeSystemPropertyDTO;
import autobot.app.clientnode.dto.ResponseMessage;
import autobot.app.clientnode.enums.ErrorMessagesEnum;
import autobot.app.clientnode.enums.ResponseCodes;
import autobot.app.clientnode.services.ConnectService;
import autobot.app.clientnode.services.ExamService;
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

@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequestMapping("/api/meRDP/")
public class NodeControllerRDP
{
    private static Logger logger = LoggerFactory.getLogger(NodeControllerRDP.class);

    /**
     * The RDP variant of ConnectService, which offers the UUID-aware connectToAdmin overload and
     * pulseFrontend.
     */
    @Qualifier("connectServiceRDPImpl")
    @Autowired
    ConnectService connectService;

    @Qualifier("examServiceRDPImpl")
    @Autowired
    ExamService examService;

    @RequestMapping(value = "/connect/{adminIpAddress}/{rdpNodeUUID}", method = RequestMethod.GET)
    public ResponseEntity connectToAdmin(@PathVariable("adminIpAddress") String adminIpAddress,
        @PathVariable("rdpNodeUUID") String rdpNodeUUID)
    {
        try
        {
            NodeSystemPropertyDTO dtoResponse = connectService.connectToAdmin(adminIpAddress, rdpNodeUUID);

            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse,
                    ErrorMessagesEnum.connectionError.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        }
        catch (Exception e)
        {
            logger.error("NodeControllerRDP->connectToAdmin:", e);
            return APIUtil.parseException(e);
        }
    }

    @RequestMapping(value = "/pulse/{rdpNodeUUID}", method = RequestMethod.GET)
    public ResponseEntity pulseFromfrontend(@PathVariable("rdpNodeUUID") String rdpNodeUUID)
    {
        try
        {
            // If the service throws, no OK envelope is built and the catch branch answers instead.
            connectService.pulseFrontend(rdpNodeUUID);

            // Builds the envelope from the meaning text and enum name of ResponseCodes.OK, with a
            // null third argument because a pulse has no result to return.
            ResponseMessage responseMessage = new ResponseMessage(ResponseCodes.OK.getMeaning(),
                    ResponseCodes.OK.toString(), null);
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        }
        catch (Exception e)
        {
            logger.error("NodeControllerRDP->pulseFromfrontend:", e);
            return APIUtil.parseException(e);
        }
    }

}
