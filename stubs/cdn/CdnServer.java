// Stand-in for the game's content delivery network, a server that can't be had here: a small
// HTTP server on 127.0.0.1 that serves the 20 scene packs s<code>.bin. A pack is built from the
// placeholder PNGs in stubs/cdn/<code>/ as the game reads it (SDScene, SDImage): a big-endian
// short count, then per image its name (UTF), length (int) and PNG bytes, padded with zeros to
// the pack's size. It records the paths it was asked for.
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CdnServer {
	/** The packs the CDN holds and their sizes in bytes. */
	public static final Map<String, Long> PACKS = new LinkedHashMap<String, Long>();
	static {
		String[] codes = { "vih", "alc", "bab", "ccm", "chi", "cih", "cof", "fiw", "ggb", "haa", "jtg",
				"los", "mar", "ccc", "mis", "nob", "nor", "som", "uns", "wmt" };
		long[] sizes = { 1683785, 1304069, 1634217, 2006955, 1522108, 1700172, 2211990, 1459882, 1504344,
				1821663, 1997024, 1851611, 1756507, 2013375, 1666472, 2139652, 1881598, 1810066,
				1750263, 1441807 };
		for (int i = 0; i < codes.length; i++)
			PACKS.put("s" + codes[i] + ".bin", sizes[i]);
	}

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final File imageDir;
	private HttpServer server;
	private volatile int bytesPerSecond;

	/** imageDir holds one folder of PNGs per scene code (stubs/cdn). */
	public CdnServer(File imageDir) {
		this.imageDir = imageDir;
	}

	/** Starts on the port of 127.0.0.1 (0: a free one) and answers the base address of the packs. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/downloads/";
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** Limits the transfer rate, so that a download lasts long enough to be watched (0: no limit). */
	public void setBytesPerSecond(int bytesPerSecond) {
		this.bytesPerSecond = bytesPerSecond;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestMethod() + " " + path);
		String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			if (!PACKS.containsKey(name)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] pack = pack(name);
			exchange.sendResponseHeaders(200, pack.length);
			OutputStream out = exchange.getResponseBody();
			int chunk = 64 * 1024;
			for (int off = 0; off < pack.length; off += chunk) {
				out.write(pack, off, Math.min(chunk, pack.length - off));
				int rate = bytesPerSecond;
				if (rate > 0)
					Thread.sleep(1000L * chunk / rate);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// the game stopped reading
		} finally {
			exchange.close();
		}
	}

	/** The bytes of a pack, e.g. "salc.bin": its images, padded to the pack's size. */
	public byte[] pack(String name) throws IOException {
		String code = name.substring(1, name.length() - ".bin".length());
		File[] images = new File(imageDir, code).listFiles();
		if (images == null)
			images = new File[0];
		Arrays.sort(images);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		List<File> pngs = new ArrayList<File>();
		for (File f : images)
			if (f.getName().endsWith(".png"))
				pngs.add(f);
		out.writeShort(pngs.size());
		for (File f : pngs) {
			byte[] png = Files.readAllBytes(f.toPath());
			out.writeUTF(f.getName().substring(0, f.getName().length() - 4));
			out.writeInt(png.length);
			out.write(png);
		}
		out.flush();
		long size = PACKS.get(name);
		if (bytes.size() > size)
			throw new IOException(name + " holds more than its " + size + " bytes");
		return Arrays.copyOf(bytes.toByteArray(), (int) size);
	}
}
