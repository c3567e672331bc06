/*
 * Polls smart-card terminals once per pass on a scheduled executor and reads an ID from each newly
 * inserted card. Live cards are kept in two maps, one keyed by ID and one by terminal name. A card
 * counts as removed when its terminal is missing from the current list of terminals that show a
 * card. Listener callbacks run as separate executor tasks. Each TachoCard serves callers ATR and
 * APDU requests: it decodes requests with ApduCodec, adds a trailing byte to some commands,
 * follows up some status words, and reconnects on demand.
 */
package com.lanverex.tachoapp.card;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.util.ProcessHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class CardManager {

	private static final Logger logger = ServiceLocator.logger();

	private final ScheduledExecutorService executor;

	private final CardTerminals cardTerminals;

	private final ApduCodec apduCodec;

	private final IdExtractor idExtractor;

	/**
	 * Guarded by its own monitor, since it is changed by add/removeListener and iterated while
	 * notifying.
	 */
	private final List<Listener> listeners = new ArrayList<Listener>();

	/**
	 * Both maps are guarded by the cardsById monitor. They gain and lose entries together.
	 */
	private final Map<String, TachoCard> cardsById = new HashMap<String, TachoCard>();

	private final Map<String, TachoCard> cardsByTerminalId = new HashMap<String, TachoCard>();

	public CardManager(ScheduledExecutorService executor, CardTerminals cardTerminals, ApduCodec apduCodec, IdExtractor idExtractor) {
		this.cardTerminals = cardTerminals;
		this.executor = executor;
		this.apduCodec = apduCodec;
		this.idExtractor = idExtractor;
	}

	/**
	 * One detection pass: collect terminals holding a card, register new ones, then drop map
	 * entries whose terminal no longer holds a card.
	 */
	private final Runnable detectionRunnable = new Runnable() {
		public void run() {
			logger.debug("Entering card detection...");
			List<CardTerminal> terminalList = new ArrayList<CardTerminal>();
			// If listing terminals throws, terminalList stays empty, so the removal step below
			// treats every known card as removed.
			try {
				List<CardTerminal> terminals = cardTerminals.list();
				logger.debug("Detected {} terminals.", terminals.size());
				for (CardTerminal t : terminals) {
					if (t.isCardPresent()) {
						terminalList.add(t);
					}
				}
			}
			catch (Exception e) {
				logger.error("Error in getting terminal list", e);
			}
			logger.debug("{} card inserted.", terminalList.size());
			List<String> validTerminalNames = new ArrayList<String>();
			for (CardTerminal terminal : terminalList) {
				validTerminalNames.add(terminal.getName());
				// A terminal that is already mapped is skipped, so a card is read once while it
				// stays registered.
				synchronized (cardsById) {
					if (cardsByTerminalId.get(terminal.getName()) != null) {
						continue;
					}
				}
				logger.debug("Card inserted into terminal [{}].", terminal.getName());
				
				String cardId = null;
				Card card = null;
				// Any failure while connecting or reading leaves cardId null. The terminal is not
				// mapped, so the next pass tries it again.
				try {
					card = connectToCard(terminal);
					cardId = extractCardId(card);
					logger.info("Connected to card. id: {} {} terminal: {}", cardId, card, terminal);
				} catch (Throwable t) {
					logger.error("Error while performing card detection.", t);
				}
				
				if (cardId == null) {
					continue;
				}
				TachoCard tachoCard = new TachoCard(cardId, terminal, card);

				synchronized (cardsById) {
					// A duplicate ID from a second terminal replaces the cardsById entry, while
					// both terminal entries remain.
					cardsById.put(cardId, tachoCard);
					cardsByTerminalId.put(terminal.getName(), tachoCard);
				}
				
				onConnected(tachoCard);
			}
			synchronized (cardsById) {
				// The iterator's remove lets entries be dropped while looping.
				Iterator<Map.Entry<String, TachoCard>> it = cardsByTerminalId.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, TachoCard> entry = it.next();
					if (!validTerminalNames.contains(entry.getKey())) {
						logger.debug("Card removed from terminal [{}].", entry.getKey());
						cardsById.remove(entry.getValue().getId());
						it.remove();
						// Notification is queued as an executor task, so listeners never run under
						// the cardsById lock.
						onDisconnected(entry.getValue().getId());
					}
				}
			}
			logger.debug("Exiting CardManager card detection.");
		}
	};

	public void start() {
		logger.debug("Starting card detector");
		// The first pass runs immediately. Each later pass starts 1 second after the previous one
		// ends, so passes never overlap.
		this.executor.scheduleWithFixedDelay(detectionRunnable, 0L, 1, TimeUnit.SECONDS);
	}

	public TachoCard getCard(String id) {
		synchronized (cardsById) {
			// Returns null for an unknown or removed ID.
			return cardsById.get(id);
		}
	}

	public boolean hasCard(String id) {
		return getCard(id) != null;
	}

	public void addListener(Listener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeListener(Listener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	private void onConnected(final TachoCard tachoCard) {
		logger.info("Card with ID [{}] connected in terminal [{}]. Card: [{}]", 
				tachoCard.getId(), tachoCard.getTerminal().getName(), tachoCard.card);
		executor.execute(new Runnable() {
			public void run() {
				// The listeners lock is held for the whole loop, so add/removeListener on other
				// threads wait until every listener has been called.
				synchronized (listeners) {
					for (Listener l : listeners) {
						l.onConnected(tachoCard);
					}
				}
			}
		});
	}

	private void onDisconnected(final String id) {
		logger.info("Card with ID [{}] disconnected.", id);
		executor.execute(new Runnable() {
			public void run() {
				synchronized (listeners) {
					for (Listener l : listeners) {
						l.onDisconnected(id);
					}
				}
			}
		});
	}
	
	/**
	 * The finally block always disconnects with reset. An extraction error becomes null, which the
	 * detection loop treats as no card, but a disconnect failure propagates.
	 */
	private String extractCardId(final Card card) throws Exception {
		try {
			return idExtractor.extract(card);
		} catch (Exception e) {
			logger.error("Error while extracting card ID.", e);
			return null;
		} finally {
			card.disconnect(true);	
		}
	}

	private Card connectToCard(CardTerminal terminal) throws Exception {
		return connectToCard(terminal, false);
	}

	private Card connectToCard(CardTerminal terminal, boolean overrideProtocol) throws Exception {
		// "*" lets the terminal choose any protocol, while the override forces T=0.
		String protocol = overrideProtocol ? "T=0" : "*";
		logger.info("attempt terminal connect {} using protocol {}", terminal, protocol);
		Card card = terminal.connect(protocol);
		logger.info("terminal connect, connected to Card {}", card);
		return card;
	}

	/**
	 * Holds one card's ID, terminal and current connection. ATR and APDU operations go through
	 * wrap.
	 */
	public class TachoCard {

		private final String id;

		private final CardTerminal terminal;
		
		/**
		 * Not final, because reconnect replaces it.
		 */
		private Card card;

		public TachoCard(String id, CardTerminal terminal, Card card) {
			this.terminal = terminal;
			this.id = id;
			this.card = card;
		}
		
		public byte[] getAtr(final String hint) throws Exception {
			// Only the exact hint "PROTOCOL" forces T=0. Null or any other value uses "*".
			final boolean overrideProtocol = "PROTOCOL" .equals(hint);
			return wrap("getAtr", new Callable<byte[]>() {
				public byte[] call() throws Exception {
					// Reconnects with reset on every call, so the ATR comes from a fresh
					// connection.
					reconnect(overrideProtocol);
					return card.getATR().getBytes();
				}
			});
		}

		public byte[] sendApdu(final byte[] encodedRequest) throws Exception {
			return wrap("sendApdu", new Callable<byte[]>() {
				public byte[] call() throws Exception {
					// Reconnects only when no connection is held, such as after a failed
					// reconnect.
					if (card == null) {
						reconnect();
					}
					
					byte[] request = apduCodec.decode(encodedRequest);
					
					// some commands need a trailing Le byte appended before sending
					if (request.length > 2) {
						// First-generation patterns take priority, and the second-generation check
						// runs only if none matched.
						Byte extraByte = firstGenExtraByte(request);
						if (extraByte == null) {
							extraByte = secondGenExtraByte(request);
						}
						if (extraByte != null) {
							// Example: a 14-byte 0C B0 request becomes 15 bytes ending in 00.
							byte[] correctedRequest = new byte[request.length + 1];
							System.arraycopy(request, 0, correctedRequest, 0, request.length);
							correctedRequest[request.length] = extraByte;
							request = correctedRequest;
						}
					}
					
					CardChannel channel = card.getBasicChannel();
					byte[] response = sendRawApdu(channel, request);
					// Only a bare two-byte status word triggers a follow-up. Responses carrying
					// data are returned as they are.
					if (response.length == 2) {
						// 61xx: fetch the pending response data with GET RESPONSE
						if (response[0] == 0x61) {
							// GET RESPONSE whose last byte is the xx of 61xx, asking for the
							// number of bytes the card reported as pending.
							request = new byte[] { 0X00, (byte) 0xC0, 0X00, 0X00, response[1] };
							response = sendRawApdu(channel, request);
						}
						// 6Cxx: repeat READ BINARY with the length reported by the card
						else if (
								response[0] == 0x6c &&
								(request.length > 1) &&
								(request[0] == 0x00) &&
								(request[1] == (byte) 0xb0)
							) {
							// Treats the last request byte as Le and replaces it with the card's
							// count. The second response replaces the first.
							request[request.length - 1] = response[1];
							response = sendRawApdu(channel, request);
						}
					}
					// Only the final response is encoded and returned, and an intermediate status
					// word is dropped.
					return apduCodec.encode(response);
				}
				
				private Byte firstGenExtraByte(byte[] request) {
					// Matching uses the exact class, instruction and total length, so the same
					// command at any other length returns null.
					if (
						(request[0] == 0x0C && request[1] == (byte) 0xB0 && request.length == 14) ||
						(request[0] == 0x0C && request[1] == (byte) 0xD6 && (request.length == 59 || request.length == 15))
					) {
						return 0x00;
					} 
					else if (
						(request[0] == 0x00 && request[1] == (byte) 0x88 && request.length == 21)
					) {
						return (byte) 0x80;
					}
					return null;
				}
				
				private Byte secondGenExtraByte(byte[] request) {
					if (request.length < 5) {
						return null;
					}
					if (
						(request[0] == 0x00 && request[1] == (byte) 0x86) ||
						(request[0] == 0x0c && (request[1] == (byte) 0xa4 || request[1] == (byte) 0xb0))
					) {
						// Byte 4 is read as Lc, and the mask keeps values 128-255 positive.
						// Example: 0C B0 00 00 02 AA BB has Lc 2 and 2 data bytes, so 00 is
						// appended.
						int expectedCommandLength = (request[4] & 0xff);
						int actualCommandLength = request.length - 5;
						if (actualCommandLength == expectedCommandLength) {
							return 0x00;
						}
					}
					return null;
				}
				
			});
		}

		public String getId() {
			return id;
		}

		public CardTerminal getTerminal() {
			return terminal;
		}
		
		@Override
		public String toString() {
			return "{\"TachoCard\":{\"id\":\"" + id + "\", \"terminal\":\"" + terminal + "\", \"card\":\"" + card + "\"}}";
		}
		
		private byte[] sendRawApdu(CardChannel channel, byte[] request)
				throws Exception {
			// The returned bytes are the response data followed by the two status bytes.
			return channel.transmit(new CommandAPDU(request)).getBytes();
		}
		
		private void reconnect() throws Exception {
			reconnect(false);
		}
		
		private void reconnect(boolean overrideProtocol) throws Exception {
			logger.debug("enter reconnect with {} for card {}", overrideProtocol, card);
			if (card != null) {
				try {
					// A disconnect failure is logged and ignored, so a stale connection does not
					// block reconnecting.
					card.disconnect(true);
				} catch(Exception e) {
					logger.error("Expected error on disconnect.", e);
				}
			}
			// Cleared first, so if connectToCard throws, card stays null and the next sendApdu
			// tries again.
			card = null;
			card = connectToCard(terminal, overrideProtocol);
			logger.debug("exit reconnect with {} for card {}", overrideProtocol, card);
		}
		
		/**
		 * Synchronized on this TachoCard, so operations on one card run one at a time while
		 * different cards can run in parallel.
		 */
		private synchronized <T> T wrap(String caller, Callable<T> callable) throws Exception {
			try {
				return callable.call();
			} catch (Throwable t) {
				// StringUtils.contains returns false for a null message. A message containing
				// SCARD_E_TIMEOUT calls ProcessHelper.exitOnWindows(-1) before logging and
				// rethrowing.
				if (StringUtils.contains(t.getMessage(), "SCARD_E_TIMEOUT")) {
					logger.debug("SCARD_E_TIMEOUT  on " + this + " reinitializing...");
					ProcessHelper.exitOnWindows(-1);
				}
				logger.error("Error while performing card operation " + caller + " on card " + this, t);
				// Rethrows the original throwable, so callers see the card layer's own exception.
				throw t;
			}
		}
		
	}

	/**
	 * No-op base, so a listener can override just one callback.
	 */
	public static abstract class AbstractListener implements Listener {
		public void onConnected(TachoCard card) {
		}
		public void onDisconnected(String id) {
		}
	}
	
	public interface Listener {
		public void onConnected(TachoCard card);
		public void onDisconnected(String id);
	}
	
}
