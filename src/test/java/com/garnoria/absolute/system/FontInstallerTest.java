package com.garnoria.absolute.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontInstallerTest {

	@Rule
	public TemporaryFolder server = new TemporaryFolder();
	private HttpServer httpServer;

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
		server.newFolder("goodies");
		Files.write(new File(server.getRoot(), "goodies/font_list.zip").toPath(), "Comic\r\nMono\r\n".getBytes());
		httpServer = Phone.serve(server.getRoot());
	}

	@After
	public void tearDown() {
		httpServer.stop(0);
	}

	@Test
	public void firstOpenDownloadsTheFontListToTheSdcard() throws Exception {
		Activity fonts = Phone.open(Phone.launch(), R.id.system_main_layout_item_download_font);
		assertEquals("Comic\r\nMono\r\n", new String(Files.readAllBytes(new File("/sdcard/goodies/font_list").toPath())));
		String text = Phone.visibleText(fonts);
		assertTrue(text, text.contains("Comic") && text.contains("Mono"));
	}
}
