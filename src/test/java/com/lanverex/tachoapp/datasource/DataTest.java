/*
 * Checks the storage rules without the UI: saved clients get an id and read back through a new
 * data source, Cards.getNextNumber picks the lowest free number, and CfgSerializer replaces each
 * bad or missing setting with its default and writes changes back.
 */
package com.lanverex.tachoapp.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanverex.tachoapp.Fx;
import com.lanverex.tachoapp.ServiceFactory;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.TachoApp;
import com.lanverex.tachoapp.card.Cards;
import com.lanverex.tachoapp.cfg.Cfg;
import com.lanverex.tachoapp.cfg.CfgSerializer;
import com.lanverex.tachoapp.model.Card;
import com.lanverex.tachoapp.model.Client;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The data and settings rules: stored entities, card numbers, and settings falling back to the
 * defaults key by key.
 */
public class DataTest {

	@Test
	public void newEntitiesGetIdsAndReachTheFile() throws Exception {
		Fx.cleanWorkDir();
		Client client = new Client("client-1", "alpha", "Depot");
		ServiceLocator.clientDataSource().save(client);
		assertNotNull(client.getId());

		// A newly created data source reads the client back, so the save reached storage and not
		// only memory.
		Client reread = ServiceFactory.createClientDataSource().findByUsername("alpha");
		assertEquals(client.getId() + " client-1 Depot", reread.getId() + " " + reread.getClientId() + " " + reread.getDescription());
	}

	@Test
	public void nextNumberFillsTheFirstGap() {
		assertEquals("1", Cards.getNextNumber(List.of()));
		// Blank and non-numeric numbers are ignored; with 1 and 3 taken, the first gap 2 is
		// returned.
		assertEquals("2", Cards.getNextNumber(List.of(card("1"), card("3"), card(" "), card("x"))));
		// Numbering starts at 1, so {2} gives 1, while {2, 1} leaves no gap and gives 3.
		assertEquals("1", Cards.getNextNumber(List.of(card("2"))));
		assertEquals("3", Cards.getNextNumber(List.of(card("2"), card("1"))));
	}

	private static Card card(String number) {
		return new Card(null, "id", "Van", number);
	}

	@Test
	public void settingsFallBackKeyByKeyAndAreWrittenBack() throws Exception {
		Fx.cleanWorkDir();
		new File(TachoApp.CFG_DIR).mkdirs();
		File file = new File(TachoApp.CFG_FILE_PATH);
		// language xx, autoStart yes, no host and port abc load as en, true, localhost and 7401.
		FileUtils.writeStringToFile(file, "[main]\nlanguage = xx\nautoStart = yes\n[server]\nport = abc\n", "UTF-8");
		CfgSerializer serializer = new CfgSerializer(file);

		Cfg cfg = serializer.load();
		assertEquals("en true localhost 7401", cfg.getMain().getLanguage() + " " + cfg.getMain().autoStart() + " "
				+ cfg.getServer().getHost() + " " + cfg.getServer().getPort());

		cfg.getMain().setAutoStart(false);
		cfg.getServer().setPort(9000);
		// Persisting and then reloading must return the changed values.
		serializer.persist(cfg);
		Cfg reread = serializer.load();
		assertFalse(reread.getMain().autoStart());
		assertEquals(9000, reread.getServer().getPort());
	}
}
