/*
 * Sets up the node's in-memory STOMP broker for its frontend. The frontend connects at
 * /sock-endpoint, subscribes to destinations under /client-topic, and sends to /sock-prefixed
 * destinations that go to message-handling methods instead of the broker.
 */
package autobot.app.clientnode.socket;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * The node's own STOMP broker, which relays the exam to its frontend.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer
{
    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry)
    {
        // Any origin pattern is accepted, so a page served from another host or port can open the
        // socket.
        registry.addEndpoint("/sock-endpoint").setAllowedOriginPatterns("*");
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry)
    {
        // The simple broker delivers only under /client-topic, such as the start-exam,
        // continue-exam and end-exam topics the tests subscribe to.
        registry.enableSimpleBroker("/client-topic");
        // A frame sent to /sock/acknowledge-submit-answer, for example, is routed to a
        // @MessageMapping method rather than to subscribers.
        registry.setApplicationDestinationPrefixes("/sock");
    }
}
