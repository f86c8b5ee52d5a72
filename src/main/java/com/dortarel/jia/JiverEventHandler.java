/*
 * One callback for each kind of event the client reports: model objects for socket frames, an int
 * code for errors and a count for loaded history. Since every call comes on the main thread, a
 * slow implementation holds up the events queued after it.
 */
package com.dortarel.jia;

import com.dortarel.jia.model.BroadcastMessage;
import com.dortarel.jia.model.Channel;
import com.dortarel.jia.model.FileLink;
import com.dortarel.jia.model.Message;
import com.dortarel.jia.model.MessagingChannel;
import com.dortarel.jia.model.ReadStatus;
import com.dortarel.jia.model.SystemMessage;
import com.dortarel.jia.model.TypeStatus;

/**
 * Receives every event of the client, always on the Android main thread.
 */
public interface JiverEventHandler {
    void onConnect(Channel channel);

    void onError(int code);

    void onMessageReceived(Message message);

    void onSystemMessageReceived(SystemMessage message);

    void onBroadcastMessageReceived(BroadcastMessage message);

    void onFileReceived(FileLink fileLink);

    void onMessagingStarted(MessagingChannel channel);

    void onMessagingEnded(MessagingChannel channel);

    void onReadReceived(ReadStatus status);

    void onTypeStartReceived(TypeStatus status);

    void onTypeEndReceived(TypeStatus status);

    void onMessagesLoaded(int count);
}
