/*
 * Stand-in for the DCD client app com.skt.skaf.Z000Z00028 (outside code): installed so that its
 * launch intent is found, it carries out the commands of each request that DcdInterface sends
 * (#APP_REG, #SUBSCRIPTION, #CONTENT_UPDATE, #UNSUBSCRIPTION), keeps the files that DcdInterface
 * reads under DcdConstant.rootPath, writes jerr.dat and replies by starting the requester.
 * Content reaches it as the DCD server publishes it: the bytes of a .dcd file for a channel.
 */
package stubs;

import android.content.Context;
import android.content.Intent;

import com.skt.dcdi.DcdConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DcdClient {
	public static final String PACKAGE = "com.skt.skaf.Z000Z00028";
	private static final int NOT_SUBSCRIBED = -104;
	private static final int NOT_REGISTERED = -109;

	private final Context context;
	private final File root = new File(DcdConstant.rootPath);
	/** The newest content of each channel on the DCD server: its id and bytes. */
	private final Map<Integer, String> contentIds = new HashMap<Integer, String>();
	private final Map<Integer, byte[]> contents = new HashMap<Integer, byte[]>();

	public DcdClient(Context context) {
		this.context = context;
		AndroidHost.install(context, PACKAGE);
		new File(root, "jdbi/unsubs").mkdirs();
	}

	public static boolean isRequest(Intent intent) {
		return intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName());
	}

	/** The DCD server publishes content on a channel; subscribers get it at once. */
	public void publish(int cid, String contentId, byte[] dcd) throws IOException {
		contentIds.put(cid, contentId);
		contents.put(cid, dcd);
		for (File channels : root.listFiles()) {
			if (channels.getName().endsWith(DcdConstant.fileChMgr) && has(channels, String.valueOf(cid))) {
				deliver(cid);
			}
		}
	}

	/** Carries out one request and replies to its requester. */
	public void handle(Intent request) throws IOException {
		String commands = new String(request.getByteArrayExtra(DcdConstant.colURI));
		int task = 0;
		int error = 0;
		for (String line : commands.split("\r\n")) {
			if (!line.startsWith("#") || error != 0) continue;
			String[] field = line.substring(1).split(";", -1);
			String aid = field[1];
			File channels = new File(root, "j" + aid + DcdConstant.fileChMgr);
			if (field[0].equals(DcdConstant.INVOKE_APP_REG)) {
				task = DcdConstant.DCD_COMMAND_REGISTER;
				add(new File(DcdConstant.fileAppMgr), aid);
				continue;
			}
			task = field[0].equals(DcdConstant.INVOKE_SUBSCRIPTION) ? DcdConstant.DCD_COMMAND_SUBSCRIBE
					: field[0].equals(DcdConstant.INVOKE_CONTENT_UPDATE) ? DcdConstant.DCD_COMMAND_CONTENT_UPDATE
					: DcdConstant.DCD_COMMAND_UNSUBSCRIBE;
			if (!has(new File(DcdConstant.fileAppMgr), aid)) {
				error = NOT_REGISTERED;
			} else if (task == DcdConstant.DCD_COMMAND_SUBSCRIBE) {
				add(channels, field[2]);
				deliver(Integer.parseInt(field[2]));
			} else {
				for (String cid : field[2].split(",")) {
					if (!has(channels, cid)) {
						error = NOT_SUBSCRIBED;
					} else if (task == DcdConstant.DCD_COMMAND_CONTENT_UPDATE) {
						deliver(Integer.parseInt(cid));
					} else {
						Files.writeString(channels.toPath(), lines(channels).replace(cid + "\n", ""));
					}
				}
			}
		}
		write(new File(root, DcdConstant.fileErr), String.format("%010d;%010d", task, error).getBytes());

		Intent reply = new Intent();
		reply.setClassName(context.getPackageName(), request.getStringExtra(DcdConstant.colRequester));
		reply.putExtra(DcdConstant.colSessionID, request.getIntExtra(DcdConstant.colSessionID, 0));
		reply.putExtra(DcdConstant.colReceiver, PACKAGE);
		reply.putExtra(DcdConstant.colResult, error);
		context.startService(reply);
	}

	/** Stores the channel's newest content, if it has one that is not stored yet. */
	private void deliver(int cid) throws IOException {
		String contentId = contentIds.get(cid);
		File last = new File(root, "j" + cid + DcdConstant.fileConMgr);
		if (contentId == null || lines(last).equals(contentId)) return;
		File dir = new File(root, "cn/" + String.format("%04x", cid));
		dir.mkdirs();
		write(new File(dir, contentId + ".dcd"), contents.get(cid));
		write(new File(root, "j" + cid + "_date.dat"), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).getBytes());
		write(last, contentId.getBytes());
	}

	private static String lines(File file) throws IOException {
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	private static boolean has(File file, String line) throws IOException {
		return lines(file).contains(line + "\n");
	}

	private static void add(File file, String line) throws IOException {
		if (!has(file, line)) {
			Files.writeString(file.toPath(), lines(file) + line + "\n");
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	/** Removes everything that it keeps. */
	public static void clear() {
		delete(new File("/data/skaf"));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		file.delete();
	}
}
