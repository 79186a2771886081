/*
 * Names the admin's submit-answer instructions; SUBMIT matches the instruction string the admin
 * sends.
 */
package autobot.app.clientnode.enums;

public enum SubmitInstructionsEnum
{
    SUBMIT
}
