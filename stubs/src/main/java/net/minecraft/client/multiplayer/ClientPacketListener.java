// Stand-in of Minecraft's ClientPacketListener (not the real game): the client's side of the
// connection to the server. A command the client sends is printed, since the host has no server
// to run it.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    public void sendCommand(String command) {
        System.out.println("[host] command /" + command);
    }
}
