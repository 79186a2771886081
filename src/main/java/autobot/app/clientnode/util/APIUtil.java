package autobot.app.clientnode.util;

import autobot.app.clientnode.dto.ResponseMessage;
import autobot.app.clientnode.enums.ResponseCodes;
import autobot.app.clientnode.exceptions.InvalidInputException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class APIUtil
{
    /**
     * The OK message with the payload, or a failure carrying errorMessage when there is no payload.
     */
    public static ResponseMessage createDefaultResponse(Object payload, String errorMessage)
    {
        if (payload == null)
        {
            return new ResponseMessage(ResponseCodes.FAILED.getMeaning(), errorMessage, null);
        }
        return new ResponseMessage(ResponseCodes.OK.getMeaning(), ResponseCodes.OK.toString(), payload);
    }

    /**
     * Invalid input is a bad request; anything else, an unreachable admin included, a server error.
     */
    public static ResponseEntity<ResponseMessage> parseException(Exception e)
    {
        HttpStatus status = e instanceof InvalidInputException ? HttpStatus.BAD_REQUEST : HttpStatus.INTERNAL_SERVER_ERROR;
        return ResponseEntity.status(status).body(new ResponseMessage(ResponseCodes.FAILED.getMeaning(), e.getMessage(), null));
    }
}
