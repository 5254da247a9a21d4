/*
 * Carries a URL in place of a JMS body and, when sending, streams the resource behind that URL as
 * a run of partial packets. marshal and unmarshal move only a send-URL-only flag and the URL
 * string. createIntermediateMessage builds a FileIntermediateMessage: its first getWritablePacket
 * call sends the message header, and each later call sends one block of file content until end of
 * stream. exportMessage and importMessage map the message to and from the XML binding types.
 * urlOnly travels there as a property, and the body is either text holding the URL or the file's
 * bytes, which import writes to a local file.
 */
package jeus.jms.common.message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;

import jeus.io.buffer.Buffer;
import jeus.jms.FileMessage;
import jeus.jms.common.JMSEntry;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.Utility;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS1;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.JMSEngine;
import jeus.util.ProtocolUtil;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.JmsEntryType;
import jeus.xml.binding.jeusDD.JmsMessageBodyType;
import jeus.xml.binding.jeusDD.JmsMessageHeaderType;
import jeus.xml.binding.jeusDD.JmsMessageType;
import jeus.xml.binding.jeusDD.JmsPropertiesType;

public class FileMessageImpl extends ClientMessage implements FileMessage,
		Cloneable {
	private static final JeusLogger logger = LogUtils
			.getLogger(FileMessageImpl.class);

	protected URL url;
	/**
	 * When true, only the URL is marshalled and exported; no file content is streamed or embedded.
	 */
	protected boolean urlOnly;

	/**
	 * Shared by all instances so client-side target file names stay distinct within one JVM even
	 * when two are built in the same millisecond.
	 */
	private static AtomicLong clientReceiveIncrementer = new AtomicLong(0L);

	public FileMessageImpl() {
		super((byte) 70);
	}

	public FileMessageImpl(URL url) {
		this();
		this.url = url;
	}

	public FileMessageImpl(MetaHeader metaHeader) {
		super(metaHeader);
	}

	public URL getURL() {
		return url;
	}

	public void setURL(URL url) throws JMSException {
		// The URL is replaced only if checkOutputStream returns without throwing.
		checkOutputStream();
		this.url = url;
	}
	/**
	 * Unlike setURL, this sets both fields without calling checkOutputStream.
	 */
	public void setStoredFileURL(URL url, boolean urlOnly) {
		this.url = url;
		this.urlOnly = urlOnly;
	}

	public boolean isURLOnly() {
		return urlOnly;
	}

	public void setURLOnly(boolean urlOnly) {
		this.urlOnly = urlOnly;
	}

	void marshal(DataOutput out) throws IOException {
		// The flag written is true whenever url is null, even if urlOnly is false.
		// FileIntermediateMessage uses the same test to decide whether to stream content blocks.
		boolean sendUrlOnly = this.urlOnly | url == null;
		out.writeBoolean(sendUrlOnly);
		String urlString = (url == null) ? null : url.toString();
		// A null URL is written as a null string; unmarshal then leaves url at its prior value.
		ProtocolUtil.writeString(urlString, out);
	}

	@Override
	protected IntermediateSendMessage createIntermediateMessage(Buffer buffer) {
		try {
			return new FileIntermediateMessage(buffer);
		} catch (IOException e) {
			// The FileIntermediateMessage constructor opens the URL stream, so an IOException
			// there is rethrown unchecked, carrying only the original message text.
			throw new RuntimeException(e.getMessage());
		}
	}

	void unmarshal(DataInput in) throws IOException {
		// Reads the fields in the same order marshal writes them.
		urlOnly = in.readBoolean();
		String urlString = ProtocolUtil.readString(in);
		if (urlString != null) {
			this.url = new URL(urlString);
		}
	}

	/**
	 * Builds a name from broker name, engine start time, destination local name and message ID on
	 * the server, or from "client", a counter and the current time on the client. For example,
	 * broker "b", start 123, destination "q" and ID "ID:1" give "b_123_q_ID:1", returned as
	 * "b_123_q_ID_1", since every ':' and '/' becomes '_'.
	 */
	public String getTargetFileName(boolean server) {
		DestinationIdentity destId = getHeader().getDestination();
		String fileName;
		if (server) {
			fileName = JMSEngine.getJMSEngine().getBrokerName()
					+ "_"
					+ JMSEngine.getEngineStartTime()
					+ "_"
					+ destId.getLocalName()
					+ "_" + getMessageID().getJMSMessageID();
		} else {
			fileName = "client" + clientReceiveIncrementer.getAndIncrement()
					+ "_" + System.currentTimeMillis() + "_"
					+ destId.getLocalName()
					+ "_" + getMessageID().getJMSMessageID();
		}
		return fileName.replace(':', '_').replace("/", "_");
	}

	public void clearBody() {
		// Only url is cleared here; urlOnly keeps its value.
		url = null;
		super.clearBody();
	}

	public Object clone() {
		FileMessageImpl message = (FileMessageImpl) getMessageClone();

		// The clone shares the same URL object, which is immutable in java.net.
		message.url = url;
		return message;
	}

	public boolean needToShortenBody() {
		return true;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append(super.toString());
		builder.append(",url={");
		builder.append((url == null) ? "null" : url.toString());
		builder.append("}");

		return builder.toString();
	}

	public String getBody(boolean detail) {
		return (url == null) ? "null" : url.toString();
	}

	public IntermediateReceivedMessage getReadableMessage() throws IOException {
		// Serializes this message through MessageFactory and pairs the result with the current
		// meta header to give its receive-side form.
		Buffer buffer = MessageFactory.serializeForWrite(this);
		return new IntermediateReceivedMessage(metaHeader, buffer);
	}

	@Override
	public JmsMessageType exportMessage() throws JMSException {
		JmsMessageType exported = super.exportMessage();
		JmsMessageHeaderType header = exported.getHeader();
		// The properties container may be absent, so it is created before the urlOnly entry is
		// added.
		if (!header.isSetJmsProperties()) {
			header.setJmsProperties(new JmsPropertiesType());
		}
		JmsEntryType entry = new JmsEntryType();
		entry.setName("urlOnly");
		entry.setBoolean(urlOnly);
		// urlOnly is carried as a boolean property so importMessage can read it back and then
		// remove it.
		header.getJmsProperties().getProperty().add(entry);

		JmsMessageBodyType body = new JmsMessageBodyType();
		if (urlOnly) {
			// Produces text such as "FileMessage:{file:/tmp/a}"; importMessage takes the part
			// between the first '{' and the last '}'.
			body.setTextMessageBody("FileMessage" + ":{" + url.toString() + "}");
		} else {
			// Read message file(byte[])
			try {
				// URL read(get bytes)
				BufferedInputStream instream = new BufferedInputStream(url
						.openStream());
				try {
					ByteArrayOutputStream collected = new ByteArrayOutputStream();
					// The whole resource is collected into memory in blocks of
					// FILE_MESSAGE_BLOCK_SIZE before it becomes the bytes body.
					byte[] bytes = new byte[JeusJMSProperties.FILE_MESSAGE_BLOCK_SIZE];
					int read;
					while ((read = instream.read(bytes)) != -1) {
						collected.write(bytes, 0, read);
					}
					body.setBytesMessageBody(collected.toByteArray());
				} finally {
					// The stream is closed even when a read fails; the IOException then surfaces
					// as a JMSException.
					instream.close();
				}
			} catch (IOException e) {
				throw JMSExceptionFactory.createJMSException(e);
			}
		}

		exported.setBody(body);

		return exported;
	}

	@Override
	public void importMessage(JmsMessageType message,
			DestinationIdentity currDest, boolean overwrite)
			throws JMSException {
		super.importMessage(message, currDest, overwrite);

		if (!message.isSetBody()) {
			throw JMSExceptionFactory
					.createJMSException(JeusMessage_JMS._2245);
		}

		JmsMessageBodyType body = message.getBody();

		// One of the two body kinds must be present, because the urlOnly flag selects which one is
		// read.
		if (!body.isSetTextMessageBody() && !body.isSetBytesMessageBody()) {
			throw JMSExceptionFactory
					.createJMSException(JeusMessage_JMS._2243);
		}

		// Read the urlOnly property
		this.urlOnly = properties.getBooleanProperty("urlOnly");

		// Remove urlOnly back
		properties.remove("urlOnly");
		// If urlOnly was the only property, properties is left null rather than as an empty map.
		if (properties.isEmpty()) {
			properties = null;
		}

		if (urlOnly) {
			String importedURL = body.getTextMessageBody();
			// Create URL to one file
			try {
				// From "FileMessage:{file:/tmp/a}" this yields "file:/tmp/a". URI.create reports
				// bad syntax with an unchecked IllegalArgumentException, which this catch does not
				// handle.
				url = URI.create(
						importedURL.substring(importedURL.indexOf("{") + 1,
								importedURL.lastIndexOf("}"))).toURL();
			} catch (MalformedURLException e) {
				throw JMSExceptionFactory.createJMSException(e);
			}
		} else {
			try {
				// Write the body bytes to a local file
				byte[] bytes = body.getBytesMessageBody();

				// Uses the server-side naming, so JMSEngine must be available at this point.
				String fileName = getTargetFileName(true);

				// A relative name resolves against the process working directory.
				FileOutputStream out = new FileOutputStream(fileName);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				// Points url at the file just written, so the imported message behaves as a
				// non-URL-only file message.
				url = new URL("file:" + fileName);
			} catch (FileNotFoundException e) {
				// The file could not be created.
				throw JMSExceptionFactory.createJMSException(e);
			} catch (IOException e) {
				throw JMSExceptionFactory.createJMSException(e);
			}
		}
	}

	/**
	 * Send-side form of a FileMessageImpl. The first packet is the serialized message with its
	 * header. Each later call reads one block from the stream and sends it under a new partial
	 * sequence number. End of stream yields a header-only packet marked EOF, after which calls
	 * return null.
	 */
	private class FileIntermediateMessage extends IntermediateSendMessage {
		private BufferedInputStream instream;
		/**
		 * Incremented once per packet, so when streaming, the first header gets 0 and content
		 * blocks get 1, 2, and so on.
		 */
		public short partialSeq;
		private int totalWrittenLength;
		private boolean headerAlreadySent;

		public FileIntermediateMessage(Buffer buffer) throws IOException {
			super(buffer, FileMessageImpl.this);
			// The stream is opened even for URL-only sends. It is released at end of stream, on a
			// send failure, or by done.
			instream = new BufferedInputStream(url.openStream());
		}

		public boolean hasOneMore() {
			// Always reports more packets; the end is expressed by getWritablePacket returning
			// null or an EOF-marked header.
			return true;
		}

		public synchronized Buffer[] getWritablePacket(boolean nio,
				boolean excludeHeader) throws IOException {
			try {
				boolean sendUrlOnly = urlOnly | url == null;				
				Buffer[] buffers;
				if (!headerAlreadySent) {
					if (!sendUrlOnly) {
						// One partial ID is set on the shared meta header, so every later block
						// carries the same ID.
						this.metaHeader.setPartialID(JeusJMSProperties.getNextPartialID());
						this.metaHeader.setPartialSequence(partialSeq++);
					}
					buffers = super.getWritablePacket(nio, excludeHeader);
					headerAlreadySent = true;
					return buffers;
				}

				if (sendUrlOnly) {
					return null;
				}

				if (instream == null) {
					return null;
				}

				byte[] dataBytes = new byte[JeusJMSProperties.FILE_MESSAGE_BLOCK_SIZE];
				Buffer[] byteBuffers;
				this.metaHeader.setPartialSequence(partialSeq++);

				int dataLength = this.instream.read(dataBytes);
				// With a non-empty array, read returns at least one byte or -1, so this is false
				// only at end of stream.
				boolean isDataAvailable = dataLength > 0;

				// Only the end of stream is taken as the last block: the stream is
				// closed and the EOF flag set on this header.
				if (dataLength < 0) {
					// After this EOF packet, instream is null, so the next call returns null.
					closeInstream();
					this.metaHeader.setPartialEOF();
				}

				if (isDataAvailable && this.transformer != null) {
					if (JeusJMSProperties.DEBUG_TRANSFORMER
							&& LogUtils
									.isLoggable(FileMessageImpl.logger,
											JeusMessage_JMS1._1291_LEVEL)) {
						LogUtils.log(FileMessageImpl.logger, JeusMessage_JMS1._1291_LEVEL,
								JeusMessage_JMS1._1291,
								StringUtil.lineSeparator
										+ Utility.getDump(dataBytes, 0,
												dataLength));
					}
					// Each block is transformed separately. A non-null result replaces the bytes
					// and length of this block only.
					byte[] bytes = this.transformer.marshal(dataBytes, 0,
							dataLength, (UserMessage) this.message);
					if (bytes != null) {
						if (JeusJMSProperties.DEBUG_TRANSFORMER
								&& LogUtils.isLoggable(FileMessageImpl.logger,
										JeusMessage_JMS1._1292_LEVEL)) {
							LogUtils.log(FileMessageImpl.logger, JeusMessage_JMS1._1292_LEVEL,
									JeusMessage_JMS1._1292,
									StringUtil.lineSeparator
											+ Utility.getDump(bytes));
						}
						dataBytes = bytes;
						dataLength = dataBytes.length;
						this.metaHeader.setTransformed(true);
					} else {
						if (JeusJMSProperties.DEBUG_TRANSFORMER
								&& LogUtils.isLoggable(FileMessageImpl.logger,
										JeusMessage_JMS1._1293_LEVEL)) {
							LogUtils.log(FileMessageImpl.logger, JeusMessage_JMS1._1293_LEVEL,
									JeusMessage_JMS1._1293);
						}
						// A null transform result sends this block's original bytes and leaves the
						// transformed flag unset.
					}
				}

				// A running total used only by the log line below.
				totalWrittenLength += dataLength;

				if (LogUtils.isLoggable(FileMessageImpl.logger, JeusMessage_JMS1._1294_LEVEL)) {
					LogUtils.log(FileMessageImpl.logger, JeusMessage_JMS1._1294_LEVEL,
							JeusMessage_JMS1._1294, totalWrittenLength);
				}
				// The header gets this block's own length, not the size of the whole file.
				metaHeader.setTotalLength(dataLength);
				// The header is serialized again for every block because its sequence, length and
				// flags change.
				Buffer header = MessageFactory.serializeForWrite(
						this.metaHeader, MetaHeader.MAX_SIZE);

				if (isDataAvailable) {
					Buffer data = Buffer.wrap(dataBytes);
					// The last block is usually shorter than the array. For example, with 1000
					// bytes left in a 4096-byte block, the limit is 1000.
					data.limit(dataLength);
					byteBuffers = new Buffer[] { header, data };
				} else {
					byteBuffers = new Buffer[] { header };
				}
				return byteBuffers;
			} catch (IOException ex) {
				// Any failure closes and nulls the stream, so later calls return null instead of
				// reading further.
				closeInstream();
				throw ex;
			} catch (RuntimeException ex) {
				closeInstream();
				throw ex;
			} catch (Error ex) {
				closeInstream();
				throw ex;
			}
		}

		public void onReconnect(JMSEntry entry) {
			super.onReconnect(entry);

			// After a reconnect, a message whose header has already gone out is marked ignored and
			// finished rather than resent part-way.
			if (this.headerAlreadySent) {
				setIgnored(true);
				done();
			}
		}

		private void closeInstream() throws IOException {
			if (this.instream != null) {
				try {
					this.instream.close();
				} finally {
					// The field is nulled even if close throws, so closing again has no effect.
					this.instream = null;
				}
			}
		}

		public void done() {
			try {
				// A close failure is ignored so that super.done still frees the packet.
				closeInstream();
			} catch (IOException ignore) {
			}
			super.done();
		}
	}

}
