/*
 * A checked error for bad input, which APIUtil.parseException turns into HTTP 400 Bad Request.
 */
package autobot.app.clientnode.exceptions;

public class InvalidInputException extends Exception
{
    public InvalidInputException(String message)
    {
        super(message);
    }
}
