/*
 * Keeps a bounded, newest-first log of strings. addStateMessageHistory formats a Message with the
 * current state, client connection and current item into one line for addHistory. addHistory and
 * getHistory share one lock, and getHistory returns a copy.
 */
package com.amazon.readynowcore.util;

import android.os.Message;

import com.amazon.readynow.api.content.ReadyNowItem;
import com.amazon.readynowcore.ClientFacade;
import com.amazon.readynowcore.RNState;

import java.util.LinkedList;
import java.util.List;

public class StateMessageHistory {

    public StateMessageHistory(final int maxHistory) {
        this.mMaxHistory = maxHistory;
        this.mHistory = new LinkedList<String>();
    }

    private final int mMaxHistory;
    private LinkedList<String> mHistory;

    public synchronized List<String> getHistory() {
        return new LinkedList<String>(this.mHistory);
    }

    public synchronized void addHistory(final String msg) {

        // maxHistory must be at least 1, since at zero the empty list reaches removeLast, which
        // throws. With maxHistory 3 and entries C, B, A, adding D drops A and leaves D, C, B.
        if (this.mHistory.size() >= this.mMaxHistory) {
            this.mHistory.removeLast();
        }
        this.mHistory.addFirst(msg);
    }

    public void addStateMessageHistory(final Message msg, final RNState state, final ClientFacade clientFacade,
            final ReadyNowItem currentRNItem) {

        final String stateMsg =
                String.format("In %s; msg: %s; client: %s; current RNItem(id:%s, state:%s)",
                        RNState.getSimpleName(state), msg.toString(),
                        clientFacade.isClientConnected() ? "connected" : "disconnected", currentRNItem == null ? "null"
                                : currentRNItem.getReadyNowId(), currentRNItem == null ? "null" : currentRNItem.getState());
        addHistory(stateMsg);
    }

}
