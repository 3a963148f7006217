// Stand-in for the Easemob SDK's connection listener: told when the stand-in reaches or loses the IM server.
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
