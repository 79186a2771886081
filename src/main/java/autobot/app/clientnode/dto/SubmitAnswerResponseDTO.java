/*
 * Holds the admin's reply to a submitted answer. In the tests the instruction is SUBMIT once
 * enough answers have arrived, and CONTINUE otherwise.
 */
package autobot.app.clientnode.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubmitAnswerResponseDTO
{
    private String instruction;

}
