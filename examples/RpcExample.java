import com.brilefen.lafrpc.Exported;
import com.brilefen.lafrpc.Peer;
import com.brilefen.lafrpc.Rpc;
import com.brilefen.lafrpc.Server;

/**
 * A server Rpc with an exported method, and a client Rpc calling it over tcp://127.0.0.1. The
 * port is the first argument (7952 when none is given).
 */
public class RpcExample {
    public static class Greeter {
        @Exported
        public String hello(String name) {
            return "hello, " + name;
        }
    }

    public static void main(String[] args) throws Exception {
        String address = "tcp://127.0.0.1:" + (args.length > 0 ? args[0] : "7952");
        Rpc serverRpc = new Rpc();
        serverRpc.registerService("greeter", new Greeter());
        Server server = serverRpc.startServer(address);

        Rpc clientRpc = new Rpc();
        Peer peer = clientRpc.connect(address);
        System.out.println(peer.call("greeter.hello", "lafrpc"));

        peer.close();
        server.close();
    }
}
