package autobot.app.clientnode.http;

import autobot.app.clientnode.dto.JoinExamRequestDTO;
import autobot.app.clientnode.dto.NodeSystemPropertyDTO;
import autobot.app.clientnode.dto.ResponseMessage;
import autobot.app.clientnode.dto.SubmitAnswerRequestDTO;

import java.net.URI;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * POSTs the node's requests to the admin as JSON and returns the admin's ResponseMessage. A
 * connection failure or an error status throws a RestClientException to the caller.
 */
@Component
public class AutobotClient
{
    private RestTemplate restTemplate = new RestTemplate();

    public ResponseMessage connectToAdmin(URI baseUri, NodeSystemPropertyDTO requestDTO, String path)
    {
        return post(baseUri, requestDTO, path);
    }

    public ResponseMessage joinExam(URI baseUri, JoinExamRequestDTO requestDTO, String path)
    {
        return post(baseUri, requestDTO, path);
    }

    public ResponseMessage submitAnswer(URI baseUri, SubmitAnswerRequestDTO requestDTO, String path)
    {
        return post(baseUri, requestDTO, path);
    }

    private ResponseMessage post(URI baseUri, Object body, String path)
    {
        return restTemplate.postForObject(baseUri.resolve(path), body, ResponseMessage.class);
    }
}
