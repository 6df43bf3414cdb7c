package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.emu.EmuServer;

/**
 * Server and client on BlueCove's emulator, each with an emulated device of its own, in one JVM.
 * BlueCove's per-thread stacks are not inherited by new threads, so the threads that the link
 * starts use the default stack: the server's until its service waits, then the client's.
 */
public class BluetoothTest {
    private static final String WAITING = "\u6b63\u5728\u7b49\u5f85\u5ba2\u6237\u7aef\u63a5\u5165";
    private static final String LOST = "\u8fde\u63a5\u4e2d\u65ad";

    @Test
    public void clientFindsServerConnectsSendsAndLeaves() throws Exception {
        // Port 0 lets the system pick a free port, which is closed again so the emulator can bind
        // it.
        ServerSocket socket = new ServerSocket(0);
        String port = String.valueOf(socket.getLocalPort());
        socket.close();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        EmuServer.main(new String[] {"--port", port});
        // Each read with no stack set gives a new emulated stack; clearing it in between makes the
        // second read give the client a device of its own.
        Object serverStack = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.setThreadBluetoothStackID(null);
        Object clientStack = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.setThreadBluetoothStackID(null);

        ResourcesTest.startDevice();
        ChessScreen screen = new ChessScreen(null);
        ChessScreen.scene = new XiangqiGame(screen);
        // Threads started from here on use the server's stack, including the thread that registers
        // the service.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(serverStack);
        BluetoothSearch server = new BluetoothSearch(-1, screen, 0);
        server.startSearch();
        for (int i = 0; !WAITING.equals(server.message); i++) {
            pause(i, "server not waiting: " + server.message);
        }
        // Switched only once the server waits, because its thread has kept the server's stack by
        // then.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(clientStack);
        BluetoothSearch client = new BluetoothSearch(-2, screen, 1);
        client.startSearch();
        for (int i = 0; client.devices.size() == 0; i++) {
            pause(i, "no device found");
        }
        // updateList acts on the key found in Painter.lastKey.
        Painter.lastKey = Game.SOFT_LEFT;
        if (client.scanPhase == 1) {
            client.updateList(); // the left soft key stops the inquiry and lists what it found
        }
        for (int i = 0; client.scanPhase != 0; i++) {
            pause(i, "inquiry not ended");
        }
        assertEquals(1, client.names.length);
        assertNotNull(client.names[0]);
        client.updateList(); // the left soft key connects to the device selected
        // Cleared so that the same key is not acted on again.
        Painter.lastKey = Painter.NO_KEY;
        for (int i = 0; client.connectState != 1 || server.connectState != 1; i++) {
            pause(i, "not connected: " + client.message + " / " + server.message);
        }

        ChessScreen.bluetooth = server;
        server.status = 1;
        // Type 2 carries the server's options, and the client keeps the handicaps.
        screen.handicaps = new int[] {2, 0, 1};
        ChessScreen.scene.remote.send(2);
        for (int i = 0; !Arrays.equals(screen.handicaps, ChessScreen.scene.remote.receivedHandicaps); i++) {
            pause(i, "options not received");
        }
        screen.messageReceived = false;
        ChessScreen.scene.remote.send(6);
        for (int i = 0; !screen.messageReceived; i++) {
            pause(i, "message not received");
        }
        // The client leaves on purpose; the server's read loop then ends and has to see it as a
        // loss.
        client.disconnect();
        for (int i = 0; server.connectState != 2; i++) {
            pause(i, "server saw no loss");
        }
        assertEquals(LOST, server.message);
        // Leaving on purpose is not reported as a loss.
        assertEquals(1, client.connectState);
        // Closes the server's link and notifier, so the emulator is left with no open service.
        server.disconnect();
    }

    private static void pause(int tries, String failure) throws InterruptedException {
        // 400 tries of 50 ms each, so a step fails after about 20 seconds.
        if (tries == 400) {
            fail(failure);
        }
        Thread.sleep(50);
    }
}
