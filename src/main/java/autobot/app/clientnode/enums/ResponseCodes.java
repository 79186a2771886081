/*
 * The reply codes carried in ResponseMessage.code; getMeaning gives the wire string, "00" or "01".
 */
package autobot.app.clientnode.enums;

public enum ResponseCodes
{
    OK("00"),
    FAILED("01");

    private final String meaning;

    ResponseCodes(String meaning)
    {
        this.meaning = meaning;
    }

    public String getMeaning()
    {
        return meaning;
    }
}
