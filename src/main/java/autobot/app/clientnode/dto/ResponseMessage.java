/*
 * Wraps a reply as a code ("00" or "01" from ResponseCodes), a message and an untyped payload. The
 * node builds it for its own REST replies and reads the admin's replies into it.
 */
package autobot.app.clientnode.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseMessage
{
    private String code;
    private String message;
    private Object payload;
}
