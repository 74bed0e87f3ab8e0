// Stand-in of Minecraft's ClientPacketListener (not the real game): the client's side of the
// connection to the server. A command the client sends is printed; in a single-player world the
// integrated server runs `tp X Y Z`, which moves the player.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class ClientPacketListener {
    public void sendCommand(String command) {
        System.out.println("[host] command /" + command);
        Minecraft client = Minecraft.getInstance();
        String[] args = command.split(" ");
        if (client.getSingleplayerServer() != null && args.length == 4 && args[0].equals("tp")) {
            client.player.moveTo(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]),
                    client.player.getYRot(), client.player.getXRot());
            System.out.println("[host] player at " + client.player.getX() + " " + client.player.getY() + " " + client.player.getZ());
        }
    }
}
