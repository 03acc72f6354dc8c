// Stand-in for the RD SDK MVConfigParser: reads the name and fades of an MV folder from its
// config.json ("name", "fadeIn", "fadeOut" in ms), when present.
package com.rd.vecore.models.internal;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MVConfigParser {
    private static final String CONFIG_FILE = "config.json";
    private static final MVConfigParser INSTANCE = new MVConfigParser();

    public static MVConfigParser getInstance() {
        return INSTANCE;
    }

    /** Parses the folder into config and names info after it. */
    public void readConfig(MVConfig config, MVInfoImpl info, String folder) throws JSONException, IOException {
        loadConfig(config, folder);
        info.setConfig(config);
        info.setName(config.getName());
    }

    public void loadConfig(MVConfig config, String folder) throws JSONException, IOException {
        config.setPath(folder);
        if (config.getName() == null) {
            config.setName(new File(folder).getName());
        }
        File file = new File(folder, CONFIG_FILE);
        if (!file.isFile()) {
            return;
        }
        JSONObject json = new JSONObject(readText(file));
        config.setName(json.optString("name", config.getName()));
        config.setFadeIn(json.optInt("fadeIn", config.getFadeIn()));
        config.setFadeOut(json.optInt("fadeOut", config.getFadeOut()));
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
