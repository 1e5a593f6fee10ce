/*
 * Stand-in for a nearby phone (a device, which is not rebuilt): on BlueCove's emulated stack it is
 * discoverable, offers OBEX Object Push and prints each object it receives.
 */
package nearby;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public class NearbyPhone extends ServerRequestHandler {

    /** "name (type): text" of each object received in this process. */
    public static final Vector received = new Vector();

    public static void main(String[] args) throws IOException {
        new NearbyPhone().serve();
    }

    public void serve() throws IOException {
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        SessionNotifier notifier = (SessionNotifier) Connector.open(
                "btgoep://localhost:0000110500001000800000805F9B34FB;name=OPP");
        System.out.println(local.getFriendlyName() + " (" + local.getBluetoothAddress() + ") waits for Object Push");
        while (true) {
            notifier.acceptAndOpen(this);
        }
    }

    public int onPut(Operation operation) {
        try {
            HeaderSet headers = operation.getReceivedHeaders();
            InputStream in = operation.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                data.write(b);
            }
            in.close();
            String text = headers.getHeader(HeaderSet.NAME) + " (" + headers.getHeader(HeaderSet.TYPE) + "): "
                    + new String(data.toByteArray(), "UTF-8");
            received.addElement(text);
            System.out.println("received " + text);
            operation.close();
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }
}
