package jeus.jms;

import jeus.jms.common.message.UserMessage;

/**
 * Rewrites the serialized body of a user message before it is sent, for example to encrypt or
 * compress it. A null result sends the original bytes unchanged.
 */
public interface MessageTransformer {

	byte[] marshal(byte[] buffer, int offset, int length, UserMessage message);
}
