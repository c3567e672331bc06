/*
 * Reads a card ID by sending three fixed commands in order over the basic channel. The first two
 * select the application and file named by the constants, and the third reads 194 bytes. The ID is
 * the shared ChecksumCalculator's result over those bytes. A non-success status word or a wrong
 * length at any step returns null. Only transmit or checksum failures throw.
 */
package com.lanverex.tachoapp.card;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.io.checksum.ChecksumCalculator;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;

public class IdExtractor {

	private static final Logger logger = ServiceLocator.logger();
	
	private static CommandAPDU COMM_SELECT_TACHO_APP = new CommandAPDU(DatatypeConverter.parseHexBinary("00A4040C06FF544143484F"));
	private static CommandAPDU COMM_SELECT_CARD_CERT = new CommandAPDU(DatatypeConverter.parseHexBinary("00A4020C02C100"));
	/**
	 * Its last byte, C2, is 194, which matches CARD_CERT_LENGTH.
	 */
	private static CommandAPDU COMM_READ_CARD_CERT = new CommandAPDU(DatatypeConverter.parseHexBinary("00B00000C2"));
	
	private static final int CARD_CERT_LENGTH = 194;
	
	private final ChecksumCalculator checksumCalculator;

	public IdExtractor(ChecksumCalculator checksumCalculator) {
		this.checksumCalculator = checksumCalculator;
	}
	
	public String extract(Card card) throws Exception {
		logger.debug("Extracting card ID...");
		
		CardChannel channel = card.getBasicChannel();
		
		logRequest(COMM_SELECT_TACHO_APP);
		ResponseAPDU response = channel.transmit(COMM_SELECT_TACHO_APP);
		logResponse(response);
		// Stops before later commands, since they rely on the earlier selections having succeeded.
		if (!requestSucceeded(response)) {
			return null;
		}
		
		logRequest(COMM_SELECT_CARD_CERT);
		response = channel.transmit(COMM_SELECT_CARD_CERT);
		logResponse(response);
		if (!requestSucceeded(response)) {
			return null;
		}
		
		logRequest(COMM_READ_CARD_CERT);
		response = channel.transmit(COMM_READ_CARD_CERT);
		logResponse(response);
		if (!requestSucceeded(response)) {
			return null;
		}
		
		byte[] rawResponse = response.getBytes();
		
		// Expects exactly 194 data bytes plus the two status bytes, i.e. 196 in total.
		if (rawResponse.length != CARD_CERT_LENGTH + 2) {
			logger.debug("Invalid card certificate length. Expected [{}], got [{}].", CARD_CERT_LENGTH, rawResponse.length - 2);
			return null;
		}
		
		byte[] cert = new byte[CARD_CERT_LENGTH];
		// Copies only the data and drops the trailing status word.
		System.arraycopy(rawResponse, 0, cert, 0, rawResponse.length - 2);
		
		// One lock from reset to result, so another card read on the shared calculator cannot
		// interleave.
		synchronized (checksumCalculator) {
			checksumCalculator.reset();
			checksumCalculator.update(cert);
			return checksumCalculator.getResult();
		}
	}

	private void logRequest(CommandAPDU apdu) {
		logger.debug("Card Request: [{}].", DatatypeConverter.printHexBinary(apdu.getBytes()));
	}

	private void logResponse(ResponseAPDU apdu) {
		logger.debug("Card Response: [{}].", DatatypeConverter.printHexBinary(apdu.getBytes()));
	}

	// status word 90 00 means success
	private boolean requestSucceeded(ResponseAPDU apdu) {
		// Responses shorter than two bytes count as failure instead of causing an out-of-range
		// index.
		byte[] response = apdu.getBytes();
		return 
			(response.length >= 2) && 
			(response[response.length - 2] == (byte) 0x90) && 
			(response[response.length - 1] == (byte) 0x00);
	}
	
}
