/*
 * Starts the client node as a Spring Boot application, whose component scan picks up the services,
 * sockets and storage below this package.
 */
package autobot.app.clientnode;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ClientNodeApplication
{
    public static void main(String[] args)
    {
        SpringApplication.run(ClientNodeApplication.class, args);
    }
}
