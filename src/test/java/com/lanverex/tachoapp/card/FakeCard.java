/*
 * Fakes a smart card for the card tests. Every basic channel it hands out shares one queue of hex
 * responses, consumed first in first out, and one list of the hex commands sent, so a test can
 * script answers and then inspect the exact traffic.
 */
package com.lanverex.tachoapp.card;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedList;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Test helper: a card whose basic channel answers with the given responses in turn and records
 * the commands it was sent, all in hex.
 */
public class FakeCard extends Card {

	public final List<String> sent = new ArrayList<>();
	private final LinkedList<String> responses = new LinkedList<>();

	public FakeCard(String... responses) {
		this.responses.addAll(List.of(responses));
	}

	@Override
	public CardChannel getBasicChannel() {
		return new CardChannel() {
			@Override
			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				// The command is recorded before the queue is checked, so a command the card fails
				// on still appears in sent.
				sent.add(HexFormat.of().formatHex(command.getBytes()));
				if (responses.isEmpty()) {
					// An exhausted queue stands for a removed card and makes transmit fail.
					throw new CardException("card removed");
				}
				return new ResponseAPDU(HexFormat.of().parseHex(responses.poll()));
			}

			@Override
			public Card getCard() {
				return FakeCard.this;
			}

			@Override
			public int getChannelNumber() {
				return 0;
			}

			@Override
			public int transmit(ByteBuffer command, ByteBuffer response) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void close() {
			}
		};
	}

	@Override
	public ATR getATR() {
		// The ATR and protocol are fixed; the unsupported operations throw
		// UnsupportedOperationException.
		return new ATR(HexFormat.of().parseHex("3B80800101"));
	}

	@Override
	public String getProtocol() {
		return "T=1";
	}

	@Override
	public CardChannel openLogicalChannel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void beginExclusive() {
	}

	@Override
	public void endExclusive() {
	}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void disconnect(boolean reset) {
	}
}
