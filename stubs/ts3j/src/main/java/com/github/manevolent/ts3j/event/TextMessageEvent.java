// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import com.github.manevolent.ts3j.enums.TextMessageTargetMode;

import java.util.Map;

/** {@code notifytextmessage}: a private, channel or server message. */
public class TextMessageEvent extends BaseEvent {

    public TextMessageEvent(Map<String, String> map) {
        super(map);
    }

    /** {@code targetmode} 1, 2, 3 as CLIENT, CHANNEL, SERVER. */
    public TextMessageTargetMode getTargetMode() {
        return TextMessageTargetMode.values()[getInt("targetmode") - 1];
    }

    public String getMessage() { return get("msg"); }
}
