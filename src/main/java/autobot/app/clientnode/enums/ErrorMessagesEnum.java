/*
 * Pairs each error constant with its readable text, which getMeaning returns for use in failure
 * replies.
 */
package autobot.app.clientnode.enums;

public enum ErrorMessagesEnum
{
    connectionError("Could not connect to the admin server");

    private final String meaning;

    ErrorMessagesEnum(String meaning)
    {
        this.meaning = meaning;
    }

    public String getMeaning()
    {
        return meaning;
    }
}
