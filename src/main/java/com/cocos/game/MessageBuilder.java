package com.cocos.game;

public abstract class MessageBuilder {
    /**
     * Joins the two parts of a message.
     */
    public static String buildMessage(String first, String second) {
        return first.concat(second);
    }
}
