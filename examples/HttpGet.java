/*
 * Sends one GET through a Session and prints the status line, each header as "name: value", a
 * blank line, then the body decoded as UTF-8.
 */
import com.brilefen.http.HttpHeader;
import com.brilefen.http.Response;
import com.brilefen.http.Session;

import java.nio.charset.StandardCharsets;

/**
 * Fetches the URL given on the command line and prints status, headers and body.
 */
public class HttpGet {
    public static void main(String[] args) {
        Session session = new Session();
        session.setDebugLevel(0);
        Response response = session.get(args[0]);
        // A status code of zero is treated as a failed request: its error's class name goes to
        // stderr and the process exits with 1.
        if (response.getStatusCode() == 0) {
            System.err.println("request failed: " + response.getError().getClass().getSimpleName());
            System.exit(1);
        }
        System.out.println(response.getStatusCode() + " " + response.getStatusText());
        for (HttpHeader header : response.getHeaders())
            System.out.println(header.name + ": " + header.value);
        System.out.println();
        if (response.getBody() != null)
            System.out.println(new String(response.getBody(), StandardCharsets.UTF_8));
    }
}
