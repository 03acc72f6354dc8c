// Stand-in for the FFmpeg wrapper (com.yyl.ffmpeg.FFmpegUtils): hands the app's ffmpeg command on to Debian's
// /usr/bin/ffmpeg (package "ffmpeg") through ProcessBuilder. Each stderr line (progress lines end in \r) goes to
// onCallBackLog, stdout lines to onCallBackPrint; onProgress gets the time= position against the input Duration,
// in ms; the exit code ends the run with onSuccess (0) or onFailure(code).
package com.yyl.ffmpeg;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegUtils {
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d{1,2}):(\\d{1,2}(?:\\.\\d+)?)");
    private static final Pattern DURATION = Pattern.compile("Duration:\\s*(\\d+):(\\d{1,2}):(\\d{1,2}(?:\\.\\d+)?)");
    private static FFmpegUtils instance;

    private boolean showLogcat;
    private boolean debugMode;

    private FFmpegUtils() {
    }

    public static synchronized FFmpegUtils getInstance() {
        if (instance == null) {
            instance = new FFmpegUtils();
        }
        return instance;
    }

    /** True when the ffmpeg binary is there to run. */
    public static boolean hasCompatibleCPU(Context context) {
        return new File(FFMPEG).canExecute();
    }

    public static boolean isSport() {
        return new File(FFMPEG).canExecute();
    }

    public void isShowLogcat(boolean show) {
        showLogcat = show;
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** The position in ms that a log line's time=HH:MM:SS.cc gives, 0 when it has none. */
    public static long getProgressTime(String log) {
        if (log == null) {
            return 0;
        }
        Matcher m = TIME.matcher(log);
        if (!m.find() || "-".equals(m.group(1))) {
            return 0;
        }
        return toMillis(m.group(2), m.group(3), m.group(4));
    }

    private static long toMillis(String h, String m, String s) {
        return Long.parseLong(h) * 3600000L + Long.parseLong(m) * 60000L + Math.round(Double.parseDouble(s) * 1000);
    }

    /** Runs the command (first token "ffmpeg" optional) to its end on the calling thread; returns the exit code. */
    public int execffmpeg(String cmd, FFmpegCallBack callBack) {
        List<String> args = new ArrayList<>();
        args.add(FFMPEG);
        args.add("-nostdin");
        args.add("-y");
        String[] tokens = cmd == null ? new String[0] : cmd.trim().split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].isEmpty() || (i == 0 && "ffmpeg".equals(tokens[i]))) {
                continue;
            }
            args.add(tokens[i]);
        }
        if (callBack != null) {
            callBack.onStart();
        }
        int code;
        try {
            final Process process = new ProcessBuilder(args).start();
            final FFmpegCallBack cb = callBack;
            Thread out = new Thread(new Runnable() {
                @Override
                public void run() {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (cb != null) {
                                cb.onCallBackPrint(line);
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }
            });
            out.start();
            readLog(process.getErrorStream(), callBack);
            code = process.waitFor();
            out.join();
        } catch (IOException e) {
            if (callBack != null) {
                callBack.onCallBackLog("cannot run " + FFMPEG + ": " + e.getMessage());
            }
            code = -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            code = -1;
        }
        if (callBack != null) {
            if (code == 0) {
                callBack.onSuccess();
            } else {
                callBack.onFailure(code);
            }
        }
        return code;
    }

    /** Splits ffmpeg's stderr at \n and \r (its progress lines are ended by \r). */
    private void readLog(InputStream in, FFmpegCallBack cb) throws IOException {
        long duration = 0;
        StringBuilder line = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(in);
        int c;
        while (true) {
            c = reader.read();
            if (c == -1 || c == '\n' || c == '\r') {
                if (line.length() > 0) {
                    String text = line.toString();
                    line.setLength(0);
                    if (showLogcat) {
                        Log.i("FFmpegUtils", text);
                    }
                    Matcher d = DURATION.matcher(text);
                    if (duration == 0 && d.find()) {
                        duration = toMillis(d.group(1), d.group(2), d.group(3));
                    }
                    if (cb != null) {
                        cb.onCallBackLog(text);
                        long now = getProgressTime(text);
                        if (now > 0) {
                            cb.onProgress((int) now, (int) duration);
                        }
                    }
                }
                if (c == -1) {
                    return;
                }
            } else {
                line.append((char) c);
            }
        }
    }
}
